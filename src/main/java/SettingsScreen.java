/*
 * Runs the settings menu and the channel sign-in flow as one shared instance. show builds a fresh
 * settings list each time, and commandAction dispatches on the selected entry's text. setChannels
 * builds the channel list, whose check-box changes arrive in itemChanged and lead to a password
 * form, an info form or the connecting screen. channelNames holds each channel's id at the same
 * index as its list item, and the state-update methods rely on that. Starting a sign-in schedules
 * a two-minute timer that shows a message from onTimer unless returnToChannelList cancels it
 * first.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

public final class SettingsScreen
implements
    Observer,
    ServiceListener,
    CommandListener
{
    /**
     * The UI manager that every screen switch, alert and preference access here goes through.
     */
    protected UiManager controller = null;

    private TextField nameField = null;

    private TextField passwordField = null;

    private Vector channelNames = null;

    private ItemListStateActivator channelList = null;
    private TitledForm channelInfoForm = null;
    private TitledForm passwordForm = null;
    private SelectionList settingsList = null;

    /**
     * Id of the channel last toggled in the channel list. The info and password forms, and their
     * commands, act on this channel.
     */
    private String selectedChannel = null;

    /**
     * The pending sign-in timer, or null once it has fired or been cancelled.
     */
    protected DelayedTask serviceTimer = null;

    protected boolean serviceActive = false;

    protected AutoStartManager settingsStore = null;

    /**
     * Mirrors the stored auto-start mode. It is read from preferences whenever the list is built,
     * and flipped only after the store accepts a change.
     */
    protected boolean autoStartEnabled = false;

    /**
     * These labels also act as command keys, because commandAction picks an action by comparing
     * the selected entry's text with these strings.
     */
    protected static final String ITEM_CHANNEL = LocaleStrings.getString(283);
    protected static final String ITEM_STATUS = LocaleStrings.getString(284);
    protected static final String ITEM_USER = LocaleStrings.getString(286);
    private static final String ITEM_AUTO_START_OFF = LocaleStrings.getString(280);
    private static final String ITEM_AUTO_START_ON = LocaleStrings.getString(279);
    private static final String ITEM_ABOUT = LocaleStrings.getString(104);

    protected static final Command BACK_COMMAND = new Command(LocaleStrings.getString(225), Command.BACK, 5);

    protected static final Command ABOUT_COMMAND = new Command(LocaleStrings.getString(40), Command.ITEM, 5);

    private static final Command SAVE_COMMAND = new Command(LocaleStrings.getString(44), Command.ITEM, 5);

    private static SettingsScreen instance = null;

    public static SettingsScreen getInstance()
    {
        // The single instance is created on first use and returned on every later call.
        if (instance == null)
        {
            instance = new SettingsScreen();
        }

        return instance;
    }

    private SettingsScreen()
    {
        this.controller = FringMidlet.getUiManager();
    }

    protected AutoStartManager getSettingsStore()
    {
        // The auto-start store is created lazily on first use and reused afterwards.
        if (settingsStore == null)
        {
            settingsStore = new AutoStartManager();
        }

        return settingsStore;
    }

    void updateItemState(int index, boolean newState)
    {
        if (settingsList == null) { return; }

        settingsList.setItemChecked(index, newState);
    }

    void stopServiceIfIdle()
    {
        // Only when device contacts are unavailable and a service is marked active is the status
        // entry reset and the flag cleared.
        if (!DeviceContacts.getInstance().isAvailable())
        {
            if (serviceActive)
            {
                if (settingsList != null)
                {
                    settingsList.setItemContent(13, ITEM_STATUS, null);
                }

                serviceActive = false;
            }
        }
    }

    private void buildSettingsList()
    {

        // The list is rebuilt on each show, so its optional entries follow the current state. The
        // status entry appears only once setChannels has run, and the auto-start entry only where
        // the midlet supports it.
        settingsList = new SelectionList(LocaleStrings.getString(289), Choice.IMPLICIT, this);
        settingsList.setCommandListener(this);
        settingsList.addCommand(BACK_COMMAND);

        settingsList.addItem(ITEM_CHANNEL, null);

        if (channelList != null)
        {
            settingsList.addItem(ITEM_STATUS, null);
        }

        if (FringMidlet.isAutoStartSupported())
        {
            //--- auto-start
            String pref = controller.getPreference("prefAutoStartMode");
            // Any stored value other than "true", including no value at all, counts as off.
            this.autoStartEnabled = pref != null && pref.equals("true");

            if (autoStartEnabled)
            {
                settingsList.addItem(ITEM_AUTO_START_ON, null);
            }
            else
            {
                settingsList.addItem(ITEM_AUTO_START_OFF, null);
            }
        }

        settingsList.addItem(ITEM_USER, null);
        settingsList.addItem(ITEM_ABOUT, null);

        settingsList.setItemFont(0, FringMidlet.getCustomFont());
    }

    private void disposeList()
    {
        if (settingsList != null)
        {
            // While the list is still on screen, nothing is cleared and the reference is kept.
            if (settingsList.isShown())
            {
                return;
            }
            settingsList.deleteAll();
            settingsList.removeCommand(BACK_COMMAND);
            settingsList.removeCommand(SelectableList.selectCommand);
        }
        settingsList = null;
    }

    void show(Display display)
    {
        buildSettingsList();
        display.setCurrent(settingsList);
    }

    boolean isServiceActive()
    {
        return this.serviceActive;
    }

    public void commandAction(Command c, Displayable d)
    {
        try
        {
            // Passed on to the chat screen without returning. The later checks still run, but they
            // only act on other commands.
            if (c == TitledForm.sizeChangedCommand)
            {
                controller.getChatScreen().commandAction(c, d);
            }

            if (c == ABOUT_COMMAND)
            {
                controller.showChatScreen();
                return;
            }

            if (c == BACK_COMMAND)
            {
                // The chat screen is shown first, because disposeList leaves the list alone while
                // it is still displayed.
                controller.showChatScreen();
                disposeList();
                return;
            }

            if (c == UiManager.cancelCommand)
            {
                // Detaching the listener stops item changes from reaching itemChanged once the
                // channel list is left.
                this.channelList.setListener(null);

                controller.showChatScreen();
                controller.getChatScreen().refresh();
                return;
            }

            if (d == channelInfoForm)
            {
                // Declining re-checks the channel, undoing the uncheck that opened this form, and
                // returns to the list with the listener attached again.
                if (c == UiManager.declineCommand)
                {
                    this.forceChannelState(this.selectedChannel + "", true);
                    this.channelList.setListener(this);
                    this.controller.setScreen(this.channelList);
                    return;
                }

                if (c == UiManager.acceptCommand)
                {
                    // Accepting records the channel with a false flag and no credentials, then
                    // returns to the channel list.
                    RecordManager.getInstance().addRecord(
                        this.selectedChannel, null, null, false);

                    this.channelList.setListener(this);
                    this.controller.setScreen(this.channelList);
                }

                return;
            }

            if (d == passwordForm)
            {
                if (c == SAVE_COMMAND)
                {
                    // Both fields must be non-empty after trimming; otherwise an alert is shown
                    // and the form stays open.
                    final String name = nameField.getString().trim();
                    final String password = passwordField.getString().trim();

                    if (name == null || password == null ||
                        name.length() == 0 || password.length() == 0)
                    {
                        controller.showAlert(
                            LocaleStrings.getString(287), null, -1);
                        return;
                    }

                    // Credentials go into the channel's entry, into a record, and into the
                    // preferences "channel <id> name" and "channel <id> password", which
                    // showPasswordForm reads back to prefill the form. Failed preference saves are
                    // ignored.
                    RecordManager.getInstance().findEntry(this.selectedChannel).setSender(name, password);
                    try
                    {
                        controller.savePreferences();
                    }
                    catch (RecordStoreException ex)
                    {
                    }

                    RecordManager.getInstance().addRecord(
                        this.selectedChannel, name, password, true);

                    try
                    {
                        controller.setPreference("channel " + this.selectedChannel +
                            " name", name);

                        controller.setPreference("channel " + this.selectedChannel +
                            " password", password);

                        controller.savePreferences();
                    }
                    catch (RecordStoreException ex) { }

                    // Moves to the connecting screen with cancel in place of exit. Cancel is
                    // removed before it is added so that it appears only once.
                    controller.setConnectingTitle(LocaleStrings.getString(55));
                    controller.setSpinnerVisible(true);

                    controller.removeConnectingCommand(UiManager.exitCommand);
                    controller.removeConnectingCommand(UiManager.cancelCommand);
                    controller.addConnectingCommand(UiManager.cancelCommand);

                    controller.returnToConnecting();

                    // 120000 ms is two minutes. onTimer runs then unless returnToChannelList has
                    // cancelled the timer.
                    int delay = 120000;

                    serviceTimer = new DelayedTask("ServiceTimer", this);
                    serviceTimer.scheduleOnce(delay);
                }

                return;
            }

            // Everything below this point handles the settings list only.
            if (!(d == settingsList)) { return; }

            SelectionList list = null;
            try
            {
                list = (SelectionList)d;
            }
            catch (Exception ex)
            {
                ErrorLog.logError("Setting:commandAction: Error casting to list: ", ex);
                return;
            }

            // Entries are matched by text rather than by position, because the optional status and
            // auto-start entries shift the positions.
            int index = list.getSelectedIndex();

            if (c != SelectableList.selectCommand) { return; }
            String label = null;
            try
            {
                label = list.getItemText(index);
            }
            catch (Throwable t)
            {
                label = null;
            }
            if (label == null)
            {
                return;
            }
            else if (label.equals(ITEM_CHANNEL))
            {
                controller.showServices();
            }
            else if (label.equals(ITEM_STATUS))
            {
                returnToChannelList();
            }
            else if (label.equals(ITEM_USER))
            {
                showUserInfo();
            }
            else if (label.equals(ITEM_ABOUT))
            {
                showAbout();
            }
            else if (label.equals(ITEM_AUTO_START_ON) ||
                label.equals(ITEM_AUTO_START_OFF))
            {
                // The index is passed on so the toggled entry's label can be updated in place.
                toggleAutoStart(index);
            }
        }
        catch (Exception ex)
        {
            // Any exception thrown while handling a command is printed and not rethrown.
            ex.printStackTrace();
        }
    }

    public void itemChanged(int index, boolean newState, Displayable d)
    {
        if ((d == this.channelList))
        {
            // The list position maps to channelNames at the same index; position 2, for example,
            // gives the third id.
            this.selectedChannel =
                (String)this.channelNames.elementAt(index);

            if (newState)
            {
                // A starred channel needs credentials, so checking it opens the password form. Any
                // other channel is signed in straight away through addRecord and the connecting
                // screen.
                if (RecordManager.getInstance().findEntry(this.selectedChannel).starred)
                {
                    this.showPasswordForm();
                }

                else
                {
                    RecordManager.getInstance().addRecord(
                        this.selectedChannel, null, null, true);

                    this.controller.setConnectingTitle(LocaleStrings.getString(55));
                    this.controller.setSpinnerVisible(true);

                    this.controller.removeConnectingCommand(UiManager.exitCommand);
                    this.controller.removeConnectingCommand(UiManager.cancelCommand);
                    this.controller.addConnectingCommand(UiManager.cancelCommand);

                    this.controller.returnToConnecting();

                    int delay = 120000;

                    this.serviceTimer = new DelayedTask("ServiceTimer", this);
                    this.serviceTimer.scheduleOnce(delay);
                }
            }

            else
            {
                // Unchecking opens the info form, and its accept or decline command decides the
                // outcome.
                this.showChannelInfo();
            }
        }
    }

    protected void showAbout()
    {
        String date = "Nov 12, 2009";
        StringItem versionItem = new StringItem(null, LocaleStrings.getString(39) + FringMidlet.midletVersion);
        versionItem.setLayout(Item.LAYOUT_CENTER |
            Item.LAYOUT_2 |
            Item.LAYOUT_NEWLINE_BEFORE |
            Item.LAYOUT_NEWLINE_AFTER);

        StringItem infoItem2 = new StringItem(null, date);
        infoItem2.setLayout(Item.LAYOUT_CENTER |
            Item.LAYOUT_2 |
            Item.LAYOUT_NEWLINE_BEFORE |
            Item.LAYOUT_NEWLINE_AFTER);

        StringItem infoItem1 = new StringItem(null, LocaleStrings.getString(35));
        infoItem1.setLayout(Item.LAYOUT_CENTER   | Item.LAYOUT_NEWLINE_AFTER);

        StringItem infoItem3 = new StringItem(null, LocaleStrings.getString(36));
        infoItem3.setLayout(Item.LAYOUT_CENTER   | Item.LAYOUT_NEWLINE_AFTER);

        StringItem infoItem4 = new StringItem(null, LocaleStrings.getString(38));
        infoItem4.setLayout(Item.LAYOUT_CENTER   | Item.LAYOUT_NEWLINE_AFTER);

        StringItem infoItem5 = new StringItem(null, LocaleStrings.getString(37));
        infoItem5.setLayout(Item.LAYOUT_CENTER   | Item.LAYOUT_NEWLINE_AFTER);

        TitledForm form = new TitledForm("About", FringMidlet.getTitleFont());
        // ABOUT_COMMAND is the only command on this form, and it returns to the chat screen.
        form.addCommand(ABOUT_COMMAND);

        form.setCommandListener(this);

        try
        {
            Image icon = ImageResources.getIcon("ABOUT_FRING");

            ImageItem aboutIcon =
                new ImageItem("", icon, Item.LAYOUT_DEFAULT, "");

            aboutIcon.setLayout(Item.LAYOUT_TOP |
                Item.LAYOUT_CENTER |
                Item.LAYOUT_NEWLINE_AFTER);

            form.append(aboutIcon);
        }
        catch (NullPointerException ex) { }

        form.append(versionItem);
        form.append(infoItem2);
        form.append(infoItem1);
        form.append(infoItem3);
        form.append(infoItem4);
        form.append(infoItem5);

        controller.setScreen(form);
    }

    public void onTimer(String id)
    {
        // Only the sign-in timer id is handled; the message goes out through showMessage with
        // timeout -2.
        if (id.equals("ServiceTimer"))
        {
            try
            {
                showMessage(
                    new StringBuffer().append(LocaleStrings.getString(229)).append(LocaleStrings.getString(231)).append("\n").append(LocaleStrings.getString(232)).toString(), null, -2);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            this.serviceTimer = null;

            return;
        }
    }

    public void updateChannelState(String channel, boolean state)
    {
        // A state change is mirrored only while the connecting form exists and is shown.
        // forceChannelState below skips that check.
        if ((this.channelList == null) ||
            !this.controller.hasConnectingForm() ||
            !this.controller.isConnectingShown())
        {
            return;
        }

        int index = 0;

        // Walks channelNames to find the id's position, which is also the list item to check. An
        // unknown id changes nothing.
        Enumeration channelItems = this.channelNames.elements();
        while (channelItems.hasMoreElements())
        {
            String text = (String)channelItems.nextElement();
            if (text.equals(channel))
            {
                this.channelList.setChecked(index, state);
                break;
            }
            ++index;
        }
    }

    public void forceChannelState(String channel, boolean state)
    {
        if ((this.channelList == null))
        {
            return;
        }

        int index = 0;

        Enumeration channelItems = this.channelNames.elements();
        while (channelItems.hasMoreElements())
        {
            String text = (String)channelItems.nextElement();
            if (text.equals(channel))
            {
                this.channelList.setChecked(index, state);
                break;
            }
            ++index;
        }
    }

    /** The channels the server offers: their ids, and a list item for each, checked while signed in. */
    void setChannels(Vector channels)
    {
        // Each call replaces both the ids and the list, keeping item i and channelNames entry i
        // for the same channel; for example, messageId 7 is stored as "7".
        channelNames = new Vector();
        channelList = new ItemListStateActivator(LocaleStrings.getString(233), Choice.MULTIPLE);
        channelList.addCommand(SelectableList.selectCommand);
        channelList.addCommand(UiManager.cancelCommand);
        channelList.setCommandListener(this);

        for (int i = 0; i < channels.size(); i++)
        {
            Message channel = (Message)channels.elementAt(i);
            channelNames.addElement(String.valueOf(channel.messageId));
            channelList.append(channel.title, null);
            // Each item's initial check state comes from its channel's isCompressed result.
            channelList.setChecked(i, channel.isCompressed());
        }
    }

    void showChannelInfo()
    {
        this.channelInfoForm =
            new TitledForm(LocaleStrings.getString(51), FringMidlet.getTitleFont());

        StringItem text = new StringItem(null, LocaleStrings.getString(48));

        this.channelInfoForm.append(text);

        this.channelInfoForm.addCommand(UiManager.acceptCommand);
        this.channelInfoForm.addCommand(UiManager.declineCommand);

        this.channelInfoForm.setCommandListener(this);

        // Item changes are ignored while this form is up. Its accept and decline commands attach
        // the listener again.
        this.channelList.setListener(null);

        this.controller.setScreen(this.channelInfoForm);
    }

    void showPasswordForm()
    {
        this.passwordForm =
            new TitledForm(LocaleStrings.getString(51),
                FringMidlet.getTitleFont());

        // The name holds up to 50 characters. The password holds up to 15 and is masked.
        this.nameField = new TextField(
            LocaleStrings.getString(204), null, 50,
            TextField.NON_PREDICTIVE);

        this.passwordField = new TextField(
            new StringBuffer().append(LocaleStrings.getString(202)).append("  ").toString(),
            null,
            15,
            TextField.URL | TextField.PASSWORD);

        this.passwordField.setInitialInputMode("MIDP_LOWERCASE_LATIN");

        this.passwordForm.setCommandListener(this);
        this.passwordForm.addCommand(UiManager.cancelCommand);
        this.passwordForm.addCommand(SAVE_COMMAND);

        final String name = this.controller.getPreference(
            "channel " + this.selectedChannel + " name");

        // The password is read only when a name was stored. With no stored name, both fields start
        // empty.
        if (name == null || name.length() == 0)
        {
            this.nameField.setString("");
            this.passwordField.setString("");
        }

        else
        {
            this.nameField.setString(name);

            final String password = this.controller.getPreference(
                "channel " + this.selectedChannel + " password");

            this.passwordField.setString(password);
        }

        final String channelName = RecordManager.getInstance().findEntry(
            this.selectedChannel).title;

        StringItem text = new StringItem(
            "",
            new StringBuffer().append(LocaleStrings.getString(45)).append(" ").append(channelName).toString());

        this.passwordForm.append(text);

        this.passwordForm.append(this.nameField);
        this.passwordForm.append(this.passwordField);

        // Item changes are ignored while the password form is up. returnToChannelList attaches the
        // listener again.
        this.channelList.setListener(null);

        this.controller.setScreen(this.passwordForm);
    }

    void showErrorMessage()
    {
        this.showMessage(
            new StringBuffer().append(LocaleStrings.getString(229)).append(LocaleStrings.getString(231))
            .append("\n").append(LocaleStrings.getString(232)).toString(),
            this.passwordForm, -2);
    }

    void showMessage(String text, Displayable backScreen, int timeout)
    {
        // With no known channels, the alert gets a null back screen instead of the one passed in.
        if (channelNames == null || channelNames.size() <= 0)
        {
            controller.showAlert(text, null, timeout);
            return;
        }

        controller.showAlert(text, backScreen, timeout);
    }

    void returnToChannelList()
    {
        // Cancels any pending sign-in timer so its message does not appear after the user is back
        // on the list.
        if (this.serviceTimer != null)
        {
            this.serviceTimer.cancel();
            this.serviceTimer = null;
        }
        this.channelList.setListener(this);
        this.controller.setScreen(this.channelList);
    }

    private void toggleAutoStart(int index)
    {
        try
        {
            // The store is updated first, and the flag flips only if that succeeds. On failure an
            // alert is shown over the chat screen and the label is left as it was.
            getSettingsStore().setAutoStartMode(!autoStartEnabled);
            autoStartEnabled = !autoStartEnabled;
        }
        catch (Exception ex)
        {
            controller.showAlert(
                LocaleStrings.getString(276),
                controller.getChatScreen(), -1);
            return;
        }

        if (settingsList != null)
        {
            if (autoStartEnabled)
            {
                settingsList.setItemContent(index, ITEM_AUTO_START_ON, null);
            }
            else
            {
                settingsList.setItemContent(index, ITEM_AUTO_START_OFF, null);
            }
        }

        controller.showChatScreen();
    }

    public void showUserInfo()
    {
        // Shows the stored "usr" preference after a localized prefix, returning to the chat
        // screen.
        String ver =
            controller.getPreference("usr");

        controller.showAlert(
            new StringBuffer().append(LocaleStrings.getString(288)).append(ver).toString(),
            controller.getChatScreen(), -2);
    }
}
