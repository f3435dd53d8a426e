package com.melreren.strobe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A flashlight and strobe screen. The spinner picks a mode, the seekbar picks a bucket within that
 * mode, and the button opens or releases the camera.
 */
public class StrobeActivity extends ActionBarActivity {

    /**
     * The tracker used for google analytics.
     */
    private static Tracker tracker;

    /**
     * Flag if the debug messages should be logged or not.
     */
    private static final boolean DEBUG = false;

    /**
     * Log tag for debug messages.
     */
    private static final String TAG = "SpiderActivity";

    /**
     * Flag if advertisements should be hidden.
     */
    private static final boolean HIDE_ADS = false;

    /**
     * Instance of the camera.
     */
    protected Camera camera = null;


    /**
     * Timer used for toggeling the substates of the flash.
     */
    protected java.util.Timer strobeTimer = null;


    /**
     * The modes class holds all modes of the flash.
     */
    private enum FrequencyMode {
        HZ(1.0, 15.0, 0.25, 1.0),
        BPM(50.0, 230.0, 1.0, 100.0),
        NONE(0.0, 0.0, 1.0, 0.0);

        // Define minimum, maximum, stepsize and defaultValue of the modes.
        private double min, max, delta, defaultValue;

        /**
         * @param min Lowest value of the mode.
         * @param max Highest value of the mode.
         * @param delta Stepsize of connnected seekbar.
         * @param defaultValue Default value of connnected seekbar.
         */
        FrequencyMode(double min, double max, double delta, double defaultValue) {
            this.min = min;
            this.max = max;
            this.delta = delta;
            this.defaultValue = defaultValue;
        }

        /**
         * Calculates the amount of possible values.
         *
         * @return Amount of possible values.
         */
        int amountPossibleValues() {
            // HZ gives (15 - 1) / 0.25 = 56, BPM gives (230 - 50) / 1 = 180 and NONE gives 0; this
            // becomes the seekbar max, so progress 0..max covers min..max.
            return (int)Math.floor((max - min) / delta);
        }

        /**
         * @return Index of the default value.
         */
        int getDefaultBucket() {
            // HZ gives (1 - 1) / 0.25 = 0 and BPM gives (100 - 50) / 1 = 50, which maps back to
            // 100 BPM.
            return (int)((defaultValue - min) / delta);
        }

        /**
         * @param bucket Index to return.
         * @return Value of the given index.
         */
        double getValue(int bucket) {
            // Clamps the bucket into [min, max], so out-of-range progress still yields a valid
            // value.
            return Math.min(max, Math.max(min, min + delta * bucket));
        }

        /**
         * Given the index the function calculates the period of the strobo.
         *
         * @param bucket Index used obtain the period.
         * @return Period of the strobo in milliseconds (-1 for no strobing).
         */
        long getPeriod(int bucket) {
            long period = -1;

            switch (this) {
                case HZ:
                    // Repetitions per second.
                    period = (long) (1000.0 / getValue(bucket));
                    break;

                case BPM:
                    // Beats per second (BPM / 60).
                    // Repetitions per second.
                    period = (long) (1000.0 / (getValue(bucket) / 60.0));
                    break;

                case NONE:
                    // A non-positive period makes onProgressChanged skip the timer and keep the
                    // torch steadily on.
                    period = -1;
                    break;

                default:
                    // This is only reached if a constant is added without a case here.
                    throw new RuntimeException();
            }

            return period;
        }

        /**
         * Converts the given index to a value unit specific string.
         *
         * @param bucket Index to convert.
         * @return String
         */
        String toString(int bucket) {
            String result = "";

            switch (this) {
                case HZ:
                    result = String.format("%.2f Hz", getValue(bucket));
                    break;

                case BPM:
                    result = String.format("%.0f BPM", getValue(bucket));
                    break;

                case NONE:
                    result = "";
                    break;

                default:
                    throw new RuntimeException();
            }

            return result;
        }
    }

    protected FrequencyMode mode = FrequencyMode.NONE;

    private static final String BUNDLE_MODE = "MODE";
    private static final String BUNDLE_FREQUENCY = "FREQUENCY";

    private static void initializeAnalytics(Activity activity) {
        // The tracker is static, so it is created once per process and shared by later activity
        // instances.
        if (tracker != null) {
            return;
        }

        // Obtain reference to analytics singleton.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity.getApplication());

        // Default analytics tracker.
        tracker = analytics.newTracker(activity.getResources().getString(R.string.analytics_property_id));

        // The following parameters are collected: AdvertisingId, ExceptionReporting and Screen name.
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableExceptionReporting(true);
        tracker.setScreenName(activity.getClass().getName());
    }


