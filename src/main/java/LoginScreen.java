/*
 * Drives the sign-in flow through six screens: a login-help screen, a login form, a registration
 * form, a wait screen, an error screen and a list of alternative IDs. Each screen is built lazily
 * by a create method and discarded by a hide method, which strips its commands and nulls its
 * field. commandAction routes by the screen and command that fired. register checks the entered
 * fields and sends them through the UiManager's client, and handleServerMessage reacts to the
 * server's replies by showing the error, options or parent screen. When the application supplies a
 * userID property and nothing is stored yet, auto-registration mode decodes that ID and shows it
 * read-only.
 */
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class LoginScreen implements CommandListener {
    /**
     * cmdBack shuts the application down from any screen, because commandAction checks it before
     * looking at which screen is current.
     */
    private final static Command cmdRegister   = new Command(LocaleStrings.getString(97),  Command.ITEM, 1);
    private final static Command cmdBack       = new Command(LocaleStrings.getString(94),  Command.ITEM, 8);
    private final static Command cmdLogin      = new Command(LocaleStrings.getString(96),  Command.ITEM, 5);
    private final static Command cmdNewAccount = new Command(LocaleStrings.getString(93),  Command.ITEM, 5);
    private final static Command cmdRetry      = new Command(LocaleStrings.getString(239), Command.ITEM, 5);
    private final static Command cmdCancel     = new Command(LocaleStrings.getString(270), Command.ITEM, 5);
    private final static Command cmdSelect     = new Command(LocaleStrings.getString(269), Command.ITEM, 5);
    private final static Command cmdExit       = new Command(LocaleStrings.getString(268), Command.BACK, 5);
    private CipherSession crypto = null;
    private TitledForm waitForm = null;
    private TitledForm loginHelpForm = null;
    private TitledForm registrationForm = null;
    private TitledForm loginForm = null;
    private TitledForm errorForm = null;
    private SelectableList optionsForm = null;
    /**
     * Supplies screen switching, alerts, stored preferences and the network client for every step
     * of the flow.
     */
    private UiManager navigator = null;
    /**
     * userField, nickField and passwordField are shared by the login and registration forms. An
     * Item may belong to only one Form at a time, so each show method empties the other form
     * before appending them.
     */
    private TextField userField = null;
    private StringItem accountLabel = null;
    private TextField passwordField = null;
    private TextField nickField = null;
    private Form parentForm = null;
    /**
     * Set by register: true when it is called from the registration form, false when called from
     * the login form.
     */
    private boolean isNewAccount = false;
    private String userIdParam = null;
    private String currentUser = null;
    private String inviterId = null;
    /**
     * Fixed in the constructor. When true, the user ID comes from decoding the userID application
     * property instead of from the user field, and the back command is withheld on registration.
     */
    private boolean autoRegister = false;
    /**
     * Its text becomes the connecting title once register has sent the credentials.
     */
    StringItem statusItem = new StringItem(null,LocaleStrings.getString(55));

    void showWaitForm() {
        if (waitForm == null) {
            createWaitForm();
        }
        navigator.setScreen(waitForm);
    }

    void showLoginForm() {
        resetLoginForm();
    }

    boolean isNewAccount() {
        return isNewAccount;
    }

    /**
     * Prefills the fields from stored preferences, and fills nick and password only when a stored
     * user exists. Any exception is swallowed, so a failure before autoRegister is set leaves the
     * screen in manual mode.
     */
    public LoginScreen(Form parentForm) {
        try {
            statusItem.setLayout(Item.LAYOUT_CENTER);
            this.parentForm = parentForm;
            this.navigator = FringMidlet.getUiManager();
            crypto = new CipherSession();
            userField = new TextField(LocaleStrings.getString(85), null, 50, TextField.NON_PREDICTIVE);
            accountLabel = new StringItem(LocaleStrings.getString(86), null);
            nickField = new TextField(LocaleStrings.getString(87), null, 50, TextField.NON_PREDICTIVE);
            // Passwords are masked and capped at 15 characters.
            passwordField = new TextField(LocaleStrings.getString(88), null, 15, TextField.PASSWORD | TextField.URL);
            passwordField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
            String savedUser = navigator.getPreference("usr");
            if (savedUser!=null) {
                userField.setString(savedUser);
                nickField.setString(navigator.getPreference("nick"));
                passwordField.setString(navigator.getPreference("pwd"));
            }
            userIdParam = FringMidlet.getApplicationProperty("userID");
            inviterId = FringMidlet.getApplicationProperty("inviterID");
            // Auto-registration needs all three conditions: the userID property is present, the
            // user field is empty (no stored usr preference, or an empty one), and no credentials
            // are stored.
            if (userIdParam != null && userField.getString().length() == 0 && !navigator.hasStoredCredentials()) {
                autoRegister = true;
            }
        } catch (Exception e) {
        }
    }

    private void createWaitForm() {
        waitForm = new TitledForm(LocaleStrings.getString(84), FringMidlet.getTitleFont());
        waitForm.setCommandListener(this);
        StringItem si = new StringItem(null, LocaleStrings.getString(83));
        waitForm.append(si);
        waitForm.addCommand(cmdCancel);
        waitForm.addCommand(cmdExit);
    }

    /**
     * Each hide method removes the form's commands and items and drops the reference, so the
     * matching show method builds a fresh screen next time; a null form is skipped.
     */
    private void hideWaitForm() {
        if (waitForm != null) {
            waitForm.removeCommand(cmdExit);
            waitForm.removeCommand(cmdCancel);
            waitForm.deleteAll();
        }
        waitForm = null;
    }

    private void createLoginHelpForm() {
        String title = LocaleStrings.getString(89);
        loginHelpForm = new TitledForm(title, FringMidlet.getTitleFont());
        loginHelpForm.setCommandListener(this);
        StringItem si1 = new StringItem(null, LocaleStrings.getString(92));
        StringItem si2 = new StringItem(null, LocaleStrings.getString(90));
        StringItem si3 = new StringItem(null, LocaleStrings.getString(91));
        loginHelpForm.append(si1);
        loginHelpForm.append(si2);
        loginHelpForm.append(si3);
        loginHelpForm.addCommand(cmdNewAccount);
        loginHelpForm.addCommand(cmdLogin);
    }

    public void hideLoginHelpForm() {
        if (loginHelpForm != null) {
            loginHelpForm.removeCommand(cmdNewAccount);
            loginHelpForm.removeCommand(cmdLogin);
            loginHelpForm.deleteAll();
        }
        loginHelpForm = null;
    }

    private void createRegistrationForm() {
        registrationForm = new TitledForm("Registration", FringMidlet.getTitleFont());
        registrationForm.setCommandListener(this);
        // In auto-registration the back command is left off, so the user cannot leave registration
        // for the login path; commandAction checks the same flag.
        if (!autoRegister) registrationForm.addCommand(UiManager.backCommand);
        registrationForm.addCommand(cmdRegister);
        registrationForm.addCommand(cmdBack);
    }

    private void hideRegistrationForm() {
        if (registrationForm != null) {
            registrationForm.removeCommand(cmdBack);
            registrationForm.removeCommand(UiManager.backCommand);
            registrationForm.removeCommand(cmdRegister);
            registrationForm.deleteAll();
        }
        registrationForm = null;
    }

    private void createLoginForm() {
        String title = LocaleStrings.getString(98);
        loginForm = new TitledForm(title, FringMidlet.getTitleFont());
        loginForm.setCommandListener(this);
        loginForm.addCommand(UiManager.backCommand);
        loginForm.addCommand(cmdRegister);
        loginForm.addCommand(cmdBack);
    }

    private void hideLoginForm() {
        if (loginForm != null) {
            loginForm.removeCommand(cmdBack);
            loginForm.removeCommand(UiManager.backCommand);
            loginForm.removeCommand(cmdRegister);
            loginForm.deleteAll();
        }
        loginForm = null;
    }

    private void createErrorForm() {
        String title = LocaleStrings.getString(236);
        errorForm = new TitledForm(title, FringMidlet.getTitleFont());
        errorForm.setCommandListener(this);
        errorForm.addCommand(cmdRetry);
        errorForm.addCommand(cmdBack);
    }

    private void hideErrorForm() {
        if (errorForm != null) {
            errorForm.removeCommand(cmdBack);
            errorForm.removeCommand(cmdRetry);
            errorForm.deleteAll();
        }
        errorForm = null;
    }

    private void createOptionsForm() {
        // An exclusive list keeps one alternative ID selected when cmdSelect fires.
        optionsForm = new SelectableList(LocaleStrings.getString(271), Choice.EXCLUSIVE);
        optionsForm.setCommandListener(this);
        optionsForm.addCommand(cmdSelect);
        // cmdExit on this list leads to registration without a prefilled ID.
        if (FringMidlet.isOptionsEnabled()) {
            optionsForm.addCommand(cmdExit);
        }
    }

    private void hideOptionsForm() {
        if (optionsForm != null) {
            optionsForm.removeCommand(cmdExit);
            optionsForm.removeCommand(cmdSelect);
            optionsForm.deleteAll();
        }
        optionsForm = null;
    }

    /**
     * Apart from cmdBack, the displayable picks the branch. Cancelling the wait screen returns to
     * login(). The help screen leads to the login or registration form. The registration and login
     * forms submit through register(true) and register(false). The error screen retries according
     * to the mode, and the options list prefills registration with the chosen ID.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == cmdBack) {
            FringMidlet.getInstance().shutdown();
        } else {
            if (d == waitForm) {
                if (c == cmdCancel) {
                    login();
                } else if (c == cmdExit) {
                    FringMidlet.getInstance().shutdown();
                }
            } else if (d == loginHelpForm) {
                if (c == cmdLogin) {                    
                    resetLoginForm();
                } else if (c == cmdNewAccount) {
                    showRegistrationForm(null);
                }
            } else if (d == registrationForm) {
                if (c == cmdRegister) {
                    register(true);
                } else if (c == UiManager.backCommand && !autoRegister) {
                    login();
                }
            } else if (d == loginForm) {
                if (c == cmdRegister) {
                    register(false);
                } else if (c == UiManager.backCommand) {
                    login();
                }
            } else if (d == errorForm) {
                if (c == cmdRetry) {
                    if (autoRegister) {
                        showRegistrationForm(null);
                    } else {
                       resetLoginForm();
                    }
                }
            } else if (d == optionsForm) {
                if (c == cmdSelect) {
                    showRegistrationForm(optionsForm.getString(optionsForm.getSelectedIndex()));
                } else if (c == cmdExit) {
                    showRegistrationForm(null);
                }
            }
        }
    }

    /**
     * In auto-registration with a decodable ID, the registration form is shown and the method
     * returns before the hide calls, so the other forms stay built. Otherwise the help screen is
     * shown and the login, registration and wait forms are discarded. Exceptions are swallowed.
     */
    public void login() {
        try {
            if (autoRegister) {
                currentUser = decodeSavedUser(userIdParam);
                if (currentUser != null) {
                    accountLabel.setText(currentUser);
                    showRegistrationForm(currentUser);
                    return;
                }
                else {
                    if (loginHelpForm == null) {
                        createLoginHelpForm();
                    }
                    navigator.setScreen(loginHelpForm);
                }

            } else {
                if (loginHelpForm == null) {
                    createLoginHelpForm();
                }
                navigator.setScreen(loginHelpForm);
            }
            hideLoginForm();
            hideRegistrationForm();
            hideWaitForm();
        } catch (Exception e) {
        }
    }

     /**
      * A null user refills every field from preferences. A given user, from the options list or
      * the decoded ID, replaces the user field and clears the password, but the nick keeps its
      * current value.
      */
     private void showRegistrationForm(String user) {
        try {
            if (registrationForm == null) {
                createRegistrationForm();
            } else {
                registrationForm.deleteAll();
            }
            // Emptying the login form frees the shared fields so they can be appended here.
            if (loginForm != null) {
                loginForm.deleteAll();
            }
            if (user == null) {
                userField.setString(navigator.getPreference("usr"));
                nickField.setString(navigator.getPreference("nick"));
                passwordField.setString(navigator.getPreference("pwd"));
            } else {
                userField.setString(user);
                passwordField.setString("");
            }
            // The label shows the decoded ID, and userField is still set to currentUser so
            // updateAccount sends that ID.
            if (autoRegister) {
                registrationForm.append(accountLabel);
                userField.setString(currentUser);                        
            } else {
                registrationForm.append(userField);
            }
            registrationForm.append(nickField);
            registrationForm.append(passwordField);
            navigator.setScreen(registrationForm);
            hideErrorForm();
            hideLoginHelpForm();
            hideOptionsForm();
        } catch (Exception e) {
        }
    }

     /**
      * Shows only the user ID and password from preferences; the nick field is not on this form.
      * The registration form is emptied first to free the shared fields.
      */
     private void resetLoginForm() {
        if (registrationForm != null) {
            registrationForm.deleteAll();
        }
        if (loginForm == null) {
            createLoginForm();
        } else {
            loginForm.deleteAll();
        }
        userField.setString(navigator.getPreference("usr"));
        passwordField.setString(navigator.getPreference("pwd"));
        loginForm.append(userField);
        loginForm.append(passwordField);
        navigator.setScreen(loginForm);
        hideErrorForm();
        hideLoginHelpForm();
    }

    /**
     * The error form is emptied and refilled on each call, so repeated failures show one message
     * and not a growing list.
     */
    private void showErrorForm() {
        if (errorForm == null) {
            createErrorForm();
        } else {
            errorForm.deleteAll();
        }
        StringItem si = new StringItem(null, LocaleStrings.getString(237));
        errorForm.append(si);
        navigator.setScreen(errorForm);
    }

    /**
     * Parses the IDs between the quote after the prefix (skipped by the +1) and the next quote,
     * splitting on ':'. Example: optionalIDs="ann:bob" gives i=13 and endOptions=20. The first
     * pass cuts "ann" at the colon at 16; the second finds no colon and takes "bob" from 17 to 20.
     * An empty list still appends one empty entry.
     */
    private void showOptions(String msg) {
        int i=0;
        int j=0;
        int endOptions=0;
        String arg=null;
        Vector tmp = new Vector();
        if (optionsForm == null) {
            createOptionsForm();
        } else {
            optionsForm.deleteAll();
        }
        i="optionalIDs=".length()+1;
        // A closing quote must follow the list. Without one, endOptions is -1, nothing is
        // appended, and setSelectedIndex(0) throws.
        endOptions = msg.indexOf("\"", i);
        while (j <= endOptions) {
            j = msg.indexOf(":", i);
            if (j==-1) {
                arg= msg.substring(i, endOptions);
                tmp.addElement(arg);
                optionsForm.append(msg.substring(i, endOptions),null);
                break;
            }
            arg= msg.substring(i, j);
            tmp.addElement(arg);
            optionsForm.append(arg,null);
            i=j+1;
        }
        optionsForm.setSelectedIndex(0, true);
        navigator.setScreen(optionsForm);
    }

    /**
     * In manual mode the trimmed user ID must be ASCII letters and digits, and for a new account
     * it must also start with a letter. Auto-registration skips these checks and uses the decoded
     * ID. Each failed check shows an alert and returns without sending anything.
     */
    private void register(boolean newAccount) {
        try {
            isNewAccount = newAccount;
            if (!autoRegister) {
                currentUser = this.userField.getString();
                if (currentUser == null || currentUser.trim().length() == 0) {
                    navigator.showAlert(LocaleStrings.getString(100), null, -1);
                    return;
                } else {
                    currentUser = currentUser.trim();
                    char ch = currentUser.charAt(0);
                    if (isNewAccount && ((ch<'A' || ch>'Z') && (ch<'a' || ch>'z'))) {
                        navigator.showAlert(LocaleStrings.getString(103), null, -1);
                        return;
                    }
                    for (int i = 0; i < currentUser.length(); ++i) {
                        ch = currentUser.charAt(i);
                        if ((ch<'A' || ch>'Z') && (ch<'a' || ch>'z') && (ch<'0' || ch >'9')) {
                            navigator.showAlert(LocaleStrings.getString(102), null, -1);
                            return;
                        }
                    }
                }
            }
            String nick = nickField.getString();
            String nickUtf8 = null;
            // A new account defaults its nick to the user ID. The UTF-8 form is built only here,
            // so for a login nickUtf8 stays null.
            if (isNewAccount) {
                if (nick == null || nick.length()==0) {
                    nick = currentUser;
                }
                nick = nick.trim();
                nickUtf8 = Utf8Utils.encodeUtf8(nick.toCharArray()).toString();
            }
            String password = this.passwordField.getString();
            // The length is checked before trimming; the trimmed password must then be ASCII
            // letters and digits. A null password or one under four characters gets an alert
            // instead.
            if (password != null && password.length()>=4) {
                password = password.trim();
                for (int i = 0; i < password.length(); ++i) {
                    char ch = password.charAt(i);
                    if ((ch<'A' || ch>'Z') && (ch<'a' || ch>'z') && (ch<'0' || ch >'9')) {
                        navigator.showAlert(LocaleStrings.getString(101), null, -1);
                        return;
                    }
                }
                // The mode passed to sendRegister is 0 for an auto-registered new account, 1 for a
                // manual new account and 2 for signing in to an existing one, where the user ID
                // also fills the nick slot.
                if (newAccount) {
                    if (autoRegister) {
                        navigator.getClient().sendRegister(currentUser, password, nickUtf8, 0);
                    }
                    else {
                        navigator.getClient().sendRegister(currentUser, password, nickUtf8, 1);
                    }
                } else {
                    navigator.getClient().sendRegister(currentUser, password, currentUser, 2);
                }
                // These preferences are saved only after sendRegister returns, and they become the
                // prefill for later screens. If sendRegister throws, nothing is saved and the
                // catch logs the error.
                navigator.setPreference("usr", currentUser);
                navigator.setPreference("nick", nick);
                navigator.setPreference("pwd", password);
                navigator.setConnectingTitle(statusItem.getText());
                navigator.setSpinnerVisible(true);
                navigator.returnToConnecting();
                hideLoginForm();   
                hideRegistrationForm();
            } else {
                navigator.showAlert(LocaleStrings.getString(173), null, -1);
                return;
            }
        } catch (Exception e) {
            ErrorLog.logError("Registration:startRegister: ERROR:", e);
        }
    }

    /**
     * Only three replies are recognised, and anything else is ignored. On a registration failure,
     * the parent form keeps only the refresh command of those three and becomes the current
     * screen.
     */
    void handleServerMessage(String msg) {
        if (msg.equals("Registration Failed")) {
            UiManager.log(LocaleStrings.getString(135));
            parentForm.removeCommand(UiManager.connectCommand);
            parentForm.removeCommand(UiManager.refreshCommand);
            parentForm.removeCommand(UiManager.contactsCommand);
            parentForm.addCommand(UiManager.refreshCommand);
            navigator.setScreen(parentForm);
        } else if (msg.equals("Wrong Credentials")) {
            showErrorForm();
        } else if (msg.startsWith("optionalIDs=")) {    
           showOptions(msg);
        } 
    }

    /**
     * Sends the current field contents trimmed, passing nulls through, without the checks that
     * register applies.
     */
    void updateAccount() {
        String newUserId = userField.getString();
        String newNickname = nickField.getString();
        String newPassword = passwordField.getString();
        navigator.getClient().sendAccountUpdate(newUserId != null ? newUserId.trim() : null,
                newNickname != null ? newNickname.trim() : null, newPassword != null ? newPassword.trim() : null);
    }

    /**
     * Skips the first two characters and decodes the rest as hex into a buffer of half their
     * count, rounded up (33 digits give 17 bytes). It loads the cipher session's key, processes
     * the bytes with flag false and strips the checksum. Any exception, including one from a null
     * input, yields null.
     */
    private String decodeSavedUser(String user) {
        try {
            char[] userCs = user.substring(2).toCharArray();
            int nBytes;
            if (userCs.length % 2 == 0) {
                nBytes = userCs.length / 2;
            } else {
                nBytes = (userCs.length / 2) + 1;
            }
            byte[] userBs = new byte[nBytes];
            crypto.loadKey();
            ByteUtils.fromHex(userCs, userBs, true);
            crypto.processBlocks(false, userBs.length, userBs);
            byte[] userB = crypto.stripChecksum(userBs);
            // Reject empty or over-long results
            if ((userB.length > 0) && (userB.length <= 15)) {
                return new String(userB);
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sends only in auto-registration mode, using the inviterID property value read in the
     * constructor together with currentUser.
     */
    void sendInviterId() {
        if (autoRegister) {
            navigator.getClient().sendInviterId(inviterId, currentUser);
        }
    }

    void setNewAccount(boolean isNewAccount) {
        this.isNewAccount = isNewAccount;
    }
}
