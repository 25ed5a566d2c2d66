import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** From the third day of the trial the Register form opens first, and Back goes on to the grid. */
class TrialTest {
    @Test
    void thirdDayOpensRegisterFirst() throws Exception {
        Phone phone = Phone.start("1.0", Long.toString(System.currentTimeMillis() - 3 * Phone.DAY));
        phone.waitFor("Register");
        assertTrue(phone.text().contains("<4 Eval day(s) remaining."), phone.text());
        phone.command("Back");
        assertSame(phone.midlet.canvas, phone.current());
    }
}
