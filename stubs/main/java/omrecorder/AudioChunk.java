// Stand-in for the omrecorder library's AudioChunk (not served by any registry): one block of
// 16-bit samples read from the microphone, handed to the OnAudioChunkPulledListener.
package omrecorder;

public final class AudioChunk {

    private final short[] samples;

    AudioChunk(short[] samples) {
        this.samples = samples;
    }

    /**
     * The chunk's peak as a percentage of 16-bit full scale: 0.0 for silence, 100.0 for a sample
     * at -32768 or 32767. This is the scale of RecordingFragment.onLevelChanged's ten rows (one
     * row per 10, all ten at 100).
     */
    public double maxAmplitude() {
        int peak = 0;
        for (short s : samples) {
            peak = Math.max(peak, Math.abs((int) s));
        }
        return Math.min(100.0, peak * 100.0 / Short.MAX_VALUE);
    }
}
