/*
 * Test stand-in for the system's part that Robolectric leaves out: a broadcast whose options share
 * the sender's identity reaches each receiver with the sender's uid, which getSentFromUid reports.
 * Other broadcasts go through Robolectric unchanged. Set in robolectric.properties.
 */
package io.github.fenlevio.hypervolumefine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.BroadcastOptions;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl")
public class ShadowSharedIdentityContext extends ShadowContextImpl {

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent, String receiverPermission, Bundle options) {
        if (options == null || !BroadcastOptions.fromBundle(options).isShareIdentityEnabled()) {
            super.sendBroadcast(intent, receiverPermission, options);
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent)) {
            new Handler(Looper.getMainLooper()).post(() -> {
                receiver.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null, 0,
                        false, false, false, null, 0, 0, Process.myUid(), app.getPackageName()));
                receiver.onReceive(app, intent);
            });
        }
    }
}
