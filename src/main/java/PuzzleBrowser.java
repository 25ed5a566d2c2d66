/*
 * Lets the user browse puzzle sources through a chain of screens (category, host, site, then a
 * file list or a date form) and fetches the chosen listing or puzzle. Categories come from
 * Defaults.puzzleSources. A category can also be refreshed from an online page, whose parsed lists
 * are cached in the "Cat" record store together with a Last-Modified time. Every fetch goes
 * through startFetch, which records a mode and request arguments before handing a command to a
 * RequestWorker; fetchPage, parseSite and loadPuzzle read those fields, and navigate acts on a
 * finished request according to that mode. Links may carry parameters after a '|' that parseParams
 * expands into generated names and hrefs, and dated sources drive a date form bounded by a
 * schedule rule.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStoreException;

/**
 * One instance is the command listener of every list and form it builds, and also receives
 * item-state changes, of which only those from dateField are acted on; the static category tables
 * below are shared by all instances.
 */
class PuzzleBrowser implements CommandListener, ItemStateListener {
    /**
     * Category names, kept index-aligned with hostsByCategory and hrefsByCategory so that one
     * index selects a name, its "host:site" entries and their hrefs.
     */
    private static Vector categoryNames = new Vector(16);
    /**
     * Copy of the category names taken right after loadCategories, in built-in order; later
     * insertions into categoryNames by parseSite do not reach it.
     */
    private static Vector sortedCategories;
    private static Vector hostsByCategory = new Vector(16);
    private static Vector hrefsByCategory = new Vector(16);
    /**
     * Filled from the "$Update" source record; updateUrls supplies the server prefix for category
     * pages and the prefixes that setStatus shortens.
     */
    static Vector updateNames;
    static Vector updateUrls;
    private static String rootCategory;
    /**
     * The four option keys accepted in a dated source; a key's index (0 to 3) selects the row of
     * paramTable that its values override.
     */
    private static Vector paramNames;
    /**
     * parseSite skips any link containing one of these substrings.
     */
    private static String[] premiumPaths = { ".nytimes.com/premium" };

    private int categoryIndex;
    private int hostIndex;
    private int siteIndex;
    private int entryIndex;

    /**
     * For a dated site this is the date pattern before the first '|'; for other sites it is the
     * site source itself; an empty string means no site is selected.
     */
    private String currentSource;
    /**
     * Full URL of the last puzzle that loaded without error; basename and fillForm fall back to
     * it.
     */
    private String baseUrl;
    /**
     * Base against which file labels are resolved; parseSite replaces it with the page URL or a
     * <BASE HREF> value.
     */
    private String pageUrl;

    /**
     * Set when the site source starts with a single quote, which switches the file step to the
     * date form.
     */
    boolean dated;
    /**
     * True while the progress form is on screen for a URL fetch; setStatus and setProgress do
     * nothing when it is false.
     */
    boolean progressShown;
    /**
     * True only when category 0 is selected; it enables the "Saved/" listing in selectSource.
     */
    private boolean rootLevel = true;
    private boolean reloading;

    /**
     * hostNames is aligned with hostSites (a vector of site names per host) and with siteNames,
     * which by the code in switchCategory holds each host's vector of site hrefs rather than
     * names.
     */
    private Vector hostNames;
    private Vector hostSites;
    private Vector siteNames;
    /**
     * fileNames holds the titles shown in fileList; fileLabels holds the matching links, which
     * moveSelection resolves against pageUrl.
     */
    private Vector fileNames;
    private Vector fileLabels;

    /**
     * Parsed "D:" option of a dated source: index 0 is the repeat interval, 1 the start date and 2
     * the end date. These are read by TextUtil.applyRule and calendarAt.
     */
    private Vector dateParams;
    private Calendar startDate;
    private Calendar endDate;
    private Calendar currentDate;
    /**
     * Four arrays of names passed to DateFormatter: the defaults from Defaults.monthAndDayTables
     * with per-source overrides. It stays null when the source gives no overrides.
     */
    private String[][] paramTable;

    List categoryList;
    List hostList;
    List siteList;
    List fileList;

    private CrozzWord crozzWord;

    private Command openCommand;
    private Command backCommand;
    private Command stopCommand;
    private Command retryCommand;

    /**
     * Reused across requests until stopped; startFetch then builds a new one.
     */
    private RequestWorker fetcher;
    private StringItem statusItem;
    Form progressForm;
    Form dateForm;
    private DateField dateField;
    boolean dateChanged;

    InputStream inFStream;
    InputStream input;
    private OutputStream outputStream;

    /**
     * Counts workers created; each new RequestWorker receives the current value.
     */
    private int requestCount;
    /**
     * Records what the pending request is for, and navigate branches on it: "cat" for a category
     * page, "s2" for a file listing, "disp" for a puzzle, "" for none.
     */
    private String mode;
    /**
     * In "cat" mode, element 0 is a Long that starts as the stored cache time; fetchPage replaces
     * it with the server time, or with -1 when the cached copy is current.
     */
    private Object[] requestArgs;

    final byte pageSize;
    final static String emptyValue = null;
    Hashtable cache;

    /**
     * Inserts a name and its two lists at one index so that the three vectors stay aligned. A
     * negative sortDirection appends; any other value lets TextUtil.insertionPoint choose the slot
     * from the direction and the current size.
     */
    private static void insertEntry(Vector nameList, String name,
                                    Vector outerList, Vector innerList, String entry1,
                                    Vector hostList, Vector hrefList, String entry2, int sortDirection) {
        int size = nameList.size();
        int ipos = sortDirection < 0 ? size : TextUtil.insertionPoint(nameList, name, sortDirection, size);
        nameList.insertElementAt(name, ipos);
        outerList.insertElementAt(innerList, ipos);
        hostList.insertElementAt(hrefList, ipos);
    }

    /**
     * Same as insertEntry for a name and a single value.
     */
    private static void insertPair(Vector nameList, String name,
                                   Vector valueList, String value, int sortDirection) {
        int size = nameList.size();
        int ipos = sortDirection < 0 ? size : TextUtil.insertionPoint(nameList, name, sortDirection, size);
        nameList.insertElementAt(name, ipos);
        valueList.insertElementAt(value, ipos);
    }

    private void loadCategories() {
        // Index order here (0 to 3) fixes which paramTable row each option key overrides in
        // selectSource.
        paramNames = TextUtil.parseRecord("MMM,MMMM,EEE,EEEE", ",", null, 4);
        rootCategory = "News/Magazines";

        String[] sources = Defaults.puzzleSources;
        int records = sources.length;
        // Sources are read as triples of name, newline-separated entries and newline-separated
        // hrefs, so the array length must be a multiple of three.
        for (int ix = 0; ix < records; ix += 3) {
            String name = sources[ix];
            Vector hosts = TextUtil.parseRecord(sources[ix + 1], "\n", null, -1);
            Vector hrefs = TextUtil.parseRecord(sources[ix + 2], "\n", null, -1);
            if (name.equals("$Update")) {
                updateNames = hosts;
                updateUrls = hrefs;
            } else
                insertEntry(categoryNames, name, hostsByCategory, hosts,
                        emptyValue, hrefsByCategory, hrefs, "", -1);
        }
        int categoryCount = categoryNames.size();
        sortedCategories = new Vector(categoryCount);
        for (int ix = 0; ix < categoryCount; ix++) {
            sortedCategories.addElement(categoryNames.elementAt(ix));
        }
    }

