/*
 * Starts the app with no saved data and checks that the Category list comes first, that Back from
 * it shows the canvas and that Exit ends the run.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** A new user's first start, and Exit with nothing changed. */
class StartTest {
    @Test
    void firstStartShowsCategoriesAndExitQuits() throws Exception {
        Phone phone = Phone.start();
        assertEquals("Category", phone.title());
        assertEquals(Arrays.asList("Local", "Authors", "Major Sites", "News/Magazines"), phone.items());
        // Back here leaves the list for the canvas rather than quitting.
        phone.command("Back");
        assertSame(phone.midlet.canvas, phone.current());
        phone.command("Exit");
        assertTrue(phone.quit());
    }
}
