/*
 * Adjusts Android volume stepping as an Xposed module. In system_server it raises the step count
 * of the configured streams and rewrites each key-driven volume change into a fine or coarse step,
 * chosen by how loud the stream already is; absolute sets are rounded to a grid. In SystemUI it
 * hands off to PanelNumber. Every hook reads its settings through config(), which parses the
 * Settings.System rows prefixed volume_fine_ into a Config and caches it for 800 ms. A broadcast
 * receiver in system_server writes incoming extras into those rows and drops the cache, so a
 * change takes effect on the next hook call.
 */
package io.github.fenlevio.hypervolumefine;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseIntArray;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * VolumeFine module entry point. Hooks AudioService inside system_server to change the
 * volume step count and the per-key step size, and installs the volume panel hooks in SystemUI.
 */
public final class VolumeFineModule extends XposedModule {

    private static final String TAG = "VolumeFine";

    private static final String MODULE_PKG = "io.github.fenlevio.hypervolumefine";
    private static final String ACTION_CONFIG = MODULE_PKG + ".ACTION_CONFIG";

    private static final String KEY_ENABLED = "volume_fine_enabled";

    /**
     * Holds a comma-separated list of stream type numbers, parsed by parseStreams; the default
     * list names a single stream.
     */
    private static final String KEY_STREAMS = "volume_fine_streams";

    /**
     * Threshold, fine, coarse and snap are in volume steps; handleAdjustIndex and snap multiply
     * them by STEP_UNIT before comparing them with stored indices.
     */
    private static final String KEY_THRESHOLD = "volume_fine_threshold";
    private static final String KEY_FINE = "volume_fine_fine";
    private static final String KEY_COARSE = "volume_fine_coarse";
    private static final String KEY_SNAP = "volume_fine_snap";
    private static final String KEY_DEBUG = "volume_fine_debug";
    private static final String KEY_SHOW_NUMBER = "volume_fine_show_number";
    private static final String KEY_STEPS = "volume_fine_steps";
    /**
     * Only this key is answered by the SystemProperties.getInt hook, and only while the module is
     * enabled.
     */
    private static final String PROP_MEDIA_VOL_STEPS = "ro.config.media_vol_steps";

    private static final int DEF_ENABLED = 1;

    private static final String DEF_STREAMS = "3";

    private static final int DEF_THRESHOLD = 30;
    private static final int DEF_FINE = 1;
    private static final int DEF_COARSE = 4;
    private static final int DEF_SNAP = 2;
    private static final int DEF_DEBUG = 0;

    /**
     * Clamped by config() into VSP_MIN_STEPS..VSP_MAX_STEPS, so the step count written into
     * AudioService is never below 15.
     */
    private static final int DEF_STEPS = 100;

    /**
     * Ratio between settings values and the index values AudioService stores, e.g. a threshold of
     * 30 steps is compared against index 300.
     */
    private static final int STEP_UNIT = 10;

    /**
     * Device key read from the index map when the requested device has no entry of its own.
     */
    private static final int DEVICE_OUT_DEFAULT = 0x40000000;

    private static final int VSP_MIN_STEPS = 15;
    private static final int VSP_MAX_STEPS = 150;

    @Override
    public void onModuleLoaded(ModuleLoadedParam param) {
        log(Log.INFO, TAG, "module loaded, process=" + param.getProcessName());
    }

    @Override
    public void onPackageLoaded(PackageLoadedParam param) {
        // Any process other than SystemUI returns here without hooking.
        if (!"com.android.systemui".equals(param.getPackageName())) return;
        log(Log.INFO, TAG, "systemui loaded, installing panel hooks");
        try {
            new PanelNumber(this).install(param.getDefaultClassLoader());
        } catch (Throwable t) {
            log(Log.ERROR, TAG, "systemui hooks failed", t);
        }
    }

    /**
     * Goes through the same 800 ms cache as the hooks, so a changed debug flag is seen within that
     * window.
     */
    boolean debugEnabled() {
        return config().debug;
    }

