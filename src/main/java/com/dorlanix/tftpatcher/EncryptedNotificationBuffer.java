/*
 * Rebuilds frames from bytes that arrive in chunks: append extracts every complete frame and keeps
 * an incomplete tail for the next call.
 */
package com.dorlanix.tftpatcher;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class EncryptedNotificationBuffer {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    void reset() {
        buffer.reset();
    }

    List<byte[]> append(byte[] bytes) {
        buffer.write(bytes, 0, bytes.length);
        byte[] current = buffer.toByteArray();
        List<byte[]> frames = new ArrayList<>();
        int offset = 0;
        // At least three bytes are needed to read the marker and the length byte.
        while (current.length - offset >= 3) {
            // Skip bytes until the 0x5A 0xA5 frame marker.
            if (current[offset] != (byte) 0x5a
                    || current[offset + 1] != (byte) 0xa5) {
                offset++;
                continue;
            }
            int ciphertextLength = current[offset + 2] & 0xff;
            // For example, a length byte of 0x04 gives a 17-byte frame counted from the marker;
            // with fewer bytes buffered, the loop waits for more.
            int frameSize = ciphertextLength + 13;
            if (current.length - offset < frameSize) break;
            frames.add(Arrays.copyOfRange(current, offset, offset + frameSize));
            offset += frameSize;
        }
        // Bytes skipped before a marker are dropped, and only the unparsed tail stays buffered.
        buffer.reset();
        if (offset < current.length) {
            buffer.write(current, offset, current.length - offset);
        }
        return frames;
    }
}
