/*
 * Builds and checks frames that set, reset and read one RGB colour. It uses the same 7-byte header
 * layout as the lighting frames but with index 0xF0. A set payload is the three channels followed
 * by MARKER, and a valid reply is 11 bytes with the colour at offsets 7..9. readColor and
 * replyMatches both refuse any frame that isReply rejects.
 */
package com.dorlanix.tftpatcher;

final class PBreathProtocol {
    static final int BT_ID = 0x3E;
    static final int BOARD_ID = 0x01;
    static final int COMMAND = 0x70;
    static final int INDEX = 0xF0;
    static final int ACK_COMMAND = 0x71;
    static final int MARKER = 0xA5;
    static final int DEFAULT_RED = 0xFF;
    static final int DEFAULT_GREEN = 0x69;
    static final int DEFAULT_BLUE = 0xB4;

    private PBreathProtocol() {
    }

    static byte[] setRequest(int red, int green, int blue) {
        checkChannel(red);
        checkChannel(green);
        checkChannel(blue);
        return frame(new byte[]{
                (byte) red, (byte) green, (byte) blue, (byte) MARKER
        });
    }

    static byte[] resetRequest() {
        // Sends four zero bytes, so even the trailing marker position holds zero rather than
        // MARKER.
        return frame(new byte[]{0, 0, 0, 0});
    }

    static byte[] readRequest() {
        return frame(new byte[0]);
    }

    /**
     * Expects a length of 4, with BOARD_ID before BT_ID, the reverse of the request order.
     */
    static boolean isReply(byte[] reply) {
        return reply != null
                && reply.length == 11
                && reply[0] == 'Z'
                && (reply[1] & 0xFF) == MARKER
                && (reply[2] & 0xFF) == 4
                && (reply[3] & 0xFF) == BOARD_ID
                && (reply[4] & 0xFF) == BT_ID
                && (reply[5] & 0xFF) == ACK_COMMAND
                && (reply[6] & 0xFF) == INDEX
                && (reply[10] & 0xFF) == MARKER;
    }

    static int[] readColor(byte[] reply) {
        if (!isReply(reply)) {
            throw new IllegalArgumentException("P 档呼吸灯应答格式无效");
        }
        return new int[]{reply[7] & 0xFF, reply[8] & 0xFF, reply[9] & 0xFF};
    }

    /**
     * Returns true only for a well-formed reply whose colour equals the given channels exactly. A
     * malformed reply gives false instead of throwing.
     */
    static boolean replyMatches(byte[] reply, int red, int green, int blue) {
        return isReply(reply)
                && (reply[7] & 0xFF) == red
                && (reply[8] & 0xFF) == green
                && (reply[9] & 0xFF) == blue;
    }

    private static byte[] frame(byte[] data) {
        byte[] result = new byte[data.length + 7];
        result[0] = 'Z';
        result[1] = (byte) MARKER;
        result[2] = (byte) data.length;
        result[3] = BT_ID;
        result[4] = BOARD_ID;
        result[5] = COMMAND;
        result[6] = (byte) INDEX;
        System.arraycopy(data, 0, result, 7, data.length);
        return result;
    }

    private static void checkChannel(int value) {
        if (value < 0 || value > 255) {
            throw new IllegalArgumentException("RGB 通道必须在 0 到 255 之间");
        }
    }
}
