import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

/** The Skip settings: typing skips filled cells of the word, FIRE skips filled words. */
class SkipTest {
    @Test
    void skipSettingsPassOverFilledCellsAndWords() throws Exception {
        Phone phone = Phone.start();
        phone.openSample(1);
        phone.command("Prefs");
        phone.choose("Skip");
        phone.set("Letter", "yes");
        phone.set("Word", "yes");
        phone.command("Set");
        CrozzCanvas grid = phone.midlet.canvas;

        phone.gameKey(Canvas.RIGHT);
        phone.type("A");
        phone.gameKey(Canvas.LEFT);
        phone.gameKey(Canvas.LEFT);
        assertEquals(0, grid.selIndex);
        phone.type("C");
        assertEquals(2, grid.selIndex, "the filled cell 1 is passed over");
        phone.type("RD");

        phone.gameKey(Canvas.FIRE);
        assertEquals(4, grid.selIndex);
        phone.type("AREA");
        // back up to row 0: the first UP turns to Down, the first LEFT back to Across
        phone.gameKey(Canvas.UP);
        phone.gameKey(Canvas.UP);
        phone.gameKey(Canvas.LEFT);
        assertEquals(3, grid.selIndex);
        assertEquals(0, grid.mode);
        phone.gameKey(Canvas.FIRE);
        assertEquals(8, grid.selIndex, "the filled word AREA is passed over");

        // every Across word filled, the cursor on a cell of no Across word: FIRE stays put
        phone.command("Puzzle");
        phone.choose("Category");
        phone.openSample(2);
        phone.type("CAMEL");
        phone.gameKey(Canvas.FIRE);
        phone.type("OCEAN");
        phone.gameKey(Canvas.UP);
        phone.gameKey(Canvas.UP);
        phone.gameKey(Canvas.UP);
        phone.gameKey(Canvas.LEFT);
        assertEquals(9, grid.selIndex);
        phone.gameKey(Canvas.FIRE);
        phone.type("I");
        assertEquals('I', phone.midlet.grid[9]);
    }
}
