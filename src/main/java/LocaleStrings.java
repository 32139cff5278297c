/*
 * Loads one binary string table for the device locale and exposes it through static fields.
 * getString loads it lazily on first use through loadLocale, which picks a .loc resource from the
 * microedition.locale property and passes it to readStrings. loadResource lets a caller load a
 * named resource instead. readStrings reads, in order, an indexed string list, key/value pairs,
 * string groups, the language code and name, number-format characters and optional locale names,
 * replacing the statics as it goes. The number-format defaults below hold until a table has been
 * read.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LocaleStrings {
   private static short[][] stringIndex;
   private static String[][] stringGroups;
   private static String[] strings;
   /**
    * Parallel to values: keys[i] pairs with values[i].
    */
   private static String[] keys;
   private static String[] values;
   private static boolean loaded = false;
   /**
    * Set when no resource was found or reading threw. loaded then stays false, so the next
    * getString tries the whole load again.
    */
   private static boolean failed = false;
   public static String localeName = null;
   public static String localeRegion = null;
   public static String localeVariant = null;
   public static String localeDisplay = null;
   public static String infinitySign = "\u221e";
   public static char permilleSign = '‰';
   public static char percentSign = '%';
   public static char groupSeparator = ',';
   public static char decimalSeparator = '.';
   public static char monetarySeparator = '.';
   public static char zeroDigit = '0';
   public static char minusSign = '-';
   public static String languageName = "English";
   public static String languageCode = "en";


   private static void loadLocale() {
      try {
         InputStream stream = null;
         String locale = System.getProperty("microedition.locale");
         if(locale != null) {
            String path = "/" + locale + ".loc";
            // Looks the resource up as an absolute path through the String class. For "de", the
            // length check below skips the language fallback and goes straight to "/en.loc".
            stream = path.getClass().getResourceAsStream(path);
            // Fall back to the language part of the locale, e.g. "en" for "en-US".
            if(stream == null && locale.length() > 2) {
               String languagePath = "/" + locale.substring(0, 2) + ".loc";
               stream = languagePath.getClass().getResourceAsStream(languagePath);
            }
         }

         if(stream == null) {
            locale = "/en.loc";
            stream = locale.getClass().getResourceAsStream(locale);
         }

         // readStrings also sets both flags on success. Setting them again here keeps the state
         // consistent.
         if(stream != null) {
            try {
               readStrings(new DataInputStream(stream));
            } finally {
               stream.close();
            }
            loaded = true;
            failed = false;
         } else {
            failed = true;
         }
      } catch (Exception e) {
         failed = true;
      }

   }

   /**
    * Returns "" while loading fails. Once loaded, an index outside the string list throws
    * ArrayIndexOutOfBoundsException.
    */
   public static final String getString(int index) {
      if(!loaded) {
         loadLocale();
         if(failed) {
            return "";
         }
      }

      return strings[index];
   }

   /**
    * Throws IOException when the resource is absent. A successful read also marks the table
    * loaded, so a later getString will not replace it with the locale file.
    */
   public static void loadResource(String path) throws IOException {
      InputStream stream = path.getClass().getResourceAsStream(path);
      if(stream == null) {
         throw new IOException();
      } else {
         try {
            readStrings(new DataInputStream(stream));
         } finally {
            stream.close();
         }
      }
   }

   /**
    * Every string uses DataInput's length-prefixed modified UTF-8. Each static is replaced as soon
    * as its section is read, so an error partway through leaves the earlier sections from the new
    * data and the later ones from before.
    */
   public static void readStrings(DataInput input) throws IOException {
      try {
         int count = input.readInt();
         String[] stringList = new String[count];

         for(int i = 0; i < count; ++i) {
            stringList[i] = input.readUTF();
         }

         strings = stringList;
         count = input.readInt();
         String[] keyList = new String[count];
         String[] valueList = new String[count];

         for(int i = 0; i < count; ++i) {
            keyList[i] = input.readUTF();
            valueList[i] = input.readUTF();
         }

         keys = keyList;
         values = valueList;
         int groupCount = input.readInt();
         String[][] groups = new String[groupCount][];
         short[][] indexTable = new short[groupCount][];

         String[] group;
         for(int groupIndex = 0; groupIndex < groupCount; ++groupIndex) {
            // A group's size is one unsigned byte, so 0 to 255. Each group of n strings is
            // followed by n-1 index bytes. A size of 0 makes that array length negative, and the
            // resulting exception surfaces as IOException.
            count = input.readUnsignedByte();
            group = new String[count];

            int j;
            for(j = 0; j < count; ++j) {
               group[j] = input.readUTF();
            }

            short[] indices = new short[count - 1];

            for(j = 0; j < count - 1; ++j) {
               indices[j] = (short)input.readUnsignedByte();
            }

            groups[groupIndex] = group;
            indexTable[groupIndex] = indices;
         }

         stringIndex = indexTable;
         stringGroups = groups;
         languageCode = input.readUTF();
         languageName = input.readUTF();
         // Each readChar consumes two bytes, in the fixed order below.
         minusSign = input.readChar();
         zeroDigit = input.readChar();
         monetarySeparator = input.readChar();
         decimalSeparator = input.readChar();
         groupSeparator = input.readChar();
         percentSign = input.readChar();
         permilleSign = input.readChar();
         infinitySign = input.readUTF();
         String display = input.readUTF();
         // An empty display string means the stream holds no variant, region or name strings, and
         // all four locale fields are cleared.
         if(display.length() > 0) {
            localeDisplay = display;
            localeVariant = input.readUTF();
            localeRegion = input.readUTF();
            localeName = input.readUTF();
         } else {
            localeDisplay = null;
            localeVariant = null;
            localeRegion = null;
            localeName = null;
         }

         loaded = true;
         failed = false;
      } catch (IOException e) {
         throw e;
      } catch (Exception e) {
         // Turns any non-IO failure, such as a negative count, into IOException so callers handle
         // one type.
         throw new IOException(e.toString());
      }
   }
}
