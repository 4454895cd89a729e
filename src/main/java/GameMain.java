/*
 * Runs a stage of the game: it loads stage, section, item and text tables from bundled .dat
 * resources, interprets two bytecode programs, routes key presses through a menu state machine
 * keyed on gameState, and draws the world, HUD and menus. The main script in scriptData runs in
 * runScript whenever gameState is 6 and hands control to play or menu states. In states 1 and 2,
 * update polls the trigger script in scriptCode each frame, and a satisfied condition sets state 6
 * and a new scriptPos. Most state is static and shared with other classes, among them actors,
 * player, neededResources and stageTexts. loadStageData needs the request set from initResources
 * and produces the loadedSet and pageIndex that loadSectionTable and loadItemNames consume, and
 * loadHudImages needs the TileMap made by initScreen; saves use three records per slot in the
 * record store "num", written by saveGame and read back by loadGame and restoreScene in the same
 * byte order.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Fields marked static are shared by every user of the class, so actors, flags and loaded tables
 * outlive any one instance; releaseStage and resetGame are what clear them.
 */
public final class GameMain {
	/**
	 * Resource ids 0 to 191 the stage asks to have loaded; loadStageData, loadSectionTable and
	 * requestCompanionResources set bits, and releaseResource clears a bit to withdraw a request.
	 */
	public static BitFlags		neededResources;
	/**
	 * Resource ids marked by releaseResource when they were not requested; emptied when the main
	 * menu opens outside trial mode.
	 */
	public static BitFlags		unloadResources;
	/**
	 * Section ids 0 to 63 used by the stage, built by loadStageData and consumed, then set to
	 * null, by loadSectionTable.
	 */
	public static BitFlags		loadedSet;
	/**
	 * Three bytes per stage section in file order: a byte from the stage file, the group number of
	 * the section's id, and another byte from the file.
	 */
	public static byte			sectionTable[];
	/**
	 * One array per section group: element 0 is the entry count, then three values per entry,
	 * whose middle value loadSectionTable turns into a pageIndex position.
	 */
	public static short			sectionData[][];
	/**
	 * Item ids used by the stage, in file order; a position in this array is what sectionData
	 * entries and script opcodes 18 and 19 refer to.
	 */
	public static byte			pageIndex[];
	/**
	 * update advances this counter while paused and paint reads it, so both skip the same frames.
	 */
	private static int			frameSkip;
	private static boolean		paused;
	/**
	 * Two entries per pageIndex entry, filled by loadItemNames: a one-byte array holding the third
	 * header byte of the gs.dat record, then the record's first text.
	 */
	public static byte			spriteData[][];
	/**
	 * Shop rows, filled by script opcode 21 or by the main-menu shop; drawListPanel reads the icon
	 * from the fourth byte and the price with ByteUtil.readShort from the second.
	 */
	private byte				slotData[];
	/**
	 * Name and description per shop row, at 2 × row and 2 × row + 1.
	 */
	private byte				slotTexts[][];
	/**
	 * Item ids the main-menu shop offers, in ascending unsigned order as loadShopItems needs; a
	 * negative byte is read with & 0xff, so -125 stands for id 131 and -62 for 194.
	 */
	public static final byte	shopItemIds[]		= { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 15, 19, 28, 32, 41, 49, 50,
			58, 75, -125, -118, -113, -97, -95, -92, -81, -76, -71, -67, -66, -65, -64, -63, -62 };
	/**
	 * One 28-byte header per section group, in group order; its length tells loadSectionTable when
	 * every wanted section has been read.
	 */
	public static byte			sectionBuffer[];
	/**
	 * Actor slots in drawing order; sortActors reorders them every play frame, so code that needs
	 * a fixed index goes through actorRefs.
	 */
	public static Actor			actors[];
	/**
	 * The same actors as actors, but at the index the script gave them, so script operands keep
	 * pointing at the right actor after sorting.
	 */
	private Actor				actorRefs[];
	/**
	 * Zones added by script opcode 9 or rebuilt by restoreScene; triggerCount of them are live.
	 */
	private static Zone			triggers[];
	private static int			triggerCount;
	/**
	 * Two resource ids per companion slot, requested by requestCompanionResources.
	 */
	public static int			companionImageIds[][]	= { { 119, 54 }, { 120, 57 }, { 121, 56 }, { 122, 55 } };
	/**
	 * Companion sprites by slot, null when empty; they are updated and saved apart from actors.
	 */
	public static PlayerSprite	companions[]		= new PlayerSprite[4];
	/**
	 * While the script places actors this is the index of the next slot to fill; after sortActors
	 * it is the number of live actors at the front.
	 */
	public static int			actorCount;
	/**
	 * State that handleKey, update and paint switch on; setState changes it with bookkeeping,
	 * while many message and confirm paths assign it directly.
	 */
	public static int			gameState;
	/**
	 * Stage text shown in a centred box by paint while messageTimer, set to 30 by script opcode
	 * 16, counts down.
	 */
	private int					messageId;
	private int					messageTimer;
	/**
	 * Two bits per entry, so these 8 bytes hold 32 entries; getQuestState and setQuestState read and
	 * write them.
	 */
	private static byte			questStates[]		= new byte[8];
	/**
	 * One bit per flag, so 64 flags, addressed by getEventFlag and setEventFlag.
	 */
	private static byte			eventFlags[]			= new byte[8];
	private TileMap				screen;
	/**
	 * Read from the stage file; when set, attacks, quick items, damage and counter digits and the
	 * extra equipment resources are left out.
	 */
	public static boolean		trialMode;
	public static boolean		hasSave;
	/**
	 * Main script bytecode, run by runScript from scriptPos.
	 */
	private byte				scriptData[];
	/**
	 * Trigger script bytecode, run by runTriggerScript from scriptStart.
	 */
	public static byte			scriptCode[];
	/**
	 * Texts of the current stage, two bytes per unit; entry 0 is also saved as the slot label.
	 */
	public static byte			stageTexts[][];
	public byte					menuTexts[][];
	/**
	 * Wrapped lines shown as a description in the current menu; several states set it and clear it
	 * when leaving.
	 */
	private byte				descLines[][];
	/**
	 * For dialog pages the low byte picks the speaker portrait and bit 8 its side; in state 64 it
	 * selects layout and how the panel closes; script opcode 38 reuses it as an animation index.
	 */
	public int					pageKind;
	/**
	 * Name and description per loaded item, paired as in slotTexts.
	 */
	private byte				itemTexts[][];
	/**
	 * One record per distinct owned or equipped item, in ascending id order: bytes 0-1 a 16-bit
	 * price, byte 2 the item type, byte 3 an icon index, byte 4 the effect count, then three bytes
	 * per effect (stat id and a 16-bit amount), then for type-5 items an extra block.
	 */
	private byte				itemData[][];
	/**
	 * Per equipment slot, the itemData index plus one, or 0 when the slot is empty.
	 */
	private byte				itemIdMap[];
	/**
	 * Per bag position, the itemData index of that item.
	 */
	private byte				itemIndexMap[];
	/**
	 * Six counters raised by one per play frame up to 10000 and saved with the progress record.
	 */
	public static int			statusValues[];
	/**
	 * Number of entries the current menu lets the cursor reach; script opcode 38 reuses it as a
	 * screen y.
	 */
	public int					menuCount;
	/**
	 * Selection in the current menu, whose meaning depends on gameState; script opcode 38 reuses
	 * it as a screen x.
	 */
	public int					cursor;
	/**
	 * Index of the first visible entry; in the item and shop grids it moves in whole rows of 6.
	 */
	private int					scrollOffset;
	/**
	 * Answer of a yes/no page in state 64, 0 for key 9 and 1 for key 10, tested by script opcode
	 * 31.
	 */
	public static byte			choice;
	/**
	 * Index into stageTexts drawn in a corner panel during play, or -1 for none; update resets it
	 * on each play frame.
	 */
	public static int			lastMessage			= -1;
	private int					subCursor;
	private int					subCount;
	private byte				subMenu[][];
	/**
	 * Row in the amount dialog: 0 the count, 1 confirm, 2 cancel.
	 */
	private int					amountCursor;
	private byte				amountLabels[][];
	/**
	 * Units chosen in the amount dialog.
	 */
	private int					itemCount;
	/**
	 * In the sell dialog the highest count allowed; in the buy dialogs the running total price.
	 */
	private int					limit;
	public static int			scriptPos;
	/**
	 * Entry offset of the trigger script in scriptCode; a negative value turns the trigger script
	 * off.
	 */
	private int					scriptStart;
	/**
	 * Frames left before the main script takes over again; while positive the trigger script does
	 * not run.
	 */
	private int					pauseTimer;
	/**
	 * Frames left for trigger opcodes 5 and 16, counted down at the start of each trigger run.
	 */
	private int					waitTimer;
	/**
	 * Map id passed to TileMap.loadMap; loadStageData uses it as a group counter before reading
	 * the real value, and 255 moves the player in script opcode 15.
	 */
	private int					worldId;
	/**
	 * Background, effect set and overlay ids from the stage file for applyStageBonus; 0 or below
	 * means none.
	 */
	private int					backgroundId;
	private int					effectSetId;
	private int					ambientId;
	/**
	 * Number in the stage file name /sc/s<chapter>.dat; script opcode 7 changes it.
	 */
	public static int			chapter;
	/**
	 * Read index of messageQueue, a ring of 30 (type, value) pairs; one slot stays empty so head
	 * == tail means empty, and at most 29 wait.
	 */
	private static int			messageHead;
	/**
	 * Write index of messageQueue.
	 */
	private static int			messageTail;
	public static int			messageQueue[];
	/**
	 * Ring of 13 on-screen messages running from messageShowHead to messageShowTail, with one
	 * scroll x per entry in messageScrollX.
	 */
	private static byte			messageText[][];
	/**
	 * First shown message in the ring of 13.
	 */
	private int					messageShowHead;
	/**
	 * Slot the next shown message takes.
	 */
	private int					messageShowTail;
	private static int			messageScrollX[];
	/**
	 * Text for alert boxes, set before entering the states that draw it.
	 */
	public byte					dialogText[];
	private Image				hudImage;
	private static Image		spriteSheet;
	private static Image		portrait;
	private static Image		equipSlotImage;
	public static Image			digitFont;
	public static Image			damageDigits;
	public static Image			largeDamageDigits;
	public static Image			statusIcon;
	public static Image			barBackground;
	public static Image			barIcon;
	private Image				bossDigits;
	/**
	 * Pan target for state 2; -1 means the camera follows currentActor.
	 */
	private int					panTargetX		= -1;
	private int					panTargetY;
	/**
	 * Actor the camera follows in state 2 and centres on in focusCurrentActor.
	 */
	private Actor				currentActor;
	public static Hero			player;
	public static Monster		mainEnemy;
	/**
	 * Actor whose health bar and counter drawBossBar shows; tickBarAnimation clears it.
	 */
	public static Actor			activeBoss;
	/**
	 * Frames the counter has rested at its target.
	 */
	private static int			bossHold;
	/**
	 * Value the counter counts up to, raised by one per setActiveBoss call while a boss is shown.
	 */
	private static int			bossTarget;
	/**
	 * Counter value times 4; drawBossBar shows bossPos / 4.
	 */
	private static int			bossPos;
	/**
	 * Animation frame of the dialog portrait, reset to 32 for each page.
	 */
	private int					portraitFrame;
	/**
	 * State before the last setState change, used by state 116 to go back.
	 */
	public static int			prevState;
	/**
	 * Frame of the status screen's overlay animation.
	 */
	private int					blinkTick;
	/**
	 * Last companion row shown, from player.unlockedCompanions; -1 disables the grid cursor.
	 */
	int							rowCount;
	/**
	 * Four text arrays, one per companion row, drawn beside each row.
	 */
	private byte				menuRows[][][];

	public static void resetFrameSkip() {
		frameSkip = 0;
	}

	public static boolean isPaused() {
		return paused;
	}

	/**
	 * Allocates the ring of 13 shown messages; releaseStage sets these to null, so this must run
	 * again before the next drawMessages.
	 */
	public static void initMessageBuffers() {
		messageText = new byte[13][];
		messageScrollX = new int[13];
	}

	/**
	 * Adding 30 keeps the difference non-negative: head 28 and tail 2 give (2 + 30 - 28) % 30 = 4
	 * queued.
	 */
	public static int queuedMessageCount() {
		return (messageTail + 30 - messageHead) % 30;
	}

	/**
	 * Appends a message for drawMessages and drops it when the ring is full; messageQueue must
	 * already hold two ints per slot.
	 */
	public static void queueMessage(int type, int value) {
		if (messageHead != (messageTail + 1) % 30) {
			// consecutive -4 messages are merged into the last queued one
			if (messageHead != messageTail && type == -4 && messageQueue[(messageTail + 29) % 30 * 2] == -4) {
				// (messageTail + 29) % 30 is the slot before the tail, slot 29 when the tail is 0;
				// only its value is replaced, so the waiting message carries the newest number.
				messageQueue[(messageTail + 29) % 30 * 2 + 1] = value;
				return;
			}
			messageQueue[messageTail * 2] = type;
			messageQueue[messageTail * 2 + 1] = value;
			messageTail = (messageTail + 1) % 30;
		}
	}

	/**
	 * Scrolls shown messages left by 2 px per call along a strip at y 170 to 192 and pulls in the
	 * next queued one at x 317 once the newest has cleared that edge. right keeps the right edge
	 * of the last drawn message, the newest, and stays 0 when none is shown.
	 */
	private void drawMessages(Graphics g) {
		int right = 0;
		if (messageShowHead != messageShowTail) {
			g.setClip(0, 0, 320, 240);
			ScreenRenderer.fillRect(g, 0, 170, 320, 22, 9451100);
			g.setClip(3, 0, 314, 240);
			for (int i = messageShowHead; i != messageShowTail; i = (i + 1) % 13) {
				// A message starting with chunk 23 or chunk 20 is drawn with that chunk's colour
				// table; anything else in white.
				if (ByteText.startsWith(messageText[i], ScreenRenderer.dataChunks[23])) {
					ByteText.drawText(g, messageText[i], messageScrollX[i], 176, ScreenRenderer.bgColors);
				} else if (ByteText.startsWith(messageText[i], ScreenRenderer.dataChunks[20])) {
					ByteText.drawText(g, messageText[i], messageScrollX[i], 176, ScreenRenderer.highlightColors);
				} else {
					g.setColor(16777215);
					ByteText.drawText(g, messageText[i], messageScrollX[i], 176, null);
				}
				// scroll left; drop the message once it has left the strip
				if ((right = (messageScrollX[i] -= 2) + ByteText.textWidth(messageText[i], 0, messageText[i].length / 2)
						+ 6) < 3) {
					// Moving the head past i drops every older entry too; this holds because a new
					// message starts only after the previous one's right edge is left of 317 and
					// all move at the same speed, so older messages lie further left.
					messageShowHead = (i + 1) % 13;
				}
			}
		}
		// At most one queued message moves over per frame; the shown ring itself is not checked
		// for being full.
		if (right < 317 && messageHead != messageTail) {
			messageText[messageShowTail] = buildMessage(messageQueue[messageHead * 2], messageQueue[messageHead * 2 + 1]);
			messageScrollX[messageShowTail] = 317;
			messageShowTail = (messageShowTail + 1) % 13;
			messageHead = (messageHead + 1) % 30;
		}
	}

	/**
	 * Formats a queued message. Type -4 gives chunk 54, the number and chunk 55, with chunk 115
	 * added when the value is 60; -3 gives chunk value itself; -1 gives chunk 20, the number and
	 * the first 4 bytes of chunk 21; any other type gives chunk 20 followed by spriteData[type].
	 * For type -1 and value 25 that is chunk 20, the digits 25, then those 4 bytes.
	 */
	private static byte[] buildMessage(int type, int value) {
		byte text[];
		switch (type) {
			case -4: {
				byte suffix[];
				if (value == 60) {
					byte extra[] = ScreenRenderer.dataChunks[115];
					suffix = ByteText.concat(ScreenRenderer.dataChunks[55], extra, 0, extra.length);
				} else {
					suffix = ScreenRenderer.dataChunks[55];
				}
				byte number[] = ByteText.concat(ByteText.fromInt(value), suffix, 0, suffix.length);
				text = ByteText.concat(ScreenRenderer.dataChunks[54], number, 0, number.length);
				break;
			}
			case -3:
				text = ScreenRenderer.dataChunks[value];
				break;
			case -1: {
				byte number[] = ByteText.fromInt(value);
				text = ByteText.concat(ByteText.concat(ScreenRenderer.dataChunks[20], number, 0, number.length),
						ScreenRenderer.dataChunks[21], 0, 4);
				break;
			}
			default: {
				byte name[] = spriteData[type];
				text = ByteText.concat(ScreenRenderer.dataChunks[20], name, 0, name.length);
				break;
			}
		}
		return text;
	}

	/**
	 * The sheet is 7 icons wide with 16 px cells, so index 9 comes from column 2, row 1, at (32,
	 * 16). Indices 4 and 6 to 9 get a filled 16 px square behind them; negative indices draw
	 * nothing.
	 */
	public static void drawIcon(Graphics g, int index, int x, int y) {
		if (index < 0) {
			return;
		}
		if (index == 4 || index > 5 && index < 10) {
			g.setClip(0, 0, 320, 240);
			g.setColor(16775517);
			g.fillRect(x, y, 16, 16);
		}
		SpriteDraw.drawRegion(g, spriteSheet, index % 7 * 16, index / 7 * 16, 16, 16, 0, x, y);
	}

	/**
	 * The first call starts the counter at 1 (bossPos 4 = 1 × 4); further calls while a boss is
	 * shown raise the target by one, and every call resets the rest time so the counter stays up.
	 */
	public static void setActiveBoss(Actor actor) {
		bossHold = 0;
		if (activeBoss != null) {
			bossTarget++;
		} else {
			bossTarget = 1;
			bossPos = 4;
		}
		activeBoss = actor;
	}

