import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A new game into the town (chapter 0): loading, intro, walking, the camera, talking, the script shop. */
@RunWith(EmulatorRunner.class)
public class TownTest {
    /**
     * To the intro text of a new game: from the logos the first time in this class, else as a
     * player does, quitting to the title through the system menu (row 4, yes).
     */
    static void toStory() throws Exception {
        // No clock yet means no game has been started in this run.
        if (Play.clock == null) {
            Play.toMenu(false);
        } else {
            Play.read();
            Play.quitToTitle();
            Play.tap(-5);
        }
        Play.toStory();
    }

    /** A new game, its intro dialogue read: the hero free in the town. */
    static void newGame() throws Exception {
        toStory();
        Play.load();
        Play.read();
        assertEquals(1, GameMain.gameState);
    }

    static Hero hero() {
        return GameMain.player;
    }

    @Test
    public void newGameLoadsTheTownInEightBarsAndPlaysItsIntro() throws Exception {
        toStory();
        // as before any game, so that the loading is seen to set them
        GameMain.trialMode = false;
        TileMap.mapWidth = 0;
        Play.tap(-5);
        assertEquals(FrameClock.LOAD, FrameClock.mode);
        // the key's frame ran bar 1, the release's bar 2 (the stage file); one bar a frame
        assertEquals(2, Play.clock.step);
        assertTrue(GameMain.trialMode);
        assertEquals(0, GameMain.chapter);
        // The town stage's music is 1.
        assertEquals("/1.mid", FrameClock.musicPath);
        // The stage's name plus its 16 texts.
        assertEquals(17, GameMain.stageTexts.length);
        for (int bar = 3; bar <= 8; bar++) {
            assertEquals(0, TileMap.mapWidth);
            Play.frames(1);
            assertEquals(FrameClock.LOAD, FrameClock.mode);
            assertEquals(bar, Play.clock.step);
            // bar i (x 160 + (i - 4) * 10, height (i + 1) * 5) filled red up to this step
            for (int i = bar; i <= bar + 1 && i <= 8; i++) {
                // For bar 3: x 165 - 10 = 155 and y 120 + 5 + 10 = 135, halfway down its 20 px
                // height.
                int red = Play.pixel(165 + (i - 4) * 10, 120 - (i - 4) * 5 + (i + 1) * 5 / 2);
                // Only the bar of this step is red; the next one is not yet.
                assertEquals(i == bar, red == 0xff0000);
            }
        }
        // Map 0 is 30x25 tiles.
        assertEquals(30, TileMap.mapWidth);
        assertEquals(25, TileMap.mapHeight);
        assertEquals(60, GameMain.messageQueue.length);
        Play.frames(1);
        assertEquals(FrameClock.PLAY, FrameClock.mode);
        assertEquals(6, GameMain.gameState);
        // the stage script: hero, elder, merchant placed; the first visit's pages
        Play.frames(1);
        // Tile (4, 11): 4 * 16 + 8 = 72 and 11 * 16 + 12 = 188, facing right (2).
        assertEquals(72, hero().x);
        assertEquals(188, hero().y);
        assertEquals(2, hero().direction);
        Prop elder = (Prop) GameMain.actors[1];
        // Tile 14: 14 * 16 + 8 = 232.
        assertEquals(232, elder.x);
        assertEquals(30, elder.spriteIndex);
        // The merchant stands on tile 20: 20 * 16 + 8 = 328.
        assertEquals(328, GameMain.actors[2].x);
        assertEquals(1, GameMain.getQuestState(0));
        assertEquals(41, GameMain.gameState);
        int lines = Play.clock.game.menuCount;
        int panel = Play.pixel(16, 230); // the dialogue box, left of its text
        // Each page shows two lines, so the cursor moves on by two.
        for (int page = 0; page < lines; page += 2) {
            assertEquals(41, GameMain.gameState);
            assertEquals(page, Play.clock.game.cursor);
            Play.tap(-5);
        }
        // the notice (kind 6) goes back to the script, which ends in play
        assertEquals(64, GameMain.gameState);
        Play.tap(-5);
        Play.frames(1);
        assertEquals(1, GameMain.gameState);
        assertTrue(Play.pixel(16, 230) != panel);
    }

