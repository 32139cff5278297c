/*
 * Runs the application lifecycle and acts as a static hub for the rest of the program. The
 * constructor checks the device platform, loads the localized strings and reads the version.
 * startApp then creates the UI manager, measures the screen and starts a worker thread. That
 * thread's run method shows the splash screen, starts the chat client and sends the login.
 * pauseApp and startApp toggle UiManager.paused and record lifecycle events, and the resume path
 * only refreshes the chat screen. The many static getters read the single DisplayLayout held in
 * settings, so they work only after the constructor has accepted the platform.
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point of the MIDlet. It holds the main application components and
 * gives static access to them and to the device layout settings.
 */

public final class FringMidlet extends MIDlet implements Runnable {

	/**
	 * The counter used to generate a unique ID for each instance of the
	 * midlet
	 */
	private static int instanceCount = 0;

	/** The unique ID of this midlet instance */
	private int instanceId = 0;

	/** A reference to the singleton instance of this midlet */
	private static FringMidlet instance = null;

	/** The user ID, read from the userID application property */
	private static String userId = null;

	/** The inviting user's ID, read from the inviterID application property */
	private static String inviterId = null;

	/** The chat client */
	private ChatClient chatClient = null;

	/** The connection manager */
	private ConnectionManager connectionManager = null;

	/** The LCDUI display object used throughout the MIDlet */
	public static Display display = null;

	/** The UI manager */
	private UiManager uiManager = null;

	/** The midlet version value as defined in the manifest file */
	public static String midletVersion;

	/** The value of the microedition.platform property */
	protected static String platform;

	public static boolean debugEnabled = false;

	private static boolean notificationsEnabled = false;

	private static boolean running = false;

	/** True until the MIDlet has been paused for the first time */
	private boolean firstStart = true;

	/** When set, the new-message sound plays on the next resume */
	public static boolean messageSoundPending;

	/** Records the pause and resume events of the application lifecycle */
	public static String lifecycleState;

	/**
	 * Created only in initPlatform, and only for a supported platform; otherwise it stays null and
	 * every static getter that reads it throws NullPointerException.
	 */
	protected static DisplayLayout settings = null;

	/** The device locale from which we read the localized strings */
	private static String locale = "en_US";

	static String[] unsupportedModels = { "SAMSUNG-B3310", "SAMSUNG-B3210" };

	/**  A list of platform identifiers that are supported by this version */
	static String[] supportedPlatforms = { "M8800", "M8910", "S8003", "S8000",
			"S5230", "S5600", "S5603", "S3650", "a867", "M7600" };

	static String[] knownDevices = {
			"N71", "N73", "N75", "N76", "N77", "N80", "N81", "N82", "N90",
			"N91", "N92", "N93", "N93", "N95", "N96", "N97", "N900", "E50",
			"E51", "E60", "E61", "E61i", "E62", "E65", "E70", "E71", "E90 ",
			"3250", "5500", "5700", "5800", "6110", "6120", "6290", "6220",
			"6550", "6630", "6680" };

	/** Creates the midlet; only one instance may exist */
	public FringMidlet() {
		super();
		// instance is assigned at the end of both the normal path and the exception path, so after
		// either one any further construction fails here; after the unsupported-platform return it
		// stays null.
		if (instance != null) {
			// sneakyThrow lets the checked InstantiationException escape a constructor that
			// declares no exceptions. The throw keyword only satisfies the compiler, since
			// sneakyThrow never returns.
			throw sneakyThrow(new InstantiationException("Midlet already initialized, can't create another instance"));
		}
		// Pre-increment, so the first instance gets ID 1.
		instanceId = ++instanceCount;
		try {
			// initPlatform must run first because it creates settings, which the log line below
			// reads.
			if (!initPlatform()) {
				// Returning here skips the assignment of instance, so the static accessors keep
				// returning null.
				showUnsupportedAlert();
				return;
			}
			// If the property is absent, setLocale loads English.
			locale = System.getProperty("microedition.locale");
			setLocale(locale);
			System.out.println("FM vendor=" + settings.getName()
					+ ", logs dir=" + settings.basePath);
			loadMidletVersion();
		} catch (Exception ex) {
			ErrorLog.logError("FringMidlet:constructor: Error,", ex);
			// Ends the MIDlet; the UI, client and connection manager fields are still null at this
			// point, and shutdown checks for that.
			shutdown();
		}
		instance = this;
	}

