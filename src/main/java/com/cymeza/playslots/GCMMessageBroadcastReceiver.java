/*
 * Receives the alarm broadcasts scheduled by EngineActivity and turns each into a status-bar
 * notification. It drops the broadcast when it has no extras or no "message", or when
 * EngineActivity.isActivityActive is true and "ignoreIfActivityIsActive" is present. The
 * notification shows the app name as title and the message as text, and tapping it brings
 * EngineActivity to the front.
 */
package com.cymeza.playslots;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class GCMMessageBroadcastReceiver
  extends BroadcastReceiver
{
  private static final String TAG = "GCMMessageBroadcastReceiver";
  
  public void onReceive(Context context, Intent intent)
  {
    Bundle bundle = intent.getExtras();
    
    if (bundle == null) { return;
    }
    
    // Only the key's presence is checked, not its value.
    if ((EngineActivity.isActivityActive) && (bundle.containsKey("ignoreIfActivityIsActive"))) return;
    if (!bundle.containsKey("message")) { return;
    }
    
    int icon = R.drawable.notification_icon;
    
    long when = System.currentTimeMillis();
    
    String message = bundle.getString("message");
    
    NotificationManager notificationManager = (NotificationManager)context.getSystemService("notification");
    
    Intent activityIntent = new Intent(context, EngineActivity.class);
    
    // SINGLE_TOP with CLEAR_TOP reuses a running EngineActivity instead of stacking a new one.
    activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, activityIntent, 0);
    
    String packageName = context.getPackageName();
    
    // The app name is looked up by resource name at run time.
    int applicationNameStringId = context.getResources().getIdentifier("application_name", "string", packageName);
    
    String contentTitle = context.getString(applicationNameStringId);
    
    Notification notification;
    notification = new Notification.Builder(context).setContentTitle(contentTitle).setContentText(message).setSmallIcon(icon).setWhen(when).setContentIntent(contentIntent).build();
    
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    
    notification.defaults |= Notification.DEFAULT_LIGHTS;
    
    // Sound is added unless noSound is present and true; EngineActivity always sends true, so its
    // alarms are silent.
    if (!bundle.containsKey("noSound")) notification.defaults |= Notification.DEFAULT_SOUND; else {
      if (!bundle.getBoolean("noSound")) { notification.defaults |= Notification.DEFAULT_SOUND;
      }
    }
    // The id is the message's hash, so a notification with the same text replaces the earlier one
    // while different texts stack.
    notificationManager.notify(message.hashCode(), notification);
  }
}
