/*
 * Draws a crossword grid into an offscreen image and turns key presses, multi-tap digit keys and
 * touches into cell selection, typed letters, scrolling and clue or keypad actions. Cell letters
 * come from the cells array handed over by setPuzzle, with a parallel flags array holding check,
 * reveal and pencil marks. Most changes funnel through selectCell or fillCells into redraw, whose
 * state argument picks how much to draw: one cell, the selected word, the visible grid, or only
 * the clue and keypad band above the grid. A helper thread delays each multi-tap letter and then
 * posts its commit to the event thread. setPuzzle must come first; until cells is set, redraw does
 * nothing and paint shows a white screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class CrozzCanvas extends Canvas {

    private CrozzWord puzzle;
    /**
     * Index 0 scrolls columns and index 1 rows; updateScrollArrows and pointerReleased both walk
     * the array in that order.
     */
    private Slider [] arrows = new Slider [2];  // 0=horizontal, 1=vertical

    private Font numFont;
    private Font guessFont;
    private Font font;

 /*===================================================================*\

            Puzzle display state, colors, configuration

\*===================================================================*/

    // Puzzle display state
    boolean dirty = false;
    int     selCol = 0;
    int     selRow = 0;
    /**
     * Kept equal to selRow * gridWidth + selCol by selectCell; fillCells and keyReleased index
     * cells and flags with it.
     */
    int     selIndex = 0;
    /**
     * Pixel edge of one cell, read from the SQUARE_SIZE setting at layout; it is zero before the
     * first layout, which the pointer handlers test to ignore touches.
     */
    int     squareSize;
    /**
     * A third of squareSize, e.g. 5 pixels for 16-pixel cells; the check marker is a square of
     * this size in the cell's top-right corner.
     */
    int     markerSize;

    // Other state
    int     mode = 0;           // 0=across, 1=down
    int     scrollX = 0;        // scrollable width: 0 <= scrollX <= (gridWidth-visibleCols)
    int     scrollY = 0;        // as above, for height
    int     visibleCols;        // for horizontal scrolling
    int     visibleRows;        // for vertical scrolling
    /**
     * With wordEnd, bounds the highlighted run: in across mode the cells between the two indices,
     * in down mode those of that range that lie in selCol.
     */
    int     wordStart = -1;     // cell index of first cell in selected word
    int     wordEnd = -1;       // cell index of last cell in selected word

    // private
    private int firstCol;       // starting display column
    private int lastCol;        // ending display column
    private int firstRow;       // starting display row
    private int lastRow;        // ending display row
    private int alignment;      // guess alignment (LEFT,MIDDLE,RIGHT)
    /**
     * Font height less 3 pixels; the clue lines, the two keypad rows and the touch mapping in
     * pointerDragged and pointerReleased all use this pitch.
     */
    private int lineHeight = 10;// general font linespace
    /**
     * Pixel row where the grid begins; touches above it go to the clue or keypad handling, touches
     * below it to the grid.
     */
    private int gridTop = 0;    // top of grid

    // Alphabet keyboard values
    private int hoverIndex = -1;// alphabet hover position
    /**
     * Columns and rows of the puzzle; cell index ii maps to column ii % gridWidth and row ii /
     * gridWidth.
     */
    private int gridWidth;
    private int gridHeight;

    // colors
    private int lastHighlight = -1;
    private int selectColor;         // selected square color
    private int backgroundColor;
    private int backfillColor;
    private int genColor;
    private int wordColor;
    private int guessColor;
    private int pencilColor;
    private int numColor;
    /**
     * Key code of the previous press; a press of the same key within repeatWindow counts as
     * another tap of a multi-tap key.
     */
    private int lastKey = -1;

    /**
     * Set from the KBDCLUES setting at layout; the star key or GAME_A flips 1 and -1 to swap clue
     * lines and keypad within the same band.
     */
    private int touchMode = 0;  // 0=none above grid, 1=clues, 2=clues and keypad, -1=keypad

    /**
     * Indexed by the low three flag bits of a cell; entries 1, 2 and 4 receive the correct,
     * incorrect and reveal colors from the settings.
     */
    private int [] checkColors = new int [8];
    /**
     * Redraw level for the next selectCell: -1 suppresses its redraw and 3 makes it erase the old
     * word highlight before drawing the new one.
     */
    private byte state;

    /**
     * Allocated by redraw whenever it is null, which setPuzzle forces for each new puzzle.
     */
    byte [] flags = null;     // cell state flags: 0x01=CORRECT,0x02=INCORRECT,0x04=REVEALED,0x08=PENCIL
    /**
     * The grid letters, written in place as the user types: '.' marks a black cell and only
     * upper-case letters are drawn.
     */
    private char [] cells = null;
    /**
     * All drawing goes into this image; paint only copies it to the screen.
     */
    private Graphics graphics = null;  // MIDP2.0 offscreen graphics
    private Image image = null;

