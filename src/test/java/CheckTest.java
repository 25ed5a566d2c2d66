/*
 * Drives Check, Clear and Reveal on sample 1's first Across word and reads the canvas's per-cell
 * flags and the MIDlet's grid characters after each step; the last steps flip the input setting
 * through the Check list.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

/** Check marks a wrong letter, Clear puts the cell back as loaded, Reveal writes the word's solution. */
class CheckTest {
    @Test
    void checkClearAndReveal() throws Exception {
        Phone phone = Phone.start();
        phone.openSample(1);
        CrozzCanvas grid = phone.midlet.canvas;
        // Typing advances the cursor, so after XA it sits on cell 2, and two LEFT presses bring it
        // back to cell 0.
        phone.type("XA");
        phone.gameKey(Canvas.LEFT);
        phone.gameKey(Canvas.LEFT);
        assertEquals(0, grid.selIndex);

        phone.command("Check");
        phone.choose("Letter");
        assertEquals(2, grid.flags[0], "marked incorrect");
        assertEquals(0, grid.flags[1]);

        phone.command("Clear");
        phone.choose("Letter");
        // Only cell 0, the marked X, is put back to '-'; the A typed into cell 1 stays.
        assertEquals("-A--", new String(phone.midlet.grid, 0, 4));
        assertEquals(0, grid.flags[0]);

        phone.command("Reveal");
        phone.choose("Word");
        assertEquals("CARD", new String(phone.midlet.grid, 0, 4));
        assertEquals(4, grid.flags[0], "revealed");
        assertEquals(0, grid.flags[1], "a right letter is not marked");
        phone.type("X");
        assertEquals('C', phone.midlet.grid[0], "a revealed letter is not typed over");

        phone.command("Check");
        phone.choose("Input: no");
        assertTrue(phone.midlet.inputMode);
        phone.command("Check");
        assertEquals("Input: yes", phone.items().get(3));
    }
}
