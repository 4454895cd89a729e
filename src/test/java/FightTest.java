import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Fighting in chapter 20: the hero's blow, monster AI,
 * death with experience and drops, the boss and its bar, the hero's death, quick items, the chest,
 * weather, fireworks and stage music. Helpers for MenuTest.
 */
@RunWith(EmulatorRunner.class)
public class FightTest {
    /** The first live monster of that stage type (0 wolf, 1 tree spirit, 2 king, 3 big wolf). */
    static Monster monster(int type) {
        for (int i = 0; i < GameMain.actors.length; i++) {
            Actor a = GameMain.actors[i];
            // Skips dead (hidden) and off-scene (50+) monsters; returns null when none is left.
            if (a instanceof Monster && ((Monster) a).monsterType == type && a.visible && a.state < 50) {
                return (Monster) a;
            }
        }
        return null;
    }

    /** Puts the hero 20 px before a, facing it (0 left, 1 down, 2 right). */
    static void face(Actor a, int dir) {
        Hero h = GameMain.player;
        // Left or right it stands 20 px to the side; facing down it stands 20 px above.
        h.x = a.x + (dir == 0 ? 20 : dir == 2 ? -20 : 0);
        h.y = a.y - (dir == 1 ? 20 : 0);
        h.direction = dir;
    }

    /** The action key held for one frame (the swing starts in it), then released. */
    static void strike() {
        Play.press(-5);
        Play.frames(1);
        Play.release(-5);
    }

    /** Whether the message (type, value) is in GameMain's queue (shown or not). */
    static boolean queued(int type, int value) {
        // Messages are (type, value) pairs, and the whole array is searched, so an already shown
        // message still counts.
        for (int i = 0; i < GameMain.messageQueue.length; i += 2) {
            if (GameMain.messageQueue[i] == type && GameMain.messageQueue[i + 1] == value) {
                return true;
            }
        }
        return false;
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared in the object's own class, not inherited
        // ones.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static TileMap map() throws Exception {
        return (TileMap) field(Play.clock.game, "screen");
    }

    @Test
    public void actionKeyStrikesTheMonsterInFrontOnlyOutsidePeacefulStages() throws Exception {
        Hero h = Play.newGame(false);
        Play.tap(-5); // the town is peaceful: the action key talks, no swing
        assertEquals(0, h.state);
        Play.toWilds();
        Monster wolf = monster(0);
        face(wolf, 2);
        int hp = wolf.getStat(1);
        h.setStat(7, 5); // an attack bonus, as a weapon gives
        strike();
        assertEquals(2, h.state);
        // The hero's animation is direction * 3 + 2, so facing right gives 8.
        assertEquals(2 * 3 + 2, h.animation); // attack animation facing right
        int d = hp - wolf.getStat(1);
        // attack 10 + bonus 5 + 0..level+2 - the wolf's defence 2
        assertTrue("damage " + d, d >= 13 && d <= 15);
        assertEquals(d, wolf.shown);
        assertSame(wolf, GameMain.activeBoss);
        Play.frames(12);
        assertEquals(0, h.state);
        // a monster behind the hero is not hit; at least 1 damage however weak the hero
        face(wolf, 2);
        // Turned away from the wolf on its right, so the blow misses and its HP is unchanged.
        h.direction = 0;
        strike();
        assertEquals(hp - d, wolf.getStat(1));
        Play.frames(12);
        // With attack and bonus at 0, only the 1-damage floor is left.
        h.setStat(2, 0);
        h.setStat(7, 0);
        face(wolf, 2);
        strike();
        assertEquals(hp - d - 1, wolf.getStat(1));
    }

    @Test
    public void wolfNoticesChasesAndBitesTheHero() throws Exception {
        Hero h = Play.newGame(false);
        Play.toWilds();
        Play.frames(60); // the wolves are out of sight: they wander
        assertEquals(100, h.getStat(1));
        Monster wolf = monster(0);
        wolf.setPosition(160, 420); // far from the others
        h.setPosition(100, 420); // 60 px: within its sight of 80
        Play.frames(20);
        // Within 20 frames it has closed at least 10 px toward the hero.
        assertTrue(wolf.x < 160 - 10);
        for (int i = 0; i < 200 && h.getStat(1) == 100; i++) {
            Play.frames(1);
        }
        assertEquals(100 - (8 - 5), h.getStat(1)); // wolf attack less the hero's defence
    }

