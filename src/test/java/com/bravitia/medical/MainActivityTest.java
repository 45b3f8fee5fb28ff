/*
 * Starts MainActivity under Robolectric with a VIEW intent carrying a link. It checks that the
 * activity reaches RESUMED with a React root view for the JS app, and that Branch's stored
 * external intent URI follows first the launch link and then a new intent's link. It also checks
 * that a launch with no intent data still resumes.
 */
package com.bravitia.medical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;

import com.facebook.react.ReactRootView;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;

import io.branch.referral.PrefHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchesWithADeepLinkAndReinitsBranchWithANewOne() {
        // React Native's feature flags come from its C++ side; these are its Java defaults.
        ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("https://bravitia.app.link/abc"));
        // setup() runs create, start and resume, so the lifecycle must already be RESUMED at the
        // next assertion.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view's first child is expected to be the React root view, running the JS app
        // registered under this name.
        assertEquals("bravitia4life", ((ReactRootView) content.getChildAt(0)).getJSModuleName());
        PrefHelper branch = PrefHelper.getInstance(activity);
        assertEquals("https://bravitia.app.link/abc", branch.getExternalIntentUri());

        Intent next = new Intent(Intent.ACTION_VIEW, Uri.parse("https://bravitia.app.link/xyz"));
        // newIntent must both replace the activity's intent and re-run Branch with the new link,
        // which replaces the stored URI.
        controller.newIntent(next);
        assertSame(next, activity.getIntent());
        assertEquals("https://bravitia.app.link/xyz", branch.getExternalIntentUri());

        // With no intent data at all, the launch must still reach RESUMED without any link.
        ActivityController<MainActivity> plain = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Lifecycle.State.RESUMED, plain.get().getLifecycle().getCurrentState());
    }
}
