/*
 * Checks the number the module puts on System UI's volume panel. Before each test
 * Start.startSystemUi loads the module into a fresh System UI process; each test then sets the
 * music volume through AudioManager, adds a window with Start.addWindow and uses Start.number to
 * read the TextView the module placed beside the VolumeSeekBar. The main looper is idled after
 * each change so the module's pending updates run.
 */
package io.github.fenlevio.hypervolumefine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PanelNumberTest {

    /**
     * Expected text colours: LIGHT while the number sits below the slider's fill, DARK once the
     * fill reaches it.
     */
    private static final int LIGHT = 0xFFF7F7FA;
    private static final int DARK = 0xE6202024;

    private final AudioManager audio =
            RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void startSystemUi() throws Throwable {
        Start.startSystemUi();
    }

    /**
     * Sets the music volume, lets 100 ms of the main looper run so the number updates, and returns
     * the same view for chaining.
     */
    private TextView volume(int volume, TextView number) {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        Start.idle(100);
        return number;
    }

    @Test
    public void numberShowsTheMusicVolumeOnThePanelSlider() throws Throwable {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        ViewGroup panel = Start.addWindow(2020, "");
        TextView number = Start.number(panel);
        View slider = panel.getChildAt(0);
        assertEquals("9", number.getText().toString());
        assertEquals(1f, number.getAlpha(), 0f);
        int[] at = new int[2];
        int[] bar = new int[2];
        number.getLocationInWindow(at);
        slider.getLocationInWindow(bar);
        assertEquals(bar[0], at[0]);
        // The number shares the slider's left edge and lies wholly inside its height.
        assertTrue(at[1] > bar[1] && at[1] + number.getHeight() < bar[1] + slider.getHeight());
        assertEquals("4", volume(4, number).getText().toString());
    }

    @Test
    public void panelIsDetectedByWindowTypeOrTitle() throws Throwable {
        assertNotNull(Start.number(Start.addWindow(2014, "")));
        assertNotNull(Start.number(Start.addWindow(2, "VolumePanel")));
        // Type 2014 counts with an empty title and type 2 only with the title VolumePanel; type
        // 2021 titled Volume gets no number.
        assertNull(Start.number(Start.addWindow(2, "Toast")));
        assertNull(Start.number(Start.addWindow(2021, "Volume")));
    }

    @Test
    public void textTurnsDarkAboveTheFillLineAndBackOnlyWellBelowIt() throws Throwable {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 11, 0);
        TextView number = Start.number(Start.addWindow(2020, ""));
        assertEquals(LIGHT, number.getCurrentTextColor());
        // The colour lags: 11 is light, 13 turns dark, going back to 11 stays dark, and only 10
        // turns light again.
        assertEquals(DARK, volume(13, number).getCurrentTextColor());
        assertEquals(DARK, volume(11, number).getCurrentTextColor());
        assertEquals(LIGHT, volume(10, number).getCurrentTextColor());
    }

    @Test
    public void numberStaysHiddenWhileShowNumberOrEnabledIsOff() throws Throwable {
        Settings.System.putInt(resolver, "volume_fine_show_number", 0);
        TextView number = Start.number(Start.addWindow(2020, ""));
        assertEquals(0f, number.getAlpha(), 0f);
        Settings.System.putInt(resolver, "volume_fine_show_number", 1);
        // The alpha changes here with no volume change, only after waiting 1100 ms.
        Start.idle(1100);
        assertEquals(1f, number.getAlpha(), 0f);
        Settings.System.putInt(resolver, "volume_fine_enabled", 0);
        Start.idle(1100);
        assertEquals(0f, number.getAlpha(), 0f);
    }
}
