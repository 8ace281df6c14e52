/*
 * Splits a byte stream of back-to-back JPEG images into whole images by scanning for start and end
 * markers, even when a marker is split across chunks. An idle state ignores everything until a
 * start marker. A collecting state then gathers bytes into a growing buffer until the end marker,
 * hands the buffer and length to the listener and returns to idle. afterFf carries a trailing 0xFF
 * into the next feed call. The buffer is reused, so the listener must copy what it keeps before
 * the next feed.
 */
package app.ipcam;

class JpegStreamParser {
    private final FrameListener listener;
    private final MarkerHandler idleState = new MarkerHandler() {
        @Override
        public void onSoi() {
            // Switches to collecting and replays the start so the buffer begins with the marker
            // bytes.
            state = collectingState;
            state.onSoi();
        }

        @Override public void onByte(final byte _data) {
        }

        @Override public void onEoi() {
        }
    };
    private final MarkerHandler collectingState = new MarkerHandler() {
        @Override
        public void onSoi() {
            // A second start marker while collecting discards the partial image and begins again.
            length = 0;
            onByte((byte)0xFF);
            onByte((byte)0xD8);
        }

        @Override
        public void onByte(final byte data) {
            // The buffer doubles when full, e.g. 65536 to 131072, and is never shrunk.
            if(length == buffer.length) {
                growBuffer();
            }
            buffer[length] = data;
            length++;
        }

        @Override
        public void onEoi() {
            onByte((byte)0xFF);
            onByte((byte)0xD9);

            emitFrame();

            state = idleState;
            // Idle's onEoi does nothing, so an end marker seen while idle is ignored.
            state.onEoi();
        }
    };
    private MarkerHandler state = idleState;
    private byte[] buffer = new byte[1 << 16];
    private int length = 0;
    private boolean afterFf = false;

    JpegStreamParser(final FrameListener listener) {
        this.listener = listener;
    }

    private void growBuffer() {
        final byte[] oldBuffer = buffer;
        buffer = new byte[oldBuffer.length * 2];
        System.arraycopy(oldBuffer, 0, buffer, 0, oldBuffer.length);
    }

    private void emitFrame() {
        listener.onFrame(buffer, length);
    }

    /**
     * Resolves a 0xFF left at the end of the previous chunk. For a marker it returns offset + 1,
     * so the scan skips the marker byte. Otherwise it stores the held 0xFF and returns offset, so
     * the current byte is scanned normally.
     */
    private int handleMarker(final byte marker, final int offset) {
        if(marker == (byte)0xD8) { //SOI - Start Of Image
            state.onSoi();
        } else if(marker == (byte)0xD9) { //EOI - End Of Image
            state.onEoi();
        } else { //must be inline data
            state.onByte((byte)0xFF);

            afterFf = false;

            return offset;
        }

        afterFf = false;

        return offset + 1;
    }

    void feed(final byte[] frame, final int length) {
        int i = 0;
        if(afterFf) {
            i = handleMarker(frame[0], i);
        }
        // Stops one short of the end so frame[i + 1] stays in range; a marker advances i an extra
        // step past its second byte.
        for(; i < length - 1; i++) {
            if(frame[i] == (byte)0xFF) {
                if(frame[i + 1] == (byte)0xD8) { //SOI - Start Of Image
                    state.onSoi();
                    i++;
                } else if(frame[i + 1] == (byte)0xD9) { //EOI - End Of Image
                    state.onEoi();
                    i++;
                } else { //must be inline data
                    // A 0xFF that does not start a marker is stored as data, and the byte after it
                    // is handled on the next pass, so FF 00 stores both bytes.
                    state.onByte(frame[i]);
                }
            } else {
                state.onByte(frame[i]);
            }
        }

        // a trailing 0xFF may start a marker in the next chunk; a last byte that closed a marker
        // is already handled
        if(i == length - 1) {
            if(frame[i] == (byte)0xFF) {
                afterFf = true;
            } else { //must be inline data
                state.onByte(frame[i]);
            }
        }
    }

    private interface MarkerHandler {
        void onSoi();
        void onByte(byte data);
        void onEoi();
    }

    interface FrameListener {
        void onFrame(byte[] frame, int length);
    }
}
