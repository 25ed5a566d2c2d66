import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;

/** Main class for the Crozz Word crossword-puzzle Midlet.
 *  Contains methods for managing record-store IO,
 *  parsing data values, and interacting with the user.
 */
public class CrozzWord extends MIDlet
  implements CommandListener, ItemStateListener {
  /** Names of the selectable colors, in palette order. */
  static Vector colorNames;
  /** Default values for settings. */
  static Hashtable properties = null;
  /** Reference to RecordStore, for looking up setting/preferences. */
  private PrefsStore store = null;

  /** ARGB colors, indexed like colorNames. */
  static final int[] palette = {
    0xFF000000, 0xFF0000FF, 0xFF00FFFF, 0xFF404040, 0xFF808080, 0xFF00FF00,
    0xFFC0C0C0, 0xFFFF00FF, 0xFFFFC800, 0xFFFFAFAF, 0xFFFF0000, 0xFFFFFF00, 0xFFFFFFFF};

  /** Option names from Defaults.alignments. */
  static Vector alignmentNames;
  /** Font faces corresponding to Defaults.fontNames. */
  final static byte[] fontFaceFlags = {
    Font.FACE_MONOSPACE, Font.FACE_PROPORTIONAL, Font.FACE_SYSTEM};
  /** Font sizes corresponding to Defaults.fontSizes. */
  final static byte[] fontSizeFlags = {
    Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
  /** Link to the user's display screen. */
  private Display display = null;
  /** Grid/String display pane for the current puzzle. */
  CrozzCanvas canvas;
  /** Menu for choosing a puzzle to load. */
  private PuzzleBrowser puzzleScreens;
  /** Preferences menu, created on first use. */
  private PrefsMenu prefsMenu = null;
  /** Choices or lists of clues for each direction. */
  List[] clueLists = new List[2];
  /** Selected clue index in each direction's list. */
  int[] selectedClue = new int[2];

  //-- lists and forms selected-from Crozz Word command-menu screen
  private List puzzleList;
  private List clearList;
  private List checkList;
  private List revealList;
  /** OK command of the lists. */
  Command okCommand;
  /** Command shared by multiple screens. */
  Command backCommand;
  /** Command issued by the user for help. */
  Command helpCommand;
  /** Command issued by the user to store current puzzle. */
  Command saveCommand;
  Command applyCommand;
  /** Form for displaying a clue label and gathering input. */
  private Form cluesForm;
  /** Shows help and About text. */
  private Form helpForm;
  //-- contained within cluesForm
  /** Where the characters for the user's guess are displayed and edited. */
  private TextField guessField;

  /** Shared list of Crozz Word command-menu items. */
  private Vector menuCommands;
  /** Screens to return to with Back. */
  private Vector screenStack;

  //-- puzzle processing state

  /** Whether a puzzle has been loaded. */
  private boolean loaded = false;
  /** Whether the loaded puzzle has a usable solution. */
  private boolean hasSolution = false;
  /** Whether there is a next puzzle, set through setHasNext; enables item 4 of the Puzzle list. */
  private boolean hasNext = false;
  /** Recently saved puzzles as name, record-number pairs. */
  Vector recentFiles;

  //-- constants for building URLs and paths

  /** Folder separator character used in naming resources. */
  final String pathSeparator;
  /** Preferences path prefix. */
  final String prefsPrefix;
  /** Resource folder of the help texts. */
  final String helpPath;

  /** Indicates whether a property has been changed since last saved. */
  private boolean dirty = false;
  /** Whether the puzzle has already been fully and correctly completed. */
  private boolean solved;
  /** When set, cell skipping looks for wrong rather than empty cells. */
  boolean inputMode;
  /** When set, cell skipping also stops at pencilled cells. */
  boolean pencilMode;
  /** When true, the cursor moves on to the next open cell of the word. */
  boolean skipLetters;
  /** When true, selecting new clues skips filled words. */
  boolean skipWords;
  /** Whether the user has already paid for an activation code. */
  protected boolean registered = false;
  /** Days left in the trial period. */
  private int daysLeft = 7;

  /** Cell step for across (1) and down (the grid width). */
  int[] directions = { 1, 0};
  /** For each dir, the clue-list index of the word covering each cell. */
  private short[][] clueNumbers = {null, null};
  /** For each dir, the start cell of each clue; entry 0 is a placeholder. */
  private Vector[] clueCells = {new Vector(64), new Vector(64)};
  /** Solution letters, '.' for black cells. */
  char[] solution = null;
  /** Characters as displayed and edited by the user. */
  char[] grid = null;
  /** Grid contents as loaded, used when clearing. */
  char[] loadedGrid = null;
  /** Clue texts in grid order. */
  String[] clueTexts;
  /** Grid width in cells. */
  int width;
  /** Grid height in cells. */
  int height;
  /** Puzzle title. */
  String title = "";
  /** Puzzle author. */
  String author = "";
  /** Puzzle copyright note. */
  String copyright = "";
  /** Optional puzzle notes. */
  String comment = "";
  /** Whether the puzzle's solution can be checked against. */
  boolean solutionKnown;
  /** Clue prefixes for across and down. */
  final String[] clueTypes = {"A", "D"};
  /** Identifier string in the .puz header. */
  final String puzzleMagic = "ACROSS&DOWN";

  public CrozzWord() {
    pathSeparator = "/";
    prefsPrefix = "Prefs" + pathSeparator;
    helpPath = pathSeparator + "hlp" + pathSeparator;
  }

  protected void startApp() throws MIDletStateChangeException {
    screenStack = new Vector(5);
    // initialize runs only on the first start. The back stack is reset on every start and resume.
    if (display == null) {
      initialize();
    }
    Screen start = puzzleScreens.categoryList;

    boolean expired = (daysLeft <= 4);
    if (expired) {
      start = new RegistrationForm(this, "Register", registered, daysLeft);
    }
    show(null, start);
  } // startApp

  /** Sets up settings, the grid canvas, commands and menus. */
  private void initialize() {
    // If the store cannot be opened, store stays null. Settings then come from the defaults only,
    // and setSetting changes nothing.
    try {
      store=PrefsStore.getInstance(this);
    } catch (RecordStoreException e) {
      System.err.println("problem with record store " + e);
    } catch (IOException e) {
      System.err.println("problem reading data in record store " + e);
    }

    // key/value pairs
    String[] values = Defaults.defaultSettings;
    int len = values.length;
    properties = new Hashtable(32);
    // Defaults are key, value pairs. properties must be filled before the getSetting calls below.
    for (int i = 0; i<len; i += 2) {
      properties.put(values[i], values[i+1]);
    }

    skipLetters = getSetting("SKIPL").equals("yes");
    skipWords = getSetting("SKIPW").equals("yes");

    FileConstants.scheduleDayList = TextUtil.toVector(Defaults.scheduleDays);
    alignmentNames = TextUtil.toVector(Defaults.alignments);
    colorNames = TextUtil.toVector(Defaults.colorNames);

    registered = RegistrationForm.checkCode(this, null, null);
    if (!registered && store != null) {
      final String D = "1.0";
      String s = store.getPref(D);
      long now = new Date().getTime();
      if (s == null) {
        store.setPref(D, Long.toString(now));
        saveRecords();
      } else {
        // Whole days since the first run are subtracted. 3 days elapsed leaves 4, and startApp
        // then opens the registration form.
        daysLeft -= (now-Long.parseLong(s))/(1000*60*60*24);
      }
    }

    display = Display.getDisplay(this);
    canvas = new CrozzCanvas(this, "CrozzWord");
    canvas.setCommandListener(this);
    backCommand = new Command("Back", Command.BACK, 1);
    okCommand = new Command("OK", Command.OK, 1);
    saveCommand = new Command("Save", Command.SCREEN, 1);
    helpCommand = new Command("Help", Command.HELP, 15);
    applyCommand = new Command("Set", Command.OK, 1);
    /// init clue lists
    for (int i = 0; i <= 1; ++i) {
      clueLists[i] = createList(this, Defaults.directions[i],
                                Defaults.emptyClueLabels[i]);
    }

    cluesForm = createForm(null, this, this, "Clues");
    guessField = new TextField("", "", 5, TextField.ANY);
    cluesForm.append(guessField);
    for (int i = 0; i <= 1; ++i) {
      ChoiceGroup choice = new ChoiceGroup("", Choice.MULTIPLE);
      choice.append(Defaults.directions[i], null);
      cluesForm.append(choice);
      cluesForm.append(new StringItem("", ""));
    }
    cluesForm.addCommand(saveCommand);

    String[] commandNames = Defaults.menuItems;
    int commandCount = commandNames.length;
    menuCommands = new Vector(commandCount);
    for (int i=0; i<commandCount; i++) {
      final Command cmd;
      menuCommands.addElement(cmd = new Command(commandNames[i],
        Command.SCREEN, i));
      canvas.addCommand(cmd);
    }
    canvas.addCommand(helpCommand);

    /// help/error text viewer
    helpForm = createForm(null, this, null, "Help");
    helpForm.append("");

    puzzleList = createList(this, "Puzzle", Defaults.sourceFields);

    recentFiles = TextUtil.
      parseRecord(getSetting("RECENT"), ";", null, -1);
    int j = recentFiles.size();
    for (int i = 0; i<j; i += 2) {
      puzzleList.append(TextUtil.stringAt(recentFiles, i), null);
    }
    checkList = createList(this, "Check", Defaults.selectionModes);
    checkList.append(TextUtil.formatBooleanLabel("Input", inputMode), null);
    checkList.append(TextUtil.formatBooleanLabel("Pencil", pencilMode), null);
    revealList = createList(this, "Reveal", Defaults.selectionModes);
    clearList = createList(this, "Clear", Defaults.selectionModes);

    puzzleScreens = new PuzzleBrowser(this, null);
  } // initialize

  protected void pauseApp() {}

  protected void destroyApp(boolean unconditional) throws
  MIDletStateChangeException {
    notifyExit();
  } // destroyApp


  private void notifyExit() {
    notifyDestroyed();
  } // notifyExit


  void quit() {
    try {
      destroyApp(false);
    } catch (MIDletStateChangeException e) {}
  } // quit


  public void commandAction(final Command cmd, final Displayable screen) {
    int id = -1;
    int ndx = -1;
    Displayable previous = screen;
    Displayable next = canvas;
    List list = (screen instanceof List ?
                 (List) screen :
                 null);
    if (list != null) {
      id = list.getSelectedIndex();
    }

    if (cmd == backCommand) {
      previous = null;
      int k;
      if ( (k = screenStack.size()) > 0) {
        next = (Displayable) screenStack.elementAt(k - 1);
        screenStack.setSize(k - 1);
      }
    } else if (cmd == helpCommand) { // show the associated help text
      String itemLabel = (screen instanceof Screen ?
                        ( (Screen)screen).getTitle() :
                        "CrozzWord");
      int pos = itemLabel.lastIndexOf(':');
      if (pos >= 0) {
        itemLabel = itemLabel.substring(pos + 1).trim();
      }

      helpForm.setTitle(TextUtil.formatLabel(itemLabel, "Help"));
      trimForm(helpForm, 0);
      StringBuffer segmentBuf = TextUtil.sharedBuffer();
      // The help file is chosen by the first three characters of the title after its last ':'. A
      // title of "Puzzle" gives "/hlp/Puz.txt".
      segmentBuf.append(helpPath).append(itemLabel.substring(0, 3)).
        append(".txt");
      String errs = "";

      char[] text = new char[100];

      InputStreamReader txtr = null;
      try {
        InputStream is = getClass().
          getResourceAsStream(segmentBuf.toString());
        segmentBuf.setLength(0);
        if (is != null) {
          txtr = new InputStreamReader(is);
          while ( (pos = txtr.read(text)) >= 0) {
            segmentBuf.append(text, 0, pos);
          }
        } else {
          errs = "help input";
        }
      } catch (IOException e) {
        errs = "help input";
      }
      finally {
        if (txtr != null) {
          try {
            txtr.close();
          } catch (IOException e) {}
        }

        if (errs.length() > 0) {
          helpForm.append(TextUtil.makeStringItem(errs, itemLabel));
        }
      }

      helpForm.append(segmentBuf.toString());
      // The help form itself is not pushed, so Back does not return to it.
      if (previous == helpForm) {
        previous = null;
      }

      next = helpForm;
    } else if ( (ndx = menuCommands.indexOf(cmd)) >=  0) {
      previous = null;
      // These cases follow the order of Defaults.menuItems.
      switch (ndx) {
        case 0: {
          next = updateForm(cluesForm);
          break;
        }
        case 1: {
          next = puzzleList;
          break;
        }
        case 2: {
          next = clearList;
          break;
        }
        case 3:
        {
          next = checkList;
          break;
        }
        case 4:
        {
          next = revealList;
          break;
        }
        case 5:
        {
          if (prefsMenu == null) {
            prefsMenu = new PrefsMenu(this, null);
          }
          next = prefsMenu.list;
          break;
        }
        case 6: // "About"
        {
          next = helpForm;
          helpForm.setTitle("About");
          trimForm(helpForm, 0);
          boolean newLine = true;
          if (!registered) {
            appendInfo(helpForm, 0, newLine, false);
            newLine = false;
          }
          appendInfo(helpForm, 1, newLine, false);
          appendInfo(helpForm, 2, false, false);
          if (registered) {
            appendInfo(helpForm, 0, false, false);
          }
          break;
        }
        case 7:
        {
          next = new RegistrationForm(this, "Register", registered,
                                    daysLeft);
          break;
        }
        case 8: // "Exit"
        {
          if (canvas.dirty) {
            // dirty is cleared here, so choosing Exit a second time from the prompt quits without
            // asking again.
            canvas.dirty = false;

            final Form msg = createForm(null, this, null, "Save");

            msg.append("Save puzzle, then Exit?");

            // The prompt carries the same Exit command plus Save. Save writes the puzzle and then
            // quits.
            msg.addCommand(cmd);
            msg.addCommand(saveCommand);
            next = msg;
            break;
          }
          quit();
          return;
        }
      }
    } else if (cmd == saveCommand) {
      // On the clue form, Save enters the guess into the grid. On the exit prompt, it saves and
      // quits.
      if (screen == cluesForm) {
        canvas.typeWord(guessField.getString());
      } else {
        saveCurrentPuzzle();
        quit();
        return;
      }
    } else if (list == puzzleList) {
      switch (id) {
        case /*category*/0:
        {
          next = puzzleScreens.categoryList;
          break;
        }
        case 1: { //host
          next = puzzleScreens.hostList;
          break;
        }
        case 2: { //site
          next = puzzleScreens.siteList;
          break;
        }
        case 3: { //date
          if (puzzleScreens.dated) {
            puzzleScreens.dateChanged = false;
            next = puzzleScreens.dateForm;
          } else {
            next = puzzleScreens.fileList;
          }
          break;
        }
        case 4:
        {
          if (hasNext) {
            puzzleScreens.moveSelection(1);
            return;
          }
          AlertType.WARNING.playSound(display);
          break;
        }
        case 5:
        {
          if (!loaded) {
            AlertType.WARNING.playSound(display);
            break;
          }
          // The grid is shown before saving, so any error alert returns to it.
          show(previous, next);

          saveCurrentPuzzle();
          return;
        }
        // Items after the fixed ones are recent saves. These are loaded from the "Saved/" records
        // by name.
        default:
        {
          puzzleScreens.showPuzzle("Saved/",
                                   puzzleList.getString(id));
          return;
        }
      }
    } else if (list == clueLists[0]
               || list == clueLists[1]) {
      final int dir = (list == clueLists[0] ? 0 : 1);
      // Item 0 of each clue list is its label, so selecting it acts as Back.
      if (id == 0) { // zeroth item is a label, not a clue.
        commandAction(backCommand, null);
        return;
      } else {
        selectedClue[dir] = id;
        if ( (id = TextUtil.intAt(clueCells[dir], id)) >= 0) {
          canvas.setMode(dir);
          canvas.selectCellWithState(id, (byte) 3);
        }
      }
    } else if (list == checkList) {
      switch (id) {
        case 3 : { // input
          checkList.set(id,
                        TextUtil.formatBooleanLabel("Input",
                                                    inputMode = !inputMode), null);
          break;
        }
        case 4 : { // pencil
          checkList.set(id,
                        TextUtil.formatBooleanLabel("Pencil",
            pencilMode = !pencilMode), null);
          break;
        }
        default: {
          if (hasSolution) {
            canvas.fillCells( (byte)id, 1, grid, solution);
          } else {
            AlertType.WARNING.playSound(display);
          }
        }
      }
    } else if (list == clearList) {
      if (loaded) {
        canvas.fillCells( (byte)id, 0,
                        grid, loadedGrid);
      } else {
        AlertType.WARNING.playSound(display);
      }
    } else if (list == revealList) {
      if (hasSolution) {
        canvas.fillCells((byte)id, 2,
                        grid, solution);
        if (checkSolved(true)) {
          return;
        }
      } else {
        AlertType.WARNING.playSound(display);
      }
    }

    show(previous, next);
  }

  public void itemStateChanged(Item item) {
    if (item == guessField) {
      guessField.setString(guessField.getString().toUpperCase());
    } else {
      // These indexes must match the ChoiceGroups appended in initialize, at form items 1 and 3.
      final int dir = (item == cluesForm.get(1) ?
         0 :
         item == cluesForm.get(3) ?
         1 :
         -1);
      if (dir < 0) {
        return;
      }
      final ChoiceGroup choice = (ChoiceGroup) item;
      // Checking a direction box only opens its clue list. Its tick is reset to show whether it is
      // the current mode.
      choice.setSelectedIndex(0,
                              dir == canvas.mode);
      show(cluesForm, clueLists[dir]);
    }
  } // itemStateChanged

  void show(Displayable prev, Displayable next) {
    // A null target means the grid. Showing the grid empties the back stack, and other screens
    // push prev, if given.
    if (next == null) {
      next = canvas;
    }
    if (next == canvas) {
      screenStack.setSize(0);
    } else
    if (prev != null) {
      screenStack.addElement(prev);
    }
    display.setCurrent(next);
  }

  void showAlert(Alert info) {
    // The alert returns to the grid, so the back stack is emptied to match.
    screenStack.setSize(0);
    display.setCurrent(info, canvas);
  }

  /** Shows an error alert if the message is not empty; returns whether it did.
   */
  boolean errorIfEmpty(String s, String detail) {
    if (s.length() == 0) {
      return false;
    }
    showMessage(s, detail, AlertType.ERROR);
    return true;
  }

  /** Shows an alert that stays until dismissed; errors get the title "Error"
      and the given title as the first line of the text.
   */
  void showMessage(String title, String text, AlertType type) {
    if (type == AlertType.ERROR) {
      text = new StringBuffer().append(title).append('\n').append(text).
        toString();
      title = "Error";
    }
    Alert alert = new Alert(title, text, null, type);
    alert.setTimeout(Alert.FOREVER);
    showAlert(alert);
  }

  /** Returns a system property, or the default when it is not set.
   */
  String getSystemProperty(String key, String defaultValue) {
    String value = System.getProperty(key);
    if (value == null) {
      value = defaultValue;
    }
    return value;
  }

  /** Returns a stored setting, falling back to the built-in default;
      reports keys that have neither.
   */
  String getSetting(String key) {
    // The stored value wins. The built-in default is used only when none is stored.
    String value = (store == null ? null : store.getPref(key));
    if (value == null) {
      value = (String) properties.get(key);
      if (value == null) {
        errorIfEmpty("getProperty", key);
        return "";
      }
    }
    return value;
  }

  /** Stores a setting (an empty value removes it). A null key clears all
      settings except the registration or trial-start keys.
      Returns whether anything changed.
   */
  boolean setSetting(String keyName, String newValue) {
    if (store == null) {
      return false;
    }

    String oldValue = (keyName == null ?
                       null :
                       getSetting(keyName));

    if (keyName == null) {
      // Clearing all settings keeps, for a registered user, USERID and RC. For an unregistered
      // user it keeps the trial start under "1.0", so a reset does not restart the trial.
      final String[] registryKeys = {
        "1.0"};
      final String[] userFacingKeys = {
        "USERID", "RC"};
      final String[] keysToClear = (registered ?
                                    userFacingKeys :
                                    registryKeys);
      int i, n = keysToClear.length;
      String[] valuesToPreserve = new String[n];
      for (i = 0; i < n; ++i) {
        valuesToPreserve[i] = store.getPref(keysToClear[i]);
      }

      store.clearPrefs();

      for (i = 0; i < n; ++i) {
        final String old;
        if ( (old = valuesToPreserve[i]) != null) {
          store.setPref(keysToClear[i], old);
        }
      }
      saveRecords();
    } else if (oldValue != null && newValue.equals(oldValue)) {
      return false;
    } else if (newValue.length() == 0) {
      store.removePref(keyName);
    } else {
      store.setPref(keyName, newValue);
      // The skip settings are mirrored into fields so that a change applies at once, without
      // rereading the store.
      if (keyName.equals("SKIPL")) {
        skipLetters = newValue.equals("yes");
      } else
      if (keyName.equals("SKIPW")) {
        skipWords = newValue.equals("yes");
      }
    }
    dirty = true;
    return true;
  } // setSetting


  int getIntSetting(String keyName) {
    return TextUtil.parseIntSafe(getSetting(keyName));
  }

  int getColorSetting(String keyName) {
    return colorFor(getSetting(keyName));
  }

  /** Palette color for a color name; unknown names give the first color. */
  int colorFor(String colorName) {
    // Empty or unknown names give palette[0].
    int hex = 0;
    if (colorName.length() > 0) {
      hex = colorNames.indexOf(colorName);
    }
    if (hex < 0) {
      hex = 0;
    }
    return palette[hex];
  }

  int getFontFace(String optionName) {
    return fontFaceFlags[TextUtil.
      lastIndexOfString(Defaults.fontNames, getSetting(optionName))];
  }

  int getFontSize(String optionName) {
    return fontSizeFlags[TextUtil.
      lastIndexOfString(Defaults.fontSizes, getSetting(optionName))];
  }

  /** Stores an item in a Vector or array and reports loading progress;
      returns the new item count.
   */
  private int addItem(final Object container, int index, String item, int count) {
    if (container instanceof Vector) {
      final Vector v = (Vector) container;
      if (index < 0) {
        index = v.size();
      }
      v.insertElementAt(item, index);
    } else
    if (container instanceof String[]) {
      ((String[])container)[index] = item;
    }
    if (count == 0) {
      puzzleScreens.setProgress("Clues", 0);
    }
    // Progress is reported on item 1 and then after every 10 items.
    if ((++count % 10) == 0) {
      puzzleScreens.setProgress(null, count);
    }

    return count;
  }

  /** Reads a .puz or .ccj puzzle from the stream and shows it in the grid.
      Returns an error message, or "" on success.
   */
  String loadPuzzle(DataInputStream stm, String puzzleUrl, String fullUrl, String fileName)
    throws IOException {
    canvas.setPuzzle(0, 0, null, false);
    puzzleScreens.setStatus(false, "Reading", fullUrl);

    int wordCount = 0;
    int width;
    int height;
    int xcells;
    final int nameLength = fileName.length();
    String[][] clueStrings = null;
    String title = "";
    String author = "";
    String copyrightNote = "";
    String notes = "";
    String contents = null;
    String solution;
    boolean known;
    byte[] temp;
    final
    StringBuffer buf = new StringBuffer(40 * 10);

    String[] parts;
    if (TextUtil.endsWith(fileName, ".puz", nameLength)) {
      // The magic is checked at offset 2. Together with the 30 skipped bytes, width is read from
      // offset 44.
      stm.readFully(temp = new byte[14]);
      if (! (new String(temp, 2, puzzleMagic.length()).equals(puzzleMagic))) {
        return "puzzle file not valid";
      }
      // skip checksums and reserved header bytes
      skipFully(stm, 30);

      width = stm.readUnsignedByte();
      height = stm.readUnsignedByte();
      xcells = width * height;
      // This is a little-endian 16-bit clue count. Zero clues or zero cells is rejected before any
      // arrays are sized from them.
      int capacity = stm.readUnsignedByte() + (stm.readUnsignedByte() << 8);
      if (xcells <= 0 || capacity <= 0) {
        return "puzzle empty";
      }

      stm.readFully(temp, 0, 4);
      // loadPuzzle and writePuzzle share this flag byte: writePuzzle writes 0 when the solution is
      // known and 6 when it is not, at file offset 50.
      known = (temp[2] & 6) == 0;

      temp = new byte[xcells];
      stm.readFully(temp);
      // ':' cells are stored as '.', the black-cell mark used everywhere else.
      solution = new String(temp).replace(':', '.');
      stm.readFully(temp);
      contents = new String(temp).replace(':', '.');

      title = readString(stm, buf, -1, (byte)0);
      author = readString(stm, buf, -1, (byte)0);
      copyrightNote = readString(stm, buf, -1, (byte)0);
      parts = new String[capacity];
      for (; wordCount < capacity;
           wordCount = addItem(parts, wordCount, readString(stm, buf, -1, (byte)0), wordCount)) {
      }
      try {
        notes = readString(stm, buf, -1, (byte)0);
      } catch (IOException ex) {
        // the notes may be missing
      }
    } else if (TextUtil.endsWith(fileName, ".ccj", nameLength)) {
      final byte extras = stm.readByte(); // optional header fields
      final boolean labelled = (stm.readByte() & 0x20) != 0;
      if (extras != 0) {
        for (int i = 0; i < 7; ++i) {
          if ( (extras & (1 << i)) != 0) {
            skipFully(stm, stm.readUnsignedByte());
          }
        }
      }
      skipFully(stm, stm.readUnsignedShort() + 1);
      width = stm.readByte();
      height = stm.readByte();
      if (width <= 0 || height <= 0) {
        return "puzzle file not valid";
      }

      final byte scramble = (byte) (stm.readByte() & 3);
      stm.readByte();
      skipFully(stm, ((stm.readByte() & 3) != 0 ? stm.readUnsignedByte() : 0) + 20);

      xcells = width * height;
      stm.readFully(temp = new byte[xcells]);
      if (scramble == 0) {
        skipFully(stm, stm.readInt());
      }
      final byte[] fields = new byte[xcells];
      stm.readFully(fields);
      known = stm.readBoolean();
      for (int i = 0; i < xcells; ++i) {
        final char sol = (char)temp[i];
        // Cells ' ' and '#' become black. Other cells take a stored letter only when the solution
        // is known, and '-' otherwise.
        if (sol != ' ' && sol != '#') {
          temp[i] = (known ?
                     stm.readByte() :
                     (byte)'-');
        } else {
          temp[i] = (byte)'.';
        }
      }
      solution = new String(temp);
      if (known && solution.indexOf("AAAA") >= 0) {
        known = false;
      }

      int capacity = 0;
      for (int i = 0; i < xcells; ++i) {
        final byte field = fields[i];
        // Bits 8 and 16 of each field byte each add 4 bytes to skip.
        if ( (field & 8) != 0) {
          capacity += 4;
        }
        if ( (field & 16) != 0) {
          capacity += 4;
        }
      }
      skipFully(stm, capacity);

      if (labelled) {
        // When labelled, width + height length-prefixed strings are skipped.
        for (int i = width + height; i > 0; --i) {
          skipFully(stm, stm.readUnsignedByte());
        }
      }

      if (stm.readByte() != 2) {
        return "puzzle file not valid";
      }
      skipFully(stm, 15);

      clueStrings = new String[2][];
      for (int dir = 0; dir <= 1; ++dir) {
        readString(stm, buf, stm.readUnsignedByte(), (byte) 0);
        final int count = stm.readInt();
        // The count is bounded by the cell count before the array is allocated, so a corrupt count
        // cannot request a huge array.
        if (count < 0 || count > xcells) {
          return "puzzle file not valid";
        }
        final String[] theseClues;
        clueStrings[dir] = theseClues = new String[count];
        for (int i = 0; i < count; ++i) {
          final byte flags = stm.readByte();
          stm.readByte();
          if ( (flags & 0x80) != 0) {
            while (stm.readBoolean()) {
              stm.readByte();
            }
          }
          if (readString(stm, buf, stm.readUnsignedByte(), (byte) 0).indexOf('/') >= 0) {
            return "puzzle file not valid";
          }
          wordCount = addItem(theseClues, i,
                              readString(stm, buf, stm.readUnsignedShort(), (byte) 0),
                              wordCount);
        }
      }
      parts = null;
    } else {
      return "unrecog puzzle format";
    }

    this.width = width;
    this.height = height;
    this.solutionKnown = known;
    this.title = title;
    this.author = author;
    this.copyright = copyrightNote;
    this.comment = notes;
    this.loadedGrid = null;
    this.grid = null;
    this.solution = null;
    this.clueTexts = null;

    this.solution = solution.toCharArray();
    if (contents == null) {
      // Without stored contents, the grid starts from the solution with every white cell blanked
      // to '-'.
      System.arraycopy(this.solution, 0,
                       this.grid = new char[xcells],
                       0, xcells);
      for (int i = 0; i < xcells; ++i) {
        if (this.grid[i] != '.') {
          this.grid[i] = '-';
        }
      }
    } else {
      this.grid = contents.toCharArray();
    }
    this.clueTexts = (parts == null ?
                    new String[wordCount] :
                    parts);

    // This is a copy of the grid as loaded. Clearing fills cells back from it, so it must not
    // share the array with grid.
    System.arraycopy(this.grid, 0,
                     this.loadedGrid = new char[xcells],
                     0, xcells);

    // The down step is the grid width. It must be set before any word-start test below.
    directions[1] = this.width;
    for (int dir = 0; dir <= 1; ++dir) {
      // Each list keeps only item 0, its label. clueCells gets its placeholder back.
      trimChoice(clueLists[dir], 1);
      selectedClue[dir] = 0;
      clueNumbers[dir] = null;
      clueNumbers[dir] = new short[xcells];
      clueCells[dir].removeAllElements();
      clueCells[dir].addElement(new Integer(0));
    }

    int ndx = 1; // number of the next clue
    int wordIndex = 0;
    String aclue;
    int[] cndx = new int[2];
    for (int cell = 0; cell < xcells; ++cell) {
      if (this.grid[cell] == '.') {
        continue;
      }
      aclue = null;

      // Cells are scanned in row-major order, across before down. For .puz files, the clue strings
      // must therefore appear in that same order. For .ccj files, clueTexts is filled in that order
      // from the two per-direction lists, so writePuzzle later emits them in .puz order.
      for (int dir = 0; dir <= 1; ++dir) {
        final int step = directions[dir];
        final short[] ncells = clueNumbers[dir];
        // look for clue start
        if (isWordStart(cell, step, dir, true)) {
          try {
            if (clueStrings == null) {
              aclue = this.clueTexts[wordIndex++];
            } else {
              this.clueTexts[wordIndex++] = aclue = clueStrings[dir][cndx[dir]++];
            }
          } catch (ArrayIndexOutOfBoundsException e) {
            return "puzzle file not valid";
          }
          buf.setLength(0);
          buf.append(clueTypes[dir]).append(ndx).append('.').
            append(' ').append(aclue);
          clueLists[dir].append(buf.toString(), null);

          // map the grid cell to its clue
          ncells[cell] = (short) clueCells[dir].size();
          clueCells[dir].addElement(new Integer(cell));
        } else { // set the clue number (of the pending/current word) for this cell
          // A cell that does not start a word inherits the clue index of the cell one step back.
          // In the left column (across) or top row (down) there is no such cell, so it gets 0, the
          // placeholder entry.
          ncells[cell] = (dir == 0 ?
                          cell % this.width > 0 :
                          cell >= this.width) ?
            ncells[cell - step] : (short)0;
        }
      } //for dir

      // The number goes up once per cell that starts any word. A cell that starts both an across
      // and a down word shares one number, e.g. "A1." and "D1.".
      if (aclue != null) {
        ++ndx;
      }
    } // for cell

    loaded = true;
    this.hasSolution = solutionKnown;

    inputMode = false;
    // Items 3 and 4 of checkList are the Input and Pencil toggles. Their labels are reset together
    // with the modes.
    checkList.set(3, TextUtil.formatBooleanLabel("Input", false), null);
    pencilMode = false;
    checkList.set(4, TextUtil.formatBooleanLabel("Pencil", false), null);
    // solved is cleared first. Otherwise checkSolved would return false without looking at the new
    // grid.
    solved = false;
    checkSolved(false);
    canvas.setPuzzle(this.width, this.height, this.grid,
                    PuzzleBrowser.isHttpUrl(puzzleUrl) ||
                    !TextUtil.endsWith(fileName, ".puz", -1));
    return "";
  } // loadPuzzle

  /** Skips exactly the given number of bytes. */
  private int skipFully(InputStream stm, int bytes) throws IOException {
    // skip may return 0 before the end of the stream. One byte is then read to tell a stall from
    // EOF, and EOF throws. A count of zero or less skips nothing.
    int k = bytes;
    while (k > 0) {
      long n = stm.skip(k);
      if (n <= 0) {
        if (stm.read() < 0) {
          throw new java.io.EOFException();
        }
        n = 1;
      }
      k -= n;
    }
    return bytes;
  }

  /** Reads count characters, or up to the terminator when count < 0,
      mapping Windows characters and dropping control characters.
   */
  private String readString(DataInputStream stm, StringBuffer buf, int count,
                            byte terminator) throws IOException {
    boolean more = false;

    // With a negative count, reading stops at the terminator or after 10000 bytes. With a given
    // count, the terminator is not checked, and zero bytes are dropped as control characters.
    if (count < 0) {
      count = 10000;
      more = true;
    }
    // buf is the caller's shared buffer. Its contents are overwritten on each call, and only the
    // returned String keeps the text.
    buf.setLength(0);
    for (int i = 0; i < count; ++i) {
      int ci = stm.read();
      if (ci < 0) {
        break;
      } else if (more && ci == terminator) {
        break;
      }
      char ch = (char)ci;

      switch (ch) {
        case '\'': { // two apostrophes become a double quote
          int k = buf.length() - 1;
          if (i > 0 && buf.charAt(k) == '\'') {
            buf.setCharAt(k, '"');
            continue;
          }
          break;
        }
        case 0x82: ch = '\u00e9'; // e acute
          break;
        case 0x83: ch = '\u00b0'; // deg
          break;
        case 0x85: ch = '\u2026'; // ellipsis
          break;
        case 0x91:
        case 0x92: ch = '\''; // single quote
          break;
        case 0x93:
        case 0x94: ch = '"'; // doub quote
          break;
        case 0x96:
        case 0x97: ch = '-'; // hyp
          break;
        case 0xa0:
        case 0xa9:
        case 0xb0:
        case 0xc9:
        case 0xd7:
        case 0xe1:
        case 0xe8:
        case 0xe9:
        case 0xeb:
        case 0xf3:
          break;
        case 0xa2:
        case 0xdb:
          ch = '\u00f3'; // o acute
          break;
        case 0xc8: ch = '\u00e8'; // e grave
          break;
        case 0xcc: ch = '\u00ec'; // i grave
          break;
        // A byte not listed above is kept as the char with the same code, unless it is 26 or
        // below.
        default : {
          // skip control characters
          if (ch <= 26) {
            continue;
          }
        }
      } // end switch(ch)

      buf.append(ch);
    } //for i

    return buf.toString();
  } // readString


  /** Checks whether the grid is filled (and correct, when the solution is
      known); the first time it is, announces it if show is set.
   */
  boolean checkSolved(boolean show) {
    if (solved) {
      // Once solved, this returns false, so the completion message is shown only once per loaded
      // puzzle.
      return false;
    }

    for (int pos=grid.length-1; pos>=0; pos--) {
      final char code = grid[pos];

      if (solutionKnown) {
        if (code != solution[pos]) {
          return false;
        }
      } else {
        // Without a solution, any cell other than '-' or ' ' counts as filled.
        switch (code) {
          case '-':
          case ' ':
            return false;
        }
      }
    }

    solved = true;

    if (show) {
      if (solutionKnown) {
        // A correctly completed grid counts as not needing a save.
        canvas.dirty = false;
        showMessage("Puzzle Done","Congratulations!",AlertType.INFO);
      } else {
        showMessage("Puzzle Filled","(no solution to check)",AlertType.INFO);
      }
    }
    return true;
  } // checkSolved


  /** Whether cell begins a word in dir; with determine set, only words
      of more than one cell count.
   */
  private boolean isWordStart(int cell, int step, int dir, boolean determine) {
    // The edge test must stay to the left of the ||. It short-circuits, so grid[cell - step] is
    // only read when a neighbour exists. With width 15, cell 15 is column 0 of row 1, so it starts
    // an across word without looking at cell 14, which ends row 0. For down, cells below width
    // have no cell above.
    final boolean on = (dir == 0 ?
                        cell % width == 0 :
                        cell < width) || (grid[cell - step] == '.');
    // With determine set, a run of one white cell is not a word. It gets no clue and no number.
    return determine ?
      on && !isWordEnd(cell, step, dir) : on;
  }

  /** Skip backward over letters of the current answer-entry. */
  int wordStart(int cell, int dir) {
    final int step = directions[dir];
    while (!isWordStart(cell, step, dir, false)) {
      cell -= step;
    }
    return cell;
  }

  private boolean isWordEnd(int cell, int step, int dir) {
    // The edge tests come first so that grid[cell + step] is never read past the last column or
    // the bottom row.
    return (dir == 0 ?
            cell % width == width - 1 :
            cell / width == height - 1) || (grid[cell + step] == '.');
  }

  /** Skip forward to the last letter of the current answer-entry. */
  int wordEnd(int cell, int dir) {
    final int step = directions[dir];
    while (!isWordEnd(cell, step, dir)) {
      cell += step;
    }
    return cell;
  }

  /** Number of cells to move from start to the next cell to fill in the word,
      wrapping around to the word start; 1 when skipLetters is off or none is found.
   */
  int cellsToNextStop(int start, int wordStart, int end, int dir) {
    if (!skipLetters) {
      return 1; // one at a time
    }

    int increment = directions[dir];
    // mustSkip counts cells, not grid positions. For down words each cell is width positions
    // apart.
    int ndx = start + increment;
    int mustSkip = 1;

    // First pass: the cells after the cursor up to the word end. Second pass: from the word start
    // round to the cursor itself.
    while (ndx <= end) {
      if (isStopCell(ndx)) {
        return mustSkip;
      }
      ndx += increment;
      mustSkip++;
    }
    ndx = wordStart;
    // This value is negative: on wrap-around the cursor moves back. For an across word in cells
    // 20..24, with start 23 and only cell 21 empty, cell 24 is checked first. Then mustSkip begins
    // at -3 for cell 20 and returns -2 at cell 21, and 23 - 2 = 21.
    mustSkip = (wordStart - start) / increment;
    while (ndx <= start) {
      if (isStopCell(ndx)) {
        return mustSkip;
      }
      ndx += increment;
      mustSkip++;
    }

    return 1;
  } // cellsToNextStop

  /** Whether the cursor should stop at this cell. */
  boolean isStopCell(int cell) {
    final char code = grid[cell];

    // True means the cursor should stop here. Outside inputMode that is an empty
    // cell. In inputMode with a known solution it is a wrong cell, and in pencilMode it is a cell
    // with flag bit 8.
    if (!inputMode && (code == '-' || code == ' ')) {
      return true;
    }
    if (inputMode && solutionKnown) {
      if (code != solution[cell]) {
        return true;
      }
    }
    if (pencilMode) {
      if ( (canvas.flags[cell] & 8) != 0) {
        return true;
      }
    }

    return false;
  } // isStopCell


  /** Returns the start cell of the next clue in dir, skipping filled words
      when skipWords is set; with cell < 0, the start cell of clue index.
   */
  int nextCell(int cell, int index, int dir) {
    final int start = cell;
    final int clues = clueCells[dir].size();
    final int step = directions[dir];

    int k, stop = (cell >= 0 ?
                   wordStart(cell, dir) :
                   0);
    final int limit = grid.length;

    // Only the placeholder exists, so this direction has no clues. The first white cell at or
    // after stop is returned instead.
    if (clues == 1) {
      for (k = stop; k < limit; ++k) {
        if (grid[k] != '.') {
          return k;
        }
      }
    }

    if (cell < 0) {
      return TextUtil.intAt(clueCells[dir], index);
    }

    // Each clue is visited at most once, as the cell may belong to no word in this direction.
    for (int n = 1; n < clues; ++n) {
      k = clueNumbers[dir][cell] + 1;
      // Past the last clue, the search wraps to clue 1.
      if (k >= clues) { // zeroth is a placeholder entry
        k = 1;
      }
      cell = TextUtil.intAt(clueCells[dir], k);
      if (!skipWords) {
        return cell;
      }
      // The search is back at the word it started from, so every word is filled. The original cell
      // is returned.
      if (cell == stop) {
        return start;
      }
      // The first cell of this word to stop at is returned. A fully filled word falls through to
      // the next clue.
      for (k = cell; k < limit; k += step) {
        if (isStopCell(k)) {
          return k;
        } else if (isWordEnd(k, step, dir)) {
          break;
        }
      }
      // this word is filled, try another
    }
    return start;
  }

  /** Number label of the clue starting at cell, or "" if none. */
  String clueNumberText(int cell) {
    int dir;

    for (dir = 0; dir <= 1; ++dir) {
      if (isWordStart(cell, directions[dir], dir, true)) {
        Choice list = clueLists[dir];
        short ndx = clueNumbers[dir][cell];
        // Index 0 is the placeholder. An index beyond the list means the numbering and the list
        // are out of step, which is reported as an error.
        if (ndx < 1 || ndx >= list.size()) {
          errorIfEmpty("Clue", "" + clueTypes[dir] + '@' + cell + '=' + ndx);
        } else {
          String qNo = list.getString(ndx);
          // List entries look like "A12. clue", so this returns "12".
          return qNo.substring(1, qNo.indexOf('.'));
        }
      }
    }
    return "";
  } // clueNumberText


  void selectClue(int dir, int cell) {
    clueLists[dir].setSelectedIndex(
      selectedClue[dir] = clueNumbers[dir][cell], true);
  }


  /** Text of the selected clue in dir. */
  String selectedClueText(int dir) {
    return clueLists[dir].getString(selectedClue[dir]);
  }


  /** Fills the clue form with the current word as "Guess[length]"
      and the selected clue of each direction.
   */
  private Displayable updateForm(final Form form) {
    int controlItems = 0;
    final int mode = canvas.mode;

    String guess = canvas.getWordText(false);
    int length;
    guessField.setMaxSize(length = guess.length());
    guessField.setLabel("Guess[" + length + ']');
    guessField.setString(guess);

    // Each direction shows its currently selected clue, even when it is the placeholder item 0.
    for (int i = 0; i <= 1; ++i) {
      String entry = selectedClueText(i);
      int dot = entry.indexOf('.');
      // mark the current direction
      ( (ChoiceGroup) form.get(1 + controlItems + i * (2 + controlItems))).
        setSelectedIndex(0, i == mode);
      // show clue
      StringItem item
        = (StringItem) form.get(2 + controlItems + i * (2 + controlItems));
      item.setLabel(TextUtil.formatLabelPrefix(entry.substring(0, dot)));
      // The text after ". " is the clue, and the part before the '.' becomes the label.
      item.setText(entry.substring(dot + 2));
    }
    return form;
  } // updateForm

  /** Writes the settings to the record store, reporting failure.
   */
  private void saveRecords() {
    String errs = "";
    try {
      if (store != null) {
        store.savePrefs(false);
      }
      dirty = false;
    } catch (Exception ex) {
      errs = "rec output";
    }
    errorIfEmpty(errs, "");
  } // saveRecords

  void appendField(Form form, String attrName, String value, boolean embed) {
    form.append(TextUtil.makeStringItem(attrName, value));

  }

  /** An HTML link when embed is set, otherwise just the title. */
  String linkOrText(String urlAttrName, String url, String title,
                    boolean embed) {
    if (embed) {
      return "<a " + urlAttrName + "=\"" + url + "\">" +
        title + "</a>";
    }
    return title;
  }


  /** Appends a section (0 about, 1 puzzle, 2 source) to the form. */
  void appendInfo(Form form, int type, boolean newline, boolean embed) {
    // The flag is inverted. Passing true marks the first section, which gets no leading newline;
    // false adds one. Section 2 gets no heading.
    newline = true ^ newline;
    if (type != 2) {
      String infoType = Defaults.scopeNames[type];
      form.append(new StringItem( (newline ?
                                   "\n" :
                                   "")
      + infoType, "")
        );
    }

    switch (type) {
      case 0: {
        appendField(form, "Title", "CrozzWord 1.0", embed);
        appendField(form, "Released", Defaults.defaultDateFormat.
                    format(TextUtil.parseDate("15-Oct-2003", Defaults.dateFormat)
          ), embed);
        appendField(form, "Status", (registered ?
                                     "Registered -- thanks!" :
                                     "Unregistered"), embed);
        appendField(form, "URL", linkOrText("href",
          "http://puzzles.example/", "http://puzzles.example/",
          embed), true);
        appendField(form, "Author",
                    linkOrText("href", "mailto:author@mail.example",
                               "A. Author: author@mail.example", embed), embed);
        appendField(form, "Copyright", "\u00a9"+"2003. All Rights Reserved Worldwide",
                    embed);

        appendField(form, "Java",
                    getSystemProperty("microedition.platform", "")
                    +"; "+getSystemProperty("microedition.profiles", "")
                    +"; "+getSystemProperty("microedition.configuration", "")
                    +"; "+getSystemProperty("microedition.locale", ""),
                    embed);
        break;
      }
      case 1: {
        if (grid == null) {
          break;
        }
        appendField(form, "Title", title, embed);
        appendField(form, "Author", author, embed);
        appendField(form, "Copyright",
                    TextUtil.replaceAll(copyright, "&copy;", "\u00a9"), embed);
        if (comment.length() > 0) {
          appendField(form, "Comment", comment, embed);
        }
        appendField(form, "Solution", (solutionKnown ?
                                       "available" :
                                       "not available"), embed);
        appendField(form, "Size", TextUtil.dimensionText(width, height),
                    embed);
        appendField(form, "Clues",
                    TextUtil.dimensionText(clueCells[0].size() - 1,
                                           clueCells[1].size() - 1), embed);
        appendField(form, "Screen",
                    TextUtil.dimensionText(canvas.visibleCols,
                                           canvas.visibleRows), embed);

        break;
      }
      case 2: {
        puzzleScreens.fillForm(form, embed);
        break;
      } // puzzle category
    }
  } // appendInfo


  /** Saves changed settings, then redraws the grid and returns to it.
   */
  void saveSettingsAndRedraw(byte state, boolean grab) {
    // The settings are saved only if one changed.
    if (dirty) {
      if (grab) {
        puzzleScreens.onHidden(true);
      }
      saveRecords();
    }
    canvas.redraw(state);
    show(null, null);
  } // saveSettingsAndRedraw


  /** Records a successful registration.
   */
  void register(String code, String USERID) {
    registered = true;
    setSetting("RC", code);
    setSetting("USERID", USERID);
    saveRecords();
  }


  void setHasNext(boolean on) {
    hasNext = on;
  }

  /** Saves the current puzzle as a .puz record and moves it to the top of
      the recent-puzzles list. Returns true if an error was shown.
   */
  boolean saveCurrentPuzzle() {
    String filename = puzzleScreens.basename(null, null);
    int k = filename.lastIndexOf('.');

    if (k < 0) {
      k = filename.length();
    }
    // Saves are always written in .puz layout, so any other extension is replaced.
    if (!TextUtil.endsWith(filename, ".puz",-1)) {
      filename = new StringBuffer().append(filename.substring(0, k)).
        append(".puz").toString();
    }
    String errs = "";

    int ndx = -1;
    int i = recentFiles.size();
    int j = recentFiles.indexOf(filename);
    if (j < 0) {
      if (i < 6) {
        // recentFiles alternates name and record number, with at most 3 pairs. A new name takes
        // record 1 + pairs, so with 2 pairs (size 4) it gets record 3. With 3 pairs, the oldest
        // pair at size - 2 gives up its record number and is moved to the top.
        ndx = 1 + (i >> 1);
      } else {
        j = i - 2; // reuse the oldest entry
      }
    }
    if (j >= 0) {
      ndx = TextUtil.intAt(recentFiles, j + 1);
    }

    // is not already at the top?
    if (j > 0) {
      recentFiles.removeElementAt(j + 1);
      recentFiles.removeElementAt(j);
    }
    if (j != 0) {
      recentFiles.insertElementAt(Integer.toString(ndx), 0);
      recentFiles.insertElementAt(filename, 0);
    }

    // The fixed items of puzzleList are kept. The recent names are rebuilt after them in the new
    // order.
    trimChoice(puzzleList, Defaults.sourceFieldCount);
    j = recentFiles.size();

    final StringBuffer buf = TextUtil.sharedBuffer();
    for (i = 0; i < j; i += 2) {
      filename = TextUtil.stringAt(recentFiles, i);
      puzzleList.append(filename, null);
      // This is stored as "name;record;name;record;". initialize parses the same string back with
      // ";".
      buf.append(filename).append(';').append(TextUtil.stringAt(recentFiles, i + 1)).
        append(';');
    }

    setSetting("RECENT", buf.toString());
    saveRecords();

    ByteArrayOutputStream out = null;
    try {
      // The size is only a starting capacity; the stream grows as needed.
      out = new ByteArrayOutputStream(15 * width * height);

      writePuzzle(out);

      if (store != null)
        PrefsStore.writeRecord("Saved", ndx, out.toByteArray());
    } catch (RecordStoreException ex) {
      errs =  "puzzle output";
    } catch (IOException ex) {
      errs =  "puzzle output";
    }
    finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException ex) {}
      }
    }

    return errorIfEmpty(errs, TextUtil.stringAt(recentFiles, 0));
  } // saveCurrentPuzzle


  /** Writes the puzzle in .puz layout. */
  void writePuzzle(OutputStream out) throws IOException {
    // The layout must stay byte-for-byte what loadPuzzle reads. That is 2 bytes, 11 magic bytes
    // and 31 zeros, giving 44 bytes; then width and height; a 16-bit clue count; 4 flag bytes;
    // solution, grid, and zero-terminated strings.
    byte[] temp = new byte[32];
    out.write(temp, 0, 2);
    writeField(out, puzzleMagic, -1);
    out.write(temp, 0, 31);

    out.write(width);
    out.write(height);
    int k = clueTexts.length;
    // out.write keeps only the low 8 bits, so the count goes low byte first. For 300 clues the
    // bytes are 44 and 1.
    out.write(k);
    out.write(k >> 8);
    out.write(temp, 0, 2);
    out.write(solutionKnown ?
              0 : 6);
    out.write(temp, 0, 1);

    writeField(out, new String(solution), -1);
    writeField(out, new String(grid), -1);
    writeField(out, title, 0);
    writeField(out, author, 0);
    writeField(out, copyright, 0);
    for (int i = 0; i < k; ++i) {
      writeField(out, clueTexts[i], 0);
    }
    writeField(out, comment, 0);

    canvas.dirty = false;
  }

  private void writeField(OutputStream out, String field, int endByte)
    throws IOException {
    if (field.length() > 0) {
      out.write(field.getBytes());
    }
    if (endByte >= 0) {
      out.write(endByte);
    }
  }

  /** Creates an exclusive ChoiceGroup, preselecting the stored setting if named.
   */
  ChoiceGroup createChoice(String title, Object choices, String settingName) {
    ChoiceGroup choice;
    if (choices == null) {
      choice = new ChoiceGroup(title, Choice.EXCLUSIVE);
    } else {
      if (choices instanceof Vector) {
        choices = TextUtil.toStringArray( (Vector) choices);
      }
      choice = new ChoiceGroup(title, Choice.EXCLUSIVE, (String[]) choices,
                                 null);
      if (settingName != null) {
        int k = TextUtil.
          lastIndexOfString( (String[]) choices, getSetting(settingName));
        // Index 0 is left to the ChoiceGroup's own default selection.
        if (k > 0) {
          choice.setSelectedIndex(k, true);
        }
      }
    }

    return choice;
  }

  /** Creates a form if none is given and adds Back and Help commands
      and the listeners.
   */
  Form createForm(Form form, CommandListener cmdSink, ItemStateListener itemSink,
                  String formTitle) {
    if (form == null) {
      form = new Form(formTitle);
    }
    form.addCommand(backCommand);
    form.addCommand(helpCommand);

    form.setCommandListener(cmdSink);
    if (itemSink != null) {
      form.setItemStateListener(itemSink);
    }

    return form;
  }

  /** Creates an implicit List with OK, Back and Help commands.
   */
  List createList(CommandListener listener, String listTitle, String[] names) {
    List menu = null;
    if (names == null) {
      menu = new List(listTitle, Choice.IMPLICIT);
    } else {
      menu = new List(listTitle, Choice.IMPLICIT, names, null);
    }

    menu.addCommand(okCommand);
    menu.addCommand(backCommand);
    menu.addCommand(helpCommand);

    menu.setCommandListener(listener);
    return menu;
  }

  /** Deletes the items of a Choice from ndx on.
   */
  void trimChoice(Choice menu, int ndx) {
    int end = menu.size()-1;
    // Items are deleted from the end, so the lower indexes stay valid while deleting.
    for (; end>=ndx; --end) {
      menu.delete(end);
    }
  }

  /** Deletes the items of a Form from ndx on.
   */
  void trimForm(Form form, int ndx) {
    int end = form.size()-1;
    for (; end>=ndx; --end) {
      form.delete(end);
    }
  }

  /** Replaces the items of a Choice with the given Vector or array
      and selects defaultItem if it is positive.
   */
  void fillChoice(Choice menu, Object content, int defaultItem) {
    trimChoice(menu, 0);

    int j = 0;
    if (content != null) {
      if (content instanceof Vector) {
        Vector v = (Vector) content;
        j = v.size();
        for (int i = 0; i < j; i++) {
          menu.append(TextUtil.stringAt(v, i), null);
        }
      } else {
        String[] entries = (String[]) content;
        for (String entry : entries) {
          menu.append(entry, null);
        }
      }
    }

    // Only a positive index is selected; 0 keeps the default.
    if (defaultItem > 0) {
      menu.setSelectedIndex(defaultItem, true);
    }
  }

} // class CrozzWord
