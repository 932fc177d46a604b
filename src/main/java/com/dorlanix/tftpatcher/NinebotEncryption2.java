/*
 * The vehicle's Encryption2 BLE frame scheme (AES-128). Before pairing or authentication, frames
 * are XORed with one keystream block derived from the broadcast name and carry a byte-sum
 * checksum. Afterwards each frame carries a counter: its payload is encrypted in counter mode and
 * authenticated with a CBC-MAC tag. The three header bytes 5A A5 len always travel in the clear,
 * and every wire frame is the plain frame plus a 6-byte tail.
 */
package com.dorlanix.tftpatcher;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class NinebotEncryption2 {
    /**
     * A fixed 16-byte value used twice: as the second key input for the initial key and as the
     * block encrypted to form the initial keystream.
     */
    private static final byte[] FW = {
            (byte) 0x97, (byte) 0xcf, (byte) 0xb8, 0x02, (byte) 0x84, 0x41, 0x43, (byte) 0xde,
            0x56, 0x00, 0x2b, 0x3b, 0x34, 0x78, 0x0a, 0x5d
    };
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A short frame or a tag mismatch gives valid false; the counter and decrypted bytes are still
     * returned, so the caller decides what to discard.
     */
    static final class DecryptedFrame {
        final boolean valid;
        final int counter;
        final byte[] plain;

        DecryptedFrame(boolean valid, int counter, byte[] plain) {
            this.valid = valid;
            this.counter = counter;
            this.plain = plain;
        }
    }

    private final byte[] name;
    /**
     * initialCipher is keyed once from the broadcast name; cipher stays null until establish runs,
     * and counter frames need it.
     */
    private final Cipher initialCipher;
    private Cipher cipher;
    /**
     * Its first 8 bytes fill the middle of every counter-frame nonce.
     */
    private byte[] authParameter;

    NinebotEncryption2(String bleBroadcastName) throws GeneralSecurityException {
        name = bleBroadcastName.getBytes(StandardCharsets.US_ASCII);
        initialCipher = aes(deriveKey(name, FW));
    }

    static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /** Later counter frames use key(password, auth parameter). */
    synchronized void establish(byte[] key16, byte[] authParameter) throws GeneralSecurityException {
        // Replaces the session key for all later frames; the auth parameter is cloned so later
        // changes by the caller cannot alter the nonces.
        cipher = aes(deriveKey(key16, authParameter));
        this.authParameter = authParameter.clone();
    }

    /** The SET_PWD exchange uses key(broadcast name, auth parameter). */
    synchronized void establishPairing(byte[] authParameter) throws GeneralSecurityException {
        establish(name, authParameter);
    }

    synchronized byte[] encryptInitial(byte[] plain) throws GeneralSecurityException {
        // The wire tail starts as six zero bytes from copyOf; bytes 2 and 3 of it take the
        // checksum, low byte first, so a 10-byte frame gives 16 bytes with the checksum at 12 and
        // 13.
        byte[] wire = Arrays.copyOf(plain, plain.length + 6);
        // The checksum covers the plaintext after the header and is taken before the XOR changes
        // those bytes.
        int checksum = checksum(plain, 3, plain.length);
        xorInitial(wire, plain.length);
        wire[plain.length + 2] = (byte) checksum;
        wire[plain.length + 3] = (byte) (checksum >> 8);
        return wire;
    }

    synchronized byte[] decryptInitial(byte[] raw) throws GeneralSecurityException {
        // A valid initial frame has at least 3 header bytes plus the 6-byte tail and ends in two
        // zero bytes.
        if (raw.length < 9 || raw[raw.length - 2] != 0 || raw[raw.length - 1] != 0) {
            throw new IllegalStateException("Encryption2 初始帧格式无效");
        }
        int end = raw.length - 6;
        byte[] plain = Arrays.copyOf(raw, end);
        xorInitial(plain, end);
        int checksum = (raw[end + 2] & 0xff) | ((raw[end + 3] & 0xff) << 8);
        if (checksum != checksum(plain, 3, end)) {
            throw new IllegalStateException("Encryption2 初始帧校验和错误");
        }
        return plain;
    }

    synchronized byte[] encryptFrame(int counter, byte[] plain) throws GeneralSecurityException {
        requireEstablished();
        byte[] nonce = nonce(counter);
        byte[] wire = Arrays.copyOf(plain, plain.length + 6);
        // The tag is computed from the plaintext before the keystream overwrites the copy.
        byte[] tag = tag(nonce, plain);
        applyKeystream(nonce, wire, plain.length);
        System.arraycopy(tag, 0, wire, plain.length, 4);
        // Only the low 16 bits of the counter travel, big-endian; decryptFrame rebuilds the
        // counter from these two bytes alone, so its nonce's first two bytes are zero.
        wire[plain.length + 4] = (byte) (counter >> 8);
        wire[plain.length + 5] = (byte) counter;
        return wire;
    }

    synchronized DecryptedFrame decryptFrame(byte[] raw) throws GeneralSecurityException {
        requireEstablished();
        if (raw.length < 9) {
            // Unlike decryptInitial, a short frame yields an invalid result instead of an
            // exception.
            return new DecryptedFrame(false, 0, new byte[0]);
        }
        int end = raw.length - 6;
        int counter = ((raw[end + 4] & 0xff) << 8) | (raw[end + 5] & 0xff);
        byte[] nonce = nonce(counter);
        byte[] plain = Arrays.copyOf(raw, end);
        applyKeystream(nonce, plain, end);
        byte[] tag = tag(nonce, plain);
        // The tag is checked against the decrypted plaintext with a constant-time comparison.
        boolean valid = MessageDigest.isEqual(tag, Arrays.copyOfRange(raw, end, end + 4));
        return new DecryptedFrame(valid, counter, plain);
    }

    private void requireEstablished() {
        if (cipher == null) {
            throw new IllegalStateException("Encryption2 尚未建立会话密钥");
        }
    }

    private void xorInitial(byte[] data, int end) throws GeneralSecurityException {
        // The keystream is the same 16 bytes, E(initial key, FW), for every initial frame,
        // repeating every 16 bytes after the header: byte 19 uses stream[0].
        byte[] stream = initialCipher.doFinal(FW);
        for (int i = 3; i < end; i++) {
            data[i] ^= stream[(i - 3) % 16];
        }
    }

    private byte[] nonce(int counter) {
        // 13 bytes: the full 32-bit counter big-endian, 8 bytes of the auth parameter, and a final
        // zero byte.
        byte[] nonce = new byte[13];
        nonce[0] = (byte) (counter >>> 24);
        nonce[1] = (byte) (counter >>> 16);
        nonce[2] = (byte) (counter >>> 8);
        nonce[3] = (byte) counter;
        System.arraycopy(authParameter, 0, nonce, 4, 8);
        return nonce;
    }

    /** Block i is E(key, 01 || N || 00 || i) with i counted from 1. */
    private byte[] block(int prefix, byte[] nonce, int last) throws GeneralSecurityException {
        byte[] input = new byte[16];
        input[0] = (byte) prefix;
        System.arraycopy(nonce, 0, input, 1, 13);
        // The last input byte holds only the low 8 bits of the index, so any value above 255
        // wraps.
        input[15] = (byte) last;
        return cipher.doFinal(input);
    }

    private void applyKeystream(byte[] nonce, byte[] data, int end) throws GeneralSecurityException {
        // Counting starts at 1 because block 0 is kept for masking the tag.
        for (int offset = 3, index = 1; offset < end; offset += 16, index++) {
            byte[] stream = block(0x01, nonce, index);
            for (int i = 0; i < 16 && offset + i < end; i++) {
                data[offset + i] ^= stream[i];
            }
        }
    }

    private byte[] tag(byte[] nonce, byte[] plain) throws GeneralSecurityException {
        // CBC-MAC: first a block with prefix 0x59 and the payload length, then the 3 header bytes
        // zero-padded, then the payload in zero-padded 16-byte blocks; a 23-byte frame has a
        // length of 20 and two payload blocks.
        int length = plain.length - 3;
        byte[] x = block(0x59, nonce, length);
        byte[] header = new byte[16];
        System.arraycopy(plain, 0, header, 0, 3);
        x = cipher.doFinal(xor(x, header));
        for (int offset = 3; offset < plain.length; offset += 16) {
            // copyOfRange already pads past the end with zeros; the fill sets the same zeros
            // explicitly.
            byte[] chunk = Arrays.copyOfRange(plain, offset, offset + 16);
            if (offset + 16 > plain.length) {
                Arrays.fill(chunk, plain.length - offset, 16, (byte) 0);
            }
            x = cipher.doFinal(xor(x, chunk));
        }
        byte[] mask = block(0x01, nonce, 0);
        byte[] tag = new byte[4];
        for (int i = 0; i < 4; i++) {
            // The first four bytes of the MAC, XORed with keystream block 0, form the tag.
            tag[i] = (byte) (x[i] ^ mask[i]);
        }
        return tag;
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] result = new byte[16];
        for (int i = 0; i < 16; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }

    private static int checksum(byte[] plain, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += plain[i] & 0xff;
        }
        // Ones' complement of the byte sum, kept to 16 bits: bytes 01 02 sum to 3, giving 0xfffc.
        return ~sum & 0xffff;
    }

    /**
     * The key is the first 16 bytes of SHA-1 over k1 and then k2, each padded with zeros or
     * truncated to 16 bytes; a null k2 counts as 16 zero bytes.
     */
    private static byte[] deriveKey(byte[] k1, byte[] k2) throws GeneralSecurityException {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(Arrays.copyOf(k1, 16));
        sha1.update(k2 == null ? new byte[16] : Arrays.copyOf(k2, 16));
        return Arrays.copyOf(sha1.digest(), 16);
    }

    private static Cipher aes(byte[] key) throws GeneralSecurityException {
        // ECB without padding works here as a raw block function, since every input passed to it
        // is exactly 16 bytes.
        Cipher result = Cipher.getInstance("AES/ECB/NoPadding");
        result.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return result;
    }
}
