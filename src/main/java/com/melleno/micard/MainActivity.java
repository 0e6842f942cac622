/*
 * Launches an activity of the com.miui.tsmclient package as if the volume-down key had been
 * double-clicked. It then briefly runs a fingerprint scan and closes itself. onCreate creates the
 * fingerprint manager, the cancellation signal and an empty callback, which the delayed tasks in
 * authenticateAfter later use. onDestroy schedules the same sequence with no delay. If starting
 * the activity throws, a toast is shown and the activity finishes without scheduling anything.
 */
package com.melleno.micard;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.widget.Toast;

public class MainActivity extends Activity {
    private FingerprintManagerCompat fingerprintManager;
    private CancellationSignal signal;
    private FingerprintManagerCompat.AuthenticationCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fingerprintManager = FingerprintManagerCompat.from(this);
        signal = new CancellationSignal();
        // The callback overrides nothing, so any authentication result is ignored.
        callback = new FingerprintManagerCompat.AuthenticationCallback() {

        };
        try {
            Intent nfcIntent = new Intent();
            nfcIntent.putExtra("event_source", "key_volume_down");
            nfcIntent.setComponent(new ComponentName("com.miui.tsmclient", "com.miui.tsmclient.ui.quick.DoubleClickActivity"));
            startActivity(nfcIntent);
            // The scan starts 1500 ms after launch, and finish runs about 300 ms later, roughly
            // 1800 ms after onCreate.
            authenticateAfter(1500);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "唔好意思，仅支持小米5", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // A zero delay still runs on a later main-loop turn, after destruction, so isDestroyed is
        // true and only the cancel-and-finish step takes effect.
        authenticateAfter(0);
        super.onDestroy();
    }

    // Starts a fingerprint authentication after the delay, cancels it shortly after and closes the activity.
    private void authenticateAfter(long delayMillis) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    fingerprintManager.authenticate(null, 0, signal, callback, null);
                }
                // This step is queued even when authenticate was skipped.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (signal != null) {
                            signal.cancel();
                        }
                        finish();
                    }
                }, 300);
            }
        }, delayMillis);
    }
}
