import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

/** The arrows move the cursor, and the grid scrolls when it passes the visible edge. */
class ScrollTest {
    @Test
    void movingPastTheVisibleEdgeScrolls() throws Exception {
        Phone phone = Phone.start();
        phone.openSample(3);
        CrozzCanvas grid = phone.midlet.canvas;
        assertTrue(grid.visibleCols < 13 && grid.visibleRows < 15, grid.visibleCols + "x" + grid.visibleRows);
        assertEquals(0, grid.scrollX);
        for (int i = 0; i < 8; i++)
            phone.gameKey(Canvas.RIGHT);
        assertEquals(8, grid.selIndex);
        // down the last column of DICTIONARY: the first press only turns to Down
        phone.gameKey(Canvas.DOWN);
        assertEquals(1, grid.mode);
        for (int i = 0; i < 9; i++)
            phone.gameKey(Canvas.DOWN);
        assertEquals(9 * 13 + 8, grid.selIndex);
        assertTrue(grid.scrollY > 0, "scrolled down");
    }
}
