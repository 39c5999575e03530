/*
 * Stand-in for the signature checker (com.valvalia.digest) with which the installer checks
 * tech-pack files, which is not available. It verifies for real, with java.security: the file's
 * bytes against its detached SHA256withRSA signature, using the X.509 (DER) RSA public key found
 * at the key location, a classpath resource. No key is shipped: when the key is absent, every
 * verification fails.
 */
package com.valvalia.digest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class FileVerifier {
    private boolean ascii;
    private String keyLocation;
    private File file;
    private File signatureFile;

    /** The signature file is Base64 text rather than raw bytes. */
    public void setAscii(boolean ascii) {
        this.ascii = ascii;
    }

    /** The classpath resource holding the public key. Read at execute(). */
    public void setKeyLocation(String keyLocation) {
        this.keyLocation = keyLocation;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setSignatureFile(File signatureFile) {
        this.signatureFile = signatureFile;
    }

    /**
     * @throws FileNotFoundException when the key cannot be found
     * @throws SignatureException when the signature does not match the file
     */
    public void execute() throws IOException, GeneralSecurityException {
        PublicKey key = readKey();
        byte[] signature = Files.readAllBytes(signatureFile.toPath());
        if (ascii) {
            signature = Base64.getMimeDecoder().decode(new String(signature, StandardCharsets.US_ASCII).trim());
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(Files.readAllBytes(file.toPath()));
        if (!verifier.verify(signature)) {
            throw new SignatureException("The signature " + signatureFile + " does not match " + file);
        }
    }

    private PublicKey readKey() throws IOException, GeneralSecurityException {
        InputStream in = keyLocation == null ? null : FileVerifier.class.getResourceAsStream(keyLocation);
        if (in == null) {
            throw new FileNotFoundException("No public key at " + keyLocation + " to verify " + file);
        }
        byte[] key;
        try {
            key = in.readAllBytes();
        } finally {
            in.close();
        }
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
    }
}
