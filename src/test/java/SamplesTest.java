/*
 * Walks Local then Samples to the list of three bundled files, opens the second, and checks the
 * MIDlet's loaded title, size and clue lists, and the clue selected at first.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Local > Samples > File 2 > Open shows the bundled sample on the grid with its clues. */
class SamplesTest {
    @Test
    void openSampleShowsItsGridAndClues() throws Exception {
        Phone phone = Phone.start();
        phone.choose("Local");
        assertEquals(Arrays.asList("Samples", "Saved"), phone.items());
        phone.choose("Samples");
        phone.waitFor("Samples: File");
        assertEquals(Arrays.asList("1", "2", "3"), phone.items());
        phone.highlight("2");
        phone.command("Open");
        Phone.waitUntil(() -> phone.current() == phone.midlet.canvas);
        CrozzWord midlet = phone.midlet;
        assertEquals("Sample 2: Creatures and Craft", midlet.title);
        assertEquals(5, midlet.width);
        assertEquals(5, midlet.height);
        // The clue entries checked start at index 1 of each list.
        assertEquals("A1. Ship of the desert", midlet.clueLists[0].getString(1));
        assertEquals("A3. Atlantic, for one", midlet.clueLists[0].getString(2));
        assertEquals("D1. Paddled boat", midlet.clueLists[1].getString(1));
        assertEquals("D2. King of beasts", midlet.clueLists[1].getString(2));
        // Right after loading, the selected Across clue is the first one, A1.
        assertEquals("A1. Ship of the desert", midlet.selectedClueText(0));
    }
}
