/*
 * Converts between Date values and text: parse reads a three-part dash-separated string with a
 * month abbreviation in the middle, and format expands a pattern of repeated letters, quoted
 * literals and punctuation into calendar fields. Both rely on TextUtil for splitting, calendar
 * building and zero padding. format builds its text in the buffer returned by
 * TextUtil.sharedBuffer. The name tables come from the constructor and default to
 * Defaults.monthAndDayTables.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

class DateFormatter {
    private String pattern;
    /**
     * Indexed [row][field]: rows 0 and 1 give month text for MMM and longer runs, rows 2 and 3
     * give weekday text for EEE and longer runs.
     */
    private String[][] names;
    
    DateFormatter(String pattern) {
        this(pattern, Defaults.monthAndDayTables);
    }

    DateFormatter(String pattern, String[][] names) {
        this.pattern = pattern;
        this.names = names;
    }

    // Parses a three-part date separated by '-', the middle part a month abbreviation.
    private static final byte[] parseOrder = {3,0,3};
    /**
     * The month index from lastIndexOfString is zero-based and goes to makeCalendar with the third
     * part first and the first part last. When there are not three parts, the month is not found,
     * or building the date fails, the method throws NumberFormatException with the input text, so
     * it never returns null.
     */
    Date parse(String s) throws NumberFormatException {		
        int imon = -1;
        Vector v = TextUtil.parseRecord(s, "-", parseOrder, 3);		
        if (v.size()==3) {
            imon = TextUtil.lastIndexOfString(Defaults.monthAbbreviations, TextUtil.stringAt(v,1));
        }
        if (imon >= 0) {
            Date result;
            // Any failure here, such as a non-numeric part in intAt, becomes null so that it
            // reaches the single throw below.
            try {
                result = TextUtil.makeCalendar(TextUtil.intAt(v,2), imon,
                        TextUtil.intAt(v,0)).getTime();
            } catch (Throwable e) {
                result = null; 
            }
            if (result != null) return result;
        }
        throw new NumberFormatException("SDF.parse: "+s); // unable to parse
    }

    /**
     * A null date returns the text "expect date" rather than throwing. The loop runs one step past
     * the end with c set to 0 so the last run of letters is flushed. s holds the current run and
     * count its length. Example "dd-MMM-yy": "dd" ends at '-' and writes the day padded to 2, '-'
     * is copied, MMM takes names[0][month], and yy writes 2024 as "24".
     */
    String format(Date date) {
        if (date==null) {
            return "expect date";
        }
        Calendar calendar = TextUtil.toCalendar(date);
        String s ="", t="";
        StringBuffer buf = TextUtil.sharedBuffer();
        char c=0, pc=0;
        int p=0, count=0; 
        for (int len=pattern.length(); p<=len; ++p) {
            c=(p<len ? pattern.charAt(p) : 0);        
            if (count==0) 	// begin new pattern character or literal
                s += c;
            else if (s.equals("'"))	// quote mode
            {	if (c!='\'' || pc=='\'') 
                buf.append(c);
            // A quote followed by a second quote writes one literal quote; a single quote closes
            // the quoted text and is not written.
            if (c=='\'') s ="";
            }
            else if (c==pc) // repeated letter decoder
                s += c;
            else {	// output decoder, then switch to literal mode
                switch (pc) {
                    case 'H':
                    case 'h':
                    case 'm':
                    case 's':
                    case 'd':
                        int field = 0;
                        switch (pc) {
                            case 'H':field=Calendar.HOUR_OF_DAY; break;
                            case 'h':field=Calendar.HOUR; break;
                            case 'm':field=Calendar.MINUTE; break;
                            case 's':field=Calendar.SECOND; break;
                            case 'd':field=Calendar.DAY_OF_MONTH; break;
                        }
                        t = TextUtil.zeroPad(calendar.get(field), count);
                        break;
                    case 'y':
                        int n = calendar.get(Calendar.YEAR);
                        // Only a run of exactly two letters trims the year; one or three or more
                        // letters keep it whole, padded to the run length.
                        if (count==2) n %= 100;
                        t = TextUtil.zeroPad(n, count); 
                        break;
                    case 'M':
                        // Calendar.MONTH is zero-based, so numeric output adds 1 while the name
                        // tables use the raw index.
                        n = calendar.get(Calendar.MONTH);
                        if (count<3) 
                            t = TextUtil.zeroPad(n+1, count);
                        else t = names[(count==3 ? 0 : 1)][n];
                        break;
                    case 'E':
                        // DAY_OF_WEEK runs from 1 to 7 and indexes the rows directly, so rows 2
                        // and 3 need at least eight entries.
                        n = calendar.get(Calendar.DAY_OF_WEEK);
                        if (count<3)
                            t = TextUtil.zeroPad(n, count);
                        else t = names[(count==3 ? 2 : 3)][n];
                        break;
                    case 'z':
                        t = "GMT";
                        break;
                    default:
                        // Punctuation and unknown letters are written as they stand.
                        t = s;
                        break;
                }
                buf.append(t);
                s ="";
                // The character that ended the run starts the next run if it is a letter or quote;
                // other characters are copied at once, and the end marker 0 adds nothing.
                if (c=='\'' || TextUtil.isLetter(c))
                    s += c;
                else if (c!=0)
                    buf.append(c);
            }		
            pc = c;
            count = s.length();
        }
        return buf.toString();
    }
}
