/*
 * Manages a form whose first item is a tab bar, with one FieldBinding per tab slot that ties a
 * content screen to an optional text field and its layout items. setActiveTab is the central path:
 * under a private lock it deletes the previous tab's trailing items, lets the subclass reset,
 * saves the old screen's focus row, selects the new slot, loads feed slots, repaints and appends
 * the new tab's items. Slot ranges decide behaviour throughout: 0 is the contacts tab, 1 the call
 * tab, 2 to 41 the chat tabs with editable fields, 42 a fixed named slot and 43 upwards the feed
 * tabs. Threads started in the constructor handle repainting, key handling and polling the active
 * text field.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * A form with a tab bar. Each tab binds a content screen and
 * an optional text field.
 */
public abstract class TabbedForm extends TitledForm{

    /**
     * Static, so ignoring keys on one form affects every TabbedForm instance.
     */
    private static boolean keysIgnored = false;
    
    /**
     * A static counter shared by all forms, used only to give each repaint thread started by
     * setActiveTab a distinct name.
     */
    protected static int          tabCounter = 0;

    private TabBar2                       tabs = null;
    /**
     * One lazily created binding per slot, sized to the number of tab names passed to the
     * constructor; an index past that length throws.
     */
    protected FieldBinding[]      tabItems = null;
    /**
     * Null until the first setActiveTab call, so methods that dereference it directly, such as
     * getCurrentScreen or refreshTab, need a tab to have been shown first.
     */
    protected FieldBinding      activeTab = null;

    /**
     * Both layout items are shared by every tab binding and are passed again on each setTabField
     * call.
     */
    private TransparentItem tabLayoutA = null;
    private TransparentItem tabLayoutB = null;

    private CommandListener tabCommandListener = null;

    /**
     * -1 means no tab has been shown yet, which tells setActiveTab there are no previous items to
     * delete.
     */
    private int     activeIndex = -1;

    private boolean focusable = false;
    private boolean hidden = false;

    /**
     * Guards the delete and append sequence in setActiveTab so that a tab's trailing items are
     * swapped as one step.
     */
    private Object      lock = new Object();
    private LineLayout focusManager = null;
    private KeepAliveThread keyHandler = null;
    protected ChatterObserver    repainter = null;
    protected TextFieldWatcher inputWatcher = null;

    protected Item tabSelector = null;

    //****************************************************
    public TabbedForm(String title, String[] tabnames, CommandListener list)
    //****************************************************
    {
        super(title, FringMidlet.getTitleFont());
        
        keyHandler = new KeepAliveThread(this);

          repainter = new ChatterObserver(this);
            Thread chatter = new Thread(repainter, repainter.getObserverName());
            chatter.start();

        tabs = new TabBar2(tabnames, this);

        tabLayoutA = new TransparentItem(null, this, 3);
        tabLayoutB = new TransparentItem(null, this, 4);
        tabLayoutA.setLayout(Item.LAYOUT_NEWLINE_BEFORE);

              tabItems     = new FieldBinding[tabnames.length];
              tabs.onShow();
         tabSelector = tabs.createView();

        // The tab selector is appended before any tab items, which keeps each tab's items at the
        // end of the form where setActiveTab deletes them.
        super.append(tabSelector);

        setItemStateListener(new ItemStateHandler(this));
        keyHandler.startThread();

        tabCommandListener = list;

        // inputWatcher and focusManager are still null at this point, so both are created;
        // setTabScreen with index 0 relies on focusManager existing.
        if (inputWatcher == null) {
            inputWatcher = new TextFieldWatcher(this);
            new Thread(inputWatcher, inputWatcher.getDescription()).start();
        }

        if (focusManager == null) {
            focusManager = new LineLayout(this);
        }
        
    }

    //****************************************************
    public void onTabChanged(int index) {}
    //****************************************************
    
    public ContentWindow getCurrentScreen() {
        // Throws NullPointerException if called before any tab has been activated.
        return activeTab.controller;
    }
    //****************************************************
    protected void setTabCommandListener(CommandListener list)
    //****************************************************
    {
        tabCommandListener = list;
    }

