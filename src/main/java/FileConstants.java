/*
 * Shared constants for other classes: empty values, file extension lists, a timestamp formatter
 * and tables of parameter field kinds.
 */
import java.util.Vector;

class FileConstants {

static final byte[] emptyBytes = new byte[0];
static final byte[] intFieldKinds = {3};
static final byte[] scheduleFieldKinds = {1,5,6,4};
/**
 * Eight entries by position; two are null, and the fifth ends with the schedule kinds after a
 * leading 0.
 */
static final byte[][] paramFieldKinds = {emptyBytes,intFieldKinds,scheduleFieldKinds,{7},emptyBytes,{0,1,5,6,4},null,null};
static final Vector emptyVector = new Vector(0);
static final String[] emptyStrings = new String[0];

static final String[] fileExtensions = {".puz", ".ccj", ".htm", ".html", "/"};
static final String[] puzExtension = {".puz"};
static final String[] puzExtensionList = {".puz"};

// RFC 1123 date format
static final DateFormatter timestampFormat = new DateFormatter("EEE', 'dd MMM yyyy HH:mm:ss z");

static Vector scheduleDayList = null;
}
