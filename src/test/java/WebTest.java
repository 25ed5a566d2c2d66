/*
 * Drives puzzle loading from web pages against a local site server. Every Open is followed by a
 * wait, because fetching and loading finish after the command returns. The steps share one phone
 * and run in order, so each case starts from the screen the previous one left.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** A site page is fetched over HTTP, its .puz links are listed and Open loads one; a failed fetch or a file that is no puzzle ends in the Error form. */
class WebTest {
    @Test
    void sitePagesListTheirPuzzles() throws Exception {
        // The returned server answers from files under stubs/sites and is stopped at the end of
        // the test.
        PuzzleSites sites = Phone.sites(Paths.get("stubs/sites"));
        Phone phone = Phone.start();
        phone.choose("Authors");
        assertEquals(Arrays.asList("Smith, Alex", "Doe, Jane"), phone.items());
        phone.choose("Smith, Alex");
        phone.waitFor("Smith, Alex: File");
        // This exact order is expected, so Week 2 ahead of Week 1 shows that the list is not
        // sorted by name.
        assertEquals(Arrays.asList("Week 2", "Week 1", "Week 3", "Broken"), phone.items());
        phone.command("Help");
        assertEquals("File: Help", phone.title());
        phone.command("Back");
        phone.highlight("Week 1");
        phone.command("Open");
        // Both conditions must hold: the new title alone does not mean the canvas is back on
        // screen.
        Phone.waitUntil(() -> "Week 1".equals(phone.midlet.title) && phone.current() == phone.midlet.canvas);

        phone.command("Puzzle");
        phone.choose("File/Date");
        phone.highlight("Week 3");
        phone.command("Open");
        phone.waitFor("Error");
        // The fetch of Week 3 fails, and the message names the URL that was tried.
        assertTrue(phone.text().contains("site input: http://author-one.example/puzzles/week3.puz"), phone.text());
        assertTrue(phone.commands().containsAll(Arrays.asList("Back", "Retry")), phone.commands().toString());
        phone.command("Back");

        phone.command("Puzzle");
        phone.choose("File/Date");
        phone.highlight("Broken");
        phone.command("Open");
        phone.waitFor("Error");
        assertTrue(phone.text().contains("puzzle file not valid: "), phone.text());
        phone.command("Back");

        // a page whose lines end in CR LF, then in LF alone
        phone.command("Puzzle");
        phone.choose("Category");
        phone.choose("Authors");
        phone.choose("Doe, Jane");
        // The list title is the page's own heading, not the author name that was chosen.
        phone.waitFor("Puzzle Corner: File");
        assertEquals(Arrays.asList("corner1"), phone.items());
        phone.command("Open");
        Phone.waitUntil(() -> "Corner 1".equals(phone.midlet.title) && phone.current() == phone.midlet.canvas);

        phone.command("Puzzle");
        phone.choose("Category");
        phone.choose("Major Sites");
        phone.choose("Litsoft");
        phone.waitFor("Beginner's Corner: File");
        assertEquals(Arrays.asList("Beginner 1", "Beginner 2"), phone.items());
        phone.highlight("Beginner 2");
        phone.command("Open");
        Phone.waitUntil(() -> "Beginner 2".equals(phone.midlet.title));
        sites.stop();
    }
}
