/*
 * Stand-in for the MMAPI RecordControl (JSR-135), which MicroEmulator lacks: only the members the
 * app calls. MicroEmulator has no audio capture, so no player here ever returns one.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface RecordControl extends Control {
	void setRecordStream(OutputStream stream);

	void startRecord();

	void stopRecord();

	void commit() throws IOException;
}
