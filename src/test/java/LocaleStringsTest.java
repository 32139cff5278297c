import java.io.DataInputStream;
import java.io.FileInputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LocaleStringsTest {
	@Test
	public void readsTheBuiltEnglishTable() throws Exception {
		DataInputStream in = new DataInputStream(new FileInputStream("target/classes/en.loc"));
		LocaleStrings.readStrings(in);
		in.close();
		assertEquals("Settings", LocaleStrings.getString(289));
		assertEquals("en", LocaleStrings.languageCode);
		assertEquals('\u2030', LocaleStrings.permilleSign);
	}
}