    @Override
    public void onSystemServerStarting(SystemServerStartingParam param) {
        ClassLoader classLoader = param.getClassLoader();
        log(Log.INFO, TAG, "system_server starting, installing volume hooks");

        // Each hook is installed in its own try, so one that cannot be found leaves the others in
        // place.
        try {
            hookAudioServiceCtor(classLoader);
        } catch (Throwable t) {
            log(Log.ERROR, TAG, "hook AudioService ctor failed", t);
        }
        try {
            hookVolumeStepsProperty(classLoader);
        } catch (Throwable t) {
            log(Log.ERROR, TAG, "hook SystemProperties failed", t);
        }
        try {
            hookVolumeStreamState(classLoader);
        } catch (Throwable t) {
            log(Log.ERROR, TAG, "hook VolumeStreamState failed", t);
        }
        try {
            hookAbsoluteSet(classLoader);
        } catch (Throwable t) {
            log(Log.WARN, TAG, "hook setStreamVolume failed: " + t);
        }
        // The system context may not exist yet this early; a failure here is retried by the
        // background thread and again by the AudioService constructor hook.
        ensureConfigReceiver();
        startReceiverRetry();
        try {
            hookIndexFactors(classLoader);
        } catch (Throwable t) {
            log(Log.WARN, TAG, "hook updateIndexFactors failed: " + t);
        }
        try {
            hookHalVolume(classLoader);
        } catch (Throwable t) {
            log(Log.WARN, TAG, "hook AudioSystemAdapter failed: " + t);
        }
        log(Log.INFO, TAG, "hooks installed, api=" + getApiVersion()
                + ", framework=" + getFrameworkName() + " " + getFrameworkVersion());
    }

    /**
     * Volatile because the retry thread polls it while the constructor hook may set it from
     * another thread.
     */
    private volatile boolean mReceiverRegistered;
    /**
     * Stays -1 until the package manager lookup succeeds; isFromModule rejects every broadcast
     * while it is not positive.
     */
    private int mModuleUid = -1;

    /**
     * Synchronized so the retry thread and the constructor hook cannot both register a receiver.
     */
    private synchronized void ensureConfigReceiver() {
        if (mReceiverRegistered) return;
        try {
            doRegisterConfigReceiver();
            mReceiverRegistered = true;
        } catch (Throwable t) {
            log(Log.WARN, TAG, "register config receiver failed: " + t);
        }
    }

    private void startReceiverRetry() {
        Thread th = new Thread(() -> {
            // Polls once a second, at most 60 times, and stops as soon as a registration has
            // succeeded; the daemon flag keeps it from holding the process open.
            for (int i = 0; i < 60 && !mReceiverRegistered; i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                ensureConfigReceiver();
            }
        }, "VolumeFineCfg");
        th.setDaemon(true);
        th.start();
    }