    // Binds the TextField to the tab, creating the binding if necessary
    //****************************************************
    public void setTabField(int index, TextField entry)
    //****************************************************
    {
        // Creates the slot's binding on first use; setTabField, setTabFieldLayout, setTabScreen
        // and clearTab all do this, so callers may use them in any order.
        if (tabItems[index] == null) tabItems[index] = new FieldBinding();

        FieldBinding tabInfo = tabItems[index];

        // The field's item commands go to the tab's controller only when item commands are
        // enabled; a null entry is still passed on to bind.
        if ((entry != null) && FringMidlet.isItemCommandsEnabled())
        {
                entry.setItemCommandListener(tabInfo.controller);
        }

          tabInfo.bind(entry, tabLayoutA, tabLayoutB);
    }

    //****************************************************
    protected void setTabFieldLayout(int index, TextField entry)
    //****************************************************
    {
        if (tabItems[index] == null) tabItems[index] = new FieldBinding();

        FieldBinding tabInfo = tabItems[index];

        if ((entry != null) && FringMidlet.isItemCommandsEnabled())
        {
          entry.setItemCommandListener(tabInfo.controller);
        }

        // Unlike setTabField, only the first layout item is bound, and the entry itself is not
        // passed to the binding.
        tabInfo.bindListener(tabLayoutA);
    }

    //*****************************************************
    public void setTabScreen(int index, ContentWindow content)
    //****************************************************
    {
        if (tabItems[index] == null) tabItems[index] = new FieldBinding();

        tabItems[index].bindController(content);

        // Only the first slot's screen initialises the focus manager's lines.
        if (index == 0)
           focusManager.initLines(content);
    }

    //****************************************************
    protected void clearTab(int index)
    //****************************************************
    {
        if (tabItems[index] == null) tabItems[index] = new FieldBinding();

        tabItems[index].unbind();
    }

    //****************************************************
    public void setKeysIgnored(boolean ignored)
    //****************************************************
    {
        keysIgnored = ignored;
    }

    public boolean isKeysIgnored() {
        return keysIgnored;
    }

    //****************************************************
    protected void addTab(String title)
    //****************************************************
    {
        tabs.setTitle(title);
    }

    //****************************************************
    public void setTabsVisible(boolean focus)
    //****************************************************
    {
        tabs.setFocused(focus);
    }

    //****************************************************
    public boolean hasTabs()
    //****************************************************
    {
        return tabs.isFocused();
    }

    //****************************************************
    public void showFirstTab()
    //****************************************************
    {
        setActiveTab(0, false, true);
    }

