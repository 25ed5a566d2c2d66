import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.Test;

/** What an earlier run stored is there after a restart: the saved-puzzle list and the settings. */
class RestartTest {
    @Test
    void storedListAndSettingsComeBack() throws Exception {
        Phone phone = Phone.start("RECENT", "cz2.puz;2;cz1.puz;1;", "SQUARE_SIZE", "20");
        phone.command("Back");
        phone.command("Puzzle");
        assertEquals(Arrays.asList("cz2.puz", "cz1.puz"), phone.items().subList(6, 8));
        phone.command("Back");
        phone.command("Prefs");
        phone.choose("Square");
        ChoiceGroup size = (ChoiceGroup) ((Form) phone.current()).get(0);
        assertEquals("20", size.getString(size.getSelectedIndex()));
    }
}
