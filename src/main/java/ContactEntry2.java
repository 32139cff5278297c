/*
 * Holds one contact's details and, when built, fills firstName and lastName from the text that a
 * shared Session opened on "phoneNumbers" returns for the contact's name.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

public class ContactEntry2 {

    public CommandList items = new CommandList();
    public String name;
    public String displayName;
    public String number;
    public String firstName;
    public String lastName;
    public String accountId;
    public String category;
    public Image icon;
    public String alias;
    public Vector lines;
    public Vector groups;
    long lastUpdate = -1;
    public int index = -1;
    public int sortIndex = -1;
    public int flags = 0;
    /**
     * Created on first use and shared by all entries; it stays null when opening throws
     * RecordStoreException, so the next construction tries again and the name fields stay unset.
     */
    private static Session phoneStore = null;

    public ContactEntry2(String name) {
        this.name = name;
        Session store = getPhoneStore();
        String str = store == null ? null : store.lookup(name);
        int firstSpaceAt = 0;

        if (str != null) {
            // "Ann Lee" gives firstName "Ann" and lastName " Lee", with the space kept; text with
            // no space leaves firstName null and, unless it is one character long, becomes
            // lastName whole.
            firstSpaceAt = str.indexOf(" ");
            if (firstSpaceAt > 0) {
                firstName = str.substring(0, firstSpaceAt);
            }

            if (firstSpaceAt == -1) {
                firstSpaceAt = 0;
            }

            if (firstSpaceAt + 1 != str.length()) {
                lastName = str.substring(firstSpaceAt);
            }

        }
    }

    private static Session getPhoneStore() {
        if (phoneStore == null) {
            try {
                phoneStore = new Session("phoneNumbers");
            } catch (RecordStoreException exc) {
            }
        }
        return phoneStore;
    }

    public String getName() {
        // When number's first byte is 9, the name is cut at the first "_@&@_" marker; number must
        // be non-empty and that marker present.
        if (number.getBytes()[0] != 9) {
            return name;
        } else {
            int index = name.indexOf("_@&@_");
            return name.substring(0, index);
        }
    }

    public void touch
            () {
        lastUpdate = System.currentTimeMillis();
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void updateIcon() {
        if (category.endsWith("_CHAT")) {
            category = category.substring(0, category.length() - "_CHAT".length());
            icon = category != null ? ImageResources.getIcon(category) : null;
        }

    }

}
