import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Starts CrozzWord in MicroEmulator, headless, and works its screens, commands and keys as a user would. */
final class Phone {
    static final long DAY = 24L * 60 * 60 * 1000;

    final CrozzWord midlet;
    final Display display;

    private Phone(CrozzWord midlet) {
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
    }

    /** Starts the MIDlet in a fresh emulator; prefs (key, value, ...) are stored first, as an earlier run leaves them. */
    static Phone start(String... prefs) throws Exception {
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(new Headless());
        emulator.initParams(new ArrayList<Object>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "CrozzWord")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (prefs.length > 0) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(prefs.length / 2);
            for (String text : prefs)
                out.writeUTF(text);
            RecordStore store = RecordStore.openRecordStore("Prefs", true);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
            store.closeRecordStore();
        }
        emulator.initMIDlet(true);
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof CrozzWord
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
        Phone phone = new Phone((CrozzWord) MIDletBridge.getCurrentMIDlet());
        phone.settle();
        return phone;
    }

    /** Starts the stand-in puzzle sites on the folder and points the emulator's HTTP at them, as its proxy. */
    static PuzzleSites sites(Path folder) throws IOException {
        PuzzleSites sites = new PuzzleSites(folder, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(sites.port()));
        return sites;
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Waits until the events already posted to the display have run. */
    void settle() throws InterruptedException {
        if (quit())
            return;
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    boolean quit() {
        return !(MIDletBridge.getCurrentMIDlet() instanceof CrozzWord);
    }

    Displayable current() {
        return display.getCurrent();
    }

    String title() {
        return current().getTitle();
    }

    /** Waits for a screen whose title starts with the given text. */
    Displayable waitFor(String title) throws InterruptedException {
        waitUntil(() -> current() != null && String.valueOf(current().getTitle()).startsWith(title));
        settle();
        return current();
    }

    /** The labels and texts of the current form, one line each. */
    String text() {
        StringBuilder text = new StringBuilder();
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            text.append(item.getLabel() == null ? "" : item.getLabel()).append(item instanceof StringItem ? ((StringItem) item).getText() : "").append('\n');
        }
        return text.toString();
    }

    java.util.List<String> items() {
        List list = (List) current();
        java.util.List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++)
            items.add(list.getString(i));
        return items;
    }

    /** The commands of the current screen, as its soft keys and menu offer them. */
    private Vector<?> commandObjects() throws Exception {
        Method method = Displayable.class.getDeclaredMethod("getCommands");
        method.setAccessible(true);
        return (Vector<?>) method.invoke(current());
    }

    java.util.List<String> commands() throws Exception {
        java.util.List<String> labels = new ArrayList<String>();
        for (Object command : commandObjects())
            labels.add(((Command) command).getLabel());
        return labels;
    }

    /** Presses the soft key of the command with this label on the current screen. */
    void command(String label) throws Exception {
        Displayable screen = current();
        for (Object command : commandObjects())
            if (((Command) command).getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction((Command) command, screen);
                settle();
                return;
            }
        throw new AssertionError("no command " + label + " on " + screen.getTitle());
    }

    /** Moves the current list's highlight to the entry that is the text, or else the first that starts with it. */
    void highlight(String entry) {
        java.util.List<String> items = items();
        int index = items.indexOf(entry);
        for (int i = 0; index < 0 && i < items.size(); i++)
            if (items.get(i).startsWith(entry))
                index = i;
        if (index < 0)
            throw new AssertionError("no entry " + entry + " in " + items);
        ((List) current()).setSelectedIndex(index, true);
    }

    /** Selects the first entry of the current list that starts with the text. */
    void choose(String entry) throws Exception {
        highlight(entry);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(List.SELECT_COMMAND, current());
        settle();
    }

    /** Category Local > Samples > File n > Open, from the Category list; waits for the grid. */
    void openSample(int n) throws Exception {
        choose("Local");
        choose("Samples");
        waitFor("Samples: File");
        highlight(Integer.toString(n));
        command("Open");
        waitUntil(() -> current() == midlet.canvas);
        settle();
    }

    /** Types the text on the grid, one key a character. */
    void type(String text) throws InterruptedException {
        for (char c : text.toCharArray())
            key(c);
    }

    /** Picks a value in the current form's choice, or types it into its text field, as a user would. */
    void set(String label, String value) throws InterruptedException {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (!label.equals(item.getLabel()))
                continue;
            if (item instanceof TextField)
                ((TextField) item).setString(value);
            else {
                ChoiceGroup choice = (ChoiceGroup) item;
                int k = choice.size();
                while (--k >= 0 && !choice.getString(k).equals(value)) {
                }
                if (k < 0)
                    continue;
                choice.setSelectedIndex(k, true);
            }
            item.notifyStateChanged();
            settle();
            return;
        }
        throw new AssertionError("no item " + label);
    }

    /** The settings as stored in record 1 of "Prefs", where the next start reads them. */
    static Map<String, String> storedPrefs() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Prefs", true);
        Map<String, String> prefs = new HashMap<String, String>();
        if (store.getNumRecords() > 0 && store.getRecordSize(1) > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            for (int count = in.readInt(); count > 0; count--)
                prefs.put(in.readUTF(), in.readUTF());
        }
        store.closeRecordStore();
        return prefs;
    }

    void key(int code) throws InterruptedException {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
        settle();
    }

    void gameKey(int action) throws InterruptedException {
        key(((Canvas) midlet.canvas).getKeyCode(action));
    }

    void tap(int x, int y) throws InterruptedException {
        drag(x, y, x, y);
    }

    void drag(int x, int y, int toX, int toY) throws InterruptedException {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().pointerPressed(x, y);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().pointerDragged(toX, toY);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().pointerReleased(toX, toY);
        settle();
    }
}
