/*
 * Tests NinebotEncryption2 on its own, with two instances built from the same name, one acting as
 * the phone and one as the vehicle. A session frame and an initial frame must each decrypt back to
 * the bytes that were sent, and one flipped bit must be refused.
 */
package com.dorlanix.tftpatcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NinebotEncryption2Test {
    @Test
    public void counterFrameRoundTripsAndTamperedFrameIsRefused() throws Exception {
        byte[] key = NinebotEncryption2.randomBytes(16);
        byte[] auth = NinebotEncryption2.randomBytes(16);
        NinebotEncryption2 phone = new NinebotEncryption2("2PDE3C21A");
        NinebotEncryption2 vehicle = new NinebotEncryption2("2PDE3C21A");
        // Both sides get the same key and auth bytes, so each can read what the other encrypts.
        phone.establish(key, auth);
        vehicle.establish(key, auth);
        byte[] plain = LightingProtocol.setRequest(LightingProtocol.defaults());

        byte[] wire = phone.encryptFrame(7, plain);
        assertEquals(plain.length + 6, wire.length);
        NinebotEncryption2.DecryptedFrame frame = vehicle.decryptFrame(wire);
        assertTrue(frame.valid);
        assertEquals(7, frame.counter);
        assertArrayEquals(plain, frame.plain);

        // A flipped bit inside a session frame must be reported through valid being false, not by
        // throwing.
        wire[9] ^= 1;
        assertFalse(vehicle.decryptFrame(wire).valid);
    }

    @Test
    public void initialFrameRoundTripsAndBadChecksumIsRefused() throws Exception {
        NinebotEncryption2 phone = new NinebotEncryption2("2PDE3C21A");
        byte[] plain = {0x5a, (byte) 0xa5, 0x00, 0x3e, 0x04, 0x5b, 0x00};
        byte[] wire = phone.encryptInitial(plain);
        assertArrayEquals(plain, new NinebotEncryption2("2PDE3C21A").decryptInitial(wire));
        // An initial frame with a corrupted byte is refused by throwing IllegalStateException,
        // unlike decryptFrame, which reports through valid.
        wire[5] ^= 1;
        try {
            new NinebotEncryption2("2PDE3C21A").decryptInitial(wire);
            throw new AssertionError("a wrong checksum was accepted");
        } catch (IllegalStateException expected) {
        }
    }
}
