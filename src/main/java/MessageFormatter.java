/*
 * Fills {index,type,style} placeholders in a pattern from an argument array, a small subset of
 * java.text.MessageFormat syntax. A date argument goes through DateFormatter with the style as its
 * pattern, a zero-led number style pads to its width, and any other argument is inserted with
 * toString.
 */
import java.util.Date;
import java.util.Vector;

class MessageFormatter {
private String pattern;
private static final byte[] delimiterFlags = {3,0};

MessageFormatter(String pattern) {
	this.pattern = pattern;
}

// Process pattern, but support only numeric and date format types.

String format(Object[] args) {
	int patternLength = pattern.length();
	int argCount = args.length;
	StringBuffer buffer = TextUtil.sharedBuffer();

	for (int pos = 0; pos < patternLength;) {
		int open = pattern.indexOf('{',pos);
		if (open >= 0) {
			if (pos < open) {
				// Literal text has each doubled quote turned into one; a single quote is kept as
				// it is.
				buffer.append(TextUtil.replaceAll(pattern.substring(pos,open),"''","'"));
			}
			int nameStart = open + 1;
			int close = pattern.indexOf('}',nameStart);
			if (close < 0) {
				throw new IllegalArgumentException("MessageFormat: "+pattern);
			}
			Vector parts = TextUtil.parseRecord(pattern.substring(nameStart,close),",",delimiterFlags,3);
			int partCount;
			int index;
			if ((partCount = parts.size()) == 0 || (index = TextUtil.intAt(parts,0)) >= argCount) {
				throw new IllegalArgumentException("MessageFormat: "+pattern);
			}
			Object arg = args[index];
			String type = partCount > 1 ? TextUtil.stringAt(parts,1) : "";
			String style = partCount > 2 ? TextUtil.stringAt(parts,2) : "";
			String text;
			if (type.equals("date")) {
				text = new DateFormatter(style).format((Date)arg);
			} else {
				text = arg.toString();
				// pad numbers with leading zeros to the width of the style
				if (type.equals("number") && style.startsWith("0")) {
					// Style "000" with argument 7 gives text "7" and padding 2, so "00" goes first
					// and yields "007"; text longer than the style gets no padding.
					int padding = style.length() - text.length();
					if (padding > 0) {
						buffer.append(style.substring(0,padding));
					}
				}
			}
			buffer.append(text);
			pos = close + 1;
		} else {
			// With no '{' left, the rest of the pattern is literal text and ends the loop.
			buffer.append(TextUtil.replaceAll(pattern.substring(pos),"''","'"));
			break;
		}
	}
	return buffer.toString();
}
}
