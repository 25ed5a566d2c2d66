import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** From the seventh day the trial has expired, and Back on the Register form quits. */
class ExpiryTest {
    @Test
    void seventhDaySaysExpiredAndBackQuits() throws Exception {
        Phone phone = Phone.start("1.0", Long.toString(System.currentTimeMillis() - 7 * Phone.DAY));
        phone.waitFor("Register");
        assertTrue(phone.text().contains("Expired! CrozzWord will exit."), phone.text());
        phone.command("Back");
        assertTrue(phone.quit());
    }
}
