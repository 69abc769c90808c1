// Stand-in for the omrecorder library's Recorder (not served by any registry): the handle that
// RecordingService2 keeps to start, pause, resume and stop one recording.
package omrecorder;

import java.io.IOException;

public interface Recorder {

    void startRecording();

    /** Returns once the file is complete (header sizes written, file closed). */
    void stopRecording() throws IOException;

    /** Stops taking audio in; the file stays open. */
    void pauseRecording();

    /** Takes audio in again, appending to the same file. */
    void resumeRecording();
}
