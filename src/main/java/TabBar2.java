import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

/**
 * This class keeps track of the tabs, the pending messages, the current tab, etc. It has similar functionalities as {@see TabBar}.
 * </p>
 * Depending on the phone setting, it is bound with a {@see TabBar} or a {@see OffscreenImageItem}.
 * </p>
 * A number of events triggered by the Timer are also managed here. 
 */
final class TabBar2 implements Observer {
	protected int bgColor = -1;
	protected int fgColor = -1;
	protected int focusColor = -1;
	protected Item view; // OffscreenImageItem or TabBar
	protected Image[] images = null;
	protected final boolean selected[]; // true if a buddy tab is not empty.
	/**
	 * Snapshot of selected taken by backupSelection and written back by restoreSelection.
	 */
	protected final boolean savedSelected[]; 
	/**
	 * Every change to an entry of selected adjusts this count in the same step, so it stays equal
	 * to the number of true entries.
	 */
	protected int selectedCount = 0; // total number of non-empty tabs. 
	protected final String[] keys; // the keys of the chat session at each tab.
	protected int currentIndex = INDEX_INIT; // current tab index, -1 means nothing has been selected up to this point.
	/**
	 * addPending keeps these in ascending order with no duplicates, and never adds the tab that is
	 * current at that moment.
	 */
	protected Vector pendingIds; // vector containing tab IDs for pending messages.
	protected TabbedForm host = null;
	
	// the image/tab index for the "People"/roster view.
	protected static final int INDEX_ROSTER = 0; 
	// the image/tab index for the "Folder"/Save view.
	protected static final int INDEX_SAVE = 1; 
	
	// the image/tab index for a new tab whose buddy ID is not already a tab.
	protected static final int INDEX_BUDDY = 42;
	
	//The current tab index: -1 means nothing has been selected up to this point.
	protected static final int INDEX_INIT = -1; 
	
	//blinking related
	private DelayedTask blinkTimer = null;
	protected boolean blinkOn = false;
	protected static final String TASK_BLINK_TMR = "BlinkingTimer";
	protected static final int BLINK_TMR_INT = 1*1000; // 1s : for pending blinking timer
	
	//Sandglass related
	private DelayedTask sandGlassTimer = null;
	protected int sandGlassFrame = 1; // sandglass animation frame, cycles 1..4
	protected boolean sandGlassRunning = false;
	protected static final String TASK_SND_GLS_TMR = "SandGlassTimer";
	/**
	 * Four frames a second, so the four-frame sandglass completes one cycle per second.
	 */
	protected static final int SND_GLS_TMR_INT = 1*1000/4; // 250ms
	
	//Master sandglass related
	private DelayedTask masterTimer = null;
	protected static final String TASK_MSTR_SND_GLS_TMR = "MasterSandGlassTimer";
	/**
	 * 2 * 60 * 1000 = 120000 ms; when it fires, onTimer calls stopTimers, which ends the sandglass
	 * and the master timer.
	 */
	public static final int MASTER_SND_GLS_TMR_START_INT = 2*60*1000; // 2mins
	
    
	protected String title = "Buddy list";
	protected boolean focused = false;
	protected int avgColor = -1;
	
	private int tickCount = 0;
	private int tickLimit = 0;
	
    //for tab scrolling
    protected int scrollOffset = 1;

    
    /**
    * Constructs a <code>TabBar2</code> object
    */
    public TabBar2(String[] tabLabels, TabbedForm host)
    {
    	this.host = host;
    	// All four arrays share the length of tabLabels, so every tab index passed to this class
    	// must be below it.
    	images = new Image[tabLabels.length];
    	selected = new boolean[tabLabels.length];
    	savedSelected = new boolean[tabLabels.length];
        keys = new String[tabLabels.length];
        pendingIds = new Vector();
        
        for(int i = 0; i < tabLabels.length; i++){
        	selected[i] = false;
        	keys[i] = null;
        }
        // The history tab's key is its label (a bar with fewer tabs has none).
        if (tabLabels.length > INDEX_BUDDY) {
        	keys[INDEX_BUDDY] = tabLabels[INDEX_BUDDY];
        }
    }

    void onShow(){
    }
    
    /** Names the call tab (addTab): its key, which the tab keeps while it is closed. */
    void setTitle(String t) {
    	keys[INDEX_SAVE] = t;
    }
    
