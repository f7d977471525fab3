/*
 * Stand-in for the native game engine's activity (com.untgames.funner), which is a host program
 * and is not rebuilt here. It loads no native library and starts no engine: the lifecycle is
 * Android's own, and what the app posts to the engine is written to the log under LOG_TAG.
 */
package com.untgames.funner.application;

import android.app.Activity;
import android.util.Log;

public class EngineActivity extends Activity
{
  public static final String LOG_TAG = "funner.EngineActivity";

  /** The engine receiving a notification from the app. */
  public void postNotification(String notification)
  {
    Log.i(LOG_TAG, notification);
  }

  /** Called by the engine with each notification it sends; the subclass overrides it. */
  protected void onApplicationNotification(String notification)
  {
  }
}
