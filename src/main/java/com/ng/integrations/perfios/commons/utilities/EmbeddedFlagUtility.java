/*
 * Loads RSA keys from PEM text and produces the hex request signature. getSignature builds the
 * text to sign from the algorithm name, the date and the canonical-request hash, then signs it
 * with a PKCS#8 private key; readPublicKey returns an X.509 public key. Both methods go through
 * readPem, which checks the embedded flag in the shared settings on every call, reads the bytes
 * from the chosen source, and strips the PEM armour before decoding. No key is cached, so each
 * signature reads its key again.
 */
package com.ng.integrations.perfios.commons.utilities;

import com.ng.integrations.commons.utilities.FintechConfigurationProperties;
import com.ng.integrations.perfios.gst.constants.PerfiosGSTConstants;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Reads the PEM keys named in the settings and signs with them. When perfios.gst.fileembedded.flag
 * is "true" a key name is a classpath resource, otherwise a file path.
 */
@Component
public class EmbeddedFlagUtility {
    private static final Logger log = LoggerFactory.getLogger(EmbeddedFlagUtility.class);
    private static final Provider PROVIDER = new BouncyCastleProvider();

    @Qualifier("FintechPerfiosGSTConfigurationProperties")
    @Autowired
    private FintechConfigurationProperties properties;

    /**
     * Signs PERFIOS_ALGORITHM, the date and the hex SHA-256 of the canonical request, one a line,
     * with RSA-PSS over SHA-256; hex-encoded.
     */
    public String getSignature(String perfiosDate, String canonicalRequest, String keyName) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, IOException {
        // The third line is the hash of the canonical request, not the request itself: algorithm,
        // date and 64 hex characters, with no trailing newline.
        String stringToSign = PerfiosGSTConstants.PERFIOS_ALGORITHM + "\n" + perfiosDate + "\n" + PerfiosUtility.sha256Hex(canonicalRequest);
        // The Signature comes from the single shared BouncyCastle provider instance rather than
        // from the default JCA lookup.
        Signature signer = Signature.getInstance(PerfiosGSTConstants.ENCRYPTION_ALGO, PROVIDER);
        try {
            // The private key must be PKCS#8 (BEGIN PRIVATE KEY); a PKCS#1 BEGIN RSA PRIVATE KEY
            // file decodes from Base64 but fails here with InvalidKeySpecException.
            PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(readPem(keyName)));
            signer.initSign(privateKey);
        } catch (InvalidKeySpecException e) {
            // Wraps the spec failure so callers only meet the InvalidKeyException named in the
            // throws clause.
            throw new InvalidKeyException(e);
        }
        signer.update(stringToSign.getBytes(StandardCharsets.UTF_8));
        // The signature is hex, not Base64: for a 2048-bit key its 256 bytes become 512 lowercase
        // hex characters.
        return HexFormat.of().formatHex(signer.sign());
    }

    /**
     * Expects an X.509 SubjectPublicKeyInfo PEM (BEGIN PUBLIC KEY); a bare PKCS#1 RSA public key
     * throws InvalidKeySpecException.
     */
    public PublicKey readPublicKey(String keyName) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(readPem(keyName)));
    }

    private byte[] readPem(String keyName) throws IOException {
        byte[] pem;
        // The flag is read on every call, so a change to the settings map applies to the next key
        // read; a missing value or any value other than "true" takes the file branch.
        if ("true".equals(properties.getMap().get(PerfiosGSTConstants.PERFIOS_GST_FILE_EMBEDDED_FLAG))) {
            log.debug("reading key from classpath: " + keyName);
            // The class loader resolves the name relative to the classpath root, so a name with a
            // leading slash is not found.
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(keyName)) {
                // getResourceAsStream returns null for an unknown name instead of throwing, so
                // this turns that into an IOException that names the key.
                if (in == null) {
                    throw new FileNotFoundException(keyName);
                }
                pem = in.readAllBytes();
            }
        } else {
            log.debug("reading key from file: " + keyName);
            // A relative path resolves against the working directory of the process.
            pem = Files.readAllBytes(Paths.get(keyName));
        }
        // Removes every -----BEGIN ...----- and -----END ...----- marker and all whitespace,
        // including line breaks, leaving one Base64 string.
        String base64 = new String(pem, StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        // The result is the DER bytes that the PKCS#8 and X.509 key specs expect; a non-Base64
        // character throws IllegalArgumentException.
        return Base64.getDecoder().decode(base64);
    }
}
