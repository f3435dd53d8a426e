/*
 * Drives StrobeActivity under Robolectric and checks what its screen, camera, timers, ads and
 * analytics do. Each test first calls start, which fills the shared controller and activity fields
 * and stops the strobe's own timer so that tests can run strobe ticks by hand. The tests then
 * click, select and seek through the view helpers, and read results from labels, the camera's
 * flash mode and the interstitial's loaded flag. Ad loads, shows and spinner selections arrive as
 * main-looper messages, so tests idle the looper before asserting on them.
 */
package com.melreren.strobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StrobeActivityTest {

    /**
     * Set only by start and replaced by rotationKeepsModeAndProgress; cancelTimers reads activity,
     * so each test calls start first.
     */
    private ActivityController<StrobeActivity> controller;
    private StrobeActivity activity;

    /**
     * The flash flag becomes the PackageManager camera-flash feature, which decides whether the
     * activity shows its incompatible dialog.
     */
    private void start(boolean flash) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        // setup() takes the activity through create, start and resume, so the first ad load and
        // the pending interstitial show already exist.
        controller = Robolectric.buildActivity(StrobeActivity.class).setup();
        activity = controller.get();
        // The strobe toggles the torch on a thread of its own, which would race the asserts.
        activity.strobeTimer.cancel();
        activity.strobeTimer = null;
    }

    @After
    public void cancelTimers() {
        // The timers run on threads of their own, which would otherwise reach into later tests.
        if (activity.strobeTimer != null) {
            activity.strobeTimer.cancel();
        }
        if (activity.interstitialTimer != null) {
            activity.interstitialTimer.cancel();
        }
    }

    /**
     * Runs every message queued on the main looper, such as spinner selections and the ad
     * callbacks that InterstitialAd posts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SeekBar seeker() {
        return (SeekBar) activity.findViewById(R.id.frequency_seeker);
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.frequency)).getText().toString();
    }

    private Button button() {
        return (Button) activity.findViewById(R.id.switch_button);
    }

    private void selectMode(int position) {
        ((Spinner) activity.findViewById(R.id.mode_spinner)).setSelection(position);
        // The spinner reports a new selection through a posted message, so the mode only changes
        // once the looper idles.
        idle();
    }

    private String flashMode() {
        return activity.camera.getParameters().getFlashMode();
    }

    /** Waits up to five seconds for the strobe's thread to set the flash mode. */
    private long waitForFlash(String mode) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!mode.equals(flashMode()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        return System.currentTimeMillis();
    }

    /** Clears a pending interstitial show, so that the next request loads an ad. */
    private void clearPendingShow() {
        // Needs a pending show; while one is pending the activity requests no new ad, so the
        // following tests could not see a load without this.
        activity.interstitialTimer.cancel();
        activity.interstitialTimer = null;
    }

    @Test
    public void startShowsTheScreenAndLoadsAds() {
        start(true);
        Spinner spinner = (Spinner) activity.findViewById(R.id.mode_spinner);
        assertEquals(3, spinner.getCount());
        assertEquals(activity.getResources().getStringArray(R.array.frequency_mode)[0],
                spinner.getSelectedItem());
        assertEquals("1.00 Hz", label());
        // The Hz scale rises 0.25 Hz a bucket: bucket 0 is 1.00 Hz, 10 is 3.50 Hz and 56 is 1 + 56
        // × 0.25 = 15.00 Hz.
        assertEquals(56, seeker().getMax());
        assertEquals(activity.getString(R.string.activate), button().getText().toString());

        StrobeActivity.AdFragment fragment = (StrobeActivity.AdFragment)
                activity.getSupportFragmentManager().findFragmentByTag("ad");
        AdView adView = (AdView) fragment.getView().findViewById(R.id.ad_view);
        // AdView.loadAd paints the background grey, so a non-null background means the banner
        // asked for an ad.
        assertNotNull("the banner shows its ad", adView.getBackground());
        assertTrue("the interstitial loaded", activity.interstitial.isLoaded());

        ShadowLog.LogItem hit = ShadowLog.getLogsForTag("Tracker").get(0);
        // Tracker logs the property id, screen name and hit; the hit's map keeps insertion order,
        // and startsWith skips the flags logged after it.
        assertTrue(hit.msg, hit.msg.startsWith(activity.getString(R.string.analytics_property_id)
                + " " + StrobeActivity.class.getName() + " {category=App, action=start}"));
    }

    @Test
    public void noFlashShowsTheIncompatibleDialog() {
        start(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.incompatible), shadowOf(dialog).getMessage().toString());
        assertEquals("1.00 Hz", label());
    }

    @Test
    public void withFlashNoDialog() {
        start(true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void buttonTogglesTheTorch() {
        start(true);
        clearPendingShow();
        button().performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        assertEquals(activity.getString(R.string.disable), button().getText().toString());
        // A pending message here is the load that InterstitialAd.loadAd posted for the press.
        assertFalse("the press asked for an interstitial", shadowOf(Looper.getMainLooper()).isIdle());

        // Kept because the second click sets activity.camera to null.
        Camera camera = activity.camera;
        button().performClick();
        assertNull(activity.camera);
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(activity.getString(R.string.activate), button().getText().toString());
    }

    @Test
    public void spinnerLabelsPickTheModes() {
        start(true);
        selectMode(1);
        // BPM is 50 plus the progress, so progress 50 reads 100 BPM; the Hz mode returns to
        // progress 0.
        assertEquals(180, seeker().getMax());
        assertEquals(50, seeker().getProgress());
        assertEquals("100 BPM", label());

        selectMode(0);
        assertEquals(56, seeker().getMax());
        assertEquals(0, seeker().getProgress());
        assertEquals("1.00 Hz", label());

        button().performClick();
        selectMode(2);
        // Mode 2 gives a steady light: no scale, no strobe timer, and the torch turned on by the
        // click stays lit.
        assertEquals(0, seeker().getMax());
        assertFalse(seeker().isEnabled());
        assertEquals("", label());
        assertNull(activity.strobeTimer);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
    }

    @Test
    public void seekbarSetsTheFrequencyAndStrobes() throws Exception {
        start(true);
        seeker().setProgress(10);
        assertEquals("3.50 Hz", label());
        assertNotNull(activity.strobeTimer);

        activity.strobeTimer.cancel();

        // With the camera closed a tick fails nothing and lights nothing.
        activity.new StrobeTask().run();
        assertNull(activity.camera);

        button().performClick();
        // One task alternates the torch, so its first run turns off the torch the click lit and
        // its second turns it back on.
        StrobeActivity.StrobeTask task = activity.new StrobeTask();
        task.run();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        task.run();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());

        // At 1 Hz the torch goes off and is back on half a second later.
        seeker().setProgress(0);
        long off = waitForFlash(Camera.Parameters.FLASH_MODE_OFF);
        long on = waitForFlash(Camera.Parameters.FLASH_MODE_TORCH);
        assertTrue("toggled after " + (on - off) + " ms", on - off < 800);

        selectMode(1);
        seeker().setProgress(70);
        assertEquals("120 BPM", label());

        clearPendingShow();
        // setProgress does not fire onStopTrackingTouch, so the listener is called directly as a
        // finger lifting would.
        shadowOf(seeker()).getOnSeekBarChangeListener().onStopTrackingTouch(seeker());
        assertFalse("letting go asked for an interstitial", shadowOf(Looper.getMainLooper()).isIdle());
    }

    private long period(int bucket) throws Exception {
        // FrequencyMode is private to the activity: its period is read as the strobe reads it.
        Object mode = activity.mode;
        Method getPeriod = mode.getClass().getDeclaredMethod("getPeriod", int.class);
        getPeriod.setAccessible(true);
        // invoke boxes the returned long, hence the cast to Long.
        return (Long) getPeriod.invoke(mode, bucket);
    }

    @Test
    public void frequencyModesMapBucketsToValuesAndPeriods() throws Exception {
        start(true);
        seeker().setProgress(56);
        assertEquals("15.00 Hz", label());
        // 1000 ms / 15 Hz = 66.67, truncated to 66; at 120 BPM the period is 60000 / 120 = 500 ms.
        assertEquals(66, period(56));
        assertEquals(1000, period(0));

        selectMode(1);
        seeker().setProgress(180);
        assertEquals("230 BPM", label());
        seeker().setProgress(0);
        assertEquals("50 BPM", label());
        assertEquals(500, period(70));

        selectMode(2);
        // The steady mode has no period and gives -1.
        assertEquals(-1, period(0));
    }

    @Test
    public void rotationKeepsModeAndProgress() {
        start(true);
        selectMode(1);
        seeker().setProgress(100);
        // recreate destroys and rebuilds the activity, so the field must take the new instance;
        // the idle delivers the restored spinner selection.
        activity = controller.recreate().get();
        idle();
        assertEquals(180, seeker().getMax());
        assertEquals(100, seeker().getProgress());
        assertEquals("150 BPM", label());
    }

    @Test
    public void interstitialIsShownOnceAndFailuresRetry() {
        start(true);
        assertTrue(activity.interstitial.isLoaded());
        // setup already loaded an ad and scheduled its show on this timer.
        Timer pending = activity.interstitialTimer;
        assertNotNull("a show is pending", pending);

        button().performClick();
        assertTrue("no new ad while a show is pending", shadowOf(Looper.getMainLooper()).isIdle());

        pending.cancel();
        // Run by hand after cancelling; the task clears the timer at once and posts the show,
        // which uses up the ad once the looper idles.
        activity.new ShowInterstitialTask().run();
        assertNull(activity.interstitialTimer);
        idle();
        assertFalse("shown on the main thread", activity.interstitial.isLoaded());

        // A failed load requests another ad, which is loaded once its posted callback runs.
        activity.interstitial.getAdListener().onAdFailedToLoad(0);
        idle();
        assertTrue("a failed load requests another", activity.interstitial.isLoaded());
    }

    private static void assertCancelled(Timer timer) {
        try {
            // Timer.schedule throws IllegalStateException once the timer has been cancelled, which
            // is what this check relies on.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 1);
            fail("timer still runs");
        } catch (IllegalStateException cancelled) {
            // A cancelled Timer takes no more tasks.
        }
    }

    @Test
    public void destroyReleasesTheCameraAndCancelsTimers() {
        start(true);
        button().performClick();
        seeker().setProgress(4);
        Camera camera = activity.camera;
        Timer strobe = activity.strobeTimer;
        Timer interstitial = activity.interstitialTimer;
        // Destroy must release the camera and cancel both timers, since their threads would
        // otherwise keep toggling the torch and showing ads.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
        assertCancelled(strobe);
        assertCancelled(interstitial);
    }

    @Test
    public void onlyTheSettingsItemIsHandled() {
        start(true);
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings)));
        // Any id other than the settings item is passed on and returns false.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.copy)));
    }
}
