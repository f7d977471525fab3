/*
 * Drives EngineActivity.onApplicationNotification with text commands and checks the replies sent
 * back to the engine, which Robolectric captures as log entries under the funner EngineActivity's
 * LOG_TAG. The commands covered are the rate-application alert, malformed alerts, the +1 screen's
 * round trip, the advertising-id fallback, the Play services status and immersive flags on focus.
 * The +1 round trip passes through two activity results, and the advertising-id reply arrives
 * asynchronously. setUp clears the log once the activity is resumed, so posted() holds only
 * replies caused by the current test.
 */
package com.cymeza.playslots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The engine's notifications that EngineActivity answers. */
@RunWith(RobolectricTestRunner.class)
public class EngineNotificationsTest
{
  private EngineActivity activity;

  @Before
  public void setUp()
  {
    activity = Robolectric.buildActivity(EngineActivity.class).setup().get();
    // Clearing after setup drops anything logged during launch, so posted().get(0) is the first
    // reply the test itself triggered.
    ShadowLog.clear();
  }

  /** What the app has posted to the engine stand-in. */
  private static List<String> posted()
  {
    List<String> posted = new ArrayList<>();
    // Entries come back in logging order, so list indices follow the order the replies were sent.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(com.untgames.funner.application.EngineActivity.LOG_TAG))
      posted.add(item.msg);
    return posted;
  }

  private AlertDialog rateDialog(String arguments)
  {
    // Arguments are pipe-separated as kind, title, message, negative label and positive label. The
    // result is null when the command opened no dialog.
    activity.onApplicationNotification("ShowSystemAlert " + arguments);
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  @Test
  public void rateApplicationButtonsPostTheirIndex()
  {
    AlertDialog dialog = rateDialog("RateApplication|Enjoying it?|Rate us|Later|Rate");
    assertTrue(dialog.isShowing());
    ShadowAlertDialog shadow = shadowOf(dialog);
    assertEquals("Enjoying it?", shadow.getTitle().toString());
    assertEquals("Rate us", shadow.getMessage().toString());
    assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    // The reply is only checked after the main looper is idled. The negative button reports index
    // 0 and the positive button index 1.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("SystemAlertButtonClicked RateApplication 0", posted().get(0));

    // A fresh dialog is opened for the positive click, and its reply is the second entry posted.
    rateDialog("RateApplication|Enjoying it?|Rate us|Later|Rate").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("SystemAlertButtonClicked RateApplication 1", posted().get(1));
  }

  @Test
  public void systemAlertChecksItsFieldsAndKind()
  {
    // Fields holding a single space are accepted and shown as empty text rather than rejecting the
    // alert.
    AlertDialog dialog = rateDialog("RateApplication| |Rate us| |Rate");
    assertTrue(shadowOf(dialog).getTitle().toString().isEmpty());
    assertEquals("", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    // Reset so the null checks below cannot pick up the dialog opened above.
    ShadowDialog.reset();

    // With only four fields no dialog opens, and the error quotes the whole argument string under
    // the app's own activity tag.
    assertNull(rateDialog("RateApplication|Enjoying it?|Rate us|Later"));
    assertTrue(ShadowLog.getLogsForTag("com.cymeza.playslots.EngineActivity").get(0).msg
      .contains("'RateApplication|Enjoying it?|Rate us|Later'"));
    // Five fields of a kind other than RateApplication also open no dialog.
    assertNull(rateDialog("Quit|Leave?|Sure?|No|Yes"));
  }

  private Activity plusOneScreen(String locale)
  {
    activity.onApplicationNotification("ShowOneButtonActivity " + locale);
    // peek leaves the request queued, so getNextStartedActivityForResult on the engine activity
    // can still take it later.
    Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
    assertEquals(PlusOneActivity.class.getName(), intent.getComponent().getClassName());
    // The screen is built from the exact intent the engine activity started, so that intent's
    // extras choose the title.
    return Robolectric.buildActivity(PlusOneActivity.class, intent).setup().get();
  }

  @Test
  public void plusOneScreenShowsItsTitleAndReportsACompletedPlusOne()
  {
    Activity screen = plusOneScreen("RU");
    assertEquals(activity.getString(R.string.title_plus_one_button_RU),
      ((TextView) screen.findViewById(R.id.titleTextView)).getText().toString());
    // DE has no title of its own and falls back to the US one, while RU gets its own.
    screen = plusOneScreen("DE");
    assertEquals(activity.getString(R.string.title_plus_one_button_US),
      ((TextView) screen.findViewById(R.id.titleTextView)).getText().toString());

    screen.findViewById(R.id.plus_one_standard_ann_button).performClick();
    Intent plusOne = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.cymeza.playslots"), plusOne.getData());

    // A cancelled +1 keeps the screen open. Only RESULT_OK finishes it and hands OK back.
    shadowOf(screen).receiveResult(plusOne, Activity.RESULT_CANCELED, null);
    assertFalse(screen.isFinishing());
    shadowOf(screen).receiveResult(plusOne, Activity.RESULT_OK, null);
    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

    ShadowActivity engine = shadowOf(activity);
    // This takes the first queued request, the RU screen. A cancelled result posts nothing, while
    // OK with the screen's result intent posts GooglePlusClicked.
    Intent request = engine.getNextStartedActivityForResult().intent;
    engine.receiveResult(request, Activity.RESULT_CANCELED, null);
    assertTrue(posted().isEmpty());
    engine.receiveResult(request, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
    assertEquals("GooglePlusClicked", posted().get(0));
  }

  @Test
  public void advertisingIdFallsBackToTheAndroidId() throws InterruptedException
  {
    // A fixed Android ID gives the fallback reply a known value.
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    activity.onApplicationNotification("GetAdvertisingId");
    // The reply is posted asynchronously, so the log is polled every 50 ms for at most 100 tries,
    // about 5 seconds, before asserting.
    for (int i = 0; i < 100 && posted().isEmpty(); i++)
      Thread.sleep(50);
    assertEquals("AdvertisingIdRecieved 0123456789abcdef", posted().get(0));
  }

  @Test
  public void playServicesStatusIsReported()
  {
    activity.onApplicationNotification("GetGooglePlayServicesStatus");
    assertEquals("GooglePlayServicesStatus 0", posted().get(0));
  }

  @Test
  public void focusTurnsOnImmersiveFullScreen()
  {
    // Starting from no flags shows that losing focus leaves them unset, while the
    // OnWindowFocusChangedAndroid5 command sets them.
    activity.getWindow().getDecorView().setSystemUiVisibility(0);
    activity.onWindowFocusChanged(false);
    assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility());
    activity.onApplicationNotification("OnWindowFocusChangedAndroid5");
    assertEquals(5894, activity.getWindow().getDecorView().getSystemUiVisibility());
  }
}
