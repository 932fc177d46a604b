/*
 * Builds the fixed read request for index 0xF4, then checks its 20-byte reply and decodes it into
 * a Sample that is never changed. The bits of the status byte say which of three values are valid.
 * Sample turns each value into text, or into a placeholder when its bit is clear.
 */
package com.dorlanix.tftpatcher;

final class PowerDiagnosticProtocol {
    static final int INDEX = 0xF4;
    static final int NORMALIZED_VALID = 1;
    static final int RAW_VALID = 2;
    static final int DIVISOR_VALID = 4;
    private PowerDiagnosticProtocol() {}

    /**
     * Uses the same header as the other frames: 0x5A ('Z'), 0xA5, payload length zero, the two
     * ids, command 0x70 and the index.
     */
    static byte[] readRequest() { return new byte[] {(byte) 0x5A, (byte) 0xA5, 0x00, 0x3E, 0x01, 0x70, (byte) INDEX}; }
    /**
     * Besides the header, version 1 and the end marker, status may use only bits 1, 2 and 4. A set
     * normalized bit also needs both other bits and a divisor above zero, so status 3 is rejected
     * while status 0 passes.
     */
    static boolean isReply(byte[] frame) { return frame != null && frame.length == 20
            && (frame[0] & 0xFF) == 0x5A && (frame[1] & 0xFF) == 0xA5 && (frame[2] & 0xFF) == 13
            && (frame[3] & 0xFF) == 0x01 && (frame[4] & 0xFF) == 0x3E && (frame[5] & 0xFF) == 0x71
            && (frame[6] & 0xFF) == INDEX && (frame[7] & 0xFF) == 1 && (frame[19] & 0xFF) == 0xA5
            && ((frame[8] & 0xFF) & (NORMALIZED_VALID | RAW_VALID | DIVISOR_VALID)) == (frame[8] & 0xFF)
            && (((frame[8] & 0xFF) & NORMALIZED_VALID) == 0
            || (((frame[8] & 0xFF) & (RAW_VALID | DIVISOR_VALID)) == (RAW_VALID | DIVISOR_VALID) && signed16(frame, 13) > 0)); }
    static Sample parseReply(byte[] frame) {
        if (!isReply(frame)) throw new IllegalArgumentException("F4 功率应答格式无效");
        // Reads three little-endian signed 16-bit values at offsets 9, 11 and 13, then an unsigned
        // 32-bit tick at 15..18. The 0xFFL masks stop sign extension, so the bytes 01 00 00 80
        // give 2147483649.
        return new Sample(frame[8] & 0xFF, signed16(frame, 9), signed16(frame, 11), signed16(frame, 13),
                (frame[15] & 0xFFL) | ((frame[16] & 0xFFL) << 8) | ((frame[17] & 0xFFL) << 16) | ((frame[18] & 0xFFL) << 24));
    }
    /**
     * The short cast supplies the sign: the bytes 0x10, 0xFF form 0xFF10, which is -240.
     */
    private static int signed16(byte[] frame, int offset) { return (short) ((frame[offset] & 0xFF) | ((frame[offset + 1] & 0xFF) << 8)); }

    static final class Sample {
        final int status, normalized, raw, divisor; final long tick;
        Sample(int status, int normalized, int raw, int divisor, long tick) {
            this.status = status; this.normalized = normalized; this.raw = raw; this.divisor = divisor; this.tick = tick;
        }
        boolean normalizedValid() { return (status & NORMALIZED_VALID) != 0; }
        boolean rawValid() { return (status & RAW_VALID) != 0; }
        boolean divisorValid() { return (status & DIVISOR_VALID) != 0; }
        String normalizedText() { return normalizedValid() ? Integer.toString(normalized) : "无效"; }
        String rawText() { return rawValid() ? Integer.toString(raw) : "无效"; }
        String divisorText() { return divisorValid() ? Integer.toString(divisor) : "无效"; }
    }
}
