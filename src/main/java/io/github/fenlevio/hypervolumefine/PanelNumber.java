/*
 * Overlays the current music-stream volume as a number on the system volume panel's slider. A
 * window-manager addView hook spots the panel window and passes its decor to onVolumePanelAdded.
 * That method resets the per-show state, attaches the TextView, and schedules a one-shot layout
 * pass and a 60 ms correction before it starts a main-looper poll. Each poll tick refreshes the
 * text, then finds or reuses the slider bounds, and only moves or shows the number after two
 * matching frames. The first accepted bounds are kept in dp fields and reused on later shows. The
 * colour flips by comparing the volume fill line with the text box.
 */
package io.github.fenlevio.hypervolumefine;

import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * Runs inside the System UI process. Finds the on-screen volume-panel window
 * (the real view hierarchy) and adds a small TextView to its content
 * container, positioned on the slider, so the number sits on the volume line.
 *
 * Detection: hook every window-manager {@code addView} overload at priority
 * MIN_VALUE and inspect the added window's {@link WindowManager.LayoutParams}
 * (window types 2014 / 2020, or a title containing "VolumePanel").
 * The slider is then found by traversing the decor tree for views with known
 * simple class names. The text colour is decided from the current volume
 * ratio by pure arithmetic, never by sampling pixels.
 */
final class PanelNumber {

    private static final String TAG = "VolumeFine";

    /** Window types treated as the volume panel. */
    private static final int[] VOLUME_WINDOW_TYPES = {2014, 2020};

    /**
     * Static, so the addView hooks are registered once per loaded class even if install is called
     * again or another instance is created.
     */
    private static boolean sInstalled;

    /**
     * Supplies hook registration, logging and the debug switch used throughout.
     */
    private final VolumeFineModule module;
    /**
     * Bound to the main looper so the poll runnable can touch views and run animations.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private TextView mNumber;
    private ViewGroup mHost;
    private View mPanelDecor;
    private AudioManager mAudioManager;

    /** Slider bounds the number is currently placed at. */
    private Rect mAppliedBounds;
    /**
     * Set when a fade-out starts, so repeated ticks don't restart the animation; fadeIn clears it.
     */
    private boolean mFadedOut;
    /** Set while a fade-in runs, so ticks don't restart it; cleared at its end or on a cancel. */
    private boolean mFadingIn;
    /**
     * Keeps a second poll loop from starting when the panel is added again while one is still
     * running.
     */
    private boolean mPolling;
    /**
     * Consecutive ticks with the panel hidden; reset by any tick where the host is shown.
     */
    private int mIdleTicks;
    /** Stable-bounds debounce: the slider must report the same bounds twice. */
    private Rect mPrevBounds;
    /**
     * Becomes true after two equal bounds, or when an anchor already exists; until then the cached
     * geometry is not used and no fade-out is triggered.
     */
    private boolean mStableThisShow;
    /** Cached panel slider view, reset on each show. */
    private View mSeekBarRef;

    /**
     * Current colour state; updateTextColor needs the previous value for its hysteresis.
     */
    private boolean mDarkText;
    /**
     * Text box geometry recorded by applyPosition; updateTextColor does nothing until these are
     * set.
     */
    private Rect mTextBarRect;
    private int mTextTop, mTextHeight;
    /**
     * Milliseconds for which numberEnabled reuses its last settings read.
     */
    private static final long SWITCH_TTL = 1000;
    private long mSwitchAt;
    private boolean mSwitchOn = true;
    /**
     * Calibration in dp; -1 means not calibrated. applyPosition fills all four together once, and
     * onVolumePanelAdded does not reset them, so they carry over to later shows.
     */
    private int mCalRightDp = -1;
    private int mCalTopDp = -1;
    private int mCalWidthDp = -1;
    private int mCalHeightDp = -1;
    private int mStreamMax = -1;
    /**
     * Sentinel that forces the first refreshText to write the text.
     */
    private int mShownVolume = Integer.MIN_VALUE;
    /**
     * Limits the debug tree dump to one per instance.
     */
    private boolean mTreeDumped;