    private void doRegisterConfigReceiver() throws Throwable {
        Context ctx = systemContext();
        // Throwing leaves mReceiverRegistered false, so later calls keep trying.
        if (ctx == null) throw new IllegalStateException("no system context");
        // A failed uid lookup is swallowed; the receiver still registers but then turns away every
        // broadcast.
        try {
            android.content.pm.ApplicationInfo ai =
                    ctx.getPackageManager().getApplicationInfo(MODULE_PKG, 0);
            mModuleUid = ai.uid;
        } catch (Throwable ignored) {

        }
        IntentFilter filter = new IntentFilter(ACTION_CONFIG);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (!isFromModule(this, intent)) {
                        log(Log.WARN, TAG, "ignored config broadcast from untrusted sender");
                        return;
                    }
                    persist(intent);
                } catch (Throwable t) {
                    log(Log.WARN, TAG, "apply config broadcast failed: " + t);
                }
            }
        };
        // On API 33 and above the receiver is registered with RECEIVER_EXPORTED so a broadcast
        // sent from another app's process can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            ctx.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            ctx.registerReceiver(receiver, filter);
        }
        log(Log.INFO, TAG, "config receiver registered, moduleUid=" + mModuleUid);
    }

    /**
     * The sender uid comes from getSentFromUid through reflection; if the method is absent or
     * returns something other than an Integer, the broadcast is rejected.
     */
    private boolean isFromModule(BroadcastReceiver receiver, Intent intent) {

        if (mModuleUid <= 0) return false;
        try {
            Object uid = BroadcastReceiver.class
                    .getMethod("getSentFromUid")
                    .invoke(receiver);
            if (uid instanceof Integer) {
                int sentUid = (Integer) uid;
                if (config().debug) {
                    log(Log.DEBUG, TAG, "config broadcast from uid=" + sentUid
                            + " (module=" + mModuleUid + ")");
                }
                return sentUid > 0 && sentUid == mModuleUid;
            }
        } catch (Throwable t) {

        }
        return false;
    }

    /**
     * Only the listed keys are copied, each as an int extra; extras that are absent leave their
     * setting untouched, and KEY_STREAMS is not among them.
     */
    private void persist(Intent intent) {
        ContentResolver resolver = resolver();
        if (resolver == null) return;
        String[] keys = {KEY_ENABLED, KEY_STEPS, KEY_THRESHOLD,
                KEY_FINE, KEY_COARSE, KEY_SNAP, KEY_SHOW_NUMBER, KEY_DEBUG};
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            if (intent.hasExtra(key)) {
                int value = intent.getIntExtra(key, 0);
                Settings.System.putInt(resolver, key, value);
                sb.append(key).append('=').append(value).append(' ');
            }
        }

        // Dropping the cached Config makes the next config() call re-read the settings instead of
        // waiting out the 800 ms window.
        mConfig = null;
        log(Log.INFO, TAG, "config saved: " + sb);
    }

    /**
     * Holds AudioService's static per-stream maximum array, read once by hookAudioServiceCtor and
     * cast back to int[] in applyStepCount.
     */
    private Object mMaxStreamVolume;
    /**
     * Set on the first constructor call so the array is patched at most once per process.
     */
    private boolean mPatched;

    private void hookAudioServiceCtor(ClassLoader classLoader) throws Throwable {
        Class<?> audioService =
                Class.forName("com.android.server.audio.AudioService", false, classLoader);

        Field fMaxStreamVolume = audioService.getDeclaredField("MAX_STREAM_VOLUME");
        fMaxStreamVolume.setAccessible(true);
        // Read before the hook is installed so applyStepCount can write into the same array the
        // constructor body later reads.
        mMaxStreamVolume = fMaxStreamVolume.get(null);

        Constructor<?> target = null;
        // Takes the first declared constructor with more than four parameters.
        for (Constructor<?> candidate : audioService.getDeclaredConstructors()) {
            if (candidate.getParameterCount() > 4) {
                target = candidate;
                break;
            }
        }
        if (target == null) {
            throw new NoSuchMethodException("AudioService constructor");
        }
        target.setAccessible(true);

        // Deoptimizing keeps compiled callers from bypassing the hook through an inlined call.
        deoptimize(target);

        // The step count is applied before chain.proceed, so the constructor body already sees the
        // new maxima.
        hook(target).setPriority(Integer.MAX_VALUE).intercept(chain -> {
            try {
                applyStepCount();
            } catch (Throwable t) {
                log(Log.ERROR, TAG, "applyStepCount failed", t);
            }

            // A second chance to register the receiver; it returns at once if registration has
            // already succeeded.
            ensureConfigReceiver();
            return chain.proceed();
        });
    }

    private void hookVolumeStepsProperty(ClassLoader classLoader) throws Throwable {
        Class<?> sysProps =
                Class.forName("android.os.SystemProperties", false, classLoader);
        Method getInt = sysProps.getDeclaredMethod("getInt", String.class, int.class);
        getInt.setAccessible(true);
        hook(getInt).setPriority(Integer.MAX_VALUE).intercept(chain -> {
            // Other property keys, and this key while disabled, go to the stock implementation.
            if (PROP_MEDIA_VOL_STEPS.equals(chain.getArg(0))) {
                Config config = config();
                if (config.enabled) return config.steps;
            }
            return chain.proceed();
        });
    }

    private Field fStreamType;
    private Field fIndexMax;
    private Field fIndexMap;

    // Set while a key-driven adjustIndex call runs, so setIndex does not snap that index.
    private static final ThreadLocal<Boolean> IN_KEY_PATH = new ThreadLocal<>();

    /**
     * Caches the three fields that the setIndex and updateIndexFactors hooks also read; if this
     * method fails they stay null and those hooks fall back to their catch paths.
     */
    private void hookVolumeStreamState(ClassLoader classLoader) throws Throwable {
        Class<?> streamState = Class.forName(
                "com.android.server.audio.AudioService$VolumeStreamState", false, classLoader);

        fStreamType = field(streamState, "mStreamType");
        fIndexMap = field(streamState, "mIndexMap");
        fIndexMax = field(streamState, "mIndexMax");

        Method adjustIndex = streamState.getDeclaredMethod(
                "adjustIndex", int.class, int.class, String.class, boolean.class);
        adjustIndex.setAccessible(true);

        // A failed deoptimize is only logged; the hook is still installed.
        try {
            deoptimize(adjustIndex);
        } catch (Throwable t) {
            log(Log.WARN, TAG, "deoptimize adjustIndex failed: " + t);
        }
        hook(adjustIndex).setPriority(Integer.MAX_VALUE).intercept(this::handleAdjustIndex);
    }

    private void hookAbsoluteSet(ClassLoader classLoader) throws Throwable {
        Class<?> streamState = Class.forName(
                "com.android.server.audio.AudioService$VolumeStreamState", false, classLoader);
        Method setIndex = streamState.getDeclaredMethod(
                "setIndex", int.class, int.class, String.class, boolean.class);
        setIndex.setAccessible(true);

        // Rounds absolute index sets to the snap grid; calls made from within a rewritten key
        // press are told apart by IN_KEY_PATH and pass through unrounded.
        hook(setIndex).setPriority(Integer.MAX_VALUE).intercept(chain -> {
            Object thiz = chain.getThisObject();
            int type = -1;
            int index = 0;
            int max = 0;
            try {
                // If the field reads fail, type stays -1 and index 0, so no snapping is applied
                // unless -1 is in the stream list.
                type = fStreamType.getInt(thiz);
                index = (Integer) chain.getArg(0);
                try {
                    max = fIndexMax.getInt(thiz);
                } catch (Throwable ignore) {
                }
            } catch (Throwable ignore) {
            }
            Config cfg = config();
            Object[] newArgs = null;
            // A snap of 1 turns rounding off, and it is the lowest value config() allows.
            if (IN_KEY_PATH.get() == null && cfg.enabled && cfg.snap > 1) {
                try {
                    if (cfg.streams.contains(type)) {
                        // Example with snap 2 and max 1000: index 347 becomes 340, while index 350
                        // rounds up to 360.
                        int snapped = snap(index, cfg.snap, max);
                        if (snapped != index) {
                            if (cfg.debug) {
                                log(Log.DEBUG, TAG, "snap " + index + " -> " + snapped
                                        + " (grid=" + cfg.snap + ")");
                            }
                            newArgs = new Object[]{
                                    snapped, chain.getArg(1), chain.getArg(2), chain.getArg(3)};
                        }
                    }
                } catch (Throwable ignore) {
                }
            }
            return newArgs == null ? chain.proceed() : chain.proceed(newArgs);
        });
    }

    private void hookIndexFactors(ClassLoader classLoader) throws Throwable {
        Class<?> streamState = Class.forName(
                "com.android.server.audio.AudioService$VolumeStreamState", false, classLoader);
        Method updateIndexFactors = streamState.getDeclaredMethod("updateIndexFactors");
        updateIndexFactors.setAccessible(true);
        // Lowest priority, so this hook sits next to the stock method; it only logs the recomputed
        // maximum and returns the result unchanged.
        hook(updateIndexFactors).setPriority(Integer.MIN_VALUE).intercept(chain -> {
            Object r = chain.proceed();
            if (config().debug) {
                try {
                    Object thiz = chain.getThisObject();
                    log(Log.DEBUG, TAG, "updateIndexFactors stream=" + fStreamType.getInt(thiz)
                            + " max=" + fIndexMax.getInt(thiz));
                } catch (Throwable ignore) {
                }
            }
            return r;
        });
    }

    /**
     * Hooks only the first four-parameter overload found and returns right after; the hook only
     * logs what is sent to the audio HAL.
     */
    private void hookHalVolume(ClassLoader classLoader) throws Throwable {
        Class<?> adapter = Class.forName(
                "com.android.server.audio.AudioSystemAdapter", false, classLoader);
        for (Method m : adapter.getDeclaredMethods()) {
            if (m.getName().equals("setStreamVolumeIndexAS")
                    && m.getParameterCount() == 4) {
                m.setAccessible(true);
                hook(m).setPriority(Integer.MIN_VALUE).intercept(chain -> {
                    if (config().debug) {
                        try {
                            log(Log.DEBUG, TAG, "HAL stream=" + chain.getArg(0)
                                    + " index=" + chain.getArg(1)
                                    + " muted=" + chain.getArg(2)
                                    + " device=" + chain.getArg(3));
                        } catch (Throwable ignore) {
                        }
                    }
                    return chain.proceed();
                });
                return;
            }
        }
    }

    /**
     * Runs once per process, since mPatched is set before any check; when the module is disabled
     * it rescales the saved volume settings instead of patching.
     */
    private void applyStepCount() {
        if (mPatched) return;
        mPatched = true;
        Config config = config();
        if (!config.enabled) {

            restoreStockVolumeSettings();
            return;
        }
        if (mMaxStreamVolume == null) return;
        int[] maxVolumes = (int[]) mMaxStreamVolume;
        for (int stream : config.streams) {
            // Stream numbers outside the array are skipped, and a stream already at the target
            // count is left as it is and not logged.
            if (stream < 0 || stream >= maxVolumes.length) continue;
            int old = maxVolumes[stream];
            if (config.steps <= 0 || config.steps == old) continue;
            maxVolumes[stream] = config.steps;
            log(Log.INFO, TAG, "stream " + stream + " volume steps: " + old + " -> " + config.steps);
        }
    }

    /**
     * Replaces the requested index delta with a fine or coarse step, depending on where the
     * current index sits against the threshold; any failure passes the original arguments on
     * unchanged.
     */
    private Object handleAdjustIndex(XposedInterface.Chain chain) throws Throwable {
        Object[] newArgs;
        try {
            Object arg0 = chain.getArg(0);
            if (!(arg0 instanceof Integer)) return chain.proceed();
            int request = (Integer) arg0;

            // Zero and deltas larger than 120 in magnitude pass through unchanged, so only
            // ordinary step-sized requests are rewritten.
            if (request == 0 || Math.abs(request) > 120) return chain.proceed();

            Config config = config();
            if (!config.enabled) return chain.proceed();

            Object thiz = chain.getThisObject();
            int streamType = fStreamType.getInt(thiz);
            if (!config.streams.contains(streamType)) return chain.proceed();

            Object indexMapObj = fIndexMap.get(thiz);
            if (!(indexMapObj instanceof SparseIntArray)) return chain.proceed();
            SparseIntArray indexMap = (SparseIntArray) indexMapObj;

            Object deviceArg = chain.getArg(1);
            int device = (Integer) deviceArg;
            // Integer.MIN_VALUE marks a missing device entry; the index falls back to the default
            // device's, then to 0.
            int current = indexMap.get(device, Integer.MIN_VALUE);
            if (current == Integer.MIN_VALUE) {
                current = indexMap.get(DEVICE_OUT_DEFAULT, 0);
            }
            int max = fIndexMax.getInt(thiz);
            if (max <= 0) return chain.proceed();

            int thresholdIdx = config.threshold * STEP_UNIT;
            // The threshold itself counts as coarse going up and fine going down. With threshold
            // 30, from index 300 a press up moves by coarse and a press down by fine, so crossing
            // the threshold in either direction lands exactly on it.
            boolean fine = (request > 0) ? (current < thresholdIdx) : (current <= thresholdIdx);
            int unit = fine ? config.fine : config.coarse;
            // Example with fine 1 and coarse 4: at index 250 a request of +10 stays +10, and at
            // index 300 it becomes +40.
            int mapped = (request > 0) ? unit * STEP_UNIT : -unit * STEP_UNIT;

            // With a snap grid an unchanged step still proceeds below as a key press, unsnapped.
            if (mapped == request && config.snap <= 1) return chain.proceed();

            // Only the delta is replaced; the device and the other two arguments are passed
            // through as they came.
            newArgs = new Object[]{mapped, deviceArg, chain.getArg(2), chain.getArg(3)};
            if (config.debug) {
                log(Log.DEBUG, TAG, "step cur=" + (current / STEP_UNIT) + " " + request
                        + " -> " + mapped + " (fine=" + fine + ", units=" + unit + ")");
            }
        } catch (Throwable t) {

            return chain.proceed();
        }
        // The flag is set only around proceed, so setIndex calls made inside skip snapping;
        // removing it in finally keeps it from carrying over to later calls on the same thread.
        IN_KEY_PATH.set(Boolean.TRUE);
        try {
            return chain.proceed(newArgs);
        } finally {
            IN_KEY_PATH.remove();
        }
    }

    /**
     * The result is kept within 0..max. Example with step 3: the grid is 30, so level 347 gives
     * 347/30 = 11.57, rounded to 12, which makes 360.
     */
    private static int snap(int level, int step, int max) {
        if (step <= 1) return level;
        // The grid is in volume steps; the index is in tenths of a step.
        int snapped = Math.round((float) level / (step * STEP_UNIT)) * step * STEP_UNIT;
        if (snapped < 0) snapped = 0;
        if (snapped > max) snapped = max;
        return snapped;
    }

    /**
     * Scans every Settings.System row whose name starts with volume_ (the module's own
     * volume_fine_ rows excepted) and scales integer values above 29 by 29/100, with a floor of 1.
     * For example 100 becomes 29 and 50 becomes 15, since 14.5 rounds up. Writes are collected
     * first and made only after the cursor is closed.
     */
    private void restoreStockVolumeSettings() {
        try {
            ContentResolver cr = resolver();
            if (cr == null) return;
            Cursor cursor = cr.query(Settings.System.CONTENT_URI, null, null, null, null);
            if (cursor == null) return;
            ArrayList<String> keys = new ArrayList<>();
            ArrayList<Integer> vals = new ArrayList<>();
            try {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    if (name == null || !name.startsWith("volume_")
                            || name.startsWith("volume_fine_")) continue;
                    String value = cursor.getString(cursor.getColumnIndex("value"));
                    if (value == null) continue;
                    try {
                        int v = Integer.parseInt(value.trim());

                        // Values of 29 or less are left as they are.
                        if (v <= 29) continue;
                        keys.add(name);
                        vals.add(Math.max(1, Math.round(v * 29 / 100f)));
                    } catch (NumberFormatException ignored) {
                    }
                }
            } finally {
                cursor.close();
            }
            for (int i = 0; i < keys.size(); i++) {
                Settings.System.putInt(cr, keys.get(i), vals.get(i));
                log(Log.INFO, TAG, "restore " + keys.get(i) + " -> " + vals.get(i));
            }
        } catch (Throwable t) {
            log(Log.WARN, TAG, "restoreStockVolumeSettings failed: " + t);
        }
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * A parsed snapshot of the settings, with every numeric field already clamped by config().
     */
    private static final class Config {
        boolean enabled;
        Set<Integer> streams;
        int threshold;
        int fine;
        int coarse;
        int snap;
        boolean debug;
        int steps;
    }

    private Config mConfig;
    private long mConfigAt;

    /**
     * Uses a monotonic clock in milliseconds and rebuilds at most every 800 ms. Missing or
     * unparsable keys take their defaults, and out-of-range values are clamped; for example steps
     * 200 becomes 150 and fine 0 becomes 1.
     */
    private Config config() {
        long now = System.nanoTime() / 1_000_000L;
        Config cached = mConfig;
        if (cached != null && now - mConfigAt < 800) return cached;

        Map<String, String> s = snapshotSettings();
        Config config = new Config();
        config.enabled = intOf(s, KEY_ENABLED, DEF_ENABLED) != 0;

        config.steps = clamp(intOf(s, KEY_STEPS, DEF_STEPS),
                VSP_MIN_STEPS, VSP_MAX_STEPS);
        config.threshold = clamp(intOf(s, KEY_THRESHOLD, DEF_THRESHOLD), 0, VSP_MAX_STEPS);
        config.fine = clamp(intOf(s, KEY_FINE, DEF_FINE), 1, 6);
        config.coarse = clamp(intOf(s, KEY_COARSE, DEF_COARSE), 1, 10);
        config.snap = clamp(intOf(s, KEY_SNAP, DEF_SNAP), 1, 6);
        config.debug = intOf(s, KEY_DEBUG, DEF_DEBUG) != 0;
        // A stored stream list is used even when it parses to an empty set, in which case no
        // stream is affected.
        config.streams = parseStreams(s.containsKey(KEY_STREAMS)
                ? s.get(KEY_STREAMS) : DEF_STREAMS);
        mConfig = config;
        mConfigAt = now;
        return config;
    }

    /**
     * Tries one prefix query first; a failure, a null cursor or an empty result falls back to
     * reading each known key on its own.
     */
    private Map<String, String> snapshotSettings() {
        ContentResolver cr = resolver();
        if (cr != null) {
            Cursor c = null;
            try {
                c = cr.query(Settings.System.CONTENT_URI,
                        new String[]{"name", "value"},
                        "name LIKE ?", new String[]{"volume_fine_%"}, null);
                if (c != null) {
                    Map<String, String> map = new HashMap<>();
                    while (c.moveToNext()) map.put(c.getString(0), c.getString(1));
                    if (!map.isEmpty()) return map;

                }
            } catch (Throwable t) {
                log(Log.WARN, TAG, "snapshotSettings failed, fallback: " + t);
            } finally {
                if (c != null) try { c.close(); } catch (Throwable ignore) {}
            }
            return readKeysOneByOne(cr);
        }
        return readKeysOneByOne(cr);
    }

    /**
     * Returns an empty map when there is no resolver, so config() falls back to defaults for every
     * key; keys whose read fails are skipped.
     */
    private Map<String, String> readKeysOneByOne(ContentResolver cr) {
        Map<String, String> map = new HashMap<>();
        if (cr == null) return map;
        String[] keys = {KEY_ENABLED, KEY_STEPS, KEY_THRESHOLD, KEY_FINE, KEY_COARSE,
                KEY_SNAP, KEY_STREAMS, KEY_DEBUG, KEY_SHOW_NUMBER};
        for (String key : keys) {
            try {
                String value = Settings.System.getString(cr, key);
                if (value != null) map.put(key, value);
            } catch (Throwable ignore) {
            }
        }
        return map;
    }

    /**
     * Null or non-numeric values give the default.
     */
    private static int intOf(Map<String, String> map, String key, int def) {
        String v = map.get(key);
        if (v == null) return def;
        try { return Integer.parseInt(v.trim()); } catch (Throwable t) { return def; }
    }

    private String mStreamsRaw;
    private Set<Integer> mStreamsCache;

    /**
     * Keeps the last raw string and its set, so repeated config rebuilds reuse one Set instance
     * while the setting is unchanged; blank and non-numeric entries are dropped.
     */
    private Set<Integer> parseStreams(String raw) {
        if (raw != null && raw.equals(mStreamsRaw) && mStreamsCache != null) return mStreamsCache;
        Set<Integer> set = new HashSet<>();
        if (raw != null) {
            for (String part : raw.split(",")) {
                String t = part.trim();
                if (t.isEmpty()) continue;
                try { set.add(Integer.parseInt(t)); } catch (NumberFormatException ignore) { }
            }
        }
        mStreamsRaw = raw;
        mStreamsCache = set;
        return set;
    }

    private ContentResolver mResolver;

    /**
     * Returns def when there is no resolver or the lookup throws.
     */
    private int getInt(String key, int def) {
        try {
            ContentResolver cr = resolver();
            if (cr != null) return Settings.System.getInt(cr, key, def);
        } catch (Throwable ignore) {
        }
        return def;
    }

    /**
     * Returns def when there is no resolver, the key is unset, or the lookup throws.
     */
    private String getString(String key, String def) {
        try {
            ContentResolver cr = resolver();
            if (cr != null) {
                String v = Settings.System.getString(cr, key);
                if (v != null) return v;
            }
        } catch (Throwable ignore) {
        }
        return def;
    }

    /**
     * Obtained through ActivityThread by reflection; returns null when there is no current thread
     * yet or any call fails.
     */
    private Context systemContext() {
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            Object thread = at.getMethod("currentActivityThread").invoke(null);
            if (thread == null) return null;
            return (Context) at.getMethod("getSystemContext").invoke(thread);
        } catch (Throwable t) {
            log(Log.WARN, TAG, "cannot get system context: " + t);
            return null;
        }
    }

    /**
     * Only a successful lookup is cached, so calls made before the system context exists keep
     * retrying.
     */
    private ContentResolver resolver() {
        if (mResolver != null) return mResolver;
        Context ctx = systemContext();
        if (ctx == null) return null;
        mResolver = ctx.getContentResolver();
        return mResolver;
    }

    /**
     * Pins v into lo..hi, with lo taking precedence if the bounds cross.
     */
    private static int clamp(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }
}
