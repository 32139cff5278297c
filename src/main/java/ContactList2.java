/*
 * Shows contacts as a scrolling list of text lines and keeps them ordered. contacts holds every
 * entry in five category blocks, each sorted by display name and sized by its counter, followed by
 * entries in no block; visibleContacts is either the same Vector, when no filter applies, or a
 * filtered copy with its own block counters. addOrUpdateContact picks a block range from the
 * counters, inserts with insertSorted and then moves the viewport; removeContact undoes the
 * counters; filter rebuilds the copy. layoutItem draws rows from topIndex, and key handling moves
 * the focus and calls notifySelectionChanged to refresh the chat screen's commands.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

public final class ContactList2 extends ContentWindow {
    private UiManager client = null;
    private TabbedForm screen = null;
    private Vector contacts = null;
    /**
     * Compared by identity with contacts throughout: when both are the same object, no filter is
     * active and no separate insert or removal is done on it.
     */
    private Vector visibleContacts = null;
    private Font normalFont = null;
    private Font selectedFont = null;
    private int itemPadding = 2;
    /**
     * topIndex and bottomIndex are the first and last rows of the page within visibleContacts;
     * scrollOffset shifts which entries layoutItem draws without moving topIndex.
     */
    private int topIndex = 0;
    private int bottomIndex = 1;
    private int scrollOffset = 0;
    /**
     * Block sizes in contacts, each with a visible counterpart for the filtered copy; a block
     * starts where the sum of the earlier counters ends, and entries in no block follow all five.
     */
    private int aCount = 0, visibleACount = 0;
    private int bCount = 0, visibleBCount = 0;
    private int cCount = 0, visibleCCount = 0;
    private int dCount = 0, visibleDCount = 0;
    private int pstnCount = 0, visiblePstnCount = 0;
    private TextField searchField = null;
    private int selectedIndex = 0;
    private boolean needsInit = true;
    /**
     * Stays true until the first up or down key; until then adjustViewport keeps the page at the
     * top.
     */
    private boolean simpleMode = true;
    public boolean refreshNeeded;

    public ContactList2(TextField searchField, TabbedForm screen) {
        super(screen);
        resetCounters();
        this.searchField = searchField;
        this.client = FringMidlet.getUiManager();
        this.contacts = new Vector();
        this.visibleContacts = this.contacts;
        this.screen = screen;

        normalFont = FringMidlet.getNormalFont();
        selectedFont = FringMidlet.getBoldFont();

        // These replace the fonts just read, so normal and selected rows both use the default
        // font.
        normalFont = Font.getDefaultFont();
        selectedFont = Font.getDefaultFont();
    }

    private void resetCounters() {
        topIndex = 0;
        bottomIndex = 1;
        scrollOffset = 0;
        aCount = 0;
        visibleACount = 0;
        bCount = 0;
        visibleBCount = 0;
        cCount = 0;
        visibleCCount = 0;
        dCount = 0;
        visibleDCount = 0;
        pstnCount = 0;
        visiblePstnCount = 0;
        selectedIndex = 0;
        needsInit = true;
        simpleMode = true;
    }

    public void refresh() {
        repaint();
    }

    private int getItemHeight() {
        return FringMidlet.getSmallFont().getHeight() + itemPadding;
    }

    public int getContentHeight() {
        int itemHeight = FringMidlet.getScreenWidth() - (FringMidlet.getTitleFontHeight() + 4);
        if (screen.hasTabs()) {
            itemHeight += FringMidlet.getTabBarHeight();
        }
        return itemHeight;
    }

    public int getContentWidth() {
        return FringMidlet.getScreenWidth() - 10;
    }

    public int getBackgroundColor() {
        return -1;
    }

    public int getForegroundColor() {
        try {
            return client.getForegroundColor();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
    * Find a name in the list.
    * @param name The name to search for
    * @return The matching entry or null if no match
    */
    public ContactEntry2 findContact(String name) {
        // Matches by prefix, ignoring case, and returns the first hit in contacts, not in the
        // filtered copy; a whole-name match wins over an earlier prefix hit. An empty name
        // matches the first entry.
        ContactEntry2 found = null;
        for (int i = 0; i < contacts.size(); i++) {
            ContactEntry2 contact = (ContactEntry2) contacts.elementAt(i);
            if (contact.name.toLowerCase().startsWith(name.toLowerCase())) {
                if (contact.name.length() == name.length()) {
                    return contact;
                }
                if (found == null) {
                    found = contact;
                }
            }
        }
        return found;
    }

    /**
    * Remove a name from the list.
    */
    public synchronized ContactEntry2 removeContact(String name,
            boolean refresh) {
        // Removes only the entry that findContact gives. The filtered copy, the block counters and
        // the viewport are kept in step with contacts.
        ContactEntry2 found = findContact(name);
        for (int i = 0; i < contacts.size(); i++) {
            ContactEntry2 contact = (ContactEntry2) contacts.elementAt(i);
            if (contact == found) {
                // The position is taken before removal, because when no filter is active removing
                // from contacts removes the entry from visibleContacts as well.
                int visibleIndex = visibleContacts.indexOf(contact);
                contacts.removeElementAt(i);
                // Counters follow the removed entry's category; an entry in no block changes none.
                if (isNativeGroup(contact.category)) {
                    aCount--;
                } else if (isSipGroup(contact.category)) {
                    bCount--;
                } else if (isGsmGroup(contact.category)) {
                    cCount--;
                } else if (isOtherGroup(contact.category)) {
                    dCount--;
                } else if (isPstnGroup(contact.category)) {
                    pstnCount--;
                }
                if (visibleIndex != -1) {
                    if (visibleContacts != contacts) {
                        visibleContacts.removeElementAt(visibleIndex);
                    }
                    if (isNativeGroup(contact.category)) {
                        visibleACount--;
                    } else if (isSipGroup(contact.category)) {
                        visibleBCount--;
                    } else if (isGsmGroup(contact.category)) {
                        visibleCCount--;
                    } else if (isOtherGroup(contact.category)) {
                        visibleDCount--;
                    } else if (isPstnGroup(contact.category)) {
                        visiblePstnCount--;
                    }
                    // A row removed at or above the top moves the page up by one, so the rows
                    // below it stay on screen.
                    if (visibleIndex <= topIndex && topIndex != 0) {
                        setTopIndex(topIndex - 1, false);
                    }
                    // When the removed row lay between the top and the focus row, or the visible
                    // list's size equals the focus row, scrollStep(false) is called while the
                    // contacts tab is shown.
                    if (((visibleIndex < (topIndex + getFocusRow() + 1) && visibleIndex >= topIndex) && getFocusRow() > 0) || visibleContacts.size() == getFocusRow()) {
                        if (client.getChatScreen().isContactsTab()) {
                            scrollStep(false);
                        }
                    }
                    // Repaints only when asked and the removed row was on the page.
                    if (refresh && visibleIndex >= topIndex && visibleIndex <= bottomIndex) {
                        setTopIndex(topIndex, false);
                        repaint();
                        notifySelection();
                    }
                }
                return contact;
            }
        }
        return null;
    }

    /**
    * Remove a group of names from the list.
    */
    void removeContactsByGroup(String group, AppCanvas list) {
        for (int i = 0; i < contacts.size(); i++) {
            ContactEntry2 contact = (ContactEntry2) contacts.elementAt(i);
            if (group.equals(contact.category)) {
                int acindex = list.indexOfTab(contact.name);
                if (acindex != -1) {
                    list.hideTab(acindex);
                }
                // i steps back because the removal shifts later entries down by one; the matching
                // tab is hidden first.
                removeContact(contact.name, false);
                i--;
            }
        }
        notifySelection();
        repaint();
    }

    /**
     * When no filter is active both calls empty the same Vector; a filtered copy is emptied but
     * stays a separate object until the next filter.
     */
    void clearContacts() {
        contacts.removeAllElements();
        visibleContacts.removeAllElements();
        resetCounters();
    }

    /**
    * Remove the entries with the given name from the list.
    */
    void removeContactsByName(String name, AppCanvas list) {
        // Matches the exact name; removeContact is passed false, so selection and paint are
        // refreshed once at the end rather than per removal.
        for (int i = 0; i < contacts.size(); i++) {
            ContactEntry2 contact = (ContactEntry2) contacts.elementAt(i);
            if (name.equals(contact.name)) {
                int acindex = list.indexOfTab(contact.name);
                if (acindex != -1) {
                    list.hideTab(acindex);
                }
                removeContact(contact.name, false);
                i--;
            }
        }
        notifySelection();
        repaint();
    }

    public ContactEntry2 getContactAt(int index) {
        ContactEntry2 entry = null;
        try {
            // index counts from topIndex; a position outside visibleContacts is logged and gives
            // null.
            entry = (ContactEntry2) visibleContacts.elementAt(topIndex + index);
        } catch (Exception ex) {
            System.out.println("ContactList.getUserInfo: Exception while getting userinfo " + ex);
        }

        return entry;
    }

    public ContactEntry2 getSelectedContact() {
        if (visibleContacts.isEmpty()) {
            return null;
        }
        ContactEntry2 entry = null;
        // On the contacts tab the focus row picks the entry, on other tabs selectedIndex, both
        // counted from topIndex.
        if (screen.isContactsTab()) {
            entry = (ContactEntry2) visibleContacts.elementAt(topIndex + getFocusRow());

        } else {
            entry = (ContactEntry2) visibleContacts.elementAt(topIndex + selectedIndex);

        }

        return entry;
    }

    public void notifySelection() {
        ContactEntry2 entry = getSelectedContact();
        if (entry == null) {
            return;
        }
        // The first byte of number, which holds the presence value, goes to the chat screen;
        // number must be non-empty.
        client.getChatScreen().updateBrowsingCommands(true, entry.number.getBytes()[0]);
    }

    public void notifySelectionChanged() {
        ContactEntry2 entry = getSelectedContact();
        if (entry != null) {
            client.getChatScreen().updateBrowsingCommands(true, entry.number.getBytes()[0]);
        } else {
            // -1 tells the chat screen that nothing is selected.
            client.getChatScreen().updateBrowsingCommands(true, -1);
        }
    }

    private void setTopIndex(int index, boolean paint) {
        int previousTop = topIndex;
        topIndex = index;
        // bottomIndex is the last row of a full page, or the last entry when the page would run
        // past the end; in that case topIndex is pulled back so the page ends at the last entry.
        // With 10 entries and 4 lines, top 8 gives bottom 9 and top 6, top 2 gives bottom 5; an
        // empty list gives bottom -1 and top 0.
        bottomIndex = (((topIndex + getLineCount()) < visibleContacts.size()) ? (topIndex + getLineCount() - 1) : (visibleContacts.size() - 1));
        if (bottomIndex == visibleContacts.size() - 1) {
            topIndex = ((bottomIndex - getLineCount() + 1) < 0) ? 0 : (bottomIndex - getLineCount() + 1);
            int diff = previousTop - topIndex;
            if (diff > 0) {
            }
        }

        if (paint) {
            repaint();
        }
    }

    synchronized boolean addOrUpdateContact(String name, String displayName,
            String group, String managedId, String presence, boolean refresh, Vector commands, int lastCommand, int subFlags, Image profPic) {
        try {
            // On the first add while offline, a contact built from localized string 158 and the
            // userID property is added through the client and the offline flag is cleared.
            if (needsInit && this.client.getOffline()) {
                String userId = FringMidlet.getApplicationProperty("userID");
                String text = LocaleStrings.getString(158);
                this.client.getClient().addContact(text, userId, "");
                this.client.setOffline(false);
            }
            // One fixed display name is swapped for localized string 24, and one fixed name takes
            // its presence from a constant.
            if (displayName.equals("fring test call")) {
                displayName = LocaleStrings.getString(24);
            }

            if (name.equals("fring_twitter")) {
                presence = new String(Constants.twitterCode);
            }

            boolean updated = false;
            ContactEntry2 contact = findContact(name);
            // A longer name that this one begins belongs to another contact.
            if (contact != null && contact.name.length() != name.length()) {
                contact = null;
            }
            // One group name is mapped to another before any comparison, so entries arriving with
            // the first are filed under the second.
            if (group != null && group.equals("GSM_CALL")) {
                group = "FRING_CALL";
            }
            if (contact != null) {
                // Entries whose name holds the "_@&@_" marker are never changed here.
                if (contact.name.indexOf("_@&@_") != -1) {
                    return false;
                }
                // A change within the same block updates in place, and counts as done only if the
                // display name is unchanged ignoring case; otherwise the entry is removed and
                // inserted again below, since its block or sort key changed.
                if (updateContactGroup(contact, group, managedId)) {
                    if (contact.displayName.toLowerCase().equals(displayName.toLowerCase())) {
                        updated = true;
                    }
                }
                if (!updated) {
                    removeContact(name, refresh);
                    contact.displayName = displayName;
                }

            } else {
                // A new entry gets empty line and group vectors; its name fields come from the
                // phone store.
                System.gc();
                contact = new ContactEntry2(name);
                contact.displayName = displayName;
                contact.lines = new Vector();
                contact.groups = new Vector();
            }

            if (updated) {
                // An in-place update repaints and returns true only when the entry passes the
                // filter and sits on the current page of visibleContacts.
                if (matchesFilter(contact, searchField.getString().toLowerCase())) {
                    if (visibleContacts.indexOf(contact) >= topIndex && visibleContacts.indexOf(contact) <= bottomIndex) {
                        repaint();
                        return true;
                    }
                    return false;
                }
                return false;
            }
            contact.number = presence;
            contact.category = group;
            contact.accountId = managedId;

            if (profPic != null) {
                contact.icon = profPic;
            } else {
                contact.icon = group != null ? ImageResources.getIcon(group) : null;
            }
            if (commands != null) {
                Enumeration e = null;
                // Commands 1 and 2 add every record with sub-flags 0, command 3 passes subFlags,
                // and any other value adds nothing; an entry being re-added keeps the commands it
                // already had.
                switch (lastCommand) {
                    case 1:
                        e = commands.elements();
                        while (e.hasMoreElements()) {
                            ChannelRecord rec = (ChannelRecord) e.nextElement();
                            contact.items.addCommand(rec, lastCommand, 0);
                        }
                        break;
                    case 2:
                        e = commands.elements();
                        while (e.hasMoreElements()) {
                            ChannelRecord rec = (ChannelRecord) e.nextElement();
                            contact.items.addCommand(rec, lastCommand, 0);
                        }
                        break;
                    case 3:
                        e = commands.elements();
                        while (e.hasMoreElements()) {
                            ChannelRecord rec = (ChannelRecord) e.nextElement();
                            contact.items.addCommand(rec, lastCommand, subFlags);
                        }
                        break;
                }
            }

            boolean visible = matchesFilter(contact, searchField.getString().toLowerCase());
            // Inserted into visibleContacts separately only when a filtered copy exists and the
            // entry matches; without a filter the insert into contacts already shows it.
            visible = (visible && visibleContacts != contacts);

            int startIndex = 0;
            int vstartIndex = 0;
            int endIndex = 0;
            int vendIndex = 0;
            // Each block's range in contacts comes from the counters: with aCount 3, bCount 2 and
            // cCount 4, a GSM entry is inserted at a position from 5 to 9 and cCount becomes 5.
            // Entries in no block go between the end of the five blocks and the end of the list
            // and raise no counter.
            if (isNativeGroup(contact.category)) {
                startIndex = 0;
                endIndex = aCount;
                aCount++;
                if (visible) {
                    vstartIndex = 0;
                    vendIndex = visibleACount;
                    visibleACount++;
                }
            } else if (isSipGroup(contact.category)) {
                startIndex = aCount;
                endIndex = aCount + bCount;
                bCount++;
                if (visible) {
                    vstartIndex = visibleACount;
                    vendIndex = visibleACount + visibleBCount;
                    visibleBCount++;
                }
            } else if (isGsmGroup(contact.category)) {
                startIndex = aCount + bCount;
                endIndex = aCount + bCount + cCount;
                cCount++;
                if (visible) {
                    vstartIndex = visibleACount + visibleBCount;
                    vendIndex = visibleACount + visibleBCount + visibleCCount;
                    visibleCCount++;
                }
            } else if (isOtherGroup(contact.category)) {
                startIndex = aCount + bCount + cCount;
                endIndex = aCount + bCount + cCount + dCount;
                dCount++;
                if (visible) {
                    vstartIndex = visibleACount + visibleBCount + visibleCCount;
                    vendIndex = visibleACount + visibleBCount + visibleCCount + visibleDCount;
                    visibleDCount++;
                }
            } else if (isPstnGroup(contact.category)) {
                startIndex = aCount + bCount + cCount + dCount;
                endIndex = aCount + bCount + cCount + dCount + pstnCount;
                pstnCount++;
                if (visible) {
                    vstartIndex = visibleACount + visibleBCount + visibleCCount + visibleDCount;
                    vendIndex = visibleACount + visibleBCount + visibleCCount + visibleDCount + visiblePstnCount;
                    visiblePstnCount++;
                }
            } else {
                startIndex = aCount + bCount + cCount + dCount + pstnCount;
                endIndex = contacts.size();
                if (visible) {
                    vstartIndex = visibleACount + visibleBCount + visibleCCount + visibleDCount + visiblePstnCount;
                    vendIndex = visibleContacts.size();
                }
            }

            // index 0 is kept for the test call entry
            if (!contact.name.equals("fring-test-call") && startIndex == 0) {
                startIndex++;
            }

            // newIndex is the row in visibleContacts, which equals the contacts position when no
            // filter is active.
            int newIndex = insertSorted(contacts, contact, startIndex, endIndex);
            if (visible) {
                newIndex = insertSorted(visibleContacts, contact, vstartIndex, vendIndex);
            }
            // Returns true only if adjustViewport repainted with the new row on screen.
            visible = adjustViewport(newIndex, refresh);
            if (needsInit) {
                notifySelectionChanged();
                needsInit = false;
            }
            return visible;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Keeps the page steady after an insert at newIndex and reports whether the new row was
     * repainted on screen. In simple mode the page stays at the top. Otherwise a page that already
     * reaches the end moves up one, and a new row at or above the focus row position moves the
     * page down one while rows remain below.
     */
    private boolean adjustViewport(int newIndex, boolean refresh) {

        if (simpleMode) {
            setTopIndex(0, false);
            if (newIndex >= topIndex && newIndex <= bottomIndex) {
                if (refresh) {
                    repaint();
                    return true;
                }
            }
            return false;
        }

        if ((topIndex + getLineCount()) >= visibleContacts.size()) {
            if (topIndex > 0) {
                topIndex--;
            }
        } else if (newIndex <= (topIndex + getFocusRow()) && newIndex <= bottomIndex) {
            if (bottomIndex + 1 < visibleContacts.size()) {
                topIndex++;
            }
        }

        setTopIndex(topIndex, false);

        // A new row between the top and the focus row also calls scrollStep(true) on tab 0, and
        // repaints when getFocusRow lies within the page bounds.
        if (newIndex <= (topIndex + getFocusRow()) && newIndex >= topIndex && newIndex < bottomIndex) {
            if (client.getChatScreen().getCurrentTab() == 0) {
                scrollStep(true);
            }
            if (getFocusRow() >= topIndex && getFocusRow() <= bottomIndex) {
                if (refresh) {
                    repaint();
                    return true;
                }

            }
        }

        if (newIndex >= topIndex && newIndex <= bottomIndex) {
            if (refresh) {
                repaint();
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false only when the entry moves to another block; the caller must then remove it and
     * insert it again.
     */
    private boolean updateContactGroup(ContactEntry2 contact, String group,
            String managedId) {
        Image profPic = null;
        profPic = group != null ? ImageResources.getIcon(group) : null;
        // Unchanged when the category matches (null-safe), the icon is the same object
        // ImageResources gives for the new group, and account ids are both null or equal.
        if ((contact.category == null ? group == null : contact.category.equals(group)) && (profPic == contact.icon) && ((contact.accountId == null && managedId == null) || (managedId != null && managedId.equals(contact.accountId)))) {
            return true;
        } else if ((isNativeGroup(contact.category) && isNativeGroup(group)) || (isSipGroup(contact.category) && isSipGroup(group)) || (isGsmGroup(contact.category) && isGsmGroup(group)) || (isOtherGroup(contact.category) && isOtherGroup(group)) || (isPstnGroup(contact.category) && isPstnGroup(group))) {
            contact.category = group;
            contact.accountId = managedId;
            contact.icon = profPic;
            return true;
        } else {
            return false;
        }
    }

    private static int insertSorted(Vector contacts,
            ContactEntry2 entry, int startIndex, int endIndex) {
        // Scans the range for the first entry whose lowercased display name sorts after the new
        // one and inserts before it, so equal names keep arrival order; an empty range or no
        // larger name inserts at endIndex. Amy, Bob, Dan in 0..3 with Cat gives index 2.
        int index = endIndex;
        for (int i = startIndex; i < endIndex; i++) {
            ContactEntry2 contact = (ContactEntry2) contacts.elementAt(i);
            if (contact.displayName.toLowerCase().compareTo(entry.displayName.toLowerCase()) > 0) {
                index = i;
                break;
            }
        }
        contacts.insertElementAt(entry, index);

        return index;
    }

    /**
    * Filter the list by the given text
    */
    public void filter(String searchText) {
        scrollToStart();
        visibleACount = 0;
        visibleBCount = 0;
        visibleCCount = 0;
        visibleDCount = 0;
        visiblePstnCount = 0;

        if (searchText.length() == 0) {
            // An empty search shows the full list by sharing the contacts Vector.
            visibleContacts = contacts;
            setTopIndex(0, false);
            repaint();
            notifySelectionChanged();
            return;
        }
        visibleContacts = new Vector();
        // Copies matches in contacts order, which keeps blocks contiguous; each visible counter is
        // the running size less earlier blocks, so 2 native then 3 SIP matches give visibleACount
        // 2 and visibleBCount 3.
        for (int i = 0; i < contacts.size(); i++) {
            ContactEntry2 contact = (ContactEntry2) contacts.elementAt(i);
            if (matchesFilter(contact, searchText)) {
                visibleContacts.addElement(contact);
                if (isNativeGroup(contact.category)) {
                    visibleACount = visibleContacts.size();
                } else if (isSipGroup(contact.category)) {
                    visibleBCount = (visibleContacts.size() - visibleACount);
                } else if (isGsmGroup(contact.category)) {
                    visibleCCount = (visibleContacts.size() - visibleBCount - visibleACount);
                } else if (isOtherGroup(contact.category)) {
                    visibleDCount = (visibleContacts.size() - visibleCCount - visibleBCount - visibleACount);
                } else if (isPstnGroup(contact.category)) {
                    visiblePstnCount = (visibleContacts.size() - visibleCCount - visibleBCount - visibleACount - visibleDCount);
                }
            }
        }

        setTopIndex(0, false);
        repaint();
        notifySelectionChanged();
    }

    private boolean matchesFilter(ContactEntry2 contact, String filter) {
        // Case-insensitive match at the start of the display name or after any space: "ann lee"
        // matches "le" through " le" at index 3. An empty filter matches every entry.
        return contact.displayName.toLowerCase().startsWith(filter.toLowerCase()) || contact.displayName.toLowerCase().indexOf(" " + filter.toLowerCase()) > 0;
    }

    /**
    * Lays out the visible contacts as text lines
    */
    protected synchronized int layoutItem(LineLayout ll, int width, int itemIndex) {
        int availWidth = width;

        int paintWidth = width - FringMidlet.getHorizontalPadding();
        int yPosition = 0;
        try {
            if (visibleContacts.isEmpty()) {
                if (!contacts.isEmpty()) {
                    ll.addTextLine(null, null, "  " + LocaleStrings.getString(32), null, false, true, 0);
                    yPosition += getItemHeight();
                }
                return yPosition;
            }
            if ((bottomIndex - topIndex) + 1 != visibleContacts.size()) {
                setTopIndex(topIndex, false);
            }
            if ((bottomIndex - topIndex) < getLineCount()) {
                setTopIndex(topIndex, false);
            }
            // Lays out getLineCount()+1 rows from topIndex plus scrollOffset; a row past the end
            // becomes a blank placeholder entry.
            for (int i = 0; i <= getLineCount(); i++) {
                int index = 0;
                if (scrollOffset != 0) {
                    index = topIndex + i + scrollOffset;
                } else {
                    index = (topIndex) + i;
                }

                ContactEntry2 contact = null;
                try {
                    contact = (ContactEntry2) visibleContacts.elementAt(index);
                } catch (ArrayIndexOutOfBoundsException exc) {
                    contact = new ContactEntry2("");
                    contact.icon = null;
                    contact.displayName = "";
                }
                Image icon = contact.icon;
                availWidth = width;
                if (contact.icon != null) {
                    // An icon narrows the text width by its width less padding and scrollbar
                    // width, and by one space.
                    availWidth = availWidth - (contact.icon.getWidth() - FringMidlet.getHorizontalPadding() - FringMidlet.getScrollbarWidth());
                    availWidth -= normalFont.stringWidth(" ");
                }
                Font font = (i == (topIndex + getFocusRow())) ? selectedFont : normalFont;

                String name = contact.displayName;
                // Drops one character at a time until the name plus twice the width of ".." fits,
                // then adds ".." to any shortened name.
                while (availWidth <= (font.stringWidth(name) + (font.stringWidth("..") * 2))) {
                    name = name.substring(0, name.length() - 1);
                }

                if (!name.equals(contact.displayName)) {
                    name = name + "..";
                }

                ll.addTextLine(icon, null, name, contact.displayName, true, true, 0);
            }

        } catch (Exception ex) {
            ErrorLog.logError("ContactList:paint: ERROR painting. _topIndex "
                    + topIndex + " _bottomIndex " + bottomIndex + " s. " + visibleContacts.size(), ex);
        }

        // yPosition grows only for the no-match line, so a laid-out list returns 0.
        return yPosition;
    }

    public void onHighlight(int keycode) {
        System.out.println("ContactList: keypressed " + keycode);
        int gameAction = mapGameAction(keycode);
        // With nothing visible, keys only add the search command when search text is present and
        // search is allowed.
        if (visibleContacts.size() == 0) {
            if (searchField.getString() != null && FringMidlet.isSearchAllowed() && searchField.getString().length() > 0) {
                client.getChatScreen().addCommand(AppCanvas.searchCommand);
            }
            return;
        }
        if (getFocusRow() == visibleContacts.size()) {
            scrollToStart();
            notifySelection();
            repaint();
            return;
        }
        switch (gameAction) {
            // Down leaves simple mode; at the last entry it wraps to the top, on the last page row
            // it scrolls the page by one, and elsewhere it calls scrollStep(true).
            case GameCanvas.DOWN:
                simpleMode = false;
                if ((topIndex + getFocusRow() != visibleContacts.size() - 1) && !visibleContacts.isEmpty()) {
                    if (getFocusRow() == getLineCount() - 1) {
                        setTopIndex(((topIndex + getLineCount() - 1) < visibleContacts.size()) ? (topIndex + 1) : 0, false);
                    } else {
                        scrollStep(true);
                    }
                } else {
                    setTopIndex(0, false);
                    scrollToStart();
                }

                break;
            case GameCanvas.UP:
                simpleMode = false;
                if ((topIndex + getFocusRow() == 0) && !visibleContacts.isEmpty()) {
                    // Up at the first entry jumps to the last page and calls scrollTo on its last
                    // row: 10 entries and 4 lines give top 6 and row 3.
                    setTopIndex((((visibleContacts.size() - getLineCount())) > 0) ? (visibleContacts.size() - getLineCount()) : 0, false);
                    scrollTo(getLineCount() < visibleContacts.size() ? (getLineCount() - 1) : (visibleContacts.size() - 1));

                } else if (getFocusRow() == 0 && !visibleContacts.isEmpty()) {
                    setTopIndex(topIndex - 1, false);
                } else {
                    scrollStep(false);
                }

                break;

            default:
                break;

        }

        notifySelectionChanged();

        repaint();

    }

    /**
     * Blocks are set by ImageResources.iconNames: indices 0, 6 and 7 here, 3 and 10 for SIP, 2, 4,
     * 5, 9 and 11 for GSM, the literal "PSTN" for PSTN, and any other non-null category for the
     * other block; null is in no block.
     */
    private static final boolean isNativeGroup(String category) {
        if (category == null) {
            return false;
        }
        if (category.equals(ImageResources.iconNames[0]) || category.equals(ImageResources.iconNames[6]) || category.equals(ImageResources.iconNames[7])) {
            return true;
        }
        return false;
    }

    private static final boolean isSipGroup(String category) {
        if (category == null) {
            return false;
        }
        if (category.equals(ImageResources.iconNames[3])
                || category.equals(ImageResources.iconNames[10])) {
            return true;
        }
        return false;
    }

    private static final boolean isGsmGroup(String category) {
        if (category == null) {
            return false;
        }
        if (category.equals(ImageResources.iconNames[2]) || category.equals(ImageResources.iconNames[4]) || category.equals(ImageResources.iconNames[9]) || category.equals(ImageResources.iconNames[11])
                || category.equals(ImageResources.iconNames[5])) {
            return true;
        }
        return false;
    }

    private static final boolean isOtherGroup(String category) {
        if (category == null) {
            return false;
        }
        if (!isNativeGroup(category) && !isSipGroup(category) && !isGsmGroup(category) && !isPstnGroup(category)) {
            return true;
        }
        return false;
    }

    private static final boolean isPstnGroup(String category) {
        if (category == null) {
            return false;
        }
        if (category.equals("PSTN")) {
            return true;
        }
        return false;
    }

    public void setTitle(String str) {
        filter(str);
    }

    public int getIndex() {
        return selectedIndex;
    }

    public void setIndex(int index) {
        selectedIndex = index;
    }

    public void onActivate(TitledForm form) {
    }

    /**
     * Moves a negative scrollOffset back toward 0, grows it once the page reaches the end, and
     * otherwise moves the page down one; returns the new offset.
     */
    public int scrollRowDown() {
        if (scrollOffset < 0) {
            scrollOffset++;
        } else if ((bottomIndex + 1) > (visibleContacts.size() - 1)) {
            scrollOffset++;
        } else {
            setTopIndex(topIndex + 1, false);
        }
        repaint();
        return scrollOffset;
    }

    public int scrollRowUp() {
        // At the top the offset goes negative, a positive offset shrinks first, and only then does
        // the page move up one.
        if ((topIndex - 1) < 0) {
            scrollOffset--;
        } else if (scrollOffset > 0) {
            scrollOffset--;
        } else {
            topIndex--;
        }
        repaint();
        return scrollOffset;
    }

    int getContactCount() {
        return visibleContacts.size();
    }

    /** Identifies the selected contact by its name; 0 with none, and never -1, which means "none yet". */
    int getSelectionKey() {
        ContactEntry2 selected = getSelectedContact();
        // The key comes from the name's hashCode, so a name hashing to -1 shares key 1 with names
        // hashing to 1.
        int key = selected == null ? 0 : selected.name.hashCode();
        return key == -1 ? 1 : key;
    }
}