/*===================================================================*\

        Alphabet keyboard
\*===================================================================*/

    private static final char [] alphabet = "ABCDEFGHIJKLM#NOPQRSTUVWXYZ\u00b6".toCharArray();
    /**
     * 28 keys in two rows of 14: A to M then '#', and N to Z then the pilcrow; the index of a key
     * is its position in this array.
     */
    private static final int alphabetLength = alphabet.length;
    private static final int keypadCols = alphabetLength / 2;
    /**
     * Also the delay KeyThread waits before a multi-tap letter is committed.
     */
    private final int repeatWindow = 800;  // multi-tap repeat window in milliseconds
    private long   lastKeyTime;      // System.currentTimeMillis() of last key press
    private int    pressX;           // X-position of touch start
    private int    pressY;           // Y-position of touch start
    private int    repeatCount = 0;  // key press repeat counter
    private KeyThread keyThread = new KeyThread();

    /**
     * Commits a multi-tap letter once no further tap arrives within the delay. keys[1] holds the
     * newest tap. After one wait it moves to keys[0], and the next pump has the event thread feed
     * it back through keyReleased, which writes it as a typed character and advances the cursor.
     */
    private class KeyThread extends Thread {
        
        private char [] keys = new char [2];   // keys[1] = newly scheduled key, keys[0] = key committed after the delay
        /**
         * Wait length for the next pump; it drops to zero once nothing is pending, so wait(0)
         * sleeps until the next schedule.
         */
        private long delay = 0;
        private boolean running = false;

        /**
         * Each tap replaces any letter still waiting: keys[0] is cleared so the older letter is
         * not committed, and notify wakes the waiting thread so the delay restarts from this tap.
         * The first call starts the thread.
         */
        synchronized void schedule(char key,long delay) {
            keys [0] = 0;
            keys [1] = key;
            this.delay = delay;
            if (running)
                notify();
            else {
                running = true;
                start();
            }

        }

        /** Commits the pending multi-tap letter at once; runs on the event thread. */
        synchronized void flush() {
            // Prefers keys[1], a tap pump has not yet shifted; both slots are cleared before
            // keyReleased runs because keyReleased calls flush again, and that nested call must
            // find nothing to commit.
            char pending = (keys [1] != 0) ? keys [1] : keys [0];
            keys [0] = keys [1] = 0;
            if (pending != 0)
                CrozzCanvas.this.keyReleased(pending);
        }

        /**
         * A letter still in keys[0] has had a whole wait without a new tap. The commit is posted
         * to the event thread, which alone changes the grid, and goes ahead there only if no key
         * came in the meantime; else the next wait posts it again.
         */
        synchronized void pump() {
            if (keys [0] != 0)
                Display.getDisplay(puzzle).callSerially(new Runnable() {
                    public void run() {
                        // A tap within the last repeatWindow milliseconds means the letter is
                        // still being cycled, so nothing is committed; e.g. a tap 300 ms ago skips
                        // it and the next wait posts it again.
                        if ((System.currentTimeMillis() - lastKeyTime) >= repeatWindow)
                            flush();
                    }
                });
            else {
                // First pass after a tap: the letter moves to keys[0], so only the following pass,
                // after a full delay, posts the commit.
                keys [0] = keys [1];
                keys [1] = 0;
            }
            // With nothing pending the delay becomes zero and wait blocks until schedule notifies.
            if (keys [0] == 0)
                delay = 0;
            try {
                wait(delay);
            }
            catch (InterruptedException ex) {}
        }

        /**
         * Repeats pump; the wait inside pump releases the monitor so schedule and flush can run in
         * between.
         */
        public void run() {
            running = true;
            while (running)
                pump();
        }
    }

/*===================================================================*\

        Constructor

\*===================================================================*/

    public CrozzCanvas (CrozzWord puzzle,String title) {
        this.puzzle = puzzle;
        // Both sliders exist before any layout and report to this canvas as their listener; redraw
        // sets their bounds later.
        for (int ii = 1; ii >= 0; ii--) {
            arrows [ii] = new Slider (ii,0,15,0,15);
            arrows [ii].listener = this;
        }
    }

/*===================================================================*\

        Reinitialize puzzle display

\*===================================================================*/

    void setPuzzle (int width,int height,char [] cells,boolean dirty) {

        gridWidth = width;
        gridHeight = height;
        this.dirty = dirty;
        // Clearing flags makes the following redraw(4) allocate fresh marks and select a first
        // cell; with null cells nothing is laid out or drawn.
        flags = null;
        this.cells = cells;
        if (cells != null)
            redraw ((byte)4);
    }

/*===================================================================*\

            Paint graphics

\*===================================================================*/

    public void paint (Graphics gr) {
        // Before the first layout there is no image, so the canvas shows plain white.
        if (image == null) {
            gr.setColor (0xffffff);
            gr.fillRect (0,0,getWidth(),getHeight());
        }
        else
            gr.drawImage (image,0,0,Graphics.TOP|Graphics.LEFT);
    }