    /**
     * Returns the leading long of record recordNumber in the "Cat" store, or 0 when the record is
     * absent or unreadable; a 0 makes fetchPage send no If-Modified-Since header.
     */
    long readStoredTimestamp(int recordNumber) {
        ByteArrayInputStream inStream = null;
        long timestamp = 0;
        try {
            inStream = PrefsStore.readRecord("Cat", recordNumber);
            if (inStream != null)
                timestamp = new DataInputStream(inStream).readLong();

        } catch (RecordStoreException e) {
        } catch (IOException e) {
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                }
                inStream = null;
            }
        }
        return timestamp;
    }

    /**
     * Record layout is a long timestamp, a short row count, then for each row two strings, each
     * written as a short byte length followed by the bytes: the entry name from innerList and then
     * its href from hrefList. parseSite reads the same layout back. Returns "" on success or "rec
     * output".
     */
    private String saveCategoryCache(int recordNumber, long timestamp, Vector innerList, Vector hrefList) {
        int siteCount = innerList.size();
        setProgress("Saving", 0);
        String errorType = "";
        DataOutputStream dataOut = null;
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream(512);
            dataOut = new DataOutputStream(byteOut);

            dataOut.writeLong(timestamp);
            dataOut.writeShort(siteCount);

            for (int ix = 0; ix < siteCount; ix++) {
                Vector vectors = innerList;
                int columns = 0;
                // Runs twice per row, switching from innerList to hrefList after the first pass,
                // so name and href are written as a pair.
                while (columns <= 1) {
                    byte[] value = TextUtil.stringAt(vectors, ix).getBytes();
                    dataOut.writeShort(value.length);
                    dataOut.write(value);
                    columns++;
                    vectors = hrefList;
                }
                if (ix % 10 == 0) setProgress(null, ix);
            }
            PrefsStore.writeRecord("Cat", recordNumber, byteOut.toByteArray());
            byteOut = null;
        } catch (RecordStoreException e) {
            errorType = "rec output";
        } catch (IOException e) {
            errorType = "rec output";
        } finally {
            if (dataOut != null) {
                try {
                    dataOut.close();
                } catch (IOException e) {
                }
                dataOut = null;
            }
        }
        return errorType;
    }

    /**
     * loadCategories must run before categoryList is created, because the list items come from
     * categoryNames.
     */
    PuzzleBrowser(CrozzWord parent, String label) {
        pageSize = 10;
        cache = null;

        categoryIndex = 0;
        hostIndex = 0;
        siteIndex = 0;
        entryIndex = 0;
        currentSource = null;

        hostNames = new Vector(5);
        hostSites = new Vector(5);
        siteNames = new Vector(5);
        fileNames = new Vector(5);
        fileLabels = new Vector(5);
        requestCount = 0;

        crozzWord = parent;

        openCommand = new Command("Open", Command.OK, 1);
        stopCommand = new Command("Stop", Command.STOP, 1);
        backCommand = new Command("Back", Command.BACK, 1);
        retryCommand = new Command("Retry", Command.SCREEN, 2);

        progressForm = crozzWord.createForm(null, this, null, "Progress");
        // The progress form carries only the Stop, Back and Retry commands that startFetch and
        // navigate add and remove.
        progressForm.removeCommand(crozzWord.backCommand);
        progressForm.append(statusItem = new StringItem("", ""));

        loadCategories();

        categoryList = crozzWord.createList(this, "Category", TextUtil.toStringArray(categoryNames));
        hostList = crozzWord.createList(this, "Host", null);
        siteList = crozzWord.createList(this, "Site", null);
        fileList = crozzWord.createList(this, "File", null);
        // In the file list, Open replaces OK, so choosing an entry reaches the fileList branch of
        // commandAction under that command.
        fileList.removeCommand(crozzWord.okCommand);
        fileList.addCommand(openCommand);

        dateForm = crozzWord.createForm(null, this, this, "Date");
        dateField = new DateField("", DateField.DATE);
        dateForm.append(dateField);
        dateForm.addCommand(openCommand);

        mode = "";
    }

    /**
     * When the change is not yet handled, a date different from currentDate is pulled into range:
     * before startDate becomes startDate, after endDate becomes endDate, otherwise applyRule moves
     * it back to a date that matches the interval. setDateFrom then rewrites the field.
     */
    private void updateDate(String hint, boolean handled) {
        if (!handled) {
            Calendar rpt = TextUtil.toCalendar(dateField.getDate());
            dateChanged = true;
            if (!rpt.equals(currentDate)) {
                if (rpt.before(startDate)) rpt = startDate;
                else if (rpt.after(endDate)) rpt = endDate;
                else TextUtil.applyRule(rpt, -1, false, dateParams, 0);
                setDateFrom(rpt);
            }
        }
    }

    public void itemStateChanged(Item item) {
        if (item == dateField)
            updateDate("Menu", false);
    }

    /**
     * Screens are processed as a chain: each list's selection fills the next list, and a list with
     * a single entry is chosen automatically by calling this method again.
     */
    public void commandAction(Command command, Displayable screen) {
        if (command == crozzWord.backCommand || command == crozzWord.helpCommand) {
            crozzWord.commandAction(command, screen);
            return;
        } else {
            if (screen == dateForm) {
                // dateChanged is already true when itemStateChanged has applied the edit, so the
                // date is adjusted only once before moveSelection(0) fetches the puzzle for
                // currentDate.
                updateDate("Open", dateChanged);
                moveSelection(0);
                return;
            }
        }

        List list = null;
        int itemIndex = -1;
        if (screen instanceof List) {
            list = (List) screen;
            itemIndex = list.getSelectedIndex();
            // A list with no items and index 0 is dropped, so none of the list branches below act
            // on it.
            if (itemIndex == 0 & list.size() == 0)
                list = null;
        }

        Screen nextScreen = null;
        // A fetch over HTTP started below fills the next list on the worker thread, which then
        // shows the list itself.
        progressShown = false;
        if (command == stopCommand || command == backCommand) {
            // Setting stopped makes the next startFetch build a fresh worker instead of reusing
            // this one.
            fetcher.stopped = true;
            closeStreams();
        } else if (command == retryCommand) {
            // For a file listing ("s2") the site is loaded again; otherwise the current entry or
            // date is fetched again.
            if (mode.equals("s2"))
                selectSource(currentSource);
            else
                moveSelection(0);
            return;
        } else if (list == fileList) {
            entryIndex = itemIndex;
            moveSelection(0);
            return;
        } else if (list == siteList) {
            selectSite(itemIndex);
            // selectSite has already parsed the source, so dated, dateParams and the start and end
            // dates are current here.
            if (dated) {
                nextScreen = dateForm;
                dateChanged = false;
                String rptIntvl = TextUtil.stringAt(dateParams, 0);
                // "d" and "m" have fixed labels; other intervals are looked up by their position
                // in scheduleDayList, and one not there, such as a fortnightly "Mon2", is its own label.
                String label =
                        rptIntvl.equals("d") ? "Daily" :
                                rptIntvl.equals("m") ? "Monthly" :
                                        !FileConstants.scheduleDayList.contains(rptIntvl) ? rptIntvl :
                                        Defaults.scheduleDayOptions[FileConstants.scheduleDayList.indexOf(rptIntvl)];
                // The label shows the interval name with the start date, then "To" with the end
                // date on a second line.
                dateField.setLabel(TextUtil.formatLabel(label, Defaults.defaultDateFormat.format(startDate.getTime()))
                        + '\n' + TextUtil.formatLabel("To", Defaults.defaultDateFormat.format(endDate.getTime())));
            } else {
                nextScreen = fileList;
                fileList.setTitle(TextUtil.formatLabel(TextUtil.nestedStringAt(hostSites, hostIndex, siteIndex), "File"));
            }
        } else if (list == hostList) {
            selectHost(itemIndex, -1, false);
            nextScreen = siteList;
            siteList.setTitle(TextUtil.formatLabel(TextUtil.stringAt(hostNames, hostIndex), "Site"));
        } else if (list == categoryList) {
            selectCategory(itemIndex, false);
            nextScreen = hostList;
            hostList.setTitle(TextUtil.formatLabel(TextUtil.stringAt(categoryNames, categoryIndex), "Host"));
        }
        // Forms give -1, so only an empty list blocks showing. progressShown means a fetch already
        // put the progress form up, and the list appears only after the fetch.
        int entries = nextScreen instanceof List ? ((List) nextScreen).size() : -1;
        if (entries == 0 || progressShown) return;

        crozzWord.show(list, nextScreen);
        // With one entry the same command is replayed on the new list, so a category with a single
        // host goes straight on to that host's sites.
        if (entries == 1)
            commandAction(command, nextScreen);
    }

    /**
     * Closes and forgets the download and upload streams; the input field set by fetchPage is not
     * touched.
     */
    private void closeStreams() {
        if (inFStream != null) {
            try {
                inFStream.close();
            } catch (IOException e) {
            }
            inFStream = null;
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
            }
            outputStream = null;
        }
    }

    /**
     * A null title only closes the streams. An empty title completes the pending request according
     * to mode; for "cat", switchCategory runs with a null mode so it fills hostList from memory
     * instead of fetching again. Any other title is an error, shown on the progress form for URL
     * requests or passed to errorIfEmpty.
     */
    void navigate(String displayTitle, String statusLabel, boolean isUrl) {
        closeStreams();
        if (displayTitle != null) {
            if (displayTitle.length() == 0) {
                if (mode.equals(""))
                    return;
                else if (mode.equals("disp"))
                    crozzWord.show(null, null);
                else if (mode.equals("cat")) {
                    switchCategory(categoryIndex, false, null, null);
                    crozzWord.show(null, hostList);
                } else if (mode.equals("s2")) {
                    refreshFileList();
                    crozzWord.show(null, fileList);
                } else if (mode.equals("lg0"))
                    onLoadGame();
            } else {
                if (isUrl) {
                    // The progress form becomes an error screen: Stop gives way to Back, and Retry
                    // is offered only where commandAction can repeat the request.
                    progressForm.removeCommand(stopCommand);
                    progressForm.addCommand(backCommand);
                    if (mode.equals("disp") || mode.equals("s2"))
                        progressForm.addCommand(retryCommand);
                    setStatus(true, displayTitle, statusLabel);
                } else
                    crozzWord.errorIfEmpty(displayTitle, statusLabel);
            }
        }
    }

    void setStatus(boolean invalid, String fieldName, String fieldValue) {
        if (!progressShown)
            return;
        if (invalid)
            progressForm.setTitle("Error");
        if (fieldName != null)
            statusItem.setLabel(TextUtil.formatLabelPrefix(fieldName));
        if (fieldValue != null) {
            // A URL that begins with one of the update prefixes is shown as that prefix followed
            // by an ellipsis, so the long remainder of the URL is hidden.
            if (fieldValue.startsWith("http://")) {
                for (int ix = 0; ix < updateUrls.size(); ix++) {
                    String prefix = TextUtil.stringAt(updateUrls, ix);
                    if (fieldValue.startsWith(prefix)) {
                        fieldValue = prefix + '\u2026';
                        break;
                    }
                }
            }
            statusItem.setText(fieldValue);
        }
    }

    void setProgress(String fieldName, int position) {
        if (progressShown)
            setStatus(false, fieldName, Integer.toString(position));
    }

    private void startFetch(String command, Object[] args,
                            boolean isUrl, String nextMode, Object[] workingArgs) {
        progressShown = isUrl;
        if (isUrl) {
            progressForm.removeCommand(backCommand);
            progressForm.removeCommand(retryCommand);
            progressForm.addCommand(stopCommand);
            progressForm.setTitle("Progress");
            setStatus(false, "Connecting", (String) args[0]);
            crozzWord.show(null, progressForm);
        }
        mode = nextMode;
        requestArgs = workingArgs;
        if (fetcher == null || fetcher.stopped)
            fetcher = new RequestWorker(this, requestCount++);
        fetcher.submit(command, args, isUrl);
    }

    /**
     * Opens the stream for a URL and leaves it in input. It returns "" on success or an error
     * label: "Connecting" when nothing could be opened, "rec input", "site invalid" or "site
     * input".
     */
    String fetchPage(String url, String referer) {
        String errorType = "";
        input = null;
        try {
            if (isHttpUrl(url)) {
                HttpConnection httpConnection = (HttpConnection) Connector.open(url, Connector.READ, true);
                httpConnection.setRequestProperty("Connection", "Close");

                long requestTime = 0;
                int responseCode = 0;
                // Only a category page fetched with a stored timestamp can use the cache;
                // requestArgs[0] holds that timestamp.
                boolean canCache = mode.equals("cat") && requestArgs != null;
                if (canCache)
                    requestTime = ((Long) requestArgs[0]).longValue();

                if (requestTime != 0) {
                    httpConnection.setRequestProperty("If-Modified-Since", FileConstants.timestampFormat.format(new Date(requestTime)));
                }
                InputStream connStream = httpConnection.openInputStream();
                input = connStream;
                responseCode = httpConnection.getResponseCode();
                // For a redirect, the connection is closed and the Location target, resolved
                // against the current URL, is fetched by a recursive call whose result is
                // returned. A redirect without Location counts as "Connecting".
                if ((responseCode >= 301 && responseCode <= 303) || responseCode == 307) {
                    String targetUrl = httpConnection.getHeaderField("Location");
                    if (targetUrl == null)
                        errorType = "Connecting";
                    else {
                        setStatus(false, null, targetUrl);
                        try {
                            connStream.close();
                        } catch (IOException e) {
                        }
                        input = null;
                        try {
                            httpConnection.close();
                        } catch (IOException e) {
                        }
                        httpConnection = null;
                        errorType = fetchPage(resolveUrl(url, targetUrl), null);
                    }
                    return errorType;
                } else if (canCache) {
                    long lastModifiedTime = httpConnection.getLastModified();
                    // With a stored time, a Last-Modified that is not newer, including a missing
                    // header read as 0, becomes -1, which tells parseSite to use the stored copy.
                    // For example, stored 1000 and server 1000 gives -1; server 2000 keeps 2000
                    // for saving.
                    requestArgs[0] = new Long(lastModifiedTime > requestTime || requestTime == 0 ? lastModifiedTime : -1);
                }
            } else {
                // Non-HTTP paths are either class resources (leading "/") or "store/record"
                // references into PrefsStore. For "Saved/name", recentFiles is searched for name
                // and the record id is taken from the next element; other stores take the part
                // after the slash as the id.
                if (url.startsWith("/"))
                    input = getClass().getResourceAsStream(url);
                else {
                    String sourceUrl = resolveUrl(url, referer);
                    int recordId = -1;

                    int firstSlash = sourceUrl.indexOf('/');
                    String prefixPart = sourceUrl.substring(0, firstSlash);
                    String localPart = sourceUrl.substring(firstSlash + 1);
                    if (prefixPart.equals("Saved")) {
                        int foundIndex = crozzWord.recentFiles.indexOf(localPart);
                        if (foundIndex >= 0)
                            recordId = TextUtil.intAt(crozzWord.recentFiles, foundIndex + 1);
                    } else
                        recordId = TextUtil.parseIntSafe(localPart);
                    // Ids of 0 or below read nothing, so input stays null and the request fails
                    // with "Connecting".
                    if (recordId > 0)
                        input = PrefsStore.readRecord(prefixPart, recordId);
                }
            }
            if (input == null)
                errorType = "Connecting";

        } catch (RecordStoreException e) {
            errorType = "rec input";
        } catch (IllegalArgumentException e) {
            errorType = "site invalid";
        } catch (IOException e) {
            errorType = "site input";
        }
        return errorType;
    }

    private void refreshFileList() {
        crozzWord.fillChoice(fileList, fileNames, entryIndex);
    }

    /**
     * Fills fileNames and fileLabels for a site. At the root level, "Saved/" lists the recent
     * files, each name serving as both title and label; resolveUrl later turns a name x into
     * "Saved/x", which fetchPage looks up. A source starting with a quote is parsed as a dated
     * site. Any other source is loaded as a file listing in mode "s2".
     */
    private void selectSource(String source) {
        fileLabels.setSize(0);
        fileNames.setSize(0);
        currentSource = source;
        if (rootLevel && source.equals("Saved/")) {
            pageUrl = source;
            entryIndex = 0;
            for (int ix = 0; ix < crozzWord.recentFiles.size(); ix += 2) {
                fileNames.addElement(crozzWord.recentFiles.elementAt(ix));
                fileLabels.addElement(crozzWord.recentFiles.elementAt(ix));
            }
            refreshFileList();
            return;
        }
        String reportPart;
        String rptOption;
        dated = source.length() > 0 && source.charAt(0) == '\'';
        int params = 0;
        String unMatched = "";
        dateParams = null;
        if (dated) {
            int paramsIndex = source.indexOf("|");
            // A dated source looks like "'pattern|D:interval,start,end|KEY:names...": the first
            // option must begin with D, and its text after the first two characters gives at least
            // three schedule fields.
            Vector optionValues = TextUtil.parseRecord(source.substring(paramsIndex + 1),
                    "|", null, 2);
            rptOption = TextUtil.stringAt(optionValues, 0);
            if (rptOption.charAt(0) != 'D') {
                crozzWord.errorIfEmpty("missing param sep |", source);
                return;
            }
            dateParams = TextUtil.parseRecord(rptOption.substring(2), ",", FileConstants.scheduleFieldKinds, 5);
            if (dateParams.size() < 3) {
                crozzWord.errorIfEmpty("missing param sep |", source);
                return;
            }
            reportPart = source.substring(0, paramsIndex);
            currentSource = reportPart;
            startDate = TextUtil.calendarAt(dateParams, 1);
            endDate = TextUtil.calendarAt(dateParams, 2);
            // When the range is not inverted, the form starts on the end date, the most recent
            // allowed.
            if (!startDate.after(endDate))
                setDateFrom(endDate);
            paramTable = null;
            int optionCount = optionValues.size();
            // With only the D option, an empty message goes to errorIfEmpty and paramTable stays
            // null, so moveSelection formats dates without a custom name table.
            if (optionCount == 1) {
                crozzWord.errorIfEmpty(unMatched, reportPart);
                return;
            }
            // The outer array is new, but its rows are the shared default arrays until an override
            // replaces a row with a copy.
            System.arraycopy(Defaults.monthAndDayTables, 0, paramTable = new String[4][], 0, 4);
            for (int ox = 1; ox < optionCount; ox++) {
                rptOption = TextUtil.stringAt(optionValues, ox);
                int colonIndex = rptOption.indexOf(':');
                int optionIndex = paramNames.indexOf(
                        rptOption.substring(0, colonIndex));
                if (optionIndex < 0 || optionIndex > 3) {
                    paramTable = null;
                    crozzWord.errorIfEmpty("missing param sep |", reportPart);
                    return;
                }
                // copy the default names so the shared table stays untouched
                String[] defaultNames = paramTable[optionIndex];
                int nameCount = defaultNames.length;
                String[] names = new String[nameCount];
                System.arraycopy(defaultNames, 0, names, 0, nameCount);
                // Values replace default names by position; "~" keeps the default, and values
                // beyond the default row length are ignored.
                Vector values = TextUtil.parseRecord(rptOption.substring(colonIndex + 1),
                        ",", null, 12);
                params = Math.min(names.length, values.size());
                for (int vx = 0; vx < params; vx++) {
                    String value = TextUtil.stringAt(values, vx);
                    if (!value.equals("~"))
                        names[vx] = value;
                }
                paramTable[optionIndex] = names;
            }
        } else
            loadSite(source, FileConstants.emptyVector, fileNames, fileLabels,
                    FileConstants.puzExtension, "s2", null);
    }

    private void onLoadGame() {
    }

    // Expands a parameterised link into one name/href pair per generated value.
    private void parseParams(String rpt, Vector nameList, String genericLabel,
                             Vector hrefList, String path, int modifier) {
        // Up to three '|'-separated parameters of the form "T:values", where T is one of S, I, D,
        // C, M, B, X or !. An unknown type, a type without field kinds in
        // FileConstants.paramFieldKinds, or a parameter with no values ends the expansion without
        // adding anything.
        Vector params = TextUtil.parseRecord(rpt, "|", null, 3);
        String generated = null;
        int paramsCount = params.size();
        int iterations = 0;
        int cycles = 0;
        if (paramsCount == 0) return;
        char[] types = new char[paramsCount];
        for (int px = 0; px < paramsCount; px++) {
            rpt = TextUtil.stringAt(params, px);
            char paramv = rpt.charAt(0);
            types[px] = paramv;
            int typeIndex = "SIDCMBX!".indexOf(paramv);
            byte[] paramBytes;
            if (typeIndex < 0 || (paramBytes = FileConstants.paramFieldKinds[typeIndex]) == null)
                return;
            Vector vparams = TextUtil.parseRecord(rpt.substring(2),
                    ",", paramBytes, 5);
            cycles = vparams.size();
            if (cycles == 0)
                return;
            boolean numbered = false;
            switch (paramv) {
                // B counts steps of the interval from the end date (index 3) back to the start
                // date (index 2), and the count becomes a number range that runs from the highest
                // number down. For example, start "5" with an end date two intervals after the
                // start gives cycles 3, endNum 7, vparams [7,5], and values 7, 6, 5.
                case 'B': {
                    String startVal = TextUtil.stringAt(vparams, 0);
                    int startNum = TextUtil.parseIntSafe(startVal);
                    // These assignments overwrite the startDate and currentDate fields that the
                    // date form also uses.
                    startDate = TextUtil.calendarAt(vparams, 2);
                    currentDate = TextUtil.calendarAt(vparams, 3);
                    cycles = 1;
                    while (currentDate.after(startDate)) {
                        TextUtil.applyRule(currentDate, -1,
                                true, vparams, 1);
                        cycles++;
                    }
                    int endNum = startNum + cycles - 1;
                    vparams.setElementAt(new Integer(endNum), 0);
                    vparams.setElementAt(new Integer(startNum), 1);
                    vparams.setSize(2);
                    // For a zero-padded start or numbers above 999, rpt is rewritten as
                    // "I:end,start" so that the numbered block below computes the padding.
                    if (startVal.charAt(0) == '0' || endNum > 999) {
                        // handled as a numeric range that needs padding
                        rpt = "I:" + endNum + "," + startVal;
                        numbered = true;
                    }
                    break;
                }
                case 'C': {
                    char startChar = ((Character) vparams.elementAt(0)).charValue();
                    char endChar = ((Character) vparams.elementAt(1)).charValue();
                    cycles = endChar - startChar + 1;
                    break;
                }
                // The dates are built from the end date backwards and each is inserted at index 0,
                // so the vector runs from the earliest to the latest and the iteration starts at
                // the earliest.
                case 'D': {
                    startDate = TextUtil.calendarAt(vparams, 1);
                    currentDate = TextUtil.calendarAt(vparams, 2);
                    Vector dates = vparams;
                    vparams = new Vector(40);
                    vparams.insertElementAt(
                            currentDate.getTime(), 0);
                    cycles = 1;
                    while (currentDate.after(startDate)) {
                        TextUtil.applyRule(currentDate, -1,
                                true, dates, 0);
                        vparams.insertElementAt(
                                currentDate.getTime(), 0);
                        cycles++;
                    }
                    break;
                }
                case 'I':
                    numbered = true;
                    break;
                default:
                    break;
            }
            // The start and end are also taken as text from rpt so that their leading zeros
            // survive. The range is swapped into ascending order only to count cycles; vparams
            // keeps the original order, which sets the counting direction.
            if (numbered) {
                int startNum = TextUtil.intAt(vparams, 0);
                int endNum = TextUtil.intAt(vparams, 1);
                int firstComma = rpt.indexOf(",", 2);
                String startVal = rpt.substring(2, firstComma);
                int endFrom = firstComma + 1;
                int secondComma = rpt.indexOf(",", endFrom);
                if (secondComma < 0)
                    secondComma = rpt.length();
                String endVal;
                if (startNum > endNum) {
                    endVal = startVal;
                    startVal = rpt.substring(endFrom, secondComma);
                    int swap = startNum;
                    startNum = endNum;
                    endNum = swap;
                } else
                    endVal = rpt.substring(endFrom, secondComma);
                cycles = endNum - startNum + 1;
                int padLength = 0;
                String padSource = null;
                // A start of "001" gives the pattern "000", so "{0}" in the path becomes
                // "{0,number,000}" and 7 is formatted as "007". An end of 1200 without a leading
                // zero gives "####" from the end text's length.
                if (startVal.charAt(0) == '0' && (padLength = startVal.length()) > 1)
                    padSource = "000000";
                else if (endNum > 999) {
                    padSource = "######";
                    padLength = endVal.length();
                }
                if (padSource != null) {
                    String zeroPlaceholder = "{" + px + '}';
                    rpt = "{" + px + ",number," +
                            padSource.substring(0, padLength) + '}';
                    path = TextUtil.replaceAll(path, zeroPlaceholder, rpt);
                    if (genericLabel != null)
                        genericLabel = TextUtil.replaceAll(genericLabel, zeroPlaceholder, rpt);
                }
            }
            // The longest parameter sets the number of generated entries.
            iterations = Math.max(iterations, cycles);
            params.setElementAt(vparams, px);
        }
        MessageFormatter origForm = new MessageFormatter(path);
        MessageFormatter genericForm = genericLabel != null ? new MessageFormatter(genericLabel) : null;
        Object[] args = new Object[paramsCount];
        Object val = null;
        for (int iter = 0; iter < iterations; iter++) {
            for (int px = 0; px < paramsCount; px++) {
                Vector vparams = TextUtil.vectorAt(params, px);
                cycles = vparams.size();
                switch (types[px]) {
                    case 'I':
                    case 'B': {
                        int startNum = TextUtil.intAt(vparams, 0);
                        int endNum = TextUtil.intAt(vparams, 1);
                        if (startNum > endNum)
                            val = new Integer(startNum - (iter));
                        else
                            val = new Integer(startNum + (iter));
                        // Values stored from index 2 onwards are exclusions: a generated number or
                        // character found there stops this entry, so no pair is added.
                        if (cycles > 2 && vparams.indexOf(val, 2) > 0)
                            val = null;
                        break;
                    }
                    case 'C': {
                        char startChar = ((Character) vparams.elementAt(0)).charValue();
                        val = new Character((char) (startChar + (iter)));
                        if (cycles > 2 && vparams.indexOf(val, 2) > 0)
                            val = null;
                        break;
                    }
                    case 'D':
                        val = vparams.elementAt(iter);
                        break;
                    case 'M':
                    case 'S': {
                        // M cycles through its values (for three values: 0,1,2,0,...), while S
                        // steps through them and then stays on the last one. "~" stands for an
                        // empty value.
                        int pos = types[px] == 'M' ? iter % cycles : Math.min(iter, cycles - 1);
                        rpt = TextUtil.stringAt(vparams, pos);
                        if (rpt.equals("~")) {
                            val = "";
                            rpt = "0";
                        } else
                            val = rpt;
                        break;
                    }
                    default:
                        break;
                }
                if (val == null)
                    break;
                args[px] = val;
                // The first parameter's value names the entry when no generic label is given: the
                // base name for strings, toString for numbers, characters and dates.
                if (px == 0)
                    generated = val instanceof String ? TextUtil.baseName(rpt) : val.toString();
            }
            if (val != null)
                insertPair(nameList, (genericForm != null) ?
                                genericForm.format(args) : generated, hrefList,
                        origForm.format(args), modifier);
        }
    }

    private void loadSite(String url, Vector nameList, Vector listList,
                          Vector hrefList, String[] fileTypes, String nextMode, Object[] args) {
        int paramsIndex;
        if (nameList.isEmpty() && (paramsIndex = url.indexOf("|")) > 0) {
            int paramsPos = url.indexOf('{');
            if (paramsPos >= 0 && paramsPos < paramsIndex) {
                int firstDiff = url.lastIndexOf('/', paramsPos) + 1;
                pageUrl = url.substring(0, firstDiff);
                parseParams(url.substring(paramsIndex + 1),
                        listList, null, hrefList, url.substring(firstDiff, paramsIndex), -1);
                if (nextMode.equals("s2"))
                    refreshFileList();
                return;
            }
        }
        startFetch("elk2", new Object[]{url, "", nameList, listList, hrefList, fileTypes}, isHttpUrl(url), nextMode, args);
    }

    // Collects the links of a fetched page, grouped by <DT> sections when nameList holds section names.
    String parseSite(String siteUrl, String referer, Vector nameList,
                     Vector listList, Vector hrefList, String[] fileTypes) {
        int index = 0;
        // A non-empty nameList marks a category page whose links are sorted into sections. With
        // exactly one name, links before the first <DT> have no target lists, while with more
        // names they go directly into listList and hrefList. An empty nameList collects plain file
        // links.
        boolean primary = !nameList.isEmpty();
        Vector textList = primary ? null : listList;
        Vector linkList = primary ? null : hrefList;
        boolean single = false;
        if (primary) {
            if (nameList.size() == 1)
                single = true;
            else {
                textList = listList;
                linkList = hrefList;
            }
        }
        String[] anchorTags = {"<A HREF", "<a href", "<A href", "<a HREF"};
        String[] anchorEnds = {"</A>", "</a>"};
        String[] baseTags = {"<BASE HREF", "<base href", "<base HREF", "<BASE href"};
        String[] dtTags = {"<DT>", "<dt>"};
        String[] cellEnds = {"</TD>", "</td>"};
        String[] htmlEnds = {"</HTML>", "</html>"};
        String errorType = "";
        String sectionName = "";
        pageUrl = siteUrl;
        setProgress("Extracting", 0);
        long timestamp = 0;
        // A requestArgs value of -1 means fetchPage found the stored copy current, so the lists of
        // the current category are rebuilt from the "Cat" record in the layout written by
        // saveCategoryCache.
        if (mode.equals("cat") && requestArgs != null) {
            timestamp = ((Long) requestArgs[0]).longValue();
            if (timestamp == -1) {
                // not modified since the last visit: use the stored copy
                try {
                    inFStream.close();
                } catch (IOException ouch) {
                }
                try {
                    int recordId = categoryIndex;
                    DataInputStream dataIn = new DataInputStream(
                            inFStream = PrefsStore.readRecord("Cat", recordId));
                    dataIn.readLong();
                    short rows = dataIn.readShort();
                    Vector names = TextUtil.vectorAt(listList, recordId);
                    names.setSize(rows);
                    Vector hrefs = TextUtil.vectorAt(hrefList, recordId);
                    hrefs.setSize(rows);
                    byte[] strBytes = new byte[256];
                    for (int ix = 0; ix < rows; ix++) {
                        Vector vectors = names;
                        int columns = 0;
                        while (columns <= 1) {
                            short strLength = dataIn.readShort();
                            // The read buffer grows to the longest string stored and is reused for
                            // the rows that follow.
                            if (strLength > strBytes.length)
                                strBytes = new byte[strLength];
                            dataIn.readFully(strBytes, 0, strLength);
                            vectors.setElementAt(new String(strBytes, 0, strLength), ix);
                            columns++;
                            vectors = hrefs;
                        }
                        if (ix % 10 == 0)
                            setProgress(null, ix);
                    }
                    return errorType;
                } catch (RecordStoreException e) {
                    errorType = "rec input";
                } catch (IOException e) {
                    errorType = "rec input";
                }
                return errorType;
            }
        }
        try {
            LineReader reader = new LineReader(new InputStreamReader(inFStream));
            String line;
            scan:
            while ((line = reader.readLine()) != null) {
                if (line.length() == 0)
                    continue;
                int baseAt = TextUtil.indexOfAny(line, baseTags, 0);
                String baseHref;
                // A <BASE HREF> value becomes the base for resolving the links that follow.
                if (baseAt >= 0 && (baseHref = TextUtil.between(line, baseAt, '"', '"')) != null)
                    pageUrl = baseHref;
                int searchFrom = 0;
                while (true) {
                    if (primary)
                        index = TextUtil.indexOfAny(line, dtTags, searchFrom);
                    int anchorAt = TextUtil.indexOfAny(line, anchorTags, searchFrom);
                    // A <DT> that comes before the next anchor starts a section named by the text
                    // up to the next '<'. An existing name reuses its lists, "$Update" goes to the
                    // update lists, and a new name gets fresh vectors added through insertEntry.
                    if (primary && index >= 0 && (index < anchorAt || anchorAt < 0)) {
                        index += 4;
                        int tagEnd = line.indexOf('<', index);
                        sectionName = line.substring(index, tagEnd < 0 ? line.length() : tagEnd).trim();
                        index = nameList.indexOf(sectionName);
                        if (index >= 0) {
                            textList = TextUtil.vectorAt(listList, index);
                            linkList = TextUtil.vectorAt(hrefList, index);
                        } else if (sectionName.equals("$Update")) {
                            textList = updateNames;
                            linkList = updateUrls;
                        } else {
                            index = nameList.size();
                            insertEntry(nameList, sectionName, listList,
                                    textList = new Vector(20), null, hrefList,
                                    linkList = new Vector(20), "",
                                    (single && index < 1 ? -1 : 1));
                        }
                    }
                    String href = TextUtil.between(line, anchorAt, '"', '"');
                    // With no quoted href left on the line, the scan moves on to the next line, or
                    // stops at a closing HTML tag.
                    if (href == null) {
                        if (TextUtil.indexOfAny(line, htmlEnds, 0) >= 0)
                            break scan;
                        break;
                    }
                    int hrefEnd = anchorAt + href.length();
                    String link = href.trim();
                    if (primary && !link.startsWith("#"))
                        link = resolveUrl(pageUrl, link);
                    int labelFrom;
                    // The label is the text after the tag's '>' up to </A>, or up to </TD> when
                    // there is no closing anchor tag.
                    searchFrom = labelFrom = line.indexOf('>', hrefEnd) + 1;
                    int labelTo = TextUtil.indexOfAny(line, anchorEnds, labelFrom);
                    if (labelTo < 0)
                        labelTo = TextUtil.indexOfAny(line, cellEnds, labelFrom);
                    // A label that runs onto the next line is completed by joining the two lines.
                    // If the next line begins with an image tag, the label becomes "??".
                    if (labelTo < 0) {
                        String nextLine = reader.readLine();
                        if (nextLine == null)
                            break scan;
                        nextLine = nextLine.trim();
                        if (nextLine.regionMatches(true, 0, "<IMG", 0, 4)) {
                            labelFrom = 0;
                            line = "??";
                            labelTo = line.length();
                        } else {
                            line = line + nextLine;
                            labelTo = TextUtil.indexOfAny(line, anchorEnds, labelFrom);
                        }
                    }
                    // Fragment links, links already in the current section, and links matching
                    // premiumPaths are skipped.
                    if (link.startsWith("#") || linkList.contains(link) || TextUtil.indexOfAny(link, premiumPaths, 0) >= 0)
                        continue;
                    int paramsAt = link.indexOf("|");
                    if (paramsAt < 0)
                        paramsAt = link.length();
                    else {
                        char linkType = '\0';
                        // A parameterised link must name a known type right after the '|' and must
                        // either start with a quote, be of type X, or contain a '{' placeholder.
                        index = paramsAt + 1 >= link.length() ? -1 :
                                "SIDCMBX!".indexOf(linkType = link.charAt(paramsAt + 1));
                        boolean hasParams = link.charAt(0) == '\'';
                        if (index < 0 || (!hasParams && linkType != 'X' && link.indexOf('{', 0) < 0))
                            continue;
                        // For date and counter types, the interval must be a listed schedule day
                        // or end in "2". For quoted links, quotes just before the '|' are excluded
                        // from the range tested for the file type.
                        if (linkType == 'D' || linkType == 'B') {
                            String intervalType = TextUtil.between(link, paramsAt + 1,
                                    (linkType == 'D' ? ':' : ','), ',');
                            if (FileConstants.scheduleDayList.indexOf(intervalType) < 0 && !intervalType.endsWith("2"))
                                continue;
                            if (hasParams) {
                                while (link.charAt(paramsAt - 1) == '\'')
                                    paramsAt--;
                            }
                        }
                    }
                    // Links without an accepted file type are kept only on category pages, and
                    // only when they end with "/".
                    if (!TextUtil.endsWithAny(link, fileTypes, paramsAt)) {
                        if (!primary)
                            continue;
                        if (!link.endsWith("/"))
                            continue;
                    }
                    String title = line.substring(labelFrom, labelTo).trim();
                    int titleLength = title.length();
                    if (titleLength > 0 && title.charAt(0) == '"' &&
                            title.charAt(titleLength - 1) == '"')
                        title = title.substring(1, titleLength - 1);
                    // On a category page, a repeated title replaces the earlier href. Links with
                    // "|!:" options are expanded through parseParams using the title as the label,
                    // and other links are inserted with direction -1 for "$Update" and 0
                    // otherwise.
                    if (primary) {
                        index = textList.indexOf(title);
                        if (index >= 0)
                            linkList.setElementAt(link, index);
                        else {
                            index = sectionName.equals("$Update") ? -1 : 0;
                            int optionsAt = link.indexOf("|!:");
                            if (optionsAt > 0)
                                parseParams(link.substring(optionsAt + 3), textList,
                                        title, linkList, link.substring(0, optionsAt), index);
                            else
                                insertPair(textList, title, linkList, link, index);
                        }
                    } else {
                        if (TextUtil.endsWithAny(title, fileTypes, -1))
                            title = TextUtil.baseName(title);
                        insertPair(textList, title, linkList, link, -1);
                    }
                    int rowCount = linkList.size();
                    if (rowCount % 10 == 0)
                        setProgress(null, rowCount);
                }
            }
        } catch (IOException e) {
            errorType = "site input";
        }
        // After a fresh download in "cat" mode whose Last-Modified was positive, the lists current
        // at the end of the scan are cached with that time; a missing header (0) is not cached.
        if (errorType.length() == 0 && timestamp > 0)
            errorType = saveCategoryCache(categoryIndex, timestamp, textList, linkList);
        return errorType;
    }

    /**
     * An empty target returns the base, and a local base (a resource starting with "/" or "Saved")
     * has the target appended unless it already ends with it. An absolute target, or a non-HTTP
     * base, returns the target unchanged. Otherwise the target is resolved against the base. For a
     * base ending in "/a/b.htm", "../c.puz" becomes the base up to the slash before "a" followed
     * by "c.puz".
     */
    private String resolveUrl(String base, String targetUrl) {
        if (targetUrl.length() == 0)
            return base;
        if (base.startsWith("/") || base.startsWith("Saved"))
            return base.endsWith(targetUrl) ? base : base + targetUrl;
        if (isHttpUrl(targetUrl) || !isHttpUrl(base))
            return targetUrl;
        int appendStart = 1;
        String prefix = "";
        // A leading quote (two quotes when "|!:" options follow) is kept aside and put back in
        // front of the resolved URL, so dated and parameterised links keep their marker.
        if (targetUrl.charAt(0) == '\'') {
            if (targetUrl.charAt(1) == '\'' && targetUrl.indexOf("|!:") > 0)
                appendStart++;
            if (targetUrl.startsWith("http://", appendStart))
                return targetUrl;
            prefix = targetUrl.substring(0, appendStart);
            targetUrl = targetUrl.substring(appendStart);
        }
        int slashIndex;
        if (targetUrl.startsWith("/"))
            slashIndex = base.indexOf("/", 8);
        else {
            slashIndex = base.lastIndexOf('/');
            if (targetUrl.startsWith("./"))
                targetUrl = targetUrl.substring(2);
            else if (targetUrl.startsWith("../")) {
                slashIndex = base.lastIndexOf('/', slashIndex - 1);
                targetUrl = targetUrl.substring(3);
            }
            slashIndex++;
        }
        targetUrl = prefix + base.substring(0, slashIndex) + targetUrl;
        return targetUrl;
    }

    private void setDateFrom(Calendar date) {
        setDate(date.get(Calendar.YEAR),
                date.get(Calendar.MONTH),
                date.get(Calendar.DATE));
    }

    /**
     * The month is raised to the start month in the start year. The first and last allowed days of
     * the month are snapped to the schedule (forward from the minimum, back from the maximum), the
     * day is clamped between them, and the result is snapped back once more before the field is
     * updated.
     */
    private void setDate(int dateYear,
                         int dateMonth,
                         int dateDay) {
        int startYear = startDate.get(Calendar.YEAR);
        int startMonth = startDate.get(Calendar.MONTH);
        int endYear = endDate.get(Calendar.YEAR);
        int endMonth = endDate.get(Calendar.MONTH);
        int minMonth = dateYear == startYear ? startMonth : 0;
        if (dateMonth < minMonth)
            dateMonth = minMonth;
        int minDay = dateYear == startYear && dateMonth == startMonth ?
                startDate.get(Calendar.DATE) : 1;
        int maxDay = dateYear == endYear && dateMonth == endMonth ?
                endDate.get(Calendar.DATE) :
                TextUtil.daysInMonth(currentDate, dateMonth, dateYear);
        Calendar endCal = TextUtil.makeCalendar(dateYear, dateMonth, minDay);
        TextUtil.applyRule(endCal, 1, false, dateParams, 0);
        minDay = endCal.get(Calendar.DATE);
        endCal = TextUtil.makeCalendar(dateYear, dateMonth, maxDay);
        TextUtil.applyRule(endCal, -1, false, dateParams, 0);
        maxDay = endCal.get(Calendar.DATE);
        currentDate = TextUtil.makeCalendar(dateYear, dateMonth,
                Math.min(maxDay, Math.max(minDay, dateDay)));
        TextUtil.applyRule(currentDate, -1, false, dateParams, 0);
        dateField.setDate(currentDate.getTime());
    }

    /**
     * Takes the text after the last separator (default "/"); for a URL with '?', it takes the text
     * after the last '=' or, when there is none, after the '?'. '#' characters are then removed,
     * so "dir/get?id=42" gives "42".
     */
    String basename(String fromSite, String forServer) {
        if (fromSite == null)
            fromSite = baseUrl;
        if (forServer == null)
            forServer = "/";
        int startIndex = fromSite.lastIndexOf(forServer.charAt(0)) + 1;
        String startFrom = fromSite;
        int questIndex = startFrom.lastIndexOf('?');
        if (questIndex >= 0) {
            int eqIndex = startFrom.lastIndexOf('=');
            startIndex = eqIndex < 0 ? questIndex + 1 : eqIndex + 1;
        }
        startFrom = fromSite.substring(startIndex);
        startFrom = TextUtil.replaceAll(startFrom, "#", "");
        return startFrom;
    }

    /**
     * A delta of 0 reloads the current entry and 1 moves to the next. For dated sites, next means
     * one interval earlier, and more is available while currentDate is after startDate. For lists,
     * a move past the last entry does nothing.
     */
    void moveSelection(int delta) {
        String pageLabel = "";
        String fileTitle = "";
        int position = 0;
        if (dated) {
            if (delta == 1) {
                TextUtil.applyRule(currentDate, -1, true, dateParams, 0);
                setDateFrom(currentDate);
            }
            Date date = currentDate.getTime();
            crozzWord.setHasNext(currentDate.after(startDate));
            DateFormatter dateFmt =
                    paramTable == null ? new DateFormatter(currentSource) : new DateFormatter(currentSource, paramTable);
            fileTitle = dateFmt.format(date);
            // The date pattern comes from currentSource, and '*' characters are removed from the
            // formatted name.
            fileTitle = TextUtil.replaceAll(fileTitle, "*", "");
        } else {
            position = fileLabels.size();
            if (entryIndex + delta >= position)
                return;
            if (delta != 0) {
                fileList.setSelectedIndex(entryIndex += delta, true);
            }
            crozzWord.setHasNext(entryIndex < position - 1);

            pageLabel = TextUtil.stringAt(fileLabels, entryIndex);
            fileTitle = resolveUrl(pageUrl, pageLabel);
        }

        showPuzzle(fileTitle, pageLabel);
    }

    void showPuzzle(String urlToShow, String nameToShow) {
        startFetch("rpuz", new String[]{urlToShow, nameToShow}, isHttpUrl(urlToShow), "disp", null);
    }

    /**
     * baseUrl changes only when crozzWord.loadPuzzle reports no error, so fillForm and basename
     * keep pointing at the last puzzle that loaded.
     */
    String loadPuzzle(String originUrl, String localUrl) {
        String errorType = "";
        String fullUrl;
        String fileName;
        try {
            fullUrl = resolveUrl(originUrl, localUrl);
            fileName = basename(fullUrl, null);
            errorType = crozzWord.loadPuzzle(new DataInputStream(inFStream), originUrl, fullUrl, fileName);
            if (errorType.length() == 0)
                baseUrl = fullUrl;
        } catch (IOException e) {
            errorType = "puzzle open";
        }
        return errorType;
    }

    private void selectCategory(int itemIndex, boolean showValues) {
        switchCategory(itemIndex, showValues, "cat", null);
    }

    /**
     * Returns false when an online refresh of the category was started, in which case navigate's
     * "cat" branch rebuilds the host list later, and true when hostList was filled from memory.
     */
    private boolean switchCategory(int itemIndex, boolean showValues,
                                   String nextMode, Object[] nextArgs) {
        if (showValues)
            categoryList.setSelectedIndex(itemIndex, true);
        crozzWord.trimChoice(hostList, 0);

        int oldIndex = categoryIndex;
        categoryIndex = itemIndex;
        if (crozzWord.registered) {
            // Leaving a category empties its lists except for category 0, so returning to it
            // triggers a new fetch through the size check below.
            if (oldIndex != itemIndex && oldIndex > 0) {
                hostsByCategory.setElementAt(new Vector(0), oldIndex);
                hrefsByCategory.setElementAt(new Vector(0), oldIndex);
            }

            if (itemIndex > 0) {
                String catName = TextUtil.stringAt(categoryNames, itemIndex);

                // Only categories from the built-in list, apart from the first, with at most 5
                // entries, are fetched online. sortedCategories never sees sections added later by
                // parseSite. A null nextMode, once the fetch is done, fills the list from memory.
                if (nextMode != null && sortedCategories.indexOf(catName) > 0 &&
                        TextUtil.vectorAt(hostsByCategory, itemIndex).size() <= 5) {
                    StringBuffer buffer = TextUtil.sharedBuffer();
                    // The server prefix is the update URL whose name matches the UPDATECAT
                    // setting, or the first one. Only letters and digits of the category name are
                    // kept, so "News/Magazines" becomes "NewsMagazines.htm".
                    int found = updateNames.indexOf(
                            crozzWord.getSetting("UPDATECAT"));
                    buffer.append(TextUtil.stringAt(updateUrls,
                            found < 0 ? 0 : found));

                    buffer.append("crozzword/catm/");
                    int catLength = catName.length();
                    for (int ix = 0; ix < catLength; ix++) {
                        char asChar = catName.charAt(ix);
                        if (TextUtil.isLetter(asChar) ||
                                Character.isDigit(asChar))
                            buffer.append(asChar);
                    }
                    buffer.append(".htm");

                    catName = buffer.toString();
                    siteIndex = 0;
                    hostIndex = 0;
                    loadSite(catName, categoryNames,
                            hostsByCategory, hrefsByCategory,
                            FileConstants.fileExtensions, nextMode,
                            new Object[]{new Long(readStoredTimestamp(categoryIndex))});
                    return false;
                }
            }
        }

        rootLevel = categoryIndex == 0;
        dated = false;

        Vector categoryHrefs = TextUtil.vectorAt(hrefsByCategory, categoryIndex);
        Vector hrefs = new Vector(0);
        Vector categoryEntries = TextUtil.vectorAt(hostsByCategory, categoryIndex);
        Vector sites = hrefs;
        int listLength = categoryEntries.size();
        hostNames.setSize(0);
        hostSites.setSize(0);
        siteNames.setSize(0);
        String oldHost = "";
        // entries are "host:site"; group the sites under their host
        for (int row = 0; row < listLength; row++) {
            String siteHref = TextUtil.stringAt(categoryHrefs, row);
            String siteName = TextUtil.stringAt(categoryEntries, row);
            int colonIndex = siteName.indexOf(':');
            String hostName;
            if (colonIndex < 0)
                hostName = siteName;
            else {
                hostName = siteName.substring(0, colonIndex);
                siteName = siteName.substring(colonIndex + 1).trim();
            }
            if (!hostName.equals(oldHost)) {
                oldHost = hostName;
                insertEntry(hostNames, hostName, hostSites, sites = new Vector(5), null,
                        siteNames, hrefs = new Vector(5), "", -1);
            }
            insertPair(sites, siteName, hrefs, siteHref, -1);
        }
        crozzWord.fillChoice(hostList, hostNames, -1);
        return true;
    }

    /**
     * A negative sitePosition fills siteList without selecting a site.
     */
    private void selectHost(int hostPosition, int sitePosition, boolean showValues) {
        if (showValues)
            hostList.setSelectedIndex(hostPosition, true);

        hostIndex = hostPosition;
        crozzWord.fillChoice(siteList, TextUtil.vectorAt(hostSites, hostPosition), sitePosition);
        if (sitePosition >= 0)
            selectSite(sitePosition);
    }

    /**
     * The site's href from siteNames becomes the source; an empty one leaves the file list cleared
     * and currentSource empty.
     */
    private void selectSite(int entryPosition) {
        siteIndex = entryPosition;
        String menuItem = TextUtil.nestedStringAt(siteNames, hostIndex, entryPosition);
        fileNames.setSize(0);
        fileLabels.setSize(0);
        crozzWord.trimChoice(fileList, 0);
        entryIndex = 0;
        currentSource = "";
        if (menuItem.length() == 0)
            return;
        selectSource(menuItem);
    }

    /**
     * Appends the fields that describe the current selection and stops at the first index that is
     * out of range. For dated sites the list ends with the date instead of a description and file
     * name.
     */
    void fillForm(Form form, boolean embed) {
        if (categoryIndex >= categoryNames.size()) return;
        crozzWord.appendField(form, "Category",
                TextUtil.stringAt(categoryNames, categoryIndex), embed);
        if (hostIndex >= hostNames.size()) return;
        crozzWord.appendField(form, "Host", TextUtil.stringAt(hostNames, hostIndex), embed);
        String fileName;
        if (rootLevel) {
            fileName = entryIndex < fileLabels.size() ?
                    TextUtil.stringAt(fileLabels, entryIndex) : "";
        } else {
            crozzWord.appendField(form, "Site",
                    TextUtil.nestedStringAt(hostSites, hostIndex, siteIndex), embed);
            String pageDir = baseUrl == null ? currentSource : baseUrl;
            // The site URL runs up to and including the slash after the host, with a dated
            // source's leading quote removed.
            String siteUrl = pageDir.substring(dated && pageDir.charAt(0) == '\'' ? 1 : 0, pageDir.indexOf("/", 8) + 1);
            crozzWord.appendField(form, "URL", crozzWord.linkOrText("href", siteUrl, siteUrl, embed), true);
            if (dated) {
                crozzWord.appendField(form, "Date",
                        Defaults.defaultDateFormat.format(currentDate.getTime()), embed);
                return;
            }
            crozzWord.appendField(form, "Desc", TextUtil.stringAt(fileNames, entryIndex), embed);
            fileName = basename(pageDir, null);
        }
        crozzWord.appendField(form, "File", fileName, embed);
    }

    static boolean isHttpUrl(String targetUrl) {
        return targetUrl != null && targetUrl.startsWith("http://");
    }

    final void onHidden(boolean enabled) {
    }
}