    /**
     * @param index
     */
    void selectItem(int index){

    	// Count only on the false-to-true change so selecting an already selected tab does not
    	// count it twice.
    	if(! selected[index]){
    		selected[index] = true;
    		selectedCount++;
    	}
    	// Set before the scroll loop and removePending, because both read currentIndex.
    	currentIndex = index;
        // keep the selected tab within the five visible tab slots
    	int count = 0;
        // count is the 1-based rank of the current tab among the selected tabs. Five slots
        // starting at rank scrollOffset are visible. Example: scrollOffset 1 and the current tab
        // is the 7th selected; 1 + 5 <= 7, so scrollOffset becomes 7 - 5 + 1 = 3, showing ranks 3
        // to 7.
        for(int i=0; i < selected.length; i++){
        	if(selected[i]){
        		count++;
        		if(i == currentIndex){
        			if(scrollOffset > count){
        				scrollOffset = count;
        				break;
        			}else if(scrollOffset + 5 <= count){
        				scrollOffset = count - 5 + 1;
        				break;
        			}
        		}
        	}
        }
        // Tabs from INDEX_BUDDY + 1 up take their icon from the first frame of type 1 in the
        // record found by the key with its suffix stripped. Later frames are not read.
        if(index >= 43) { // update the tabbar buddy icon for a new tab
        	String key = keys[index];
        	String sType = RecordManager.getInstance().stripSuffix(key);
        	Record record = RecordManager.getInstance().findRecord(sType);
            MessageFrame msg;
            int spin = 0;
            byte[] imageData = null;
            Enumeration listIterator = record.frames.elements();
            while (listIterator.hasMoreElements()) {
            	msg = (MessageFrame)listIterator.nextElement();
                spin++;
                if(msg.type == 1){ // icon frame
					String encodedIcon = msg.body.text;
					imageData = encodedIcon.getBytes();	
					// Image.createImage throws IllegalArgumentException when the bytes are not a
					// decodable image.
					Image icon = Image.createImage(imageData, 0, imageData.length);
					images[index] = icon;
					break;
				}
            }
        }
        // currentIndex already points at the new tab, so this drops the new tab's pending marker.
        removePending(currentIndex);
        // request tab repaint of the new tab and the one just swiped away from :      
        ((LifecycleCallback)view).onEnter();
    }

	int getCurrentIndex() {
		return currentIndex;
	}
    
    String getCurrentKey() {
    	// INDEX_INIT means no tab has been selected yet.
    	if (currentIndex < 0) return null;
    	return keys[currentIndex];
    }
    
    /**
     * Clears the currently selected tab. The roster tab is never cleared;
     * the save and buddy tabs keep their keys.
     */
    void deselectCurrent() {
		
    	// A tab must have been selected before this is called; currentIndex -1 would index outside
    	// the arrays below.
    	if(currentIndex == INDEX_ROSTER) return;
    	
		if(selected[currentIndex]){
			selected[currentIndex] = false;
			selectedCount--;
			removePending(currentIndex);
			((LifecycleCallback)view).onEnter();
		}
		if((currentIndex == INDEX_SAVE) || (currentIndex == INDEX_BUDDY)) return;
		
		keys[currentIndex] = null;
	}
	
	/**
	 * Clears the given tab. The roster tab is never cleared;
	 * the save and buddy tabs keep their keys.
	 * 
	 * @param index  the index of the tab in the tab bar.
	 */
	void clearItem(int index) {
		if (index == INDEX_ROSTER) return;
		// The current tab goes through deselectCurrent so its pending entry and repaint are
		// handled there.
		if (index == currentIndex) {
			deselectCurrent();
			return;
		}	
		if(selected[index]){
			selected[index] = false;
			selectedCount--;
			removePending(index);
			((LifecycleCallback)view).onEnter();
		}
		if (index == INDEX_SAVE || index == INDEX_BUDDY)
			return; // leave the key, see above comment. 
		keys[index] = null;
	}

	/* 
	 * Saves the current tab selection and clears all tabs.
	 * Undo with restoreSelection().
	 */
	void backupSelection() {
		for (int i = 0; i < selected.length; ++i){
			// Copy before clearing so restoreSelection can bring the selection back.
			savedSelected[i] = selected[i];
			selected[i] = false;
			selectedCount = 0;
		}
		((LifecycleCallback)view).onEnter();
	}

