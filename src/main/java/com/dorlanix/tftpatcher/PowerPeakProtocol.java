/*
 * Builds request frames and checks and parses fixed-size replies for the power-peak feature.
 * Settings is an immutable value whose constructor enforces a 0..100 threshold and 0..255 colour
 * channels. Snapshot holds one parsed reply and derives its display text from the flag bits. Every
 * request gets the same seven-byte header from frame. parseReply builds a Snapshot only from
 * replies that pass isReply's layout and cross-field consistency checks.
 */
package com.dorlanix.tftpatcher;

final class PowerPeakProtocol {
    static final int INDEX = 0xF5;
    /**
     * These flag bits live in reply byte 13. isReply rejects a reply if any of the upper four bits
     * are set.
     */
    static final int RAW_VALID = 0x01;
    static final int PEAK_VALID = 0x02;
    static final int THRESHOLD_MET = 0x04;
    static final int SAMPLED = 0x08;

    private PowerPeakProtocol() {}

    static final class Settings {
        final boolean enabled;
        final int thresholdPercent;
        final int red;
        final int green;
        final int blue;

        Settings(boolean enabled, int thresholdPercent, int red, int green, int blue) {
            if (thresholdPercent < 0 || thresholdPercent > 100) {
                throw new IllegalArgumentException("阈值须为 0 到 100 的整数百分比");
            }
            // A negative channel has its sign bit set, so OR-ing the three values is negative
            // whenever any one of them is; for example, red -1 fails.
            if ((red | green | blue) < 0 || red > 255 || green > 255 || blue > 255) {
                throw new IllegalArgumentException("颜色须为 0 到 255");
            }
            this.enabled = enabled;
            this.thresholdPercent = thresholdPercent;
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        /**
         * The channels are packed as an opaque ARGB int; the defaults 0xFF, 0x69, 0xB4 give
         * 0xFFFF69B4.
         */
        int rgb() { return 0xFF000000 | red << 16 | green << 8 | blue; }
        Settings withEnabled(boolean value) {
            return new Settings(value, thresholdPercent, red, green, blue);
        }
        /**
         * A null argument compares as different.
         */
        boolean sameSetting(Settings other) {
            return other != null && enabled == other.enabled
                    && thresholdPercent == other.thresholdPercent
                    && red == other.red && green == other.green && blue == other.blue;
        }
    }

    static final class Snapshot {
        final Settings settings;
        final int flags;
        final int raw;
        final int peak;
        final int percent;
        final long tick;

        Snapshot(Settings settings, int flags, int raw, int peak, int percent, long tick) {
            this.settings = settings;
            this.flags = flags;
            this.raw = raw;
            this.peak = peak;
            this.percent = percent;
            this.tick = tick;
        }

        boolean rawValid() { return (flags & RAW_VALID) != 0; }
        boolean peakValid() { return (flags & PEAK_VALID) != 0; }
        boolean sampled() { return (flags & SAMPLED) != 0; }
        boolean thresholdMet() { return (flags & THRESHOLD_MET) != 0; }
        /**
         * raw is signed, so a negative reading makes the percent invalid even when both validity
         * flags are set.
         */
        boolean percentValid() { return rawValid() && peakValid() && raw >= 0; }
        String rawText() { return rawValid() ? Integer.toString(raw) : "不可用"; }
        String peakText() { return peakValid() ? Integer.toString(peak) : "尚未学到正值"; }
        String percentText() { return percentValid() ? percent + "%" : "—"; }
    }

    static Settings defaults() { return new Settings(false, 50, 0xFF, 0x69, 0xB4); }
    /**
     * A read request is the seven-byte header alone. Clearing the peak sends eight zero bytes,
     * while setRequest sends eight bytes beginning with 0x01.
     */
    static byte[] readRequest() { return frame(new byte[0]); }
    static byte[] clearPeakRequest() { return frame(new byte[8]); }

    /**
     * The byte casts cannot lose data because Settings already limits the threshold to 0..100 and
     * each channel to 0..255. 255 is stored as byte -1 and read back unsigned.
     */
    static byte[] setRequest(Settings settings) {
        if (settings == null) throw new IllegalArgumentException("功率爆闪设置不能为空");
        return frame(new byte[] {
                0x01,
                (byte) (settings.enabled ? 1 : 0),
                (byte) settings.thresholdPercent,
                (byte) settings.red,
                (byte) settings.green,
                (byte) settings.blue,
                0x00,
                (byte) 0xA5
        });
    }

