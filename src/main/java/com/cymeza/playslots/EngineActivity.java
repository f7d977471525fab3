/*
 * Bridges text commands from the game engine to Android services and sends replies back through
 * postNotification. onApplicationNotification moves each command onto the UI thread and dispatches
 * on its prefix to handlers for alarm-based local notifications, a two-button alert, the +1
 * activity, the advertising id and the Play services status. Local notifications are alarms that
 * broadcast to GCMMessageBroadcastReceiver, with a per-tag offset in runningLocalNotifications
 * that shifts request codes between schedules. The static isActivityActive flag, set in onResume
 * and cleared in onPause, lets that receiver skip alarms while this activity is in front, and both
 * callbacks clear shown notifications.
 */
package com.cymeza.playslots;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.PlusOneButton;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;

public class EngineActivity
  extends com.untgames.funner.application.EngineActivity
{
  private static final String LOG_TAG = "com.cymeza.playslots.EngineActivity";
  
  private static final int PLUS_ONE_REQUEST_CODE = 0;
  private static final String URL = "https://play.google.com/store/apps/details?id=com.cymeza.playslots";
  /**
   * Read by GCMMessageBroadcastReceiver, which drops alarms carrying ignoreIfActivityIsActive
   * while this is true.
   */
  public static boolean isActivityActive;
  /**
   * Maps a tag's hash code to the offset last added to its alarm request codes; each Schedule for
   * the tag raises it by one and RemoveAll deletes it.
   */
  private HashMap<Integer, Integer> runningLocalNotifications = new HashMap();
  /**
   * Request code for PlusOneActivity; onActivityResult matches on it, apart from code 0 used for
   * the +1 button's own intent.
   */
  private static final int PLUS_ONE_ACTIVITY = 1;
  /**
   * Set once in onCreate and reported by handleGetGooglePlayServicesStatusNotification.
   */
  private boolean isGooglePlayServicesAvailable = false;
  

  public void onCreate(Bundle bundle)
  {
    try {
      // A return of 0 means available; anything else, or any throw, leaves the flag false.
      isGooglePlayServicesAvailable = (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == 0);
    }
    catch (Throwable e) {}

    Intent intent = getIntent();
    


    // These extras go into the launch intent before super.onCreate, which is called at the end of
    // this method.
    intent.putExtra("libraries", "funner.extern.openal32 cymeza-launcher");
    intent.putExtra("workdir", "/");
    intent.putExtra("program", "");
    intent.putExtra("envvars", "SEARCH_PATHS=assets");
    
    String extdata = null;
    

    if (Environment.getExternalStorageState().equals("mounted"))
    {
      File extdir = getExternalFilesDir(null);
      
      if (extdir != null) { extdata = extdir.getPath();
      }
    }
    
    if (extdata == null) { getFilesDir().getPath();
    }
    
    setContentView(R.layout.skeleton_activity);
    
    PlusOneButton mPlusOneStandardButtonWithAnnotation = (PlusOneButton)findViewById(R.id.plus_one_standard_ann_button_test);
    mPlusOneStandardButtonWithAnnotation.initialize(URL, new PlusOneButton.OnPlusOneClickListener()
    {
      public void onPlusOneClick(Intent intent) {
        if (intent != null) {
          // A null intent from the +1 button means there is nothing to launch.
          startActivityForResult(intent, PLUS_ONE_REQUEST_CODE);
        }
      }
    });
    super.onCreate(bundle);
  }
  
  public void onResume() {
    isActivityActive = true;
    cancelNotifications();
    
    super.onResume();
  }
  
  public void onPause() {
    isActivityActive = false;
    cancelNotifications();
    
    super.onPause();
  }
  
  /**
   * cancelAll removes every notification this app has posted, including ones raised by alarms.
   */
  private void cancelNotifications()
  {
    NotificationManager notificationManager = (NotificationManager)getSystemService("notification");
    
    notificationManager.cancelAll();
  }
  
  /**
   * Payload is pipe-separated: RemoveAll|tag, Schedule|tag|message|delay..., or
   * SchedulePeriodic|tag|message|period|delay...; a field of a single space stands for an empty
   * field.
   */
  private void handleLocalNotificationApplicationNotification(String notification) {
    String[] split = notification.split("\\|");

    // split drops trailing empty strings, so a payload made only of '|' characters gives an empty
    // array.
    if (split.length == 0)
    {
      Log.e("com.cymeza.playslots.EngineActivity", "Invalid 'LocalNotifications' arguments '" + notification + "'");
    } else {
      for (int i = 0; i < split.length; i++) {
        if (split[i].equals(" ")) {
          split[i] = "";
        }
      }
      

      AlarmManager alarmManager = (AlarmManager)getSystemService("alarm");
      // Every alarm uses this same intent, so its PendingIntents differ only by request code, and
      // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same code.
      Intent alarmIntent = new Intent(this, GCMMessageBroadcastReceiver.class);
      
      if (split[0].equals("RemoveAll"))
      {
        if (split.length < 2) {
          Log.e("com.cymeza.playslots.EngineActivity", "Invalid 'LocalNotifications' arguments '" + notification + "'");
        } else {
          // Request codes 0 to 9 are cancelled whatever the tag.
          for (int i = 0; i < 10; i++) {
            PendingIntent operation = PendingIntent.getBroadcast(this, i, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(operation);
          }
          
          int code = split[1].hashCode();
          // Example: tag hash 1000 with stored offset 2 gives last = 1012, so codes 1000 to 1011
          // are cancelled.
          int last = code + 10 + (runningLocalNotifications.containsKey(code) ? runningLocalNotifications.get(code) : 0);
          
          // Codes from code to code+9 plus the tag's offset are cancelled, and the offset is
          // forgotten, so the next Schedule for this tag starts again at offset 0.
          for (int i = code; i < last; i++) {
            PendingIntent operation = PendingIntent.getBroadcast(this, i, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(operation);
          }
          runningLocalNotifications.remove(Integer.valueOf(code));
        }
      }
      else if ((split[0].equals("Schedule")) || (split[0].equals("SchedulePeriodic")))
      {
        // SchedulePeriodic carries an extra period field, so its delays start one field later.
        int startOffset = 0;
        
        if (split[0].equals("SchedulePeriodic")) {
          startOffset = 1;
        }
        // Schedule needs command, tag, message and at least one delay (4 fields); SchedulePeriodic
        // needs 5.
        if (split.length < startOffset + 4) {
          Log.e("com.cymeza.playslots.EngineActivity", "Invalid 'LocalNotifications' arguments '" + notification + "'");
        } else {
          int code = split[1].hashCode();
          int codeOffset = 0;
          
          // The first Schedule for a tag stores offset 0, the second 1, and so on, until
          // RemoveAll.
          if (runningLocalNotifications.containsKey(code)) { codeOffset = runningLocalNotifications.get(code) + 1;
          }
          runningLocalNotifications.put(Integer.valueOf(code), Integer.valueOf(codeOffset));
          
          alarmIntent.putExtra("message", split[2]);
          // The receiver skips these while the activity is active and adds no default sound.
          alarmIntent.putExtra("ignoreIfActivityIsActive", true);
          alarmIntent.putExtra("noSound", true);
          
          // A period of 0 means one-shot alarms; an unknown period name is logged and leaves 0, so
          // the alarms are still set, but only once.
          long period = 0L;
          
          if (split[0].equals("SchedulePeriodic"))
          {
            if (split[3].equals("week")) {
              period = 604800000L;
            } else if (split[3].equals("day")) {
              period = 86400000L;
            } else if (split[3].equals("month")) {
              // 30 days.
              period = 2592000000L;
            } else {
              Log.e("com.cymeza.playslots.EngineActivity", "Invalid 'LocalNotifications' schedule period '" + split[3] + "'");
            }
          }
          
          // Remaining components are delays in seconds from now
          for (int i = startOffset + 3; i < split.length; i++) {
            // Request code is tag hash + (field index − 3) + offset; e.g. Schedule with tag hash
            // 500, offset 0 and delays in fields 3 and 4 uses codes 500 and 501, while
            // SchedulePeriodic's delays in fields 4 and 5 use 501 and 502. The int addition wraps
            // on overflow.
            PendingIntent operation = PendingIntent.getBroadcast(this, code + i - 3 + codeOffset, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            Calendar calendar = Calendar.getInstance();
            
            // A non-numeric delay makes parseInt throw
            // NumberFormatException on the UI thread.
            calendar.add(Calendar.SECOND, Integer.parseInt(split[i]));
            
            // RTC_WAKEUP takes wall-clock milliseconds.
            if (period > 0L) { alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), period, operation);
            } else {
              alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), operation);
            }
          }
        }
      } else { Log.e("com.cymeza.playslots.EngineActivity", "Invalid 'LocalNotifications' first argument '" + split[0] + "'");
      }
    } }
  
  /**
   * Payload is RateApplication|title|message|negative label|positive label; any other first field
   * with five or more fields is ignored without a log.
   */
  private void handleSystemAlertApplicationNotification(String notification) {
    final String[] split = notification.split("\\|");
    
    if (split.length < 5) {
      Log.e("com.cymeza.playslots.EngineActivity", "Invalid 'ShowSystemAlert' arguments '" + notification + "'");
    } else if (split[0].equals("RateApplication")) {
      for (int i = 0; i < split.length; i++) {
        if (split[i].equals(" ")) {
          split[i] = "";
        }
      }
      
      AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.new_styled_dialog));
      
      // An empty or single-space title or message is left off the dialog.
      if (!split[1].equals("")) { builder.setTitle(split[1]);
      }
      if (!split[2].equals("")) { builder.setMessage(split[2]);
      }
      builder.setNegativeButton(split[3], new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // Replies with the alert kind from field 0 and 0 for the negative button, 1 for the
          // positive one.
          postNotification("SystemAlertButtonClicked " + split[0] + " 0"); } });
      
      builder.setPositiveButton(split[4], new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          postNotification("SystemAlertButtonClicked " + split[0] + " 1");
        }
      });
      
      builder.create().show();
    }
  }
  
  /**
   * The whole payload goes to PlusOneActivity as its "locale" extra; its result comes back in
   * onActivityResult under PLUS_ONE_ACTIVITY.
   */
  private void handleShowOneButtonActivityNotification(String notification)
  {
    String[] split = notification.split("\\|");
    
    for (int i = 0; i < split.length; i++) {
      if (split[i].equals(" ")) {
        split[i] = "";
      }
    }
    Intent intent = new Intent(this, PlusOneActivity.class); 
    intent.putExtra("locale", notification);
    startActivityForResult(intent, PLUS_ONE_ACTIVITY);
  }
  
  private void handleGetAdvertisingIdNotification() {
    final EngineActivity activity = this;
    
    // Runs on a new thread because the Play services advertising id lookup blocks and must not run
    // on the main thread.
    Thread thread = new Thread(new Runnable()
    {
      public void run() {
        AdvertisingIdClient.Info adInfo = null;
        String id = null;
        
        try
        {
          // The Android id is the fallback and is replaced by the advertising id when that lookup
          // succeeds; IOException or missing Play services only leaves adInfo null, while any
          // other Throwable ends the thread with no reply.
          id = Settings.Secure.getString(activity.getContentResolver(), "android_id");
          
          try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
          }
          catch (IOException | GooglePlayServicesNotAvailableException e) {}
        }
        catch (Throwable t)
        {
          return;
        }
        
        if (adInfo != null) {
          id = adInfo.getId();
        }
        if (id != null) {
          // Posted from the worker thread, not the UI thread.
          postNotification("AdvertisingIdRecieved " + id);
        }
      }
    });
    thread.start();
  }
  
  private void handleGetGooglePlayServicesStatusNotification() {
    if (isGooglePlayServicesAvailable) { postNotification("GooglePlayServicesStatus 1");
    } else {
      postNotification("GooglePlayServicesStatus 0");
    }
  }
  
  protected void onApplicationNotification(final String notification)
  {
    // Handlers receive the payload with the command prefix and its trailing space stripped;
    // commands matching no prefix are ignored.
    runOnUiThread(new Runnable()
    {
      public void run() {
        if (notification.startsWith("LocalNotifications ")) { handleLocalNotificationApplicationNotification(notification.substring("LocalNotifications ".length()));
        } else if (notification.startsWith("ShowSystemAlert ")) {
          handleSystemAlertApplicationNotification(notification.substring("ShowSystemAlert ".length()));
        } else if (notification.startsWith("ShowOneButtonActivity ")) {
          EngineActivity.this.handleShowOneButtonActivityNotification(notification.substring("ShowOneButtonActivity ".length()));
        } else if (notification.startsWith("GetAdvertisingId")) {
          EngineActivity.this.handleGetAdvertisingIdNotification();
        } else if (notification.startsWith("GetGooglePlayServicesStatus")) {
          EngineActivity.this.handleGetGooglePlayServicesStatusNotification();
        } else if (notification.startsWith("OnWindowFocusChangedAndroid5")) {
          // Reapplies the immersive flags as if focus had just been gained.
          EngineActivity.this.onWindowFocusChanged(true);
        }
      }
    });
  }
  
  public void onWindowFocusChanged(boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);
    
    // Only from API 19 are the immersive flags used here applied; on focus loss nothing changes.
    if ((hasFocus) && (android.os.Build.VERSION.SDK_INT >= 19))
    {
      // Sticky immersive fullscreen with hidden navigation bar
      getWindow().getDecorView().setSystemUiVisibility(5894);
    }
  }

  protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
    super.onActivityResult(requestCode, responseCode, intent);
    
    // PlusOneActivity returns RESULT_OK only after a completed +1.
    if ((requestCode == PLUS_ONE_ACTIVITY) && (responseCode == RESULT_OK)) {
      postNotification("GooglePlusClicked");
    }
  }
}