    //****************************************************
    //****************************************************
    protected synchronized void setActiveTab(final int index, final boolean focusTab, final boolean externalReq)
    //****************************************************
    //****************************************************
    {
        try
        {
            // Set by loadFeedPage for feed slots; for any other slot it stays false.
            boolean currentIsFirstLetter = false;

            try
            {
                // Carries the old tab's focus row from the save step to moveTab; it stays 0 on the
                // first call.
                int  currentCount   = 0;

                synchronized(lock)
                {
                    // remove the items of the previous tab
                    try
                    {
                        // Nothing is deleted on the first call because activeIndex is still -1.
                        if (activeIndex != -1)
                        {
                            if (tabItems[activeIndex] == null)
                            tabItems[activeIndex] = new FieldBinding();

                            // detach the current screen.
                            if (tabItems[activeIndex].controller != null)
                            {
                                // A tab with a text field added three items and a tab without one
                                // added one, so the count deleted here mirrors what the append
                                // step below added for that tab.
                                if (tabItems[activeIndex].pasteField != null)
                                {
                                    // hideEditCommand receives the new index, not the one being
                                    // left.
                                    hideEditCommand(index);
                                    // remove the last three items: listener, text field and fallback listener.
                                    delete(size() - 1);
                                    delete(size() - 1);
                                    delete(size() - 1);
                                }
                                else
                                {
                                    // remove the listener item
                                    try{delete(size() - 1);}catch(Exception e){}
                                }
                            }
                        }
                    }
                    catch(Exception ex)
                    {
                        // A failed delete is logged and the switch continues with the new tab.
                        ErrorLog.logError("FringTabbedForm:setActiveTab: s " + size()+ " ERROR delete Items:", ex);
                    }
                    // ==================================================
                        resetActiveTab(index, focusTab, externalReq);
                    // ==================================================

                    if (activeTab != null)
                    {
                      // activeTab still refers to the tab being left, so its focus row is stored
                      // as its index before the switch.
                      int oldindex = activeTab.controller.getFocusRow();
                      currentCount = oldindex;
                      activeTab.controller.setIndex(oldindex);
                    }

                    // set current state
                    activeIndex = index;

                    // The bar's selection changes before the screen does, so getCurrentIndex
                    // already reports the new slot in the code that follows.
                    tabs.selectItem(index);

                    // Feed slots load their page first, and the result feeds the flag passed to
                    // getFeedView below.
                    if (index >= 43)
                        currentIsFirstLetter = loadFeedPage(index, focusTab);
                    // ==================================================
                    // repaint in a separate thread unless this is the first tab shown
                    boolean dataLoaded = true;

                    // activeTab is only null on startup.
                    if (activeTab == null)
                    {
                        if (tabItems[index] == null)
                            tabItems[index] = new FieldBinding();

                        // On the first call the new screen is repainted directly instead of in a
                        // RefreshThread.
                        activeTab = tabItems[index];
                        dataLoaded = false;
                    }
                    else
                    {
                        if (tabItems[index] == null)
                            tabItems[index] = new FieldBinding();

                        activeTab = tabItems[index];

                        // last update index
                        int oldIndex = activeTab.controller.getIndex();
                        // activeTab is now the new tab, so its own stored index is moved to the
                        // focus row saved from the old tab; for example, an old row of 3 and a
                        // stored index of 0 call moveTab(3, 0).
                        activeTab.controller.moveTab(currentCount, oldIndex);
                    }

                    // Feed slots from 43 replace the controller; slots 1 to 41 call applyNickname
                    // instead, and slots 0 and 42 get neither.
                    if (index >= 43)
                    {
                        // A feed slot's controller is replaced by a view built for that slot each
                        // time it is activated; focusTab or a true result from loadFeedPage sets
                        // its flag.
                        activeTab.controller = getFeedView(index, currentIsFirstLetter | focusTab);
                        dataLoaded = true;
                    }
                    else if (index >= 1
                        && index < 42)
                        applyNickname();

                    try
                    {
                        // The focus item's colours follow the new screen's controller before it
                        // repaints.
                        focusManager.getFocusItem().setColors(activeTab.controller.getBackgroundColor(), activeTab.controller.getForegroundColor());

                        if (dataLoaded)
                        {
                            // When threads may not be started, the refresh runs inline on this
                            // thread; either way the 100 ms sleep follows while the lock is still
                            // held.
                            Thread current = new RefreshThread(this, "FringTabbedForm:setActiveTab:repainter_" + (++tabCounter));
                            if (FringMidlet.isThreadStartAllowed())
                            {
                               current.start();
                            }
                            else
                            {
                                current.run();
                            }
                            Thread.sleep(100);
                        }
                        else
                        {
                            activeTab.controller.repaint();
                        }
                    }
                    catch(Exception ex)
                    {
                        ErrorLog.logError("FringTabbedForm:setActiveTab: Error: size=" + size() + " Repaint ERROR: ", ex);
                    }

                    // restore previous text
                    try
                    {
                      // Appends in the order adapter, field, view, which matches the three
                      // deletions at the start of the next switch away from this tab.
                      Item msg = activeTab.pasteField;
                      if (msg != null)
                      {
                        append(activeTab.pasteAdapter);
                        // The field is sized to the midlet's text width with an unlocked height.
                        activeTab.pasteField.setPreferredSize(FringMidlet.getTextWidth(), -1);
                        append(msg);
                        append(activeTab.view);
                        showEditCommand(index);
                      }
                      else
                      {
                          append(activeTab.pasteAdapter);
                      }
                      //-----------------------------------------------
                      if (FringMidlet.isInputDefaultEnabled() && index > 1 && index < 42)
                      {
                        // Only chat slots 2 to 41 get the default input setup, and only when it is
                        // enabled.
                        setInputDefault(activeTab.pasteField);
                      }
                      //-----------------------------------------------

                     }
                     catch(Exception ex)
                       {
                         ErrorLog.logError("FringTabbedForm:setActiveTab: size=" + size() + " ,ERROR textItem,", ex);
                       }
                }

                // The focus manager is hidden and shown again for every screen except a
                // ContactList2; this step and the ones below run outside the lock.
                if (!(activeTab.controller instanceof ContactList2))
                {
                  focusManager.setVisible(false);
                  focusManager.setVisible(true);
                }

               // After this second repaint, setActiveTabFM hands the switch to the subclass and
               // refreshTextItem retargets the field watcher.
               activeTab.controller.repaint();
               //-----------------------------------------------------------
               setActiveTabFM(index, focusTab, externalReq);
               //-----------------------------------------------------------
               refreshTextItem();
            }
            catch(Exception ex)
            {
              ErrorLog.logError("FringTabbedForm:setActiveTab: error,", ex);
            }
        }
        catch(Exception ex)
        {
          ErrorLog.logError("FringTabbedForm:setActiveTab: Error,", ex);
        }
    }

