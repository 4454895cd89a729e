import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The gate zones: town (chapter 0) <-> wilds (chapter 20), and the closed gate. */
@RunWith(EmulatorRunner.class)
public class ChapterTest {
    @Test
    public void thePassOpensTheEastGateToTheWildsAndTheWestGateLeadsBack() throws Exception {
        TownTest.newGame();
        Hero h = GameMain.player;
        // Item 15 is the pass the east gate asks for.
        h.addItem(15, 1);
        // by the gate (the walk there is TownTest's), then down into its zone (432, 176, 32, 48)
        h.setPosition(440, 156);
        Play.hold(-2, 8);
        // Eight frames down from 156 reach 177, past the zone's top edge at 176.
        assertEquals(177, h.y);
        assertEquals(41, GameMain.gameState);
        // The gate takes the pass.
        assertEquals(0, h.countOf(15));
        Play.tap(-5);
        // op 7: the stage released, chapter 20 loading
        assertEquals(FrameClock.LOAD, FrameClock.mode);
        assertEquals(20, GameMain.chapter);
        assertTrue(Play.until(FrameClock.PLAY, 20));
        Play.frames(2);
        assertFalse(GameMain.trialMode);
        assertEquals(40, TileMap.mapWidth);
        assertSame(h, GameMain.player);
        // The same hero object arrives with its money and quest state kept across the chapter
        // change.
        assertEquals(72, h.x);
        assertEquals(252, h.y);
        assertEquals(100, h.money);
        assertEquals(1, GameMain.getQuestState(0));
        int monsters = 0;
        for (int i = 0; i < GameMain.actorCount; i++) {
            if (GameMain.actors[i].kind() == 2) {
                monsters++;
            }
        }
        assertEquals(4, monsters);
        Play.read();
        assertEquals(1, GameMain.gameState);
        // west into the zone (16, 224, 32, 48): back to the town, by the gate (flag 1)
        Play.hold(-3, 10);
        assertEquals(FrameClock.LOAD, FrameClock.mode);
        assertEquals(0, GameMain.chapter);
        assertTrue(Play.until(FrameClock.PLAY, 20));
        Play.frames(2);
        assertEquals(1, GameMain.gameState);
        assertTrue(GameMain.trialMode);
        // The spot back in the town by the gate, facing left.
        assertEquals(408, h.x);
        assertEquals(204, h.y);
        assertEquals(0, h.direction);
        // the gate stays open (flag 0): out again without a pass
        Play.hold(-4, 9);
        assertEquals(FrameClock.LOAD, FrameClock.mode);
        assertEquals(20, GameMain.chapter);
    }

    @Test
    public void theClosedGateTriggersOnlyInsideAndPushesTheHeroBack() throws Exception {
        TownTest.newGame();
        Hero h = GameMain.player;
        h.setPosition(440, 160);
        // along the zone's top edge, outside it: nothing
        Play.hold(-4, 10);
        // Ten frames right at 2 px a frame; y 160 stays above the zone's top at 176, so it never
        // enters.
        assertEquals(460, h.x);
        assertEquals(1, GameMain.gameState);
        // in: no pass -> set back by the gate with a dialogue, and stopped there
        Play.hold(-2, 7);
        assertTrue(GameMain.gameState == 41 || GameMain.gameState == 7);
        Play.read();
        Play.frames(5);
        // Set back to the same spot as on the way in from the wilds.
        assertEquals(408, h.x);
        assertEquals(204, h.y);
        assertEquals(1, GameMain.gameState);
        assertEquals(FrameClock.PLAY, FrameClock.mode);
        assertEquals(0, GameMain.chapter);
        // No chapter change was started.
        assertEquals(0, FrameClock.transition);
    }
}
