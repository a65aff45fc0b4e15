/*
 * Tests the module's changes to system_server's AudioService, called through reflection with
 * Start.call. Each test stores settings and then calls boot(), which restarts the framework and
 * builds a new AudioService, so the module reads them at start. Indexes are in tenths of a step:
 * 60 media steps give a music maximum of 600, and a fine step of 1 moves an index by 10.
 */
package io.github.fenlevio.hypervolumefine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Process;
import android.os.SystemProperties;
import android.provider.Settings;

import io.github.libxposed.api.XposedFramework;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VolumeFineModuleTest {

    private static final int MUSIC = 3;
    private static final int RING = 2;
    private static final String ACTION_CONFIG = "io.github.fenlevio.hypervolumefine.ACTION_CONFIG";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private Object audio;

    /** Stores the settings as key, value pairs, then boots system_server with the module. */
    private void boot(Object... settings) throws Throwable {
        // Arguments come in key, value pairs and are stored as strings, which lets a list such as
        // volume_fine_streams go in beside numbers; an odd count throws.
        for (int i = 0; i < settings.length; i += 2) {
            Settings.System.putString(resolver, (String) settings[i], String.valueOf(settings[i + 1]));
        }
        // Replaces audio, so later calls act on the newest service.
        audio = Start.startSystemServer();
    }

    private int index(int stream) throws Throwable {
        return (Integer) Start.call(audio, "getStreamIndex", stream);
    }

    private int max(int stream) throws Throwable {
        return (Integer) Start.call(audio, "getStreamMaxIndex", stream);
    }

    private int key(int stream, int direction) throws Throwable {
        Start.call(audio, "adjustStreamVolume", stream, direction, "test");
        return index(stream);
    }

    private int set(int stream, int index) throws Throwable {
        Start.call(audio, "setStreamVolumeIndex", stream, index, "test");
        return index(stream);
    }

    /**
     * Returns 15 when the property is unset; with the module enabled it reads the steps setting
     * instead.
     */
    private static int mediaVolSteps() throws Throwable {
        return (Integer) XposedFramework.call(SystemProperties.class.getDeclaredMethod(
                "getInt", String.class, int.class), null, "ro.config.media_vol_steps", 15);
    }

    @Test
    public void stepCountComesFromTheSetting() throws Throwable {
        boot("volume_fine_steps", 60);
        assertEquals(600, max(MUSIC));
        // Ring is not among the changed streams by default, so its maximum stays 70.
        assertEquals(70, max(RING));
        assertEquals(60, mediaVolSteps());
    }

    @Test
    public void settingsAreClampedToTheirRanges() throws Throwable {
        boot("volume_fine_steps", 500, "volume_fine_fine", 9, "volume_fine_threshold", -5,
                "volume_fine_coarse", 0);
        assertEquals(1500, max(MUSIC));
        assertEquals(110, key(MUSIC, 1)); // threshold 0: coarse, clamped up to 1
        boot("volume_fine_steps", 3, "volume_fine_fine", 9, "volume_fine_threshold", 900);
        assertEquals(150, max(MUSIC));
        assertEquals(150, key(MUSIC, 1)); // threshold 150: fine, clamped down to 6, capped by max
        // From 150, still below the threshold, down moves by the fine step 6, that is 60 tenths.
        assertEquals(90, key(MUSIC, -1));
    }

    @Test
    public void keyPressMovesFineBelowAndCoarseFromTheThreshold() throws Throwable {
        boot();
        // A fresh boot starts music at 100; one fine step adds 10.
        assertEquals(110, key(MUSIC, 1)); // fine steps are not snapped to the default grid 2
        assertEquals(280, set(MUSIC, 280));
        assertEquals(290, key(MUSIC, 1));
        assertEquals(300, key(MUSIC, 1));
        // At 300, the threshold 30 in tenths, up uses the coarse step 4 (+40), while down from 300
        // already uses the fine step.
        assertEquals(340, key(MUSIC, 1));
        assertEquals(300, key(MUSIC, -1));
        assertEquals(290, key(MUSIC, -1));
    }

    @Test
    public void onlyTheListedStreamsAreChanged() throws Throwable {
        // Spaces, empty entries and x are dropped, leaving stream 2 only: ring gets 100 steps and
        // the coarse step 4, while music keeps stock behaviour, one step of 10 and 57 left
        // unsnapped.
        boot("volume_fine_streams", " 2, x,,", "volume_fine_threshold", 0);
        assertEquals(1000, max(RING));
        assertEquals(140, key(RING, 1));
        assertEquals(110, key(MUSIC, 1));
        assertEquals(57, set(MUSIC, 57));
    }

    @Test
    public void absoluteSetSnapsToTheGridButKeyPressesDoNot() throws Throwable {
        boot("volume_fine_snap", 3, "volume_fine_threshold", 0, "volume_fine_coarse", 2);
        // 560 / 30 = 18.67 rounds to 19, giving 570; the press then adds coarse 2 (20) unsnapped,
        // and 5000 is capped at the maximum 1000.
        assertEquals(570, set(MUSIC, 560)); // grid of 3 steps, 30 tenths
        assertEquals(590, key(MUSIC, 1));
        assertEquals(1000, set(MUSIC, 5000));
        assertEquals(56, set(RING, 56));
    }

    @Test
    public void configBroadcastIsStoredAndReadAtOnce() throws Throwable {
        boot();
        Start.sendConfig(new Intent(ACTION_CONFIG).putExtra("volume_fine_coarse", 7)
                .putExtra("volume_fine_threshold", 0).putExtra("volume_fine_streams", 2));
        assertEquals(7, Settings.System.getInt(resolver, "volume_fine_coarse", -1));
        assertEquals(null, Settings.System.getString(resolver, "volume_fine_streams"));
        assertEquals(170, key(MUSIC, 1));
    }

    @Test
    public void configBroadcastFromAnotherUidIsIgnored() throws Throwable {
        boot();
        Intent intent = new Intent(ACTION_CONFIG).putExtra("volume_fine_fine", 5);
        // Takes the module's registered receiver so each delivery can set its own sender uid.
        BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(intent).get(0);
        deliver(receiver, intent, Process.myUid() + 1);
        // A different uid and INVALID_UID are both ignored; only this process's uid gets stored.
        deliver(receiver, intent, Process.INVALID_UID);
        assertEquals(-1, Settings.System.getInt(resolver, "volume_fine_fine", -1));
        deliver(receiver, intent, Process.myUid());
        assertEquals(5, Settings.System.getInt(resolver, "volume_fine_fine", -1));
    }

    private void deliver(BroadcastReceiver receiver, Intent intent, int sentFromUid) {
        receiver.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null, 0, false,
                false, false, null, 0, 0, sentFromUid, "sender"));
        receiver.onReceive(app, intent);
    }

    @Test
    public void disabledKeepsStockStepsAndScalesStoredLevelsBack() throws Throwable {
        // With the module disabled, music keeps the stock max 150 and step, volume_fine_steps is
        // left at 100, the stored music level 80 is rewritten to 23 and ring's 29 is left alone.
        boot("volume_fine_enabled", 0, "volume_music_speaker", 80, "volume_ring_speaker", 29,
                "volume_fine_threshold", 0, "volume_fine_steps", 100);
        assertEquals(150, max(MUSIC));
        assertEquals(100, Settings.System.getInt(resolver, "volume_fine_steps", -1));
        assertEquals(15, mediaVolSteps());
        assertEquals(23, Settings.System.getInt(resolver, "volume_music_speaker", -1));
        assertEquals(29, Settings.System.getInt(resolver, "volume_ring_speaker", -1));
        assertEquals(110, key(MUSIC, 1));
    }

    @Test
    public void debugLogsIndexFactorsAndHalCalls() throws Throwable {
        boot("volume_fine_debug", 1);
        key(MUSIC, 1);
        assertTrue(XposedFramework.LOG.contains("D/VolumeFine: updateIndexFactors stream=3 max=1000"));
        // HAL index 11 is the stream index 110 after the press, divided by ten.
        assertTrue(XposedFramework.LOG.contains("D/VolumeFine: HAL stream=3 index=11 muted=false device=2"));
        boot("volume_fine_debug", 0);
        key(MUSIC, 1);
        assertFalse(XposedFramework.LOG.stream().anyMatch(line -> line.startsWith("D/")));
    }
}
