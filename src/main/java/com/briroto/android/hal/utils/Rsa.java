/*
 * Encrypts text with the RSA public key taken from a Base64-encoded X.509 certificate, splitting
 * long input into chunks that are each encrypted separately and returning the joined ciphertext in
 * Base64.
 */
package com.briroto.android.hal.utils;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;

public class Rsa {

    private PublicKey publicKey;

    public Rsa(String encodedKey) throws Exception {
        publicKey = loadPublicKey(encodedKey);
    }

    /**
     * The string must decode to a whole certificate, not a bare key; only the certificate's public
     * key is kept.
     */
    private PublicKey loadPublicKey(String encodedKey) throws Exception {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.decode(encodedKey));
        Certificate cert = certificateFactory.generateCertificate(inputStream);
        return cert.getPublicKey();
    }

    public String encrypt(String data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        byte[] dataBytes = data.getBytes("UTF-8");
        int dataLength = dataBytes.length;
        int blockLength = cipher.getBlockSize();
        int bufferLength = cipher.getOutputSize(blockLength);
        // Ceiling division: 250 bytes with a block length of 117 give 249 / 117 + 1 = 3 chunks of
        // 117, 117 and 16 bytes; empty input still yields one chunk.
        int numberOfBuffers = (dataLength - 1) / blockLength + 1;
        ByteBuffer buffer = ByteBuffer.allocate(numberOfBuffers * bufferLength);

        int inputOffset = 0;
        int inputLength = 0;
        for (int i = 0; i < numberOfBuffers; ++i) {
            inputLength = dataLength - inputOffset;
            buffer.put(cipher.doFinal(dataBytes, inputOffset, Math.min(inputLength, blockLength)));
            inputOffset += blockLength;
        }
        return Base64.encodeBytes(buffer.array(), 16);
    }
}
