/*
 * Build step: writes a locale table (index=text lines) as the binary .loc file that
 * LocaleStrings.readStrings reads. Run as: java WriteLocale.java <source.txt> <target.loc> <code> <name>
 */
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.TreeMap;

public class WriteLocale {
	public static void main(String[] args) throws Exception {
		TreeMap<Integer, String> table = new TreeMap<Integer, String>();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]), "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			int eq = line.indexOf('=');
			if (line.startsWith("#") || eq < 0) {
				continue;
			}
			table.put(Integer.valueOf(line.substring(0, eq).trim()), line.substring(eq + 1).replace("\\n", "\n"));
		}
		in.close();
		new File(args[1]).getParentFile().mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(args[1]));
		int count = table.lastKey().intValue() + 1;
		out.writeInt(count);
		for (int i = 0; i < count; i++) {
			String text = table.get(Integer.valueOf(i));
			out.writeUTF(text == null ? "" : text);
		}
		out.writeInt(0); // no key/value pairs
		out.writeInt(0); // no string groups
		out.writeUTF(args[2]);
		out.writeUTF(args[3]);
		for (char c : new char[] { '-', '0', '.', '.', ',', '%', '\u2030' }) {
			out.writeChar(c);
		}
		out.writeUTF("\u221e");
		out.writeUTF("");
		out.close();
	}
}