/*===================================================================*\

            Initialize constants and redraw

\*===================================================================*/

    // state: -1=nothing, 0=selected cell, 1=selected word, 2=visible grid,
    //        3=current display bounds, 4=created, 5=layout, 6=fonts and colors, 7=clue/keypad area only
    void redraw (byte state) {

    // Escape if no puzzle loaded
        if (cells == null)
            return;
        // Local copy of the offscreen context; it stays null until layout creates the image, and
        // the check after the font and color block stops drawing without it.
        Graphics graphics = this.graphics;
        int width = getWidth();
        int height = getHeight();
        int graphicsWidth = (image == null) ? -1 : image.getWidth();
        int graphicsHeight = (image == null) ? -1 : image.getHeight();

    // Initialize image object and graphics context
        if (state == -1)
            return;
        // States 4 and 5 redo the whole layout: touch mode, cell size, fonts, how many cells fit
        // beside the scroll bars, then scrolling goes back to the top-left.
        if ((state == 4) || (state == 5)) {

        // Reconfigure clue panel
            touchMode = TextUtil.lastIndexOfString (Defaults.kbdModes,puzzle.getSetting ("KBDCLUES"));
            // An unknown KBDCLUES value falls back to no band above the grid; clues plus keypad
            // needs touch input, so without pointer events only the clue lines remain.
            if (touchMode < 0)
                touchMode = 0;
            else
            if ((touchMode == 2) && !hasPointerEvents())
                touchMode = 1;

        // Recompute dimensions
            squareSize = puzzle.getIntSetting ("SQUARE_SIZE");
            markerSize = squareSize / 3;
            font = Font.getFont (puzzle.getFontFace ("GEN_FONT_NAME"),Font.STYLE_PLAIN,puzzle.getFontSize ("GEN_FONT_SIZE"));
            lineHeight = font.getHeight() - 3;
            // touchMode 1 gives two lines and 2 gives four; the flip to -1 does not pass through
            // here, so the keypad reuses the two clue lines.
            gridTop = lineHeight * 2 * touchMode;  // two text lines per clue/keypad row

            visibleCols = width / squareSize;
            visibleRows = (height - gridTop) / squareSize;
            int scrollWidth = 6;
            int vScrollWidth = scrollWidth;
            int hScrollWidth = scrollWidth;
            // Two passes because one scroll bar can force the other: at 240x300 pixels with
            // 16-pixel cells and a 15x21 grid, 18 rows fit, so the vertical bar takes 6 pixels and
            // leaves 14 columns; on the second pass the 15 columns no longer fit and the
            // horizontal bar cuts rows to (300-6)/16 = 18. Zeroing each width keeps a bar from
            // being subtracted twice.
            for (int pass = 0; pass < 2; pass++) {
                if ((gridWidth > visibleCols) && (hScrollWidth > 0)) {
                    visibleRows = (height - gridTop - hScrollWidth) / squareSize;
                    hScrollWidth = 0;
                }
                if ((gridHeight > visibleRows) && (vScrollWidth > 0)) {
                    visibleCols = (width - vScrollWidth) / squareSize;
                    vScrollWidth = 0;
                }
            }
            // Both bars get bounds whether needed or not; updateScrollArrows decides which ones
            // are enabled.
            arrows [0].setBounds (0,             // horizontal scroller: left=0
                                  height-scrollWidth,// top=bottom-scrollWidth
                                  width-scrollWidth, // right=canvas width-scrollWidth
                                  height);            // bottom=canvas height
            arrows [1].setBounds (width-scrollWidth, // left=canvas width-scrollWidth
                                  gridTop,           // vertical scroller: top=gridTop
                                  width,             // right=canvas width
                                  height-scrollWidth); // bottom=canvas height-scrollWidth

        // Initialize offscreen graphics context
            if (image == null) {
                // The image is sized once to the canvas; later layouts clear it with the
                // background color instead of creating a new one.
                graphicsWidth = width;
                graphicsHeight = height;
                image = Image.createImage (graphicsWidth,graphicsHeight);
                this.graphics = graphics = image.getGraphics();
            }
            else {
                graphics.setColor (backgroundColor);
                graphics.fillRect (0,0,graphicsWidth,graphicsHeight);
            }

        // Initialize row and column scrolling
            scrollX = 0;
            scrollY = 0;
            // Sliders are refreshed for the reset origin and the new visible counts.
            updateScrollArrows (scrollX,scrollY,visibleCols,visibleRows);
        }
        // States 4 to 6 reread fonts and colors; state 6 alone refreshes them without touching
        // layout or scroll position.
        if ((state == 4) || (state == 5) || (state == 6)) {

        // Reconfigure fonts and colors
            numFont = Font.getFont (puzzle.getFontFace ("NUM_FONT_NAME"),Font.STYLE_PLAIN,puzzle.getFontSize ("NUM_FONT_SIZE"));
            guessFont = Font.getFont (puzzle.getFontFace ("GUESS_FONT_NAME"),Font.STYLE_PLAIN,puzzle.getFontSize ("GUESS_FONT_SIZE"));
            selectColor = puzzle.getColorSetting ("SELECT_COLOR");
            backgroundColor = puzzle.getColorSetting ("BACKGROUND_COLOR");
            backfillColor = puzzle.getColorSetting ("BACKFILL_COLOR");
            genColor = puzzle.getColorSetting ("GEN_COLOR");
            wordColor = puzzle.getColorSetting ("WORD_COLOR");
            guessColor = puzzle.getColorSetting ("GUESS_COLOR");
            pencilColor = puzzle.getColorSetting ("PENCIL_COLOR");
            numColor = puzzle.getColorSetting ("NUM_COLOR");
            checkColors [1] = puzzle.getColorSetting ("CK_CORRECT_COLOR");
            checkColors [2] = puzzle.getColorSetting ("CK_INCORRECT_COLOR");
            checkColors [4] = puzzle.getColorSetting ("REVEAL_COLOR");

        // Initialize other state
            alignment = CrozzWord.alignmentNames.indexOf (puzzle.getSetting ("GUESS_ALIGN"));
            // A new puzzle gets fresh marks and a first selection; selRow, selCol and mode at -1
            // make selectCell and setMode treat everything as changed, and state -1 keeps
            // selectCell from drawing unless it has to scroll.
            if ((cells != null) && (flags == null)) {
                flags = new byte [cells.length];
                selRow = -1;
                selCol = -1;
                mode = -1;
                setMode (0);
                selectCellWithState (puzzle.nextCell (-1,1,mode),(byte)-1);
            }
            // From here on these states draw as a full visible-grid redraw.
            state = 2;
        }
        if (graphics == null)
            return;

        int ascent = this.lineHeight - 2;
        int yPos = 0;

    // Clear graphics context -- MIDP2 buffered graphics image must always be filled!
        graphics.setColor (backgroundColor);
        // State 7 clips to the band above the grid so only clue and keypad lines change; the grid
        // area is cleared only for state 2, leaving out the 6-pixel strips of enabled scroll bars.
        graphics.setClip (0,0,width,((state == 7) ? gridTop : height));
        graphics.fillRect (0,0,width,gridTop);
        if (state == 2)
            graphics.fillRect (0,gridTop,arrows [1].enabled ? width - 6 : width,((arrows [0].enabled ? height - 6 : height)) - gridTop);

    // Draw selected clues
        graphics.setColor (genColor);
        graphics.setFont (font);
        if ((touchMode == 2) || (touchMode == 1)) {
            for (int dd = 0; dd <= 1; dd++) {
                if (dd == mode) {
                    graphics.setColor (wordColor);
                    graphics.fillRect (0,yPos,width,lineHeight);
                    graphics.setColor (genColor);
                }
                graphics.drawString (puzzle.selectedClueText (dd),0,yPos+ascent,Graphics.BASELINE|Graphics.LEFT);
                yPos += lineHeight;
            }
        }

    // Draw alphabet keyboard
        if ((touchMode == 2) || (touchMode == -1)) {
            graphics.setColor (0xffc0c0c0);  // light gray
            for (int ii = yPos; ii < gridTop; ii += lineHeight)
                graphics.drawLine (0,ii,width,ii);
            // Key width is the canvas width plus 2 over 14 keys, e.g. 242 / 14 = 17 pixels on a
            // 240-pixel screen; letters start 2 pixels into each key.
            int kbWidth = (width + 2) / keypadCols;
            int kbLeft = kbWidth;
            for (int ii = 1; ii < keypadCols; ii++, kbLeft += kbWidth)
                graphics.drawLine (kbLeft,yPos,kbLeft,gridTop);
            graphics.setColor (genColor);
            // jj runs 0 to 27 across both rows in the same row-major order that pointerDragged
            // uses for hoverIndex.
            for (int ii = 0, jj = 0, pp = yPos + ascent; ii < 2; ii++, pp += lineHeight) {
                for (int mm = 0, kk = 2; mm < keypadCols; mm++, kk += kbWidth, jj++) {
                    if (jj == hoverIndex) {
                        graphics.setColor (0xffc0c0c0);
                        graphics.fillRect (kk-2,pp-ascent,kbWidth,lineHeight);
                        graphics.setColor (genColor);
                    }
                    // nudge the narrow 'I' to the right
                    graphics.drawChars (alphabet,jj,1,(jj == 8) ? kk+2 : kk,pp,Graphics.BASELINE|Graphics.LEFT);
                }
            }
        }

        // Last visible column, cut at the grid edge: scrollX 3 with 14 visible columns in a
        // 15-wide grid gives min(17,15) - 1 = 14.
        int gridRight = Math.min (scrollX + visibleCols,gridWidth) - 1;
        int gridBottom = Math.min (scrollY + visibleRows,gridHeight) - 1;

    // Set loop bounds for displayed grid
        switch (state) {
            // State 3 has no case and keeps the bounds selectCell left, which cover the previous
            // word; states 4 to 6 were turned into 2 above. The clamping after the switch keeps
            // any bounds inside the visible window.
            case 0:
                firstCol = lastCol = selCol;
                firstRow = lastRow = selRow;
                break;

            case 1:
                // The word's bounding box from its first and last cell indices, e.g. with
                // gridWidth 15 a word from 3 to 48 spans column 3, rows 0 to 3.
                firstCol = wordStart % gridWidth;
                lastCol = wordEnd % gridWidth;
                firstRow = wordStart / gridWidth;
                lastRow = wordEnd / gridWidth;
                break;

            case 2:
                firstCol = scrollX;
                lastCol = gridRight;
                firstRow = scrollY;
                lastRow = gridBottom;
                break;

            case 7:
                if (isShown())
                    repaint (0,0,width,gridTop);
                return;
        }
        firstCol = Math.max (scrollX,firstCol);
        lastCol = Math.min (lastCol,gridRight);
        firstRow = Math.max (scrollY,firstRow);
        lastRow = Math.min (lastRow,gridBottom);

    // Draw display grid with good clip
        yPos = gridTop + ((firstRow - scrollY) * squareSize);
        // Full and erase redraws lay the backfill under the area first; each open cell then paints
        // a square inset by one pixel, so black cells and the lines between cells show the
        // backfill.
        if ((state == 2) || (state == 3)) {
            int x = (firstCol - scrollX) * squareSize;
            int w = (lastCol - firstCol + 1) * squareSize;
            int h = (lastRow - firstRow + 1) * squareSize;
            graphics.setColor (backfillColor);
            graphics.fillRect (x,yPos,w,h);
        }
        int gx = 0;
        // x offset of the guess letter, matching the anchor chosen below: 3 pixels from the left,
        // the cell middle, or 1 pixel short of the right edge.
        switch (alignment) {
            case 0:
                gx = 3;
                break;

            case 1:
                gx = squareSize / 2;
                break;

            case 2:
                gx = squareSize - 1;
                break;
        }
        int gravity = Graphics.BASELINE | new byte [] { Graphics.LEFT, Graphics.HCENTER, Graphics.RIGHT } [alignment];
        for (int row = firstRow; row <= lastRow; row++, yPos += squareSize) {
            // ii walks the cell index along the row, starting at row * gridWidth + firstCol.
            for (int col = firstCol, xPos = (col - scrollX) * squareSize, ii = row * gridWidth + col; col <= lastCol; col++, xPos += squareSize, ii++) {
                char ch = cells [ii];
                if (ch == '.')                // skip black cells
                   continue;
                // Across mode highlights the run wordStart..wordEnd in the selected row; down mode
                // also needs selCol == col, because that index range covers cells of other columns
                // between its rows. The cursor cell itself gets selectColor.
                if (mode == 0)
                    graphics.setColor (((selRow == row) && (wordStart <= ii) && (ii <= wordEnd)) ? ((selCol == col) ? selectColor : wordColor) : backgroundColor);
                else
                    graphics.setColor (((selCol == col) && (wordStart <= ii) && (ii <= wordEnd)) ? ((selRow == row) ? selectColor : wordColor) : backgroundColor);
                graphics.fillRect (xPos+1,yPos+1,squareSize-2,squareSize-2);

            // Draw check state mark
                int colorIndex = flags [ii] & 7;
                if (colorIndex != 0) {
                    int mx = xPos + squareSize - markerSize;
                    int my = yPos + 1;  // protect the border
                    graphics.setColor (checkColors [colorIndex]);
                    graphics.fillRect (mx,my,markerSize,markerSize);
                }

            // Draw clue number
                String numString = puzzle.clueNumberText (ii);
                // clueNumberText gives an empty string for unnumbered cells, which draws nothing.
                if (numString.length() > 0) {
                    graphics.setColor (numColor);
                    graphics.setFont (numFont);
                    graphics.drawString (numString,xPos,yPos-1,Graphics.LEFT|Graphics.TOP);
                }

        // Draw the guess character in a color corresponding to its state
                if (Character.isUpperCase (ch)) {
                    // Only upper-case letters are drawn, so blanks and other characters leave the
                    // cell empty; pencil-flagged letters use pencilColor.
                    graphics.setColor (((flags [ii] & 0x08) == 0) ? guessColor : pencilColor);
                    graphics.setFont (guessFont);
                    graphics.drawChar (ch,xPos+gx,yPos+squareSize-1,gravity);
                }
            }
        }
        // State 3 only erases the previous word off screen; the redraw that follows it repaints.
        if (isShown()) {
            if (state != 3)
                repaint();
        }
    }