    //****************************************************
    public void hideTab(int index)
    //****************************************************
    {
        // Whether the slot was selected is read before clearItem, so hiding the shown tab falls
        // back to tab 0.
        boolean selection = tabs.isSelected(index);
                          tabs.clearItem(index);

        if (selection)
        {
            System.out.println("hide tab " + index);
            setActiveTab(0, false, true);
        }
    }


    //****************************************************
    protected void backupSelection()
    //****************************************************
    {
        // backupSelection saves the bar's selection; restoreSelection restores it.
        tabs.backupSelection();
    }

    //****************************************************
    protected void restoreSelection()
    //****************************************************
    {
        tabs.restoreSelection();
    }

    //****************************************************
    protected void restoreTab()
    //****************************************************
    {
        // The current slot is read before switching to tab 0 and cleared afterwards, so the tab
        // that was shown is removed once tab 0 is active.
        int  nextTab = tabs.getCurrentIndex();

        setActiveTab(0, false, true);

        tabs.clearItem(nextTab);
    }

    //****************************************************
    protected void clearFocusedTab()
    //****************************************************
    {
           // Only chat slots 2 to 41 have their text cleared; any other slot returns unchanged.
           if (activeIndex < 2 || activeIndex >= 42) return;

           setItemText("");
    }

    //***************************************************
    public int getCurrentTab()
    //***************************************************
    {
        return tabs.getCurrentIndex();
    }

    //***************************************************
    public String getTabTitle()
    //***************************************************
    {
        return tabs.getCurrentKey();
    }

    //***************************************************
    public int indexOfTab(String name)
    //***************************************************
    {
        // Slot 0 is never matched by name; the loop starts at 1 and skips empty slots.
        for (int i =1; i<tabItems.length; i++)
        {
            String nextName = tabs.getKey(i);
            if (null != nextName)
            {
                if (nextName.equals(name)) return i;
            }
        }

        // Names not held in any slot fall back to localized strings 131 and 132, which map to the
        // fixed slots 1 and 42.
        if (name.equals(LocaleStrings.getString(131))) return 1;
        if (name.equals(LocaleStrings.getString(132))) return 42;
        return -1;
    }

    //***************************************************
    public boolean insertTab(final String tabName, final String iconName, final boolean makeActive)
    //***************************************************
    {
        // An existing tab with the same name is reused: it is activated, or only the current
        // screen repaints, and true is returned.
        for (int i =1; i<tabItems.length; i++)
        {
            String nextName = tabs.getKey(i);
            if (null != nextName)
            {
                if (nextName.equals(tabName))
                {
                    if (makeActive) setActiveTab(i, false, true);
                    else  activeTab.controller.repaint();
                    return true;
                }
            }
        }

        // Names containing the marker go to feed slots from 43, and other names start at chat slot
        // 2; for example, with slots 2 and 3 taken, a new chat name lands in 4.
        int  nextIcon     = 2;

        if (tabName.indexOf("_@&@_") != -1)
           nextIcon = 43;

      // use the first free slot
      while (nextIcon < tabItems.length - 1)
      {
        // A slot counts as taken when isSelected is true; the last slot is never filled because
        // the loop stops at tabItems.length - 1, and false means no free slot was found.
        if (tabs.isSelected(nextIcon))
        {
            nextIcon ++;
        }
        else
        {
            // The last argument is false only while the call tab is active.
            tabs.setItem(nextIcon, tabName, iconName, activeIndex != 1);
            if (makeActive)
              setActiveTab(nextIcon, true, true);
            return true;
        }
      }
      return false;
    }

    //*********************************************************
    public void refreshTab()
    //*********************************************************
    {
        activeTab.controller.repaint();
    }

    //****************************************************
    protected boolean addPending(int id)
    //****************************************************
    {
        return tabs.addPending(id);
    }

    //****************************************************
    protected void startSandglass()
    //****************************************************
    {
        tabs.startTimers();
    }

