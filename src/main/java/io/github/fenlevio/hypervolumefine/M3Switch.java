/*
 * Draws a two-state switch whose whole appearance follows a single fraction, where 0 is off and 1
 * is on. setChecked sets the logical state at once, then either jumps the fraction or runs a 180ms
 * animator whose updates write the fraction and invalidate. onDraw reads only that fraction to
 * blend the colors, fade the outline and slide and grow the thumb. Only toggle notifies the
 * listener. Every size is in pixels, scaled from dp by the screen density.
 */
package io.github.fenlevio.hypervolumefine;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.PathInterpolator;

/**
 * Material 3 Switch. Animates track color and thumb position between on/off states.
 *
 * Geometry:
 *  - Track: 52 x 32dp, fully rounded.
 *  - Thumb: 24dp diameter ON, 16dp diameter OFF, 4dp inset from track edge when ON,
 *    8dp inset from track edge when OFF.
 *  - Transition: 180ms, cubic-bezier(0.2, 0.0, 0.0, 1.0).
 */
public class M3Switch extends View {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(M3Switch view, boolean isChecked);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mTrack = new RectF();

    private final float mTrackWidth;
    private final float mTrackHeight;
    private final float mThumbOn;
    private final float mThumbOff;

    private int mColorPrimary;
    private int mColorOnPrimary;
    private int mColorTrackOff;
    private int mColorThumbOff;
    private int mColorOutline;

    private boolean mChecked;
    /**
     * Drawing progress from 0 (off) to 1 (on); it holds values in between only while an animation
     * runs.
     */
    private float mFraction;
    private ValueAnimator mAnimator;
    private OnCheckedChangeListener mListener;

    public M3Switch(Context context) {
        this(context, null);
    }

    public M3Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mTrackWidth = 52f * density;
        mTrackHeight = 32f * density;
        mThumbOn = 24f * density;
        mThumbOff = 16f * density;

        mColorPrimary = context.getColor(R.color.vf_primary);
        mColorOnPrimary = context.getColor(R.color.vf_on_primary);
        mColorTrackOff = context.getColor(R.color.vf_switch_track_off);
        mColorThumbOff = context.getColor(R.color.vf_switch_thumb_off);
        mColorOutline = context.getColor(R.color.vf_outline);

        setClickable(true);
        setFocusable(true);
    }

    public void setChecked(boolean checked, boolean animate) {
        // Returns early only when both the state and the fraction already match, so repeating a
        // state mid-animation still restarts toward that target, or snaps to it when animate is
        // false.
        if (mChecked == checked && mFraction == (checked ? 1f : 0f)) return;
        mChecked = checked;
        float target = checked ? 1f : 0f;
        // Cancelling first stops the old animator's updates from overwriting the fraction
        // alongside the new animation.
        if (mAnimator != null) mAnimator.cancel();
        if (!animate) {
            mFraction = target;
            invalidate();
            return;
        }
        // Starting from the current fraction rather than an endpoint lets a reversal mid-slide
        // continue from where the thumb is.
        mAnimator = ValueAnimator.ofFloat(mFraction, target);
        mAnimator.setDuration(180);
        mAnimator.setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f));
        mAnimator.addUpdateListener(a -> {
            mFraction = (float) a.getAnimatedValue();
            invalidate();
        });
        mAnimator.start();
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    public void toggle() {
        // mChecked is updated synchronously, so the listener sees the new state while the
        // animation is still running.
        setChecked(!mChecked, true);
        if (mListener != null) mListener.onCheckedChanged(this, mChecked);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rounding up keeps the track from losing a fractional pixel; resolveSize then applies the
        // parent's measure spec.
        int w = (int) Math.ceil(mTrackWidth);
        int h = (int) Math.ceil(mTrackHeight);
        setMeasuredDimension(
                resolveSize(w, widthMeasureSpec),
                resolveSize(h, heightMeasureSpec)
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float f = mFraction;
        float w = getWidth();
        float h = getHeight();
        // Half the height gives the track fully round ends.
        float trackRadius = h / 2f;

        // Track background
        mTrack.set(0, 0, w, h);
        mPaint.setStyle(Paint.Style.FILL);
        int trackColor = blend(mColorTrackOff, mColorPrimary, f);
        mPaint.setColor(trackColor);
        canvas.drawRoundRect(mTrack, trackRadius, trackRadius, mPaint);

        // Border for OFF state (fades out as we move to ON)
        if (f < 1f) {
            // Keeps the stroke at least 1px on low-density screens.
            float borderWidth = Math.max(1f, 2f * getResources().getDisplayMetrics().density);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(borderWidth);
            // Alpha falls linearly with the fraction, for example 127 at f = 0.5, and the outline
            // is skipped entirely at f = 1.
            int borderAlpha = (int) (255 * (1f - f));
            mPaint.setColor(withAlpha(mColorOutline, borderAlpha));
            // Strokes are centered on their path, so insetting by half the width keeps the border
            // inside the view.
            float inset = borderWidth / 2f;
            mTrack.set(inset, inset, w - inset, h - inset);
            canvas.drawRoundRect(mTrack, trackRadius - inset, trackRadius - inset, mPaint);
        }

        // Thumb
        float thumbSize = mThumbOff + (mThumbOn - mThumbOff) * f;
        // Centers are measured from the left edge; at density 1 the off center is 8 + 8 = 16.
        float thumbOffsetOff = 8f * getResources().getDisplayMetrics().density + mThumbOff / 2f;
        // At density 1 and width 52, the on center is 52 - (4 + 12) = 36.
        float thumbOffsetOn = w - (4f * getResources().getDisplayMetrics().density + mThumbOn / 2f);
        // Linear slide between the two centers; with the numbers above, f = 0.5 gives 26.
        float thumbCenterX = thumbOffsetOff + (thumbOffsetOn - thumbOffsetOff) * f;
        float thumbCenterY = h / 2f;

        mPaint.setStyle(Paint.Style.FILL);
        int thumbColor = blend(mColorThumbOff, mColorOnPrimary, f);
        mPaint.setColor(thumbColor);
        canvas.drawCircle(thumbCenterX, thumbCenterY, thumbSize / 2f, mPaint);
    }

    private static int blend(int from, int to, float f) {
        // Each ARGB channel is interpolated on its own and truncated toward zero.
        int a = (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * f);
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * f);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * f);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f);
        return Color.argb(a, r, g, b);
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces only the top alpha byte, masking alpha to 0–255 and keeping the RGB bits.
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }
}
