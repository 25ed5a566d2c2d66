/*
 * Opens sample 2, presses About and checks the form's text, read by Phone.text as one
 * label-plus-text line per item, for the release, status, title, size and source lines.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** About shows the application, the loaded puzzle and its source. */
class AboutTest {
    @Test
    void aboutShowsReleaseDateAndStatus() throws Exception {
        Phone phone = Phone.start();
        phone.openSample(2);
        phone.command("About");
        phone.waitFor("About");
        String text = phone.text();
        assertTrue(text.contains("Released: 15-Oct-2003"), text);
        assertTrue(text.contains("Status: Unregistered"), text);
        assertTrue(text.contains("Title: Sample 2: Creatures and Craft\n"), text);
        // Matching across the newline also pins that Clues directly follows Size.
        assertTrue(text.contains("Size: 5 x 5\nClues: 2 x 2\n"), text);
        assertTrue(text.contains("Category: Local\nHost: Samples\nFile: cz2.puz\n"), text);
    }
}