	/**
	 * Loads the localized strings for the given locale, falling back to its
	 * two letter language and then to English
	 */

	public static void setLocale(String localeName) {
		// A device without a locale gets the English default.
		if (localeName == null) {
			localeName = "en";
		}
		String baseLocale = localeName;
		// The base name is the first two characters, so "en_US" yields the files /en_US.loc and
		// /en.loc. Names of two characters or fewer are used as they are, so both attempts load
		// the same file.
		if (localeName.length() > 2) {
			baseLocale = localeName.substring(0, 2);
		}
		String baseName = "/" + baseLocale + ".loc";
		String fullName = "/" + localeName + ".loc";
		try {
			// Each attempt returns on success, so a later attempt runs only after the previous
			// load threw IOException.
			LocaleStrings.loadResource(fullName);
			return;
		} catch (IOException ex) {
			ErrorLog.logError("FringMidlet:setLocale: ERROR loading locale '"
					+ fullName + "',", ex);
		}

		try {
			LocaleStrings.loadResource(baseName);
			return;
		} catch (IOException ex) {
			ErrorLog.logError("FringMidlet:setLocale: ERROR loading locale '"
					+ fullName + "', '" + baseName + "',", ex);
		}

		try {
			// English is the last resort; if it also fails, the error is rethrown unchecked to the
			// caller.
			LocaleStrings.loadResource("/en.loc");
		} catch (IOException ex) {
			ErrorLog.logError("FringMidlet:setLocale: ERROR loading locale '"
					+ fullName + ", '" + baseName + "', /en.loc,", ex);
			throw new RuntimeException("FringMidlet:setLocale: ERROR loading locale '"
					+ fullName + ", '" + baseName + "', /en.loc, EX: " + ex);
		}
	}

	/**
	 * Returns the name of this midlet instance. It is used as the name of the
	 * worker thread.
	 */
	public String getInstanceName() {
		// The first instance yields the class name followed by "_1".
		return getClass().getName() + "_" + instanceId;
	}

	/**
	 * Called by the application system to start or resume the MIDlet. On the
	 * first start it creates the UI manager and launches the worker thread.
	 */
	protected void startApp() {
		// UiManager.paused is cleared while the MIDlet runs and set again by pauseApp.
		UiManager.paused = false;
		display = Display.getDisplay(this);
		// Only pauseApp clears firstStart, so this branch is always a resume after a pause.
		if (!firstStart) {
			System.out.println("RESUME");
			// pauseApp has already set lifecycleState to "paused*", so this appends to a non-null
			// string and gives "paused*resumed*".
			lifecycleState += "resumed*";
			UiManager manager = UiManager.getInstance();
			if (manager != null && manager.getChatScreen() != null) {
				manager.connected = true;
				// The chat screen is redrawn only when it is the one shown, and refreshed only if
				// it reports that it needs it.
				if (display.getCurrent() == manager.getChatScreen()) {
					manager.showChatScreen();
					if (manager.getChatScreen().needsRefresh()) {
						manager.getChatScreen().refresh();
					}
				}
			}

			// The flag is cleared before the sound plays, so each request is acted on once.
			if (messageSoundPending) {
				messageSoundPending = false;
				AudioPlayer.getInstance().playMessageSound();
			}
			return;
		}

		try {
			// The catch logs and calls shutdown, and the worker thread is not started.
			uiManager = UiManager.getInstance();
		} catch (Throwable t) {
			ErrorLog.logError("FringMidlet:startApp: Error creating UIManager:", t);
			shutdown();
			return;
		}

		// Runs before the worker thread starts, so the resolution is in settings before run shows
		// the splash.
		initCanvas();
		(new Thread(this, getInstanceName())).start();
	}

	/**
	 * Called from the constructor when the platform check fails, so the two sleeps below block
	 * construction for about ten seconds before notifyDestroyed ends the MIDlet.
	 */
	void showUnsupportedAlert() {
		display = Display.getDisplay(this);
		if (display == null) {
			return;
		}

		Alert alert = new Alert(
				"",
				"Device "
						+ System.getProperty("microedition.platform")
						+ " is not Supported ! . Please check www.messenger.example for supported devices.",
				null, AlertType.WARNING);
		// The alert stays up for five seconds, and the first sleep waits that long before the
		// platform request is made.
		alert.setTimeout(5000);
		display.setCurrent(alert);
		// An interruption or a refused platform request is ignored; notifyDestroyed runs in every
		// case.
		try {
			Thread.sleep(5000);
			platformRequest("http://reg.messenger.example/app/checkwap.php");
			Thread.sleep(5000);
		}
		catch (InterruptedException ex) {
		}
		catch (ConnectionNotFoundException ex1) {
		}
		notifyDestroyed();
	}

