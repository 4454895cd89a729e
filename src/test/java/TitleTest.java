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
        Play.tap(-7);
        assertEquals(FrameClock.TITLE, FrameClock.mode);
        Play.tap(-5);
        assertEquals(FrameClock.MENU, FrameClock.mode);
    }
}