/*===================================================================*\

            Select a puzzle cell

\*===================================================================*/

    private void selectCell (int sc,int sr) {

        // Out-of-range coordinates give -1, so a move past the grid edge or onto a black cell
        // leaves the selection where it is.
        int ii = (sc >= 0) && (sc < gridWidth) && (sr >= 0) && (sr < gridHeight) ? sc + (sr * gridWidth) : -1;
        if ((ii >= 0) && (cells [ii] != '.')) {
            // Selecting the same cell again needs only that cell redrawn, unless a mode change or
            // a touch asked for state 3.
            if ((selCol == sc) && (selRow == sr)) {
                if (state == 1)
                    state = 0;
            }
            else { // reselect
                selCol = sc;
                selRow = sr;
                selIndex = ii;
            }
        // Mark clues in all directions
            for (int dd = 0; dd <= 1; dd++)
                puzzle.selectClue (dd,ii);
        // Select word at origin in current mode
            int oldStart = wordStart;
            int oldEnd = wordEnd;
            int scrolled = -1;
            // The old bounds are kept so a changed word can have its previous highlight erased.
            wordStart = puzzle.wordStart (ii,mode);
            wordEnd = puzzle.wordEnd (ii,mode);
        // Scroll if selected square off screen or clue off screen at mode boundary
            if ((sc < scrollX) || (sc >= scrollX + visibleCols) || ((mode == 0) && (wordStart == ii) && (sc != scrollX) && (wordEnd % gridWidth) >= scrollX + visibleCols))
                scrollX = scrolled = Math.min (sc,gridWidth - visibleCols);
            // Mirrors the column test above: scroll when the cell leaves the window, or when in
            // down mode the cursor sits on a word start below the top row and the word runs past
            // the bottom. The new origin is the cell itself, capped so the window stays inside the
            // grid: row 10 of a 21-row grid with 18 visible rows gives min(10,3) = 3.
            if ((sr < scrollY) || (sr >= scrollY + visibleRows) || ((mode == 1) && (wordStart == ii) && (sr != scrollY) && (wordEnd / gridWidth) >= scrollY + visibleRows))
                scrollY = scrolled = Math.min (sr,gridHeight - visibleRows);
            // Any scroll needs a full grid redraw and new slider positions.
            if (scrolled >= 0) {
                updateScrollArrows (scrollX,scrollY,visibleCols,visibleRows);
                state = 2;
            }
            else
            if (state == 3) {
                // On a mode change or touch, the old word's area is redrawn first without
                // highlight (state 3), then the new word is drawn as state 1.
                if ((oldStart != wordStart) || (oldEnd != wordEnd)) {
                    firstCol = oldStart % gridWidth;
                    lastCol  = oldEnd   % gridWidth;
                    firstRow = oldStart / gridWidth;
                    lastRow  = oldEnd   / gridWidth;
                    redraw (state);
                }
                state = 1;
            }
        }
        else if (state == 1) // off grid or on a black cell
            state = 0;
        // -1 leaves drawing to the caller, as redraw does during first setup.
        if (state != -1)
            redraw (state);
    }

  // select the cell at the specified cell index with the given redraw state
    void selectCellWithState (int ii,byte aState) {
        // aState is the redraw level this selection uses, e.g. 3 when the mode may have changed.
        state = aState;
        selectCell (ii % gridWidth,ii / gridWidth);
    }