    //****************************************************
    public void stopSandglass()
    //****************************************************
    {
        tabs.stopTimers();
    }

    //****************************************************
    protected void startBlinking()
    //****************************************************
    {
        tabs.startBlinking();
    }

    //****************************************************
    protected void stopBlinking()
    //****************************************************
    {
        tabs.stopBlinking();
    }

    //****************************************************
    protected boolean moveToTab(boolean forward)
    //****************************************************
    {
        // Moving is blocked while the bar shows the call tab.
        if (tabs.getCurrentIndex() == 1)
        {
            return false;
        }

        int nextTab = forward ? 1  : -1;

        // Stepping starts from the active slot and skips slots where isSelected is false; for
        // example, from 3 forward with only 5 taken it activates 5, and running off either end
        // returns false.
        int startIndex = activeIndex;

        while (true)
        {
            startIndex += nextTab;

            if (startIndex < 0 || startIndex >= tabItems.length)
            {
                return false;
            }
            if (tabs.isSelected(startIndex))
            {
                setActiveTab(startIndex, false, true);
                return true;
            }
        }
    }

    public abstract void showItem(Item item);
    //****************************************************
    public void refreshFocus()
    //****************************************************
    {
        // Does nothing unless this form is the displayed screen.
        if (FringMidlet.display.getCurrent() != this) return;

        // The tab selector takes focus when the midlet is locked or the slot is outside chat slots
        // 2 to 41; on a chat tab the focus manager's item is shown.
        if (FringMidlet.isLocked() || tabs.getCurrentIndex() < 2
                                    || tabs.getCurrentIndex() >= 42)
        {
            // tabSelector is createview.
            showItem(tabSelector);
            activeTab.controller.repaint();
        }
        else
        {
            showItem(getFocusItem());
        }
    }

    //*********************************************************
    public abstract void resetActiveTab(int index, boolean sign, boolean external);
    public abstract void setActiveTabFM(int index, boolean sign, boolean external);

    public abstract AbstractListWindow getFeedView(final int index, final boolean sign);
    protected abstract boolean loadFeedPage(int index, boolean focusFlag);

    protected abstract void showEditCommand(final int index);
    protected abstract void hideEditCommand(int index);

    protected abstract void applyNickname();

    public abstract void onForeground();

    public abstract void markShown();
    public abstract void onBackground();
    public abstract void activatePause();
    public abstract void activateSelect();
    public abstract void clearBackspace();

    public abstract void setInputDefault(TextField entry);
    public abstract void onItemCommand(Command cmd, Item item, ContentWindow currentScreen);
    //***************************/

    //***********************************************)
    protected void setKeyHandling(final boolean value)
    //*********************************************************
    {
       // Without a key handler the signal is skipped.
       if (keyHandler == null) return;

       keyHandler.signal(value);
    }

    //*********************************************************
    protected void setEditing(final boolean value)
    //*********************************************************
    {
       if (keyHandler == null) return;
    }

    //*********************************************************
    public Item getFocusItem()
    ///*********************************************************
    {
        try
        {
            if (focusManager == null)
            {
            }
            // Any failure is logged and rethrown as a RuntimeException that carries the original
            // message.
            return (Item)focusManager.getFocusItem();
        }
        catch(Exception ex)
        {
            ErrorLog.logError("FringTabbedForm:getFocusItem: error,", ex);
            throw new RuntimeException("FringTabbedForm:getFocusItem: error: " + ex);
        }
    }

    //*****************************************************
    public Item getFocusTarget()
    //******************************************************
    {
        // Returns the first layout item, which every tab binding shares.
        return tabLayoutA;
    }

    //*********************************************************
    void dispatchCommand(final Command cmd, final Displayable screen)
    //*********************************************************
    {
        // Commands are dropped when no listener has been set.
        if (tabCommandListener != null)
        {
            tabCommandListener.commandAction(cmd, screen);
        }
    }

    //*********************************************************
    public void onShow()
    //*********************************************************
    {
          // Each showing asks the key handler to check its signal.
          keyHandler.checkSignal();
    }

    //*********************************************************
    void watchField(TextField field)
    //*********************************************************
    {
        // A null field stops the watcher's polling.
        inputWatcher.watch(field);
    }

