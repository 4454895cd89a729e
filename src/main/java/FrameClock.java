import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The 320x240 canvas and the game loop. One frame (runFrame) handles the queued keys, updates the
 * current screen and draws it into an off-screen buffer that paint shows. Its own screens are those
 * outside play: logos, the sound question, the title and its menu, the text screens, the slot list,
 * the loading steps and the purchase prompts. In play GameMain updates, paints and takes the keys;
 * the states it sets and leaves to this class (34, 36, 56, 63, the purchases) switch screens here.
 */
public final class FrameClock extends Canvas implements Runnable {
    public static int frame, tick, lastKey, pendingAction = -1, transition, optionIndex, saveSlot;
    public static String musicPath;
    // Screens; the stage script sets PLAY (op 2) and END (op 3 with 66).
    static final int LOGO = 0, SOUND = 1, PLAY = 2, LOAD = 3, END = 4, TITLE = 5, MENU = 6, HELP = 7,
            ABOUT = 8, STORY = 9, SLOTS = 10, BUY = 11, REFUSED = 12;
    static int mode;
    // Saved slots (level, stage name; null when empty), filled in order, for the slot list.
    static int[] slotLevel = new int[3];
    static byte[][] slotName = new byte[3][];
    // Purchase prompts GameMain leaves to this class, each with the state to go back to.
    static final byte[] PURCHASES = { 59, 19, 60, 19, 61, 19, 71, 46, 93, 92, 95, 96, 97, 98, 99, 100, 101, 102,
            107, 106, 117, 15, 118, 15, 119, 15, 120, 15, 121, 104, 122, 104, 123, 104, 124, 104 };
    final Game midlet;
    // Static like the game's own state, which outlives a restart of the MIDlet in the same VM
    // (MicroEmulator): a new game or a saved one then resets or releases the stage it holds.
    static final GameMain game = new GameMain();
    final Image buffer = Image.createImage(320, 240);
    private final Graphics gfx = buffer.getGraphics();
    volatile boolean running = true;
    boolean sound;
    // step: frames of the logos, bars of the loading; index: title-menu entry; scroll: first row,
    // page or slot; load: 0 new game, 1 next chapter, 2 saved game; back: the GameMain state a screen
    // returns to (-1 the title menu); buy: purchase code.
    int step, index, scroll, load, back, buy;
    // Title-menu actions: 0 new game, 1 optionB, 2 optionA, 3 continue, 4 help, 5 about, 6 exit.
    final int[] entries = new int[Config.count];
    /**
     * Key ring buffer: head equal to tail means empty.
     */
    private final int[] keys = new int[32];
    private int keyHead, keyTail;
    private Player music;

    FrameClock(Game midlet) {
        this.midlet = midlet;
        mode = LOGO;
        ScreenRenderer.loadDataChunks();
        ScreenRenderer.loadSheets();
        ScreenRenderer.loadHeaderFooter();
        // Same order as ScreenRenderer.loadMenuImages: entry 0, the optional ones set, the rest.
        int n = 1;
        // An optional entry whose property is the text null is left out. Remaining positions take
        // actions 3, 4, 5… up to Config.count.
        if (!"null".equals(Game.optionB)) {
            entries[n++] = 1;
        }
        if (!"null".equals(Game.optionA)) {
            entries[n++] = 2;
        }
        for (int a = 3; n < entries.length;) {
            entries[n++] = a++;
        }
        // Slot s is saved when its three records exist; the first one holds level, length, name.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("num", true);
            // Records are 1-based; slot s uses records 3s+1..3s+3. Reading stops at the first
            // incomplete slot, so saved slots are always contiguous from 0.
            for (int s = 0; s < 3 && store.getNumRecords() >= s * 3 + 3; s++) {
                byte[] head = store.getRecord(s * 3 + 1);
                // Byte 0 is the level; byte 1 is skipped; the name runs from byte 2.
                writeSlotInfo(head[0], ByteText.concat(new byte[0], head, 2, head.length - 2), s);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            closeStore(store);
        }
    }

