import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The plain slips of the first commit: each test fails without its mend. */
@RunWith(EmulatorRunner.class)
public class SlipsTest {
    /** A new game up to its first page (state 41: the intro, drawn in the dialogue box). */
    static void toIntro() throws Exception {
        Play.toMenu(false);
        Play.toStory();
        Play.load();
        // Waits at most 20 frames for the intro; after that the assert below fails instead of the
        // loop running on.
        for (int i = 0; i < 20 && GameMain.gameState != 41; i++) {
            Play.frames(1);
        }
        assertEquals(41, GameMain.gameState);
    }

    /** From play in the town: chapter 20 (as the gate's op 7 does), then the fox joins. */
    static void foxJoins() {
        Play.toWilds();
        // 136 = 8 * 16 + 8 and 236 = 14 * 16 + 12: the foot point two tiles below the fox at tile
        // (8, 12).
        GameMain.player.x = 136;
        GameMain.player.y = 236;
        Play.playOn(104, true);
        Play.tap(-7);
        Play.playOn(1, true);
        assertNotNull(GameMain.companions[0]);
    }

    @Test
    public void theItemScreenShowsAOneEffectEquipmentItem() throws Exception {
        Play.newGame(false);
        // in-game menu, shop: one 布衣 (id 19, defence +2, 100 money)
        Play.tap(-7);
        // The shop is the fifth in-game menu entry, four rows down.
        ScreensTest.keys(-2, 4);
        Play.tap(-5);
        ScreensTest.keys(-4, 13);
        Play.tap(-5);
        Play.tap(-2);
        Play.tap(-5);
        assertEquals(1, GameMain.player.countOf(19));
        // back to the menu, items: the cursor on the bag's first item, the 布衣
        Play.tap(-7);
        // Up three rows, from the shop (row 4) to the items (row 1).
        ScreensTest.keys(-1, 3);
        Play.tap(-5);
        assertEquals(17, GameMain.gameState);
        ScreensTest.keys(-2, 3);
        assertEquals(6, Play.clock.game.cursor);
        // the defence row's arrow (uiSheet) beside the stats
        assertEquals(0x8a5a2a, Play.pixel(210, 46 + 17 * 3 + 5));
    }

    @Test
    public void theMapDrawsWithNothingOnIt() throws Exception {
        toIntro();
        int map = Play.pixel(160, 100);
        // No actor placed yet, and a white flash (op 24 with a count) skips the map objects.
        GameMain.actorCount = 0;
        TileMap.shakeTicks = 2;
        Play.frames(1);
        assertEquals(41, GameMain.gameState);
        assertTrue(map != Play.pixel(160, 100));
    }

    @Test
    public void theScriptOpensTheStatusScreenWithoutACompanion() throws Exception {
        Play.newGame(false);
        // -1: no companion is active.
        assertEquals(-1, GameMain.player.activeCompanion());
        // The stage data never runs op 3 with 103 (status screen); a script of its own does.
        Field f = GameMain.class.getDeclaredField("scriptData");
        f.setAccessible(true);
        // Op 3 with 103, then op 3 with 1, which the script reaches when the status screen hands
        // back to it.
        f.set(Play.clock.game, new byte[] { 3, 103, 3, 1 });
        GameMain.scriptPos = 0;
        // State 6 makes the next frame run the script from scriptPos.
        GameMain.gameState = 6;
        Play.frames(1);
        assertEquals(103, GameMain.gameState);
        // The right soft key leaves the status screen, and the script's second op then sets play.
        Play.tap(-7);
        Play.frames(1);
        assertEquals(1, GameMain.gameState);
    }

    @Test
    public void companionsCarryNeitherIntoANewGameNorIntoAnOlderSave() throws Exception {
        Play.newGame(false);
        // save (slot 0) without a companion
        Play.tap(-6);
        Play.tap(-5);
        Play.tap(-5);
        Play.tap(-5);
        Play.tap(-7);
        foxJoins();
        // quit to title, new game
        Play.quitToTitle();
        Play.tap(-5);
        Play.newGameFromMenu();
        for (int i = 0; i < 4; i++) {
            assertNull(GameMain.companions[i]);
        }
        foxJoins();
        // system menu, load (row 2): slot 0
        Play.tap(-6);
        // Down two rows to the load entry, row 2 of the system menu.
        ScreensTest.keys(-2, 2);
        Play.tap(-5);
        assertEquals(FrameClock.SLOTS, FrameClock.mode);
        Play.tap(-5);
        assertTrue(Play.until(FrameClock.PLAY, 20));
        // foxJoins moves to chapter 20, but the save holds chapter 0 and no companion.
        assertEquals(0, GameMain.chapter);
        assertNull(GameMain.companions[0]);
    }

    @Test
    public void theDialogueBoxHasItsBottomCorners() throws Exception {
        toIntro();
        // drawInsetPanel(0, 192, 320, 48): inner colour 0xf2a387 (read left of the text, which starts
        // at x 22, so no font reaches it); the corners are the placeholder uiSheet's colour, the
        // bottom ones 11 px above the box's bottom edge (240).
        assertEquals(0xf2a387, Play.pixel(16, 233));
        // x 5 and 314 lie 5 px in from either side, inside the two corners.
        assertEquals(0x8a5a2a, Play.pixel(5, 233));
        assertEquals(0x8a5a2a, Play.pixel(314, 233));
    }

    @Test
    public void aHighTileAttributeAtAnOddIndexReadsAsItIs() throws Exception {
        // The two stages' maps have attributes 0 and 1 only; a map of the tests (2x1 tiles,
        // attributes 0 and 9 in one byte 0x90) goes through the loader.
        Play.start();
        new TileMap().loadMap(99);
        assertEquals(0, TileMap.getTileAttr(0, 0));
        // 0x90 as a Java byte is -112, and -112 >> 4 is -7, so 9 shows the high nibble is read
        // unsigned.
        assertEquals(9, TileMap.getTileAttr(1, 0));
    }
}
