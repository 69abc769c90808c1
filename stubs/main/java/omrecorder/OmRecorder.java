// Stand-in for the omrecorder library's OmRecorder (not served by any registry): makes the
// Recorder that writes what a PullTransport pulls into a PCM WAV file.
package omrecorder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public final class OmRecorder {

    private OmRecorder() {
    }

    public static Recorder wav(PullTransport pullTransport, File file) {
        return new Wav(pullTransport, file);
    }

    /**
     * Writes a 44-byte RIFF/WAVE header (PCM, 16 bits) with zero sizes on start, appends the
     * samples from a background thread, and writes the RIFF and data sizes on stop.
     */
    private static final class Wav implements Recorder {

        private static final int HEADER_SIZE = 44;

        private final PullTransport transport;
        private final File file;
        private RandomAccessFile output;
        private Thread thread;
        private volatile IOException failure;

        Wav(PullTransport transport, File file) {
            this.transport = transport;
            this.file = file;
        }

        @Override
        public void startRecording() {
            try {
                output = new RandomAccessFile(file, "rw");
                output.setLength(0);
                output.write(header(0));
            } catch (IOException e) {
                throw new IllegalStateException("cannot write " + file, e);
            }
            try {
                transport.open();
            } catch (RuntimeException e) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
                file.delete();
                throw e;
            }
            final OutputStream sink = new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    output.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    output.write(b, off, len);
                }
            };
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        transport.pull(sink);
                    } catch (IOException | RuntimeException e) {
                        failure = e instanceof IOException ? (IOException) e : new IOException(e);
                    }
                }
            }, "omrecorder-wav");
            thread.start();
        }

        @Override
        public void stopRecording() throws IOException {
            transport.stop();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted while stopping", e);
            }
            try {
                long dataSize = output.length() - HEADER_SIZE;
                output.seek(0);
                output.write(header(dataSize));
            } finally {
                output.close();
            }
            if (failure != null) {
                throw failure;
            }
        }

        @Override
        public void pauseRecording() {
            transport.pause();
        }

        @Override
        public void resumeRecording() {
            transport.resume();
        }

        private byte[] header(long dataSize) {
            int channels = transport.channels();
            int rate = transport.frequency();
            byte[] h = new byte[HEADER_SIZE];
            ascii(h, 0, "RIFF");
            int32(h, 4, 36 + dataSize);
            ascii(h, 8, "WAVE");
            ascii(h, 12, "fmt ");
            int32(h, 16, 16);               // fmt chunk size
            int16(h, 20, 1);                // PCM
            int16(h, 22, channels);
            int32(h, 24, rate);
            int32(h, 28, (long) rate * channels * 2); // bytes per second
            int16(h, 32, channels * 2);     // bytes per frame
            int16(h, 34, 16);               // bits per sample
            ascii(h, 36, "data");
            int32(h, 40, dataSize);
            return h;
        }

        private static void ascii(byte[] h, int at, String s) {
            for (int i = 0; i < 4; i++) {
                h[at + i] = (byte) s.charAt(i);
            }
        }

        private static void int16(byte[] h, int at, int v) {
            h[at] = (byte) v;
            h[at + 1] = (byte) (v >> 8);
        }

        private static void int32(byte[] h, int at, long v) {
            for (int i = 0; i < 4; i++) {
                h[at + i] = (byte) (v >> (8 * i));
            }
        }
    }
}
