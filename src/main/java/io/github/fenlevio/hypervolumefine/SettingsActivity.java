/*
 * The module app's settings screen. One row per key that the module's config receiver takes:
 * an M3Switch for each on/off key and minus/plus step buttons for each number, kept in the range
 * VolumeFineModule.config() clamps to. A row starts from the stored value, or the module's
 * default, and each change is sent as an ACTION_CONFIG broadcast with that key as an int extra,
 * sharing this app's identity, as the receiver takes changes only from the module's uid (which
 * Android tells a receiver from 14 on).
 */
package io.github.fenlevio.hypervolumefine;

import android.app.Activity;
import android.app.BroadcastOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class SettingsActivity extends Activity {

    /**
     * Start and the tests build this action from the same literal string, so a change here has to
     * be made there too.
     */
    static final String ACTION_CONFIG = "io.github.fenlevio.hypervolumefine.ACTION_CONFIG";

    /**
     * Every row() call appends to this list, so it has to exist before the first addSwitch or
     * addStepper; Start.row finds the rows by walking content, then the ScrollView, then this
     * list.
     */
    private LinearLayout mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mList = new LinearLayout(this);
        mList.setOrientation(LinearLayout.VERTICAL);
        mList.setPadding(dp(16), dp(16), dp(16), dp(16));

        // The title is a bare TextView rather than a row, which is why Start.row skips children
        // that are not ViewGroups.
        TextView title = text("HyperVolumeFine", 22, R.color.vf_on_primary_container);
        title.setBackgroundResource(R.drawable.vf_banner);
        title.setPadding(dp(16), dp(16), dp(16), dp(16));
        title.setCompoundDrawablePadding(dp(12));
        title.setCompoundDrawablesRelative(icon(), null, null, null);
        mList.addView(title);

        addSwitch("Fine volume steps", "volume_fine_enabled", 1);
        addStepper("Media volume steps", "volume_fine_steps", 100, 15, 150);
        addStepper("Fine below step", "volume_fine_threshold", 30, 0, 150);
        addStepper("Fine key step", "volume_fine_fine", 1, 1, 6);
        addStepper("Coarse key step", "volume_fine_coarse", 4, 1, 10);
        addStepper("Snap grid", "volume_fine_snap", 2, 1, 6);
        addSwitch("Number on the volume panel", "volume_fine_show_number", 1);
        addSwitch("Debug log", "volume_fine_debug", 0);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundResource(R.color.vf_surface);
        scroll.addView(mList);
        setContentView(scroll);
    }

    /**
     * Settings.System.getInt returns def both when the key is missing and when its stored text is
     * not a number.
     */
    private int saved(String key, int def) {
        return Settings.System.getInt(getContentResolver(), key, def);
    }

    private void send(String key, int value) {
        Intent intent = new Intent(ACTION_CONFIG).putExtra(key, value);
        // BroadcastOptions.setShareIdentityEnabled exists only from API 34, so older systems get a
        // plain broadcast without the sender's identity.
        if (Build.VERSION.SDK_INT >= 34) {
            sendBroadcast(intent, null,
                    BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
        } else {
            sendBroadcast(intent);
        }
    }

    private void addSwitch(String label, String key, int def) {
        M3Switch sw = new M3Switch(this);
        // The initial state is set without notifying and before the listener is attached, so
        // opening the screen sends no broadcast; toggle() is what notifies, as
        // SettingsActivityTest checks.
        sw.setChecked(saved(key, def) != 0, false);
        sw.setOnClickListener(v -> sw.toggle());
        // The screen never writes the setting itself: the stored value changes only when the
        // module's receiver takes the broadcast.
        sw.setOnCheckedChangeListener((view, checked) -> send(key, checked ? 1 : 0));
        row(label).addView(sw);
    }

    private void addStepper(String label, String key, int def, int min, int max) {
        LinearLayout row = row(label);
        // A stored value outside the range is shown clamped, e.g. steps 500 shows 150, but nothing
        // is sent until a button changes it.
        TextView value = text(String.valueOf(clamp(saved(key, def), min, max)), 16,
                R.color.vf_on_secondary_container);
        value.setBackgroundResource(R.drawable.vf_chip);
        value.setGravity(Gravity.CENTER);
        value.setMinWidth(dp(48));
        for (int delta : new int[]{-1, 1}) {
            TextView button = text(delta < 0 ? "\u2212" : "+", 20, R.color.vf_on_primary_container);
            button.setBackgroundResource(R.drawable.vf_step_button);
            button.setGravity(Gravity.CENTER);
            button.setOnClickListener(v -> {
                // The chip's text is the stepper's only state: it starts as a clamped number and
                // only this handler rewrites it.
                int current = Integer.parseInt(value.getText().toString());
                int next = clamp(current + delta, min, max);
                // At a bound nothing is sent: with Fine key step at 1, minus gives clamp(0, 1, 6)
                // = 1, so volume_fine_fine stays unstored.
                if (next == current) return;
                value.setText(String.valueOf(next));
                send(key, next);
            });
            row.addView(button, new LinearLayout.LayoutParams(dp(40), dp(40)));
            // Adding the chip right after the minus button gives the child order label, minus,
            // value, plus (0 to 3), which the tests click by index.
            if (delta < 0) row.addView(value);
        }
    }

    private LinearLayout row(String label) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundResource(R.drawable.vf_card);
        row.setPadding(dp(16), dp(12), dp(16), dp(12));
        // Width 0 with weight 1 lets the label take all the space left over, pushing the switch or
        // stepper to the row's end.
        row.addView(text(label, 16, R.color.vf_on_surface),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        mList.addView(row, lp);
        return row;
    }

    private android.graphics.drawable.Drawable icon() {
        android.graphics.drawable.Drawable icon = getDrawable(R.drawable.vf_ic_tune);
        // setCompoundDrawablesRelative draws with the drawable's current bounds, so they are set
        // here to a 24 dp square.
        icon.setBounds(0, 0, dp(24), dp(24));
        return icon;
    }

    private TextView text(String s, int sp, int color) {
        TextView tv = new TextView(this);
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(getColor(color));
        return tv;
    }

    private int dp(int d) {
        // Rounds to whole pixels: at density 1.5, dp(12) = 18 and dp(16) = 24.
        return Math.round(d * getResources().getDisplayMetrics().density);
    }

    private static int clamp(int v, int lo, int hi) {
        // Expects lo <= hi; e.g. clamp(9, 1, 6) = 6 and clamp(-5, 0, 150) = 0.
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