	// undo backupSelection() in case the user changes their mind. 
	void restoreSelection() {
		try {
			for (int i = 0; i < selected.length; ++i){
				// Adjust the count only where an entry actually changes, keeping selectedCount
				// equal to the number of true entries.
				if ( !selected[i] && savedSelected[i]) ++selectedCount;
				else if (selected[i] && !savedSelected[i]) --selectedCount;
				selected[i] = savedSelected[i];
			}
			// Reselects the current tab and recomputes scrollOffset. If no tab was ever selected,
			// index -1 throws and the catch ends the call without a repaint.
			selectItem(currentIndex);
			((LifecycleCallback)view).onEnter();
		} catch (Exception ex) { }
	}
	
	
    /**
     * Populates the newly added entry with the new buddy name and protocol ID
     */
    boolean setItem(int index, String id, String buddySN, boolean selected){
    	// save the buddy id for this tab
    	keys[index] = id;
    	if(buddySN.length() > 6){
    		buddySN.substring(0, 6);
    	}
    	// remove its index from pendingIds if it was in
    	removePending(index);
    	if(index >= 43) { // update the tabbar buddy icon for a new tab
        	String key = keys[index];
        	String sType = RecordManager.getInstance().stripSuffix(key);
        	Record record = RecordManager.getInstance().findRecord(sType);
            MessageFrame msg;
            int spin = 0;
            byte[] imageData =null;
            Enumeration listIterator = record.frames.elements();
            while (listIterator.hasMoreElements()) {
                msg = (MessageFrame)listIterator.nextElement();
                spin++;
                if(msg.type == 1){ // icon frame
					String encodedIcon = msg.body.text;
					imageData = encodedIcon.getBytes();	
					Image icon = Image.createImage(imageData, 0, imageData.length);
					images[index] = icon;
					break;
				}
            }
        }
    	// The slot is selected only once its icon is there, since the bar may paint at any time.
    	//select the item
    	if(! this.selected[index] && selected){
    		// Same counting rule as in selectItem: change the count only when the state flips.
    		selectedCount++;    		
    	} else if(this.selected[index]  && !selected) {
    		selectedCount--;
    	}
    	this.selected[index] = selected;
    	savedSelected[index] = !selected;
    	((LifecycleCallback)view).onEnter();
    	return true;
    }

    String getKey(int i) {
    	return keys[i];
    }
    
    boolean isSelected(int i){
    	return selected[i];
    }
    
	/**
	 * This timer function starts the sandglass and sets up the timer for the
	 * sandglass.
	 */
    void startTimers() {
    	// A running sandglass is left alone and keeps its current frame.
    	if (sandGlassTimer == null) {
			sandGlassTimer = new DelayedTask(TASK_SND_GLS_TMR, this);
			sandGlassRunning = true;
			sandGlassFrame = 1;
			sandGlassTimer.scheduleRepeating(0, SND_GLS_TMR_INT);
		}
		// The master timer is created on every call and schedules the two-minute stop.
		masterTimer = new DelayedTask(TASK_MSTR_SND_GLS_TMR, this);
		masterTimer.scheduleOnce(MASTER_SND_GLS_TMR_START_INT);
	}
    
	/**
	 * Stops timers..
	 */
    void stopTimers() {
    	// Each timer is cancelled only if present, so repeated calls change nothing further.
    	// Resetting the frame makes the next start begin at frame 1.
    	if(sandGlassTimer != null) {
    		sandGlassTimer.cancel();
    		sandGlassRunning = false;
    		sandGlassFrame = 1;
    		((LifecycleCallback)view).onEnter();
			sandGlassTimer = null;
    	}
    	if(masterTimer != null) {
			masterTimer.cancel();
			masterTimer = null;
    	}
    }

	/**
	 * Add to the pending list for pending messages in a buddy list. The entry
	 * is inserted in ascending order if it's not found there already.
	 * 
	 * @param buddyId
	 *            the tab index where a new message is received.
	 */
    boolean addPending(int buddyId) {
    	// -1 stands for no tab. The current tab is already on screen, so it gets no pending
    	// marker.
    	if(buddyId == currentIndex || buddyId == -1) return false; //no need to add the current selected.
  	
    	//check if the id is already in pending
    	int n = pendingIds.size();
    	int i=0;
    	// i ends at the first larger id, or at n. Example: with [2, 5, 9], adding 6 stops at i =
    	// 2, giving [2, 5, 6, 9]. A duplicate returns false without a repaint.
    	for(; i < n; ++i) {
    		int current = ((Integer)pendingIds.elementAt(i)).intValue();
    		if(current == buddyId){
    			return false;
    		} else if (current > buddyId) { 
    			break;
    		}
    	}
    	pendingIds.insertElementAt(new Integer(buddyId), i);
		//start the blinking:
    	if(pendingIds.size() >=1) {
    		if(blinkTimer == null){
    			blinkTimer = new DelayedTask(TASK_BLINK_TMR, this);
    			blinkOn = true;
    			blinkTimer.scheduleRepeating(0, BLINK_TMR_INT);
    		}
    	}
    	((LifecycleCallback)view).onEnter();
    	return true;
    }
    
