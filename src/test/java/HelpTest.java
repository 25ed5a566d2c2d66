/*
 * Calls Help from two screens, the grid and the Register form, and checks each help form's title
 * and text, that no help-input text shows, and that Back returns to the calling screen.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Help shows the text for the screen it is called on, and Back returns there. */
class HelpTest {
    @Test
    void helpShowsTheScreensText() throws Exception {
        Phone phone = Phone.start();
        // Back leaves the start screen for the grid, the first screen Help is called on.
        phone.command("Back");
        phone.command("Help");
        assertEquals("CrozzWord: Help", phone.title());
        assertTrue(phone.text().startsWith("CrozzWord grid\nThe puzzle grid."), phone.text());
        assertFalse(phone.text().contains("help input"), phone.text());
        phone.command("Back");
        assertSame(phone.midlet.canvas, phone.current());

        phone.command("Register");
        phone.command("Help");
        assertEquals("Register: Help", phone.title());
        assertTrue(phone.text().contains("Benefits: a registered copy does not expire"), phone.text());
        assertFalse(phone.text().contains("help input"), phone.text());
        // Back from this help returns to the Register form, not to the grid.
        phone.command("Back");
        assertEquals("Register", phone.title());
    }
}
