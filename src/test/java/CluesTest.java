/*
 * Opens sample 2 and uses the Clues form twice: once to type a five-letter guess into the first
 * Across word, once to switch to the Down list and pick D2, which moves the grid cursor.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The Clues form shows the guess and the selected clues, Save types the guess, a Down clue selects its word. */
class CluesTest {
    @Test
    void cluesFormTypesTheGuessAndSelectsAClue() throws Exception {
        Phone phone = Phone.start();
        phone.openSample(2);
        phone.command("Clues");
        String text = phone.text();
        assertTrue(text.contains("Guess[5]\n"), text);
        assertTrue(text.contains("A1: Ship of the desert"), text);
        assertTrue(text.contains("D1: Paddled boat"), text);
        // The guess is typed in lowercase and lands in the grid in uppercase, filling cells 0 to
        // 4.
        phone.set("Guess[5]", "camel");
        phone.command("Save");
        assertSame(phone.midlet.canvas, phone.current());
        assertEquals("CAMEL", new String(phone.midlet.grid, 0, 5));

        phone.command("Clues");
        phone.set("", "Down");
        phone.waitFor("Down");
        phone.choose("D2.");
        assertSame(phone.midlet.canvas, phone.current());
        // Cell 4 with mode 1 is the top-row cell of the 5-wide grid where the Down word D2 starts.
        assertEquals(4, phone.midlet.canvas.selIndex);
        assertEquals(1, phone.midlet.canvas.mode);
        assertEquals("D2. King of beasts", phone.midlet.selectedClueText(1));
    }
}