    /**
     * Switches the flash of the opened camera on or off.
     *
     * @param flag Boolean flag to enable/disable the flash.
     */
    protected void setFlash(boolean flag) {
        // Read once: toggleCamera may set the field to null before the lock below is taken.
        Camera current = camera;
        if (current == null) {
            return;
        }

        // The field is checked again after taking the lock, because toggleCamera sets it to null
        // while holding this same monitor.
        synchronized (current) {
            if (camera != current) {
                return;
            }

            Camera.Parameters p = camera.getParameters();

            if (flag) {
                // turn on flash
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                // turn off flash
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }

            camera.setParameters(p);
        }
    }

    /**
     * Toggle the camera on/off.
     */
    protected synchronized void toggleCamera() {
        if (camera == null) {
            camera = Camera.open();
            // The torch turns on as soon as the camera opens; a running strobe timer then takes
            // over toggling it.
            setFlash(true);
        } else {
            synchronized (camera) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
    }

    protected void updateSwitchButtonLabel(Button button) {
        if (camera == null) {
            button.setText(R.string.activate);
        } else {
            button.setText(R.string.disable);
        }
    }

    protected void updateMode(SeekBar seeker, FrequencyMode newMode) {
        // The spinner fires again for the selection it restores after a rotation; a seekbar that
        // is already set up for this mode keeps the progress that onCreate restored.
        if (newMode == mode && seeker.getMax() == newMode.amountPossibleValues()) {
            return;
        }
        mode = newMode;
        // Max is set before progress because SeekBar clamps progress to the current max; coming
        // from NONE (max 0), the BPM default bucket 50 would otherwise become 0.
        seeker.setMax(mode.amountPossibleValues());
        seeker.setProgress(mode.getDefaultBucket());
        // NONE has a max of 0, so the seekbar is disabled; HZ (56) and BPM (180) stay enabled.
        seeker.setEnabled(seeker.getMax() > 1);
    }

    final Random random = new Random();

    /**
     * Timer and corresponding handler used to show advertisements.
     */
    protected Timer interstitialTimer = null;
    /**
     * The Timer thread only posts a message here, so show() runs on the main thread.
     */
    protected Handler interstitialHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            if (interstitial.isLoaded()) {
                interstitial.show();
            }
        }
    };

    /**
     * Interstitial advertisement.
     */
    protected InterstitialAd interstitial;


    /******************************************************************************************
     ******************************** Default methods *****************************************
     *****************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strobe);

        initializeAnalytics(this);

        /**
         * Declaration of the select box (combo box).
         */
        final Spinner modeSpinner = (Spinner) findViewById(R.id.mode_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.frequency_mode, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modeSpinner.setAdapter(adapter);

        final TextView frequencyView = (TextView)findViewById(R.id.frequency);
        final SeekBar frequencySeeker = (SeekBar)findViewById(R.id.frequency_seeker);

        frequencySeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This also fires for the setProgress calls in updateMode and during restore, so
                // every mode change restarts the strobe.
                frequencyView.setText(mode.toString(progress));

                // The previous timer is cancelled first, so only one StrobeTask toggles the flash
                // at a time.
                if (strobeTimer != null) {
                    strobeTimer.cancel();
                    strobeTimer = null;
                }

                long p = mode.getPeriod(progress);

                if (p > 0) {
                    strobeTimer = new Timer();
                    // There is no initial delay; the first run flips enabled from true to false,
                    // so the strobe starts by turning the torch off. Each run toggles the torch,
                    // so it runs twice per period.
                    strobeTimer.schedule(new StrobeTask(), 0, p / 2);
                } else {
                    // Steady light for NONE. setFlash does nothing while the camera is closed.
                    setFlash(true);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                scheduleInterstitial();
            }
        });

        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String selectedItem = (String)modeSpinner.getItemAtPosition(pos);

                // The mode is chosen by substring of the R.array.frequency_mode labels. A label
                // containing none of "Hz", "BPM" or "flashlight" throws.
                if (selectedItem.contains("Hz")) {
                    updateMode(frequencySeeker, FrequencyMode.HZ);
                } else if (selectedItem.contains("BPM")) {
                    updateMode(frequencySeeker, FrequencyMode.BPM);
                } else if (selectedItem.contains("flashlight")) {
                    updateMode(frequencySeeker, FrequencyMode.NONE);
                } else {
                    throw new RuntimeException();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                updateMode(frequencySeeker, FrequencyMode.NONE);
            }
        });

        if (savedInstanceState != null) {
            // valueOf throws IllegalArgumentException for a name that matches no constant.
            FrequencyMode restoredMode = savedInstanceState.containsKey(BUNDLE_MODE)
                                            ? FrequencyMode.valueOf(savedInstanceState.getString(BUNDLE_MODE))
                                            : FrequencyMode.NONE;
            updateMode(frequencySeeker, restoredMode);
            // Progress is restored after updateMode, because updateMode resets it to the default
            // bucket.
            frequencySeeker.setProgress(savedInstanceState.getInt(BUNDLE_FREQUENCY, 0));
        }

        // Initialize the button handling the flashlight.
        final Button switchButton = (Button) findViewById(R.id.switch_button);
        updateSwitchButtonLabel(switchButton);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Camera is turn on/off when clicked.
                toggleCamera();

                // Label of the button depends on current state.
                updateSwitchButtonLabel(switchButton);

                // Trigger the scheduleing of a advertisement.
                scheduleInterstitial();
            }
        });

        // Handling of the interstitial ad.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));

        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // A loaded ad only schedules a show when no show is already pending.
                if (interstitialTimer == null) {
                    // The delay is 10 + [0, 14], which gives 10 to 24 seconds.
                    long randomShow = 10 + random.nextInt(15);
                    interstitialTimer = new Timer();
                    interstitialTimer.schedule(new ShowInterstitialTask(), randomShow * 1000);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The timer is cleared and a new ad is requested immediately, so each failure
                // triggers another load.
                interstitialTimer = null;
                scheduleInterstitial();
            }
        });

        scheduleInterstitial();

        // Check if a camera flash is available.
        Context context = getApplicationContext();
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.incompatible)
                    .setCancelable(true)
                    .show();
        }

        // The tracker is non-null here because initializeAnalytics ran earlier in onCreate.
        tracker.send(new HitBuilders.EventBuilder().
                setCategory("App").
                setAction("start").
                build());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The no-argument toString() gives the constant name, such as "BPM", because only
        // toString(int) is declared in the enum; FrequencyMode.valueOf in onCreate depends on
        // exactly that name.
        outState.putString(BUNDLE_MODE, mode.toString());

        SeekBar frequencySeeker = (SeekBar)findViewById(R.id.frequency_seeker);
        outState.putInt(BUNDLE_FREQUENCY, frequencySeeker.getProgress());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the camera through toggleCamera, which closes it when it is non-null.
        if (camera != null) {
            toggleCamera();
        }

        // Timers are cancelled so their tasks do not touch the camera or the ad after destroy.
        if (strobeTimer != null) {
            strobeTimer.cancel();
            strobeTimer = null;
        }

        if (interstitialTimer != null) {
            interstitialTimer.cancel();
            interstitialTimer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    protected void scheduleInterstitial() {
        // While a show is pending, no new ad is loaded; ShowInterstitialTask clears the timer once
        // it has posted.
        if (interstitialTimer == null) {
            AdRequest adRequest = createAdRequest();
            interstitial.loadAd(adRequest);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public static class AdFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_ad, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Gets the ad view defined in layout/fragment_ad.xml.
            AdView mAdView = (AdView) getView().findViewById(R.id.ad_view);

            // Start loading the ad in the background.
            mAdView.loadAd(createAdRequest());
        }
    }

    protected static AdRequest createAdRequest() {
        // Requests from the emulator and the listed device IDs are sent as test ad requests.
        return new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("5AAB32D357C0FCF5FA4C72ACB87F0DA4")
                    .addTestDevice("58926F0C3C35CED874BD91D6C8133D60")
                    .build();
    }

    public class StrobeTask extends TimerTask {
        /**
         * This starts true, so the first run turns the flash off.
         */
        boolean enabled = true;

        public void run() {
            enabled = !enabled;
            setFlash(enabled);
        }
    }

    public class ShowInterstitialTask extends TimerTask {
        @Override
        public void run() {
            Message msg = interstitialHandler.obtainMessage();
            msg.sendToTarget();
            // Clearing the timer lets the next scheduleInterstitial call load another ad.
            interstitialTimer = null;
        }
    }


}
