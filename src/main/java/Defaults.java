/******************************************************************************
	Default settings, tables, and other constants.
*/
public class Defaults {

/**
 * Index 0 is Across and 1 is Down; emptyClueLabels keeps the same order.
 */
static final String[] directions = {"Across","Down"};
static final String[][] emptyClueLabels = {{"A. [none]"},{"D. [none]"}};

static final String[] fontNames = {"Monospace","Proportional","System"};
static final String[] fontSizes = {"Small","Medium","Large"};
/**
 * Indices 1 to 7 hold weekday abbreviations lined up with weekdayNames; codes such as d and M-F
 * also appear in the date suffixes of puzzleSources.
 */
static final String[] scheduleDays = {"d","Sun","Mon","Tue","Wed","Thu","Fri","Sat","m","b","M-F","M-S"};
static final String[] monthAbbreviations = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
static final String[] monthNames = {"January","February","March","April","May","June","July","August","September","October","November","December"};
/**
 * The same array object as scheduleDays, as is scheduleDayOptions, so a change to an element shows
 * through every name.
 */
static final String[] scheduleDayLabels = scheduleDays;
/**
 * Index 0 is blank so that Sunday sits at 1, matching scheduleDays.
 */
static final String[] weekdayNames = {"","Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
static String[][] monthAndDayTables = {monthAbbreviations,monthNames,scheduleDayLabels,weekdayNames};
static final DateFormatter dateFormat = new DateFormatter("dd-MMM-yyyy");

static final String[] scheduleDayOptions = scheduleDays;
static final DateFormatter defaultDateFormat = dateFormat;

static final String[] alignments = {"Left","Center","Right"};
// AWT color names
static final String[] colorNames = {"black","blue","cyan","darkGray","gray","green","lightGray","magenta","orange","pink","red","yellow","white"};
static final String[] yesNo = {"yes","no"};

/**
 * Even indices hold a setting key and the next element its default, 26 pairs in all; values come
 * from the tables above, such as Monospace from fontNames and KbdOrClues from kbdModes.
 */
static final String[] defaultSettings = {
	"SQUARE_SIZE", "16",
	"BACKGROUND_COLOR", "white",
	"BACKFILL_COLOR", "black",
	"NUM_FONT_NAME", "Monospace",
	"NUM_FONT_SIZE", "Small",
	"NUM_COLOR", "black",
	"GUESS_FONT_NAME", "Proportional",
	"GUESS_FONT_SIZE", "Medium",
	"GUESS_COLOR", "black",
	"PENCIL_COLOR", "gray",
	"GUESS_ALIGN", "Left",
	"SELECT_COLOR", "green",
	"WORD_COLOR", "cyan",
	"CK_CORRECT_COLOR", "black",
	"CK_INCORRECT_COLOR", "blue",
	"REVEAL_COLOR", "red",
	"GEN_FONT_NAME", "System",
	"GEN_FONT_SIZE", "Medium",
	"GEN_COLOR", "black",
	"USERID", "",
	"RC", "",
	"UPDATECAT", "Main",
	"RECENT", "",
	"SKIPL", "no",
	"SKIPW", "no",
	"KBDCLUES", "KbdOrClues"
};

static final String[] menuItems = {"Clues", "Puzzle", "Clear", "Check", "Reveal", "Prefs", "About", "Register", "Exit"};
static final String[] sourceFields = {"Category", "Host", "Site", "File/Date", "Next", "Save"};
/**
 * Derived from sourceFields, so 6.
 */
static final int sourceFieldCount = sourceFields.length;
static final String[] selectionModes = {"Letter", "Word", "All"};
static final String[] kbdModes = {"none", "KbdOrClues", "both"};
// titles of the settings groups below
static final String[] settingsGroupNames = {"Square", "Guess", "#Clue", "Current", "Check", "Reveal", "KbdClues", "Skip", "RemoveAll"};
/**
 * Each group pairs labels with keys of the same length, matched by index, in the order of
 * settingsGroupNames; the last has one prompt and a null key.
 */
static final String[][][] settingsGroups = {
	{{"Size", "Background", "Filler"}, {"SQUARE_SIZE", "BACKGROUND_COLOR", "BACKFILL_COLOR"}},
	{{"Font", "Size", "Color", "Align"}, {"GUESS_FONT_NAME", "GUESS_FONT_SIZE", "GUESS_COLOR", "GUESS_ALIGN"}},
	{{"Font", "Size", "Color"}, {"NUM_FONT_NAME", "NUM_FONT_SIZE", "NUM_COLOR"}},
	{{"Letter", "Word"}, {"SELECT_COLOR", "WORD_COLOR"}},
	{{"Incorrect", "Corrected", "Pencil"}, {"CK_INCORRECT_COLOR", "CK_CORRECT_COLOR", "PENCIL_COLOR"}},
	{{"Revealed"}, {"REVEAL_COLOR"}},
	{{"Include", "Font", "Size", "Color"}, {"KBDCLUES", "GEN_FONT_NAME", "GEN_FONT_SIZE", "GEN_COLOR"}},
	{{"Letter", "Word"}, {"SKIPL", "SKIPW"}},
	{{"Remove prefs, saved puzzles and cached categories; and Exit?"}, {null}}
};
static final String[] scopeNames = {"Application", "Puzzle"};
static final String noCategory = null;
static final String noHost = null;
static final String noSite = null;
static final String noFile = null;

/**
 * Read in threes: a group title, newline-separated entry names, and locations matched to those
 * names by position. Locations may hold {0} placeholders for MessageFormatter and a '|' suffix
 * with a letter and comma-separated parameters; the Main entry matches the UPDATECAT default.
 */
static final String[] puzzleSources = {
	"Local",
	"Samples\nSaved",
	"/smp/cz{0}.puz|I:1,3\nSaved/",
	"Authors",
	"Smith, Alex\nDoe, Jane: Puzzle Corner",
	"http://author-one.example/puzzles/\nhttp://www.author-two.example/dlpuz.html",
	"Major Sites",
	"Cru Crytics\nLitsoft: Beginner's Corner",
	"http://author-one.example/puzzles/cru/Cryptic{0}.puz|I:20,1\nhttp://www.litsoft.com/across/Gallery/begin.htm",
	"News/Magazines",
	"Houston Chronicle: *15 days\nUSA Today: 2001-2003/05; M-F",
	"'http://www.chron.com/content/fun/games/xword/puzzles/cs'yyMMdd'.puz'|D:d,-14,-\n'http://www.usatoday.com/life/puzzles/'yyMM/yyMMdd'.puz'|D:M-F,2-Jan-2001,16-May-2003",
	"$Update",
	"Main",
	"http://updates.example/z/"
};
}
