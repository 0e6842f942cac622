/*
 * Tests MainActivity under Robolectric with the fingerprint feature enabled. In the first case the
 * wallet screen resolves and a fingerprint request opens, then closes on a timer. In the second
 * nothing resolves, so the activity shows a toast and finishes. Both cases share the fingerprint
 * shadow taken in setUp and polled by pendingAfter.
 */
package com.melleno.micard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ShadowFingerprintManager fingerprint;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        fingerprint = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    }

    @Test
    public void opensQuickCardThenAuthenticatesAndCancels() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.miui.tsmclient/com.miui.tsmclient.ui.quick.DoubleClickActivity",
                started.getComponent().flattenToString());
        assertEquals("key_volume_down", started.getStringExtra("event_source"));
        // The delays add up: there is no request at 1400 ms, one is active by 1600 ms, and none
        // remains by 2000 ms, when the activity is also finishing.
        assertFalse(pendingAfter(1400));
        assertTrue(pendingAfter(200));
        assertFalse(pendingAfter(400));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusesPhoneWithoutWallet() {
        // With activity checking on, starting an intent that no installed activity resolves fails,
        // which drives the refusal path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().destroy().get();
        assertEquals("唔好意思，仅支持小米5", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(pendingAfter(200));
    }

    /**
     * Advances the main looper by millis, then probes the shadow. It returns true when a request
     * was active and false when authenticationFails throws IllegalStateException.
     */
    private boolean pendingAfter(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            fingerprint.authenticationFails();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }
}