    @Test
    public void killedWolfGivesExperienceMoneyAndItsDrops() throws Exception {
        Hero h = Play.newGame(false);
        Play.toWilds();
        int money = h.money;
        // An attack of 100 kills in one blow.
        h.setStat(2, 100);
        Monster wolf = monster(0);
        face(wolf, 2);
        strike();
        assertEquals(0, wolf.getStat(1));
        assertFalse(wolf.visible);
        assertEquals(20, h.getStat(6));
        assertEquals(money + 15, h.money); // the money drop is certain
        assertTrue(queued(-1, 15));
        // each item drop is both in the bag and announced
        for (int j = 0; j < 3; j++) {
            // Item ids and the pages they drop from. The drops are random, so each must be both in
            // the bag and queued as page * 2 + 1, or neither.
            int id = new int[] { 10, 11, 0 }[j];
            int page = id == 0 ? 0 : id == 10 ? 3 : 4;
            assertEquals((GameMain.pageIndex[page] & 0xff) + " dropped", h.countOf(id), queued(page * 2 + 1, 1) ? 1 : 0);
        }
        for (int i = 0; i < 60 && wolf.state != 11; i++) {
            Play.frames(1);
        }
        assertEquals(11, wolf.state); // the death animation ran through
        // the experience bar: 20 of 100 -> 34 of 170 px
        assertEquals(1942016, Play.pixel(103 + 30, 237));
        assertTrue(1942016 != Play.pixel(103 + 40, 237));
    }

    @Test
    public void lairWakesTheKingWhoseDeathLevelsUpRewardsAndLightsFireworks() throws Exception {
        Hero h = Play.newGame(false);
        Play.toWilds();
        Monster king = GameMain.mainEnemy;
        assertEquals(52, king.state);
        assertTrue(14297622 != Play.pixel(100, 22)); // no boss gauge while he sleeps
        // Stepping into the lair starts its cutscene.
        h.x = 440;
        h.y = 220;
        Play.frames(2);
        assertTrue(GameMain.gameState != 1); // the lair's cutscene
        Play.playOn(1, false);
        assertTrue(king.state < 50);
        assertEquals(145, king.getStat(9)); // level 3: 100 + 15 * 3
        assertEquals(14297622, Play.pixel(100, 22)); // the boss gauge of the HUD
        face(king, 2);
        strike();
        assertTrue(king.getStat(1) < 145);
        assertSame(king, GameMain.activeBoss);
        assertEquals(15205890, Play.pixel(290, 36)); // the hit bar, right of the level text
        Play.frames(12);
        int money = h.money;
        h.setStat(2, 1000);
        face(king, 2);
        strike();
        assertEquals(7, king.state);
        // Waits for the death to play out, which ends normal play for the reward scene.
        for (int i = 0; i < 100 && (GameMain.gameState == 1 || GameMain.gameState == 6); i++) {
            Play.frames(1);
        }
        assertEquals(11, king.state);
        assertEquals(3, ((Byte) field(map(), "effectType")).intValue()); // fireworks
        assertTrue(map().particlesActive);
        Play.playOn(1, false);
        assertEquals(money + 300 + 500, h.money); // his drop and the script's reward
        assertEquals(1, h.countOf(16)); // 妖王之角
        assertEquals(1 + 2, h.countOf(2)); // 人参: drop and reward
        assertEquals(2, GameMain.getQuestState(1));
        // 300 experience from him and 300 from the script: level 0 -> 3 (100 + 200 + 300)
        assertEquals(3, h.getStat(0));
        // Exactly 600 experience spent on three levels, none left over; defence gains 1 per level.
        assertEquals(0, h.getStat(6));
        assertEquals(160, h.getStat(9));
        assertEquals(160, h.getStat(1));
        assertEquals(5 + 3, h.getStat(3));
        assertTrue(queued(-4, 4));
        for (int i = 0; i < 250 && map().particlesActive; i++) {
            Play.frames(1);
        }
        assertFalse(map().particlesActive); // op 51 after 200 frames
        assertTrue(14297622 != Play.pixel(100, 22));
        // a later visit, the king gone and the chest still shut: the fox joins all the same
        Play.toWilds();
        h.setPosition(136, 236);
        Play.playOn(104, false);
        Play.tap(-7);
        Play.playOn(1, false);
        assertNotNull(GameMain.companions[0]);
    }

    @Test
    public void deadHeroRevivesForMoneyOrOffersMoneyOrEndsTheGame() throws Exception {
        Hero h = Play.newGame(false);
        Play.toWilds();
        Monster wolf = monster(0);
        // At 1 HP the wolf's first bite kills.
        h.setStat(1, 1);
        face(wolf, 2);
        for (int i = 0; i < 200 && GameMain.gameState == 1; i++) {
            Play.frames(1);
        }
        assertEquals(3, GameMain.gameState);
        assertEquals(0, h.getStat(1));
        assertEquals(100, h.money); // short of level 0's 200
        Play.tap(-6);
        assertEquals(102, GameMain.gameState); // buy money?
        Play.tap(-7);
        assertEquals(3, GameMain.gameState);
        h.money = 250;
        Play.tap(-6);
        assertEquals(1, GameMain.gameState);
        assertEquals(100, h.getStat(1));
        // The revival costs 200 and restores full HP.
        assertEquals(50, h.money);
        h.setStat(1, 1);
        face(wolf, 2);
        for (int i = 0; i < 200 && GameMain.gameState == 1; i++) {
            Play.frames(1);
        }
        assertEquals(3, GameMain.gameState);
        Play.tap(-7);
        assertEquals(4, GameMain.gameState);
        assertFalse(h.visible);
        // The hero's death animation is 3 * direction + 7.
        assertEquals(3 * h.direction + 7, h.animation);
        assertTrue(Play.until(FrameClock.END, 100)); // game over once the death has played
        Play.tap(-5);
        assertEquals(FrameClock.TITLE, FrameClock.mode);
    }