	/**
	 * Reads the progress record of a slot. Each slot owns records slot × 3 + 1 to slot × 3 + 3,
	 * since record ids start at 1: slot 1 needs at least 6 records and reads record 5. Returns
	 * false when they are missing or the store fails; actors come from restoreScene.
	 */
	public final boolean loadGame(int slot) {
		byte data[];
		int pos;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("num", true);
			if (store.getNumRecords() < (slot + 1) * 3) {
				store.closeRecordStore();
				return false;
			}
			data = store.getRecord(2 + slot * 3);
			store.closeRecordStore();
			pos = 0;
		} catch (Exception exception) {
			FrameClock.closeStore(store);
			return false;
		}
		// Fields are read in exactly the order saveGame writes them, so a change to one method
		// needs the same change in the other.
		for (int i = 0; i < 8; i++) {
			eventFlags[i] = data[pos++];
		}
		actorCount = data[pos++];
		for (int i = 0; i < 8; i++) {
			questStates[i] = data[pos++];
		}
		statusValues = new int[6];
		for (int i = 0; i < 6; i++) {
			statusValues[i] = ByteUtil.readShort(data, pos);
			pos += 2;
		}
		chapter = ByteUtil.readShort(data, pos);
		pos += 2;
		for (int i = 0; i < 4; i++) {
			Hero.equipment[i] = data[pos++] & 0xff;
		}
		// Java evaluates arguments left to right, so the mode byte is read before the value byte,
		// as saveGame wrote them.
		Overlay.configure(data[pos++], data[pos++]);
		scriptStart = ByteUtil.readShort(data, pos);
		pos += 2;
		pauseTimer = ByteUtil.readShort(data, pos);
		pos += 2;
		scriptPos = ByteUtil.readShort(data, pos);
		pos += 2;
		hasSave = data[pos] != 0;
		return true;
	}

	/**
	 * Rebuilds actors, companions, references, triggers and CharacterList from the slot's third
	 * record in saveGame's order; each loadState returns the offset after its own bytes. A failed
	 * read leaves the scene as it was.
	 */
	public final void restoreScene(int slot) {
		int pos = 0;
		byte data[];
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("num", true);
			data = store.getRecord(3 + slot * 3);
			store.closeRecordStore();
		} catch (Exception exception) {
			FrameClock.closeStore(store);
			return;
		}
		// Byte 0 is the number of actor slots, and actorRefs gets the same size.
		actors = new Actor[data[0]];
		pos++;
		actorRefs = new Actor[data[0]];
		for (int i = 0; i < actors.length; i++) {
			byte kind;
			// Kind byte: 0 empty, 1 Hero, 2 Monster, 3 Prop, 4 PlayerSprite, 5 Chest; an empty
			// slot has no further bytes.
			if ((kind = data[pos++]) != 0) {
				if (kind == 1) {
					actors[i] = new Hero(false);
				} else if (kind == 2) {
					actors[i] = new Monster(false);
				} else if (kind == 3) {
					actors[i] = new Prop(false);
				} else if (kind == 4) {
					actors[i] = new PlayerSprite();
				} else if (kind == 5) {
					actors[i] = new Chest();
				}
				pos = actors[i].loadState(data, pos);
			}
		}
		// Each companion slot has a non-zero marker before its data, or a single 0 when empty.
		for (int i = 0; i < companions.length; i++) {
			companions[i] = null;
			if (data[pos++] != 0) {
				companions[i] = new PlayerSprite();
				pos = companions[i].loadState(data, pos);
			}
		}
		byte currentIndex;
		// Indexes are stored as signed bytes, so -1 marks none and only slots 0 to 127 can be
		// named.
		if ((currentIndex = data[pos++]) >= 0) {
			currentActor = actors[currentIndex];
		}
		byte playerIndex;
		// A stored player index makes the player the current actor, whatever index was read before
		// it.
		if ((playerIndex = data[pos++]) >= 0) {
			player = (Hero) actors[playerIndex];
			if (currentActor != player) {
				currentActor = player;
			}
		}
		byte enemyIndex;
		if ((enemyIndex = data[pos++]) >= 0) {
			mainEnemy = (Monster) actors[enemyIndex];
		}
		// One reference byte per actor slot, -1 for an empty reference.
		for (int i = 0; i < actors.length; i++) {
			if (data[pos] >= 0) {
				actorRefs[i] = actors[data[pos]];
			}
			pos++;
		}
		triggerCount = data[pos++];
		triggers = new Zone[triggerCount];
		// Each trigger takes 14 bytes: five shorts, a flag byte read as true when positive, then
		// three bytes.
		for (int i = 0; i < triggerCount; i++) {
			triggers[i] = new Zone(ByteUtil.readShort(data, pos), ByteUtil.readShort(data, pos + 2),
					ByteUtil.readShort(data, pos + 4), ByteUtil.readShort(data, pos + 6),
					ByteUtil.readShort(data, pos + 8), data[pos + 10] > 0, data[pos + 11], data[pos + 12],
					data[pos + 13]);
			pos += 14;
		}
		// CharacterList reads the bytes that follow the triggers.
		CharacterList.readState(pos, data);
	}

	public final void focusCurrentActor() {
		screen.centerView(currentActor.x, currentActor.y);
	}

	/**
	 * Writes three records for the slot: record 0 holds the player's stat 0 as a byte, then the
	 * length and bytes of stageTexts[0]; record 1 the progress fields loadGame reads; record 2 the
	 * scene restoreScene reads. dialogText becomes chunk 25 on success or chunk 24 when the store
	 * fails.
	 */
	private boolean saveGame(int slot) {
		byte data[][] = new byte[3][];
		data[0] = new byte[2 + stageTexts[0].length];
		data[0][0] = (byte) player.getStat(0);
		data[0][1] = (byte) stageTexts[0].length;
		System.arraycopy(stageTexts[0], 0, data[0], 2, stageTexts[0].length);
		// FrameClock receives the label data before anything reaches the store.
		FrameClock.writeSlotInfo(data[0][0], stageTexts[0], slot);
		// 16 fixed bytes: actor count 1, chapter 2, equipment 4, overlay 2, three script shorts 6 and
		// hasSave 1.
		data[1] = new byte[16 + questStates.length + 2 * statusValues.length + eventFlags.length];
		// With 8 event bytes, 8 quest bytes and six 2-byte counters the record is 16 + 8 + 12 + 8
		// = 44 bytes.
		int pos = 0;
		for (int i = 0; i < eventFlags.length; i++) {
			data[1][pos++] = eventFlags[i];
		}
		data[1][pos++] = (byte) actorCount;
		for (int i = 0; i < questStates.length; i++) {
			data[1][pos++] = questStates[i];
		}
		for (int i = 0; i < statusValues.length; i++) {
			data[1][pos++] = (byte) (statusValues[i] >> 8);
			data[1][pos++] = (byte) statusValues[i];
		}
		data[1][pos++] = (byte) (chapter >> 8);
		data[1][pos++] = (byte) chapter;
		for (int i = 0; i < 4; i++) {
			data[1][pos++] = (byte) Hero.equipment[i];
		}
		data[1][pos++] = (byte) Overlay.getMode();
		data[1][pos++] = (byte) Overlay.getValue();
		data[1][pos++] = (byte) (scriptStart >> 8);
		data[1][pos++] = (byte) scriptStart;
		data[1][pos++] = (byte) (pauseTimer >> 8);
		data[1][pos++] = (byte) pauseTimer;
		data[1][pos++] = (byte) (scriptPos >> 8);
		data[1][pos++] = (byte) scriptPos;
		// The last write leaves pos on the final index, 43 with the current sizes.
		data[1][pos] = (byte) (hasSave ? 1 : 0);
		// Starts with the count byte and one reference byte per actor slot, then adds each slot's
		// saveSize, or 1 for the 0 written for an empty slot.
		int actorSize = 1 + actors.length;
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] == null) {
				actorSize++;
			} else {
				actorSize += actors[i].saveSize();
			}
		}
		// Companions add one byte per slot on top of each saveSize, or on top of 1 for an empty
		// slot; the 3 index bytes, 14 bytes per trigger and CharacterList's state are added next.
		int size = actorSize + companions.length;
		for (int i = 0; i < companions.length; i++) {
			if (companions[i] == null) {
				size++;
			} else {
				size += companions[i].saveSize();
			}
		}
		data[2] = new byte[size + 3 + CharacterList.stateSize() + triggerCount * 14];
		int out = 0;
		int currentIndex = -1;
		int playerIndex = -1;
		int enemyIndex = -1;
		// The main enemy is matched first, so an actor that is the main enemy is never taken as
		// the current actor or the player; each index keeps its first match.
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null) {
				if (enemyIndex == -1 && actors[i] == mainEnemy) {
					enemyIndex = i;
				} else {
					if (currentIndex == -1 && actors[i] == currentActor) {
						currentIndex = i;
					}
					if (playerIndex == -1 && actors[i] == player) {
						playerIndex = i;
					}
				}
			}
		}
		// From here the bytes must match restoreScene's reads one for one.
		data[2][out++] = (byte) actors.length;
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] == null) {
				data[2][out++] = 0;
			} else {
				out = actors[i].saveState(data[2], out);
			}
		}
		for (int i = 0; i < companions.length; i++) {
			if (companions[i] == null) {
				data[2][out++] = 0;
			} else {
				out = companions[i].saveState(data[2], out);
			}
		}
		data[2][out++] = (byte) currentIndex;
		data[2][out++] = (byte) playerIndex;
		data[2][out++] = (byte) enemyIndex;
		for (int i = 0; i < actors.length; i++) {
			if (actorRefs[i] != null) {
				// A reference is saved as the index in actors of the same object.
				for (int k = 0; k < actors.length; k++) {
					if (actorRefs[i] == actors[k]) {
						data[2][out++] = (byte) k;
						break;
					}
				}
			} else {
				data[2][out++] = -1;
			}
		}
		data[2][out++] = (byte) triggerCount;
		for (int i = 0; i < triggerCount; i++) {
			out = triggers[i].saveState(data[2], out);
		}
		CharacterList.writeState(out, data[2]);
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("num", true);
			// With fewer than (slot + 1) × 3 records the three records are appended; otherwise
			// records slot × 3 + 1 to slot × 3 + 3 are overwritten, records 1, 2 and 3 for slot 0.
			if (store.getNumRecords() < (slot + 1) * data.length) {
				for (int i = 0; i < data.length; i++) {
					store.addRecord(data[i], 0, data[i].length);
				}
			} else {
				for (int i = 0; i < data.length; i++) {
					store.setRecord(slot * data.length + i + 1, data[i], 0, data[i].length);
				}
			}
			store.closeRecordStore();
		} catch (RecordStoreException exception) {
			// On failure the store is closed through FrameClock and the failure text left in
			// dialogText.
			FrameClock.closeStore(store);
			dialogText = ScreenRenderer.dataChunks[24];
			return false;
		}
		dialogText = ScreenRenderer.dataChunks[25];
		return true;
	}

	/**
	 * Creates the two 192-id request sets and loads three images used across the stage; with reset
	 * the six counters and chapter start from zero.
	 */
	public final void initResources(boolean reset) {
		neededResources = new BitFlags(192);
		unloadResources = new BitFlags(192);
		if (reset) {
			statusValues = new int[6];
			chapter = 0;
		}
		spriteSheet = SpriteDraw.loadImage(15, 0);
		hudImage = SpriteDraw.loadImage(1, 0);
		digitFont = SpriteDraw.loadImage(3, 0);
	}

	// two bits per entry
	public static int getQuestState(int index) {
		// index / 4 picks the byte and index % 4 × 2 the shift: entry 5 is bits 2 and 3 of byte 1.
		return questStates[index / 4] >>> index % 4 * 2 & 3;
	}

	/**
	 * OR-ing the two bits in and then subtracting them clears them without a mask before the value
	 * is added. Values above 3 would spill into the next entry; entry 5 with value 2 puts 2 << 2 =
	 * 8 into byte 1.
	 */
	private static void setQuestState(int index, int value) {
		questStates[index / 4] = (byte) ((questStates[index / 4] | 3 << index % 4 * 2) - (3 << index % 4 * 2)
				+ (value << index % 4 * 2));
	}

	// one bit per entry
	private static int getEventFlag(int index) {
		// Entry 10 is bit 2 of byte 1.
		return eventFlags[index / 8] >>> index % 8 & 1;
	}

	/**
	 * A value of 1 sets the bit; any other value clears it.
	 */
	private static void setEventFlag(int index, int value) {
		if (value == 1) {
			eventFlags[index / 8] |= 1 << index % 8;
			return;
		}
		eventFlags[index / 8] &= ~(1 << index % 8);
	}

	/**
	 * Reads /p.dat, which holds 64 sections in id order, each a 28-byte header, a count byte and
	 * count entries of five bytes. Sections whose id is in loadedSet are kept in ascending id
	 * order, so the n-th kept section lands in group n, the same number loadStageData wrote into
	 * sectionTable. Does nothing when the stage has no sections.
	 */
	public final void loadSectionTable() {
		if (sectionTable == null) {
			return;
		}
		try {
			DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/p.dat"));
			int offset = 0;
			int section = 0;
			for (int i = 0; i < 64; i++) {
				if (loadedSet.isSet(i)) {
					data.readFully(sectionBuffer, offset, 28);
					// The first header byte is a resource id the section needs.
					neededResources.set(sectionBuffer[offset] & 0xff);
					offset += 28;
					byte size = data.readByte();
					sectionData[section] = new short[1 + size * 3];
					sectionData[section][0] = size;
					for (int k = 0; k < size; k++) {
						sectionData[section][k * 3 + 1] = data.readShort();
						sectionData[section][k * 3 + 2] = data.readShort();
						sectionData[section][k * 3 + 3] = data.readByte();
						// When the third value is non-negative the second is turned into its
						// position in pageIndex: with pageIndex {12, 40}, a value of 40 becomes 1.
						// A value not found stays as read.
						if (sectionData[section][k * 3 + 3] >= 0) {
							for (int p = 0; p < pageIndex.length; p++) {
								if (sectionData[section][k * 3 + 2] == (pageIndex[p] & 0xff)) {
									sectionData[section][k * 3 + 2] = (short) p;
									break;
								}
							}
						}
					}
					section++;
					// Stops once all worldId+1 section headers are buffered.
					if (offset == sectionBuffer.length) {
						break;
					}
				} else {
					// Skips an unwanted section: 28 header bytes, then five bytes per entry.
					data.skip(28L);
					data.skip(data.readByte() * 5);
				}
			}
			data.close();
			// loadedSet is needed only here and is dropped after the read.
			loadedSet = null;
			System.gc();
		} catch (Exception e) {
			// A read failure is printed and the tables keep whatever was read so far.
			e.printStackTrace();
		}
	}

	/**
	 * Reads /sc/s<chapter>.dat in this order: requested resource ids, section triples, page ids,
	 * map id, music number, three bonus ids, the trial flag, both scripts as int-prefixed blocks,
	 * and the stage texts; then requests the resources each stage needs. A read failure is
	 * swallowed, so a missing file leaves the earlier fields as they were.
	 */
	public final void loadStageData() {
		try {
			DataInputStream data = new DataInputStream(getClass().getResourceAsStream(
					new StringBuffer().append("/sc/s").append(chapter).append(".dat").toString()));
			byte resourceCount = data.readByte();
			for (int i = 0; i < resourceCount; i++) {
				neededResources.set(data.readByte() & 0xff);
			}
			byte sectionCount;
			if ((sectionCount = data.readByte()) > 0) {
				// The middle byte of each triple is filled below with the section's group number
				// rather than its id.
				sectionTable = new byte[sectionCount * 3];
				sectionData = new short[sectionCount][];
				// (id, original index) pairs for sorting, plus one spare pair at the end that
				// holds the pair being inserted.
				int order[] = new int[(sectionCount + 1) * 2];
				for (int i = 0; i < sectionCount; i++) {
					sectionTable[i * 3] = data.readByte();
					order[i * 2] = data.readByte();
					order[i * 2 + 1] = i;
					sectionTable[i * 3 + 2] = data.readByte();
				}
				// insertion sort by section id; the last pair is scratch space
				for (int i = 1; i < sectionCount; i++) {
					order[sectionCount * 2] = order[i * 2];
					order[sectionCount * 2 + 1] = order[i * 2 + 1];
					int j;
					// Only strictly greater ids move, so equal ids keep their file order: ids 7,
					// 3, 7 sort to 3, 7, 7.
					for (j = i; j > 0 && order[(j - 1) * 2] > order[sectionCount * 2]; j--) {
						order[j * 2] = order[(j - 1) * 2];
						order[j * 2 + 1] = order[(j - 1) * 2 + 1];
					}
					if (j != i) {
						order[j * 2] = order[sectionCount * 2];
						order[j * 2 + 1] = order[sectionCount * 2 + 1];
					}
				}
				// Numbers each distinct id in sorted order, using worldId as the counter until the
				// real value is read below. Sorted ids 3, 7, 7 give groups 0, 1, 1, loadedSet {3,
				// 7} and a 56-byte sectionBuffer.
				worldId = 0;
				loadedSet = new BitFlags(64);
				loadedSet.set(order[0]);
				// order[1] is the original index of the smallest id, which is group 0.
				sectionTable[order[1] * 3 + 1] = (byte) worldId;
				for (int i = 1; i < sectionCount; i++) {
					if (order[i * 2] != order[(i - 1) * 2]) {
						loadedSet.set(order[i * 2]);
						worldId++;
					}
					sectionTable[order[i * 2 + 1] * 3 + 1] = (byte) worldId;
				}
				sectionBuffer = new byte[(worldId + 1) * 28];
			}
			byte pageCount;
			if ((pageCount = data.readByte()) > 0) {
				pageIndex = new byte[pageCount];
				// Two spriteData entries per page, filled later by loadItemNames.
				spriteData = new byte[pageCount * 2][];
				data.readFully(pageIndex, 0, pageCount);
			}
			// Read unsigned, so 255 stays 255 for script opcode 15.
			worldId = data.readUnsignedByte();
			// The music path is built from a signed byte: 5 gives /5.mid.
			FrameClock.musicPath = new StringBuffer().append("/").append(data.readByte()).append(".mid").toString();
			effectSetId = data.readByte();
			backgroundId = data.readByte();
			ambientId = data.readByte();
			trialMode = data.readBoolean();
			scriptData = new byte[data.readInt()];
			data.readFully(scriptData);
			scriptCode = new byte[data.readInt()];
			data.readFully(scriptCode);
			int textCount;
			stageTexts = new byte[textCount = data.readUnsignedByte()][];
			for (int i = 0; i < textCount; i++) {
				// Text lengths count two-byte units.
				stageTexts[i] = new byte[data.readShort() * 2];
				data.readFully(stageTexts[i]);
			}
			data.close();
			System.gc();
		} catch (Exception exception) {
		}
		// Equipment resources are requested outside trial mode; 255 in equipment slots 2 and 3
		// means nothing to load.
		if (!trialMode) {
			neededResources.set(59);
			neededResources.set(Hero.equipment[1]);
			if (Hero.equipment[2] < 255) {
				neededResources.set(Hero.equipment[2]);
			}
			if (Hero.equipment[3] < 255) {
				neededResources.set(Hero.equipment[3]);
			}
		}
		neededResources.set(Hero.equipment[0]);
		neededResources.set(106);
		// Requests ids 109 to 118.
		for (int i = 0; i < 10; i++) {
			neededResources.set(109 + i);
		}
	}

	/**
	 * Starts the stage's background, overlay and, when asked, effect set; an id of 0 or below
	 * leaves that part off.
	 */
	public final void applyStageBonus(boolean withEffects) {
		if (withEffects && effectSetId > 0) {
			CharacterList.init(effectSetId);
		}
		if (backgroundId > 0) {
			Background.init(backgroundId);
		}
		if (ambientId > 0) {
			Overlay.init(ambientId);
		}
	}

	/**
	 * Requests both images for present companions and the second image for all four slots, then,
	 * outside trial mode, six fixed ids.
	 */
	public static void requestCompanionResources() {
		for (int i = 0; i < companions.length; i++) {
			if (companions[i] != null) {
				neededResources.set(companionImageIds[i][0]);
				neededResources.set(companionImageIds[i][1]);
			}
		}
		for (int i = 0; i < companions.length; i++) {
			neededResources.set(companionImageIds[i][1]);
		}
		if (trialMode) {
			return;
		}
		neededResources.set(53);
		neededResources.set(52);
		neededResources.set(51);
		neededResources.set(50);
		neededResources.set(64);
		neededResources.set(61);
	}

	/**
	 * Fills spriteData from /gs.dat, whose records hold two bytes, a third byte, then two texts
	 * each prefixed by a short length in two-byte units. pageIndex must rise in unsigned order,
	 * since the scan only moves forward, and the scan stops after the last page. Returns at once
	 * when the stage has no pages.
	 */
	public final void loadItemNames() {
		if (pageIndex == null) {
			return;
		}
		try {
			DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/gs.dat"));
			int total = data.readUnsignedByte();
			int j = 0;
			for (int i = 0; i < total; i++) {
				data.skip(2L);
				if (i == (pageIndex[j] & 0xff)) {
					spriteData[j * 2] = new byte[] { data.readByte() };
					spriteData[j * 2 + 1] = new byte[data.readShort() * 2];
					data.readFully(spriteData[j * 2 + 1]);
					// The second text is skipped.
					data.skip(data.readShort() * 2);
					j++;
					if (j == spriteData.length / 2) {
						break;
					}
				} else {
					// An unwanted record: the third byte and both texts are skipped.
					data.skip(1L);
					data.skip(data.readShort() * 2);
					data.skip(data.readShort() * 2);
				}
			}
			data.close();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The TileMap is made once and reused; each call loads the map for worldId.
	 */
	public final void initScreen() {
		if (screen == null) {
			screen = new TileMap();
		}
		screen.loadMap(worldId);
	}

	public final void resetScreen() {
		screen.clear();
	}

	/**
	 * Needs the TileMap from initScreen; outside trial mode it also loads the damage and counter
	 * digits.
	 */
	public final void loadHudImages() {
		if (!trialMode) {
			damageDigits = SpriteDraw.loadImage(3, 1);
			largeDamageDigits = SpriteDraw.loadImage(3, 2);
			bossDigits = SpriteDraw.loadImage(14, 0);
		}
		statusIcon = SpriteDraw.loadImage(3, 3);
		barIcon = SpriteDraw.loadImage(3, 4);
		// Both bar fields hold the same image.
		barBackground = barIcon;
		screen.loadTiles();
		screen.prepareObjectSprites();
	}

	/**
	 * Starts the main script at offset 0 and turns the trigger script off until an opcode sets a
	 * new entry.
	 */
	public final void startScript() {
		setState(6);
		scriptPos = 0;
		scriptStart = -1;
		pauseTimer = 0;
	}

	/**
	 * A call that keeps the state is ignored, so repeats do not overwrite prevState. Otherwise it
	 * records prevState, prepares what states 15, 104 and 116 draw, and marks the screen dirty so
	 * the dirty-gated draw methods repaint.
	 */
	private void setState(int newState) {
		if (newState == gameState) {
			return;
		}
		prevState = gameState;
		switch (newState) {
			case 15:
			case 104:
				menuRows = new byte[4][][];
				for (int i = 0; i < menuRows.length; i++) {
					menuRows[i] = ScreenRenderer.loadRowsAt(i);
				}
				// Enables each present companion the Hero has unlocked.
				rowCount = player.unlockedCompanions();
				for (int i = 0; i < companions.length; i++) {
					if (companions[i] != null && Hero.isCompanionUnlocked(i)) {
						companions[i].enabled = true;
					}
				}
				break;
			case 116:
				// cursor / 3 is the companion row: cursor 7 is row 2, giving chunk 63 + 2 + 4 =
				// 69.
				descLines = ByteText.splitLines(ScreenRenderer.dataChunks[63 + cursor / 3 + 4], 120);
				break;
			default:
				break;
		}
		gameState = newState;
		ScreenRenderer.dirty = true;
	}

	/**
	 * Drops stage data (images, scripts, texts, tables, actors, triggers and both message rings)
	 * and resets subsystems. The player, companions, flags, counters and chapter stay; resetGame
	 * clears those for a new game. The state is set straight to 6 without touching prevState.
	 */
	public final void releaseStage() {
		if (player != null) {
			player.stopMoving();
			player.attackTimer = 0;
			player.hitTimer = 0;
			player.actionState = 0;
		}
		// A negative first counter is clamped to 0 before it can be saved.
		if (statusValues[0] < 0) {
			statusValues[0] = 0;
		}
		hasSave = false;
		resetFrameSkip();
		CharacterList.reset();
		Background.reset();
		Overlay.reset();
		lastMessage = -1;
		messageTimer = 0;
		hudImage = null;
		spriteSheet = null;
		digitFont = null;
		damageDigits = null;
		largeDamageDigits = null;
		statusIcon = null;
		barBackground = null;
		barIcon = null;
		bossDigits = null;
		SpriteDraw.clear();
		screen.clear();
		scriptData = null;
		scriptCode = null;
		stageTexts = null;
		messageHead = 0;
		messageTail = 0;
		messageShowHead = 0;
		messageShowTail = 0;
		// messageText and messageQueue become null, so initMessageBuffers and a new queue are
		// needed before messages are used again.
		messageText = null;
		messageScrollX = null;
		messageQueue = null;
		dialogText = null;
		neededResources = null;
		unloadResources = null;
		actors = null;
		actorRefs = null;
		triggers = null;
		actorCount = 0;
		sectionTable = null;
		sectionData = null;
		pageIndex = null;
		spriteData = null;
		slotData = null;
		slotTexts = null;
		sectionBuffer = null;
		currentActor = null;
		panTargetX = -1;
		mainEnemy = null;
		activeBoss = null;
		gameState = 6;
	}

	/**
	 * A full reset also clears the player, the companions and both flag tables, so nothing carries
	 * into a new game.
	 */
	public final void resetGame() {
		releaseStage();
		player = null;
		// A new array of the same length empties every companion slot.
		companions = new PlayerSprite[companions.length];
		for (int i = 0; i < questStates.length; i++) {
			questStates[i] = 0;
		}
		for (int i = 0; i < eventFlags.length; i++) {
			eventFlags[i] = 0;
		}
		statusValues = null;
	}

	/**
	 * actorCount acts as the cursor for the next actor to place. Placement stops silently once
	 * every actor slot is used.
	 */
	private static void placeActor(int x, int y, int action, int direction) {
		if (actorCount == actors.length) {
			return;
		}
		actors[actorCount].setPosition(x, y);
		actors[actorCount++].setAction(action, direction);
	}

	/**
	 * Like placeActor, but a set event flag adds one to the direction: direction 2 with the flag
	 * set becomes 3.
	 */
	private static void placeActorFlagged(int x, int y, int action, int direction, int flag) {
		if (actorCount == actors.length) {
			return;
		}
		actors[actorCount].setPosition(x, y);
		if (getEventFlag(flag) == 1) {
			direction++;
		}
		actors[actorCount++].setAction(action, direction);
	}

	/**
	 * Sets the action of the next slot without moving it. The direction is rounded down to a
	 * multiple of 8, so 13 becomes 8; a negative direction only moves the cursor on.
	 */
	private static void setNextActorState(int action, int direction) {
		if (actorCount == actors.length) {
			return;
		}
		if (direction >= 0) {
			actors[actorCount++].setAction(action, direction / 8 * 8);
			return;
		}
		actorCount++;
	}

	// The companion's slot may lie past an empty one (an actor the script left out): the cursor then
	// stays, and the next sortActors counts the companion.
	private static void skipActor() {
		if (actorCount == actors.length || actors[actorCount] == null) {
			return;
		}
		actorCount++;
	}

	/**
	 * Moves live actors (non-null, state below 50) to the front in their existing order, then
	 * sorts them by depth so they draw back to front. actorCount ends up as the live count, and
	 * the loop in saveProgress relies on that.
	 */
	private static void sortActors() {
		int count = 0;
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null && actors[i].state < 50) {
				if (count != i) {
					Actor actor = actors[count];
					actors[count] = actors[i];
					actors[i] = actor;
				}
				count++;
			}
		}
		actorCount = count;
		// insertion sort of visible actors by depth
		for (int i = 1; i < actorCount; i++) {
			Actor actor = actors[i];
			int depth = actor.depth();
			int j;
			// Depth is asked on every comparison; only strictly deeper actors move, so equal
			// depths keep their order.
			for (j = i; j > 0 && actors[j - 1].depth() > depth; j--) {
				actors[j] = actors[j - 1];
			}
			if (j != i) {
				actors[j] = actor;
			}
		}
	}

	/**
	 * slot is an item type from 3 to 8; when equipment slot type - 3 holds an item, its bonuses
	 * are taken back and the player's slot is cleared.
	 */
	private void applySlotEffect(int slot) {
		if (unequipSlot(slot)) {
			player.clearSlot(slot - 3);
		}
	}

	/**
	 * Subtracts every effect of the item in equipment slot slot - 3 from the player's stats and
	 * reports whether the slot held one. An effect (2, 0x01, 0x2C) calls addStat(2, -300).
	 */
	private boolean unequipSlot(int slot) {
		slot -= 3;
		int item;
		if ((item = (itemIdMap[slot] & 0xff) - 1) < 0) {
			return false;
		}
		byte effectCount = itemData[item][4];
		for (int i = 0; i < effectCount; i++) {
			player.addStat(itemData[item][5 + i * 3],
					-((itemData[item][6 + i * 3] & 0xff) << 8) - (itemData[item][7 + i * 3] & 0xff));
		}
		return true;
	}

	/**
	 * Adds each effect's 16-bit amount to its stat. For type 5 it also reads the extra block, n
	 * being the effect count: the byte at 6 + 3n sets equipment 0, the byte at 7 + 3n minus one
	 * sets equipment 1, and the skill list follows the count at 9 + 3n. Equipment 3 becomes 255
	 * unless the first skill is 6.
	 */
	private void applyItemEffect(int item, int type) {
		byte effectCount = itemData[item][4];
		for (int i = 0; i < effectCount; i++) {
			player.addStat(itemData[item][5 + i * 3],
					((itemData[item][6 + i * 3] & 0xff) << 8) + (itemData[item][7 + i * 3] & 0xff));
		}
		if (type == 5) {
			Hero.equipment[0] = itemData[item][6 + effectCount * 3] & 0xff;
			Hero.equipment[1] = (itemData[item][7 + effectCount * 3] & 0xff) - 1;
			player.skillCount = itemData[item][9 + effectCount * 3];
			for (int k = 0; k < player.skillCount; k++) {
				player.skillIds[k] = itemData[item][10 + effectCount * 3 + k];
			}
			if (player.skillIds[0] == 6) {
				return;
			}
			Hero.equipment[3] = 255;
		}
	}

	/**
	 * The byte after the effects times 100: a byte of 12 costs 1200, and 0 means no upgrade, as
	 * the callers test.
	 */
	private int upgradePrice(int item) {
		byte effectCount = itemData[item][4];
		return (itemData[item][5 + effectCount * 3] & 0xff) * 100;
	}

	/**
	 * Raising the stored id by one makes the slot hold the next item id.
	 */
	private static void upgradeEquippedItem(int slot) {
		player.equipSlots[slot]++;
	}

	private static void upgradeBagItem(int slot) {
		player.itemIds[slot]++;
	}

	private void equipItem(int item, int type, int index) {
		player.equip(index, type);
		applyItemEffect(item, type);
	}

	/**
	 * Cursor positions 0 to 5 are equipment cells, so cursor - 6 is the bag position.
	 */
	private void useItem(int quantity) {
		player.removeItemAt(cursor - 6, quantity);
	}

	private void sellItem(int quantity) {
		player.money += sellPrice(quantity);
		player.removeItemAt(cursor - 6, quantity);
	}

	/**
	 * Each unit sells for a tenth of the price in itemData bytes 0-1, rounded down: price 250 and
	 * 3 units give 3 × 25 = 75.
	 */
	private int sellPrice(int quantity) {
		int item = itemIndexMap[cursor - 6] & 0xff;
		return quantity * (ByteUtil.readShort(itemData[item], 0) / 10);
	}

	/**
	 * Rebuilds the item tables after the bag changed and keeps cursor and scroll in range. With 13
	 * bag items menuCount is 19, and (19 - 7) / 6 × 6 = 12 is the last row's first position; a
	 * scroll of 12 steps back to 6.
	 */
	private void refreshItems(int state) {
		itemData = null;
		itemTexts = null;
		itemIdMap = null;
		itemIndexMap = null;
		buildItemTables(true);
		menuCount = player.itemTypeCount + 6;
		if (menuCount > 12 && (menuCount - 7) / 6 * 6 == scrollOffset) {
			scrollOffset -= 6;
		}
		if (cursor >= menuCount) {
			cursor = menuCount - 1;
		}
		setState(state);
	}

	/**
	 * Opens the count dialog at 1 unit. With more than one unit allowed the cursor starts on
	 * selection, otherwise on confirm. The buy dialogs pass the unit price as total, so limit
	 * starts as the price of one unit.
	 */
	private void openAmountDialog(int total, int selection) {
		amountLabels = new byte[][] { ScreenRenderer.dataChunks[26], ScreenRenderer.dataChunks[27],
				ScreenRenderer.dataChunks[0] };
		itemCount = 1;
		this.limit = total;
		if (total > 1) {
			amountCursor = selection;
			return;
		}
		amountCursor = 1;
	}

	// In the buy dialogs the count stops where the bag's stack of the shop row's item is full, so no
	// unit is paid for and lost.
	private boolean stackHasRoom() {
		int id = slotData[cursor * 4] & 0xff;
		// With 8 held, 1 chosen and a stack size of 10, 8 + 1 < 10 allows raising the count to 2.
		return player.countOf(id) + itemCount < player.maxStack(id);
	}

	private static boolean isLeftSoftKey(int key) {
		if (key == 9) {
			return true;
		}
		return false;
	}

	private static boolean isRightSoftKey(int key) {
		if (key == 10) {
			return true;
		}
		return false;
	}

	/**
	 * Routes a key by gameState. Returns -1 when a menu used the key, and the key itself when play
	 * or a dialog page lets it through to the caller; key 4 in trial mode interacts and returns 4.
	 * Menus move by setState or, for message and confirm states, by direct assignment that leaves
	 * prevState alone.
	 */
	public final int handleKey(int key) {
		switch (gameState) {
			case 1: {
				// Key 9 opens the system menu only while the player is idle.
				if (isLeftSoftKey(key)) {
					if (player.state == 0) {
						setState(33);
						cursor = 0;
						player.inputDirection = -1;
					}
					return -1;
				}
				if (isRightSoftKey(key)) {
					// Key 10 opens the main menu only when the player is idle, has no attack
					// cooldown and movingState is negative. Outside trial mode the request set is
					// cut to equipment slots 2 and 3 and the unload set emptied, which the
					// releaseResource calls read when the menu closes.
					if (player.state == 0 && player.attackCooldown == 0 && player.movingState < 0) {
						player.inputDirection = -1;
						if (!trialMode) {
							neededResources.clearAll();
							if (Hero.equipment[2] < 255) {
								neededResources.set(Hero.equipment[2]);
							}
							if (Hero.equipment[3] < 255) {
								neededResources.set(Hero.equipment[3]);
							}
							unloadResources.clearAll();
						}
						cursor = 0;
						setState(13);
					}
					return -1;
				}
				int dir;
				// Keys 1, 3, 5 and 7 set directions 3, 0, 2 and 1; keys 0, 2, 6, 8, 12 and 13 use
				// quick slots 0 to 5; other keys clear the direction.
				switch (key) {
					case 0:
						playEffect(0);
						return -1;
					case 1:
						dir = 3;
						break;
					case 2:
						playEffect(1);
						return -1;
					case 3:
						dir = 0;
						break;
					case 4:
						// Outside trial mode key 4 attacks; in trial mode it interacts and returns
						// 4, the value the trigger script's opcode 4 waits for in
						// FrameClock.pendingAction.
						if (!trialMode) {
							if (player.state == 0) {
								player.attack();
							}
							dir = -1;
							break;
						}
						player.interact();
						return 4;
					case 5:
						dir = 2;
						break;
					case 6:
						playEffect(2);
						return -1;
					case 7:
						dir = 1;
						break;
					case 8:
						playEffect(3);
						return -1;
					case 11:
						return -1;
					case 12:
						playEffect(4);
						return -1;
					case 13:
						playEffect(5);
						return -1;
					default:
						dir = -1;
						break;
				}
				player.inputDirection = dir;
				break;
			}
			// Revive prompt: yes revives into play when possible, otherwise asks in state 102; no
			// starts the death animation in state 4.
			case 3:
				if (FrameClock.isYes(key)) {
					if (player.canRevive()) {
						gameState = 1;
					} else {
						setState(102);
					}
				} else if (FrameClock.isNo(key)) {
					player.state = 50;
					player.playAnimation(3 * player.direction + 7);
					player.visible = false;
					gameState = 4;
				}
				return -1;
			// Dialog pages show two lines; key 4 turns the page and returns to play after the
			// last.
			case 7:
				if (key == 4) {
					if (cursor + 2 >= menuCount) {
						setState(1);
						menuTexts = null;
					} else {
						cursor += 2;
						ScreenRenderer.dirty = true;
					}
					return -1;
				}
				break;
			// Quest log of 30 entries with six visible rows; scrollOffset follows the cursor and
			// the description is rebuilt on each move.
			case 9:
				if (FrameClock.isBack(key)) {
					setState(13);
					cursor = 3;
					menuTexts = null;
					descLines = null;
				} else if (key == 7) {
					if (cursor < 29) {
						cursor++;
					}
					if (cursor > scrollOffset + 5) {
						scrollOffset++;
					}
					descLines = ByteText.wrapLines(ByteText.concat(ScreenRenderer.dataChunks[37],
							menuTexts[cursor * 2 + 1], 0, menuTexts[cursor * 2 + 1].length), 144);
					ScreenRenderer.dirty = true;
				} else if (key == 1) {
					if (cursor > 0) {
						cursor--;
					}
					if (cursor < scrollOffset) {
						scrollOffset--;
					}
					descLines = ByteText.wrapLines(ByteText.concat(ScreenRenderer.dataChunks[37],
							menuTexts[cursor * 2 + 1], 0, menuTexts[cursor * 2 + 1].length), 144);
					ScreenRenderer.dirty = true;
				}
				return -1;
			case 13:
				if (key == 1) {
					// Five entries that wrap: (cursor + 4) % 5 moves back, so 0 goes to 4.
					cursor = (cursor + 5 - 1) % 5;
					ScreenRenderer.dirty = true;
				} else if (key == 7) {
					cursor = (cursor + 1) % 5;
					ScreenRenderer.dirty = true;
				} else if (FrameClock.isConfirm(key)) {
					// Entry 0 opens status (14), 1 items (17), 2 companions (15), 3 the quest log
					// (9), 4 the shop (89).
					if (cursor == 0) {
						portrait = SpriteDraw.loadImage(19, 0);
						// Equals max(0, active companion - 1): companion 2 gives 1, no companion
						// (-1) gives 0.
						cursor = Math.max(0, player.activeCompanion() - 1 < 0 ? -1 : player.activeCompanion() - 1);
						if (player.activeCompanion() >= 0 && companions[player.activeCompanion()] != null
								&& companions[player.activeCompanion()].selected) {
							descLines = ByteText.splitLines(ScreenRenderer.dataChunks[67 + player.activeCompanion()],
									120);
						}
						menuCount = 4;
						setState(14);
					} else if (cursor == 2) {
						cursor = 0;
						setState(15);
					} else {
						if (cursor == 3) {
							loadTextTable();
							// Opens at the first quest in state 1 or 2, else entry 29; the scroll
							// is capped at 24 so six rows stay inside 30.
							cursor = 29;
							for (int i = 0; i < 30; i++) {
								if (getQuestState(i) == 1 || getQuestState(i) == 2) {
									cursor = i;
									break;
								}
							}
							scrollOffset = Math.min(cursor, 24);
							descLines = ByteText.wrapLines(ByteText.concat(ScreenRenderer.dataChunks[37],
									menuTexts[cursor * 2 + 1], 0, menuTexts[cursor * 2 + 1].length), 144);
							setState(9);
							return -1;
						}
						if (cursor == 1) {
							buildItemTables(true);
							equipSlotImage = SpriteDraw.loadImage(20, 0);
							cursor = 0;
							scrollOffset = 0;
							// Six equipment positions come before the bag entries.
							menuCount = player.itemTypeCount + 6;
							setState(17);
						} else if (cursor == 4) {
							// Shop records take 4 bytes: the item id, then 3 bytes filled by
							// loadShopItems (a 16-bit price, then an icon index).
							slotData = new byte[shopItemIds.length * 4];
							for (int i = 0; i < shopItemIds.length; i++) {
								slotData[i * 4] = shopItemIds[i];
							}
							slotTexts = new byte[shopItemIds.length * 2][];
							loadShopItems();
							cursor = 0;
							scrollOffset = 0;
							menuCount = slotTexts.length / 2;
							setState(89);
						}
					}
				} else if (FrameClock.isClose(key)) {
					// Closing the menu releases equipment resources and resumes play.
					saveProgress();
					setState(1);
				}
				return -1;
			case 14:
				if (FrameClock.isBack(key)) {
					setState(13);
					cursor = 0;
					descLines = null;
				}
				return -1;
			// Companion grid of rowCount + 1 rows with three columns; moves wrap over all cells.
			// With rowCount 1 there are 6 cells, and key 1 from cell 0 lands on (0 + 6 - 3) % 6 =
			// 3.
			case 15:
				if (rowCount == -1) {
					cursor = -1;
				}
				if (FrameClock.isBack(key)) {
					setState(13);
					menuRows = null;
					cursor = 2;
				} else if (cursor >= 0) {
					if (key == 3) {
						cursor = (cursor + (rowCount + 1) * 3 - 1) % ((rowCount + 1) * 3);
						ScreenRenderer.dirty = true;
					} else if (key == 5) {
						cursor = (cursor + 1) % ((rowCount + 1) * 3);
						ScreenRenderer.dirty = true;
					} else if (key == 1) {
						cursor = (cursor + (rowCount + 1) * 3 - 3) % ((rowCount + 1) * 3);
						ScreenRenderer.dirty = true;
					} else if (key == 7) {
						cursor = (cursor + 3) % ((rowCount + 1) * 3);
						ScreenRenderer.dirty = true;
					} else if (FrameClock.isConfirm(key)) {
						// Column 0 shows the description, column 1 summons or deselects, column 2
						// upgrades.
						if (cursor % 3 == 0) {
							descLines = ByteText.splitLines(ScreenRenderer.dataChunks[63 + cursor / 3 + 4], 120);
							setState(116);
						} else if (cursor % 3 == 1) {
							if (!companions[cursor / 3].enabled) {
								// A disabled companion leads to state 117 plus its row.
								setState(117 + cursor / 3);
								ScreenRenderer.dirty = true;
							} else if (!companions[cursor / 3].selected) {
								player.summonCompanion(cursor / 3);
								ScreenRenderer.dirty = true;
							} else {
								// The companion is selected at this point, so the toggle clears
								// the selection.
								companions[cursor / 3].selected = !companions[cursor / 3].selected;
								Overlay.configure(0, -1);
								ScreenRenderer.dirty = true;
							}
						} else if (companions[cursor / 3].enabled) {
							// Levels up to 2 go to the upgrade confirmation; higher levels do
							// nothing.
							if (player.companionLevel(cursor / 3) <= 2) {
								setState(125);
							}
						} else {
							// For a disabled companion the alert text depends on its level.
							if (player.companionLevel(cursor / 3) > 2) {
								dialogText = ScreenRenderer.dataChunks[107];
							} else {
								dialogText = ScreenRenderer.dataChunks[35];
							}
							gameState = 94;
						}
					}
				}
				return -1;
			// Item screen: cursor 0 to 5 are equipment cells in two columns, 6 and up bag cells in
			// rows of 6 with two rows shown.
			case 17:
				if (FrameClock.isBack(key)) {
					itemData = null;
					itemTexts = null;
					itemIdMap = null;
					itemIndexMap = null;
					setState(13);
					cursor = 1;
				} else if (key == 3) {
					if (cursor > 0) {
						cursor--;
						if ((cursor - 6) / 6 < scrollOffset / 6 && scrollOffset > 0) {
							scrollOffset -= 6;
						}
						ScreenRenderer.dirty = true;
					}
				} else if (key == 5) {
					if (cursor < menuCount - 1) {
						cursor++;
						if ((cursor - 6) / 6 > scrollOffset / 6 + 1) {
							scrollOffset += 6;
						}
						ScreenRenderer.dirty = true;
					}
				} else if (key == 7) {
					// Key 7 moves down a row: equipment cells by 2, the last equipment row to the
					// first bag cell, bag cells by 6 capped at the last item.
					if (cursor < 4) {
						cursor += 2;
					} else if (cursor < 6) {
						if (menuCount > 6) {
							cursor = 6;
						}
					} else if (cursor < (menuCount - 7) / 6 * 6 + 6) {
						cursor = Math.min(menuCount - 1, cursor + 6);
						if ((cursor - 6) / 6 > scrollOffset / 6 + 1) {
							scrollOffset += 6;
						}
					}
					ScreenRenderer.dirty = true;
				} else if (key == 1) {
					// Key 1 moves up a row: bag rows by 6, the first bag row to cell 5, equipment
					// rows by 2.
					if (cursor >= 12) {
						cursor -= 6;
						if ((cursor - 6) / 6 < scrollOffset / 6) {
							scrollOffset -= 6;
						}
					} else if (cursor > 5) {
						cursor = 5;
					} else if (cursor > 1) {
						cursor -= 2;
					}
					ScreenRenderer.dirty = true;
				} else if (FrameClock.isConfirm(key)) {
					subCursor = 0;
					// A bag item's submenu depends on its type in itemData byte 2; type 1 has
					// none. The last entry, chunk 0, cancels, as state 19 treats subCursor ==
					// subCount - 1.
					if (cursor > 5) {
						int item = itemIndexMap[cursor - 6] & 0xff;
						switch (itemData[item][2]) {
							case 0:
								subCount = 3;
								subMenu = new byte[][] { ScreenRenderer.dataChunks[33], ScreenRenderer.dataChunks[29],
										ScreenRenderer.dataChunks[0] };
								break;
							case 1:
								return -1;
							case 2:
								subCount = 2;
								subMenu = new byte[][] { ScreenRenderer.dataChunks[29], ScreenRenderer.dataChunks[0] };
								break;
							case 3:
							case 4:
							case 6:
							case 7:
							case 8:
								subCount = 3;
								subMenu = new byte[][] { ScreenRenderer.dataChunks[33], ScreenRenderer.dataChunks[29],
										ScreenRenderer.dataChunks[0] };
								break;
							case 5:
								// A type-5 item the player can learn gets four entries; otherwise
								// a single chunk-113 entry and cancel.
								if (player.canLearn(cursor - 6)) {
									subCount = 4;
									subMenu = new byte[][] { ScreenRenderer.dataChunks[30],
											ScreenRenderer.dataChunks[33], ScreenRenderer.dataChunks[29],
											ScreenRenderer.dataChunks[0] };
									break;
								}
								subCount = 2;
								subMenu = new byte[][] { ScreenRenderer.dataChunks[113], ScreenRenderer.dataChunks[0] };
								break;
							case 9:
								subCount = 2;
								subMenu = new byte[][] { ScreenRenderer.dataChunks[29], ScreenRenderer.dataChunks[0] };
								break;
							default:
								break;
						}
						setState(19);
					} else {
						// An occupied equipment cell gets a two-entry menu: cell 2 offers the
						// upgrade handled in state 24, the others unequipping.
						if ((itemIdMap[cursor] & 0xff) - 1 >= 0) {
							if (cursor == 2) {
								subCount = 2;
								subMenu = new byte[][] { ScreenRenderer.dataChunks[30], ScreenRenderer.dataChunks[0] };
							} else {
								subCount = 2;
								subMenu = new byte[][] { ScreenRenderer.dataChunks[28], ScreenRenderer.dataChunks[0] };
							}
							setState(24);
						}
					}
				}
				return -1;
			// Acts on the bag item under the cursor with the submenu chosen in state 17.
			case 19:
				if (key == 1) {
					subCursor = (subCursor + subCount - 1) % subCount;
				} else if (key == 7) {
					subCursor = (subCursor + 1) % subCount;
				} else if (FrameClock.isBack(key)) {
					setState(17);
					subMenu = null;
				} else if (FrameClock.isConfirm(key)) {
					if (subCursor == subCount - 1) {
						setState(17);
						subMenu = null;
					} else {
						int item = itemIndexMap[cursor - 6] & 0xff;
						switch (itemData[item][2]) {
							case 0:
								// Type 0, first entry: each effect applies once; stat 1 heals HP
								// and stat 13 MP with a shown gain, others go to addStat; then one
								// unit is used. The second entry opens the sell dialog.
								if (subCursor == 0) {
									for (int i = 0; i < itemData[item][4]; i++) {
										byte stat;
										if ((stat = itemData[item][5 + i * 3]) == 1) {
											int amount = ((itemData[item][6 + i * 3] & 0xff) << 8)
													+ (itemData[item][7 + i * 3] & 0xff);
											player.healHp(amount);
											player.showHpGain(amount);
										} else if (stat == 13) {
											int amount = ((itemData[item][6 + i * 3] & 0xff) << 8)
													+ (itemData[item][7 + i * 3] & 0xff);
											player.healMp(amount);
											player.showMpGain(amount);
										} else {
											player.addStat(stat, ((itemData[item][6 + i * 3] & 0xff) << 8)
													+ (itemData[item][7 + i * 3] & 0xff));
										}
									}
									useItem(1);
									refreshItems(17);
									break;
								}
								openAmountDialog(player.itemCounts[cursor - 6] & 0xff, 0);
								setState(21);
								break;
							case 2:
								openAmountDialog(player.itemCounts[cursor - 6] & 0xff, 0);
								setState(21);
								break;
							case 3:
							case 4:
							case 6:
							case 7:
							case 8:
								// Equipping first takes back the bonuses of whatever sits in that
								// type's slot, then equips and applies the new item.
								if (subCursor == 0) {
									applySlotEffect(itemData[itemIndexMap[cursor - 6] & 0xff][2]);
									equipItem(itemIndexMap[cursor - 6] & 0xff,
											itemData[itemIndexMap[cursor - 6] & 0xff][2], cursor - 6);
									refreshItems(17);
									break;
								}
								openAmountDialog(player.itemCounts[cursor - 6] & 0xff, 0);
								setState(21);
								break;
							case 5:
								// Two entries mean the player could not learn this item;
								// learnState's result picks info state 59, 60 or 61.
								if (subCount == 2) {
									int learnState;
									if ((learnState = player.learnState(cursor - 6)) == 89) {
										gameState = 59;
										break;
									}
									if (learnState == 96) {
										gameState = 60;
										break;
									}
									if (learnState == 104) {
										gameState = 61;
									}
									break;
								}
								// With four entries: 0 upgrades for money, 1 equips, 2 sells, 3
								// cancels.
								if (subCursor == 0) {
									int price;
									if ((price = upgradePrice(item)) <= 0) {
										dialogText = ScreenRenderer.dataChunks[36];
										setState(23);
										break;
									}
									if (price > player.money) {
										setState(100);
										break;
									}
									player.money -= price;
									upgradeBagItem(cursor - 6);
									refreshItems(17);
									break;
								}
								if (subCursor == 1) {
									applySlotEffect(itemData[itemIndexMap[cursor - 6] & 0xff][2]);
									equipItem(itemIndexMap[cursor - 6] & 0xff,
											itemData[itemIndexMap[cursor - 6] & 0xff][2], cursor - 6);
									refreshItems(17);
									break;
								}
								openAmountDialog(player.itemCounts[cursor - 6] & 0xff, 0);
								setState(21);
								break;
							case 9:
								openAmountDialog(player.itemCounts[cursor - 6] & 0xff, 0);
								setState(21);
								break;
							default:
								break;
						}
					}
				}
				return -1;
			// Sell dialog. With a limit of 1 the cursor alternates between rows 1 and 2; otherwise
			// it cycles all three.
			case 21:
				if (key == 7) {
					if (limit == 1) {
						amountCursor = amountCursor % 2 + 1;
					} else {
						amountCursor = (amountCursor + 1) % 3;
					}
				} else if (key == 1) {
					if (limit == 1) {
						amountCursor = amountCursor % 2 + 1;
					} else {
						amountCursor = (amountCursor + 2) % 3;
					}
				} else if (key == 3) {
					if (amountCursor == 0 && itemCount > 1) {
						itemCount--;
					}
				} else if (key == 5) {
					if (amountCursor == 0 && itemCount < limit) {
						itemCount++;
					}
				} else if (FrameClock.isBack(key)) {
					setState(19);
					amountLabels = null;
				} else if (FrameClock.isConfirm(key)) {
					// Confirm on row 1 sells; on row 0 nothing happens.
					if (amountCursor == 1) {
						sellItem(itemCount);
						refreshItems(17);
					} else if (amountCursor == 2) {
						setState(19);
						amountLabels = null;
					}
				}
				return -1;
			case 23:
				if (key != -1) {
					setState(17);
					dialogText = null;
				}
				return -1;
			// Equipment cell actions: cell 2 upgrades, the others unequip.
			case 24:
				if (key == 1) {
					subCursor = (subCursor + subCount - 1) % subCount;
				} else if (key == 7) {
					subCursor = (subCursor + 1) % subCount;
				} else if (FrameClock.isBack(key)) {
					setState(17);
					subMenu = null;
				} else if (FrameClock.isConfirm(key)) {
					if (subCursor == subCount - 1) {
						setState(17);
						subMenu = null;
					} else if (cursor == 2) {
						int price;
						if ((price = upgradePrice((itemIdMap[cursor] & 0xff) - 1)) <= 0) {
							dialogText = ScreenRenderer.dataChunks[36];
							setState(23);
						} else if (price > player.money) {
							gameState = 98;
						} else {
							// Pays, takes back the old item's bonuses, raises the slot's id,
							// rebuilds the tables so itemIdMap points at the new id, and only then
							// applies the new item's bonuses as type 5.
							player.money -= price;
							unequipSlot(cursor + 3);
							upgradeEquippedItem(cursor);
							refreshItems(17);
							applyItemEffect((itemIdMap[cursor] & 0xff) - 1, 5);
							ScreenRenderer.dirty = true;
						}
					} else {
						applySlotEffect(cursor + 3);
						refreshItems(17);
					}
				}
				return -1;
			// System menu of five wrapping entries.
			case 33:
				if (key == 1) {
					cursor = (cursor + 5 - 1) % 5;
					ScreenRenderer.dirty = true;
				} else if (key == 7) {
					cursor = (cursor + 1) % 5;
					ScreenRenderer.dirty = true;
				} else if (FrameClock.isClose(key)) {
					setState(1);
				} else if (FrameClock.isConfirm(key)) {
					switch (cursor) {
						case 0:
							amountCursor = 0;
							// The third entry is the title drawSubMenu shows above the two
							// options.
							subMenu = new byte[][] { ScreenRenderer.dataChunks[13], ScreenRenderer.dataChunks[14],
									ScreenRenderer.dataChunks[31] };
							subCount = 2;
							subCursor = 0;
							setState(40);
							break;
						case 1:
							setState(56);
							break;
						case 2:
							setState(63);
							break;
						case 3:
							setState(34);
							break;
						case 4:
							subMenu = new byte[][] { ScreenRenderer.dataChunks[13], ScreenRenderer.dataChunks[14],
									ScreenRenderer.dataChunks[32] };
							subCount = 2;
							// Starts on the second option, which goes back; the first moves on to
							// state 36.
							subCursor = 1;
							setState(35);
							break;
						default:
							break;
					}
				}
				return -1;
			case 35:
				if (key == 1) {
					subCursor = (subCursor + subCount - 1) % subCount;
				} else if (key == 7) {
					subCursor = (subCursor + 1) % subCount;
				} else if (FrameClock.isConfirm(key)) {
					subMenu = null;
					if (subCursor == 1) {
						setState(33);
					} else {
						setState(36);
					}
				} else if (FrameClock.isBack(key)) {
					subMenu = null;
					setState(33);
				}
				return -1;
			case 38:
				if (key != -1) {
					setState(33);
					dialogText = null;
				}
				return -1;
			case 40:
				if (key == 1) {
					subCursor = (subCursor + subCount - 1) % subCount;
				} else if (key == 7) {
					subCursor = (subCursor + 1) % subCount;
				} else if (FrameClock.isConfirm(key)) {
					subMenu = null;
					// Option 1 cancels; option 0 saves to FrameClock.saveSlot and shows the result
					// text in state 38.
					if (subCursor == 1) {
						setState(33);
					} else {
						saveGame(FrameClock.saveSlot);
						setState(38);
					}
				} else if (FrameClock.isBack(key)) {
					subMenu = null;
					setState(33);
				}
				return -1;
			// Script dialog: like state 7, but returns to the script after the last page.
			case 41:
				if (key == 4) {
					if (cursor + 2 >= menuCount) {
						setState(6);
						menuTexts = null;
					} else {
						cursor += 2;
						ScreenRenderer.dirty = true;
					}
				}
				return -1;
			// Offer set up by script opcode 21: option 0 opens the shop grid, option 1 or back
			// drops the shop tables and resumes play.
			case 42:
				if (key == 1) {
					subCursor = (subCursor + subCount - 1) % subCount;
				} else if (key == 7) {
					subCursor = (subCursor + 1) % subCount;
				} else if (FrameClock.isBack(key)) {
					subMenu = null;
					slotData = null;
					slotTexts = null;
					gameState = 1;
				} else if (FrameClock.isConfirm(key)) {
					if (subCursor == 0) {
						cursor = 0;
						scrollOffset = 0;
						menuCount = slotTexts.length / 2;
						setState(43);
					} else if (subCursor == 1) {
						subMenu = null;
						slotData = null;
						slotTexts = null;
						gameState = 1;
					}
				}
				return -1;
			// Shop grid with rows of 6; key 7 moves down while not on the last row, which starts
			// at (menuCount - 1) / 6 × 6, 12 for 14 items.
			case 43:
				if (key == 1) {
					if (cursor > 5) {
						cursor -= 6;
						ScreenRenderer.dirty = true;
					}
				} else if (key == 7) {
					if (cursor < (menuCount - 1) / 6 * 6) {
						cursor = Math.min(menuCount - 1, cursor + 6);
						ScreenRenderer.dirty = true;
					}
				} else if (key == 3) {
					if (cursor > 0) {
						cursor--;
						ScreenRenderer.dirty = true;
					}
				} else if (key == 5) {
					if (cursor < menuCount - 1) {
						cursor++;
						ScreenRenderer.dirty = true;
					}
				} else if (FrameClock.isConfirm(key)) {
					// A full stack shows an alert; otherwise the dialog opens with the unit price
					// as starting total, type-5 items starting on confirm.
					if (player.isItemFull(slotData[cursor * 4] & 0xff)) {
						setState(87);
					} else {
						openAmountDialog(ByteUtil.readShort(slotData, cursor * 4 + 1) & 0xffff,
								player.isItemType(slotData[cursor * 4] & 0xff, 5) ? 1 : 0);
						setState(44);
					}
				} else if (FrameClock.isBack(key)) {
					gameState = 42;
				}
				return -1;
			// Buy dialog: each change of the count adds or removes one unit price from limit, so
			// at price 30 three units total 90.
			case 44:
				if (key == 3) {
					if (amountCursor == 0 && itemCount > 1) {
						itemCount--;
						limit -= ByteUtil.readShort(slotData, cursor * 4 + 1) & 0xffff;
					}
				} else if (amountCursor == 0 && key == 5 && stackHasRoom()) {
					itemCount++;
					limit += ByteUtil.readShort(slotData, cursor * 4 + 1) & 0xffff;
				} else if (key == 1) {
					// Type-5 items skip the count row, so they are bought one at a time.
					if (player.isItemType(slotData[cursor * 4] & 0xff, 5)) {
						amountCursor = amountCursor % 2 + 1;
					} else {
						amountCursor = (amountCursor + 2) % 3;
					}
				} else if (key == 7) {
					if (player.isItemType(slotData[cursor * 4] & 0xff, 5)) {
						amountCursor = amountCursor % 2 + 1;
					} else {
						amountCursor = (amountCursor + 1) % 3;
					}
				} else if (FrameClock.isBack(key)) {
					amountLabels = null;
					setState(43);
				} else if (FrameClock.isConfirm(key)) {
					if (amountCursor == 1) {
						// Too little money asks in state 46; otherwise the item is added and the
						// total paid.
						if (limit > player.money) {
							setState(46);
						} else {
							player.addItem(slotData[cursor * 4] & 0xff, itemCount);
							player.money -= limit;
							amountLabels = null;
							setState(43);
						}
					} else if (amountCursor == 2) {
						amountLabels = null;
						setState(43);
					}
				}
				return -1;
			// Key 10 returns to the dialog; key 9 goes straight to state 71.
			case 46:
				if (key == 10) {
					setState(44);
				} else if (key == 9) {
					gameState = 71;
				}
				return -1;
			// Text panel from script opcode 23. Kinds 0, 5 and 6 show 4 lines and the others 5, as
			// in paint, and key 7 scrolls while lines remain below.
			case 64:
				if (key == 1) {
					if (cursor > 0) {
						cursor--;
						ScreenRenderer.dirty = true;
					}
				} else if (key == 7) {
					if (cursor + (pageKind != 0 && pageKind != 6 && pageKind != 5 ? 5 : 4) < menuCount) {
						cursor++;
						ScreenRenderer.dirty = true;
					}
				} else if (key == 4) {
					if (pageKind == 1) {
						setState(6);
						menuTexts = null;
					} else if (pageKind == 2) {
						setState(1);
						menuTexts = null;
					} else if (pageKind == 0) {
						setState(1);
						menuTexts = null;
					} else if (pageKind == 6) {
						setState(6);
						menuTexts = null;
					}
				} else if (key == 9) {
					if (pageKind == 5) {
						setState(6);
						menuTexts = null;
						choice = 0;
					}
				} else if (key == 10 && pageKind == 5) {
					setState(6);
					menuTexts = null;
					choice = 1;
				}
				return -1;
			case 87:
				if (key != -1) {
					setState(43);
				}
				return -1;
			// Main-menu shop; scrollOffset takes only 0 or 6: passing cursor 23 shows the list
			// from its second row, going below 12 from its first.
			case 89:
				if (key == 1) {
					if (cursor > 5) {
						cursor -= 6;
						if (cursor < 12) {
							scrollOffset = 0;
						}
						ScreenRenderer.dirty = true;
					}
				} else if (key == 7) {
					if (cursor < (menuCount - 1) / 6 * 6) {
						cursor = Math.min(menuCount - 1, cursor + 6);
						if (cursor > 23) {
							scrollOffset = 6;
						}
						ScreenRenderer.dirty = true;
					}
				} else if (key == 3) {
					if (cursor > 0) {
						cursor--;
						if (cursor < 12) {
							scrollOffset = 0;
						}
						ScreenRenderer.dirty = true;
					}
				} else if (key == 5) {
					if (cursor < menuCount - 1) {
						cursor++;
						if (cursor > 23) {
							scrollOffset = 6;
						}
						ScreenRenderer.dirty = true;
					}
				} else if (FrameClock.isConfirm(key)) {
					if (player.isItemFull(slotData[cursor * 4] & 0xff)) {
						setState(90);
					} else {
						openAmountDialog(ByteUtil.readShort(slotData, cursor * 4 + 1) & 0xffff,
								player.isItemType(slotData[cursor * 4] & 0xff, 5) ? 1 : 0);
						setState(91);
					}
				} else if (FrameClock.isBack(key)) {
					slotTexts = null;
					slotData = null;
					setState(13);
					cursor = 4;
				}
				return -1;
			case 90:
				if (key != -1) {
					setState(89);
				}
				return -1;
			// Same buy dialog as state 44, returning to the main-menu shop.
			case 91:
				if (key == 3) {
					if (amountCursor == 0 && itemCount > 1) {
						itemCount--;
						limit -= ByteUtil.readShort(slotData, cursor * 4 + 1) & 0xffff;
					}
				} else if (amountCursor == 0 && key == 5 && stackHasRoom()) {
					itemCount++;
					limit += ByteUtil.readShort(slotData, cursor * 4 + 1) & 0xffff;
				} else if (key == 1) {
					if (player.isItemType(slotData[cursor * 4] & 0xff, 5)) {
						amountCursor = amountCursor % 2 + 1;
					} else {
						amountCursor = (amountCursor + 2) % 3;
					}
				} else if (key == 7) {
					if (player.isItemType(slotData[cursor * 4] & 0xff, 5)) {
						amountCursor = amountCursor % 2 + 1;
					} else {
						amountCursor = (amountCursor + 1) % 3;
					}
				} else if (FrameClock.isBack(key)) {
					amountLabels = null;
					setState(89);
				} else if (FrameClock.isConfirm(key)) {
					if (amountCursor == 1) {
						if (limit > player.money) {
							setState(92);
						} else {
							player.addItem(slotData[cursor * 4] & 0xff, itemCount);
							player.money -= limit;
							amountLabels = null;
							setState(89);
						}
					} else if (amountCursor == 2) {
						amountLabels = null;
						setState(89);
					}
				}
				return -1;
			// Key 10 returns to the dialog; key 9 goes straight to state 93.
			case 92:
				if (key == 10) {
					setState(91);
				} else if (key == 9) {
					gameState = 93;
				}
				return -1;
			case 94:
				if (key != -1) {
					setState(15);
					dialogText = null;
				}
				return -1;
			// Key 10 returns to the companions; key 9 goes straight to state 95.
			case 96:
				if (key == 10) {
					setState(15);
				} else if (key == 9) {
					gameState = 95;
				}
				return -1;
			case 98:
				if (key == 10) {
					setState(24);
				} else if (key == 9) {
					gameState = 97;
				}
				return -1;
			case 100:
				if (key == 10) {
					setState(19);
				} else if (key == 9) {
					gameState = 99;
				}
				return -1;
			case 102:
				if (key == 10) {
					setState(3);
				} else if (key == 9) {
					gameState = 101;
				}
				return -1;
			// Status screen opened from the script; keys 3 and 5 cycle the four companions and
			// show a description only for ones the player has.
			case 103:
				if (key == 3) {
					cursor = (cursor + 3) % 4;
					if (player.hasCompanion(cursor)) {
						descLines = ByteText.splitLines(ScreenRenderer.dataChunks[67 + cursor], 120);
					} else {
						descLines = null;
					}
					ScreenRenderer.dirty = true;
				} else if (key == 5) {
					cursor = (cursor + 1) % 4;
					if (player.hasCompanion(cursor)) {
						descLines = ByteText.splitLines(ScreenRenderer.dataChunks[67 + cursor], 120);
					} else {
						descLines = null;
					}
					ScreenRenderer.dirty = true;
				} else if (FrameClock.isBack(key)) {
					setState(6);
					descLines = null;
				}
				return -1;
			// Companion grid opened from the script; as state 15, but using states 121 and up, 126
			// and 105, and returning to the script.
			case 104:
				if (rowCount == -1) {
					cursor = -1;
				}
				if (FrameClock.isBack(key)) {
					menuRows = null;
					setState(6);
				} else if (cursor >= 0) {
					if (key == 3) {
						cursor = (cursor + (rowCount + 1) * 3 - 1) % ((rowCount + 1) * 3);
						ScreenRenderer.dirty = true;
					} else if (key == 5) {
						cursor = (cursor + 1) % ((rowCount + 1) * 3);
						ScreenRenderer.dirty = true;
					} else if (key == 1) {
						cursor = (cursor + (rowCount + 1) * 3 - 3) % ((rowCount + 1) * 3);
						ScreenRenderer.dirty = true;
					} else if (key == 7) {
						cursor = (cursor + 3) % ((rowCount + 1) * 3);
						ScreenRenderer.dirty = true;
					} else if (FrameClock.isConfirm(key)) {
						if (cursor % 3 == 0) {
							descLines = ByteText.splitLines(ScreenRenderer.dataChunks[63 + cursor / 3 + 4], 120);
							setState(116);
						} else if (cursor % 3 == 1) {
							if (!companions[cursor / 3].enabled) {
								setState(121 + cursor / 3);
								ScreenRenderer.dirty = true;
							} else if (!companions[cursor / 3].selected) {
								player.summonCompanion(cursor / 3);
								ScreenRenderer.dirty = true;
							} else {
								companions[cursor / 3].selected = !companions[cursor / 3].selected;
								Overlay.configure(0, -1);
								ScreenRenderer.dirty = true;
							}
						} else if (companions[cursor / 3].enabled) {
							if (player.companionLevel(cursor / 3) <= 2) {
								setState(126);
							}
						} else {
							if (player.companionLevel(cursor / 3) > 2) {
								dialogText = ScreenRenderer.dataChunks[107];
							} else {
								dialogText = ScreenRenderer.dataChunks[35];
							}
							gameState = 105;
						}
					}
				}
				return -1;
			case 105:
				if (key != -1) {
					setState(104);
					dialogText = null;
				}
				return -1;
			case 106:
				if (key == 10) {
					setState(104);
				} else if (key == 9) {
					gameState = 107;
				}
				return -1;
			// Returns to the state recorded by setState.
			case 116:
				if (FrameClock.isConfirm(key)) {
					setState(prevState);
					descLines = null;
				}
				return -1;
			// Upgrade confirmation: success builds a message from chunk 124 + row, chunk 54, the
			// new level and chunk 55; -1 shows chunk 107; any other result asks in state 96.
			case 125:
				if (FrameClock.isConfirm(key)) {
					int result;
					if ((result = player.upgradeCompanion(cursor / 3)) == 0) {
						dialogText = ScreenRenderer.dataChunks[55];
						dialogText = ByteText.concat(ByteText.fromInt(player.companionLevel(cursor / 3)), dialogText, 0,
								dialogText.length);
						dialogText = ByteText.concat(ScreenRenderer.dataChunks[54], dialogText, 0, dialogText.length);
						dialogText = ByteText.concat(ScreenRenderer.dataChunks[124 + cursor / 3], dialogText, 0,
								dialogText.length);
						ScreenRenderer.dirty = true;
						setState(94);
					} else if (result == -1) {
						dialogText = ScreenRenderer.dataChunks[107];
						gameState = 94;
					} else {
						gameState = 96;
					}
				} else if (FrameClock.isBack(key)) {
					setState(15);
				}
				return -1;
			// Same as state 125, for the grid opened from the script.
			case 126:
				if (FrameClock.isConfirm(key)) {
					int result;
					if ((result = player.upgradeCompanion(cursor / 3)) == 0) {
						dialogText = ScreenRenderer.dataChunks[55];
						dialogText = ByteText.concat(ByteText.fromInt(player.companionLevel(cursor / 3)), dialogText, 0,
								dialogText.length);
						dialogText = ByteText.concat(ScreenRenderer.dataChunks[54], dialogText, 0, dialogText.length);
						dialogText = ByteText.concat(ScreenRenderer.dataChunks[124 + cursor / 3], dialogText, 0,
								dialogText.length);
						ScreenRenderer.dirty = true;
						setState(105);
					} else if (result == -1) {
						dialogText = ScreenRenderer.dataChunks[107];
						gameState = 105;
					} else {
						gameState = 106;
					}
				} else if (FrameClock.isBack(key)) {
					setState(104);
				}
				return -1;
			default:
				return -1;
		}
		return key;
	}

	// Runs the trigger script; a satisfied condition hands control back to the main script.
	private void runTriggerScript() {
		// The wait counts down before anything else, so opcodes 5 and 16 see the time left.
		if (waitTimer > 0) {
			waitTimer--;
		}
		// While a pause is pending the trigger script is skipped; when it runs out the main script
		// resumes at the current scriptPos.
		if (pauseTimer > 0) {
			if (--pauseTimer == 0) {
				gameState = 6;
			}
			return;
		}
		if (scriptStart < 0) {
			return;
		}
		// The program runs from scriptStart on every call, so instructions before a stopping
		// opcode repeat each frame. Condition opcodes read an index and, when true, break to the
		// jump below; when false they skip the 2-byte target. Opcodes 17, 19 and 29 skip forward
		// by an offset byte counted from that byte.
		int pc = scriptStart;
		while (true) {
			switch (scriptCode[pc++]) {
				case 0:
					if (actorRefs[scriptCode[pc++]].isInRange()) {
						break;
					}
					pc += 2;
					continue;
				case 2:
					if (actorRefs[scriptCode[pc++]].isColliding()) {
						break;
					}
					pc += 2;
					continue;
				case 3:
					if (actorRefs[scriptCode[pc++]].isFacingPlayer()) {
						break;
					}
					pc += 2;
					continue;
				case 4:
					// Needs the interaction key pending in play with the player idle; otherwise
					// skips the index and target, 3 bytes. A success uses up the pending action.
					if (FrameClock.pendingAction == 4 && gameState == 1 && player.actionState == 0) {
						if (actorRefs[scriptCode[pc++]].isTalkedTo()) {
							FrameClock.pendingAction = -1;
							player.stopMoving();
							break;
						}
						pc += 2;
						continue;
					}
					pc += 3;
					continue;
				case 5:
					// Continues only when the actor is idle and the wait is over; otherwise stops
					// for this frame.
					if (actorRefs[scriptCode[pc++]].state == 0 && waitTimer <= 0) {
						continue;
					}
					return;
				// Operands: monster, a byte, target. The target index is read once without moving
				// pc, then again with pc++, so x and y come from the same actor.
				case 7:
					((Monster) actorRefs[scriptCode[pc++]]).moveToward(scriptCode[pc++], actorRefs[scriptCode[pc]].x,
							actorRefs[scriptCode[pc++]].y);
					continue;
				case 8:
					// Replaces the entry point; the cast sign-extends, so bytes FF FF give -1 and
					// turn the trigger script off.
					scriptStart = (short) readCodeShort(pc);
					pc += 2;
					continue;
				case 9:
					waitTimer = scriptCode[pc++] & 0xff;
					continue;
				case 10:
					((Monster) actorRefs[scriptCode[pc++]]).follow(actorRefs[scriptCode[pc++]], scriptCode[pc++] & 0xff,
							scriptCode[pc++] & 0xff);
					continue;
				case 11:
					// Operands take 5 bytes: an unsigned byte, a byte, a short, then an actor
					// index read for both x and y. The post-increment in the y read and pc += 2
					// below bring pc past all five. A failed spawn stops here and is tried again
					// next frame.
					if (!CharacterList.spawnAt(scriptCode[pc++] & 0xff, scriptCode[pc++], readCodeShort(pc),
							actorRefs[scriptCode[pc + 2]].x, actorRefs[scriptCode[pc++ + 2]].y)) {
						return;
					}
					pc += 2;
					continue;
				case 12:
					// Operands take 7 bytes: unsigned byte, byte, short, two actor indexes whose
					// positions are the two points, and a last byte; the three post-increments and
					// pc += 2 add up to that.
					if (!CharacterList.spawnBetween(scriptCode[pc++] & 0xff, scriptCode[pc++], readCodeShort(pc),
							actorRefs[scriptCode[pc + 2]].x, actorRefs[scriptCode[pc++ + 2]].y,
							actorRefs[scriptCode[pc + 2]].x, actorRefs[scriptCode[pc++ + 2]].y, scriptCode[pc++ + 2])) {
						return;
					}
					pc += 2;
					continue;
				case 13:
					((Monster) actorRefs[scriptCode[pc++]]).setBehavior(scriptCode[pc++]);
					continue;
				case 15:
					((Monster) actorRefs[scriptCode[pc++]]).setTarget(actorRefs[scriptCode[pc++]]);
					continue;
				case 16:
					// Stops until the wait set by opcode 9 has run out.
					if (waitTimer > 0) {
						return;
					}
					continue;
				case 17:
					// When the actor's state is not 11, jumps ahead by the offset byte from its
					// own position: offset 5 at position 40 leads to 45. Otherwise steps past the
					// offset.
					if (actorRefs[scriptCode[pc++]].state != 11) {
						pc += scriptCode[pc];
						continue;
					}
					pc++;
					continue;
				case 18:
					// Stops while the actor's state is not 0.
					if (actorRefs[scriptCode[pc++]].state != 0) {
						return;
					}
					continue;
				case 19:
					// Takes the skip when ByteUtil.randomRange(0, first byte) exceeds the second
					// byte.
					if (ByteUtil.randomRange(0, scriptCode[pc++]) > scriptCode[pc++]) {
						pc += scriptCode[pc];
						continue;
					}
					pc++;
					continue;
				case 20:
					if (actorRefs[scriptCode[pc++]].isAt(scriptCode[pc++], scriptCode[pc++])) {
						break;
					}
					pc += 2;
					continue;
				// Jumps unconditionally.
				case 21:
					break;
				case 22:
					((Monster) actorRefs[scriptCode[pc++]]).setSpeed(scriptCode[pc++]);
					continue;
				case 23:
					actorRefs[scriptCode[pc++]].state = 17;
					continue;
				case 25:
					actorRefs[scriptCode[pc++]].movingState = 0;
					continue;
				case 26:
					// Like opcode 12, but the first point is an actor position plus two signed
					// byte offsets; its 9 operand bytes end with pc += 7.
					if (!CharacterList.spawnBetween(scriptCode[pc++] & 0xff, scriptCode[pc++], readCodeShort(pc),
							actorRefs[scriptCode[pc + 2]].x + scriptCode[pc + 3],
							actorRefs[scriptCode[pc + 2]].y + scriptCode[pc + 4], actorRefs[scriptCode[pc + 5]].x,
							actorRefs[scriptCode[pc + 5]].y, scriptCode[pc + 6])) {
						return;
					}
					pc += 7;
					continue;
				case 27:
					CharacterList.remove(scriptCode[pc++]);
					continue;
				case 28:
					CharacterList.add(scriptCode[pc++], scriptCode[pc++], scriptCode[pc++], scriptCode[pc++]);
					continue;
				case 29:
					// Skips ahead unless the chest is opened.
					if (!((Chest) actorRefs[scriptCode[pc++]]).isOpened()) {
						pc += scriptCode[pc];
						continue;
					}
					pc++;
					continue;
				case 30:
					actorRefs[scriptCode[pc++]].state = 51;
					continue;
				case 31:
					if (triggers[scriptCode[pc++]].isTriggered()) {
						break;
					}
					pc += 2;
					continue;
				// Any opcode without a case ends the run for this frame.
				default:
					return;
			}
			// Every satisfied condition lands here: the main script takes over at the 2-byte
			// target.
			gameState = 6;
			scriptPos = readCodeShort(pc);
			return;
		}
	}

	/**
	 * Interprets scriptData from scriptPos while gameState stays 6; an opcode that changes the
	 * state ends the loop with scriptPos after its operands, and the next entry to state 6 resumes
	 * there. Opcode 6 must run before actors are created, since it allocates the arrays they go
	 * into. Operands are read in argument order, which Java evaluates left to right.
	 */
	private void runScript() {
		while (gameState == 6) {
			switch (scriptData[scriptPos++] & 0xff) {
				case 0:
					if (player == null) {
						player = new Hero(true);
					}
					// The player object is made once and reused across stages.
					actors[scriptData[scriptPos]] = player;
					actorRefs[scriptData[scriptPos++]] = player;
					continue;
				case 1:
					actors[scriptData[scriptPos]] = new Monster(true);
					actorRefs[scriptData[scriptPos]] = actors[scriptData[scriptPos]];
					scriptPos++;
					continue;
				case 2:
					currentActor = actorRefs[scriptData[scriptPos++]];
					// Centres the camera on the chosen actor and switches FrameClock to play mode.
					screen.centerView(currentActor.x, currentActor.y);
					FrameClock.setMode(FrameClock.PLAY);
					continue;
				case 3:
					// The operand is the next state. 66 ends the game through FrameClock and keeps
					// the script running; 103 and 104 first prepare their screens. The value is
					// then stored directly, bypassing setState, although 104 also went through
					// setState.
					if (scriptData[scriptPos] == 66) {
						scriptPos++;
						FrameClock.setMode(FrameClock.END);
						continue;
					}
					if (scriptData[scriptPos] == 103) {
						portrait = SpriteDraw.loadImage(19, 0);
						cursor = player.unlockedCompanions();
						if (player.activeCompanion() >= 0 && companions[player.activeCompanion()] != null
								&& companions[player.activeCompanion()].selected) {
							descLines = ByteText.splitLines(ScreenRenderer.dataChunks[67 + player.activeCompanion()],
									120);
						}
						menuCount = 4;
					} else if (scriptData[scriptPos] == 104) {
						descLines = ByteText.wrapLines(ByteText.concat(ScreenRenderer.dataChunks[37],
								ScreenRenderer.dataChunks[103], 0, ScreenRenderer.dataChunks[103].length), 120);
						cursor = 0;
						setState(104);
					}
					gameState = scriptData[scriptPos++];
					continue;
				case 4:
					// Operands: x short, y short, unsigned action byte, direction byte.
					placeActor(readScriptShort(), readScriptShort(), scriptData[scriptPos++] & 0xff,
							scriptData[scriptPos++]);
					continue;
				case 5: {
					Prop prop = new Prop(true);
					actors[scriptData[scriptPos]] = prop;
					actorRefs[scriptData[scriptPos++]] = prop;
					prop.variant = scriptData[scriptPos++];
					prop.spriteIndex = scriptData[scriptPos++];
					continue;
				}
				case 6:
					// The actor count byte is read twice before scriptPos moves, so both arrays
					// get the same size; the next byte is the trigger capacity.
					actors = new Actor[scriptData[scriptPos]];
					actorRefs = new Actor[scriptData[scriptPos++]];
					triggers = new Zone[scriptData[scriptPos++]];
					triggerCount = 0;
					continue;
				case 7:
					// Changes chapter and enters play with transition 3.
					chapter = scriptData[scriptPos++] & 0xff;
					FrameClock.transition = 3;
					setState(1);
					continue;
				case 8: {
					// Dialog page: the text is prefixed with chunk 37 and wrapped at 286 px;
					// pageKind takes two bytes, low then high, so 0x21 and 0x01 give 0x121.
					byte text[] = stageTexts[scriptData[scriptPos++] & 0xff];
					menuTexts = ByteText.wrapLines(ByteText.concat(ScreenRenderer.dataChunks[37], text, 0, text.length),
							286);
					pageKind = scriptData[scriptPos++] & 0xff;
					pageKind |= scriptData[scriptPos++] << 8;
					cursor = 0;
					menuCount = menuTexts.length;
					portraitFrame = 32;
					setState(7);
					continue;
				}
				case 9:
					// Trigger zones are appended up to the capacity opcode 6 gave.
					triggers[triggerCount++] = new Zone(readScriptShort(), readScriptShort(), readScriptShort(),
							readScriptShort(), readScriptShort(), false, scriptData[scriptPos++],
							scriptData[scriptPos++], scriptData[scriptPos++]);
					continue;
				case 10:
					setQuestState(scriptData[scriptPos++], scriptData[scriptPos++]);
					continue;
				case 11:
					setNextActorState(scriptData[scriptPos++] & 0xff, scriptData[scriptPos++]);
					continue;
				case 12:
					actorRefs[scriptData[scriptPos++]].setPosition(readScriptShort(), readScriptShort());
					continue;
				case 13:
					actorRefs[scriptData[scriptPos++]].state = scriptData[scriptPos++];
					continue;
				case 14:
					actorRefs[scriptData[scriptPos++]].playAnimation(scriptData[scriptPos++]);
					continue;
				case 15:
					actors[scriptData[scriptPos]] = player;
					actorRefs[scriptData[scriptPos++]] = player;
					// On map 255 the player starts at (160, 201) before resetPosition.
					if (worldId == 255) {
						player.x = 160;
						player.y = 201;
					}
					player.resetPosition();
					continue;
				case 16:
					messageTimer = 30;
					messageId = scriptData[scriptPos++];
					continue;
				case 17:
					setEventFlag(scriptData[scriptPos++] & 0xff, scriptData[scriptPos++]);
					continue;
				case 18: {
					// An amount of 0 adds the short to money; otherwise that many of the item at
					// pageIndex position value are added.
					byte amount = scriptData[scriptPos++];
					int value = readScriptShort();
					if (amount == 0) {
						player.money += value;
						continue;
					}
					player.addItem(pageIndex[value] & 0xff, amount);
					continue;
				}
				case 19: {
					byte amount = scriptData[scriptPos++];
					int index = scriptData[scriptPos++] & 0xff;
					// An amount of -2 takes money in thousands: index 3 takes 3000.
					if (amount == -2) {
						player.money -= index * 1000;
						continue;
					}
					player.removeItem(pageIndex[index] & 0xff, amount);
					continue;
				}
				case 20: {
					// Like opcode 8, but in state 41, which returns to the script after the last
					// page.
					byte text[] = stageTexts[scriptData[scriptPos++] & 0xff];
					menuTexts = ByteText.wrapLines(ByteText.concat(ScreenRenderer.dataChunks[37], text, 0, text.length),
							286);
					pageKind = scriptData[scriptPos++] & 0xff;
					pageKind |= scriptData[scriptPos++] << 8;
					cursor = 0;
					menuCount = menuTexts.length;
					if (player != null) {
						player.stopMoving();
					}
					portraitFrame = 32;
					setState(41);
					continue;
				}
				case 21: {
					// Loads the shop stock and the two-entry offer state 42 uses; it does not
					// change state itself.
					byte count = scriptData[scriptPos++];
					slotData = new byte[count * 4];
					slotTexts = new byte[count * 2][];
					for (int i = 0; i < count; i++) {
						slotData[i * 4] = scriptData[scriptPos++];
					}
					player.state = 0;
					loadShopItems();
					subMenu = new byte[][] { ScreenRenderer.dataChunks[38], ScreenRenderer.dataChunks[0] };
					subCount = 2;
					subCursor = 0;
					scrollOffset = 0;
					continue;
				}
				case 22: {
					// Places a monster in state 52 with stat 0 from the script; the first one
					// placed becomes mainEnemy.
					Monster monster = new Monster(false);
					actors[scriptData[scriptPos]] = monster;
					actorRefs[scriptData[scriptPos++]] = monster;
					monster.monsterType = scriptData[scriptPos++];
					monster.setStat(0, readScriptShort());
					monster.setPosition(readScriptShort(), readScriptShort());
					monster.state = 52;
					if (mainEnemy == null) {
						mainEnemy = monster;
					}
					continue;
				}
				case 23: {
					// Text panel in state 64 with a one-byte kind; setting tick to 1000 lets
					// update close kinds 3 and 4 once tick passes 1020 or key 47 was pressed.
					byte text[] = stageTexts[scriptData[scriptPos++] & 0xff];
					menuTexts = ByteText.wrapLines(ByteText.concat(ScreenRenderer.dataChunks[37], text, 0, text.length),
							272);
					pageKind = scriptData[scriptPos++];
					cursor = 0;
					menuCount = menuTexts.length;
					FrameClock.tick = 1000;
					player.stopMoving();
					setState(64);
					continue;
				}
				case 24:
					TileMap.shakeTicks = scriptData[scriptPos++];
					continue;
				case 26:
					placeActorFlagged(readScriptShort(), readScriptShort(), scriptData[scriptPos++] & 0xff,
							scriptData[scriptPos++], scriptData[scriptPos++] & 0xff);
					continue;
				case 27:
					// The signed operand is multiplied by 100, so -128 to 127 becomes -12800 to
					// 12700.
					player.addExperience(scriptData[scriptPos++] * 100);
					continue;
				case 28:
					// The slot index is read first and the variant second; scriptPos - 2 reads the
					// slot index again. The sprite also takes the first free companion slot.
					actors[scriptData[scriptPos++]] = new PlayerSprite(scriptData[scriptPos++] & 0xff);
					actorRefs[scriptData[scriptPos - 2]] = actors[scriptData[scriptPos - 2]];
					skipActor();
					for (int i = 0; i < companions.length; i++) {
						if (companions[i] == null) {
							companions[i] = (PlayerSprite) actors[scriptData[scriptPos - 2]];
							break;
						}
					}
					continue;
				case 29:
					// Sets the trigger script entry; the cast sign-extends, so FF FF turns it off.
					scriptStart = (short) readScriptShort();
					continue;
				case 30:
					// Jumps when XConnection.session.flags[17] shares a bit with the mask byte.
					if ((XConnection.session.flags[17] & scriptData[scriptPos++]) != 0) {
						scriptPos = readScriptShort();
						continue;
					}
					scriptPos += 2;
					continue;
				case 31:
					// Jumps when the last yes/no page was answered with key 9.
					if (choice == 0) {
						scriptPos = readScriptShort();
						continue;
					}
					scriptPos += 2;
					continue;
				case 32:
					scriptPos = readScriptShort();
					continue;
				case 33:
					actorRefs[scriptData[scriptPos++]].moveTo(readScriptShort(), readScriptShort());
					continue;
				case 34:
					pauseTimer = readScriptShort();
					continue;
				case 35:
					// Jumps when the quest's two-bit state equals the second byte.
					if (getQuestState(scriptData[scriptPos++]) == scriptData[scriptPos++]) {
						scriptPos = readScriptShort();
						continue;
					}
					scriptPos += 2;
					continue;
				case 36:
					if (getEventFlag(scriptData[scriptPos++] & 0xff) == scriptData[scriptPos++]) {
						scriptPos = readScriptShort();
						continue;
					}
					scriptPos += 2;
					continue;
				case 37:
					((Prop) actorRefs[scriptData[scriptPos++]]).mode = scriptData[scriptPos++];
					continue;
				case 38:
					pageKind = scriptData[scriptPos++];
					if (actorRefs[pageKind] == player) {
						player.stopMoving();
					}
					// Reuses cursor and menuCount as the actor's screen position, 50 px up, and
					// pageKind as the animation index for state 65, which ends once tick passes
					// 1019 or key 47 was pressed.
					cursor = actorRefs[pageKind].x - TileMap.viewX;
					menuCount = actorRefs[pageKind].y - (TileMap.viewY + 50);
					pageKind = scriptData[scriptPos++];
					FrameClock.tick = 1008;
					gameState = 65;
					continue;
				case 39:
					currentActor = actorRefs[scriptData[scriptPos++]];
					// Clearing the pan target makes state 2 follow the new actor.
					panTargetX = -1;
					continue;
				case 40: {
					PlayerSprite sprite = (PlayerSprite) actorRefs[scriptData[scriptPos++]];
					// One operand byte is skipped.
					scriptPos++;
					sprite.setActive(true);
					continue;
				}
				case 41: {
					Chest chest = new Chest();
					actors[scriptData[scriptPos]] = chest;
					actorRefs[scriptData[scriptPos++]] = chest;
					chest.variant = scriptData[scriptPos++];
					for (int i = 0; i < 10; i++) {
						chest.setStat(i, readScriptShort());
					}
					// A chest with stat 8 equal to 1 starts in state 50, any other in state 0.
					if (chest.getStat(8) != 1) {
						chest.state = 0;
						continue;
					}
					chest.state = 50;
					continue;
				}
				case 42:
					if (Hero.questFlag) {
						scriptPos = readScriptShort();
						continue;
					}
					scriptPos += 2;
					continue;
				case 43:
					// Uses up one item 15 when held and jumps.
					if (player.countOf(15) > 0) {
						player.removeItem(15, 1);
						scriptPos = readScriptShort();
						continue;
					}
					scriptPos += 2;
					continue;
				case 44:
					hasSave = scriptData[scriptPos++] != 0;
					continue;
				case 45:
					// Pans the camera of state 2 to the trigger's target while panTargetX is
					// positive.
					panTargetX = triggers[scriptData[scriptPos]].targetX();
					panTargetY = triggers[scriptData[scriptPos++]].targetY();
					continue;
				case 46:
					// Equips the bag item whose position is held in the player stat named by the
					// operand, after taking back the bonuses in slot 2; the tables are built
					// without texts and dropped again.
					buildItemTables(false);
					applySlotEffect(5);
					equipItem(itemIndexMap[player.getStat(scriptData[scriptPos])] & 0xff, 5,
							player.getStat(scriptData[scriptPos++]));
					itemData = null;
					itemIdMap = null;
					itemIndexMap = null;
					continue;
				case 47:
					player.setProgress(scriptData[scriptPos++]);
					continue;
				case 48:
					if (player.hasItem(scriptData[scriptPos++] & 0xff)) {
						scriptPos = readScriptShort();
						continue;
					}
					scriptPos += 2;
					continue;
				case 49:
					scriptPos++;
					continue;
				case 50:
					screen.setParticleEffect((byte) 3);
					continue;
				case 51:
					screen.setParticleEffect((byte) -1);
					continue;
				// An unknown opcode consumes only its own byte.
				default:
					continue;
			}
		}
	}

	/**
	 * Quick item use is ignored in trial mode and while the player's state is not 0.
	 */
	private static void playEffect(int index) {
		if (!trialMode && player.state == 0) {
			player.useQuickItem(index);
		}
	}

	/**
	 * Big-endian unsigned: bytes 0x01, 0x2C give 300; scriptPos moves 2.
	 */
	private int readScriptShort() {
		return ((scriptData[scriptPos++] & 0xff) << 8) + (scriptData[scriptPos++] & 0xff);
	}

	/**
	 * Same reading from scriptCode at pos, moving no cursor.
	 */
	private static int readCodeShort(int pos) {
		return ((scriptCode[pos++] & 0xff) << 8) + (scriptCode[pos] & 0xff);
	}

	/**
	 * Fills menuTexts with a title and description for each of the 30 quests from /t.dat; a quest
	 * in state 0 is read past and shown with the placeholder chunks 43 and 52.
	 */
	private void loadTextTable() {
		try {
			DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/t.dat"));
			BitFlags visible = new BitFlags(30);
			for (int i = 0; i < 30; i++) {
				if (getQuestState(i) > 0) {
					visible.set(i);
				}
			}
			menuTexts = new byte[60][];
			int j = 0;
			for (int k = 0; k < 30; k++) {
				if (visible.isSet(k)) {
					menuTexts[j * 2] = new byte[data.readShort() * 2];
					data.readFully(menuTexts[j * 2]);
					menuTexts[j * 2 + 1] = new byte[data.readShort() * 2];
					data.readFully(menuTexts[j * 2 + 1]);
				} else {
					data.skip(data.readShort() * 2);
					data.skip(data.readShort() * 2);
					menuTexts[j * 2] = ScreenRenderer.dataChunks[43];
					menuTexts[j * 2 + 1] = ScreenRenderer.dataChunks[52];
				}
				j++;
			}
			data.close();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills shop rows from /gs.dat, copying each record's three header bytes into slotData bytes 1
	 * to 3. Row ids must rise in unsigned order, since the scan only moves forward; shopItemIds
	 * does, its negative entries standing for ids 131 and up.
	 */
	private void loadShopItems() {
		try {
			DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/gs.dat"));
			int total = data.readUnsignedByte();
			int j = 0;
			System.out.println(new StringBuffer().append(" gCount : ").append(total).toString());
			for (int k = 0; k < total; k++) {
				if (k == (slotData[j * 4] & 0xff)) {
					data.readFully(slotData, j * 4 + 1, 3);
					slotTexts[j * 2] = new byte[data.readShort() * 2];
					data.readFully(slotTexts[j * 2]);
					slotTexts[j * 2 + 1] = new byte[data.readShort() * 2];
					data.readFully(slotTexts[j * 2 + 1]);
					j++;
					if (j == slotTexts.length / 2) {
						break;
					}
				} else {
					data.skip(3L);
					data.skip(data.readShort() * 2);
					data.skip(data.readShort() * 2);
				}
			}
			data.close();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads itemData for the distinct items in the bag and equipment from /g.dat and, with
	 * loadTexts, their price, icon and texts from /gs.dat, then builds itemIdMap and itemIndexMap.
	 * Entries end up in ascending id order because both files are scanned from the start.
	 */
	private void buildItemTables(boolean loadTexts) {
		byte myItemIds[] = player.itemIds;
		int myItemCount = player.itemTypeCount;
		byte slotItemIds[] = player.equipSlots;
		BitFlags wanted = new BitFlags(256);
		int uniqueCount = 0;
		for (int i = 0; i < myItemCount; i++) {
			int itemId = myItemIds[i] & 0xff;
			if (!wanted.isSet(itemId)) {
				wanted.set(itemId);
				uniqueCount++;
			}
		}
		for (int i = 0; i < 6; i++) {
			int itemId;
			// Equipment slots store id + 1, so 0 is empty.
			if ((itemId = (slotItemIds[i] & 0xff) - 1) >= 0 && !wanted.isSet(itemId)) {
				wanted.set(itemId);
				uniqueCount++;
			}
		}
		itemData = new byte[uniqueCount][];
		if (loadTexts) {
			itemTexts = new byte[uniqueCount * 2][];
		}
		byte loadedIds[] = new byte[uniqueCount];
		try {
			DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/g.dat"));
			int total = data.readUnsignedByte();
			int slot = 0;
			for (int i = 0; i < total; i++) {
				byte itemType;
				byte extraSize;
				// Only type-5 records carry the extra-size byte.
				if ((itemType = data.readByte()) == 5) {
					extraSize = data.readByte();
				} else {
					extraSize = 0;
				}
				byte effectCount = data.readByte();
				if (wanted.isSet(i)) {
					loadedIds[slot] = (byte) i;
					// 5 header bytes, 3 per effect, and for a non-empty extra block 4 bytes, a
					// count byte and the block: 2 effects and an extra size of 3 give 5 + 6 + 5 +
					// 3 = 19.
					itemData[slot] = new byte[effectCount * 3 + 5 + (extraSize == 0 ? 0 : 5 + extraSize)];
					itemData[slot][2] = itemType;
					itemData[slot][4] = effectCount;
					data.readFully(itemData[slot], 5, effectCount * 3);
					if (extraSize != 0) {
						// Bytes 5 + 3n to 8 + 3n hold the upgrade price byte and the values
						// applyItemEffect puts into equipment slots 0 and 1; the skill count goes
						// to 9 + 3n.
						data.readFully(itemData[slot], 5 + effectCount * 3, 4);
						itemData[slot][9 + effectCount * 3] = extraSize;
						data.readFully(itemData[slot], 10 + effectCount * 3, extraSize);
					}
					slot++;
					if (slot == itemData.length) {
						break;
					}
				} else {
					// Skips an unwanted record with the same layout.
					data.skip(effectCount * 3 + (extraSize == 0 ? 0 : 4 + extraSize));
				}
			}
			data.close();
			System.gc();
			if (loadTexts) {
				DataInputStream texts = new DataInputStream(getClass().getResourceAsStream("/gs.dat"));
				// The second pass skips the record count and fills bytes 0-1 and 3 of each loaded
				// item.
				texts.skip(1L);
				int index = 0;
				for (int i = 0; i < total; i++) {
					if (wanted.isSet(i)) {
						texts.readFully(itemData[index], 0, 2);
						itemData[index][3] = texts.readByte();
						itemTexts[index * 2] = new byte[texts.readShort() * 2];
						texts.readFully(itemTexts[index * 2]);
						itemTexts[index * 2 + 1] = new byte[texts.readShort() * 2];
						texts.readFully(itemTexts[index * 2 + 1]);
						index++;
						if (index == itemData.length) {
							break;
						}
					} else {
						texts.skip(3L);
						texts.skip(texts.readShort() * 2);
						texts.skip(texts.readShort() * 2);
					}
				}
				texts.close();
				System.gc();
			}
		} catch (Exception exception) {
		}
		// Built even when reading failed, since errors above are swallowed. Each equipment slot
		// stores its itemData index plus one: a stored 43 means id 42, and if 42 is the third
		// loaded id the map holds 3.
		itemIdMap = new byte[6];
		for (int i = 0; i < 6; i++) {
			int itemId;
			if ((itemId = (slotItemIds[i] & 0xff) - 1) >= 0) {
				for (int k = 0; k < loadedIds.length; k++) {
					if ((loadedIds[k] & 0xff) == itemId) {
						itemIdMap[i] = (byte) (k + 1);
					}
				}
			}
		}
		// Each bag position gets the itemData index of its item.
		itemIndexMap = new byte[myItemCount];
		for (int i = 0; i < myItemCount; i++) {
			int itemId = myItemIds[i] & 0xff;
			for (int k = 0; k < loadedIds.length; k++) {
				if ((loadedIds[k] & 0xff) == itemId) {
					itemIndexMap[i] = (byte) k;
				}
			}
		}
	}

	/**
	 * Runs when the main menu closes. Outside trial mode it passes the four equipment ids to
	 * releaseResource, resets monster AI for the live actors, and clears the sprite cache and
	 * overlay; nothing is written to storage.
	 */
	private void saveProgress() {
		if (!trialMode) {
			releaseResource(Hero.equipment[0]);
			releaseResource(Hero.equipment[1]);
			releaseResource(Hero.equipment[2]);
			releaseResource(Hero.equipment[3]);
			// The loop stops at actorCount, the live count left by sortActors.
			for (int i = 0; i < actorCount; i++) {
				if (actors[i].kind() == 2) {
					((Monster) actors[i]).resetAi();
				}
			}
			SpriteDraw.resetCache();
			player.actionState = 0;
			Overlay.clear();
		}
	}

	/**
	 * 255 means no resource. An id still requested has its request withdrawn; otherwise it is
	 * marked for unloading.
	 */
	private static void releaseResource(int id) {
		if (id == 255) {
			return;
		}
		if (neededResources.isSet(id)) {
			neededResources.clear(id);
			return;
		}
		unloadResources.set(id);
	}

	/**
	 * Counts bossPos up one per frame until bossPos / 4 reaches the target, so the shown number
	 * grows every 4 frames; from 4 to a target of 3 takes 8 frames. After that the 22nd check of
	 * bossHold removes the counter.
	 */
	private static void tickBarAnimation() {
		if (activeBoss != null) {
			if (bossPos / 4 < bossTarget) {
				bossPos++;
			}
			if (bossPos / 4 == bossTarget && bossHold++ > 20) {
				activeBoss = null;
			}
		}
	}

	public final void update() {
		// While paused, states below 6 run one frame in five: four calls only count up, the fifth
		// resets and runs.
		if (paused && gameState < 6) {
			if (frameSkip < 4) {
				frameSkip++;
				return;
			}
			frameSkip = 0;
		}
		switch (gameState) {
			case 1:
				lastMessage = -1;
				// A negative first counter snaps to 0 when the player has no status effect;
				// otherwise each counter rises by one up to 10000.
				for (int i = 0; i < 6; i++) {
					if (i == 0 && statusValues[i] < 0 && player.statusEffect == 0) {
						statusValues[i] = 0;
					} else {
						statusValues[i] = Math.min(10000, statusValues[i] + 1);
					}
				}
				if (!trialMode) {
					Monster.aiEnabled = true;
				}
				for (int i = 0; i < actors.length; i++) {
					if (actors[i] != null) {
						actors[i].update();
					}
				}
				// The active companion is not in actors, so it is updated separately.
				if (player.activeCompanion() != -1 && companions[player.activeCompanion()] != null) {
					companions[player.activeCompanion()].update();
				}
				for (int i = 0; i < triggerCount; i++) {
					triggers[i].update();
				}
				CharacterList.update();
				Background.update();
				Overlay.update();
				// Runs after every actor and trigger has updated, so conditions see this frame's
				// states.
				runTriggerScript();
				screen.scrollView(player.x, player.y);
				break;
			// Scripted play: actors move but counters do not; the camera follows the player when
			// paused, else the pan target, else currentActor.
			case 2:
				if (statusValues[0] < 0) {
					statusValues[0] = 0;
				}
				for (int i = 0; i < actors.length; i++) {
					if (actors[i] != null) {
						actors[i].update();
					}
				}
				CharacterList.update();
				Background.update();
				Overlay.update();
				runTriggerScript();
				if (paused) {
					screen.scrollView(player.x, player.y);
					break;
				}
				if (panTargetX > 0) {
					TileMap.clampView(panTargetX, panTargetY);
					break;
				}
				screen.centerOnActor(currentActor);
				break;
			// Only the player updates, running its death animation.
			case 4:
				player.update();
				return;
			case 6:
				runScript();
				return;
			case 64:
				// Kind 4 returns to play with the player idle and kind 3 to the script, once tick
				// passes 1020 or key 47 was pressed.
				if (pageKind == 4) {
					if (FrameClock.tick <= 1020 && FrameClock.lastKey != 47) {
						return;
					}
					setState(1);
					menuTexts = null;
					player.state = 0;
					return;
				}
				if (pageKind == 3 && (FrameClock.tick > 1020 || FrameClock.lastKey == 47)) {
					setState(6);
					menuTexts = null;
					return;
				}
				return;
			case 65:
				if (FrameClock.tick <= 1019 && FrameClock.lastKey != 47) {
					return;
				}
				setState(6);
				return;
			default:
				return;
		}
		// Only states 1 and 2 reach here.
		sortActors();
		tickBarAnimation();
	}

	/**
	 * Draws the dialog frame with title chunk 58 + index.
	 */
	private static void drawMenuTitle(Graphics g, int index) {
		g.setClip(0, 0, 320, 240);
		ScreenRenderer.drawDialog(g);
		g.setClip(0, 0, 320, 240);
		ByteText.drawText(g, ScreenRenderer.dataChunks[58 + index], 148, 22, ScreenRenderer.borderColors);
	}

	/**
	 * Clamps value to 0..max and, for max 99 or 999, moves short numbers right: 7 with max 999
	 * moves 4 px, 42 moves 2 px.
	 */
	private static void drawNumber(Graphics g, int value, int x, int y, int max) {
		if (value > max) {
			value = max;
		} else if (value < 0) {
			value = 0;
		}
		if (max == 99) {
			if (value < 10) {
				x += 4;
			}
		} else if (max == 999) {
			if (value < 10) {
				x += 4;
			} else if (value < 100) {
				x += 2;
			}
		}
		drawDigits(g, value, x, y, 5, 7, digitFont, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws up to 6 digits from a strip of 10 digit cells plus a sign cell at index 10. Of the
	 * anchor, Graphics.RIGHT aligns right, HCENTER centres and BOTTOM aligns bottom. Negative
	 * values are not handled.
	 */
	public static void drawDigits(Graphics g, int value, int x, int y, int cellWidth, int cellHeight, Image image,
			int sign, int anchor) {
		if (value > 999999) {
			value = 999999;
		}
		// The width is known before drawing so the anchor can shift x: 305 in 9 px cells with a
		// sign is 36 px, and HCENTER moves x left by 18.
		int width = ByteUtil.digitCount(value) * cellWidth;
		if (sign != 0) {
			width += cellWidth;
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= width / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= cellHeight;
		}
		if (sign == 1) {
			SpriteDraw.drawRegion(g, image, cellWidth * 10, 0, cellWidth, cellHeight, 0, x, y);
			x += cellWidth;
		} else if (sign == 2) {
			SpriteDraw.drawRegion(g, image, cellWidth * 10, 0, cellWidth, cellHeight, 0, x, y);
			x += cellWidth;
		}
		// leading zeros are skipped, the last digit is always drawn
		int leading = 1;
		// Divisors run from 100000 to 1: for 305 the first three are skipped, then 3, 0 and 5 are
		// drawn.
		for (int divisor = 100000; divisor > 0; divisor /= 10) {
			int digit;
			if ((digit = value / divisor) > 0) {
				leading = 0;
				SpriteDraw.drawRegion(g, image, digit * cellWidth, 0, cellWidth, cellHeight, 0, x, y);
				value -= digit * divisor;
				x += cellWidth;
			} else if (leading == 0 || divisor == 1) {
				SpriteDraw.drawRegion(g, image, digit * cellWidth, 0, cellWidth, cellHeight, 0, x, y);
				x += cellWidth;
			}
		}
	}

	/**
	 * Negates the value and draws it centred, with the sign cell, in the large or small damage
	 * digits.
	 */
	public static void drawDamage(Graphics g, int value, int x, int y, boolean large) {
		drawDigits(g, -value, x, y, large ? 16 : 9, large ? 19 : 12, large ? largeDamageDigits : damageDigits,
				1, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Redraws only when dirty: five entries 28 px apart, the selected one with a wider slider and
	 * other colours.
	 */
	private void drawMainMenu(Graphics g) {
		if (!ScreenRenderer.dirty) {
			return;
		}
		drawWorld(g);
		g.setClip(0, 0, 320, 240);
		for (int i = 0; i < 5; i++) {
			if (i == cursor) {
				ScreenRenderer.drawSlider(g, 75, 53 + i * 28, 170, 1);
			} else {
				ScreenRenderer.drawSlider(g, 81, 53 + i * 28, 158, 0);
			}
		}
		g.setClip(0, 0, 320, 240);
		SpriteDraw.drawRegion(g, ScreenRenderer.uiSheet, 0, 43, 20, 21, 0, 127, 56);
		SpriteDraw.drawRegion(g, ScreenRenderer.uiSheet, 20, 43, 16, 18, 0, 127, 84);
		SpriteDraw.drawRegion(g, ScreenRenderer.uiSheet, 36, 43, 22, 21, 0, 127, 112);
		SpriteDraw.drawRegion(g, ScreenRenderer.uiSheet, 58, 43, 24, 21, 0, 127, 140);
		SpriteDraw.drawRegion(g, ScreenRenderer.uiSheet, 91, 43, 23, 21, 0, 127, 168);
		g.setClip(0, 0, 320, 240);
		for (int i = 0; i < 5; i++) {
			if (i == cursor) {
				ByteText.drawText(g, ScreenRenderer.dataChunks[58 + i], 151, 56 + i * 28, ScreenRenderer.borderColors);
			} else {
				ByteText.drawText(g, ScreenRenderer.dataChunks[58 + i], 151, 56 + i * 28, ScreenRenderer.bgColors);
			}
		}
		ScreenRenderer.drawArrowsBottom(g, true, true);
		ScreenRenderer.dirty = false;
	}

	/**
	 * The overlay animation advances every other tick and restarts when drawAnimation returns
	 * true; when the screen is not dirty only the portrait and overlay are redrawn.
	 */
	private void drawStatus(Graphics g) {
		if (FrameClock.tick % 2 == 0) {
			blinkTick++;
		}
		if (!ScreenRenderer.dirty) {
			SpriteDraw.drawRegion(g, portrait, 0, 0, 52, 70, 0, 80, 44);
			if (SpriteDraw.drawAnimation(g, 108, 9, blinkTick, 107, 100, 0)) {
				blinkTick = 0;
			}
			return;
		}
		drawWorld(g);
		g.setClip(0, 0, 320, 240);
		drawMenuTitle(g, 0);
		g.setClip(0, 0, 320, 240);
		SpriteDraw.drawRegion(g, ScreenRenderer.uiSheet, 0, 43, 20, 21, 0, 124, 18);
		g.setClip(0, 0, 320, 240);
		g.setColor(15901575);
		ScreenRenderer.drawRoundedBox(g, 75, 41, 60, 91, 8, 6);
		ScreenRenderer.drawRoundedBox(g, 138, 41, 107, 91, 8, 6);
		ScreenRenderer.drawRoundedBox(g, 75, 153, 169, 53, 8, 6);
		g.setColor(ScreenRenderer.palette[3]);
		g.fillRect(79, 134, 162, 16);
		g.setColor(9451100);
		g.fillRect(142, 157, 101, 47);
		g.setColor(15901575);
		g.fillRect(141, 172, 102, 1);
		for (int i = 0; i < 4; i++) {
			g.setColor(ScreenRenderer.palette[3]);
			g.fillRect(141, 45 + 20 * i, 101, 16);
		}
		g.setColor(ScreenRenderer.palette[3]);
		g.fillRect(80, 115, 52, 16);
		SpriteDraw.drawRegion(g, portrait, 0, 0, 52, 70, 0, 80, 44);
		g.setClip(0, 0, 320, 240);
		SpriteDraw.drawRegion(g, ScreenRenderer.bannerImage, 0, 0, 41, 36, 0, 89, 157);
		if (companions != null) {
			for (int i = 0; i < companions.length; i++) {
				if (companions[i] != null && companions[i].selected) {
					SpriteDraw.drawRegion(g, ScreenRenderer.bannerImage, 41 + i * 27, 4, 27, 27, 0, 96, 160);
				}
			}
		}
		g.setClip(0, 0, 320, 240);
		ByteText.drawText(g, ScreenRenderer.dataChunks[18], 145, 160, ScreenRenderer.bgColors);
		for (int i = 0; i < 3; i++) {
			// Three pips, filled up to the active companion's level.
			if (player.activeCompanion() >= 0 && i < player.companionLevel(player.activeCompanion())) {
				g.setColor(16774557);
			} else {
				g.setColor(ScreenRenderer.altPalette[3]);
			}
			g.fillRect(172 + i * 23, 162, 20, 5);
		}
		g.setClip(0, 0, 320, 240);
		ByteText.drawText(g, ScreenRenderer.dataChunks[18], 84, 117, ScreenRenderer.bgColors);
		// Stat 0 is shown plus one.
		ByteText.drawTextAligned(g, ByteText.fromInt(player.getStat(0) + 1), 119, 117, ScreenRenderer.highlightColors,
				2);
		ByteText.drawText(g, ScreenRenderer.dataChunks[6], 146, 48, ScreenRenderer.bgColors);
		byte maxHp[] = ByteText.fromInt(player.getStat(9));
		// Builds the current value, the first 6 bytes of chunk 7, then the maximum.
		ByteText.drawTextAligned(g, ByteText.concat(
				ByteText.concat(ByteText.fromInt(player.getStat(1)), ScreenRenderer.dataChunks[7], 0, 6), maxHp, 0,
				maxHp.length), 207, 47, ScreenRenderer.highlightColors, 2);
		ByteText.drawText(g, ScreenRenderer.dataChunks[108], 146, 68, ScreenRenderer.bgColors);
		byte maxMp[] = ByteText.fromInt(player.getStat(14));
		ByteText.drawTextAligned(g, ByteText.concat(
				ByteText.concat(ByteText.fromInt(player.getStat(13)), ScreenRenderer.dataChunks[7], 0, 6), maxMp, 0,
				maxMp.length), 207, 67, ScreenRenderer.highlightColors, 2);
		ByteText.drawText(g, ScreenRenderer.dataChunks[41], 146, 108, ScreenRenderer.bgColors);
		ByteText.drawTextAligned(g, ByteText.fromInt(player.getStat(3)), 207, 108, ScreenRenderer.highlightColors, 2);
		ByteText.drawText(g, ScreenRenderer.dataChunks[40], 146, 88, ScreenRenderer.bgColors);
		// Stats 2 and 7 are shown as one sum.
		ByteText.drawTextAligned(g, ByteText.fromInt(player.getStat(2) + player.getStat(7)), 207, 87,
				ScreenRenderer.highlightColors, 2);
		ByteText.drawText(g, ScreenRenderer.dataChunks[42], 83, 136, ScreenRenderer.bgColors);
		byte maxExp[] = ByteText.fromInt(player.maxExp());
		ByteText.drawTextAligned(g, ByteText.concat(
				ByteText.concat(ByteText.fromInt(player.getStat(6)), ScreenRenderer.dataChunks[7], 0, 6), maxExp, 0,
				maxExp.length), 179, 136, ScreenRenderer.highlightColors, 2);
		if (descLines != null) {
			for (int i = 0; i < descLines.length; i++) {
				ByteText.drawText(g, descLines[i], 144, 177 + i * 13, ScreenRenderer.bgColors);
			}
		}
		ScreenRenderer.drawArrowsSwapped(g, false, true);
		ScreenRenderer.dirty = false;
	}

	/**
	 * Draws a 6-wide slot grid for the item screen or shop, the money box, the selected entry's
	 * name, description and price, icons from scroll on, and optional counts. A negative selected
	 * means an equipment cell, so selected + 6 recovers its index in itemIdMap.
	 */
	private void drawListPanel(Graphics g, int scroll, int selected, int top, int rows, byte texts[][],
			byte entries[][], short counts[], byte indexMap[], int price, boolean sellMode) {
		g.setClip(0, 0, 320, 240);
		for (int i = 0; i < rows * 6; i++) {
			ScreenRenderer.drawSlotIcon(g, 84 + i % 6 * 24, top + 2 + i / 6 * 24);
		}
		g.setClip(0, 0, 320, 240);
		g.setColor(ScreenRenderer.altPalette[0]);
		g.fillRect(110, 207, 92, 14);
		ByteText.drawTextAligned(g, ByteText.fromInt(player.money), 169, 207, ScreenRenderer.bgColors, 2);
		int item;
		if (selected >= 0) {
			if (indexMap != null) {
				item = (indexMap[selected] & 0xff) * 2;
			} else {
				item = selected * 2;
			}
			g.setColor(ScreenRenderer.altPalette[0]);
			// A price of 0 or more is shown, a tenth of it when selling as sellPrice uses; -2
			// shows chunk 46 and -1 nothing.
			if (price >= 0) {
				if (sellMode) {
					ByteText.drawText(g, ScreenRenderer.dataChunks[114], 155, top + rows * 24 + 6 + 2, null);
					ByteText.drawText(g, ByteText.fromInt(price / 10), 194, top + rows * 24 + 6 + 2, null);
				} else {
					ByteText.drawText(g, ScreenRenderer.dataChunks[48], 167, top + rows * 24 + 6 + 2, null);
					ByteText.drawText(g, ByteText.fromInt(price), 194, top + rows * 24 + 6 + 2, null);
				}
			} else if (price == -2) {
				ByteText.drawText(g, ScreenRenderer.dataChunks[46], 167, top + rows * 24 + 6 + 2, null);
			}
		} else {
			// itemIdMap holds index + 1, so the text pair starts at 2 × map - 2: map 3 gives 4,
			// and an empty slot gives -2 and no text.
			item = (itemIdMap[selected + 6] & 0xff) * 2 - 2;
		}
		if (item >= 0) {
			g.setColor(ScreenRenderer.altPalette[0]);
			ByteText.drawText(g, texts[item], 84, top + rows * 24 + 8, null);
			byte desc[] = texts[item + 1];
			g.setColor(4590592);
			int start = 0;
			int lineY = 13;
			// The description ends at the first 6 ByteText.indexOf finds and breaks into 13 px
			// lines at each 4 before it.
			int end = ByteText.indexOf(desc, 6, 0);
			int lineEnd;
			// split the description at line breaks up to the end marker
			while ((lineEnd = ByteText.indexOf(desc, 4, start)) >= 0 && lineEnd < end) {
				ByteText.drawTextRange(g, desc, 84, top + rows * 24 + 8 + lineY, null, start, lineEnd);
				start = lineEnd + 1;
				lineY += 13;
			}
			ByteText.drawTextRange(g, desc, 84, top + rows * 24 + 8 + lineY, null, start, end);
		}
		int last;
		if (indexMap != null) {
			// The scroll bar counts rows: position scroll / 6 out of ceil(count / 6) - rows + 1.
			ScreenRenderer.drawScrollBar(g, 230, top + 2, rows * 24 - 2, scroll / 6,
					ByteUtil.ceilDiv(player.itemTypeCount, 6) - rows + 1);
			last = Math.min(scroll + 6 * rows, player.itemTypeCount);
			for (int i = scroll; i < last; i++) {
				drawIcon(g, entries[indexMap[i] & 0xff][3], 87 + (i - scroll) % 6 * 24, top + 5 + (i - scroll) / 6 * 24);
			}
		} else {
			ScreenRenderer.drawScrollBar(g, 230, top + 2, rows * 24 - 2, scroll / 6,
					ByteUtil.ceilDiv(menuCount, 6) - rows + 1);
			last = Math.min(scroll + 6 * rows, menuCount);
			for (int i = scroll; i < last; i++) {
				drawIcon(g, slotData[i * 4 + 3], 87 + (i - scroll) % 6 * 24, top + 5 + (i - scroll) / 6 * 24);
			}
		}
		if (counts != null) {
			g.setClip(0, 0, 320, 240);
			g.setColor(0);
			for (int i = scroll; i < last; i++) {
				// Each count gets a black box 4 px per digit plus 1, right-aligned at x 104 like
				// the digits.
				g.fillRect(103 + (i - scroll) % 6 * 24 - ByteUtil.digitCount(counts[i]) * 4,
						top + 15 + (i - scroll) / 6 * 24, ByteUtil.digitCount(counts[i]) * 4 + 1, 7);
			}
			for (int i = scroll; i < last; i++) {
				drawDigits(g, counts[i], 104 + (i - scroll) % 6 * 24, top + 16 + (i - scroll) / 6 * 24, 5, 7, digitFont,
						0, Graphics.TOP | Graphics.RIGHT);
			}
		}
		if (selected >= 0) {
			ScreenRenderer.drawCorners(g, 81 + (selected - scroll) % 6 * 24, top - 1 + (selected - scroll) / 6 * 24, 16,
					16);
		}
		SpriteDraw.drawRegion(g, ScreenRenderer.uiSheet, 90, 46, 25, 19, 0, 117, 207);
	}

	/**
	 * Maps item type and effect index to one of the four stat rows on the item screen, or -1: type
	 * 4, effect 1 goes to row 1.
	 */
	private static int statRow(int type, int effect) {
		int row = -1;
		if (effect == 0) {
			switch (type) {
				case 3:
					row = 3;
					break;
				case 4:
					row = 0;
					break;
				case 5:
					row = 2;
					break;
				case 6:
				case 7:
				case 8:
					row = 3;
					break;
				default:
					break;
			}
		} else if (effect == 1) {
			switch (type) {
				case 3:
					row = 1;
					break;
				case 4:
					row = 1;
					break;
				case 6:
				case 7:
				case 8:
					row = 0;
					break;
				default:
					break;
			}
		}
		return row;
	}

	/**
	 * Redraws the item screen when dirty: stats, equipment cells, change arrows for the selected
	 * item, and the list panel.
	 */
	private void drawItemScreen(Graphics g) {
		if (!ScreenRenderer.dirty) {
			return;
		}
		drawWorld(g);
		drawMenuTitle(g, 1);
		g.setClip(0, 0, 320, 240);
		SpriteDraw.drawRegion(g, ScreenRenderer.uiSheet, 20, 43, 14, 21, 0, 124, 20);
		g.setClip(0, 0, 320, 240);
		g.setColor(15901575);
		ScreenRenderer.drawRoundedBox(g, 75, 41, 169, 121, 8, 6);
		ScreenRenderer.drawRoundedBox(g, 75, 165, 169, 42, 8, 6);
		g.setColor(9451100);
		g.fillRect(77, 113, 165, 47);
		for (int i = 0; i < 4; i++) {
			g.setColor(ScreenRenderer.palette[3]);
			g.fillRect(150, 44 + 17 * i, 93, 16);
		}
		SpriteDraw.drawAnimation(g, 108, 9, 1, 114, 100, 0);
		g.setClip(0, 0, 320, 240);
		ByteText.drawText(g, ScreenRenderer.dataChunks[6], 150, 46, ScreenRenderer.bgColors);
		ByteText.drawTextAligned(g, ByteText.fromInt(player.getStat(9)), 191, 46, ScreenRenderer.highlightColors, 2);
		ByteText.drawText(g, ScreenRenderer.dataChunks[108], 150, 63, ScreenRenderer.bgColors);
		ByteText.drawTextAligned(g, ByteText.fromInt(player.getStat(14)), 191, 63, ScreenRenderer.highlightColors, 2);
		ByteText.drawText(g, ScreenRenderer.dataChunks[41], 150, 97, ScreenRenderer.bgColors);
		ByteText.drawTextAligned(g, ByteText.fromInt(player.getStat(3)), 191, 97, ScreenRenderer.highlightColors, 2);
		ByteText.drawText(g, ScreenRenderer.dataChunks[40], 150, 80, ScreenRenderer.bgColors);
		ByteText.drawTextAligned(g, ByteText.fromInt(player.getStat(2) + player.getStat(7)), 191, 80,
				ScreenRenderer.highlightColors, 2);
		for (int i = 0; i < 6; i++) {
			SpriteDraw.drawRegion(g, equipSlotImage, 0 + i * 22, 0, 22, 22, 0, 77 + i % 2 * 50, 44 + i / 2 * 23);
		}
		g.setClip(0, 0, 320, 240);
		// stat change arrows compared with the currently equipped item
		for (int i = 0; i < 4; i++) {
			int diff = 0;
			if (cursor >= 6) {
				// Types 3–8 are equipment. The arrow compares each effect with the same effect of
				// the item in that slot (nothing if it has fewer effects), or with nothing when the
				// slot is empty.
				if (itemData[itemIndexMap[cursor - 6] & 0xff][2] >= 3 && itemData[itemIndexMap[cursor - 6] & 0xff][2] <= 8) {
					// Types 3 to 8 use equipment slots 0 to 5.
					if ((itemIdMap[itemData[itemIndexMap[cursor - 6] & 0xff][2] - 3] & 0xff) - 1 >= 0) {
						for (int k = 0; k < itemData[itemIndexMap[cursor - 6] & 0xff][4]; k++) {
							if (i == statRow(itemData[itemIndexMap[cursor - 6] & 0xff][2], k)) {
								g.setClip(0, 0, 320, 240);
								byte worn[] = itemData[(itemIdMap[itemData[itemIndexMap[cursor - 6] & 0xff][2] - 3]
										& 0xff) - 1];
								// New amount minus the worn one: 300 against 120 gives 180.
								diff = ByteUtil.readShort(itemData[itemIndexMap[cursor - 6] & 0xff], 6 + 3 * k)
										- (k < worn[4] ? ByteUtil.readShort(worn, 6 + 3 * k) : 0);
								// Source x 0, 11 or 22 picks one of three 11 px icons for a rise,
								// a fall or no change.
								SpriteDraw.drawRegion(g, ScreenRenderer.uiSheet,
										22 + (diff > 0 ? -22 : diff == 0 ? 0 : -11), 64, 11, 11, 0, 205, 46 + 17 * i);
							}
						}
					} else if ((itemIdMap[itemData[itemIndexMap[cursor - 6] & 0xff][2] - 3] & 0xff) - 1 < 0) {
						for (int k = 0; k < itemData[itemIndexMap[cursor - 6] & 0xff][4]; k++) {
							if (i == statRow(itemData[itemIndexMap[cursor - 6] & 0xff][2], k)) {
								g.setClip(0, 0, 320, 240);
								diff = ByteUtil.readShort(itemData[itemIndexMap[cursor - 6] & 0xff], 6 + 3 * k);
								SpriteDraw.drawRegion(g, ScreenRenderer.uiSheet,
										22 + (diff > 0 ? -22 : diff == 0 ? 0 : -11), 64, 11, 11, 0, 205, 46 + 17 * i);
							}
						}
					}
				} else {
					g.setClip(0, 0, 320, 240);
					diff = 0;
					SpriteDraw.drawRegion(g, ScreenRenderer.uiSheet, 22, 64, 11, 11, 0, 205, 46 + 17 * i);
				}
			} else {
				g.setClip(0, 0, 320, 240);
				SpriteDraw.drawRegion(g, ScreenRenderer.uiSheet, 22, 64, 11, 11, 0, 205, 46 + 17 * i);
				g.setClip(0, 0, 320, 240);
			}
			g.setClip(0, 0, 320, 240);
			// The size of the difference is shown; rows no effect maps to show 0.
			ByteText.drawTextAligned(g, ByteText.fromInt(Math.abs(diff)), 229, 46 + 17 * i,
					ScreenRenderer.highlightColors, 2);
		}
		if (cursor > 5) {
			// Type-1 items pass -2, so the panel shows chunk 46 in place of a price.
			drawListPanel(g, scrollOffset, cursor - 6, 112, 2, itemTexts, itemData, player.itemCounts, itemIndexMap,
					itemData[itemIndexMap[cursor - 6] & 0xff][2] != 1
							? ByteUtil.readShort(itemData[itemIndexMap[cursor - 6] & 0xff], 0) & 0xffff
							: -2,
					true);
		} else {
			drawListPanel(g, scrollOffset, cursor - 6, 112, 2, itemTexts, itemData, player.itemCounts, itemIndexMap, -1,
					true);
		}
		// Equipped icons go into the 2 × 3 grid through itemIdMap's index + 1.
		for (int i = 0; i < 6; i++) {
			int item;
			if ((item = itemIdMap[i] & 0xff) > 0) {
				drawIcon(g, itemData[item - 1][3], 78 + i % 2 * 50 + 2, 46 + i / 2 * 23);
			}
		}
		if (cursor < 6) {
			ScreenRenderer.drawCorners(g, 74 + cursor % 2 * 50, 41 + cursor / 2 * 23, 16, 16);
		}
		ScreenRenderer.dirty = false;
	}

	/**
	 * Shared yes/no panel with the fixed prompt chunks 179 and 180.
	 */
	private static void drawConfirm(Graphics g) {
		ScreenRenderer.drawPanel(g, 82, 67, 156, 105, false);
		g.setClip(0, 0, 320, 240);
		ByteText.drawText(g, ScreenRenderer.dataChunks[13], 94, 153, ScreenRenderer.bgColors);
		ByteText.drawText(g, ScreenRenderer.dataChunks[14], 214, 153, ScreenRenderer.bgColors);
		g.setColor(ScreenRenderer.altPalette[0]);
		ByteText.drawText(g, ScreenRenderer.dataChunks[179], 124, 87, null);
		ByteText.drawText(g, ScreenRenderer.dataChunks[180], 133, 105, null);
	}

	/**
	 * Redraws the shop when dirty, with five rows and the selected row's price.
	 */
	private void drawShop(Graphics g) {
		if (!ScreenRenderer.dirty) {
			return;
		}
		drawWorld(g);
		g.setClip(0, 0, 320, 240);
		ScreenRenderer.drawDialog(g);
		g.setClip(0, 0, 320, 240);
		SpriteDraw.drawRegion(g, ScreenRenderer.uiSheet, 91, 43, 23, 21, 0, 124, 18);
		g.setClip(0, 0, 320, 240);
		g.setColor(15901575);
		ScreenRenderer.drawRoundedBox(g, 75, 41, 169, 121, 8, 6);
		ScreenRenderer.drawRoundedBox(g, 75, 165, 169, 42, 8, 6);
		g.setClip(0, 0, 320, 240);
		ByteText.drawText(g, ScreenRenderer.dataChunks[53], 148, 24, ScreenRenderer.borderColors);
		drawListPanel(g, scrollOffset, cursor, 39, 5, slotTexts, null, null, null,
				ByteUtil.readShort(slotData, cursor * 4 + 1) & 0xffff, false);
		ScreenRenderer.dirty = false;
	}

	/**
	 * Redraws four companion panels when dirty; rows up to rowCount get a banner, level pips and
	 * three buttons.
	 */
	private void drawCompanions(Graphics g) {
		if (!ScreenRenderer.dirty) {
			return;
		}
		drawWorld(g);
		drawMenuTitle(g, 2);
		g.setClip(0, 0, 320, 240);
		SpriteDraw.drawRegion(g, ScreenRenderer.uiSheet, 36, 43, 22, 21, 0, 124, 20);
		g.setClip(0, 0, 320, 240);
		for (int i = 0; i < 4; i++) {
			g.setColor(15901575);
			ScreenRenderer.drawRoundedBox(g, 75, 40 + i * 44, 170, 40, 8, 6);
			g.setColor(9451100);
			g.fillRect(136, 44 + i * 45, 102, 16);
			ByteText.drawText(g, ScreenRenderer.dataChunks[18], 138, 46 + i * 45, ScreenRenderer.bgColors);
		}
		for (int i = 0; i < 4; i++) {
			SpriteDraw.drawRegion(g, ScreenRenderer.bannerImage, 0, 0, 41, 36, 0, 92, 43 + i * 44);
		}
		for (int i = 0; i < rowCount + 1; i++) {
			SpriteDraw.drawRegion(g, ScreenRenderer.bannerImage, 41 + i * 27, 4, 27, 27, 0, 98, 47 + i * 44);
			for (int j = 0; j < 3; j++) {
				if (i * 3 + j == cursor) {
					// A button is the 16 px piece drawn plain, then with transform 1 at 15 px to
					// its right.
					SpriteDraw.drawRegion(g, ScreenRenderer.uiSheet, 14, 1, 16, 17, 0, 136 + j * 35, 44 + i * 45 + 17);
					SpriteDraw.drawRegion(g, ScreenRenderer.uiSheet, 14, 1, 16, 17, 1, 136 + j * 35 + 15,
							44 + i * 45 + 17);
				} else {
					SpriteDraw.drawRegion(g, ScreenRenderer.uiSheet, 14, 23, 16, 17, 0, 136 + j * 35, 44 + i * 45 + 17);
					SpriteDraw.drawRegion(g, ScreenRenderer.uiSheet, 14, 23, 16, 17, 1, 136 + j * 35 + 15,
							44 + i * 45 + 17);
				}
				g.setClip(0, 0, 320, 240);
				if (j < player.companionLevel(i)) {
					g.setColor(16774557);
				} else {
					g.setColor(ScreenRenderer.altPalette[3]);
				}
				g.fillRect(167 + j * 23, 50 + 44 * i, 20, 5);
				g.setColor(ScreenRenderer.altPalette[0]);
				if (j < 2) {
					// Column 1 reads chunk 113 when disabled, chunk 28 when selected, else chunk
					// 123; column 0 reads chunk 122 and column 2 chunk 22.
					if (j == 1 && !companions[i].enabled) {
						ByteText.drawText(g, ScreenRenderer.dataChunks[113], 136 + j * 35 + 3, 44 + i * 45 + 17 + 2,
								null);
					} else if (j == 1 && companions[i].selected) {
						ByteText.drawText(g, ScreenRenderer.dataChunks[28], 136 + j * 35 + 3, 44 + i * 45 + 17 + 2,
								null);
					} else {
						ByteText.drawText(g, ScreenRenderer.dataChunks[122 + j], 136 + j * 35 + 3,
								44 + i * 45 + 17 + 2, null);
					}
				} else {
					ByteText.drawText(g, ScreenRenderer.dataChunks[22], 136 + j * 35 + 3, 44 + i * 45 + 17 + 2, null);
				}
			}
		}
		g.setColor(ScreenRenderer.altPalette[0]);
		for (int i = 0; i < rowCount + 1; i++) {
			// setState loads all four rows into menuRows, so any rowCount up to 3 has text.
			for (int j = 0; j < menuRows[i].length; j++) {
				ByteText.drawText(g, menuRows[i][j], 80, 42 + i * 44 + j * 13, null);
			}
		}
		ScreenRenderer.dirty = false;
	}

	/**
	 * Redraws the quest log when dirty: six titles from scrollOffset, corners on the cursor row
	 * and the description below.
	 */
	private void drawQuestLog(Graphics g) {
		if (!ScreenRenderer.dirty) {
			return;
		}
		drawWorld(g);
		drawMenuTitle(g, 3);
		g.setClip(0, 0, 320, 240);
		SpriteDraw.drawRegion(g, ScreenRenderer.uiSheet, 58, 43, 24, 21, 0, 124, 18);
		g.setClip(0, 0, 320, 240);
		g.setColor(15901575);
		ScreenRenderer.drawRoundedBox(g, 75, 41, 169, 96, 8, 6);
		ScreenRenderer.drawRoundedBox(g, 75, 143, 169, 59, 8, 6);
		g.setColor(ScreenRenderer.altPalette[0]);
		int last = Math.min(scrollOffset + 6, 30);
		for (int row = scrollOffset; row < last; row++) {
			ByteText.drawText(g, menuTexts[row * 2], 104, 42 + (row - scrollOffset) * 16, ScreenRenderer.bgColors);
		}
		ScreenRenderer.drawCorners(g, 75, 38 + (cursor - scrollOffset) * 16, 144, 10);
		g.setClip(0, 0, 320, 240);
		g.setColor(ScreenRenderer.altPalette[0]);
		for (int i = 0; i < descLines.length; i++) {
			ByteText.drawRichText(g, descLines[i], 84, 145 + i * 13);
		}
		ScreenRenderer.drawScrollBar(g, 233, 42, 92, scrollOffset, 25);
		ScreenRenderer.dirty = false;
	}

	/**
	 * Centres a panel for count options in 18 px rows: count 3 puts the top at (243 - 54) / 2 = 94
	 * and the highlight at 112 + 18 × selected.
	 */
	private static void drawOptionBox(Graphics g, int selected, int count, byte options[][]) {
		g.setClip(0, 0, 320, 240);
		ScreenRenderer.drawPanel(g, 116, (243 - count * 18) / 2, 88, count * 18 + 33, false);
		g.setClip(0, 0, 320, 240);
		g.setColor(ScreenRenderer.altPalette[0]);
		g.fillRect(131, (243 - count * 18) / 2 + 18 + selected * 18, 58, 14);
		g.setClip(0, 0, 320, 240);
		g.setColor(9451100);
		for (int i = 0; i < count; i++) {
			ByteText.drawText(g, options[i], 148, (243 - count * 18) / 2 + 20 + i * 18, null);
		}
	}

	/**
	 * Height comes from subMenu.length, so a titled menu reserves a row for the title
	 * subMenu[subCount] and shifts its options down one row; three entries give 87 px at top 76.
	 */
	private void drawSubMenu(Graphics g, boolean withTitle) {
		int height = 33 + 18 * subMenu.length;
		g.setClip(0, 0, 320, 240);
		ScreenRenderer.drawPanel(g, 110, (240 - height) / 2, 100, height, true);
		g.setColor(ScreenRenderer.altPalette[0]);
		g.setClip(0, 0, 320, 240);
		g.fillRect(120, (240 - height) / 2 + 18 + (subCursor + (withTitle ? 1 : 0)) * 18, 80, 14);
		g.setClip(0, 0, 320, 240);
		if (withTitle) {
			ByteText.drawTextAligned(g, subMenu[subCount], 160, (240 - height) / 2 + 20, ScreenRenderer.bgColors, 2);
		}
		g.setColor(16777215);
		for (int i = 0; i < subCount; i++) {
			ByteText.drawTextAligned(g, subMenu[i], 160, (240 - height) / 2 + 20 + (i + (withTitle ? 1 : 0)) * 18,
					null, 2);
		}
	}

	private void drawAmountBox(Graphics g, int selected) {
		g.setClip(0, 0, 320, 240);
		ScreenRenderer.drawPanel(g, 116, 94, 88, 87, false);
		g.setClip(0, 0, 320, 240);
		drawAmountRows(g, selected);
	}

	private void drawAmountRows(Graphics g, int selected) {
		g.setColor(ScreenRenderer.altPalette[0]);
		// The highlight is 76 px wide on the count row and 58 px elsewhere, centred at (320 - 76)
		// / 2 = 122 or 131; the arrows show only when the count can go down or up.
		g.fillRect((320 - (selected == 0 ? 76 : 58)) / 2, 112 + selected * 18, selected == 0 ? 76 : 58, 14);
		g.setColor(9451100);
		for (int i = 0; i < 3; i++) {
			ByteText.drawText(g, amountLabels[i], 160 - (i == 0 ? 24 : 12), 114 + i * 18, null);
		}
		ByteText.drawTextAligned(g, ByteText.fromInt(itemCount), 179, 114, null, 2);
		if (selected == 0) {
			if (itemCount > 1) {
				g.fillTriangle(164, 120, 168, 116, 168, 124);
			}
			if (itemCount < limit) {
				g.fillTriangle(194, 120, 190, 116, 190, 124);
			}
		}
	}

	/**
	 * Alert text in red, centred in a fixed panel.
	 */
	private static void drawAlert(Graphics g, byte text[]) {
		g.setClip(0, 0, 320, 240);
		ScreenRenderer.drawPanel(g, 77, 105, 165, 28, false);
		g.setColor(16711680);
		g.setClip(0, 0, 320, 240);
		ByteText.drawTextAligned(g, text, 160, 114, null, 2);
	}

	/**
	 * Redraws the system menu when dirty; entry 1 is left out of the loop and drawn with an icon
	 * and gradient colours instead.
	 */
	private void drawSystemMenu(Graphics g) {
		if (!ScreenRenderer.dirty) {
			return;
		}
		drawWorld(g);
		g.setClip(0, 0, 320, 240);
		ScreenRenderer.drawPanel(g, 116, 58, 88, 123, true);
		g.setClip(0, 0, 320, 240);
		g.setColor(ScreenRenderer.altPalette[0]);
		g.fillRect(125, 76 + cursor * 18, 70, 15);
		g.setColor(16777215);
		for (int i = 0; i < 5; i++) {
			if (i != 1) {
				ByteText.drawText(g, ScreenRenderer.dataChunks[71 + i], 136, 78 + i * 18, null);
			}
		}
		SpriteDraw.drawRegion(g, ScreenRenderer.uiSheet, 101, 0, 13, 11, 0, 129, 96);
		g.setClip(0, 0, 320, 240);
		ByteText.drawText(g, ScreenRenderer.dataChunks[72], 143, 96, ScreenRenderer.gradientColors);
		ScreenRenderer.dirty = false;
	}

	/**
	 * Map first, then the boss counter and HUD on top.
	 */
	public final void drawWorld(Graphics g) {
		screen.draw(g);
		drawBossBar(g);
		drawHud(g);
	}

	public static void drawTriggers(Graphics g, int x, int y) {
		for (int i = 0; i < triggerCount; i++) {
			triggers[i].draw(g, x, y);
		}
	}

	/**
	 * Health bar 53 px at full health: 60 of 120 fills 26 px. The level reads stat 0 / 2 + 10 for
	 * the main enemy and stat 0 + 1 for others; the counter shows bossPos / 4.
	 */
	private void drawBossBar(Graphics g) {
		if (activeBoss != null) {
			g.setClip(0, 0, 320, 240);
			g.setColor(0);
			g.fillRect(223, 32, 95, 10);
			g.setColor(16774557);
			g.drawRect(260, 33, 56, 7);
			g.setColor(15205890);
			g.fillRect(262, 35, activeBoss.getStat(1) * 53 / activeBoss.getStat(9), 4);
			ByteText.drawText(g, ScreenRenderer.dataChunks[79], 225, 31, null);
			if (activeBoss == mainEnemy) {
				ByteText.drawText(g, ByteText.fromInt(activeBoss.getStat(0) / 2 + 10), 244, 31, null);
			} else {
				ByteText.drawText(g, ByteText.fromInt(activeBoss.getStat(0) + 1), 244, 31, null);
			}
			SpriteDraw.drawAnimation(g, 59, 0, 0, 303, 75, 0);
			drawDigits(g, bossPos / 4, 284, 56, 18, 26, bossDigits, 0, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * With no player only the clip and colour are set. Bars scale current over maximum: enemy
	 * health 259 px, experience 170 px, HP and MP 114 px.
	 */
	private void drawHud(Graphics g) {
		g.setClip(0, 0, 320, 240);
		if (player == null) {
			g.setColor(0);
			return;
		}
		g.drawImage(hudImage, 0, 240, Graphics.BOTTOM | Graphics.LEFT);
		if (mainEnemy != null && mainEnemy.state != 7 && mainEnemy.state != 51 && mainEnemy.getStat(1) > 0) {
			g.setColor(0);
			g.fillRect(11, 18, 33, 10);
			g.drawRect(43, 20, 260, 4);
			g.drawRect(43, 20, 260, 5);
			g.setColor(4473666);
			g.fillRect(44, 21, 259, 3);
			g.setColor(14297622);
			ByteText.drawText(g, ScreenRenderer.dataChunks[78], 12, 17, null);
			g.fillRect(44, 21, 259 * mainEnemy.getStat(1) / mainEnemy.getStat(9), 3);
		}
		if (companions != null) {
			for (int i = 0; i < companions.length; i++) {
				if (companions[i] != null && companions[i].selected) {
					SpriteDraw.drawRegion(g, ScreenRenderer.bannerImage, 41 + i * 27, 4, 27, 27, 0, 242, 205);
				}
			}
		}
		g.setClip(0, 0, 320, 240);
		// Stat 6 of 50 with a maximum of 200 gives 42, drawn 43 px wide.
		int expWidth = player.getStat(6) * 170 / player.maxExp();
		g.setColor(3726361);
		g.setColor(1942016);
		g.fillRect(103, 237, expWidth + 1, 2);
		ScreenRenderer.drawStripes(g, 119, 203, 114 * player.getStat(1) / player.getStat(9),
				player.buffTimer > 0 ? ScreenRenderer.coolColors : ScreenRenderer.warmColors);
		ByteText.drawTextAligned(g, ByteText.fromInt(player.getStat(0) + 1), 93, 224, ScreenRenderer.highlightColors,
				2);
		ScreenRenderer.drawStripes(g, 119, 210, 114 * player.getStat(13) / player.getStat(14),
				ScreenRenderer.mpColors);
		g.setClip(0, 0, 320, 240);
		g.drawImage(statusIcon, 102, 215, 0);
		// quick item counts
		for (int i = 0; i < 6; i++) {
			// Quick items are ids 189 to 194; the count stays 0 when the bag lacks one.
			short count = 0;
			g.setClip(0, 0, 320, 240);
			for (int j = 0; j < player.itemIds.length; j++) {
				if ((player.itemIds[j] & 0xff) == 189 + i) {
					count = player.itemCounts[j];
					drawNumber(g, count, 64 + i * 22 + 40, 230, 100);
					break;
				}
			}
			drawNumber(g, count, 64 + i * 22 + 40, 230, 100);
		}
	}

	/**
	 * Redraws the options screen when dirty: four entries 38 px apart from chunks 181, 183, 185
	 * and 187, the one at FrameClock.optionIndex in highlight colours.
	 */
	public final void drawOptions(Graphics g) {
		if (!ScreenRenderer.dirty) {
			return;
		}
		drawWorld(g);
		g.setClip(0, 0, 320, 240);
		ScreenRenderer.drawPanel(g, 72, 18, 176, 204, true);
		g.setClip(0, 0, 320, 240);
		ScreenRenderer.fillSolid(g, 82, 41, 156, 152);
		g.setColor(4590592);
		for (int i = 0; i < 3; i++) {
			g.drawLine(82, 79 + 38 * i, 237, 79 + 38 * i);
		}
		ByteText.drawText(g, ScreenRenderer.dataChunks[72], 136, 29, ScreenRenderer.borderColors);
		for (int i = 0; i < 4; i++) {
			if (i == FrameClock.optionIndex) {
				if (i == 2) {
					ByteText.drawText(g, ScreenRenderer.dataChunks[181 + i * 2], 96, 54 + 38 * i,
							ScreenRenderer.bgColors);
				} else {
					ByteText.drawText(g, ScreenRenderer.dataChunks[181 + i * 2], 96, 54 + 38 * i,
							ScreenRenderer.bgColors);
				}
			} else {
				g.setColor(ScreenRenderer.altPalette[0]);
				ByteText.drawText(g, ScreenRenderer.dataChunks[181 + i * 2], 96, 54 + 38 * i, null);
			}
		}
		ScreenRenderer.dirty = false;
	}

	/**
	 * Draws the screen for gameState; paused states below 6 are skipped until frameSkip reaches 4.
	 * States 2 and below then get the centred stage message and the message strip.
	 */
	public final void paint(Graphics g) {
		if (paused && frameSkip < 4 && gameState < 6) {
			return;
		}
		switch (gameState) {
			case 1:
				drawWorld(g);
				if (lastMessage >= 0) {
					// The panel grows 6 px per byte of the text plus 28.
					int width = stageTexts[lastMessage].length * 6 + 28;
					g.setClip(0, 0, 320, 240);
					ScreenRenderer.drawPanel(g, 316 - width, 3, width, 21, false);
					ByteText.drawText(g, stageTexts[lastMessage], 330 - width, 8, ScreenRenderer.bgColors);
				}
				ScreenRenderer.drawLeftRightArrows(g, true, true);
				break;
			case 2:
				drawWorld(g);
				break;
			case 3: {
				screen.draw(g);
				g.setClip(0, 0, 320, 240);
				ScreenRenderer.drawInsetPanel(g, 0, 192, 320, 48);
				g.setClip(0, 0, 320, 240);
				g.setColor(ScreenRenderer.altPalette[0]);
				byte suffix[] = ScreenRenderer.dataChunks[15];
				// The revive cost is 200 × (stat 0 + 1): stat 0 of 4 costs 1000.
				byte cost[] = ByteText.concat(ByteText.fromInt(player.getStat(0) * 200 + 200), suffix, 0,
						suffix.length);
				ByteText.drawText(g, ByteText.concat(ScreenRenderer.dataChunks[112], cost, 0, cost.length), 8, 202,
						null);
				g.setColor(16777215);
				ByteText.drawText(g, ScreenRenderer.dataChunks[13], 8, 222, null);
				ByteText.drawText(g, ScreenRenderer.dataChunks[14], 301, 222, null);
				break;
			}
			case 4:
				drawWorld(g);
				break;
			case 7:
			case 41: {
				screen.draw(g);
				g.setClip(0, 0, 320, 240);
				if (player == null) {
					g.setColor(0);
				}
				ScreenRenderer.drawInsetPanel(g, 0, 192, 320, 48);
				g.setClip(0, 0, 320, 240);
				// Two lines per page from cursor.
				int last = Math.min(cursor + 2, menuCount);
				g.setColor(ScreenRenderer.altPalette[0]);
				for (int line = cursor; line < last; line++) {
					ByteText.drawPlainText(g, menuTexts[line], 22, 202 + (line - cursor) * 17);
				}
				ScreenRenderer.dirty = false;
				int speaker;
				// low byte selects the speaker portrait, bit 8 the side it is drawn on
				if ((speaker = pageKind & 0xff) != 255) {
					// The high nibble plus 93 picks the animation and the low nibble its set: 0x21
					// uses animation 95, set 1; bit 8 moves it to x 320 and changes the last
					// argument to 0.
					SpriteDraw.drawAnimation(g, (speaker >>> 4) + 93, speaker & 0xf, portraitFrame++,
							(pageKind & 0x100) == 0 ? 0 : 320, 192, (pageKind & 0x100) != 0 ? 0 : 1);
				}
				break;
			}
			case 9:
				drawQuestLog(g);
				ScreenRenderer.drawArrowsSwapped(g, false, true);
				break;
			case 13:
				drawMainMenu(g);
				break;
			case 14:
			case 103:
				drawStatus(g);
				break;
			case 15:
			case 104:
				drawCompanions(g);
				ScreenRenderer.drawArrowsSwapped(g, true, true);
				break;
			case 17:
				drawItemScreen(g);
				// The left arrow shows when the selection has an action: a bag item not of type 1,
				// or an occupied equipment cell.
				ScreenRenderer.drawArrowsSwapped(g,
						cursor > 5 ? itemData[itemIndexMap[cursor - 6] & 0xff][2] != 1 : (itemIdMap[cursor] & 0xff) > 0,
						true);
				break;
			case 19:
			case 24:
				drawItemScreen(g);
				drawOptionBox(g, subCursor, subCount, subMenu);
				ScreenRenderer.drawArrowsSwapped(g, true, true);
				break;
			case 21:
				drawItemScreen(g);
				drawSellBox(g);
				ScreenRenderer.drawArrowsSwapped(g, true, true);
				break;
			case 23:
				drawItemScreen(g);
				drawAlert(g, dialogText);
				ScreenRenderer.drawArrowsSwapped(g, true, true);
				break;
			case 33:
				drawSystemMenu(g);
				ScreenRenderer.drawArrowsBottom(g, true, true);
				break;
			case 35:
			case 40:
				drawWorld(g);
				drawSubMenu(g, true);
				ScreenRenderer.drawArrowsBottom(g, true, true);
				break;
			case 38:
				drawWorld(g);
				g.setClip(0, 0, 320, 240);
				drawAlert(g, dialogText);
				break;
			case 42:
				drawWorld(g);
				drawSubMenu(g, false);
				ScreenRenderer.drawArrowsBottom(g, true, true);
				break;
			case 43:
			case 89:
				drawShop(g);
				ScreenRenderer.drawArrowsSwapped(g, true, true);
				break;
			case 44:
			case 91:
				drawShop(g);
				g.setClip(0, 0, 320, 240);
				ScreenRenderer.drawPanel(g, 116, 94, 87, 87, false);
				drawAmountRows(g, amountCursor);
				ScreenRenderer.drawPanel(g, 116, 71, 88, 23, false);
				// The total turns red when it exceeds the player's money.
				if (limit > player.money) {
					g.setColor(16711680);
				} else {
					g.setColor(16777215);
				}
				ByteText.drawText(g, ByteText.fromInt(limit), 164, 77, null);
				ByteText.drawText(g, ScreenRenderer.dataChunks[50], 136, 77, ScreenRenderer.bgColors);
				ScreenRenderer.drawArrowsSwapped(g, true, true);
				break;
			case 46:
			case 92:
				drawShop(g);
				g.setClip(0, 0, 320, 240);
				drawConfirm(g);
				break;
			case 64:
				if (ScreenRenderer.dirty) {
					drawWorld(g);
					int height;
					// Kinds other than 0, 5 and 6 size to their lines, up to 5: three lines give 3
					// × 13 - 2 + 20 = 57 px; those three kinds use 87 px.
					if (pageKind != 0 && pageKind != 6 && pageKind != 5) {
						height = Math.min(5, menuTexts.length) * 13 - 2 + 20;
					} else {
						height = 87;
					}
					g.setClip(0, 0, 320, 240);
					ScreenRenderer.drawPanel(g, 12, (240 - height) / 2, 296, height, false);
					g.setClip(0, 0, 320, 240);
					int top;
					int last;
					if (pageKind != 0 && pageKind != 6) {
						if (pageKind == 5) {
							g.setColor(16777215);
							ByteText.drawText(g, ScreenRenderer.dataChunks[13], 30, (240 + height) / 2 - 22, null);
							ByteText.drawText(g, ScreenRenderer.dataChunks[14], 278, (240 + height) / 2 - 22, null);
							int textTop = (240 - height) / 2 + 10;
							int lastLine = Math.min(cursor + 4, menuCount);
							g.setColor(ScreenRenderer.altPalette[0]);
							for (int line = cursor; line < lastLine; line++) {
								ByteText.drawRichText(g, menuTexts[line], 28, textTop + (line - cursor) * 13);
							}
							ScreenRenderer.dirty = false;
							break;
						}
						top = (240 - height) / 2 + 10;
						last = Math.min(cursor + 5, menuCount);
					} else {
						top = (240 - height) / 2 + 8;
						ByteText.drawText(g, ScreenRenderer.dataChunks[51], 142, top, ScreenRenderer.bgColors);
						top += 15;
						last = Math.min(cursor + 4, menuCount);
					}
					g.setColor(ScreenRenderer.altPalette[0]);
					for (int line = cursor; line < last; line++) {
						ByteText.drawPlainText(g, menuTexts[line], 28, top + (line - cursor) * 13);
					}
					ScreenRenderer.dirty = false;
				}
				break;
			case 65:
				drawWorld(g);
				// Plays the animation at the screen position script opcode 38 stored in cursor and
				// menuCount.
				SpriteDraw.drawAnimation(g, 58, pageKind, FrameClock.tick, cursor, menuCount, 0);
				break;
			case 87:
			case 90:
				drawShop(g);
				drawAlert(g, ScreenRenderer.dataChunks[47]);
				ScreenRenderer.drawArrowsSwapped(g, true, true);
				break;
			case 94:
			case 105:
				drawCompanions(g);
				drawAlert(g, dialogText);
				ScreenRenderer.drawArrowsSwapped(g, true, true);
				break;
			case 96:
			case 106:
				drawCompanions(g);
				drawConfirm(g);
				break;
			case 98:
			case 100:
				drawItemScreen(g);
				g.setClip(0, 0, 320, 240);
				drawConfirm(g);
				break;
			case 102:
				drawWorld(g);
				g.setClip(0, 0, 320, 240);
				drawConfirm(g);
				break;
			case 116:
				drawDescPopup(g);
				break;
			case 125:
			case 126:
				drawWorld(g);
				g.setClip(0, 0, 320, 240);
				ScreenRenderer.drawPanel(g, 72, 18, 176, 204, false);
				g.setColor(ScreenRenderer.altPalette[0]);
				g.setClip(0, 0, 320, 240);
				// Two fixed strings around the cost from player.upgradeCost for the companion row.
				g.drawString(new StringBuffer().append("\u5347\u7ea7\u9700\u8981").append(player.upgradeCost(cursor / 3))
						.append("\u91d1\u94b1").toString(), 160, 27, Graphics.TOP | Graphics.HCENTER);
				g.drawString("\u662f\u5426\u5347\u7ea7\uff1f", 160, 47, Graphics.TOP | Graphics.HCENTER);
				ScreenRenderer.drawArrowsSwapped(g, true, true);
				break;
			default:
				break;
		}
		// States above 2 end here, so the stage message and strip show only in play and scripted
		// play.
		if (gameState > 2) {
			return;
		}
		// messageTimer drops by one per paint.
		if (messageTimer-- > 0) {
			g.setClip(0, 0, 320, 211);
			ScreenRenderer.fillRect(g, 126, 90, 68, 31, 9451100);
			ScreenRenderer.drawCorners(g, 126, 90, 57, 21);
			g.setClip(0, 0, 320, 211);
			ByteText.drawTextAligned(g, stageTexts[messageId], 160, 100, ScreenRenderer.bgColors, 2);
		}
		drawMessages(g);
	}

	/**
	 * Shows the sale total from sellPrice above the count dialog.
	 */
	private void drawSellBox(Graphics g) {
		ScreenRenderer.drawPanel(g, 116, 71, 88, 23, false);
		drawAmountBox(g, amountCursor);
		ByteText.drawText(g, ByteText.fromInt(sellPrice(itemCount)), 164, 77, null);
		ByteText.drawText(g, ScreenRenderer.dataChunks[50], 136, 77, ScreenRenderer.bgColors);
	}

	private void drawDescPopup(Graphics g) {
		g.setClip(0, 0, 320, 240);
		ScreenRenderer.drawPanel(g, 100, 100, 120, 40, false);
		g.setClip(0, 0, 320, 240);
		g.setColor(ScreenRenderer.altPalette[0]);
		for (int i = 0; i < descLines.length; i++) {
			ByteText.drawText(g, descLines[i], 110, 100 + i * 13 + 8, null);
		}
	}
}