    @Test
    public void arrowsWalkTheHeroAnimatedAndTheCameraFollowsToTheMapEdges() throws Exception {
        newGame();
        Hero h = hero();
        assertEquals(0, TileMap.viewX);
        // 188 - 83 = 105, about half of the 211 px the view shows (see the bottom limit below).
        assertEquals(83, TileMap.viewY);
        Play.press(-1);
        Play.frames(5);
        // 3 px a frame, so 5 frames move 15.
        assertEquals(188 - 15, h.y);
        assertEquals(72, h.x);
        assertEquals(3, h.direction);
        // Facing up (3) times 3, plus walking variant 1.
        assertEquals(3 * 3 + 1, h.animation);
        Play.release(-1);
        Play.frames(3);
        assertEquals(173, h.y);
        // Standing again: variant 0.
        assertEquals(3 * 3, h.animation);
        // up to the border wall (row 0): the foot box stops on its edge; the camera at the top
        Play.hold(-1, 60);
        // Row 0 ends at y 16, and the foot stops 4 px below it.
        assertEquals(20, h.y);
        assertEquals(0, TileMap.viewY);
        // right along row 1: the camera keeps the hero 64 px from the right side
        Play.hold(-4, 80);
        // 80 frames at 3 px: 240.
        assertEquals(72 + 240, h.x);
        // 320 - 64 = 256.
        assertEquals(h.x - 256, TileMap.viewX);
        Play.hold(-4, 60);
        // The map is 30 * 16 = 480 wide.
        assertEquals(480 - 20, h.x);
        assertEquals(480 - 320, TileMap.viewX);
        // and back: it follows at 64 px from the left side, down to 0
        Play.hold(-3, 100);
        // 100 frames at 3 px from 460: 300.
        assertEquals(460 - 300, h.x);
        assertEquals(h.x - 64, TileMap.viewX);
        Play.hold(-3, 60);
        assertEquals(20, h.x);
        assertEquals(0, TileMap.viewX);
        // down the left column to the bottom wall (row 24): the camera stops at the map's bottom
        Play.hold(-2, 130);
        // Row 24 starts at 24 * 16 = 384.
        assertEquals(384, h.y);
        // Map height 25 * 16 = 400, less the 211 px of the view.
        assertEquals(400 - 211, TileMap.viewY);
    }

    @Test
    public void wallsAndTheElderStopTheHero() throws Exception {
        newGame();
        Hero h = hero();
        // under the house (tiles 5..9, 4..6): up from tile 6, 11 stops at the house's bottom edge
        Play.hold(-4, 12);
        assertEquals(108, h.x);
        Play.hold(-1, 40);
        assertEquals(108, h.x);
        // Rows 4..6 end at y 112, and the foot stops 4 px below, as at the top wall.
        assertEquals(7 * 16 + 4, h.y);
        assertEquals(3, h.direction);
        // back down to the elder's row: he blocks the way (two half widths of 6 apart)
        Play.hold(-2, 24);
        assertEquals(188, h.y);
        Play.hold(-4, 60);
        assertEquals(232 - 12, h.x);
        assertEquals(232, GameMain.actors[1].x);
        assertEquals(188, GameMain.actors[1].y);
    }

    /** Walks right from the start until the elder stops the hero, facing him. */
    static void toElder() throws Exception {
        newGame();
        Play.hold(-4, 60);
        assertEquals(220, hero().x);
        assertEquals(2, hero().direction);
    }

