import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * What the stage adds to the scene: the trigger script's flying fire (CharacterList), the
 * background patches and the overlay's tint and companion ring, seen on the screen. Helpers: Play.
 */
@RunWith(EmulatorRunner.class)
public class SceneTest {
    /** {pixels of colour c in the play area (above the HUD), a checksum of where they are}. */
    static int[] scan(int c) {
        // 211 rows: the play area above the HUD, which fills the last 29 rows of 240.
        int[] p = new int[320 * 211];
        Play.screen().getRGB(p, 0, 320, 0, 0, 320, 211);
        int[] r = new int[2];
        for (int i = 0; i < p.length; i++) {
            if ((p[i] & 0xffffff) == c) {
                r[0]++;
                // Weighted by position and order, so a change of place alters it even at the same
                // count. Overflow simply wraps.
                r[1] = r[1] * 31 + i;
            }
        }
        return r;
    }

    /** The flying fire (damage 8) of the demon king's trigger script, or null. */
    static CharacterList fire() {
        for (int i = 0; i < 8; i++) {
            // Only slots 0 to 7 are searched. id -1 marks a flying entry, and damage 8 tells the
            // king's fire apart from other entries.
            if (CharacterList.list[i].id == -1 && CharacterList.list[i].damage == 8) {
                return CharacterList.list[i];
            }
        }
        return null;
    }

    static CharacterList nextFire(int n) {
        for (int i = 0; i < n && fire() == null; i++) {
            Play.frames(1);
        }
        assertNotNull(fire());
        // Searched again, since fire() keeps no state.
        return fire();
    }

    @Test
    public void wokenKingThrowsFireThatFliesToTheHeroHurtsHimAndWaitsForAFreeSlot() throws Exception {
        Hero h = Play.newGame(false);
        Play.toWilds();
        Monster king = GameMain.mainEnemy;
        h.x = 440;
        h.y = 220;
        Play.frames(2);
        Play.playOn(1, false); // the lair's cutscene; then the king closes in and the battle begins
        nextFire(300);
        // 85 of the 90 frames between volleys have passed, so the next fire is due within
        // nextFire's 10 frames.
        Play.frames(85); // the next volley is due in 90 frames: step away from the king's blows
        h.x = king.x + 90;
        h.y = king.y;
        CharacterList f = nextFire(10);
        assertEquals(king.x, f.x); // it starts at the king...
        assertEquals(king.y, f.y);
        assertEquals(h.x, f.tx); // ...toward the hero
        int hp = h.getStat(1);
        int d = 999, n = 0;
        // d starts above any distance on screen. Each frame must bring the fire closer while HP
        // stays unchanged.
        for (; n < 40 && f.id == -1; n++) {
            assertTrue(ByteUtil.distance(f.x, f.y, h.x, h.y) < d);
            d = ByteUtil.distance(f.x, f.y, h.x, h.y);
            assertEquals(hp, h.getStat(1));
            Play.frames(1);
        }
        // 90 px at 4 px a frame is about 22 frames; more than 15 leaves margin.
        assertTrue(n > 15); // 90 px at 4 px a frame
        assertEquals(-2, f.id); // reaching him it ended...
        assertEquals(hp - 8, h.getStat(1)); // ...and hurt him
        // every slot kept taken (as op 28 takes them): the next volley's op is refused and waits
        for (int i = 0; i < 100; i++) {
            // Refilled every frame so no slot frees up while the volley keeps retrying.
            CharacterList.add(9, 1, 30, 12);
            Play.frames(1);
            assertNull(fire());
        }
        // Frees the slots, so the waiting volley can take one in the next frame.
        CharacterList.remove(9);
        Play.frames(1);
        assertNotNull(fire()); // retried at once, not 90 frames on
    }

    @Test
    public void wildsBackgroundDriftsAndTheTownsDuskTintsUntilAMenuAndTheRingShowsTheCompanion() throws Exception {
        Hero h = Play.newGame(false);
        // the town's dusk: no plain floor (GenArt 0xc8b478) is left, the floor shows it tinted orange
        assertEquals(320 * 211, ScreensTest.ink(0, 0, 320, 211, 0xc8b478));
        // Per channel: 0xc8 + (0xff - 0xc8) × 0x60 / 0xff = 200 + 55 × 96 / 255 ≈ 221 (0xdd).
        // Likewise 180 → 160 (0xa0) and 120 → 87 (0x57).
        assertTrue(scan(0xdda057)[0] > 30000); // 0x60 of 0xff8020 over 0xc8b478
        Play.tap(-7);
        assertEquals(13, GameMain.gameState);
        Play.tap(-7); // the menu closed: its tint is made again
        assertEquals(1, GameMain.gameState);
        assertTrue(scan(0xdda057)[0] > 30000);
        Play.toWilds();
        // no tint here: the plain grass of GenArt; the pale mist drifts over it
        assertTrue(scan(0x4a8a3a)[0] > 30000);
        int[] mist = scan(0xd8e0e8);
        // The view must not scroll, so the mist's changed positions are its own drift.
        int vx = TileMap.viewX, vy = TileMap.viewY;
        Play.frames(40);
        assertEquals(vx, TileMap.viewX);
        assertEquals(vy, TileMap.viewY);
        assertTrue(mist[0] > 500 && scan(0xd8e0e8)[0] > 500);
        assertTrue(mist[1] != scan(0xd8e0e8)[1]);
        // Every pixel of the HUD strip differs from the mist colour.
        assertEquals(320 * 29, ScreensTest.ink(0, 211, 320, 29, 0xd8e0e8)); // not over the HUD
        // the fox joins; summoned from its screen, a ring of its colour pulses around the hero
        XConnection.session.flags[117] = 1;
        h.setPosition(136, 236);
        Play.playOn(104, false);
        assertEquals(0, scan(0xffe060)[0]);
        Play.tap(-4);
        Play.tap(-5);
        Play.tap(-7);
        Play.playOn(1, false);
        assertEquals(1, Overlay.getMode());
        int ring = scan(0xffe060)[0];
        Play.frames(1);
        // More than 100 ring pixels, and the count changes from one frame to the next: it pulses.
        assertTrue(ring > 100 && scan(0xffe060)[0] > 100 && ring != scan(0xffe060)[0]);
        MenuTest.open(2);
        Play.tap(-4);
        Play.tap(-5); // dismissed
        Play.tap(-7);
        Play.tap(-7);
        assertEquals(1, GameMain.gameState);
        assertEquals(-1, Overlay.getValue());
        assertEquals(0, scan(0xffe060)[0]);
    }
}