    @Test
    public void quickKeysUseTheirItemsWithCooldownOnlyWhenHeld() throws Exception {
        Hero h = Play.newGame(false);
        h.addItem(189, 3);
        h.setStat(1, 50);
        Play.tap(49); // peaceful stage: no quick items
        assertEquals(3, h.countOf(189));
        Play.toWilds();
        Play.frames(40);
        Play.tap(49); // key 1: 小还丹 HP +100
        assertEquals(100, h.getStat(1));
        assertEquals(2, h.countOf(189));
        h.setStat(1, 50);
        // While cooling down, the item is kept and message 89 is queued.
        Play.tap(49); // cooling down
        assertEquals(50, h.getStat(1));
        assertEquals(2, h.countOf(189));
        assertTrue(queued(-3, 89));
        Play.frames(40);
        Play.tap(49);
        assertEquals(100, h.getStat(1));
        assertEquals(1, h.countOf(189));
        h.setStat(13, 0);
        // Without the item the key does nothing but queue message 90.
        Play.tap(51); // key 3, 小灵丹 not held
        assertEquals(0, h.getStat(13));
        assertTrue(queued(-3, 90));
        for (int id = 190; id < 195; id++) {
            h.addItem(id, 1);
        }
        h.setStat(1, 1);
        Play.tap(51);
        Play.tap(55); // key 7: 大补丹 HP +300
        Play.tap(57); // key 9: 金刚符, halved damage
        Play.tap(48); // key 0: 寒冰符, frost
        Play.tap(35); // key #: 护体符, guard
        assertEquals(30, h.getStat(13));
        assertEquals(100, h.getStat(1));
        assertTrue(h.buffTimer > 250);
        assertTrue(h.effectTimer > 150);
        assertEquals(1, h.statusEffect);
        assertTrue(GameMain.statusValues[0] < -100);
        Monster wolf = monster(0);
        wolf.setPosition(h.x + 20, h.y);
        int hp = wolf.getStat(1);
        Play.frames(12);
        assertTrue(wolf.cooldown > 0); // it struck...
        // The wolf's cooldown shows it bit, yet HP is unchanged because of the guard.
        assertEquals(100, h.getStat(1)); // ...the guarded hero
        assertTrue(wolf.getStat(1) < hp); // frost strikes the monsters in view
        for (int id = 190; id < 195; id++) {
            assertEquals(0, h.countOf(id));
        }
    }

    @Test
    public void chestOpensOnceToTheActionKey() throws Exception {
        Hero h = Play.newGame(false);
        Play.toWilds();
        Chest c = null;
        for (int i = 0; i < GameMain.actors.length; i++) {
            if (GameMain.actors[i] instanceof Chest) {
                c = (Chest) GameMain.actors[i];
            }
        }
        assertEquals(568, c.x);
        int money = h.money;
        // Stands above the chest, facing down.
        face(c, 1);
        strike();
        assertTrue(c.isOpened());
        assertEquals(money + 300, h.money);
        assertEquals(3, h.countOf(189));
        assertEquals(3, h.countOf(0));
        assertEquals(1, h.countOf(42));
        assertTrue(queued(-1, 300));
        Play.frames(12);
        assertEquals(c.variant * 2 + 1, c.animation); // drawn open
        assertEquals(3, GameMain.getQuestState(2)); // the script saw it opened
        face(c, 1);
        // A second strike on the opened chest gives nothing more.
        strike();
        Play.frames(12);
        assertEquals(money + 300, h.money);
        assertEquals(3, h.countOf(189));
    }

    @Test
    public void stageMusicPlaysWhenSoundIsOnAndTheWildsRain() throws Exception {
        Play.newGame(true);
        assertEquals("/1.mid", FrameClock.musicPath);
        Player town = (Player) field(Play.clock, "music");
        assertEquals(Player.STARTED, town.getState());
        assertFalse(map().particlesActive);
        Play.toWilds();
        assertEquals("/2.mid", FrameClock.musicPath);
        Player wilds = (Player) field(Play.clock, "music");
        assertEquals(Player.STARTED, wilds.getState());
        // Leaving the town closes its music player.
        assertEquals(Player.CLOSED, town.getState());
        assertTrue(map().particlesActive);
        assertEquals(0, ((Byte) field(map(), "effectType")).intValue()); // slanting rain
        Play.newGame(false);
        // With sound off there is no player at all.
        assertNull(field(Play.clock, "music"));
    }
}
