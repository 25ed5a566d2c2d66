import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 12: About shows the application's release date and status. */
class AboutTest {
    @Test
    void aboutShowsReleaseDateAndStatus() throws Exception {
        Phone phone = Phone.start();
        phone.command("Back");
        phone.command("About");
        phone.waitFor("About");
        String text = phone.text();
        assertTrue(text.contains("Released: 15-Oct-2003"), text);
        assertTrue(text.contains("Status: Unregistered"), text);
        assertTrue(text.contains("Category: Local"), text);
    }
}