	private void initCanvas() {
		SizeAwareCanvas canvas = new SizeAwareCanvas();
		// The canvas is never shown; it only measures the screen. Full-screen mode is set first so
		// that the measured width and height cover the whole screen.
		canvas.setFullScreenMode(true);
		settings.setResolution(canvas.getWidth(), canvas.getHeight());
	}

	private boolean initPlatform() {
		// A missing platform property counts as unsupported.
		platform = System.getProperty("microedition.platform");
		if (platform == null) {
			return false;
		}

		if (isSupportedPlatform()) {
			settings = new ScreenLayout(this);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The worker thread body, started from startApp. It shows the splash
	 * screen, starts the client and logs in.
	 */

	public void run() {
		// uiManager was set in startApp before this thread was started.
		uiManager.showSplash(display);
		try {
			// Keeps the splash visible for 2.5 seconds; an interruption only ends the wait early.
			Thread.sleep(2500);
		}
		catch (InterruptedException ex) {
		}
		userId = getAppProperty("userID");
		// inviterId is static; the this prefix still writes the shared field.
		this.inviterId = getAppProperty("inviterID");
		connectionManager = ConnectionManager.getInstance();
		chatClient = new ChatClient();
		chatClient.start();
		// The returned instance is not kept; the call is made only to obtain it.
		AudioPlayer.getInstance();
		String client = null;

		// Every Throwable from here on is caught and dropped, so a failed start ends the thread
		// without a login or a log entry.
		try {
			uiManager.createScreens(display, chatClient);
			client = uiManager.getPreference("connectionType");
			// Whatever connection type is stored, it is replaced by "TCP" when settings.httpPreferred
			// is false.
			if (!settings.httpPreferred) {
				client = "TCP";
			}
			// The login ID comes from the userID property, then from the "usr" preference, and
			// otherwise is the empty string. The first argument is always localized string 155.
			if (userId == null) {
				userId = uiManager.getPreference("usr");
				if (userId == null) {
					chatClient.sendLogin(LocaleStrings.getString(155), "", client);
				} else {
					chatClient.sendLogin(LocaleStrings.getString(155), userId, client);
				}
			} else {
				chatClient.sendLogin(LocaleStrings.getString(155), userId, client);
			}
		} catch (Throwable t) {
		}
	}

	/** Called when the application enters the paused state. */
	protected void pauseApp() {
		// Clearing firstStart makes the next startApp take the resume path.
		firstStart = false;
		// This overwrites rather than appends, so after pause, resume and pause again it reads
		// "paused*".
		lifecycleState = "paused*";
		UiManager.paused = true;
	}

	/** Called by the application system to destroy the MIDlet. */
	protected void destroyApp(boolean unconditional) {
		// The unconditional flag is not consulted; destruction always goes through shutdown.
		shutdown();
	}

	/**
	 * Shuts the application down completely. It is not called when the
	 * application is moved to the paused state.
	 * <p>
	 * This method attempts to stop the client before destroying the midlet
	 * object itself
	 */

	public void shutdown() {
		// Each step is null-checked because shutdown can run from the constructor before any of
		// these objects exist.
		try {
			if (connectionManager != null) {
				// The connection manager's session is resumed and then disconnected; the client is
				// stopped after that and the UI is reset last.
				connectionManager.resumeSession();
				connectionManager.disconnect();
			}
			if (chatClient != null) {
				chatClient.stop();
			}
			if (uiManager != null) {
				uiManager.reset();
			}
		} catch (Throwable t) {
		}
		// Reached even if a step above threw, because the catch swallows every Throwable.
		notifyDestroyed();
	}

	/**
	 * Retrieves the integer representation of the midlet version value
	 * defined in the manifest.
	 */
	public static int getMidletVersion() {
		try {
			StringBuffer version = new StringBuffer();
			// The major part is before the first dot and the last part after the last dot; a
			// version with no dot gives 0.
			int value1 = midletVersion.indexOf('.');
			int value2 = midletVersion.lastIndexOf('.');
			if (value1 == -1 || value2 == -1) {
				return 0;
			}
			version.append(midletVersion.substring(0, value1));
			// Minor and micro parts are padded to two digits: "1.2.3" gives 10203, "1.2.13" 10213.
			if (value1 == value2) {
				midletVersion += ".0";
				return getMidletVersion();
			}
			if (value2 - value1 < 3) {
				version.append("0");
			}
			version.append(midletVersion.substring(value1 + 1, value2));
			if (midletVersion.length() - value2 < 3) {
				version.append("0");
			}
			version.append(midletVersion.substring(value2 + 1,
					midletVersion.length()));
			return Integer.parseInt(version.toString());
		} catch (Throwable t) {
			// Catches a null or unparsable version.
			ErrorLog.logError("FringMidlet:getMidletVersion: error,", t);
		}
		// Reached only after an error was logged; like a version with no dot, it gives 0.
		return 0;
	}

	public static int getStyle() {
		return settings.style;
	}

	public static int getDefaultLayout() {
		return settings.defaultLayout;
	}

	public static int getMainCommandType() {
		return settings.mainCommandType;
	}

	public static int getIconOffsetX() {
		return settings.iconOffsetX;
	}

	public static int getTextOffsetY() {
		return settings.textOffsetY;
	}

	public static int getTabBarHeight() {
		return settings.tabBarHeight;
	}

	public static int getTextSize() {
		return settings.textSize;
	}

	public static int getOutgoingColor() {
		return settings.outgoingColor;
	}

	public static int getIncomingColor() {
		return settings.incomingColor;
	}

	public static int getReleaseCount() {
		return settings.releaseCount;
	}

	public static int getIndicatorOffset() {
		return settings.indicatorOffset;
	}

	public static boolean isNotificationsEnabled() {
		return notificationsEnabled;
	}

	public static void setNotificationsEnabled(boolean enable) {
		notificationsEnabled = enable;
	}

	public static boolean isRunning() {
		return running;
	}

	public static void setRunning(boolean b) {
		running = b;
	}

	/**
	 * Reads the property on every call, unlike the locale field, which keeps the value read in the
	 * constructor.
	 */
	public static String getSystemLocale() {
		return System.getProperty("microedition.locale");
	}

	private void loadMidletVersion() {
		try {
			// getAppProperty returns null when the manifest lacks the key, and getMidletVersion
			// then ends up in its catch.
			midletVersion =  getAppProperty("MIDlet-Version");
		} catch (Throwable t) {
			ErrorLog.logError("FringMidlet:getAppProperties: Error,", t);
		}
	}

	public static boolean usesTabBar() {
		return settings.tabBarUsed;
	}

	private static boolean isSupportedPlatform() {
		// This is a substring match: a platform value that contains any listed ID anywhere, for
		// example after a vendor prefix, is accepted.
		for (int i = 0; i < supportedPlatforms.length; ++i) {
			if (platform.indexOf(supportedPlatforms[i]) != -1) {
				return true;
			}
		}
		return false;
	}

	/** Returns a reference to the singleton instance of this class */
	public static FringMidlet getInstance() {
		// Null before construction completes and after an unsupported-platform return.
		return instance;
	}

	/** Returns the UI manager, or null before the midlet exists */
	public static UiManager getUiManager() {
		if (instance == null) {
			return null;
		}
		return instance.uiManager;
	}

	/** Returns the connection manager, or null before the midlet exists */
	public static ConnectionManager getConnectionManager() {
		if (instance == null) {
			return null;
		}
		return instance.connectionManager;
	}

	/** Returns the chat client, or null before the midlet exists */
	public static ChatClient getChatClient() {
		if (instance == null) {
			return null;
		}
		return instance.chatClient;
	}

	/**
	 * Static access to getAppProperty. Returns null before the midlet
	 * exists.
	 */

	public static String getApplicationProperty(String key) {
		if (instance == null) {
			return null;
		}
		return instance.getAppProperty(key);
	}

	public static String getImei() {
		return settings.imei;
	}

	public static int getHorizontalPadding() {
		return settings.horizontalPadding;
	}

	public static String getFieldLabel() {
		return settings.fieldLabel;
	}

	public static boolean isAutoStartSupported() {
		return settings.autoStartSupported;
	}

	public static int getItemLayout() {
		return settings.itemLayout;
	}

	public static boolean isCompactMode() {
		return settings.compactMode;
	}

	public static boolean isBackgroundMode() {
		return settings.backgroundMode;
	}

	public static boolean isFocusOnForeground() {
		return settings.focusOnForeground;
	}

	public static int getSpacerHeight() {
		return settings.spacerHeight;
	}

	public static int getSpacerWidth() {
		return settings.spacerWidth;
	}

	public static boolean isItemCommandsEnabled() {
		return settings.itemCommandsEnabled;
	}

	public static boolean isLoading() {
		return settings.loading;
	}

	public static boolean isRtlReversalEnabled() {
		return settings.rtlReversalEnabled;
	}

	public static boolean isFullKeyboard() {
		return settings.fullKeyboard;
	}

	public static boolean isKeepFocus() {
		return settings.keepFocus;
	}

	public static boolean isTouchEnabled() {
		return settings.touchEnabled;
	}

	public static boolean isTouchMode() {
		return settings.touchMode;
	}

	public static boolean isHidden() {
		return settings.hidden;
	}

	public static boolean isClosed() {
		return settings.closed;
	}

	public static boolean isModal() {
		return settings.modal;
	}

	public static boolean isInputDefaultEnabled() {
		return settings.inputDefaultEnabled;
	}

	public static boolean isThreadStartAllowed() {
		return settings.threadStartAllowed;
	}

	public static boolean isSkipUnlabelledNumbers() {
		return settings.skipUnlabelledNumbers;
	}

	public static boolean isUnlabelledAsOther() {
		return settings.unlabelledAsOther;
	}

	public static boolean isNameFromParts() {
		return settings.nameFromParts;
	}

	public static boolean isShortItemHeights() {
		return settings.shortItemHeights;
	}

	public static int getVibrationLength() {
		return settings.vibrationLength;
	}

	public static boolean isFitTextWidth() {
		return settings.fitTextWidth;
	}

	public static boolean isFixedTextWidth() {
		return settings.fixedTextWidth;
	}

	public static int getTextOffsetX() {
		return settings.textOffsetX;
	}

	public static int getVerticalOffset() {
		return settings.verticalOffset;
	}

	public static int getPageCount() {
		return settings.pageCount;
	}

	public static int getImageOffset() {
		return settings.imageOffset;
	}

	public static int getTopOffset() {
		return settings.topOffset;
	}

	public static int getContentWidth() {
		return settings.screenWidth - settings.scrollbarWidth;
	}

	public static int getScreenWidth() {
		return settings.screenWidth;
	}

	/**
	 * Always 10 less than the screen width.
	 */
	public static int getTabBarWidth() {
		return settings.screenWidth - 10;
	}

	public static Font getSmallFont() {
		return settings.smallFont;
	}

	public static Font getCustomFont() {
		return settings.customFont;
	}

	public static Font getBoldFont() {
		return settings.boldFont;
	}

	public static int getNormalFontHeight() {
		return settings.normalFontHeight;
	}

	public static int getTitleFontHeight() {
		return settings.titleFontHeight;
	}

	public static int getItemWidth() {
		return settings.itemWidth;
	}

	public static int getListHeight() {
		// scrollbarWidth is subtracted twice in total. With screenWidth 320, scrollbarWidth 20 and
		// scrollOffset 30, the result is 320 - 20 - 30 - 20 = 250.
		return getContentWidth() - settings.scrollOffset - settings.scrollbarWidth;
	}

	public static int getMargin() {
		return settings.margin;
	}

	public static int getGap() {
		return settings.gap;
	}

	public static int getBorderWidth() {
		return settings.borderWidth;
	}

	public static int getInnerPadding() {
		return settings.innerPadding;
	}

	public static int getIconAreaSize() {
		// Adds a fixed 10 to iconSize, so an iconSize of 16 gives 26.
		return settings.iconSize + 10;
	}

	public static boolean isLocked() {
		return settings.locked;
	}

	public static int getMode() {
		return settings.mode;
	}

	public static int getSpacing() {
		return settings.spacing;
	}

	public static String getImageSuffix(String key) {
		return settings.getImageSuffix(key);
	}

	public static String getFontSuffix() {
		return settings.getFontSuffix();
	}

	public static boolean isResolution320() {
		return settings.isResolution320();
	}

	public static int getTextItemLayout() {
		return settings.textItemLayout;
	}

	public static boolean isExiting() {
		return settings.exiting;
	}

	public static boolean isFirstRun() {
		return settings.firstRun;
	}

	public static int getListOffset() {
		return settings.listOffset;
	}

	public static boolean isSearchAllowed() {
		return settings.searchAllowed;
	}

	public static String getIconSuffix() {
		return settings.getIconSuffix();
	}

	public static Font getLayoutFont() {
		// Calls the getSmallFont method of settings, whereas getSmallFont here reads the smallFont
		// field.
		return settings.getSmallFont();
	}

	public static int getCornerRadius() {
		return settings.cornerRadius;
	}

	public static int getRowHeight() {
		return settings.rowHeight;
	}

	public static boolean setScreenSize(int width, int height) {
		// Returns the result of settings.setResolution for the size, the same call initCanvas
		// makes with the measured screen size.
		return settings.setResolution(width, height);
	}

	public static boolean isOptionsEnabled() {
		return settings.optionsEnabled;
	}

	public static int getImageLayout() {
		return settings.imageLayout;
	}

	public static boolean isRefocusAfterSend() {
		return settings.refocusAfterSend;
	}

	public static int getFocusItemLayout() {
		return settings.focusItemLayout;
	}

	public static boolean isReleaseKeyMode() {
		return settings.releaseKeyMode;
	}

	public static String getItemLabel() {
		return settings.itemLabel;
	}

	public static boolean isHttpPreferred() {
		return settings.httpPreferred;
	}

	public static boolean isUserAgentRequired() {
		return settings.userAgentRequired;
	}

	public static boolean isPaused() {
		return settings.paused;
	}

	public static int getEdgeOffset() {
		return settings.edgeOffset;
	}

	public static byte getPlatformFlag() {
		return settings.platformFlag;
	}

	public static byte getDownloadId() {
		// Throws NumberFormatException when the property is missing or the midlet does not exist,
		// since parseInt then gets null. Values above the byte range wrap, so "300" gives 44.
		return (byte) Integer.parseInt(getApplicationProperty("Download-ID"));
	}

	/** The screen height less the title and tab bar. */
	public static int getContentHeight() {
		return settings.screenHeight - settings.titleFontHeight - settings.tabBarHeight;
	}

	public static int getTextWidth() {
		return settings.maxWidth;
	}

	public static int getScrollbarWidth() {
		return settings.scrollbarWidth;
	}

	public static int getIconSize() {
		return settings.iconSize;
	}

	public static int getIconOffsetY() {
		return settings.iconOffsetY;
	}

	public static int getIconImageWidth() {
		return ImageResources.getIcon("TRANSPARENCY").getWidth();
	}

	public static int getIconImageHeight() {
		return ImageResources.getIcon("TRANSPARENCY").getHeight();
	}

	public static int getBottomOffset() {
		return settings.bottomOffset;
	}

	public static Font getTitleFont() {
		return settings.titleFont;
	}

	public static Font getNormalFont() {
		return settings.normalFont;
	}

	public static String getUserName() {
		return userId;
	}

	/** The Download-ID byte, or 0xFF (nothing to send) when the JAD has none. */
	public static byte getStatusFlag() {
		return getApplicationProperty("Download-ID") == null ? (byte) 0xFF : getDownloadId();
	}

	public static boolean isConnected() {
		return getConnectionManager() != null && getConnectionManager().isConnected();
	}

	/** True while the connection runs through the HTTP gateway. */
	public static boolean isHttpMode() {
		return getConnectionManager() != null && getConnectionManager().getMode() == ConnectionManager.GW_CONNECTION_MODE;
	}

	public static boolean isKeyForwardingEnabled() {
		return settings.keyForwardingEnabled;
	}

	public static boolean isDelayedHangupEnabled() {
		return debugEnabled;
	}

	public static boolean isClearOnRemove() {
		return settings.clearOnRemove;
	}

	/** Throws a checked exception without declaring it */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to the type parameter is unchecked and erased, so the Throwable is thrown as it
		// is. T is inferred as RuntimeException at the call site, so the caller needs no throws
		// clause.
		throw (T) thrown;
	}
}
