/*
 * Builds and stores one history entry for the session held by the owning SessionState. composeBody
 * reads the owner's start time, pending type and either the contact or the pending address, fills
 * header, address, type and body, and then clears the owner's start time and pending address. save
 * joins those fields into one record in the owner's record store and keeps its id. composeBody
 * therefore has to run once per session, before save.
 */
import java.util.Date;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

class HistoryEntry
{
    private final SessionState owner;
    int recordId;
    ContactEntry2 contact;

    String header;

    String address;

    int type;

    String body;

    HistoryEntry(SessionState owner)
    {
        this.owner = owner;
    }


    public void composeBody(long endTime)
    {
        String startDate = new Date(this.owner.startTime).toString();

        int index = startDate.indexOf("GMT");
        // Cuts the text at the time-zone name, and index - 1 also drops the space before it. When
        // "GMT" is absent or at position 0, the text is kept whole.
        if (index > 0) startDate = startDate.substring(0, index - 1);

        long duration =
            endTime - owner.startTime;

        type = owner.pendingType;
        body = getTypeLabel();

        // With no contact, the header is the store prefix followed by the pending address.
        // Otherwise it is the contact number followed by the name, and address takes the display
        // name.
        if (owner.contactRef == null)
        {
            header = new StringBuffer().append(new String(PacketStore.prefix)).append(owner.pendingAddress).toString();
            address = owner.pendingAddress;
        }
        else
        {
            contact = owner.contactRef;
            header = new StringBuffer().append(contact.number).append(contact.name).toString();
            address = contact.displayName;

            String status;

            // A first number byte of 1 or 3 selects one fixed status string. Any other contact
            // gets its status text from the UI manager, followed by a suffix.
            if (contact.number.getBytes()[0] == (byte)1 ||
                contact.number.getBytes()[0] == (byte)3)
            {
                status = LocaleStrings.getString(259);
            }
            else
            {
                int id = owner.uiManager.getStatusCode(contact.number);

                status =
                    new StringBuffer().append(owner.uiManager.getStatusText(id)).append(LocaleStrings.getString(240)).toString();
            }

            // An alias overrides the status once and is then consumed, so the next entry for this
            // contact falls back to the normal status.
            if (contact.alias != null)
            {
                status = contact.alias;
                contact.alias = null;
            }

            body =
                new StringBuffer().append(body).append(" ").append(status).toString();
        }

        owner.startTime = 0;
        owner.pendingAddress = null;

        body =
            new StringBuffer().append(body).append("\n").append(startDate).toString();

        // Date.toString() has the form "EEE MMM dd HH:mm:ss zzz yyyy", so characters 14 to 18 are
        // mm:ss; hours come from the division instead. With a GMT default zone, 3,725,000 ms gives
        // hours 1 and "1:02:05", while 65,000 ms gives just "01:05".
        String timeString = new Date(duration).toString();

        long hours = duration / 3600000;

        String hoursPrefix = "";
        if (hours > 0) hoursPrefix = new StringBuffer().append(hours).append(":").toString();

        body = new StringBuffer().append(body).append("\n\n").append(LocaleStrings.getString(241)).append(" ").append(hoursPrefix).append(timeString.substring(14, 19)).toString();
    }

    public void save()
    {
        // Fields are joined by the two characters "/n" (a slash and an n, not a newline), in the
        // order header, type, address, body.
        String entry =
            new StringBuffer().append(header).append("/n").append(type).append("/n").append(address).append("/n").append(body).toString();

        // On RecordStoreException nothing is stored and recordId keeps its previous value.
        try
        {
            recordId = owner.recordStore.addRecord(
                    entry.getBytes(), 0, entry.getBytes().length);
        }
        catch (RecordStoreException ex) { }
    }

    Image getIcon()
    {
        Image icon = null;

        switch (type)
        {

        }

        return icon;
    }


    /**
     * Maps type 1, 0 and 2 to localized labels. Any other type gives null.
     */
    String getTypeLabel()
    {
        String label = null;
        switch (type)
        {
            case 1:
                label = LocaleStrings.getString(242);
                break;

            case 0:
                label = LocaleStrings.getString(247);
                break;

            case 2:
                label = LocaleStrings.getString(246);
                break;
        }

        return label;
    }
}
