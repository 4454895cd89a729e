import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Save from the system menu, restart the MIDlet, quit to title, continue from the saved slot. */
@RunWith(EmulatorRunner.class)
public class SaveTest {
    @Test
    public void aSavedGameContinuesAfterARestartAtTheSamePlace() throws Exception {
        Play.newGame(false);
        Hero h = GameMain.player;
        // Facing the elder (the walk is another test): yes to his quest gives the pass, the
        // sword, three pills, 200 money; quest 0 turns 3, quest 1 turns 1.
        h.x = 208;
        h.y = 188;
        h.direction = 2;
        Play.tap(-5);
        // True: playOn answers the elder's question with yes.
        Play.playOn(1, true);
        assertEquals(1, GameMain.getQuestState(1));
        int money = h.money;
        int[] stats = new int[16];
        for (int i = 0; i < 16; i++) {
            stats[i] = h.getStat(i);
        }
        // Only the first itemTypeCount entries are compared after loading.
        byte[] ids = new byte[h.itemTypeCount];
        short[] counts = new short[h.itemTypeCount];
        System.arraycopy(h.itemIds, 0, ids, 0, ids.length);
        System.arraycopy(h.itemCounts, 0, counts, 0, counts.length);
        // system menu, row 0: save? yes -> "saved", any key -> the system menu
        Play.tap(-6);
        // Save question (40), then the "saved" notice (38), then the system menu (33).
        Play.tap(-5);
        assertEquals(40, GameMain.gameState);
        Play.tap(-5);
        assertEquals(38, GameMain.gameState);
        Play.tap(-5);
        assertEquals(33, GameMain.gameState);

        // A restart reads the slot list from the record store.
        Play.toMenu(false);
        // The slot level is the hero's stat 0.
        assertEquals(h.getStat(0), FrameClock.slotLevel[0]);
        // Slot names are kept as UTF-16BE bytes.
        assertEquals("青石镇", new String(FrameClock.slotName[0], "UTF-16BE"));
        // a new game in between: nothing of the saved one is left
        Play.newGameFromMenu();
        assertEquals(0, GameMain.getQuestState(1));
        assertTrue(GameMain.player.x != 208);
        // quit (row 4): no keeps the system menu, yes goes to the title
        Play.tap(-6);
        Play.tap(-1);
        Play.tap(-5);
        // Quit question (35). The action key on its first choice answers no.
        assertEquals(35, GameMain.gameState);
        Play.tap(-5);
        assertEquals(33, GameMain.gameState);
        Play.tap(-5);
        Play.tap(-1);
        Play.tap(-5);
        assertEquals(FrameClock.TITLE, FrameClock.mode);
        // Continue lists the slot ("1级青石镇"), loads it, and play goes on where it was saved.
        Play.tap(-5);
        // -4 moves the title menu from New game to Continue.
        Play.tap(-4);
        Play.tap(-5);
        assertEquals(FrameClock.SLOTS, FrameClock.mode);
        assertEquals(1, ScreenRenderer.currentRows.length);
        String row = new String(ScreenRenderer.currentRows[0], "UTF-16BE");
        assertTrue(row, row.startsWith("1") && row.endsWith("青石镇"));
        Play.tap(-5);
        assertTrue(Play.until(FrameClock.PLAY, 20));
        Hero p = GameMain.player;
        // A new Hero; every value below was read back from the record store.
        assertTrue(p != h);
        assertEquals(1, GameMain.gameState);
        assertEquals(0, GameMain.chapter);
        assertEquals(208, p.x);
        assertEquals(188, p.y);
        assertEquals(money, p.money);
        for (int i = 0; i < 16; i++) {
            assertEquals(stats[i], p.getStat(i));
        }
        assertEquals(ids.length, p.itemTypeCount);
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], p.itemIds[i]);
            assertEquals(counts[i], p.itemCounts[i]);
        }
        assertEquals(3, GameMain.getQuestState(0));
        assertEquals(1, GameMain.getQuestState(1));
        // and it plays: talking to the elder again only reminds (quest 1 stays 1)
        p.direction = 2;
        Play.tap(-5);
        // State 7, a page: the reminder, not a second quest.
        assertEquals(7, GameMain.gameState);
    }
}
