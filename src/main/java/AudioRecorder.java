import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

/**
 * Records the microphone as AMR through MMAPI into an AmrOutputStream, whose SocketWriter paces
 * the frames to the connection.
 */
class AudioRecorder {
	private final AudioPlayer owner;
	private Player recorder = null;
	private RecordControl control = null;
	private AmrOutputStream output = null;

	AudioRecorder(AudioPlayer owner) {
		this.owner = owner;
	}

	void startRecording() {
		try {
			output = new AmrOutputStream(owner, this);
			recorder = Manager.createPlayer("capture://audio?encoding=amr");
			recorder.realize();
			control = (RecordControl) recorder.getControl("RecordControl");
			control.setRecordStream(output);
			control.startRecord();
			recorder.start();
		} catch (Exception e) {
			ErrorLog.logError("jpcAudio:AudioRecorder:startRecording:", e);
			destroyRecorder();
		}
	}

	/** Stops the recording and sends its end marker. */
	void destroyRecorder() {
		try {
			if (control != null) {
				control.stopRecord();
				control.commit();
			}
		} catch (Exception e) {
			ErrorLog.logError("jpcAudio:AudioRecorder:destroyRecorder:", e);
		}
		if (recorder != null) {
			recorder.close();
		}
		if (output != null) {
			output.flush();
		}
		recorder = null;
		control = null;
		output = null;
	}
}
