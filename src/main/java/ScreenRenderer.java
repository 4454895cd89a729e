/*
 * Draws the game's title, menu, list, text, progress and dialog screens, using static Image fields
 * and text chunks shared by every method. loadDataChunks must run first, because nearly every text
 * call indexes dataChunks read from /st.dat. The row loaders split one chunk into currentRows and
 * set dirty; drawList, drawTextScreen and drawPagedList repaint their static part only while dirty
 * is set, then clear it. Load methods fill the image fields and release methods null them, so a
 * draw must follow its matching load. Blinking and jitter effects read FrameClock.frame through
 * ticks().
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// General-purpose screen renderer: text rows, backgrounds, panels, buttons and menu screens.
// All screens are drawn on a 320x240 frame.
public final class ScreenRenderer {
    public static final int[] palette = {10168320, 2511245, 6499264, 9451100};
    public static final int[] altPalette = {4590592, 401219, 3278204, 5639468};
    /**
     * Twelve-entry colour tables passed as the colour argument of the ByteText draw calls;
     * bgColors repeats one value in every entry.
     */
    public static final int[] bgColors = {16774557, 16774557, 16774557, 16774557, 16774557, 16774557, 16774557, 16774557, 16774557, 16774557, 16774557, 16774557};
    public static final int[] gradientColors = {16773420, 16773420, 16773420, 16770860, 16767020, 16763180, 16759596, 16757292, 16757292, 16757292, 16757292, 16757292};
    public static final int[] borderColors = {2122048, 2122048, 2122048, 2122048, 2122048, 2122048, 2122048, 2122048, 2122048, 2122048, 2122048, 2122048};
    public static final int[] highlightColors = {16767565, 16767565, 16767565, 16767565, 16754483, 16754483, 16754483, 16754483, 16734988, 16734988, 16734988, 16734988};
    public static final int[] mpColors = {19419, 5303255, 1536394, 829617, 1536394};
    public static final int[] warmColors = {16741478, 16122371, 16122371, 16122371, 12128003};
    public static final int[] coolColors = {8043874, 2986024, 2986024, 243022, 88402};
    /**
     * Filled by loadDataChunks; the fixed indexes used below, such as 116 + index, need the file
     * to hold that many chunks.
     */
    public static byte[][] dataChunks;
    /**
     * Set by the row loaders and cleared after one full repaint, so drawList and drawTextScreen
     * draw nothing again until rows are reloaded.
     */
    public static boolean dirty;
    private static Image headerImage;
    private static Image footerImage;
    private static Image backgroundImage;
    private static Image buttonImage;
    private static Image[] menuImages;
    public static Image uiSheet;
    public static Image bannerImage;
    public static Image iconSheet;
    /**
     * Null after clearRows; every method that reads currentRows.length needs a loader to have run
     * since then.
     */
    public static byte[][] currentRows;
    /**
     * Holds the row count after loadRowsTitle, but the ByteUtil.ceilDiv result of the row count
     * and 13 after loadRowsScores; loadRowsMenu leaves it unchanged.
     */
    public static int rowCount;
    public static int frameIndex = 0;
    public static int stateIndex = 1;

    // -----------------------------------------------------------------------
    // Title menu / background image loading.
    // -----------------------------------------------------------------------
    public static void loadMenuImages() {
        // Built once and kept; releaseImages nulls the array so the next call reloads every entry.
        if (menuImages == null) {
            menuImages = new Image[Config.count];
            int slotBase = 2;
            for (int d = 0; d < Config.count; d++) {
                // An option counts as set when its string is anything other than the literal text
                // "null".
                boolean optionASet = !"null".equals(Game.optionA);
                boolean optionBSet = !"null".equals(Game.optionB);
                if (optionASet) {
                    if (optionBSet) {
                        // both options set: sequential slots
                        menuImages[d] = SpriteDraw.loadImage(4, slotBase + d);
                    } else {
                        // optionA set only: skip one slot from the second image on
                        if (d < 1) {
                            menuImages[d] = SpriteDraw.loadImage(4, slotBase + d);
                        } else {
                            // With Config.count 3 and only optionA set, the entries load slots 2,
                            // 4 and 5, skipping slot 3.
                            menuImages[d] = SpriteDraw.loadImage(4, slotBase + d + 1);
                        }
                    }
                } else {
                    if (optionBSet) {
                        // optionB set only: skip one slot from the third image on
                        if (d < 2) {
                            menuImages[d] = SpriteDraw.loadImage(4, slotBase + d);
                        } else {
                            // With Config.count 3 and only optionB set, the entries load slots 2,
                            // 3 and 5, skipping slot 4.
                            menuImages[d] = SpriteDraw.loadImage(4, slotBase + d + 1);
                        }
                    } else {
                        // neither set: skip two slots from the second image on
                        if (d < 1) {
                            menuImages[d] = SpriteDraw.loadImage(4, slotBase + d);
                        } else {
                            // With Config.count 3 and neither option set, the entries load slots
                            // 2, 5 and 6, skipping slots 3 and 4.
                            menuImages[d] = SpriteDraw.loadImage(4, slotBase + d + 2);
                        }
                    }
                }
            }
        }
        // Bank 4 slot 1 is the same image loadBackground loads, so either loader serves
        // drawTitleMenu and drawBackground.
        if (backgroundImage == null) {
            backgroundImage = SpriteDraw.loadImage(4, 1);
        }
        if (buttonImage == null) {
            // Any load failure is swallowed and buttonImage stays null. drawTitleMenu then passes that
            // null on to drawImage and drawRegion.
            try {
                // Loaded straight from the application resources rather than through
                // SpriteDraw.loadImage.
                buttonImage = Image.createImage("/jt.png");
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Header, footer and sheet images are not touched here; releaseHeaderFooter clears the first
     * two.
     */
    public static void releaseImages() {
        backgroundImage = null;
        menuImages = null;
        buttonImage = null;
    }

    // -----------------------------------------------------------------------
    // Text-row helpers: draw lines of pre-loaded ByteText content.
    // -----------------------------------------------------------------------
    // Fetch current row data and return the array.
    public static byte[][] loadRowsAt(int index) {
        // Index 0 reads chunk 63; the rows are split with the width argument 276 and also returned
        // to the caller.
        currentRows = ByteText.splitRows(dataChunks[63 + index], 276);
        return currentRows;
    }

    /**
     * Same split as loadRowsAt but from chunk 116 + index, and nothing is returned.
     */
    public static void setRowsAt(int index) {
        currentRows = ByteText.splitRows(dataChunks[116 + index], 276);
    }

    public static void drawRows(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        for (int i = 0; i < currentRows.length; i++) {
            // Each row is centred at x 160, starting at y 49 and 24 pixels below the previous one.
            ByteText.drawTextAligned(g, currentRows[i], 160, 49 + i * 24, bgColors, 2);
        }
    }

    /**
     * Needs loadMenuImages to have run and entry to be below Config.count, or menuImages[entry] is
     * out of range.
     */
    public static void drawTitleMenu(Graphics g, int entry) {
        // draw background
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // draw the menu entry
        g.setClip(0, 0, 320, 240);
        g.drawImage(menuImages[entry], 160, 230, Graphics.BOTTOM | Graphics.HCENTER);
            // draw animated button
            g.setClip(0, 0, 320, 240);
            // On every sixth frame the button drawn at x 198 moves 3 pixels right while the 20x19
            // region drawn at x 102 moves 3 pixels left, so the two jump apart for one frame.
            g.drawImage(buttonImage, 198 + (ticks() % 6 == 0 ? 3 : 0), 229, Graphics.BOTTOM | Graphics.LEFT);
            SpriteDraw.drawRegion(g, buttonImage, 0, 0, 20, 19, 1, 102 - (ticks() % 6 == 0 ? 3 : 0), 210);
    }

    // -----------------------------------------------------------------------
    // Data loaded from /st.dat at startup.
    // -----------------------------------------------------------------------
    public static void loadDataChunks() {
        // The stream reads big-endian shorts: first the chunk count, then for each chunk a length
        // in 2-byte units, so a stored length of 5 allocates 10 bytes.
        DataInputStream stream = new DataInputStream("/st.dat".getClass().getResourceAsStream("/st.dat"));
        try {
            dataChunks = new byte[stream.readShort()][];
            for (int i = 0; i < dataChunks.length; i++) {
                dataChunks[i] = new byte[2 * stream.readShort()];
                // readFully waits for the whole chunk, as a single read may return fewer bytes.
                stream.readFully(dataChunks[i]);
            }
            stream.close();
            // Asks for garbage collection once the stream is closed and all chunks are held.
            System.gc();
        } catch (Exception exception) {
        }
    }

    // -----------------------------------------------------------------------
    // Background image variants.
    // -----------------------------------------------------------------------
    public static void loadBackground() {
        backgroundImage = SpriteDraw.loadImage(4, 1);
    }

    public static void drawBackground(Graphics g) {
        g.setClip(0, 0, 320, 240);
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(16711680);
        // After the first 20 frames the chunk 4 text blinks: it is drawn while frame mod 16 is
        // below 8, so 8 frames on and 8 off.
        if (ticks() > 20 && ticks() % 16 < 8) {
            ByteText.drawTextAligned(g, dataChunks[4], 160, 224, null, 2);
        }
    }

    public static void drawProgressBar(Graphics g, int progress) {
        drawPanel(g, 0, 0, 320, 240, true);
        g.setClip(0, 0, 320, 240);
        ByteText.drawText(g, dataChunks[73], 136, 11, borderColors);
        g.setColor(16711680);
        for (int i = 1; i <= 8; i++) {
            // Bar i starts at x 160 + (i - 4) * 10 and is (i + 1) * 5 tall with its top at 120 -
            // (i - 4) * 5, so every bottom lands at y 145; bar 1 is 10 tall at x 130 and bar 8 is
            // 45 tall at x 200.
            g.drawRect(160 + (i - 4) * 10, 120 - (i - 4) * 5, 10, (i + 1) * 5);
        }
        // Fills the first progress outlines; a progress of 0 fills none.
        for (int i = 1; i <= progress; i++) {
            g.fillRect(160 + (i - 4) * 10, 120 - (i - 4) * 5, 10, (i + 1) * 5);
        }
    }

    // -----------------------------------------------------------------------
    // Row loaders for title, menu, and score screens.
    // -----------------------------------------------------------------------
    public static void loadRowsTitle() {
        dirty = true;
        currentRows = ByteText.splitRows(dataChunks[2], 276);
        rowCount = currentRows.length;
    }

    public static void loadRowsMenu() {
        currentRows = ByteText.splitRows(dataChunks[3], 296);
        dirty = true;
    }

    public static void loadRowsScores() {
        dirty = true;
        currentRows = ByteText.splitRows(dataChunks[1], 288);
        // This count feeds the page label in drawPagedList, which shows 13 rows per page.
        rowCount = ByteUtil.ceilDiv(currentRows.length, 13);
    }

    public static void clearRows() {
        currentRows = null;
    }

    // -----------------------------------------------------------------------
    // Menu screen components.
    // -----------------------------------------------------------------------
    public static void drawTitle(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        ByteText.drawTextAligned(g, dataChunks[16], 160, 120, bgColors, 2);
        ByteText.drawText(g, dataChunks[13], 4, 224, bgColors);
        ByteText.drawText(g, dataChunks[14], 305, 224, bgColors);
    }

    // scrollPos is the index of the first visible row.
    public static void drawList(Graphics g, int scrollPos) {
        if (dirty) {
            drawPanel(g, 0, 0, 320, 240, true);
            g.setClip(0, 0, 320, 240);
            ByteText.drawText(g, dataChunks[57], 136, 11, borderColors);
            g.setColor(16777215);
            // Shows at most 13 rows from scrollPos onward, 14 pixels apart, stopping early at the
            // end of the list.
            int end = Math.min(currentRows.length, scrollPos + 13);
            for (int i = scrollPos; i < end; i++) {
                ByteText.drawTextRow(g, currentRows[i], 16, 38 + (i - scrollPos) * 14, null);
            }
            // The bar's total is rowCount - 12 scroll positions; with rowCount 20 that gives 8,
            // positions 0 to 7.
            drawScrollBar(g, 303, 35, 185, scrollPos, rowCount - 13 + 1);
            dirty = false;
        }
    }

    // Draws four centred menu lines and the two soft-key labels.
    public static void drawMainMenu(Graphics g) {
        drawPanel(g, 0, 0, 320, 240, true);
        g.setColor(16777215);
        g.setClip(0, 0, 320, 240);
        ByteText.drawTextAligned(g, dataChunks[92], 160, 92, null, 2);
        ByteText.drawTextAligned(g, dataChunks[93], 160, 106, null, 2);
        ByteText.drawTextAligned(g, dataChunks[94], 160, 120, null, 2);
        ByteText.drawTextAligned(g, dataChunks[95], 160, 134, null, 2);
        ByteText.drawText(g, dataChunks[96], 8, 220, bgColors);
        ByteText.drawText(g, dataChunks[0], 289, 220, bgColors);
    }

    public static void drawTextScreen(Graphics g) {
        if (dirty) {
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            g.setColor(16777215);
            for (int i = 0; i < currentRows.length; i++) {
                ByteText.drawTextRow(g, currentRows[i], 16, 64 + i * 14, null);
            }
            // Only the right arrow is shown on this screen.
            drawArrowsBottom(g, false, true);
            dirty = false;
        }
    }

    public static void drawPagedList(Graphics g, int scrollPos) {
        if (dirty) {
            drawPanel(g, 0, 0, 320, 240, true);
            g.setClip(0, 0, 320, 240);
            ByteText.drawText(g, dataChunks[74], 137, 11, borderColors);
            g.setColor(16777215);
            // Page scrollPos shows rows scrollPos * 13 to scrollPos * 13 + 12, so page 1 shows
            // rows 13 to 25.
            int start = scrollPos * 13;
            int end = Math.min(currentRows.length, start + 13);
            for (int i = start; i < end; i++) {
                ByteText.drawTextRow(g, currentRows[i], 16, 38 + (i - start) * 14, null);
            }
            dirty = false;
        }
        // The counter strip is repainted on every call, even when dirty is clear, because its
        // arrows move with the frame counter.
        g.setColor(9451100);
        g.fillRect(129, 225, 62, 11);
        byte[] pageNum = ByteText.digitsOf(rowCount);
        // The label joins the 1-based page number, part of chunk 7 and the digits of rowCount, and
        // is centred at x 160.
        byte[] buf = ByteText.appendBytes(ByteText.digitsOf(scrollPos + 1), dataChunks[7], 0, 6);
        buf = ByteText.appendBytes(buf, pageNum, 0, pageNum.length);
        ByteText.drawTextAligned(g, buf, 160, 224, bgColors, 2);
        // Over each 8-frame cycle the two arrows slide 0 to 7 pixels apart from their base
        // positions at x 136 and 176.
        ByteText.drawText(g, dataChunks[8], 136 - ticks() % 8, 225, bgColors);
        ByteText.drawText(g, dataChunks[9], 176 + ticks() % 8, 225, bgColors);
    }

    // -----------------------------------------------------------------------
    // Header / footer image loaders and draw helpers.
    // -----------------------------------------------------------------------
    public static void loadHeaderFooter() {
        // Header and footer come from bank 4 slots 0 and 20; drawHeader and drawFooter need this
        // call first.
        headerImage = SpriteDraw.loadImage(4, 0);
        footerImage = SpriteDraw.loadImage(4, 20);
    }

    public static void releaseHeaderFooter() {
        headerImage = null;
        footerImage = null;
    }

    public static void drawHeader(Graphics g) {
        drawCenteredImage(g, headerImage, 16777215);
    }

    public static void drawFooter(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.drawImage(footerImage, 142, 226, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawSplash(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.setColor(16777215);
        ByteText.drawText(g, dataChunks[17], 142, 226, null);
    }

    private static void drawCenteredImage(Graphics g, Image img, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 320, 240);
        // Integer halving centres the image; a 200x100 image is drawn at (60, 70).
        g.drawImage(img, (320 - img.getWidth()) / 2, (240 - img.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    // -----------------------------------------------------------------------
    // UI sprite-sheet helpers.
    // -----------------------------------------------------------------------
    public static void loadSheets() {
        uiSheet = SpriteDraw.loadImage(2, 0);
        bannerImage = SpriteDraw.loadImage(17, 0);
        iconSheet = SpriteDraw.loadImage(2, 2);
    }

    public static void drawLeftRightArrows(Graphics g, boolean showLeft, boolean showRight) {
        if (showLeft) {
            // The left graphic is the 23x15 region at (91, 12) and the right one is the region at
            // (91, 28) of the UI sheet.
            SpriteDraw.drawRegion(g, uiSheet, 91, 12, 23, 15, 0, 74, 207);
        }
        if (showRight) {
            SpriteDraw.drawRegion(g, uiSheet, 91, 28, 23, 15, 0, 223, 207);
        }
    }

    public static void drawArrowsBottom(Graphics g, boolean showLeft, boolean showRight) {
        if (showLeft) {
            SpriteDraw.drawRegion(g, uiSheet, 91, 12, 23, 15, 0, 2, 225);
        }
        if (showRight) {
            SpriteDraw.drawRegion(g, uiSheet, 91, 28, 23, 15, 0, 320 - 25, 225);
        }
    }

    /**
     * Places the left graphic at the right edge and the right graphic at the left edge, the
     * reverse of drawArrowsBottom.
     */
    public static void drawArrowsSwapped(Graphics g, boolean showLeft, boolean showRight) {
        if (showLeft) {
            SpriteDraw.drawRegion(g, uiSheet, 91, 12, 23, 15, 0, 320 - 25, 225);
        }
        if (showRight) {
            SpriteDraw.drawRegion(g, uiSheet, 91, 28, 23, 15, 0, 2, 225);
        }
    }

    // -----------------------------------------------------------------------
    // Panel / dialog drawing helpers.
    // -----------------------------------------------------------------------
    public static void drawCorners(Graphics g, int x, int y, int w, int h) {
        g.setClip(0, 0, 320, 240);
        // One 11x11 region is drawn with transforms 0 to 3; callers pass w - 11 and h - 11, so
        // each corner ends flush with the panel edge.
        SpriteDraw.drawRegion(g, uiSheet, 89, 0, 11, 11, 0, x, y);
        SpriteDraw.drawRegion(g, uiSheet, 89, 0, 11, 11, 2, x, y + h);
        SpriteDraw.drawRegion(g, uiSheet, 89, 0, 11, 11, 1, x + w, y);
        SpriteDraw.drawRegion(g, uiSheet, 89, 0, 11, 11, 3, x + w, y + h);
    }

    public static void drawSlotIcon(Graphics g, int x, int y) {
        g.setColor(0);
        // The outer outline covers 22x22 pixels, since drawRect spans width + 1 pixels.
        g.drawRect(x, y, 21, 21);
        g.setColor(15896064);
        g.drawRect(x + 1, y + 1, 19, 19);
        g.setColor(16775517);
        g.drawLine(x + 2, y + 1, x + 19, y + 1);
        g.drawLine(x + 1, y + 2, x + 1, y + 10);
        g.drawLine(x + 20, y + 2, x + 20, y + 10);
        g.setColor(786489);
        g.fillRect(x + 2, y + 2, 18, 18);
    }

    public static void drawSlider(Graphics g, int x, int y, int width, int capType) {
        // capType picks a row 22 pixels apart on the UI sheet; the second half starts at x + width
        // - 88, so a width under 176 overlaps the halves and a width of 200 leaves 24 pixels
        // between them.
        SpriteDraw.drawRegion(g, uiSheet, 0, 0 + capType * 22, 88, 21, 0, x, y);
        SpriteDraw.drawRegion(g, uiSheet, 0, 0 + capType * 22, 88, 21, 1, x + width - 88, y);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean fillInner) {
        // Layers an outer fill, a second colour inset 2 pixels and, when fillInner is set, an
        // inner fill inset 9; a full-screen panel gets a 302x222 inner fill at (9, 9).
        fillRect(g, x, y, w, h, 9451100);
        fillRect(g, x + 2, y + 2, w - 4, h - 4, 15901575);
        if (fillInner) {
            fillRect(g, x + 9, y + 9, w - 18, h - 18, 9451100);
        }
        drawCorners(g, x, y, w - 11, h - 11);
        g.setClip(0, 0, 320, 240);
    }

    private static void drawTitleBar(Graphics g, int x, int y, int w, int h) {
        fillRect(g, x, y, w, h, 9451100);
        SpriteDraw.drawRegion(g, uiSheet, 0, 0, 88, 21, 0, x, y);
        SpriteDraw.drawRegion(g, uiSheet, 0, 0, 88, 21, 1, x + w - 88, y);
    }

    public static void drawInsetPanel(Graphics g, int x, int y, int w, int h) {
        fillRect(g, x, y, w, h, 9451100);
        fillRect(g, x + 2, y + 2, w - 4, h - 4, 15901575);
        // h-11 sets the bottom corners flush with the panel's bottom edge, as in drawPanel.
        drawCorners(g, x, y, w - 11, h - 11);
    }

    public static void drawCenteredList(Graphics g, int color) {
        // 17 pixels per row minus 6, plus 20 of padding; 3 rows give a 65-pixel panel whose top is
        // 87 and whose first row sits at 97.
        int panelH = currentRows.length * 17 - 6 + 20;
        g.setClip(0, 0, 320, 240);
        drawPanel(g, 82, (240 - panelH) / 2, 156, panelH, false);
        g.setColor(color);
        for (int i = 0; i < currentRows.length; i++) {
            ByteText.drawTextAligned(g, currentRows[i], 160, (240 - panelH) / 2 + 10 + i * 17, null, 2);
        }
    }

    public static void drawScrollBar(Graphics g, int x, int y, int h, int pos, int total) {
        g.setColor(4396614);
        g.drawLine(x, y, x, y + h - 1);
        g.setColor(12623728);
        g.drawRect(x + 1, y, 3, h - 1);
        g.setColor(5054497);
        g.drawLine(x + 2, y + 1, x + 2, y + h - 2);
        g.setColor(2233910);
        g.drawLine(x + 3, y + 1, x + 3, y + h - 2);
        g.setColor(3479610);
        g.drawLine(x + 5, y, x + 5, y + h - 1);
        // With total 1 or less no thumb is drawn, which also keeps total - 1 from being zero in
        // the division.
        if (total > 1) {
            if (pos == 0 || pos == total - 1) {
                // The thumb top is pos * (h - 8) / (total - 1); with h 185 and total 8, pos 7
                // gives y + 178, so the 7-pixel thumb ends at y + 184 inside the bar.
                SpriteDraw.drawRegion(g, uiSheet, 83, 50, 6, 7, 0, x + 1, y + 1 + pos * (h - 8) / (total - 1));
            } else {
                SpriteDraw.drawRegion(g, uiSheet, 83, 50, 6, 7, 0, x + 1, y + 1 + pos * (h - 8) / (total - 1));
            }
        }
    }

    public static void fillSolid(Graphics g, int x, int y, int w, int h) {
        g.setColor(15901575);
        g.fillRect(x, y, w, h);
    }

    public static void drawRoundedBox(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
        g.setColor(15901575);
        g.fillRoundRect(x, y, w, h, arcW, arcH);
        g.setColor(5639468);
        g.drawRoundRect(x, y, w, h, arcW, arcH);
        g.setColor(16635291);
        g.drawRoundRect(x + 1, y + 1, w - 2, h - 2, arcW, arcH);
    }

    public static void drawDialog(Graphics g) {
        // Fills a 176x204 area at (72, 18) and draws the two 88-pixel title halves across its top
        // edge.
        drawTitleBar(g, 72, 18, 176, 204);
    }

    public static void drawStripes(Graphics g, int startX, int y, int width, int[] colors) {
        // A width of 0 or less draws nothing. colors must hold at least 4 entries, one per
        // line.
        if (width > 0) {
            for (int i = 0; i < 4; i++) {
                g.setColor(colors[i]);
                // Draws one horizontal line per colour, each 1 pixel below the last, width pixels
                // long from startX.
                g.drawLine(startX, y + i, startX + width - 1, y + i);
            }
        }
    }

    // Current frame tick counter.
    private static int ticks() {
        // Shared frame counter that drives all blinking and jitter in this class.
        return FrameClock.frame;
    }
}