    /**
     * Resumes blinking for entries that are already pending, without adding any.
     */
    void startBlinking() {
    	if(pendingIds.size() > 0) {
    		if(blinkTimer == null){
    			blinkTimer = new DelayedTask(TASK_BLINK_TMR, this);
    			blinkOn = true;
    			blinkTimer.scheduleRepeating(0, BLINK_TMR_INT);
    		}
    	}
    }
    
    /**
     * Linear search by value; returns -1 when absent.
     */
    protected int indexOfId(Vector ids, int i) {
		for (int n=0; n<ids.size(); ++n)
			if ( ((Integer)(ids.elementAt(n))).intValue() == i ) return n;
		return -1;
    }
    
    /**
     * Remove the given tab's entry from the pending list and stop blinking
     * when nothing is pending anymore.
     */
    private void removePending(int tab) {
    	// Only the given tab's entry is removed. Blinking stops only once the list is empty.
    	int index = indexOfId(pendingIds, tab);
    	if(index != -1){
    		pendingIds.removeElementAt(index);
    		if(pendingIds.isEmpty()){
    			stopBlinking();
    		}
    	}
    }
    
	void setFocused(boolean focused) {
		this.focused = focused;
		((LifecycleCallback)view).onLeave();
	}
	
	boolean isFocused() {
		return focused;
	}
    
    protected void updateAverageColor () {
    	bgColor = FringMidlet.getUiManager().getBackgroundColor();
    	fgColor = FringMidlet.getUiManager().getForegroundColor();
    	
    	focusColor = FringMidlet.getUiManager().getBorderColor();
    	// When this setting is on, the focus color follows the foreground color instead of the
    	// border color.
    	if(FringMidlet.isFocusOnForeground()) {
    		focusColor = fgColor;
    	}
    	// Mean of the red, green and blue channels; alpha bits are masked off. Example: 0x336699
    	// gives (51 + 102 + 153) / 3 = 102.
    	int newColor = (((bgColor&0x00ff0000)>>16) + ((bgColor&0x0000ff00)>>8) 
    			+ (bgColor&0x000000ff))/3;		
    	if(avgColor == newColor) return;
    	avgColor = newColor;   	
    }

	Item createView() {
		// view is cast to LifecycleCallback throughout, so both kinds must implement it. This must
		// run before any method that repaints.
		if(FringMidlet.usesTabBar()) { view = new TabBar(this); }
		else{ view = new OffscreenImageItem(this); }
		view.setLayout(Item.LAYOUT_RIGHT);
		return view;
	}
	
	void stopBlinking() {
		if (blinkTimer != null){
			blinkTimer.cancel();
			blinkOn = false;
			blinkTimer = null;
		}
	}
	
	/**
	 * timerId is the name given to each DelayedTask; unknown ids are ignored. Each branch logs its
	 * own exception so a failure does not leave onTimer.
	 */
	public void onTimer( String timerId ) {
		if( timerId.equals(TASK_BLINK_TMR)) {
			try {
				blinkOn = !blinkOn;
				((LifecycleCallback)view).onEnter();
			} catch( Exception ex ) {
				ErrorLog.logError("TabBar:executeTask(TASK_ID_BLINK_TMR): ERROR: ", ex);
			}
		} else if (timerId.equals(TASK_MSTR_SND_GLS_TMR)) {
			try {
				stopTimers();
			} catch( Exception ex ) {
				ErrorLog.logError("TabBar:executeTask(TASK_ID_MSTR_SND_GLS_TMR): ERROR: ", ex);
			} 
		} else if( timerId.equals(TASK_SND_GLS_TMR) ) {
			try{
				((LifecycleCallback)view).onEnter();
				sandGlassFrame++;
				// Frames run 1 to 4: after frame 4 the increment gives 5, and 5 % 5 == 0 resets it
				// to 1.
				if(sandGlassFrame % 5 == 0){ // wrap back to the first frame
					sandGlassFrame = 1;
				} 
			} catch( Exception ex ) {
				ErrorLog.logError("TabBar:executeTask(TASK_ID_SND_GLS_TMR): ERROR: ", ex);
			}
		}
	}
}
