/*
 * Serves the stub sites folder, opens the Cru Crytics list, numbered 20 down to 1, loads number 2
 * and uses Next to reach number 1, then follows Host and Site from the Puzzle menu back to the
 * lists it came from.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** A numbered series lists its numbers from the pattern, Open and Next fetch them; the Puzzle menu goes back to its source. */
class SeriesTest {
    @Test
    void cruCryticsListsTwentyDownToOne() throws Exception {
        PuzzleSites sites = Phone.sites(Paths.get("stubs/sites"));
        Phone phone = Phone.start();
        phone.choose("Major Sites");
        phone.choose("Cru Crytics");
        phone.waitFor("Cru Crytics: File");
        assertEquals(20, phone.items().size());
        assertEquals("20", phone.items().get(0));
        assertEquals("1", phone.items().get(19));
        phone.highlight("2");
        phone.command("Open");
        // Loading is asynchronous, so the test polls until the new title is set and the grid is
        // shown.
        Phone.waitUntil(() -> "Cryptic 2".equals(phone.midlet.title) && phone.current() == phone.midlet.canvas);

        phone.command("Puzzle");
        phone.choose("Next");
        Phone.waitUntil(() -> "Cryptic 1".equals(phone.midlet.title) && phone.current() == phone.midlet.canvas);

        phone.command("Puzzle");
        phone.choose("Host");
        assertEquals("Major Sites: Host", phone.title());
        phone.command("Back");
        phone.choose("Site");
        assertEquals("Cru Crytics: Site", phone.title());
        sites.stop();
    }
}
