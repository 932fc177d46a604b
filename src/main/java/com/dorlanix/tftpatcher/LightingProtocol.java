/*
 * Builds and parses the byte frames that read, write and reset two lighting zones, each holding a
 * mode and an RGB colour. Every request is the 7-byte header from frame() plus a payload.
 * setRequest serializes a Settings, and readSettings turns a checked 17-byte reply back into one.
 * State and Settings check their values in their constructors and are never changed afterwards, so
 * any Settings given to setRequest already has modes in 0..2 and channels in 0..255. Both the
 * payload and the reply put the parking zone first and the running zone second.
 */
package com.dorlanix.tftpatcher;

final class LightingProtocol {
    static final int BT_ID = 0x3E;
    static final int BOARD_ID = 0x01;
    static final int COMMAND = 0x70;
    static final int INDEX = 0xF1;
    static final int ACK_COMMAND = 0x71;
    static final int MARKER = 0xA5;
    static final int PARKING = 0;
    static final int RUNNING = 1;
    static final int SOLID = 0;
    static final int STROBE = 1;
    static final int BREATHING = 2;
    static final int VERSION = 2;

    private LightingProtocol() {
    }

    /**
     * Parking defaults to breathing with 0xFF/0x69/0xB4 and running to solid with 0x87/0xCE/0xFA.
     * An unknown zone throws before either state is built.
     */
    static State defaultState(int zone) {
        checkZone(zone);
        return zone == PARKING
                ? new State(zone, BREATHING, 0xFF, 0x69, 0xB4)
                : new State(zone, SOLID, 0x87, 0xCE, 0xFA);
    }

    static Settings defaults() {
        return new Settings(defaultState(PARKING), defaultState(RUNNING));
    }

    /**
     * The payload is ten bytes: VERSION, then mode, red, green and blue for parking, then the same
     * four for running, then MARKER, which makes a 17-byte frame. The casts turn channels 128..255
     * into negative bytes but keep their bits, and readSettings masks those bits back.
     */
    static byte[] setRequest(Settings settings) {
        if (settings == null) {
            throw new IllegalArgumentException("灯效设置不能为空");
        }
        State parking = settings.parking;
        State running = settings.running;
        return frame(new byte[]{
                VERSION,
                (byte) parking.mode, (byte) parking.red, (byte) parking.green, (byte) parking.blue,
                (byte) running.mode, (byte) running.red, (byte) running.green, (byte) running.blue,
                (byte) MARKER
        });
    }

    static byte[] readRequest() {
        return frame(new byte[0]);
    }

    /**
     * Sends ten zero bytes, the same length as a set payload but with version, modes, colours and
     * end marker all zero.
     */
    static byte[] resetRequest() {
        return frame(new byte[10]);
    }

    /**
     * A reply puts BOARD_ID before BT_ID, the reverse of the request header, and ACK_COMMAND where
     * a request has COMMAND. Only the two mode bytes are range-checked, so the colour bytes may
     * hold any value.
     */
    static boolean isReply(byte[] reply) {
        return reply != null
                && reply.length == 17
                && reply[0] == 'Z'
                && (reply[1] & 0xFF) == MARKER
                && (reply[2] & 0xFF) == 10
                && (reply[3] & 0xFF) == BOARD_ID
                && (reply[4] & 0xFF) == BT_ID
                && (reply[5] & 0xFF) == ACK_COMMAND
                && (reply[6] & 0xFF) == INDEX
                && (reply[7] & 0xFF) == VERSION
                && (reply[8] & 0xFF) <= BREATHING
                && (reply[12] & 0xFF) <= BREATHING
                && (reply[16] & 0xFF) == MARKER;
    }

    /**
     * The offsets mirror the set payload: parking mode at 8 with RGB at 9..11, running mode at 12
     * with RGB at 13..15. Masking each byte to 0..255 means State's channel checks pass.
     */
    static Settings readSettings(byte[] reply) {
        if (!isReply(reply)) {
            throw new IllegalArgumentException("灯效应答格式或版本无效");
        }
        return new Settings(
                new State(PARKING, reply[8] & 0xFF, reply[9] & 0xFF, reply[10] & 0xFF, reply[11] & 0xFF),
                new State(RUNNING, reply[12] & 0xFF, reply[13] & 0xFF, reply[14] & 0xFF, reply[15] & 0xFF)
        );
    }

    static String zoneName(int zone) {
        checkZone(zone);
        return zone == PARKING ? "P 档灯" : "行车灯";
    }

    static String modeName(int mode) {
        checkMode(mode);
        return new String[]{"单色", "爆闪", "呼吸"}[mode];
    }

    /**
     * Header order is 'Z', MARKER, payload length, BT_ID, BOARD_ID, COMMAND, INDEX, and the
     * payload is copied in from offset 7. The length is stored in a single byte.
     */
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

    private static void checkZone(int zone) {
        if (zone != PARKING && zone != RUNNING) {
            throw new IllegalArgumentException("灯效区域无效");
        }
    }

    private static void checkMode(int mode) {
        if (mode < SOLID || mode > BREATHING) {
            throw new IllegalArgumentException("灯效模式无效");
        }
    }

    private static void checkChannel(int value) {
        if (value < 0 || value > 255) {
            throw new IllegalArgumentException("RGB 通道必须在 0 到 255 之间");
        }
    }

    static final class State {
        final int zone;
        final int mode;
        final int red;
        final int green;
        final int blue;

        State(int zone, int mode, int red, int green, int blue) {
            checkZone(zone);
            checkMode(mode);
            checkChannel(red);
            checkChannel(green);
            checkChannel(blue);
            this.zone = zone;
            this.mode = mode;
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        /**
         * Packs the channels into an ARGB int with full alpha, so 0xFF, 0x69, 0xB4 gives
         * 0xFFFF69B4.
         */
        int rgb() {
            return 0xFF000000 | (red << 16) | (green << 8) | blue;
        }

        boolean sameSetting(State other) {
            return other != null
                    && zone == other.zone
                    && mode == other.mode
                    && red == other.red
                    && green == other.green
                    && blue == other.blue;
        }
    }

    static final class Settings {
        final State parking;
        final State running;

        Settings(State parking, State running) {
            // Refuses a state placed in the wrong slot, so state(zone) and with() can rely on
            // parking.zone being PARKING and running.zone being RUNNING.
            if (parking == null || parking.zone != PARKING || running == null || running.zone != RUNNING) {
                throw new IllegalArgumentException("灯效设置必须包含 P 档灯与行车灯");
            }
            this.parking = parking;
            this.running = running;
        }

        State state(int zone) {
            checkZone(zone);
            return zone == PARKING ? parking : running;
        }

        /**
         * Returns a new Settings in which the state matching the argument's own zone is replaced;
         * the receiver is left as it was.
         */
        Settings with(State state) {
            if (state == null) {
                throw new IllegalArgumentException("灯效设置不能为空");
            }
            return state.zone == PARKING
                    ? new Settings(state, running)
                    : new Settings(parking, state);
        }

        boolean sameSetting(Settings other) {
            return other != null && parking.sameSetting(other.parking) && running.sameSetting(other.running);
        }
    }
}
