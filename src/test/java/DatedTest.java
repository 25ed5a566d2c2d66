/*
 * Serves a temporary folder as the puzzle sites and works two dated series: one whose range ends
 * today, where Next asks for the day before and fails until that file exists, and one with a fixed
 * range, where the date field is pulled back onto its schedule.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.Test;

/** Dated series: the Date form's range, the file of the chosen date, Next to the issue before, dates kept on the schedule. */
class DatedTest {
    /**
     * The file for a date is this prefix, then the date as yyMMdd, then .puz.
     */
    static final String CHRON = "www.chron.com/content/fun/games/xword/puzzles/cs";

    @Test
    void datedSeriesFetchTheFileOfTheDate() throws Exception {
        Path folder = Files.createTempDirectory("sites");
        Files.createDirectories(folder.resolve(CHRON).getParent());
        Date today = new Date();
        Date yesterday = new Date(today.getTime() - Phone.DAY);
        SimpleDateFormat file = new SimpleDateFormat("yyMMdd");
        SimpleDateFormat label = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        Path week = Paths.get("stubs/sites/author-one.example/puzzles");
        // Only today's file exists at first, so Open succeeds while Next for yesterday cannot.
        Files.copy(week.resolve("week1.puz"), folder.resolve(CHRON + file.format(today) + ".puz"));
        PuzzleSites sites = Phone.sites(folder);

        Phone phone = Phone.start();
        phone.choose("News/Magazines");
        phone.choose("Houston Chronicle");
        phone.waitFor("Date");
        // The daily range runs from 14 days before today up to today.
        String range = "Daily: " + label.format(new Date(today.getTime() - 14 * Phone.DAY)) + "\nTo: " + label.format(today);
        assertTrue(phone.text().startsWith(range), phone.text());
        phone.command("Open");
        Phone.waitUntil(() -> "Week 1".equals(phone.midlet.title) && phone.current() == phone.midlet.canvas);

        phone.command("Puzzle");
        phone.choose("Next");
        phone.waitFor("Error");
        assertTrue(phone.text().contains(CHRON + file.format(yesterday) + ".puz"), phone.text());
        // With yesterday's file now in place, Retry repeats the same request and it loads.
        Files.copy(week.resolve("week2.puz"), folder.resolve(CHRON + file.format(yesterday) + ".puz"));
        phone.command("Retry");
        Phone.waitUntil(() -> "Week 2".equals(phone.midlet.title) && phone.current() == phone.midlet.canvas);

        phone.command("Puzzle");
        phone.choose("Category");
        phone.choose("News/Magazines");
        phone.choose("USA Today");
        phone.waitFor("Date");
        assertTrue(phone.text().startsWith("M-F: 02-Jan-2001\nTo: 16-May-2003"), phone.text());
        DateField date = (DateField) ((Form) phone.current()).get(0);
        assertEquals(day(2003, Calendar.MAY, 16), date.getDate());
        date.setDate(day(2003, Calendar.MAY, 10)); // a Saturday
        // A DateField set from code tells its form nothing until notifyStateChanged, and settle
        // lets the form's correction run.
        date.notifyStateChanged();
        phone.settle();
        // The Saturday is moved back to the Friday before it, a weekday on the M-F schedule.
        assertEquals(day(2003, Calendar.MAY, 9), date.getDate());
        date.setDate(day(2003, Calendar.JUNE, 2));
        date.notifyStateChanged();
        phone.settle();
        // A date past the end of the range is pulled back to the end.
        assertEquals(day(2003, Calendar.MAY, 16), date.getDate());
        sites.stop();
    }

    /**
     * Midnight of that day in the default time zone; months are zero-based, as the Calendar
     * constants give them.
     */
    static Date day(int year, int month, int day) {
        return new GregorianCalendar(year, month, day).getTime();
    }
}
