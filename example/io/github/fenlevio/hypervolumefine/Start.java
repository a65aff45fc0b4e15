/*
 * The module's start: plays the host's part under Robolectric. The stand-in framework loads the
 * module and starts system_server with the stand-in AudioService; a user presses the volume keys,
 * sets an absolute index and sends the ACTION_CONFIG broadcast. Prints the module's log and the
 * resulting indexes.
 * Run: mvn -q test -Dtest=Start
 */
package io.github.fenlevio.hypervolumefine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.providers.settings.SettingsProvider;

import io.github.libxposed.api.XposedFramework;
import io.github.libxposed.api.XposedModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class Start {

    static final int MUSIC = 3;
    static final int DEVICE_SPEAKER = 2;

    @Test
    public void run() throws Throwable {
        Object audio = startSystemServer();
        show(audio, "boot");
        for (int i = 0; i < 3; i++) call(audio, "adjustStreamVolume", MUSIC, 1, "user");
        show(audio, "3x volume up");
        call(audio, "adjustStreamVolume", MUSIC, -1, "user");
        show(audio, "volume down");
        call(audio, "setStreamVolumeIndex", MUSIC, 57, "user");
        show(audio, "set index 57");
        Intent config = new Intent("io.github.fenlevio.hypervolumefine.ACTION_CONFIG");
        sendConfig(config.putExtra("volume_fine_fine", 3).putExtra("volume_fine_debug", 1));
        call(audio, "adjustStreamVolume", MUSIC, 1, "user");
        show(audio, "config fine=3 debug=1, volume up");
    }

    /** Loads the module as the framework does and boots system_server's audio service. */
    static Object startSystemServer() throws Throwable {
        XposedFramework.reset();
        Robolectric.setupContentProvider(SettingsProvider.class, "settings");
        XposedModule module = XposedFramework.loadModule("system");
        ClassLoader system = XposedFramework.systemServerClassLoader(Start.class.getClassLoader());
        module.onSystemServerStarting(() -> system);
        Class<?> audioService = system.loadClass("com.android.server.audio.AudioService");
        Object hal = system.loadClass("com.android.server.audio.AudioSystemAdapter")
                .getConstructor().newInstance();
        return XposedFramework.call(audioService.getConstructors()[0], null,
                RuntimeEnvironment.getApplication(), hal, Looper.getMainLooper(), DEVICE_SPEAKER, 10);
    }

    /** Sends a broadcast from the app, as the module's settings screen does, and delivers it. */
    static void sendConfig(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object call(Object target, String name, Object... args) throws Throwable {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void show(Object audio, String step) throws Throwable {
        System.out.println("== " + step + ": music index=" + call(audio, "getStreamIndex", MUSIC)
                + " max=" + call(audio, "getStreamMaxIndex", MUSIC)
                + " hal=" + call(audio, "getHalIndex", MUSIC));
    }
}
