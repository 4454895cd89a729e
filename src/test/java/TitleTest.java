import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class TitleTest {
    @Test
    public void logosThenSoundQuestionThenTitleAndItsMenu() throws Exception {
        Play.start();
        // /st.dat read through the host's resource loading
        assertNotNull(ScreenRenderer.dataChunks);
        assertTrue(Play.until(FrameClock.SOUND, 100));
        // The right soft key answers the sound question, and the title follows.
        Play.tap(-7);
        assertEquals(FrameClock.TITLE, FrameClock.mode);
        Play.tap(-5);
        assertEquals(FrameClock.MENU, FrameClock.mode);
    }

    @Test
    public void theTitlePromptBlinksAndTheMenuWrapsLeftAndRight() throws Exception {
        Play.start();
        assertTrue(Play.until(FrameClock.SOUND, 100));
        Play.tap(-7);
        // "press any key" over the plain title background: shown 8 frames of every 16
        int shown = 0;
        for (int i = 0; i < 32; i++) {
            Play.frames(1);
            // Counts the pixels in the prompt's strip against the title background colour
            // 0x203050.
            shown += ScreensTest.ink(40, 222, 240, 16, 0x203050) > 0 ? 1 : 0;
        }
        // 32 frames are two 16-frame periods, each showing the prompt for 8.
        assertEquals(16, shown);
        // each entry shows its own image; left from the first wraps to the last (exit)
        Play.tap(-5);
        int first = Play.pixel(160, 220);
        Play.tap(-3);
        assertEquals(Config.count - 1, Play.clock.index);
        // Each entry's image has its own colour, so one pixel tells them apart.
        assertTrue(first != Play.pixel(160, 220));
        Play.tap(-4);
        assertEquals(0, Play.clock.index);
        assertEquals(first, Play.pixel(160, 220));
    }
}