/*===================================================================*\

            Update scrollbar positions

\*===================================================================*/

    private void updateScrollArrows (int x,int y,int vCells,int hCells) {
        // Runs twice with the arguments shifted: first columns (scrollX, visibleCols, gridWidth)
        // for slider 0, then rows (scrollY, visibleRows, gridHeight) for slider 1; a slider is
        // disabled when its whole axis fits.
        int size = gridWidth;
        for (int ii = 0; ii <= 1; ii++) {
            Slider bar = arrows [ii];
            if (size <= vCells)
                bar.enabled = false;
            else {
                bar.update (graphics,x,vCells,0,size);
                bar.enabled = true;
            }
            x = y;
            vCells = hCells;
            size = gridHeight;
        }
    }

/*===================================================================*\

            Scroll puzzle (primary method by which app scrolls)

\*===================================================================*/

    void scrollBy (int arrowMode,int dir,boolean update) {
        // dir is a cell offset clamped so the window stays in the grid: scrollX 2 plus 3 in a
        // 15-wide grid with 12 visible columns gives min(5,3) = 3. If the grid fits, the upper
        // bound is negative and the max with 0 wins.
        if (arrowMode == 0)
            setScrollPosition (arrowMode,Math.max (0,Math.min (dir + scrollX,gridWidth - visibleCols)),update);
        else
            setScrollPosition (arrowMode,Math.max (0,Math.min (dir + scrollY,gridHeight - visibleRows)),update);
    }

    /**
     * Sets an absolute origin; an unchanged value returns before redrawing, and update false
     * leaves the sliders as they are.
     */
    void setScrollPosition (int arrowMode,int dir,boolean update) {
        if (arrowMode == 0) {
            if (scrollX == dir)
                return;
            scrollX = dir;
        }
        else {
            if (scrollY == dir)
                return;
            scrollY = dir;
        }
        if (update)
            updateScrollArrows (scrollX,scrollY,visibleCols,visibleRows);
        redraw ((byte)2);
    }

