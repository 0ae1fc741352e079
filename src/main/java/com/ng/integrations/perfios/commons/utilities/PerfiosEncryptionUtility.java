/*
 * Encrypts one field with a public key by handing it to KeyUtility.encryptPAN, which returns
 * Base64 ciphertext.
 */
package com.ng.integrations.perfios.commons.utilities;

import com.ng.integrations.commons.utilities.KeyUtility;

import java.security.GeneralSecurityException;
import java.security.PublicKey;

public class PerfiosEncryptionUtility {

    public static String encryptWithPublic(String text, String transformation, PublicKey publicKey) throws GeneralSecurityException {
        return KeyUtility.encryptPAN(text, transformation, publicKey);
    }
}
