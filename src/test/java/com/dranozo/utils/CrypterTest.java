/*
 * Checks Crypter under Robolectric: text encrypted with getKey decrypts back unchanged, two
 * encryptions of the same text differ, a DateTime text survives the round trip, a ciphertext made
 * under another key is rejected, and encode/decode round-trips non-ASCII text.
 */
package com.dranozo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CrypterTest {

    @Test
    public void passwordIsEncryptedAndDecryptedBack() {
        Crypter c = new Crypter();
        String stored = c.encrypt("s3cret pw", Crypter.getKey());
        assertFalse(stored.contains("s3cret"));
        // The same input and key giving different output means stored text cannot be matched by
        // encrypting again and comparing.
        assertNotEquals(stored, c.encrypt("s3cret pw", Crypter.getKey()));
        assertEquals("s3cret pw", c.decrypt(stored, Crypter.getKey()));
    }

    @Test
    public void endDateRoundTripsThroughStoredText() {
        Calendar end = DateTime.parse("2025-06-30T00:00:00");
        String stored = new Crypter().encrypt(DateTime.format(end), Crypter.getKey());
        // Calendar.equals compares both the instant and the calendar settings, so the decrypted
        // text must parse to exactly the same Calendar as before.
        assertEquals(end, DateTime.parse(new Crypter().decrypt(stored, Crypter.getKey())));
    }

    @Test(expected = IllegalArgumentException.class)
    public void textEncryptedWithAnotherKeyIsRejected() {
        // Made once by encrypt under "another key" (with a zero IV): encrypt's random IV would give
        // padding that happens to pass under this key in about one run of 256.
        String stored = "AAABRHKSIESVOPKZVVIHVC6v4rYb4d4/Ekw5vylRitCZbLzZNZRfKV2/eGNO3xyF";
        // Proves the fixed text decrypts under its own key, so the exception expected on the next
        // line can come only from the wrong key.
        assertEquals("2099-01-01T00:00:00", new Crypter().decrypt(stored, "another key"));
        new Crypter().decrypt(stored, Crypter.getKey());
    }

    @Test
    public void accountCodeIsEncodedAndDecoded() {
        String encoded = Crypter.encode("code-123 账号");
        assertNotEquals("code-123 账号", encoded);
        assertEquals("code-123 账号", Crypter.decode(encoded));
    }
}