/*===================================================================*\

            Fill and check cells

\*===================================================================*/

    // review entry vs. solution -- set boxes for correct or incorrect letters
    // letters  -- entry array (only upper case letters are checked)
    // solution -- solution array
    private void markCorrectness (char [] letters,char [] solution, int first,int last,int step) {
    // loop over all cells looking for non-matches
        for (int ii = first; ii <= last; ii += step) {
            byte ff = flags [ii];
            char cc = letters [ii];
            // Only upper-case letters without the revealed bit are checked. A mismatch swaps a
            // correct mark for incorrect; a match only turns an incorrect mark into correct, so a
            // right letter that was never marked wrong keeps its flags.
            if (Character.isUpperCase (cc) && ((ff & 4) == 0)) {
                if (cc != solution [ii]) {
                    if ((ff & 1) != 0)
                        flags [ii] ^= 1;
                    flags [ii] |= 2;
               }
                else
                if ((ff & 2) != 0) {
                    flags [ii] ^= 2;
                    flags [ii] |= 1;
                }
            }
        }
    }

    // fillScope: 0=selected cell, 1=selected word, 2=whole grid
    // fillState: 0=fill from solution and clear flags, 1=check, else reveal differing letters
    void fillCells (byte fillScope,int fillState,char [] letters,char [] solution) {

        if (letters == null)
            return;
        // The selected word is the default range; scope 0 narrows it to the cursor cell and scope
        // 2 widens it to the whole array, both with step 1, while scope 1 steps by the current
        // mode's direction.
        int cellNum = wordStart;
        int cellMax = wordEnd;
        int step = 1;
        switch (fillScope) {
            case 0:
                cellNum = selIndex;
                cellMax = selIndex;
                break;

            case 1:
                step = puzzle.directions [mode];
                break;

            case 2:
                cellNum = 0;
                cellMax = letters.length - 1;
                break;
        }
        // fillState 0 overwrites each cell with its solution and clears its flags; any other
        // non-check state copies only differing letters and flags those as revealed (4), which
        // keyReleased then refuses to type over.
        if (fillState != 1) {
            for (int ii = cellNum; ii <= cellMax; ii += step) {
                char cc = solution [ii];
                if ((fillState == 0) || (letters [ii] != cc)) {
                    letters [ii] = cc;
                    dirty = true;
                    flags [ii] = (fillState == 0) ? (byte)0 : (byte)4;
                }
            }
            // A single-cell fill from the solution resets dirty; other fills leave it set.
            if ((fillState == 0) && (fillScope == 0))
                dirty = false;
        }
        else
            markCorrectness (letters,solution,cellNum,cellMax,step);
        // fillScope doubles as the redraw level: 0 cell, 1 word, 2 visible grid.
        redraw (fillScope);
    }

/*===================================================================*\

            Set current mode

\*===================================================================*/

    void setMode (int newMode) {
        if (newMode == mode)
            return;
        mode = newMode;
        // Only a real change sets state 3, so the next selectCell erases the old word's highlight
        // before drawing the new one.
        state = 3;
    }

