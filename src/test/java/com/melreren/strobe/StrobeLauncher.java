package com.melreren.strobe;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app with Robolectric as its host, as a device with a camera flash would, and prints
 * what the screen shows. Not a test: it asserts nothing, and the ordinary test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StrobeLauncher {
    @Test
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        StrobeActivity activity = Robolectric.buildActivity(StrobeActivity.class).setup().get();

        SeekBar seeker = (SeekBar) activity.findViewById(R.id.frequency_seeker);
        System.out.println("mode:      " + ((Spinner) activity.findViewById(R.id.mode_spinner)).getSelectedItem());
        System.out.println("frequency: " + ((TextView) activity.findViewById(R.id.frequency)).getText());
        System.out.println("seekbar:   max " + seeker.getMax() + ", progress " + seeker.getProgress()
                + (seeker.isEnabled() ? ", enabled" : ", disabled"));
        System.out.println("button:    " + ((Button) activity.findViewById(R.id.switch_button)).getText());
    }
}
