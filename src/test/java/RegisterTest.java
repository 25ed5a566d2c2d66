/*
 * Opens the Register form from the grid, enters an email and a code the check refuses, reads the
 * status line, then empties the code to see Set withdrawn.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A wrong code is refused, and Set is offered only while a code is typed. */
class RegisterTest {
    @Test
    void wrongCodeIsNotValid() throws Exception {
        Phone phone = Phone.start();
        phone.command("Back");
        phone.command("Register");
        phone.waitFor("Register");
        assertTrue(phone.text().contains("Eval day(s) remaining."), phone.text());
        phone.set("Email", "someone@mail.example");
        phone.set("RegCode", "12345");
        phone.command("Set");
        assertTrue(phone.text().contains("Status: code not valid"), phone.text());
        // Phone.set fires the item's state change, so the form can drop Set at once.
        phone.set("RegCode", "");
        assertFalse(phone.commands().contains("Set"));
    }
}