    // Closes the record store, ignoring any failure (a store that never opened is null).
    static void closeStore(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void setMode(int n) {
        mode = n;
        if (n == END) {
            ScreenRenderer.setRowsAt(5);
        }
    }

    public static void writeSlotInfo(int level, byte[] name, int slot) {
        slotLevel[slot] = level;
        slotName[slot] = name;
    }

    public static boolean isYes(int key) {
        return key == 9;
    }

    public static boolean isNo(int key) {
        return key == 10;
    }

    public static boolean isBack(int key) {
        return key == 10;
    }

    public static boolean isClose(int key) {
        return key == 10;
    }

    public static boolean isConfirm(int key) {
        return key == 4 || key == 9;
    }

    // Key code -> game key: 0..8 keys 1..9, 9 and 10 the soft keys, 11..13 '*', '0', '#'; -1 none.
    static int gameKey(int code) {
        // '1'..'9' (49..57) become 0..8.
        if (code > 48 && code < 58) {
            return code - 49;
        }
        switch (code) {
            // Codes -1..-5 map to the same game keys as 2, 8, 4, 6 and 5.
            case -1:
                return 1;
            case -2:
                return 7;
            case -3:
                return 3;
            case -4:
                return 5;
            case -5:
                return 4;
            case -6:
                return 9;
            case -7:
                return 10;
            case 42:
                return 11;
            case 48:
                return 12;
            case 35:
                return 13;
            default:
                return -1;
        }
    }

    // Keys are queued and taken by the next frame; a release is -1.
    protected void keyPressed(int code) {
        lastKey = code;
        // Unmapped keys are not queued, but lastKey still records the raw code.
        if (gameKey(code) >= 0) {
            push(gameKey(code));
        }
    }

    protected void keyReleased(int code) {
        lastKey = 0;
        // Every release queues -1, even for unmapped keys.
        push(-1);
    }

    private synchronized void push(int key) {
        keys[keyTail] = key;
        keyTail = (keyTail + 1) % keys.length;
    }

    private synchronized int nextKey() {
        if (keyHead == keyTail) {
            // -2 means the queue is empty, kept apart from the release value -1.
            return -2;
        }
        int key = keys[keyHead];
        keyHead = (keyHead + 1) % keys.length;
        return key;
    }

    public void run() {
        while (running) {
            long t = System.currentTimeMillis();
            runFrame();
            repaint();
            serviceRepaints();
            // Aims at 66 ms a frame, but always sleeps at least 10 ms, even after a slow frame.
            t += 66 - System.currentTimeMillis();
            try {
                Thread.sleep(t > 10 ? t : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // One frame: the queued keys, the update, then the drawing into buffer.
    void runFrame() {
        // All queued keys are handled before the update, so a press and its release in one frame
        // are both seen.
        for (int key; (key = nextKey()) != -2;) {
            key(key);
        }
        // The logo lasts 60 frames: header 0..19, footer 20..39, splash from 40.
        if (mode == LOGO && ++step == 60) {
            ScreenRenderer.releaseHeaderFooter();
            mode = SOUND;
        } else if (mode == LOAD) {
            loadStep();
        } else if (mode == PLAY) {
            play();
        }
        draw(gfx);
        frame++;
        tick++;
    }

    private void key(int key) {
        switch (mode) {
            case SOUND:
                if (isYes(key) || isNo(key)) {
                    sound = isYes(key);
                    ScreenRenderer.loadBackground();
                    mode = TITLE;
                }
                break;
            case TITLE:
                if (key >= 0) {
                    openMenu();
                }
                break;
            case MENU:
                if (key == 3 || key == 5) {
                    // Keys 3 and 5 step the menu by -1 and +1, wrapping around.
                    index = (index + key - 4 + entries.length) % entries.length;
                } else if (isConfirm(key)) {
                    select(entries[index]);
                }
                break;
            case HELP:
                // Keys 3 and 5 move one row, within 0..rowCount-1.
                if (key == 3 && scroll > 0 || key == 5 && scroll < ScreenRenderer.rowCount - 1) {
                    scroll += key - 4;
                    ScreenRenderer.dirty = true;
                } else if (isBack(key)) {
                    leave();
                }
                break;
            case ABOUT:
                // Keys 1 and 7 give (key - 4) / 3 = -1 and +1. The first row stops at rowCount -
                // 13, so 13 rows stay visible.
                if (key == 1 && scroll > 0 || key == 7 && scroll < ScreenRenderer.rowCount - 13) {
                    scroll += (key - 4) / 3;
                    ScreenRenderer.dirty = true;
                } else if (isBack(key)) {
                    leave();
                }
                break;
            case STORY:
                if (key >= 0) {
                    startLoad(0);
                }
                break;
            case SLOTS:
                // The cursor cannot pass the last saved slot, and confirm needs at least one saved
                // slot.
                if (key == 1 && scroll > 0 || key == 7 && scroll < savedSlots() - 1) {
                    scroll += (key - 4) / 3;
                } else if (isConfirm(key) && savedSlots() > 0) {
                    saveSlot = scroll;
                    startLoad(2);
                } else if (isBack(key)) {
                    leave();
                }
                break;
            case BUY:
                if (isConfirm(key)) {
                    // A refused purchase shows its own screen; an accepted one returns.
                    if (!XConnection.session.buy(buy)) {
                        ScreenRenderer.setRowsAt(3);
                        mode = REFUSED;
                    } else {
                        leave();
                    }
                } else if (isBack(key)) {
                    leave();
                }
                break;
            case REFUSED:
                if (key >= 0) {
                    leave();
                }
                break;
            case END:
                if (key >= 0) {
                    toTitle();
                }
                break;
            case PLAY:
                if (GameMain.gameState == 56) {
                    options(key);
                } else {
                    int action = game.handleKey(key);
                    // Releases reach handleKey but never overwrite pendingAction.
                    if (key >= 0) {
                        pendingAction = action;
                    }
                }
                break;
            default:
                break;
        }
    }

    // Options (state 56, drawn by GameMain.drawOptions): rows music on, music off, resume, back.
    private void options(int key) {
        if (key == 1 || key == 7) {
            // Four rows, wrapping.
            optionIndex = (optionIndex + (key - 4) / 3 + 4) % 4;
            ScreenRenderer.dirty = true;
        } else if (isConfirm(key) && optionIndex < 2) {
            sound = optionIndex == 0;
            startMusic();
        } else if (isConfirm(key) || isBack(key)) {
            // Confirm on resume returns to play (1). Back, or confirm on the last row, goes to 33.
            GameMain.gameState = isConfirm(key) && optionIndex == 2 ? 1 : 33;
            ScreenRenderer.dirty = true;
        }
    }

    private void select(int action) {
        // -1 sends text screens opened from the title back to the menu.
        back = -1;
        scroll = 0;
        // A failed platform request is ignored; the menu stays.
        if (action == 1 || action == 2) {
            try {
                midlet.platformRequest(action == 1 ? Game.optionB : Game.optionA);
            } catch (Exception e) {
            }
        } else if (action == 3) {
            openSlots();
        } else if (action == 6) {
            midlet.exit();
        } else {
            ScreenRenderer.releaseImages();
            if (action == 0) {
                ScreenRenderer.loadRowsMenu();
                mode = STORY;
            } else if (action == 4) {
                ScreenRenderer.loadRowsScores();
                mode = HELP;
            } else {
                ScreenRenderer.loadRowsTitle();
                mode = ABOUT;
            }
        }
    }

    static int savedSlots() {
        int n = 0;
        while (n < 3 && slotName[n] != null) {
            n++;
        }
        return n;
    }

    // The slot list: "<level>级<stage name>" per saved slot, or one row "no save".
    private void openSlots() {
        int n = savedSlots();
        // There is always one row: the "no save" text, replaced by the first saved slot when there
        // is one.
        byte[][] rows = new byte[n > 0 ? n : 1][];
        rows[0] = ScreenRenderer.dataChunks[39];
        for (int s = 0; s < n; s++) {
            // The level is shown 1-based.
            byte[] level = ByteText.concat(ByteText.fromInt(slotLevel[s] + 1), ScreenRenderer.dataChunks[55], 0,
                    ScreenRenderer.dataChunks[55].length);
            rows[s] = ByteText.concat(level, slotName[s], 0, slotName[s].length);
        }
        ScreenRenderer.currentRows = rows;
        scroll = 0;
        mode = SLOTS;
    }

    private void openMenu() {
        ScreenRenderer.loadMenuImages();
        mode = MENU;
    }

    // Back from a text screen, the slot list or a purchase prompt.
    private void leave() {
        ScreenRenderer.clearRows();
        if (back < 0) {
            openMenu();
        } else {
            GameMain.gameState = back;
            ScreenRenderer.dirty = true;
            mode = PLAY;
        }
    }

    private void toTitle() {
        stopMusic();
        game.resetScreen();
        ScreenRenderer.clearRows();
        ScreenRenderer.loadBackground();
        mode = TITLE;
    }

    // Loads a new game (0), the next chapter (1) or the saved game of saveSlot (2).
    private void startLoad(int kind) {
        ScreenRenderer.releaseImages();
        ScreenRenderer.clearRows();
        stopMusic();
        // A game played before is reset for a new game, released for the others.
        if (GameMain.statusValues != null) {
            if (kind == 0) {
                game.resetGame();
            } else {
                game.releaseStage();
            }
        }
        if (kind == 0) {
            // A new game takes the first empty slot, or slot 2 when all three are used.
            saveSlot = Math.min(savedSlots(), 2);
        }
        load = kind;
        step = 0;
        mode = LOAD;
    }

    // One loading step a frame, one bar each; then the script starts or the saved scene returns.
    private void loadStep() {
        // Steps 1..8 run on successive frames, and step 9 starts play; drawProgressBar shows step
        // as the bar count.
        switch (++step) {
            case 1:
                if (load == 2) {
                    game.loadGame(saveSlot);
                }
                // Only a new game initialises with true.
                game.initResources(load == 0);
                break;
            case 2:
                game.loadStageData();
                break;
            case 3:
                game.loadSectionTable();
                break;
            case 4:
                game.loadItemNames();
                break;
            case 5:
                GameMain.requestCompanionResources();
                break;
            case 6:
                SpriteDraw.loadNeeded();
                break;
            case 7:
                game.applyStageBonus(true);
                break;
            case 8:
                game.initScreen();
                game.loadHudImages();
                GameMain.initMessageBuffers();
                // Each load gets a fresh message queue.
                GameMain.messageQueue = new int[60];
                break;
            default:
                // A saved game resumes its scene in state 1; the other loads run the stage script
                // from its start.
                if (load == 2) {
                    game.restoreScene(saveSlot);
                    game.focusCurrentActor();
                    GameMain.gameState = 1;
                } else {
                    game.startScript();
                }
                startMusic();
                mode = PLAY;
                break;
        }
    }

    // A play frame, then the screens GameMain's state or the script asks for.
    private void play() {
        game.update();
        int state = GameMain.gameState;
        // game.update can switch screens itself, so nothing more is done once it leaves PLAY.
        if (mode != PLAY) {
            return;
        }
        // Transition 3 loads the next chapter.
        if (transition == 3) {
            transition = 0;
            startLoad(1);
        } else if (state == 4 && GameMain.player.landed) {
            ScreenRenderer.setRowsAt(4);
            mode = END;
        } else if (state == 36) {
            toTitle();
        } else if (state == 34) {
            back = 33;
            scroll = 0;
            ScreenRenderer.loadRowsScores();
            mode = HELP;
        } else if (state == 63) {
            back = 33;
            openSlots();
        } else {
            for (int i = 0; i < PURCHASES.length; i += 2) {
                // States 121..124 buy codes 117..120 and return to 104.
                if (state == PURCHASES[i]) {
                    // Both companion screens ask for the same unlock.
                    buy = state > 120 ? state - 4 : state;
                    back = PURCHASES[i + 1];
                    mode = BUY;
                }
            }
        }
    }

    private void draw(Graphics g) {
        g.setClip(0, 0, 320, 240);
        switch (mode) {
            case LOGO:
                if (step < 20) {
                    ScreenRenderer.drawHeader(g);
                } else if (step < 40) {
                    ScreenRenderer.drawFooter(g);
                } else {
                    ScreenRenderer.drawSplash(g);
                }
                break;
            case SOUND:
                ScreenRenderer.drawTitle(g);
                break;
            case TITLE:
                ScreenRenderer.drawBackground(g);
                break;
            case MENU:
                ScreenRenderer.drawTitleMenu(g, index);
                break;
            case HELP:
                ScreenRenderer.drawPagedList(g, scroll);
                break;
            case ABOUT:
                ScreenRenderer.drawList(g, scroll);
                break;
            case STORY:
                ScreenRenderer.drawTextScreen(g);
                break;
            case SLOTS: {
                // Drawn over the screen it was opened from; a red frame marks the slot.
                ScreenRenderer.drawCenteredList(g, ScreenRenderer.altPalette[0]);
                // Rows are 17 px; the list is centred on the 240 px screen. With 2 rows h = 48, so
                // slot 0's frame sits at y 104.
                int h = ScreenRenderer.currentRows.length * 17 - 6 + 20;
                g.setColor(16711680);
                g.drawRect(88, (240 - h) / 2 + 8 + scroll * 17, 143, 15);
                break;
            }
            case LOAD:
                ScreenRenderer.drawProgressBar(g, step);
                break;
            case PLAY:
                game.paint(g);
                // Options are drawn over the play screen.
                if (GameMain.gameState == 56) {
                    game.drawOptions(g);
                }
                break;
            case BUY:
                ScreenRenderer.drawMainMenu(g);
                break;
            default:
                ScreenRenderer.drawRows(g);
                break;
        }
    }

    // The stage music, looping, while the sound option is on.
    void startMusic() {
        // The old player is always closed first, so turning sound off also silences it.
        stopMusic();
        if (sound && musicPath != null) {
            try {
                music = Manager.createPlayer(getClass().getResourceAsStream(musicPath), "audio/midi");
                // A loop count of -1 repeats until the player is stopped.
                music.setLoopCount(-1);
                music.start();
            } catch (Exception e) {
                // If the music cannot start, the game continues without it.
                music = null;
            }
        }
    }

    void stopMusic() {
        if (music != null) {
            music.close();
            music = null;
        }
    }
}
