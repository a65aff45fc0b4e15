/*
 * Drives the real settings screen against a module loaded into system_server, so the screen's
 * broadcasts are received and stored, and checks that M3Switch reports only toggles to its
 * listener.
 */
package io.github.fenlevio.hypervolumefine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentResolver;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void changesReachTheModuleWithinTheClampedRanges() throws Throwable {
        Start.startSystemServer();
        // Stored before the screen opens, so the steps row starts at 60 rather than its default
        // 100.
        Settings.System.putInt(resolver, "volume_fine_steps", 60);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ViewGroup steps = Start.row(screen, "Media volume steps");
        ViewGroup fine = Start.row(screen, "Fine key step");
        assertEquals("60", ((TextView) steps.getChildAt(2)).getText().toString());
        assertEquals("1", ((TextView) fine.getChildAt(2)).getText().toString());

        // Child 3 is plus: steps 60 becomes 61; child 1 of the fine row is minus, already at its
        // minimum 1, so nothing is sent and the key stays unset.
        steps.getChildAt(3).performClick();
        fine.getChildAt(1).performClick();
        Start.row(screen, "Fine volume steps").getChildAt(1).performClick();
        // Deliveries are posted to the main looper, so they are run before the stored values are
        // read.
        Start.idle(0);
        assertEquals(61, Settings.System.getInt(resolver, "volume_fine_steps", -1));
        assertEquals(-1, Settings.System.getInt(resolver, "volume_fine_fine", -1));
        assertEquals(0, Settings.System.getInt(resolver, "volume_fine_enabled", -1));
    }

    @Test
    public void onlyToggleTellsTheListener() {
        M3Switch sw = new M3Switch(RuntimeEnvironment.getApplication());
        List<Boolean> told = new ArrayList<>();
        sw.setOnCheckedChangeListener((view, checked) -> told.add(checked));
        sw.setChecked(true, false);
        sw.toggle();
        assertFalse(sw.isChecked());
        assertEquals(List.of(false), told);
    }
}
