import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.StringItem;

class TextUtil
{
	static boolean isLetter(char c)
	{
		return Character.isUpperCase(c) || Character.isLowerCase(c);
	}

	static final String formatBooleanLabel(String label, boolean value)
	{
		return label + ": " + (value ? "yes" : "no");
	}

	static final String formatLabelPrefix(String label)
	{
		return label + ": ";
	}

	static final String formatLabel(String label, String value)
	{
		return label + ": " + value;
	}

	static StringItem makeStringItem(String label, String text)
	{
		return new StringItem(label + ": ", text);
	}

	static Vector toVector(Object[] array)
	{
		int count = array.length;
		Vector result = new Vector(count);
		for (int i = 0; i < count; i++)
			result.addElement(array[i]);
		return result;
	}

	static int lastIndexOfString(String[] list, String match)
	{
		int foundAt = -1;
		int chk = list.length;
		while (--chk >= 0)
		{
			if (list[chk].equals(match))
			{
				foundAt = chk;
				break;
			}
		}
		return foundAt;
	}

	static String[] toStringArray(Vector vec)
	{
		String[] result = new String[vec.size()];
		vec.copyInto(result);
		return result;
	}

	/**
	 * Scans [start, end) backward and returns the slot after the last element below s. Equal
	 * elements stay after it. Example: ["a","c","c"] with "c" gives 1.
	 */
	static int insertionPoint(Vector vec, String s, int start, int end)
	{
		while (--end >= start)
			if (s.compareTo(stringAt(vec, end)) > 0)
				return end + 1;
		return start;
	}

	// array management
	// the following methods assume proper data types; use them with care

	// no boundary checking
	final static Vector vectorAt(Vector vec, int index)
	{
		return (Vector) vec.elementAt(index);
	}

	final static String stringAt(Vector vec, int index)
	{
		return (String) vec.elementAt(index);
	}

	static String nestedStringAt(Vector vec, int outer, int inner)
	{
		return (String) vectorAt(vec, outer).elementAt(inner);
	}

	static int intAt(Vector vec, int index)
	{
		Object value = vec.elementAt(index);
		// Only String or Integer elements are accepted. A string that does not parse counts as 0.
		return (value instanceof String) ? parseIntSafe((String) value) : ((Integer) value).intValue();
	}

	/**
	 * Unparseable input yields 0, which cannot be told apart from "0".
	 */
	static int parseIntSafe(String input)
	{
		int i = 0;
		try
		{
			i = Integer.parseInt(input);
		}
		catch (NumberFormatException e)
		{
		}
		return i;
	}

	static Date parseDate(String input, DateFormatter formatter)
	{
		Date result = null;
		// Empty input gives null without calling the formatter.
		if (input.length() > 0)
		{
			try
			{
				result = formatter.parse(input);
			}
			catch (NumberFormatException e)
			{
			}
		}
		return result;
	}

	static Calendar calendarAt(Vector vec, int index)
	{
		return (Calendar) vec.elementAt(index);
	}

