/*
 * Saves two edited samples and checks the recent list, which the Puzzle menu shows after its first
 * six entries, most recent first; reopens one from Local > Saved with its edit kept, then edits it
 * again and exits through the save prompt, checking the stored recent list and the Saved record.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

/** Puzzle > Save lists the puzzle, Local > Saved reopens it, Exit offers to save changes. */
class SavedTest {
    @Test
    void savedPuzzlesReopenAndExitSavesChanges() throws Exception {
        Phone phone = Phone.start();
        // Save with no puzzle loaded saves nothing
        phone.command("Back");
        phone.command("Puzzle");
        phone.choose("Save");
        phone.command("Puzzle");
        // With nothing loaded, Save adds no recent entry, so the menu has only its six fixed
        // entries.
        assertEquals(6, phone.items().size());
        phone.choose("Category");
        phone.openSample(1);
        phone.type("Q");
        phone.command("Puzzle");
        phone.choose("Save");
        assertSame(phone.midlet.canvas, phone.current());
        phone.command("Puzzle");
        phone.choose("Category");
        phone.openSample(2);
        phone.type("Z");
        phone.command("Puzzle");
        phone.choose("Save");
        phone.command("Puzzle");
        assertEquals(Arrays.asList("cz2.puz", "cz1.puz"), phone.items().subList(6, 8));

        phone.choose("Category");
        phone.choose("Local");
        phone.choose("Saved");
        phone.waitFor("Saved: File");
        assertEquals(Arrays.asList("cz2.puz", "cz1.puz"), phone.items());
        phone.highlight("cz1.puz");
        phone.command("Open");
        Phone.waitUntil(() -> phone.midlet.width == 4);
        // The Q typed into cell 0 came back, and the other cells of the row are still empty.
        assertEquals("Q---", new String(phone.midlet.grid, 0, 4));

        phone.type("U");
        phone.command("Exit");
        assertEquals("Save", phone.title());
        assertTrue(phone.text().contains("Save puzzle, then Exit?"), phone.text());
        phone.command("Save");
        assertTrue(phone.quit());
        // Saving on exit moves cz1.puz to the front; each entry is a name and then a number, each
        // followed by a semicolon.
        assertEquals("cz1.puz;1;cz2.puz;2;", Phone.storedPrefs().get("RECENT"));
        RecordStore saved = RecordStore.openRecordStore("Saved", false);
        assertTrue(new String(saved.getRecord(1), "ISO-8859-1").contains("CARDAREAREARDARTU---"));
        saved.closeRecordStore();
    }
}
