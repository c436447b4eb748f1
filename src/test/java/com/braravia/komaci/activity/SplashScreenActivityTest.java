/*
 * Checks that the launcher activity, once fully set up, resolves colorPrimary from its theme to
 * the app's own colorPrimary color, and that its content view holds exactly one child.
 * Try-with-resources closes the controller, tearing the activity down after the check.
 */
package com.braravia.komaci.activity;

import static org.junit.Assert.assertEquals;

import android.util.TypedValue;
import android.view.ViewGroup;

import com.braravia.komaci.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void launcherStartsWithTheManifestThemeAndItsLayout() {
        try (ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup()) {
            SplashScreenActivity activity = controller.get();
            TypedValue colorPrimary = new TypedValue();
            // With resolveRefs true, references are followed so data holds the final color value.
            activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, colorPrimary, true);
            assertEquals(activity.getColor(R.color.colorPrimary), colorPrimary.data);
            assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        }
    }
}