    @Test
    public void theElderTalksAndHandsOverTheQuestAndTheGifts() throws Exception {
        toElder();
        Play.tap(-5);
        // trigger op 4 took the talk (pendingAction 4 from handleKey) and opened his pages
        assertEquals(-1, FrameClock.pendingAction);
        assertEquals(41, GameMain.gameState);
        Play.tap(-5);
        Play.tap(-5);
        // yes/no notice: left soft = yes
        assertEquals(64, GameMain.gameState);
        // Kind 5: the yes/no notice.
        assertEquals(5, Play.clock.game.pageKind);
        Play.tap(-6);
        assertEquals(7, GameMain.gameState);
        // The script's accept branch sets quest 0 to 3 and quest 1 to 1.
        assertEquals(3, GameMain.getQuestState(0));
        assertEquals(1, GameMain.getQuestState(1));
        Hero h = hero();
        assertEquals(1, h.countOf(15));
        assertEquals(1, h.countOf(41));
        // The gifts: the pass (15), the wooden sword (41) and three of item 189.
        assertEquals(3, h.countOf(189));
        // The starting 100 plus the elder's 200.
        assertEquals(100 + 200, h.money);
        Play.read();
        assertEquals(1, GameMain.gameState);
        // talking again: only the reminder, no second gift
        Play.tap(-5);
        // With quest 1 at 1, the script jumps to the reminder page, which gives nothing.
        assertEquals(7, GameMain.gameState);
        Play.read();
        assertEquals(1, h.countOf(15));
        assertEquals(300, h.money);
    }

    @Test
    public void talkingNeedsFacingHimFromAnySideAndNoLeavesTheQuestOpen() throws Exception {
        toElder();
        // facing away from him (one step left): the action key talks to nobody
        Play.hold(-3, 1);
        assertEquals(0, hero().direction);
        Play.tap(-5);
        // No trigger took the action, so it stays pending.
        assertEquals(4, FrameClock.pendingAction);
        Play.frames(5);
        assertEquals(1, GameMain.gameState);
        // round to above him: he turns up to the hero, who stops on him and talks facing down
        Play.hold(-1, 5);
        Play.hold(-4, 5);
        Play.hold(-2, 5);
        // 176 = 188 - 12, one stop distance above the elder.
        assertEquals(232, hero().x);
        assertEquals(188 - 12, hero().y);
        // The elder turned up (3) to face the hero.
        assertEquals(3, GameMain.actors[1].direction);
        // he talks; no -> his parting page, nothing given
        Play.tap(-5);
        assertEquals(41, GameMain.gameState);
        Play.tap(-5);
        Play.tap(-5);
        // Right soft key: no.
        Play.tap(-7);
        assertEquals(7, GameMain.gameState);
        Play.read();
        assertEquals(1, GameMain.gameState);
        // No skips the accept branch, so the quests and money stay as they were.
        assertEquals(0, GameMain.getQuestState(1));
        assertEquals(0, hero().countOf(15));
        assertEquals(100, hero().money);
        // the offer stands: he asks again
        Play.tap(-5);
        Play.tap(-5);
        Play.tap(-5);
        assertEquals(64, GameMain.gameState);
        Play.tap(-7);
        Play.read();
    }

    @Test
    public void theMerchantOpensTheScriptShopAndSellsHerbs() throws Exception {
        newGame();
        // down to his row, then right until he stops the hero
        Play.hold(-2, 10);
        Play.hold(-4, 90);
        // 316 = 328 - 12: the merchant stops him.
        assertEquals(328 - 12, hero().x);
        Play.tap(-5);
        Play.read();
        assertEquals(42, GameMain.gameState);
        Play.tap(-5);
        assertEquals(43, GameMain.gameState);
        // first of his 12 wares: 草药 at 30; two of them
        assertEquals(12, Play.clock.game.menuCount);
        Play.tap(-5);
        assertEquals(44, GameMain.gameState);
        // Right raises the count to two.
        Play.tap(-4);
        Play.tap(-2);
        Play.tap(-5);
        assertEquals(43, GameMain.gameState);
        assertEquals(2, hero().countOf(0));
        // Two at 30 each.
        assertEquals(100 - 60, hero().money);
        Play.tap(-7);
        Play.tap(-7);
        assertEquals(1, GameMain.gameState);
    }
}
