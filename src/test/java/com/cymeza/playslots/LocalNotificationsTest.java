/*
 * Checks how EngineActivity tracks the foreground through its static isActivityActive flag,
 * clearing posted notifications on both pause and resume. Also checks that the LocalNotifications
 * commands schedule, repeat and cancel AlarmManager alarms whose pending intents target
 * GCMMessageBroadcastReceiver. Alarms are read back through Robolectric's alarm shadow, where each
 * pending intent's request code and saved intent show the tag and message an alarm belongs to. The
 * receiver tests then pass those saved intents in by hand, checking when a notification appears
 * and which defaults it gets.
 */
package com.cymeza.playslots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

/** Foreground tracking, scheduling and removing local notifications, and showing them. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest
{
  /**
   * Malformed commands are logged under this tag, the app's own EngineActivity rather than the
   * engine's.
   */
  private static final String LOG_TAG = "com.cymeza.playslots.EngineActivity";

  /**
   * Kept so a test can pause and resume the same activity instance.
   */
  private ActivityController<EngineActivity> controller;
  private EngineActivity activity;
  private NotificationManager notificationManager;

  @Before
  public void setUp()
  {
    controller = Robolectric.buildActivity(EngineActivity.class).setup();
    activity = controller.get();
    notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private List<ScheduledAlarm> alarms()
  {
    return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
  }

  /**
   * Alarms for one tag are told apart by this code: the first gets the tag's hashCode, and later
   * ones get offsets from it.
   */
  private static int requestCode(ScheduledAlarm alarm)
  {
    return shadowOf(alarm.operation).getRequestCode();
  }

  private static Intent savedIntent(ScheduledAlarm alarm)
  {
    return shadowOf(alarm.operation).getSavedIntent();
  }

  /**
   * Only ERROR entries count, so a lower-priority line with the same text would not satisfy the
   * check.
   */
  private boolean logged(String text)
  {
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LOG_TAG))
      if (item.type == Log.ERROR && item.msg.contains(text))
        return true;
    return false;
  }

  @Test
  public void resumeAndPauseTrackTheForegroundAndClearNotifications()
  {
    assertTrue(EngineActivity.isActivityActive);
    // A notification posted while resumed must be gone after pause, and one posted while paused
    // must be gone after resume.
    notificationManager.notify(1, new Notification.Builder(activity).setSmallIcon(R.drawable.notification_icon).build());
    controller.pause();
    assertFalse(EngineActivity.isActivityActive);
    assertEquals(0, shadowOf(notificationManager).size());

    notificationManager.notify(2, new Notification.Builder(activity).setSmallIcon(R.drawable.notification_icon).build());
    controller.resume();
    assertTrue(EngineActivity.isActivityActive);
    assertEquals(0, shadowOf(notificationManager).size());
  }

  @Test
  public void scheduleSetsOneWakeUpAlarmPerDelay()
  {
    long before = System.currentTimeMillis();
    // Arguments are tag, message, then one or more delays in seconds. Here 60 and 3600 set alarms
    // 60000 ms and 3600000 ms ahead.
    activity.onApplicationNotification("LocalNotifications Schedule|bonus|Spin again|60|3600");

    List<ScheduledAlarm> alarms = alarms();
    assertEquals(2, alarms.size());
    int code = "bonus".hashCode();
    for (ScheduledAlarm alarm : alarms)
    {
      // The alarm whose code equals the tag's hashCode is taken to be the 60-second one.
      long delay = requestCode(alarm) == code ? 60000L : 3600000L;
      assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
      assertEquals(0L, alarm.interval);
      // The activity reads the clock itself, so the trigger time is bounded by readings taken
      // before and after the command.
      assertTrue(alarm.triggerAtTime >= before + delay && alarm.triggerAtTime <= System.currentTimeMillis() + delay);
      Intent intent = savedIntent(alarm);
      assertEquals(GCMMessageBroadcastReceiver.class.getName(), intent.getComponent().getClassName());
      assertEquals("Spin again", intent.getStringExtra("message"));
    }
    // Two delays for one tag get request codes one apart, which keeps their pending intents
    // distinct.
    assertEquals(1, Math.abs(requestCode(alarms.get(0)) - requestCode(alarms.get(1))));
  }

  @Test
  public void schedulePeriodicRepeatsForAKnownPeriodOnly()
  {
    // Each line's arguments are tag, message, period name and delay in seconds.
    activity.onApplicationNotification("LocalNotifications SchedulePeriodic|daily|Daily bonus|day|60");
    activity.onApplicationNotification("LocalNotifications SchedulePeriodic|weekly|Weekly bonus|week|60");
    activity.onApplicationNotification("LocalNotifications SchedulePeriodic|monthly|Monthly bonus|month|60");
    activity.onApplicationNotification("LocalNotifications SchedulePeriodic|yearly|Yearly bonus|year|60");

    // 'year' is logged as an error, yet four alarms exist: that alarm is still set, but with
    // interval 0, so it fires once.
    assertTrue(logged("schedule period 'year'"));
    assertEquals(4, alarms().size());
    for (ScheduledAlarm alarm : alarms())
    {
      String message = savedIntent(alarm).getStringExtra("message");
      // Expected intervals: day is one day, week is seven days, month is thirty days, and anything
      // else is zero.
      long expected = message.startsWith("Daily") ? AlarmManager.INTERVAL_DAY
        : message.startsWith("Weekly") ? 7 * AlarmManager.INTERVAL_DAY
        : message.startsWith("Monthly") ? 30 * AlarmManager.INTERVAL_DAY : 0L;
      // The message is used as the assertion text so a failure names the period.
      assertEquals(message, expected, alarm.interval);
    }
  }

  @Test
  public void tooFewFieldsAreLoggedAndScheduleNothing()
  {
    // Each line is one field short for its command or names an unknown command. Each logs an error
    // quoting its arguments, and none sets an alarm.
    activity.onApplicationNotification("LocalNotifications Schedule|bonus|Spin again");
    activity.onApplicationNotification("LocalNotifications SchedulePeriodic|bonus|Spin again|day");
    activity.onApplicationNotification("LocalNotifications RemoveAll");
    activity.onApplicationNotification("LocalNotifications Unknown|bonus");

    assertTrue(logged("arguments 'Schedule|bonus|Spin again'"));
    assertTrue(logged("arguments 'SchedulePeriodic|bonus|Spin again|day'"));
    assertTrue(logged("arguments 'RemoveAll'"));
    assertTrue(logged("first argument 'Unknown'"));
    assertEquals(0, alarms().size());
  }

  @Test
  public void removeAllCancelsTheTagsAlarmsAndResetsItsOffset()
  {
    int code = "bonus".hashCode();
    // Twelve alarms for one tag take twelve request codes counting from its hashCode. The other
    // tag shows that RemoveAll cancels only the tag it names.
    for (int i = 0; i < 12; i++)
      activity.onApplicationNotification("LocalNotifications Schedule|bonus|Spin " + i + "|60");
    activity.onApplicationNotification("LocalNotifications Schedule|other|Kept|60");
    assertEquals(13, alarms().size());

    activity.onApplicationNotification("LocalNotifications RemoveAll|bonus");
    assertEquals(1, alarms().size());
    assertEquals("Kept", savedIntent(alarms().get(0)).getStringExtra("message"));

    // RemoveAll reset the tag's offset, so the next alarm for it starts again at the bare
    // hashCode.
    activity.onApplicationNotification("LocalNotifications Schedule|bonus|Third|60");
    assertEquals(2, alarms().size());
    for (ScheduledAlarm alarm : alarms())
      if ("Third".equals(savedIntent(alarm).getStringExtra("message")))
        assertEquals(code, requestCode(alarm));
  }

  @Test
  public void aFiredAlarmIsShownOnlyWhileTheActivityIsInactive()
  {
    activity.onApplicationNotification("LocalNotifications Schedule|bonus|Spin again|60");
    Intent fired = savedIntent(alarms().get(0));
    // The receiver is called directly with the alarm's saved intent instead of waiting for the
    // alarm to fire.
    GCMMessageBroadcastReceiver receiver = new GCMMessageBroadcastReceiver();

    // While the activity is resumed, the fired alarm shows nothing.
    receiver.onReceive(activity, fired);
    assertEquals(0, shadowOf(notificationManager).size());

    controller.pause();
    receiver.onReceive(activity, fired);
    // The notification id is the message's hashCode, so two notifications with the same text share
    // one id.
    Notification notification = shadowOf(notificationManager).getNotification("Spin again".hashCode());
    assertEquals("Slots", shadowOf(notification).getContentTitle().toString());
    assertEquals("Spin again", shadowOf(notification).getContentText().toString());
    assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    // By this path the notification gets lights only, unlike the intents in the next test, which
    // also get sound.
    assertEquals(Notification.DEFAULT_LIGHTS, notification.defaults);
  }

  @Test
  public void theReceiverNeedsAMessageAndPlaysSoundUnlessNoSound()
  {
    GCMMessageBroadcastReceiver receiver = new GCMMessageBroadcastReceiver();
    // An intent without a message posts nothing, whatever noSound says.
    receiver.onReceive(activity, new Intent().putExtra("noSound", false));
    assertEquals(0, shadowOf(notificationManager).size());

    receiver.onReceive(activity, new Intent().putExtra("message", "With sound"));
    receiver.onReceive(activity, new Intent().putExtra("message", "Also sound").putExtra("noSound", false));
    // A missing noSound and noSound false both give lights plus sound.
    assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND,
      shadowOf(notificationManager).getNotification("With sound".hashCode()).defaults);
    assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND,
      shadowOf(notificationManager).getNotification("Also sound".hashCode()).defaults);
  }
}