    PanelNumber(VolumeFineModule module) {
        this.module = module;
    }

    void install(ClassLoader cl) throws Throwable {
        if (sInstalled) return;
        sInstalled = true;
        final String[] wmClasses = {"android.view.WindowManagerImpl", "android.view.WindowManagerGlobal"};
        int hooks = 0;
        for (String cn : wmClasses) {
            try {
                Class<?> c = Class.forName(cn, false, cl);
                for (Method m : c.getDeclaredMethods()) {
                    if (!m.getName().equals("addView")) continue;
                    Class<?>[] p = m.getParameterTypes();
                    // Only overloads taking a View first and at least one more argument are
                    // hooked, because the callback reads argument 1 as the layout params.
                    if (p.length < 2 || p[0] != View.class) continue;
                    m.setAccessible(true);
                    // The original addView runs first, so the view is already attached when it is
                    // inspected; detection errors are caught so they never change the addView
                    // result.
                    module.hook(m).setPriority(Integer.MIN_VALUE).intercept(chain -> {
                        Object result = chain.proceed();
                        try {
                            Object lpArg = chain.getArg(1);
                            if (lpArg instanceof WindowManager.LayoutParams) {
                                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) lpArg;
                                if (module.debugEnabled()) {
                                    module.log(Log.DEBUG, TAG, "[sysui] addView type=" + lp.type
                                            + " title=" + lp.getTitle());
                                }
                                if (isVolumePanel(lp)) {
                                    Object viewArg = chain.getArg(0);
                                    if (viewArg instanceof View) {
                                        onVolumePanelAdded((View) viewArg);
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            module.log(Log.WARN, TAG, "[sysui] panel detect failed: " + t);
                        }
                        return result;
                    });
                    hooks++;
                }
            } catch (Throwable t) {
                module.log(Log.WARN, TAG, "[sysui] hook " + cn + " failed: " + t);
            }
        }
        module.log(Log.INFO, TAG, "[sysui] installed, addView hooks=" + hooks);
    }

    private static boolean isVolumePanel(WindowManager.LayoutParams lp) {
        // A type match wins first; otherwise the title must contain the marker, and a null title
        // never matches.
        for (int t : VOLUME_WINDOW_TYPES) if (lp.type == t) return true;
        CharSequence title = lp.getTitle();
        return title != null && title.toString().contains("VolumePanel");
    }

    /** Called after addView returned for the volume panel window. */
    private void onVolumePanelAdded(final View decor) {
        try {
            ViewGroup host = null;
            // Prefers the standard content container and falls back to the decor itself when the
            // decor is a ViewGroup.
            View content = decor.findViewById(android.R.id.content);
            if (content instanceof ViewGroup) host = (ViewGroup) content;
            if (host == null && decor instanceof ViewGroup) host = (ViewGroup) decor;
            if (host == null) {
                module.log(Log.WARN, TAG, "[sysui] no content container");
                return;
            }
            mHost = host;
            mPanelDecor = decor;
            module.log(Log.INFO, TAG, "[sysui] volume panel window detected");

            // The TextView is built once with the first panel's context and reused on every show.
            if (mNumber == null) mNumber = buildView(decor.getContext());
            // A view can have only one parent, so it is detached from any previous host before
            // addView; repeated calls for the same window therefore still leave a single copy.
            if (mNumber.getParent() instanceof ViewGroup) {
                ((ViewGroup) mNumber.getParent()).removeView(mNumber);
            }
            // Clean slate for this show; stability must be proven again.
            mPrevBounds = null;
            mAppliedBounds = null;
            mSeekBarRef = null;
            mFadedOut = false;
            mStableThisShow = false;
            mDarkText = false;
            applyTextStyle(decor.getContext(), false);
            mTextBarRect = null;
            mShownVolume = Integer.MIN_VALUE;
            mNumber.animate().cancel();
            mFadingIn = false;
            // Kept invisible until the poll confirms stable bounds, so a wrong provisional spot is
            // never seen.
            mNumber.setAlpha(0f);
            host.addView(mNumber, anchorParams(decor.getContext()));
            mNumber.bringToFront();
            refreshText();
            // With calibration from an earlier show, the number is placed right away instead of
            // waiting for layout.
            Rect cached = cachedBarRect(decor.getContext());
            if (cached != null) {
                mAppliedBounds = cached;
                applyPosition(cached);
            }

            // One-shot: position on the first layout pass, then unregister.
            ViewTreeObserver.OnGlobalLayoutListener l = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout() {
                    try {
                        // Errors are swallowed so the listener can still unregister itself below.
                        applyExactPosition(decor);
                    } catch (Throwable ignored) {}
                    try {
                        decor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } catch (Throwable ignored) {}
                }
            };
            decor.getViewTreeObserver().addOnGlobalLayoutListener(l);
            decor.postDelayed(() -> {
                // Second correction shortly after attaching.
                try { applyExactPosition(decor); } catch (Throwable ignored) {}
            }, 60);

            // Runs even if a poll is already active; startPolling still redirects it to this
            // decor.
            startPolling(decor);
        } catch (Throwable t) {
            module.log(Log.WARN, TAG, "[sysui] attach failed: " + t);
        }
    }

    private FrameLayout.LayoutParams anchorParams(Context ctx) {
        // Provisional box until real slider bounds arrive: 56x22 dp, 19 dp from the right and 100
        // dp from the top; at density 2.75 that is 154x61 px with margins 52 and 275 px.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(ctx, 56), dp(ctx, 22));
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        lp.rightMargin = dp(ctx, 19);
        lp.topMargin = dp(ctx, 100);
        return lp;
    }

    /**
     * Poll at 60 ms while the panel is shown. Re-anchor from the real decor
     * tree only after two identical slider frames; once stable, ticks reuse
     * the cached geometry and only update colour/number.
     */
    private void startPolling(final View decor) {
        // Updated before the mPolling check so a running loop switches to the newest panel decor.
        mPanelDecor = decor;
        if (mPolling) return;
        mPolling = true;
        // Stop only after 10 consecutive ticks with the panel hidden.
        mHandler.postDelayed(new Runnable() {
            @Override public void run() {
                // Each tick reposts itself every 60 ms; a missing view ends the loop.
                if (mNumber == null) { mPolling = false; return; }
                if (mHost == null || !mHost.isShown() || !mHost.isAttachedToWindow()) {
                    // Fades only if a position was confirmed this show; after 10 hidden ticks
                    // (about 600 ms) the loop stops, and only another startPolling call restarts
                    // it.
                    if (mStableThisShow && !mFadedOut) fadeOut();
                    mIdleTicks++;
                    if (mIdleTicks >= 10) { mPolling = false; mIdleTicks = 0; return; }
                    mHandler.postDelayed(this, 60); return;
                }
                mIdleTicks = 0;
                if (!numberEnabled()) {
                    // Keep the number invisible while the feature is switched off.
                    if (!mFadedOut) fadeOut();
                    mHandler.postDelayed(this, 60);
                    return;
                }
                // The view was removed from the host by something else; re-adding it resets the
                // bounds state so stability must be proven again before it shows.
                if (mNumber.getParent() == null) {
                    try {
                        mNumber.setAlpha(0f);
                        mAppliedBounds = null;
                        mPrevBounds = null;
                        mDarkText = false;
                        applyTextStyle(mNumber.getContext(), false);
                        mTextBarRect = null;
                        mHost.addView(mNumber, anchorParams(mNumber.getContext()));
                        module.log(Log.INFO, TAG, "[sysui] re-attached number view");
                    } catch (Throwable t) {
                        module.log(Log.WARN, TAG, "[sysui] re-attach failed: " + t);
                    }
                }
                try {
                    refreshText();
                    Rect bounds = null;
                    // hasVisibleSeekBar also caches the found slider in mSeekBarRef, so
                    // findSliderBounds below reuses it without a second tree walk.
                    if (mPanelDecor != null && hasVisibleSeekBar(mPanelDecor)) {
                        // Cached bounds are valid only while a panel slider exists.
                        if (mStableThisShow && mAppliedBounds != null) {
                            bounds = cachedBarRect(mNumber.getContext());
                        } else {
                            bounds = findSliderBounds(mPanelDecor);
                        }
                    }
                    if (bounds == null) {
                        // Slider is hidden/gone: fade out once a position was confirmed.
                        if (mAppliedBounds != null && mStableThisShow) {
                            fadeOut();
                        }
                    } else if (mPrevBounds != null && mPrevBounds.equals(bounds)) {
                        mStableThisShow = true; // confirmed local panel position
                        if (mAppliedBounds == null || !mAppliedBounds.equals(bounds)) {
                            mAppliedBounds = bounds;
                            applyPosition(bounds);
                        }
                        fadeIn();
                    } else {
                        // Differing bounds become the new reference and need one more equal frame
                        // before the number is moved.
                        mPrevBounds = bounds;
                        if (mAppliedBounds != null) {
                            // Keep the previous anchor visible while the
                            // slider moves through this new frame.
                            mStableThisShow = true;
                            fadeIn();
                        } else if (mStableThisShow) {
                            fadeOut();
                        }
                    }
                } catch (Throwable ignored) {}
                mHandler.postDelayed(this, 60);
            }
        }, 60);
    }

    /** Cache volume kill-switch prefs to avoid per-tick Binder calls. */
    private boolean numberEnabled() {
        long now = android.os.SystemClock.elapsedRealtime();
        // Settings are read at most once per second; e.g. a read at 5000 ms serves every call up
        // to 6000 ms. The first call reads because mSwitchAt starts at 0.
        if (now - mSwitchAt > SWITCH_TTL) {
            mSwitchAt = now;
            // Reset to true first, so missing keys (default 1) or a failed read leave the number
            // enabled.
            mSwitchOn = true;
            try {
                Context ctx = mNumber != null ? mNumber.getContext() : null;
                if (ctx != null) {
                    android.content.ContentResolver cr = ctx.getContentResolver();
                    boolean vol = android.provider.Settings.System.getInt(cr, "volume_fine_enabled", 1) != 0;
                    boolean num = android.provider.Settings.System.getInt(cr, "volume_fine_show_number", 1) != 0;
                    mSwitchOn = vol && num;
                }
            } catch (Throwable ignored) {}
        }
        return mSwitchOn;
    }

    private void refreshText() {
        try {
            Context ctx = mNumber.getContext();
            if (mAudioManager == null) {
                mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            }
            if (mAudioManager != null) {
                int vol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // The text is rewritten only when the volume changes, but the colour is rechecked
                // on every call because the placement may have moved.
                if (vol != mShownVolume || mShownVolume == Integer.MIN_VALUE) {
                    mShownVolume = vol;
                    mNumber.setText(String.valueOf(vol));
                }
                updateTextColor(ctx, vol);
            }
        } catch (Throwable ignored) {}
    }

    private Rect cachedBarRect(Context ctx) {
        // Rebuilds the pixel rect from the dp calibration, anchored to the right edge of the
        // current display width. E.g. density 3, width 1080, right 10, top 200, size 60x240 dp
        // gives (870, 600, 930, 1320).
        if (mCalWidthDp <= 0 || mCalHeightDp <= 0) return null;
        int panelWidth = ctx.getResources().getDisplayMetrics().widthPixels;
        int left = panelWidth - dp(ctx, mCalRightDp) - dp(ctx, mCalWidthDp);
        int top = dp(ctx, mCalTopDp);
        return new Rect(left, top, left + dp(ctx, mCalWidthDp),
                top + dp(ctx, mCalHeightDp));
    }

    /**
     * Look up the current slider in the real panel and re-place the number
     * when its bounds changed.
     */
    private void applyExactPosition(View decor) {
        if (mNumber == null || mHost == null) {
            return;
        }
        // In debug mode, the host tree is logged once to show which class names exist.
        if (module.debugEnabled() && !mTreeDumped) {
            mTreeDumped = true;
            dumpTree(mHost, 0);
        }
        Rect bar = findSliderBounds(decor);
        // Without a slider, the current anchor (provisional or cached) is left as it is.
        if (bar == null) {
            if (module.debugEnabled()) {
                module.log(Log.DEBUG, TAG, "[sysui] slider bounds not found, keep anchor; view="
                        + mNumber.getWidth() + "x" + mNumber.getHeight());
            }
            return;
        }
        if (mAppliedBounds == null || !mAppliedBounds.equals(bar)) {
            mAppliedBounds = bar;
            applyPosition(bar);
        }
    }

    /**
     * Place the number on the slider. The first valid bounds calibrate the
     * geometry in dp; the text box spans the bar width and is centred on it.
     */
    private void applyPosition(Rect bar) {
        try {
            // Bars touching or past the top or left edge, or with no size, are rejected; they
            // can't be told apart from off-screen or unlaid views.
            if (mNumber == null || mHost == null || bar == null
                    || bar.left <= 0 || bar.top <= 0
                    || bar.width() <= 0 || bar.height() <= 0) return;
            Context ctx = mNumber.getContext();
            float density = ctx.getResources().getDisplayMetrics().density;
            int panelWidth = ctx.getResources().getDisplayMetrics().widthPixels;
            // Calibration happens only once; later calls ignore the measured bar geometry and
            // place the number by the calibrated rect below.
            if (mCalWidthDp <= 0) {
                mCalRightDp = Math.round((panelWidth - bar.right) / density);
                mCalTopDp = Math.round(bar.top / density);
                mCalWidthDp = Math.round(bar.width() / density);
                mCalHeightDp = Math.round(bar.height() / density);
                if (module.debugEnabled()) {
                    module.log(Log.DEBUG, TAG, "[sysui] calibrated right=" + mCalRightDp
                            + "dp top=" + mCalTopDp + "dp size=" + mCalWidthDp + "x" + mCalHeightDp + "dp");
                }
            }
            Rect cached = cachedBarRect(ctx);
            if (cached != null) bar = cached;
            int textH = dp(ctx, 22);
            // The text sits 40 dp below the bar top, but never closer than 8 dp to its bottom. At
            // density 3 with bar 600..1320 that is min(720, 1230) = 720; with a short bar 600..700
            // it is min(720, 610) = 610.
            int textTop = Math.min(bar.top + dp(ctx, 40),
                    bar.bottom - textH - dp(ctx, 8));
            int[] origin = new int[2];
            mHost.getLocationInWindow(origin);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(bar.width(), textH);
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            // The bar is in window coordinates, so the host's own window offset is subtracted to
            // get margins; negative results are clamped to 0.
            lp.leftMargin = Math.max(0, bar.left - origin[0]);
            lp.topMargin = Math.max(0, textTop - origin[1]);
            mHost.updateViewLayout(mNumber, lp);
            // Stored for updateTextColor, which compares the fill line with this box.
            mTextBarRect = new Rect(bar);
            mTextTop = textTop;
            mTextHeight = textH;
            if (mAudioManager == null) {
                mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            }
            updateTextColor(ctx, mAudioManager != null ? mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : 0);
            if (module.debugEnabled()) {
                module.log(Log.DEBUG, TAG, "[sysui] place bar=" + bar.toShortString()
                        + " host=" + origin[0] + "," + origin[1]
                        + " lp=" + lp.width + "x" + lp.height
                        + " at " + lp.leftMargin + "," + lp.topMargin);
            }
        } catch (Throwable t) {
            module.log(Log.WARN, TAG, "[sysui] applyPosition failed: " + t);
        }
    }

    /** Pick dark/light by comparing the bar fill line against the text box. */
    private void updateTextColor(Context ctx, int vol) {
        try {
            if (mNumber == null || mTextBarRect == null || mTextHeight <= 0) return;
            if (mStreamMax <= 0) {
                if (mAudioManager == null) {
                    mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                }
                if (mAudioManager != null) {
                    mStreamMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                }
            }
            if (mStreamMax <= 0) {
                return;
            }
            // The ratio is clamped to 0..1 and mapped to the fill line's Y, measured up from the
            // bar bottom.
            float ratio = Math.max(0f, Math.min(1f, vol / (float) mStreamMax));
            int fillY = Math.round(mTextBarRect.bottom - ratio * mTextBarRect.height());
            // Hysteresis: turn dark once the fill line is 1dp above the text
            // bottom, and back to light only when it is 6dp below it.
            int textBottom = mTextTop + mTextHeight;
            // Example, density 3, bar 600..1320, text bottom 786, max 15: volume 12 gives fillY
            // 744 ≤ 783, so dark; dropping to 11 gives 792 < 804 while dark, so still dark; at 10
            // it is 840, so light again.
            boolean dark = fillY <= textBottom - dp(ctx, 1)
                    || (fillY < textBottom + dp(ctx, 6) && mDarkText);
            // Style is reapplied only on a change, so unchanged ticks do no work.
            if (dark != mDarkText) {
                mDarkText = dark;
                applyTextStyle(ctx, dark);
            }
        } catch (Throwable ignored) {}
    }

    private void applyTextStyle(Context ctx, boolean dark) {
        try {
            if (mNumber != null) {
                mNumber.setTextColor(dark ? 0xE6202024 : 0xFFF7F7FA);
                // Dark text drops the shadow; light text gets a 2 dp shadow for contrast.
                mNumber.setShadowLayer(dark ? 0 : dp(ctx, 2), 0, dp(ctx, 1), 0x66000000);
            }
        } catch (Throwable ignored) {}
    }

    private View activeSeekBar(View decor) {
        // Reuses the cached slider while it is still on screen; otherwise the names are searched
        // in order, and the result is cached even if null, which forces a new search next time.
        if (mSeekBarRef != null && isValidSeekBar(mSeekBarRef)) return mSeekBarRef;
        View s = findActiveSeekBar(decor, "MiuiVolumeSeekBar");
        if (s == null) s = findActiveSeekBar(decor, "VolumeSeekBar");
        // Fall back to the panel dialog view itself.
        if (s == null) s = findActiveSeekBar(decor, "MiuiVolumeDialogView");
        mSeekBarRef = s;
        return s;
    }

    /** Cheap validity check of the cached slider view. */
    private boolean isValidSeekBar(View v) {
        // Same on-screen checks as findActiveSeekBar, without choosing among candidates.
        if (!v.isShown() || !v.isAttachedToWindow()
                || v.getWidth() <= 0 || v.getHeight() <= 0) return false;
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        DisplayMetrics display = v.getResources().getDisplayMetrics();
        int sw = display.widthPixels;
        int sh = display.heightPixels;
        return loc[0] >= 0 && loc[1] >= 0
                && loc[0] + v.getWidth() <= sw
                && loc[1] + v.getHeight() <= sh;
    }

    private Rect findSliderBounds(View decor) {
        View s = activeSeekBar(decor);
        if (s == null) return null;
        int[] loc = new int[2];
        s.getLocationInWindow(loc);
        // Bounds are in window coordinates, the same space applyPosition converts from.
        return new Rect(loc[0], loc[1], loc[0] + s.getWidth(), loc[1] + s.getHeight());
    }

    /**
     * Among the views with the given simple class name, pick the largest one
     * that is shown, non-empty and fully inside the screen bounds.
     */
    private View findActiveSeekBar(View v, String simpleName) {
        if (v == null) return null;
        java.util.List<View> matches = new java.util.ArrayList<>();
        collectByClassName(v, simpleName, 0, matches);
        int screenWidth = v.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = v.getResources().getDisplayMetrics().heightPixels;
        View best = null;
        long bestArea = -1;
        for (View match : matches) {
            // Hidden or empty matches are skipped, and so are any not fully inside the display
            // size, as measured from window coordinates.
            if (!match.isShown() || match.getWidth() <= 0 || match.getHeight() <= 0) {
                continue;
            }
            int[] location = new int[2];
            match.getLocationInWindow(location);
            if (location[0] < 0 || location[1] < 0
                    || location[0] + match.getWidth() > screenWidth
                    || location[1] + match.getHeight() > screenHeight) {
                continue;
            }
            long area = (long) match.getWidth() * match.getHeight();
            // A strict comparison keeps the first of equal-area matches, in depth-first order.
            if (area > bestArea) {
                best = match;
                bestArea = area;
            }
        }
        return best;
    }

    private boolean hasVisibleSeekBar(View decor) {
        if (decor == null) return false;
        return activeSeekBar(decor) != null;
    }

    /** Collect candidates by class simple name without reflecting fields. */
    private void collectByClassName(View v, String simpleName, int depth, java.util.List<View> out) {
        // Visits depths 0 to 14 in pre-order; only an exact simple-name match counts, so a renamed
        // subclass is not found.
        if (v == null || depth > 14) return;
        if (v.getClass().getSimpleName().equals(simpleName)) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collectByClassName(g.getChildAt(i), simpleName, depth + 1, out);
            }
        }
    }

    private void dumpTree(View v, int depth) {
        // Debug-only log of depths 0 to 10, one line per view, indented two spaces per level, with
        // window position and size.
        if (v == null || depth > 10) return;
        try {
            int[] loc = new int[2];
            v.getLocationInWindow(loc);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < depth; i++) sb.append("  ");
            sb.append(v.getClass().getSimpleName())
                    .append(" [").append(loc[0]).append(',').append(loc[1])
                    .append(' ').append(v.getWidth()).append('x').append(v.getHeight()).append(']');
            module.log(Log.INFO, TAG, "[sysui] tree " + sb);
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) dumpTree(g.getChildAt(i), depth + 1);
            }
        } catch (Throwable ignored) {}
    }

    private void fadeIn() {
        if (mNumber == null) return;
        mFadedOut = false;
        // An already opaque or fading-in view is not re-animated, but mFadedOut is still cleared
        // so a later fadeOut works.
        if (mNumber.getAlpha() < 1f && !mFadingIn) {
            mFadingIn = true;
            mNumber.animate().cancel();
            mNumber.animate().alpha(1f).setDuration(120).withEndAction(() -> mFadingIn = false).start();
        }
    }

    private void fadeOut() {
        // Guarded by mFadedOut so repeated hidden ticks don't restart the animation.
        if (mNumber == null || mFadedOut) return;
        mFadedOut = true;
        mFadingIn = false;
        mNumber.animate().cancel();
        mNumber.animate().alpha(0f).setDuration(110).start();
    }

    /** Plain TextView — no background, no box, just the digits. */
    private TextView buildView(Context ctx) {
        TextView tv = new TextView(ctx);
        // Starts with the light style that applyTextStyle uses, which matches mDarkText being
        // false after a reset.
        tv.setTextColor(0xFFF7F7FA);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        tv.setTypeface(android.graphics.Typeface.create("sans-serif-medium",
                android.graphics.Typeface.NORMAL));
        tv.setGravity(Gravity.CENTER);
        tv.setIncludeFontPadding(false);
        // Not clickable, not focusable and hidden from accessibility, so touches and accessibility
        // focus stay with the panel underneath.
        tv.setClickable(false);
        tv.setFocusable(false);
        tv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        tv.setShadowLayer(dp(ctx, 2), 0f, dp(ctx, 1), 0x66000000);
        tv.setBackground(null);
        return tv;
    }

    private static int dp(Context ctx, int d) {
        // Rounds to whole pixels; e.g. 19 dp at density 2.75 is 52.25, giving 52 px.
        return Math.round(d * ctx.getResources().getDisplayMetrics().density);
    }
}
