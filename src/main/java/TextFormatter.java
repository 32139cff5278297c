import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Fits and wraps text to a width in pixels.
 */
public final class TextFormatter {
	private static final String ELLIPSIS = "..";

	/** Fits a title to the screen width in the given font. */
	public static String format(String text, Font font) {
		return fit(text, FringMidlet.getScreenWidth(), font);
	}

	/** The icon key of a service in the given locale; icon names are upper case. */
	public static String format(String key, String locale) {
		return key.toUpperCase();
	}

	/** Fits the text to the width in the default font, cutting it with "..". */
	public static String fitToWidth(String text, int width) {
		return fit(text, width, FringMidlet.getNormalFont());
	}

	/** The text wrapped to the screen width, its lines joined by line breaks. */
	public static String wrap(String text, Font font) {
		Vector lines = wrapText(text, null, FringMidlet.getScreenWidth(), null, font);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.size(); i++) {
			joined.append(i > 0 ? "\n" : "").append(lines.elementAt(i));
		}
		return joined.toString();
	}

	/**
	 * Wraps the text into lines no wider than width, breaking at spaces where it can and at line
	 * breaks always. The type and name are already part of the text and are not added.
	 */
	public static Vector wrapText(String text, String type, int width, String name, Font font) {
		Font f = font != null ? font : FringMidlet.getNormalFont();
		Vector lines = new Vector();
		int start = 0;
		while (text != null && start < text.length()) {
			int end = start;
			int lastSpace = -1;
			while (end < text.length() && text.charAt(end) != '\n'
					&& f.substringWidth(text, start, end - start + 1) <= width) {
				if (text.charAt(end) == ' ') {
					lastSpace = end;
				}
				end++;
			}
			if (end < text.length() && text.charAt(end) != '\n' && lastSpace > start) {
				end = lastSpace;
			} else if (end == start && text.charAt(end) != '\n') {
				end++;
			}
			lines.addElement(text.substring(start, end));
			start = end < text.length() && (text.charAt(end) == '\n' || text.charAt(end) == ' ') ? end + 1 : end;
		}
		return lines;
	}

	/**
	 * Adds the lines to the target in their order: after its elements, or with flag false before
	 * them, as a page's lines stored last line first are read back.
	 */
	public static void appendLines(Vector lines, Vector target, boolean flag) {
		for (int i = 0; i < lines.size(); i++) {
			if (flag) {
				target.addElement(lines.elementAt(i));
			} else {
				target.insertElementAt(lines.elementAt(i), i);
			}
		}
	}

	private static String fit(String text, int width, Font font) {
		if (text == null || font.stringWidth(text) <= width) {
			return text;
		}
		String cut = text;
		while (cut.length() > 0 && font.stringWidth(cut + ELLIPSIS) > width) {
			cut = cut.substring(0, cut.length() - 1);
		}
		return cut + ELLIPSIS;
	}
}