	static Calendar toCalendar(Date date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

	static Calendar makeCalendar(int theYear, int theMonth, int theDay)
	{
		// Month is zero-based. The time is zeroed so equal dates compare equal.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, theYear);
		cal.set(Calendar.MONTH, theMonth);
		cal.set(Calendar.DAY_OF_MONTH, theDay);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/**
	 * Day-of-month changes are carried across month ends by hand, one month at a time, so every
	 * intermediate day stays valid before it is set. Months carry into the year.
	 */
	static void addToField(Calendar cal, int field, int increment)
	{
		if (increment == 0)
			return;

		// otherwise, increment != 0
		int value = cal.get(field);

		if (field == Calendar.DAY_OF_MONTH)
		{
			int inc = increment;
			int origValue = value;
			while (inc != 0)
			{
				int newValue = origValue + inc;
				if (inc > 0)
				{
					// incrementing date of the month
					int month = cal.get(Calendar.MONTH);
					int daysInMonth = daysInMonth(cal, month, cal.get(Calendar.YEAR));
					// Example: Jan 30 plus 5 gives 35 > 31, so 3 days remain after moving to Feb
					// 1, which ends on Feb 4.
					if (newValue > daysInMonth)
					{
						// borrow from next month
						inc = newValue - daysInMonth - 1;
						cal.set(Calendar.DAY_OF_MONTH, 1);
						addToField(cal, Calendar.MONTH, 1);
						origValue = 1;
						continue;
					}
					else
						cal.set(Calendar.DAY_OF_MONTH, newValue);
				}
				else
					// negative to < 1
					if (newValue <= 0)
					{
						// borrow from previous month
						inc = newValue; // negative
						// Example: Mar 2 minus 3 gives -1, so step to Feb 28 (non-leap) with -1
						// left, which ends on Feb 27. The day is set to 1 first, so the month
						// change cannot overflow into the next month.
						cal.set(Calendar.DAY_OF_MONTH, 1);
						addToField(cal, Calendar.MONTH, -1);
						value = daysInMonth(cal, cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
						origValue = value;
						cal.set(Calendar.DAY_OF_MONTH, origValue);
						continue;
					}
					else
						cal.set(Calendar.DAY_OF_MONTH, newValue);
				break;
			}
		}
		else
		// other than day of the month
		{
			value += increment;
			if (field == Calendar.MONTH)
			{
				if (value < 0 || value > 11)
				{
					// Java's % keeps the dividend's sign. Example: 13 gives carry 1 and month 1;
					// -1 gives -1, fixed to 11 with carry -1.
					int carry = value / 12;
					value %= 12;
					if (value < 0)
					{
						value += 12;
						--carry;
					}
					addToField(cal, Calendar.YEAR, carry);
				}
			}
			cal.set(field, value);
		}
	}

	/**
	 * ruleFields holds the rule type at startingAt and, for a fortnightly rule, the basis Calendar at
	 * startingAt+1. Exception dates start at startingAt+3. A positive dir moves forward and a
	 * negative dir moves back. Unless ignoreException is set, a date already on the rule stays
	 * put.
	 */
	static void applyRule(Calendar cal, int dir, boolean ignoreException, Vector ruleFields, int startingAt)
	{
		String type = stringAt(ruleFields, startingAt);

		int diff = 1;
		int curDay;
		int weekendDays = -1;
		int firstWorkday = -1;
		int lastWorkday = -1;
		boolean fortnightly = false;
		boolean monthBased = false;

		if (type.equals("d"))
			diff = 1;
		else
			if (type.equals("m") || type.equals("b"))
			{
				monthBased = true;
				// Moving back measures the previous month. For January this passes -1, which falls
				// to the 31-day default.
				int daysInMonth = daysInMonth(cal, cal.get(Calendar.MONTH) + (dir > 0 ? 0 : -1), cal.get(Calendar.YEAR));
				curDay = cal.get(Calendar.DAY_OF_MONTH);
				// Anchors are the 1st and 15th. Forward from the 10th is +5 to the 15th. Back from
				// the 1st is daysInMonth-14 days to the previous 15th.
				if (type.equals("b"))
				{
					// 1-14,comp:1-15
					if (!ignoreException && (curDay == 1 || curDay == 15))
						diff = 0;
					else
						if (dir > 0)
							diff = curDay < 15 ? (15 - curDay) : (daysInMonth + 1 - curDay);
						else
							diff = curDay == 1 ? daysInMonth - 14 : (curDay <= 15 ? curDay - 1 : curDay - 15);
				}
				else
					// monthly
					if (!ignoreException && curDay == 1)
						diff = 0;
					else
						if (dir > 0)
							diff = daysInMonth + 1 - curDay;
						else
							diff = curDay == 1 ? daysInMonth : curDay - 1;
			}
			else
				if (type.equals("M-F"))
				{
					// DAY_OF_WEEK runs from Sunday=1 to Saturday=7.
					weekendDays = 3; // days from Friday to Monday
					firstWorkday = 2; // Monday
					lastWorkday = 6; // Friday
				}
				else
					if (type.equals("M-S"))
					{
						weekendDays = 2; // days from Saturday to Monday
						firstWorkday = 2; // Monday
						lastWorkday = 7; // Saturday
					}
					else
					{
						fortnightly = type.charAt(type.length() - 1) == '2';
						if (fortnightly)
							diff = 14;
						else
							diff = 7; // weekly
					}

		curDay = cal.get(Calendar.DAY_OF_WEEK);
		int increment = 0;

		// With ignoreException the date is taken as already on the rule and steps a full period.
		// Working-day rules jump over the weekend.
		if (ignoreException)
		{
			increment = dir * diff;
			if (weekendDays > 0)
			{
				if (curDay == firstWorkday && dir < 0)
				{
					// Monday -> go back to the last working day
					increment = -weekendDays;
				}
				else
					if (curDay == lastWorkday && dir > 0)
					{
						// last working day -> go ahead to Monday
						increment = weekendDays;
					}
			}
		}
		else
		{
			if (weekendDays > 0)
			{
				if (curDay == Calendar.SUNDAY)
				{
					// sunday -> if incrementing, advance to monday; if decrementing,
					// decrement to previous friday/saturday
					increment = dir > 0 ? 1 : 1 - weekendDays;
				}
				else
					if (curDay == (lastWorkday == 6 ? 7 : 1))
					{
						// Saturday -> if incrementing, move ahead to Monday; if decrementing,
						// decrement to last friday
						increment = dir > 0 ? weekendDays - 1 : -1;
					}
			}
			else
				if (fortnightly)
				{
					long curDate = cal.getTime().getTime();
					// The extra hour stops a 23-hour day from truncating the day count one short.
					curDate += 60 * 60 * 1000; // avoid DST rounding issues
					Calendar basis = calendarAt(ruleFields, startingAt + 1);
					long baseDate = basis.getTime().getTime();
					// Example: 3 days past the cycle gives +11 forward and -3 back. A date on the
					// cycle gives 0.
					long days = ((curDate - baseDate) / 86400000) % 14;
					increment = dir > 0 ? (int) ((14 - days) % 14) : -(int) days;
				}
				else
					if (diff == 7)
					{
						int toward = FileConstants.scheduleDayList.indexOf(type);
						// The list index is used as a DAY_OF_WEEK value. Example: target Monday
						// (2) from Wednesday (4) is +5 forward and -9 % 7 = -2 back.
						increment = dir > 0 ? ((toward - curDay + 7) % 7) : ((toward - curDay - 7) % 7);
					}
					else
						if (monthBased)
						{
							increment = dir * diff;
						}
		}
		if (increment != 0)
			addToField(cal, Calendar.DAY_OF_MONTH, increment);

		// Exception dates match through Calendar.equals, so they need the zeroed time used for
		// dates here.
		if (ruleFields.size() > startingAt + 3)
		{
			// keep moving while the date is listed as an exception
			while (ruleFields.indexOf(cal, startingAt + 3) > 0)
			{
				// Recursing with ignoreException stops the anchor test from giving a zero step and
				// looping forever.
				if (monthBased)
				{
					// then apply ignoring exceptions
					applyRule(cal, dir, true, ruleFields, startingAt);
				}
				else
				{
					increment = dir * diff;
					if (weekendDays > 0)
					{
						curDay = cal.get(Calendar.DAY_OF_WEEK);
						if (curDay == firstWorkday && dir < 0)
						{
							// Monday -> go back to the last working day
							increment = -weekendDays;
						}
						else
							if (curDay == lastWorkday && dir > 0)
							{
								// last working day -> go ahead to Monday
								increment = weekendDays;
							}
					}
					addToField(cal, Calendar.DAY_OF_MONTH, increment);
				}
			}
		}
	}

	/**
	 * Gregorian leap rule: 2000 has 29 days and 1900 has 28.
	 */
	static int daysInMonth(Calendar cal, int month, int theYear)
	{
		switch (month)
		{
		case Calendar.FEBRUARY:
			return theYear % 4 == 0 && (theYear % 400 == 0 || theYear % 100 != 0) ? 29 : 28;
		case Calendar.APRIL:
		case Calendar.JUNE:
		case Calendar.SEPTEMBER:
		case Calendar.NOVEMBER:
			return 30;
		default:
			return 31;
		}
	}

	/*
	 * lowest index at or after fromIndex of any non-null string in list; -1 if none
	 */
	static int indexOfAny(String s, String[] list, int fromIndex)
	{
		int result = -1;
		int len = list.length;
		if (s.length() > fromIndex)
		{
			for (int i = 0; i < len; i++)
			{
				String check;
				if ((check = list[i]) != null)
				{
					int idx = s.indexOf(check, fromIndex);
					if (idx >= 0)
					{
						if (result < 0)
							result = idx;
						else
							result = Math.min(result, idx);
					}
				}
			}
		}
		return result;
	}

	/**
	 * 
	 * @param s
	 * @param list
	 *            array of Strings to search for; elements may be null
	 * @param n
	 *            the end index in s; negative for end of s
	 * @return true if there is a match
	 */

	static boolean endsWithAny(String s, String[] list, int n)
	{
		for (int i = list.length; --i >= 0;)
			if (endsWith(s, list[i], n))
				return true;
		return false;
	}

	/**
	 * 
	 * @param s
	 * @param suffix
	 * @param n
	 *            the end index in s; negative for s.length()
	 * @return true if case-insensitive match at the end of s counting only the first n characters
	 */
	static boolean endsWith(String s, String suffix, int n)
	{
		boolean result = false;
		if ((s != null) && (suffix != null))
		{
			if (n < 0)
				n = s.length();
			int len = suffix.length();
			result = n >= len && s.regionMatches(true, n - len, suffix, 0, len);
		}
		return result;
	}

	/**
	 * Example: "a(bc)d" with '(' and ')' gives "bc". Null when either char is missing or start is
	 * negative.
	 */
	static String between(String text, int start, char beginOf, char endOf)
	{
		if (start < 0)
			return null;
		int openAt, closeAt;
		if ((openAt = text.indexOf(beginOf, start)) < 0)
			return null;
		if ((closeAt = text.indexOf(endOf, openAt + 1)) < 0)
			return null;
		return text.substring(openAt + 1, closeAt);
	}

	// reuses the shared buffer of the LineReader class

	static StringBuffer sharedBuffer()
	{
		StringBuffer sb = LineReader.buffer;
		sb.setLength(0);
		return sb;
	}

	static String replaceAll(String text, String from, String to)
	{
		StringBuffer sb = null;
		int newLen = to.length();
		int len = from.length();
		int match, rest = 0;
		// When nothing matches, the text is returned as is and the shared buffer stays untouched.
		while ((match = text.indexOf(from, rest)) >= 0)
		{
			if (rest == 0)
				sb = sharedBuffer(); // return as string is safe as it creates a separate string
			sb.append(text.substring(rest, match));
			if (newLen > 0)
				sb.append(to);
			rest = match + len;
		}
		if (sb == null)
			return text;
		sb.append(text.substring(rest));
		return sb.toString();
	}

	static String baseName(String fileName)
	{
		String result = replaceAll(fileName, "%20", " ");
		int dot = result.indexOf('.');
		// A dot at index 0 is kept. Example: "my%20file#.txt" gives "my file".
		if (dot > 0)
		{
			if (result.charAt(dot - 1) == '#')
				--dot; // drop a '#' right before the dot as well
			result = result.substring(0, dot);
		}
		return result;
	}

	static String zeroPad(int n, int digits)
	{
		String base = Integer.toString(n);
		int pad = digits - base.length();
		if (pad <= 0)
			return base;
		// The padding comes from five zeros, so digits may exceed the length by at most five.
		// Example: (7,3) gives "007".
		return "00000".substring(0, pad) + base;
	}

	/**
	 * Any field error returns the static FileConstants.emptyVector, which callers must not modify.
	 * Fields of kinds 4-6 call applyRule on this record, so the rule field must come before them.
	 */
	static Vector parseRecord(String line, String sepChars, byte[] fieldKinds, int capacity)
	{
		Vector result = new Vector(capacity < 0 ? 10 : capacity);
		Object rec = null;
		if (fieldKinds == null)
			fieldKinds = FileConstants.emptyBytes;
		int kindCount = fieldKinds.length;
		int sepCount = sepChars.length();
		int length = line.length();
		byte lastKind = 0;
		String[] sepSet = null;
		String err = "";
		// With one character, sepChars is searched as a whole. With more, any single character
		// splits fields.
		if (sepCount > 1)
		{
			sepSet = new String[sepCount];
			for (int i = 0; i < sepCount; i++)
				sepSet[i] = sepChars.substring(i, i + 1);
		}
		int at = 0;
		int sep;
		for (int index = 0; index < length; index = sep + 1)
		{
			sep = sepSet == null ? line.indexOf(sepChars, index) : indexOfAny(line, sepSet, index);
			if (sep < 0)
				sep = length;
			// Empty fields add nothing but still advance `at`, so types keep their column
			// positions.
			if (index != sep)
			{
				String s = line.substring(index, sep).trim();
				// Columns past fieldKinds reuse the last kind.
				if (at < kindCount)
					lastKind = fieldKinds[at];
				switch (lastKind)
				{
				case 0:
					rec = s;
					break;
				case 1:
					if (FileConstants.scheduleDayList.indexOf(s) >= 0 || s.endsWith("2"))
						rec = s;
					else
						err = "expect weekday";
					break;
				case 3:
					try
					{
						rec = Integer.valueOf(s);
					}
					catch (NumberFormatException nf)
					{
						err = "expect integer";
					}
					break;
				case 4:
				case 5:
				case 6:
					int offset = lastKind == 6 ? -1 : 0;
					Calendar cal = Calendar.getInstance();
					// "-N" means N days before today. "-" and "-0" mean today.
					if (s.startsWith("-"))
					{
						if (s.length() != 1 && !s.equals("-0"))
						{
							try
							{
								int param = Integer.parseInt(s);
								addToField(cal, Calendar.DAY_OF_MONTH, param);
								if (lastKind == 5)
									offset = 1;
							}
							catch (IllegalArgumentException e)
							{
								err = "expect date";
								break;
							}
						}
					}
					else
						try
						{
							Date from = Defaults.dateFormat.parse(s);
							cal.setTime(from);
						}
						catch (NumberFormatException nf)
						{
							err = "expect date";
							break;
						}
					cal.set(Calendar.HOUR_OF_DAY, 0); // compare dates only, so zero the time
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					if (offset != 0)
					{
						// Kind 5 moves forward only after an offset. Kind 6 always moves back.
						applyRule(cal, offset, false, result, fieldKinds[0] == 1 ? 0 : 1);
					}
					rec = cal;
					break;
				case 7:
					if (s.length() > 0)
						rec = new Character(s.charAt(0));
					else
						err = "expect character";
					break;
				default:
					err = "expect object";
					break;
				}
				if (err.length() > 0)
					return FileConstants.emptyVector;
				result.addElement(rec);
			}
			++at;
		}
		return result;
	}

	static String dimensionText(int x, int y)
	{
		return Integer.toString(x) + " x " + y;
	}
}
