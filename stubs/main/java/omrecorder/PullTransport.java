// Stand-in for the omrecorder library's PullTransport (not served by any registry): pulls chunks of
// audio from an AudioSource through android.media.AudioRecord, reports each chunk to the listener
// on the main thread, and hands the samples to the recorder that writes the file.
package omrecorder;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;

public abstract class PullTransport {

    /** Takes the microphone; throws if the AudioRecord cannot be set up. */
    abstract void open();

    /** Reads and writes until stop(); runs on the recorder's own thread, after open(). */
    abstract void pull(OutputStream out) throws IOException;

    abstract void pause();

    abstract void resume();

    abstract void stop();

    /** Number of channels of the source, for the file header. */
    abstract int channels();

    /** Sample rate of the source, for the file header. */
    abstract int frequency();

    public interface OnAudioChunkPulledListener {
        void onAudioChunkPulled(AudioChunk audioChunk);
    }

    public static class Default extends PullTransport {

        private final AudioSource audioSource;
        private final OnAudioChunkPulledListener listener;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final Object lock = new Object();
        private boolean paused;
        private boolean stopped;
        private AudioRecord record;

        public Default(AudioSource audioSource, OnAudioChunkPulledListener listener) {
            this.audioSource = audioSource;
            this.listener = listener;
        }

        @Override
        int channels() {
            return audioSource.channels();
        }

        @Override
        int frequency() {
            return audioSource.frequency;
        }

        @Override
        void open() {
            record = audioSource.open();
        }

        /**
         * Each chunk is about 50 ms of 16-bit samples, written little-endian. While paused, the
         * AudioRecord is stopped (the microphone is free) and the loop waits; on resume it starts
         * again and appends. A negative read result is a device error and ends the pull with an
         * IOException.
         */
        @Override
        void pull(OutputStream out) throws IOException {
            try {
                short[] samples = new short[audioSource.chunkSamples()];
                byte[] bytes = new byte[samples.length * 2];
                record.startRecording();
                while (true) {
                    synchronized (lock) {
                        if (paused && !stopped) {
                            record.stop();
                            while (paused && !stopped) {
                                try {
                                    lock.wait();
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                    stopped = true;
                                }
                            }
                            if (!stopped) {
                                record.startRecording();
                            }
                        }
                        if (stopped) {
                            break;
                        }
                    }
                    int read = record.read(samples, 0, samples.length);
                    if (read < 0) {
                        throw new IOException("AudioRecord.read failed: " + read);
                    }
                    if (read == 0) {
                        continue;
                    }
                    for (int i = 0; i < read; i++) {
                        bytes[2 * i] = (byte) samples[i];
                        bytes[2 * i + 1] = (byte) (samples[i] >> 8);
                    }
                    out.write(bytes, 0, 2 * read);
                    short[] copy = new short[read];
                    System.arraycopy(samples, 0, copy, 0, read);
                    final AudioChunk chunk = new AudioChunk(copy);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAudioChunkPulled(chunk);
                        }
                    });
                }
            } finally {
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    record.stop();
                }
                record.release();
            }
        }

        @Override
        void pause() {
            synchronized (lock) {
                paused = true;
            }
        }

        @Override
        void resume() {
            synchronized (lock) {
                paused = false;
                lock.notifyAll();
            }
        }

        @Override
        void stop() {
            synchronized (lock) {
                stopped = true;
                lock.notifyAll();
            }
        }
    }
}
