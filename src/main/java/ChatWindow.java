/*
 * Shows one contact's conversation as a header row plus a scrolling window of wrapped text lines.
 * setMessage clears the window and wraps each line of the entry through wrapText, which also
 * records one type value per wrapped line in messageTypes, and appends the results to messages.
 * layoutItem then draws the header and one row per visible line, starting at scrollOffset plus
 * extraOffset. Key handling and scrollRowUp/scrollRowDown change those two offsets and repaint, so
 * setMessage has to run before layoutItem has anything to show.
 */
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

public final class ChatWindow extends ContentWindow {
	private Image indicatorImage=null;	
	private boolean indicatorMode=false;
	private UiManager host=null;
	private boolean needsRedraw=false;
	/**
	 * Holds the wrapped display lines; messageTypes holds one entry for each of them at the same
	 * index.
	 */
	private Vector messages=null;
	/**
	 * Holds the result of the most recent wrapText call.
	 */
	private Vector wrappedLines=null;
	private Vector messageTypes=null;
	/**
	 * Index in messages of the first line shown below the header.
	 */
	private int scrollOffset=0;
	private boolean commandPending=false;
	private ContactEntry2 currentMessage=null;
	private int extraOffset=0;
	private String textEntry="";
	
	ChatWindow(AppCanvas controller) {
		super(controller);
		host=FringMidlet.getUiManager();
		messages=new Vector();
		wrappedLines=new Vector();
	    messageTypes=new Vector();		
		
	}
	
	
	
	public int getContentHeight(){
		
		return FringMidlet.getScreenWidth()-(FringMidlet.getTitleFontHeight()+4);
	}




	/**
	 * One row of getLineCount is used by the header, so a lineCount of 8 leaves 7 message rows.
	 */
	private int getVisibleCount() {
		return getLineCount()-1;
	}




