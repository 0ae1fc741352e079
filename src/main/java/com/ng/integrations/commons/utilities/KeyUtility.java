package com.ng.integrations.commons.utilities;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.Base64;

import javax.crypto.Cipher;

public class KeyUtility {

    /**
     * Encrypts the UTF-8 bytes of the text with the public key by the given Cipher transformation,
     * Base64-encoded.
     */
    public static String encryptPAN(String text, String transformation, PublicKey publicKey) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