/*===================================================================*\

            Keyboard event dispatcher

\*===================================================================*/

    public void keyReleased (int key) {
        // dir is the cursor move along the current mode after the key; repeat caps the extra tap
        // count of multi-tap keys at 2, or 3 on the four-letter keys 7 and 9.
        int dir = 0;
        int repeat = 2;
        // The default redraw level is the word; mode changes raise it to 3 through setMode.
        state = 1;
        char chr = 0;
        long now = System.currentTimeMillis();
     // Figure repeat count and canonical character for key
        if ((lastKey == key) && ((now - lastKeyTime) < repeatWindow))
            repeatCount++;
        else {
            // Any other key first commits a pending multi-tap letter where it was typed.
            keyThread.flush ();
            repeatCount = 0;
            lastKey = key;
        }
        // Updated on each call, so KeyThread's commit waits for a full repeatWindow with no key at
        // all.
        lastKeyTime = now;
        switch (key) {
            // Backspace (8 or -8) blanks the cell and steps back one; the pound key blanks it and
            // advances as a typed letter would.
            case -8:
            case 8:
            case Canvas.KEY_POUND:
                chr = ' ';
                repeat = 0;
                if (key != Canvas.KEY_POUND)
                    dir = -1;
                break;

            // Tab and newline move to the next cell without typing.
            case 9:
            case 10:
                if (cells != null)
                    selectCellWithState (puzzle.nextCell (selIndex,0,mode),(byte)3);
                return;

            // Swaps clue lines and keypad in the band above the grid, only on touch devices in
            // modes 1 and -1.
            case Canvas.KEY_STAR:
                if (Math.abs (touchMode) != 1)
                    return;
                if (!hasPointerEvents())
                    return;
                touchMode = -touchMode;
                redraw ((byte)7);
                return;

            // Number keys give the first letter of their group; the tap count added later walks
            // the group, e.g. three quick taps on 2 give 'C'.
            case Canvas.KEY_NUM2:
                chr = 'A';
                break;

            case Canvas.KEY_NUM3:
                chr = 'D';
                break;

            case Canvas.KEY_NUM4:
                chr = 'G';
                break;

            case Canvas.KEY_NUM5:
                chr = 'J';
                break;

            case Canvas.KEY_NUM6:
                chr = 'M';
                break;

            case Canvas.KEY_NUM7:
                chr = 'P';
                repeat = 3;
                break;

            case Canvas.KEY_NUM8:
                chr = 'T';
                break;

            case Canvas.KEY_NUM9:
                chr = 'W';
                repeat = 3;
                break;

            default: {
                // Typed characters never count as multi-tap: lastKey -1 keeps the next key from
                // being seen as a repeat, and repeat 0 writes the letter at once.
                lastKey = -1;
                repeat = 0;
                char cc = (char)key;
                if (Character.isLowerCase (cc)) {
                    chr = Character.toUpperCase (cc);
                    break;
                }
                if ((cc == ' ') || Character.isUpperCase (cc)) {
                    chr = cc;
                    break;  
                }
                // An arrow along the current mode moves the cursor; an arrow across it only
                // switches mode, leaving dir 0 so the same cell is reselected with the new word.
                int ga = getGameAction (key);
                if (ga == 0)
                    return;
                switch (ga) {
            // Change mode or move
                    case Canvas.UP:
                    case Canvas.DOWN:
                        if ((cells != null) && (mode == 0)) {
                            setMode (1);
                            break;
                        }
                        dir = (ga == Canvas.DOWN) ? 1 : -1;
                        break;

                    case Canvas.LEFT:
                    case Canvas.RIGHT:
                        if ((cells != null) && (mode == 1)) {
                            setMode (0);
                            break;
                        }
                        dir = (ga == Canvas.RIGHT) ? 1 : -1;
                        break;

                    case Canvas.FIRE:
                        if (cells != null)
                            selectCellWithState (puzzle.nextCell (selIndex,0,mode),(byte)3);
                        return;

                    case Canvas.GAME_A:
                        if (Math.abs (touchMode) != 1)
                            return;
                        if (!hasPointerEvents())
                            return;
                        touchMode = -touchMode;
                        redraw ((byte)7);
                        return;

                    default:
                        // Other game actions are logged to standard output and ignored.
                        System.out.println ("game: "+cc+' '+key+' '+getKeyName (key)+' '+ga);
                        return;
                }
                break;
            }
        }
        // For multi-tap the count is added to the base letter: NUM7 with repeatCount 5 adds
        // min(5,3) = 3 to 'P', giving 'S'. A plain letter with no set direction lets the puzzle
        // choose how far to advance.
        boolean done = (chr != 0);
        if (done) {
            if (repeat > 0)
                chr += Math.min (repeatCount,repeat);
            else
            if (dir == 0)
                dir = puzzle.cellsToNextStop (selIndex,wordStart,wordEnd,mode);
        }
     // If document not loaded, escape now
        if (cells == null)
            return;

     // Type letter into square and set dirty flag
        int index = selIndex;
        // Revealed cells (bit 4) are not overwritten here, but the cursor still moves.
        if (done && ((flags [index] & 4) == 0)) {
            cells [index] = chr;
            // A multi-tap letter is shown at once while the cursor stays put; KeyThread later
            // feeds it back as a typed letter, which sets dirty and the pencil flag and advances.
            if (repeat > 0) {
                keyThread.schedule (chr,repeatWindow);
                redraw ((byte)0);
                return;
            }
            dirty = true;
            // The pencil bit is made to match puzzle.pencilMode for the new letter.
            if ((flags [index] & 8) == 0) {
                if (puzzle.pencilMode)
                    flags [index] |= 8;
            }
            else {
                if (!puzzle.pencilMode)
                    flags [index] ^= 8;
            }
            // With a known solution and inputMode set, the typed cell is checked at once.
            if (puzzle.solutionKnown && puzzle.inputMode)
                markCorrectness (cells,puzzle.solution,index,index,1);
        }
     // Figure direction to new selection and move cursor (& scroll if necessary)
        if (mode == 0)
            selectCell (selCol + dir,selRow);
        else
            selectCell (selCol,selRow + dir);
        // Only keys that wrote a letter trigger the solved check.
        if (done)
            puzzle.checkSolved (true);
    }

