/*
 * Checks that the package's launch intent resolves to EngineActivity, and that an activity started
 * from it keeps the engine start-up extras. It also checks that the game screen carries a +1
 * button whose click starts an activity for a result. Each test builds the activity with setup(),
 * which takes it through create, start and resume before any assertion runs.
 */
package com.cymeza.playslots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.plus.PlusOneButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** EngineActivity started from the manifest's launcher intent, through to resumed. */
@RunWith(RobolectricTestRunner.class)
public class EngineActivityLaunchTest
{
  @Test
  public void launchShowsTheGameScreen()
  {
    // The intent comes from the package manager, so this checks the manifest's launcher entry and
    // its extras rather than an intent built by the test.
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
      .getLaunchIntentForPackage("com.cymeza.playslots");
    assertEquals(EngineActivity.class.getName(), launch.getComponent().getClassName());
    // setup() drives the activity all the way to resumed, which the isActivityActive check at the
    // end relies on.
    EngineActivity activity = Robolectric.buildActivity(EngineActivity.class, launch).setup().get();

    Intent intent = activity.getIntent();
    assertEquals("funner.extern.openal32 cymeza-launcher", intent.getStringExtra("libraries"));
    assertEquals("/", intent.getStringExtra("workdir"));
    assertEquals("", intent.getStringExtra("program"));
    assertEquals("SEARCH_PATHS=assets", intent.getStringExtra("envvars"));

    View button = activity.findViewById(R.id.plus_one_standard_ann_button_test);
    assertTrue(button instanceof PlusOneButton);
    // A static flag, so it is read from the class rather than from this activity instance.
    assertTrue(EngineActivity.isActivityActive);
  }

  /** The +1 button on the game screen starts the +1 intent for a result. */
  @Test
  public void plusOneButtonStartsThePlusOneIntent()
  {
    EngineActivity activity = Robolectric.buildActivity(EngineActivity.class).setup().get();
    activity.findViewById(R.id.plus_one_standard_ann_button_test).performClick();
    // Robolectric's shadow records the startActivityForResult call, so the started intent can be
    // read without any real activity launching.
    Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.cymeza.playslots"), started.getData());
  }
}
