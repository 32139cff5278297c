/**
 * Right-to-left text checks for the focus row.
 */
public final class BidiUtil {

	/** True when the device locale is Hebrew. */
	public static boolean isHebrewLocale() {
		String locale = FringMidlet.getSystemLocale();
		return locale != null && (locale.startsWith("he") || locale.startsWith("iw"));
	}

	/** True when the text holds a Hebrew or Arabic letter. */
	public static boolean isRightToLeft(char[] text) {
		for (int i = 0; i < text.length; i++) {
			if (text[i] >= 0x0590 && text[i] <= 0x06FF) {
				return true;
			}
		}
		return false;
	}
}
