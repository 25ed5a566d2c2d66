import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.jupiter.api.Test;

/** Taps select cells, a drag sets the direction, the scroll bar scrolls, '*' brings the keypad, whose taps type. */
class PointerTest {
    @Test
    void tapsDragsScrollBarAndKeypad() throws Exception {
        Phone phone = Phone.start();
        phone.openSample(3);
        CrozzCanvas grid = phone.midlet.canvas;
        int line = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() - 3;
        int top = 2 * line; // the clue strip above the grid
        int size = grid.squareSize;

        phone.tap(2 * size + 4, top + size + 4);
        assertEquals(13 + 2, grid.selIndex);
        // a drag down from column 8, row 2 picks that cell and the Down direction
        phone.drag(8 * size + 4, top + 2 * size + 4, 8 * size + 4, top + 4 * size);
        assertEquals(2 * 13 + 8, grid.selIndex);
        assertEquals(1, grid.mode);

        // the arrow cell at the foot of the vertical scroll bar steps one row
        phone.tap(grid.getWidth() - 2, grid.getHeight() - 8);
        assertEquals(1, grid.scrollY);

        // with the grid scrolled, the top line on screen is row 1
        phone.drag(4, top + 4, 40, top + 4);
        assertEquals(13, grid.selIndex);
        assertEquals(0, grid.mode);
        phone.key(Canvas.KEY_STAR);
        int key = (grid.getWidth() + 2) / 14;
        phone.tap(2 * key + 4, 2); // 'C' on the keypad's first row
        assertEquals('C', phone.midlet.grid[13]);
        // the pixels right of the last key belong to it: the first row's '#' slot blanks the cell
        phone.tap(grid.getWidth() - 1, 2);
        assertEquals(' ', phone.midlet.grid[13]);
    }
}
