/*
 * The module's start: plays the host's part under Robolectric. The stand-in framework loads the
 * module and starts system_server with the stand-in AudioService; a user presses the volume keys,
 * sets an absolute index and sends the ACTION_CONFIG broadcast. Prints the module's log and the
 * resulting indexes. It opens the module app's settings screen, turns debug off and raises the
 * coarse step, then loads the module into System UI and shows the number on a volume panel.
 * Run: mvn -q test -Dtest=Start
 */
package io.github.fenlevio.hypervolumefine;

import static org.robolectric.Shadows.shadowOf;

import android.app.BroadcastOptions;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.providers.settings.SettingsProvider;

import io.github.libxposed.api.XposedFramework;
import io.github.libxposed.api.XposedModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;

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
        settingsScreen(audio);
        systemUi();
    }

    /** The module app's settings screen sends its changes to the module's receiver. */
    private static void settingsScreen(Object audio) throws Throwable {
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        row(screen, "Debug log").getChildAt(1).performClick();
        ViewGroup coarse = row(screen, "Coarse key step");
        coarse.getChildAt(3).performClick();
        idle(0);
        ContentResolver resolver = screen.getContentResolver();
        System.out.println("== settings screen: debug off, coarse shown " + ((TextView) coarse.getChildAt(2)).getText()
                + "; stored volume_fine_debug=" + Settings.System.getInt(resolver, "volume_fine_debug", -1)
                + " volume_fine_coarse=" + Settings.System.getInt(resolver, "volume_fine_coarse", -1));
        call(audio, "setStreamVolumeIndex", MUSIC, 500, "user");
        call(audio, "adjustStreamVolume", MUSIC, 1, "user");
        show(audio, "set index 500, volume up");
    }

    /** The settings row whose label is the given text. */
    static ViewGroup row(SettingsActivity screen, String label) {
        ViewGroup list = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        list = (ViewGroup) list.getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof ViewGroup) {
                ViewGroup row = (ViewGroup) list.getChildAt(i);
                if (label.equals(((TextView) row.getChildAt(0)).getText().toString())) return row;
            }
        }
        throw new IllegalArgumentException(label);
    }

    /** System UI: the music volume shows as a number on a volume panel window. */
    private static void systemUi() throws Throwable {
        startSystemUi();
        AudioManager audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        ViewGroup panel = addWindow(2020, "VolumePanel");
        TextView number = number(panel);
        int[] at = new int[2];
        number.getLocationInWindow(at);
        System.out.println("== volume panel: number=" + number.getText() + " at " + at[0] + "," + at[1]
                + " " + number.getWidth() + "x" + number.getHeight() + " alpha=" + number.getAlpha()
                + " colour=" + Integer.toHexString(number.getCurrentTextColor()));
        System.out.println("== other window: number=" + number(addWindow(2, "Toast")));
    }

    /** Loads the module into a new System UI process, as the framework does. */
    static void startSystemUi() throws Throwable {
        XposedFramework.reset();
        // A new process loads PanelNumber afresh, with its static install guard unset.
        ReflectionHelpers.setStaticField(PanelNumber.class, "sInstalled", false);
        // System UI starts seconds after boot; Robolectric's clock starts at 100 ms.
        idle(2000);
        XposedModule module = XposedFramework.loadModule("com.android.systemui");
        module.onPackageLoaded(new XposedModule.PackageLoadedParam() {
            @Override
            public String getPackageName() {
                return "com.android.systemui";
            }

            @Override
            public ClassLoader getDefaultClassLoader() {
                return Start.class.getClassLoader();
            }
        });
    }

    /**
     * Adds a window of the given type and title through WindowManagerImpl.addView, as System UI
     * does, with a VolumeSeekBar on its right side, and lets the main looper run for 600 ms.
     */
    static ViewGroup addWindow(int type, String title) throws Throwable {
        Context app = RuntimeEnvironment.getApplication();
        FrameLayout decor = new FrameLayout(app);
        FrameLayout.LayoutParams bar = new FrameLayout.LayoutParams(48, 240, Gravity.TOP | Gravity.RIGHT);
        bar.setMargins(0, 100, 24, 0);
        decor.addView(new VolumeSeekBar(app), bar);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(type);
        params.setTitle(title);
        WindowManager wm = app.getSystemService(WindowManager.class);
        XposedFramework.call(wm.getClass().getMethod("addView", View.class, ViewGroup.LayoutParams.class),
                wm, decor, params);
        idle(600);
        return decor;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The number the module put on the window, or null. */
    static TextView number(ViewGroup decor) {
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof TextView) return (TextView) decor.getChildAt(i);
        }
        return null;
    }

    /** Stands for System UI's volume slider, which the module finds by its simple class name. */
    static class VolumeSeekBar extends SeekBar {
        VolumeSeekBar(Context context) {
            super(context);
        }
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

    /**
     * Sends a broadcast from the app, sharing its identity as the module's settings screen does,
     * and delivers it.
     */
    static void sendConfig(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent, null,
                BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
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
