/*
 * Shows one chat in a list window: a title row, then text lines wrapped to the content width,
 * scrolled one row at a time. Entries come either from a parsed incoming frame in loadContent or
 * from a contact's saved lines in setPage, and both recompute the layout first. layoutItem then
 * emits the title and the visible slice starting at scrollOffset. Highlighted keys scroll or
 * switch selection on, and a non-empty action sends the back command to the chat screen.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ChatView extends AbstractListWindow {

    private UiManager appContext;
    private boolean selectionActive = false;
    private Vector entries;
    /**
     * Contact whose display name and saved lines setPage last showed.
     */
    ContactEntry2 currentChat;
    private Font textFont;

    private int visibleRows;
    private int scrollOffset = 0;
    private int rowHeight;
    private String title;

    public boolean inputActive = false;
    Image typingIcon;

    public ChatView(){
        super(UiManager.getInstance().getChatScreen());

        appContext = UiManager.getInstance();
        entries = new Vector();
    }
    void clearEntries() {
        if(entries != null) {
            entries.removeAllElements();
        }
    }

    private void initLayout()
    {
        if(textFont == null){
            textFont = FringMidlet.getSmallFont();
        }
        rowHeight = FringMidlet.getRowHeight();
        // One row is kept for the title: a 200-pixel content height with 20-pixel rows gives 10 -
        // 1 = 9 text rows.
        visibleRows = (getContentHeight()/rowHeight) - 1;

        typingIcon = ImageResources.getIcon("TYPING");
    }

    public void loadContent(FrameParser msg, String deviceID)
    {
        initLayout();
        try {
            ContactEntry2 chat = appContext.getChatScreen().getContactList().findContact(deviceID);
            // Entries are replaced before the type check, so a frame whose type is not 0 leaves
            // the view empty; any exception, such as from a failed cast or lookup, is discarded.
            entries.removeAllElements();
            entries = new Vector();
            switch(msg.type)
            {
                case 0:
                    // Type 0 carries its text as an EncodedString in the header body, added as
                    // wrapped lines.
                    ChannelEntries chatMsg = (ChannelEntries) msg.codec;
                    String text = ((EncodedString) chatMsg.header.body).value;

                    addEntry(text,true);
                    break;
            }

            chat.index = 0;
        } catch (Exception ex) {

        }
    }


    public void setPage(ContactEntry2 chat)
    {
        Vector savedEntries = chat.lines;
        int cursor = chat.sortIndex;

        currentChat = chat;
        // The title is the display name cut to the content width, and saved lines are wrapped
        // again at the current width.
        title = TextFormatter.fitToWidth(currentChat.displayName, getContentWidth());
        clearEntries();
        initLayout();

        for(Enumeration e = savedEntries.elements();e.hasMoreElements();){
            String text = (String) e.nextElement();
            addEntry(text,true);
        }
    }


    public int getBackgroundColor() {

        try {
            return appContext.getBackgroundColor();

        } catch (Exception ex) {
        }
        // Falls back to 0 when the UiManager call throws; getForegroundColor does the same.
        return 0;
    }

    public int getForegroundColor() {

        try {
            return appContext.getForegroundColor();
        } catch (Exception ex) {
        }
        
        return 0;
    }

    public ContentWindow asScreen(){
		return this;   	
    }

    public int getLastIndex() {
        return 0;
    }

	public int getContentHeight() {

		return FringMidlet.getContentHeight();
	}

	public int getContentWidth() {

		return FringMidlet.getContentWidth();
	}

    public Vector getLabels()
    {
        return entries;
    }

    public void addEntry(String text, boolean immediate) {

        // Wraps with textFont, which initLayout sets, then appends the lines and repaints; the
        // immediate flag changes nothing after the repaint.
        Vector newlines = TextFormatter.wrapText(text, null, getContentWidth(), null, textFont);

        TextFormatter.appendLines(newlines,entries,false);

        refresh();
        if(!immediate){
            return;
        }
    }

    public void refresh()
    {
        repaint();
    }

    public int layoutItem(LineLayout line, int node, int availWidth)
    {

        try{                   
            int totalHeight = 0;

            // The end row is exclusive and clamped to the entry count: offset 3, 9 visible rows
            // and 10 entries give rows 3 to 9, and the returned height is 8 rows including the
            // title; any exception returns 0.
            int p2 = scrollOffset + visibleRows;
            if(p2 > entries.size())
                p2 = entries.size();

            line.addTextLine(null,null,title,title,false,false,0);
            totalHeight += rowHeight;

            for(int r = scrollOffset; r < p2; r++){

                String prefix = null;
                String res = (String)entries.elementAt(r);
                line.addTextLine(null, prefix,res,res,false,false,0);

                totalHeight += rowHeight;
            }
            return totalHeight;
        } catch (Exception ex) {
        }
        return 0;
    }

    public void scrollDown()
    {
        // Stops once the last entry is already on screen.
        if(scrollOffset + visibleRows >= entries.size()) {
            return;
        }
        scrollOffset++;

        repaint();
    }

    public void scrollUp()
    {
        if(scrollOffset == 0) {
            return;
        }
        scrollOffset--;

        repaint();
    }

    public void setSelectionActive(boolean active)
    {
        selectionActive = active;
    }

    public void onHighlight(int gameAction)
    {
        int keyActn = this.mapGameAction(gameAction);

        // Scrolling needs both the raw code and the mapped action to match; codes in the final
        // list are ignored, and any other key switches selection on.
        if(gameAction == -1 && keyActn == 1){

            scrollUp();
        }
        else if(gameAction == -2 && keyActn == 6){

            scrollDown();
        }
        else{
            if(gameAction == -3 || 
                keyActn == 2 || 
                gameAction == -4 || 
                keyActn == 5 || 
                gameAction == -11 || 
                keyActn == 0)
                return;

            this.setSelectionActive(true);
        }
    }

    public void onAction(String msg)
    {
        // Go back from the chat screen unless the text is empty
        if("".equals(msg))return;

        appContext.getChatScreen().commandAction(AppCanvas.cmdBack, appContext.getChatScreen());

    }

    public void clearCommands(){}
    public int getIndex(){
        return 0;
    }
    public void setIndex(int index){

    }
    public void onActivate(TitledForm form){
	}

    /**
     * Besides returning 0, each call moves scrollOffset by one, and scrollRowUp moves it back by
     * one.
     */
    public int scrollRowDown() {
        scrollOffset++;
        return 0;
    }

    public int scrollRowUp() {
        scrollOffset--;
        return 0;
    }
}
