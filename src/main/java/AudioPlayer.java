/*
 * Connects connection events to audio recording and playback. ConnectionManager calls
 * onEventWithData. Each event either acts on the AudioPlayback at once or posts an integer code,
 * which handleMessage later runs on this object's own thread. getInstance builds the single
 * instance: the constructor registers it as a listener on the connection manager, and init then
 * creates the recorder and playback, passing them this object, and starts the thread. writeData,
 * flush and the state queries all forward to the connection manager.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

public class AudioPlayer extends MessageThread implements ResourceListener {

    /**
     * Counts constructed instances so that each thread gets its own name; for example, the first
     * is named "jpcAudio_1".
     */
    private static int threadCount = 0;
    private AudioRecorder sequencer = null;
    private AudioPlayback soundEngine = null;
    private ConnectionManager link = null; 
    private Display display = null;
    private boolean disconnecting = false;

    private static AudioPlayer instance = null;

    /**
     * Builds and starts the instance on the first call only; every later call returns that same
     * object.
     */
    public static AudioPlayer getInstance() {
	if (instance == null) {
	    instance = new AudioPlayer(ConnectionManager.getInstance());
	    instance.init();
	}
	return instance;
    }

    private AudioPlayer(ConnectionManager link) {
	super("jpcAudio_" + (++threadCount));
	this.link = link;
	this.link.addListener(this);
	this.display = FringMidlet.display;
	String appType = System.getProperty("microedition.platform");
    }

    public void init() {
	try {
	    sequencer = new AudioRecorder(this);
	    soundEngine = new AudioPlayback(this);
	    // The thread runs at maximum priority. If anything here fails, the error is only logged
	    // and getInstance still returns the instance.
	    setPriority(Thread.MAX_PRIORITY);
	    start();
	} catch (Exception e) {
	    ErrorLog.logError("jpcAudio:init: ERROR:", e);
	}
    }

    public void onEvent(Class eventSource, int eventId) {
    }

    /**
     * Events 45 and 51 are turned into messages 1 and 2, so recording starts or stops on this
     * thread instead of the caller's. Events 55, 58, 59, 60 and 77 act on playback directly. Any
     * exception, such as a ClassCastException when event 77 carries something other than a byte
     * array, is logged together with the event name.
     */
    public void onEventWithData(Class eventSource, int eventId, Object eventData) {
	try {
	    switch (eventId) {
	    case 45:
		postInt(1);
		break;
	    case 51:
		postInt(2);
		break;
	    case 55:
		soundEngine.stopSecondaryPlayer();
		break;
	    case 58:
	    case 60:
		soundEngine.stopSecondaryPlayer();
		// Message 2 is queued before message 8, so the recorder is destroyed before playback is.
		postInt(2);
		postInt(8);
		break;
	    case 59:
		soundEngine.playSound("ringtone");
		break;
	    case 77:
		soundEngine.receive((byte[]) eventData);
		break;
	    }
	} catch (Exception e) {
	    ErrorLog.logError("jpcAudio:update: " + ErrorText.nameOf(eventId) + ", updObj " + eventData + ", ERROR:", e);
	}
    }

    /** Set while the playback of a finished session drains. */
    void setDisconnecting(boolean disconnecting) {
	this.disconnecting = disconnecting;
    }

    public void playMessageSound() {
	soundEngine.playSound("D_Message-02");
    }


    /**
     * The message is the Integer queued by postInt. Codes not listed in the switch are ignored.
     */
    public void handleMessage(Object message) {
	switch (((Integer)message).intValue()) {
	case 1:
	    sequencer.startRecording();
	    break;
	case 2:
	    sequencer.destroyRecorder();
	    // Outside debug mode, stopping recording also turns off playback and its repeat.
	    if (!FringMidlet.debugEnabled) {
		soundEngine.setPlayBackEnabled(false);
		soundEngine.setRepeatPreviousPlayback(false);
	    }
	    break;
	case 8:
	    soundEngine.destroyPlayback();
	    break;
	case 9:
	    setPlaying(false);
	    break;
	case 11:
	    soundEngine.startPlayback();
	    break;
	}
    }

    void showError(String showError) {
	Alert alert = new Alert("Error",
				showError,
				null,
				AlertType.ERROR);
	display.setCurrent(alert);
    }

    boolean isReady() {
	return link.isMediaActive();
    }

    boolean isBusy() {
	return link.isLoggedIn();
    }

    /**
     * True sends link state 49 and false sends state 50. Message 9 uses the false case.
     */
    public void setPlaying(boolean enableMicrophone) {
	if (enableMicrophone) {
	    link.setState(49, null);
	} else {
	    link.setState(50, null);
	}
    }

    void writeData(byte[] voiceData, int offset, int length) {
	link.sendAudio(voiceData, offset, length);
    }

    void flush() {
	link.endCall();
    }

    boolean isConnected() {
	return link.isConnected();
    }

}
