// Stand-in for the omrecorder library's AudioSource (not served by any registry): the recording
// configuration (input source, encoding, channel mask, sample rate) that RecordingService2 builds
// and that PullTransport.Default reads android.media.AudioRecord with.
package omrecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;

public abstract class AudioSource {

    final int audioSource;
    final int audioEncoding;
    final int channelPositionMask;
    final int frequency;

    AudioSource(int audioSource, int audioEncoding, int channelPositionMask, int frequency) {
        // Only 16-bit PCM is written (the app always asks for AudioFormat.ENCODING_PCM_16BIT).
        if (audioEncoding != AudioFormat.ENCODING_PCM_16BIT) {
            throw new IllegalArgumentException("unsupported audio encoding " + audioEncoding);
        }
        this.audioSource = audioSource;
        this.audioEncoding = audioEncoding;
        this.channelPositionMask = channelPositionMask;
        this.frequency = frequency;
    }

    /** Channels in the mask: CHANNEL_IN_MONO has one bit set, CHANNEL_IN_STEREO two. */
    int channels() {
        return Integer.bitCount(channelPositionMask);
    }

    /** Samples (one per channel) in about 50 ms of audio: the size of one chunk. */
    int chunkSamples() {
        return Math.max(1, frequency / 20) * channels();
    }

    /**
     * An initialized AudioRecord whose buffer holds at least two chunks, in whole frames (the
     * minimum size reported need not be a multiple of the frame size).
     */
    AudioRecord open() {
        int minBuffer = AudioRecord.getMinBufferSize(frequency, channelPositionMask, audioEncoding);
        if (minBuffer <= 0) {
            throw new IllegalStateException("no buffer size for " + frequency + " Hz, mask "
                    + channelPositionMask + ": " + minBuffer);
        }
        int frame = 2 * channels();
        AudioRecord record = new AudioRecord(audioSource, frequency, channelPositionMask,
                audioEncoding, Math.max((minBuffer + frame - 1) / frame * frame, 2 * 2 * chunkSamples()));
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IllegalStateException("AudioRecord could not be initialized");
        }
        return record;
    }

    public static final class Smart extends AudioSource {
        public Smart(int audioSource, int audioEncoding, int channelPositionMask, int frequency) {
            super(audioSource, audioEncoding, channelPositionMask, frequency);
        }
    }
}