/*===================================================================*\

        Pointer event dispatcher -- select new current cell

\*===================================================================*/
        
    public void pointerDragged (int xx,int yy) {
        // Before layout (squareSize 0) or inside the grid, drags do nothing; only the keypad
        // tracks a hover key.
        if ((squareSize <= 0) || (yy >= gridTop))
            return;
        switch (touchMode) {
            case 2:
                // With clues and keypad, the keypad sits below the two clue lines; the shifted y
                // then falls through to the keypad mapping.
                yy -= lineHeight * 2;
                if (yy < 0)
                    return;

            case -1:
                int oldIndex = hoverIndex;
                int ii = yy / lineHeight;
                if ((xx < 0) || (ii < 0) || (ii >= 2))
                    hoverIndex = -1;
                else {
                    int kbWidth = (getWidth() + 2) / keypadCols;
                    // Row-major key index: with keys 12 pixels wide, a point at x 30 in the second
                    // row gives 14+2 = 16. The pixels right of the last key, left over by the
                    // rounded key width, belong to it.
                    hoverIndex = ii * keypadCols + Math.min (xx / kbWidth,keypadCols - 1);
                }
                // Only a change of hover key redraws the band.
                if (oldIndex != hoverIndex)
                    redraw ((byte)7);
                return;

            default:
                return;
        }
    }

    public void pointerPressed (int xx,int yy) {
        // The press point is kept for pointerReleased, which selects the cell under the press and
        // compares it with the release point to read a swipe.
        pressX = xx;
        pressY = yy;
        pointerDragged (xx,yy);
    }

    public void pointerReleased (int xx,int yy) {
        // A pending multi-tap letter is committed first, in the cell where it was typed, before
        // the touch moves the selection.
        keyThread.flush ();
        if ((squareSize == 0) || (yy < 0) || (yy > getHeight()) || (xx < 0) || (xx > getWidth()))
            return;
        if (yy >= gridTop) {

            for (int ii = 0; ii <= 1; ii++) {
                Slider bar = arrows [ii];
                if (bar.contains (xx,yy)) {
                    bar.handleTouch (xx,yy);
                    return;
                }
            }
            // A clear swipe sets the mode: with 16-pixel cells, a press at (10,50) released at
            // (40,55) gives dx 30 and dy 5, whose difference of 25 reaches 8, so across mode; the
            // cell under the press point is then selected.
            int dx = Math.abs (xx - pressX);
            int dy = Math.abs (yy - pressY);
            if (Math.abs (dx - dy) >= (squareSize >> 1))
                setMode ((dx > dy) ? 0 : 1);
            state = 3;
            selectCell (scrollX + (pressX / squareSize),scrollY + ((pressY - gridTop) / squareSize));
        }
        else {
            // Touching a clue line opens that direction's clue list; yy / lineHeight is 0 or 1
            // here, since in mode 2 only the top two lines qualify and in mode 1 the band is two
            // lines tall.
            if (((touchMode == 2) && (yy < (lineHeight * 2))) || (touchMode == 1))
                puzzle.show (null,puzzle.clueLists [yy / lineHeight]);
            else
            if (((touchMode == 2) || (touchMode == -1)) && (hoverIndex >= 0)) {
                char cc;
                // Key 13 ('#') types a space and key 27 a newline, which keyReleased treats as a
                // move to the next cell; other keys type their letter.
                if (hoverIndex == (keypadCols-1))
                    cc = ' ';
                else
                if (hoverIndex == (alphabetLength-1))
                    cc = '\n';
                else
                    cc = alphabet [hoverIndex];
                // Clearing hoverIndex first means the redraw caused by keyReleased shows no
                // highlighted key.
                hoverIndex = -1;
                keyReleased (cc);
            }
        }
    }

    // fake up a keyReleased sequence for each letter in supplied word
    void typeWord (String word) {

        if (cells == null)
            return;
        int len = word.length();
        // skipLetters is forced off while typing and restored in finally, even if a keystroke
        // throws; the word start is selected first so the letters fill the word from its first
        // cell.
        boolean oldSkip = puzzle.skipLetters;
        try {
            puzzle.skipLetters = false;
            selectCellWithState (wordStart,(byte)1);
            for (int ii = 0; ii < len; ii++)
                keyReleased (word.charAt(ii));
        }
        catch (Exception ex) {}
        finally {
            puzzle.skipLetters = oldSkip;
        }
    }
        
    // return currently selected word -- blank and '-' chars shown as '?' when divulging, else '-'
    String getWordText (boolean divulge) {
        if (cells == null)
            return "";
        int step = puzzle.directions [mode];
        // Cell count from the index span: with step 1, cells 20 to 24 give (4+1)/1 = 5; with a
        // step of 15, cells 3 to 48 give (45+15)/15 = 4.
        int cc = (wordEnd - wordStart + step) / step;
        char [] string = new char [cc];
        char ch;
        for (int ii = wordStart, ci = 0;  ci < cc;  ii += step) {
            switch (ch = cells [ii]) {
                case ' ':
                case '-':
                    ch = divulge ? '?' : '-';
                    break;
                default:
                    // Pencil letters come back in lower case when divulging.
                    if (divulge && ((flags [ii] & 8) != 0))
                        ch = Character.toLowerCase (ch);
                    break;
            }
            string [ci++] = ch;
        }
        return new String (string,0,cc);
    }
}