	void setCommandPending(boolean type) {
		commandPending=type;
	}
	public int getContentWidth() {
		return FringMidlet.getScreenWidth();
	}
	public int getBackgroundColor() {
		try{
			return host.getBackgroundColor();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return 0;
		
	}
	public int getForegroundColor() {
		try{
			return host.getForegroundColor();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return 0;
	}
	
	
	/**
	 * Both vectors are cleared together so that they stay index-aligned. An entry whose
	 * displayName equals locale string 24 opens at the top, and every other entry opens at its
	 * newest lines.
	 */
	void setMessage(ContactEntry2 entry, String message) {
		try {
			currentMessage = entry;
			messages.removeAllElements();
			messageTypes.removeAllElements();
			
			int msgCount= entry.lines.size();
            if (msgCount > 0) {
             for (int i=0; i<entry.lines.size();i++){
				TextFormatter.appendLines(wrapText((String) entry.lines.elementAt(i),
							"", entry.displayName, FringMidlet.getCustomFont()),
							messages, true);
             } 
               
              }

			if (entry.displayName.equals(LocaleStrings.getString(24))) {
				scrollToTop();
			} else {
				scrollToBottom();
			}
		} catch (Exception e) {
			
			ErrorLog.logError("ChatWindow:reloadMessages: Error,", e);
			
		}
	}

	
	/**
	 * Names shorter than 7 characters are returned unchanged, and longer ones become their first 5
	 * characters plus ".", so "Alexandra" gives "Alexa.". A null name is returned as null.
	 */
	private static String abbreviate(String displayName) {
		if (displayName != null) {
			displayName = (displayName.length() < 7) ? displayName : displayName
					.substring(0, 5)
					+ ".";
		}
		return displayName;
	}
	
	
	
	/**
	 * Returns one row height for the header plus one for each message row, so a lineCount of 8
	 * with 20 px rows gives 20 + 7*20 = 160. Any exception makes it return 0.
	 */
	protected int layoutItem(LineLayout layout, int width, int height) {
		Image i=null;
		try {		
		int firstIndex = 0;
		int lastIndex = getVisibleCount();
		int limit = messages.size();

		if (scrollOffset + lastIndex > limit) {
			lastIndex = limit - scrollOffset;
		}
	
		if (currentMessage != null) {
			// The header text may use the content width minus the icon width and a 1 px gap.
			int iconWidth =currentMessage.icon!=null?currentMessage.icon.getWidth():0;
			int adjustedWidth = (getContentWidth()) - (iconWidth+1);
			Image secondaryImage = null;
			String relativeTime = null;
			String displayName = null;
			

			if (currentMessage.displayName.equals("fring test call")) {
				layout.addTextLine(currentMessage.icon, "mini test call", null,
						null, false, false, 0);
			} else {

				

				// In indicator mode the indicator image takes the place of the time, so its width
				// is reserved instead.
				if (indicatorMode) {
					adjustedWidth -= indicatorImage.getWidth();

				} else {
					// if there is something to show in place of the status...
					if (currentMessage.getLastUpdate() != -1) {

						// Date.toString contains HH:mm:ss. The text from two characters before the
						// first colon up to the second colon is taken, so 14:07:33 gives "
						// (14:07)".
						String date = new Date(currentMessage
								.getLastUpdate()).toString();

						int idx1 = date.indexOf(":");
						int idx = date.indexOf(":", idx1 + 1);
						relativeTime = " (" + date.substring(idx1 - 2, idx)+")";

						adjustedWidth -= (FringMidlet.getCustomFont().stringWidth(
								relativeTime));

					}

				}
				

				// A name too wide for the space is cropped so that it fits together with a
				// trailing "..".
				if (adjustedWidth < FringMidlet.getCustomFont().stringWidth(
						currentMessage.displayName)) {

					String part = fitText(FringMidlet.getSmallFont(),
							currentMessage.displayName, adjustedWidth
									- FringMidlet.getSmallFont().stringWidth(
											".."));

					displayName = part + "..";

				} else {
					displayName =  currentMessage.displayName;
				}

				if (indicatorMode) {
					layout.addLine(currentMessage.icon, displayName,
							null, null, indicatorImage, secondaryImage, false,
							false, 0);
				} else {

					layout.addLine(currentMessage.icon, displayName,
							relativeTime, null, null, secondaryImage, false,
							false, 0);

				}

			}
		}
		
		int numBlanks = 0;
		int rowHeight = FringMidlet.getRowHeight();

		for (int i1 = 0; i1 < (getLineCount() - 1); i1++) {
			
				
			String text = "";
			int index1 = 0;

			// extraOffset moves the window past scrollOffset in either direction. It is changed
			// only by scrollRowDown and scrollRowUp.
			if (extraOffset != 0) {
				// extraOffset can be negative at the top or positive past the end, and it shifts
				// every row by the same amount.
				index1 = scrollOffset + i1 + extraOffset;
			}

			else {
				
				index1 = scrollOffset + i1;
			}
			
			int colorIndicator = 0;
			// A negative index or one past the end makes elementAt throw, and the row is then
			// drawn with empty text.
			try {
				text = (String) messages.elementAt(index1);
				colorIndicator = (messageTypes.elementAt(index1) == ">") ? FringMidlet.getIncomingColor()
						: FringMidlet.getOutgoingColor();

			} catch (IndexOutOfBoundsException ioub) {
				// rows past the end of the message list stay empty
			}

			layout.addTextLine(null, null, text, text, false, false,
					0);
			
			
			rowHeight += FringMidlet.getRowHeight();
		}
		
		
		return rowHeight;
	}catch(Exception ex){
		ex.printStackTrace();
	
	}
	return 0;
	}

	/**
	 * Removes at least one character before the first width check, even when the text already
	 * fits. It then keeps cropping one character at a time until the text is no wider than width.
	 */
	private String fitText(Font ft,String text, int width){
	
		// remove characters from the end until the text fits the given width
		int textWidth = ft.stringWidth(text);
		
		String cropTest = text;

		do {

			cropTest = cropTest.substring(0, cropTest.length() - 1);

		} while (ft.stringWidth(cropTest) > width);

		return cropTest;
	
	}
	
	
	/**
	 * Places the last line on the last row, so 30 lines with 7 rows gives an offset of 23. Fewer
	 * lines than rows gives 0.
	 */
	private void scrollToBottom() {
		scrollOffset = messages.size() - getVisibleCount();
		if (scrollOffset < 0) {
			scrollOffset = 0;
		}
	}

	private void scrollToTop() {
		scrollOffset = 0;
	}

	private void scrollDown() {
		
		
		// Stops once the last line is already on screen.
		if (scrollOffset + getVisibleCount() >= messages.size()) {
			return;
		}

		scrollOffset++;
		repaint();
	}

	private void scrollUp() {
		if (scrollOffset == 0) {
			return;
		}

		scrollOffset--;
		repaint();
	}
	
	
	void refresh() {
		repaint();
	}
	
	
	void setNeedsRedraw(boolean type){
		needsRedraw=type;
	}

	
	/**
	 * A pending command is handled on the first key only: the edit command is added when not
	 * connected, and then the flag is cleared.
	 */
	public void onHighlight(int keyCode) {
		int gameAction=mapGameAction(keyCode);
		if(commandPending){
			if(!FringMidlet.isConnected())
				host.getChatScreen().addCommand(AppCanvas.cmdEdit);
			commandPending=false;}

		// up/down scroll the messages; any other key except left, right and -11 requests a redraw
		if(keyCode==-1&&gameAction==Canvas.UP){
			scrollUp();
		}
		else
		if(keyCode==-2&&gameAction==Canvas.DOWN){
			scrollDown();
		}else
		if(keyCode!=-3&&gameAction!=Canvas.LEFT&&keyCode!=-4&&gameAction!=Canvas.RIGHT){
			if(keyCode!=-11&&gameAction!=0){
			setNeedsRedraw(true);
			}
		}
	}
	/**
	 * On a full keyboard a null or empty title triggers the edit command. In every other case the
	 * text is sent and textEntry is reset.
	 */
	public void setTitle(String title) {
		if(title==null&&FringMidlet.isFullKeyboard()){
		AppCanvas ac=host.getChatScreen();
		ac.commandAction(AppCanvas.cmdEdit, ac);
		}else{
			if(title!=null&&title.length()<=0&&FringMidlet.isFullKeyboard()){
				AppCanvas ac=host.getChatScreen();
				ac.commandAction(AppCanvas.cmdEdit, ac);
				}else{
				host.getChatScreen().commandAction(AppCanvas.cmdSend, host.getChatScreen());
			
					textEntry="";
				}
			
		}
	}
	public int getIndex() {
		return 0;
	}
	public void setIndex(int idx) {
	}

	/**
	 * Wrap width is the content width minus the gap and the width of one space in ft. Each wrapped
	 * line adds one type entry, which keeps messageTypes aligned with the lines appended to
	 * messages.
	 */
	Vector wrapText(String text, String type,
			String displayName, Font ft) {
		if (wrappedLines != null) {
			wrappedLines.removeAllElements();
		}
		
		StringItem testItem = new StringItem("", " ");
		testItem
				.setFont(ft);
		wrappedLines = TextFormatter.wrapText(text,
				type, getContentWidth() - FringMidlet.getGap()
						- ft.stringWidth(testItem.getText()),
				abbreviate(displayName), ft);
		if (wrappedLines == null) {

		}
		for (int i = 0; i < wrappedLines.size(); i++) {			
			messageTypes.addElement(type);
		}
		return wrappedLines;
	}
	
	
	
	 
	public void onActivate(TitledForm parent){
    
	
	}
	/**
	 * Negative extraOffset is first brought back toward zero. After that, when the last line is
	 * already visible, extraOffset grows past the end; otherwise scrollOffset advances. With 10
	 * lines, 7 rows and an offset of 3, 3+7 > 9, so extraOffset becomes 1.
	 */
	public int scrollRowDown() {

		if (extraOffset < 0)
			extraOffset = (extraOffset + 1);
		else {

			if (scrollOffset + getVisibleCount() > messages.size() - 1) {
				extraOffset += 1;
			} else {
				scrollOffset += 1;
			}

		}
		repaint();
		return extraOffset;
	}

	

	/**
	 * At scrollOffset 0, extraOffset goes negative and leaves blank rows above the first line.
	 * Otherwise a positive extraOffset shrinks first, before scrollOffset decreases.
	 */
	public int scrollRowUp() {

		if (scrollOffset - 1 < 0) {

			extraOffset = (extraOffset - 1);
		} else {
			if (extraOffset > 0)
				extraOffset -= 1;
			else
				scrollOffset += (-1);

		}
		repaint();
		return extraOffset;

	}

	/**
	 * Incoming (">") lines get the abbreviated contact name as a prefix and outgoing ("<") lines
	 * get "Me: ". Every other type, and every line for the contact "twitter", is returned
	 * unchanged.
	 */
	public static String formatMessage(String type, String text,
			String contactName) {
		if ("twitter".equals(contactName)) {
			// No sender prefix for twitter messages
			return text;
		} else if (">".equals(type)) {
			return abbreviate(contactName) + ": " + text;
		} else if ("<".equals(type)) {
			return "Me: " + text;
		} else if ("".equals(type)) {
			return text;
		} else {

			return text;

		}
	}

	
}