    //*********************************************************
    void forwardTabEvent(final int index)
    //*********************************************************
    {
        int c = tabs.getCurrentIndex();
         // Highlight events are ignored while the call tab is shown.
         if (c == 1)
         {
             return;
         }

        activeTab.controller.onHighlight(index);
    }

    //*********************************************************
    public void refreshItem()
    //*********************************************************
    {
        // Acts only while the form is shown; a null field is passed to showItem as it is.
        if (isShown())
        {
            showItem(activeTab.pasteField);
        }
    }

    //*********************************************************
    String getItemText()
    //*********************************************************
    {
        // Returns null when no tab is active or the active tab has no field, so callers must check
        // before concatenating.
        if (activeTab == null) return null;
        if (activeTab.pasteField == null)  return null;
        //-------------------------------------------
        return activeTab.pasteField.getString();
    }

    //*********************************************************
    boolean setItemText(String text)
    //*********************************************************
    {
        // Returns false rather than throwing when there is no active tab or field.
        if (activeTab == null) return false;
        if (activeTab.pasteField == null)  return false;
        //-------------------------------------------
        activeTab.pasteField.setString(text);
        return true;
    }

    //*********************************************************
    void refreshTextItem()
    //*********************************************************
    {
        // A chat tab's field (slots 2 to 41) is not watched, so it is not sent on every edit;
        // passing null stops the polling.
        watchField(activeIndex >= 2 && activeIndex < 42 ? null : activeTab.pasteField);
    }

    //*********************************************************
    public boolean isChatTab()
    //*********************************************************
    {
        // Chat slots are 2 to 41, the same range that refreshTextItem and clearFocusedTab use.
        return tabs.getCurrentIndex() >= 2 && tabs.getCurrentIndex() < 42;
    }

    //*********************************************************
    public boolean isContactsTab()
    //*********************************************************
    {
        return tabs.getCurrentIndex() == 0;
    }

    //*********************************************************
    public boolean isCallTab()
    //*********************************************************
    {
        return tabs.getCurrentIndex() == 1;
    }

    //*********************************************************
    public boolean hasTextItem()
    //*********************************************************
    {
        if (activeTab == null) return false;

        return activeTab.pasteField != null;
    }

    //*********************************************************
    public boolean isFocusable()
    //*********************************************************
    {
        // The flag is only stored and returned here.
        return focusable;
    }

    //*********************************************************
    public void setFocusable(boolean focusable)
    //*********************************************************
    {
        this.focusable = focusable;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    //*********************************************************
    void onTabIndex(int mid)
    //*********************************************************
    {
        // A typed character goes into the active tab's field, e.g. the contact search.
        if (mid > 31 && activeTab != null && activeTab.pasteField != null)
        {
            // The char cast maps the code directly, so 32 appends a space; codes 31 and below are
            // ignored.
            setItemText(getItemText() + (char) mid);
        }
    }

    //*********************************************************
    int  flushLines()
    //*********************************************************
    {
       return focusManager.flushLines();
    }

    //*********************************************************
    boolean moveFocus(final boolean down)
    //*********************************************************
    {
       return focusManager.moveFocus(down);
    }

    //*********************************************************
    int  getLayoutLineCount()
    //*********************************************************
    {
      return focusManager.getLineCount();
    }

    //*********************************************************
    int resizeLines(ContentWindow client)
    //*********************************************************
    {
        return focusManager.resize(client);
    }

    //*********************************************************
    void resetLines()
    //*********************************************************
    {
        focusManager.resetIndex();
    }

    //*********************************************************
    int layoutScreen(final ContentWindow client, final int width, final int height)
    //*********************************************************
    {
        // The client lays itself out against this form's focus manager.
        return client.layoutItem(focusManager, width, height);
    }

    //*********************************************
    boolean isCurrentScreen(ContentWindow client)
    //*********************************************
    {
        // Compares by identity with the active tab's controller.
        if (activeTab == null) return false;
        else return activeTab.controller == client;
    }

    //*********************************************************
    public void repaintTab()
    //*********************************************************
    {
        activeTab.controller.repaint();
    }

    //*********************************************************
    void startRepainter()
    //*********************************************************
    {
        repainter.clearPending();
    }

    //*********************************************************
    void stopRepainter()
    //*********************************************************
    {
        repainter.notifyIfAvailable();
    }

    //*********************************************************
    int getFocusLine()
    //*********************************************************
    {
        return focusManager.getFocusIndex();
    }
}
