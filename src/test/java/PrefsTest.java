/*
 * Changes the square size through Prefs, checks that Set stores it in the Prefs record and resizes
 * the grid, then uses RemoveAll, which quits the MIDlet and drops the settings but keeps the entry
 * under the key 1.0.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** A changed setting is stored by Set and the grid shows again; RemoveAll deletes the prefs and exits. */
class PrefsTest {
    @Test
    void setStoresTheChoiceAndRemoveAllExits() throws Exception {
        Phone phone = Phone.start();
        phone.openSample(1);
        assertEquals(16, phone.midlet.canvas.squareSize);
        phone.command("Prefs");
        assertEquals(Arrays.asList("Square", "Guess", "#Clue", "Current", "Check", "Reveal", "KbdClues", "Skip", "RemoveAll"),
                phone.items());
        phone.choose("Square");
        // The Square form opens without Set; it appears once a value is changed.
        assertFalse(phone.commands().contains("Set"));
        phone.set("Size", "20");
        phone.command("Set");
        assertSame(phone.midlet.canvas, phone.current());
        assertEquals("20", Phone.storedPrefs().get("SQUARE_SIZE"));
        assertEquals(20, phone.midlet.canvas.squareSize);

        phone.command("Prefs");
        phone.choose("RemoveAll");
        phone.command("RemoveAll");
        assertTrue(phone.quit());
        assertEquals(null, Phone.storedPrefs().get("SQUARE_SIZE"));
        // The trial start is kept under the key 1.0, the same key Phone.start can preset.
        assertTrue(Phone.storedPrefs().containsKey("1.0"), "the trial start survives RemoveAll");
    }
}
