/*
 * Checks that encrypted text differs from its plaintext, decrypts under an Encrypter built from
 * the same seed, and gives null under another seed.
 */
package com.ixvotro.database.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EncrypterTest {

    @Test
    public void decryptsOnlyUnderTheSameSeed() {
        String encrypted = new Encrypter("user/dir").encrypt("s3cret: #'pass'");
        assertNotEquals("s3cret: #'pass'", encrypted);
        assertEquals("s3cret: #'pass'", new Encrypter("user/dir").decrypt(encrypted));
        assertNull(new Encrypter("other/dir").decrypt(encrypted));
    }
}
