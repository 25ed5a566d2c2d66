import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

/** Solving on the grid with letter keys, multi-tap digit keys and FIRE. */
class SolveTest {
    @Test
    void typingTheWholeGridShowsPuzzleDone() throws Exception {
        Phone phone = Phone.start();
        phone.openSample(1);
        CrozzCanvas grid = phone.midlet.canvas;
        // multi-tap: 2 three times is C, committed once the keys rest
        phone.key(Canvas.KEY_NUM2);
        phone.key(Canvas.KEY_NUM2);
        phone.key(Canvas.KEY_NUM2);
        assertEquals('C', phone.midlet.grid[0]);
        Phone.waitUntil(() -> grid.selIndex == 1);
        phone.type("ard");
        phone.gameKey(Canvas.FIRE);
        assertEquals(4, grid.selIndex);
        phone.type("AREA");
        phone.gameKey(Canvas.FIRE);
        phone.type("REAR");
        phone.gameKey(Canvas.FIRE);
        assertEquals(12, grid.selIndex);
        // a different digit within the window commits the pending letter first: 3 then 2 is D, A
        phone.key(Canvas.KEY_NUM3);
        phone.key(Canvas.KEY_NUM2);
        Phone.waitUntil(() -> grid.selIndex == 14);
        phone.type("R");
        assertTrue(grid.dirty);
        phone.type("T");
        assertEquals("CARDAREAREARDART", new String(phone.midlet.grid));
        phone.waitFor("Puzzle Done");
    }
}