    private static byte[] frame(byte[] payload) {
        byte[] out = new byte[payload.length + 7];
        out[0] = 0x5A;
        out[1] = (byte) 0xA5;
        // Byte 2 carries the payload length, which is 0 or 8 for the callers here.
        out[2] = (byte) payload.length;
        out[3] = 0x3E;
        out[4] = 0x01;
        out[5] = 0x70;
        out[6] = (byte) INDEX;
        System.arraycopy(payload, 0, out, 7, payload.length);
        return out;
    }

    static boolean isReply(byte[] reply) {
        // A valid reply is 24 bytes. It has a 7-byte header whose length byte is 17, then byte 7
        // equal to 1, the enabled flag (0 or 1) at byte 8, the threshold at 9 and colour at 10–12.
        // These are followed by flags at 13, little-endian signed raw at 14–15, peak at 16–17,
        // percent at 18, a 32-bit tick at 19–22 and 0xA5 at 23.
        if (reply == null || reply.length != 24) return false;
        if ((reply[0] & 0xFF) != 0x5A || (reply[1] & 0xFF) != 0xA5) return false;
        if ((reply[2] & 0xFF) != 17 || (reply[3] & 0xFF) != 0x01
                || (reply[4] & 0xFF) != 0x3E || (reply[5] & 0xFF) != 0x71
                || (reply[6] & 0xFF) != INDEX) return false;
        if (reply[7] != 1 || (reply[8] & 0xFF) > 1 || (reply[9] & 0xFF) > 100) return false;
        if ((reply[23] & 0xFF) != 0xA5) return false;
        int flags = reply[13] & 0xFF;
        if ((flags & 0xF0) != 0 || (reply[18] & 0xFF) > 100) return false;
        int raw = signed16(reply, 14);
        int peak = unsigned16(reply, 16);
        int percent = reply[18] & 0xFF;
        boolean rawValid = (flags & RAW_VALID) != 0;
        // PEAK_VALID must be set exactly when peak is positive, and peak must fit in 15 bits.
        if (((flags & PEAK_VALID) != 0) != peak > 0 || peak > 0x7FFF) return false;
        // A reply without the SAMPLED bit must be entirely zero from flags through tick.
        if ((flags & SAMPLED) == 0 && (flags != 0 || raw != 0 || peak != 0 || percent != 0
                || uint32(reply, 19) != 0)) return false;
        if (!rawValid && raw != 0) return false;
        if (rawValid && raw > peak) return false;
        // The device's percent must match integer division exactly. For raw 150 and peak 400,
        // 15000 / 400 gives 37.
        int expectedPercent = rawValid && raw > 0 && peak > 0 ? raw * 100 / peak : 0;
        if (percent != expectedPercent) return false;
        // The threshold counts as met only when strictly exceeded. With threshold 37, peak 400 and
        // raw 150, 15000 > 14800 holds; raw 148 gives 14800, which does not. Since raw ≤ peak ≤
        // 32767, raw × 100 fits in an int.
        boolean expectedMet = reply[8] == 1 && rawValid && raw > 0 && peak > 0
                && raw * 100 > (reply[9] & 0xFF) * peak;
        return ((flags & THRESHOLD_MET) != 0) == expectedMet;
    }

    static Snapshot parseReply(byte[] reply) {
        // This throws IllegalArgumentException for any reply isReply rejects, so every Snapshot it
        // returns has passed those checks.
        if (!isReply(reply)) throw new IllegalArgumentException("F5 功率峰值回执格式无效");
        Settings settings = new Settings(reply[8] == 1,
                reply[9] & 0xFF, reply[10] & 0xFF, reply[11] & 0xFF, reply[12] & 0xFF);
        return new Snapshot(settings, reply[13] & 0xFF, signed16(reply, 14),
                unsigned16(reply, 16), reply[18] & 0xFF, uint32(reply, 19));
    }

    private static int unsigned16(byte[] value, int offset) {
        return (value[offset] & 0xFF) | ((value[offset + 1] & 0xFF) << 8);
    }
    private static int signed16(byte[] value, int offset) {
        // Casting to short sign-extends the 16-bit value; for example, 0xFFFE becomes -2.
        return (short) unsigned16(value, offset);
    }
    private static long uint32(byte[] value, int offset) {
        // Long masks keep a high top byte from making the 32-bit result negative.
        return (value[offset] & 0xFFL) | ((value[offset + 1] & 0xFFL) << 8)
                | ((value[offset + 2] & 0xFFL) << 16) | ((value[offset + 3] & 0xFFL) << 24);
    }
}
