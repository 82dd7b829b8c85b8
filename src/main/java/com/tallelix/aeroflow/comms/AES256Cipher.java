/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, under one key and
 * initialization vector fixed at construction. The constructor builds the key and IV specs once.
 * encrypt and decrypt each get a fresh Cipher, initialise it with those shared specs and finish in
 * a single doFinal, so no cipher state carries over between calls.
 */
package com.tallelix.aeroflow.comms;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256Cipher {
AlgorithmParameterSpec ivSpec = null;
SecretKeySpec key = null;

public AES256Cipher(byte[] INIT_VECTOR, byte[] KEY_VALUE){

    ivSpec = new IvParameterSpec(INIT_VECTOR);
    // The key length picks the AES variant, which must be 16, 24 or 32 bytes; any other length
    // makes cipher.init throw InvalidKeyException.
    key = new SecretKeySpec(KEY_VALUE, "AES");

}


    public byte[] encrypt(byte[] value) throws NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException{
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
        }

        cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
        // Padding rounds up to the next 16-byte block, so 20 bytes in give 32 out and exactly 32
        // bytes give 48.
        return cipher.doFinal(value);


    }

    public byte[] decrypt(byte[] encrypted) throws NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {

        }
        cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
        return cipher.doFinal(encrypted);
    }


}
