/*
 * Decrypts URL-safe Base64 text with Triple DES under a key fixed in the class. The constructor
 * builds the key and cipher once, and decrypt reuses them for each call.
 */
package com.quabero.vector.util;

import android.util.Base64;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class TrippleDes
{
    public static final String DESEDE_ENCRYPTION_SCHEME = "DESede";

    private KeySpec ks;
    private SecretKeyFactory skf;
    private Cipher cipher;
    byte[] arrayBytes;

    private static final String UNICODE_FORMAT = "UTF8";

    private String myEncryptionKey = "PLACEHOLDER_DESEDE_KEY24";
    private String myEncryptionScheme = DESEDE_ENCRYPTION_SCHEME;
    SecretKey key;

    public TrippleDes() throws Exception
    {
        // DESedeKeySpec needs at least 24 key bytes, or it throws and the constructor fails.
        arrayBytes = myEncryptionKey.getBytes(UNICODE_FORMAT);
        ks = new DESedeKeySpec(arrayBytes);
        skf = SecretKeyFactory.getInstance(myEncryptionScheme);
        cipher = Cipher.getInstance(myEncryptionScheme);
        key = skf.generateSecret(ks);
    }

    public String decrypt(String encrypted)
    {
        String decrypted = null;

        try
        {
            // The cipher is initialized again on every call, so one failed call leaves nothing
            // behind for the next. Mode and padding are the provider's defaults for "DESede".
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] encryptedText = encrypted.getBytes(UNICODE_FORMAT);
            byte[] decryptedText = Base64.decode(encryptedText, Base64.URL_SAFE);
            byte[] plainText = cipher.doFinal(decryptedText);

            // Any failure, such as bad Base64 or wrong padding, is caught and null is returned, so
            // callers must check for null.
            decrypted = new String(plainText);

        } catch (Exception e) {

            e.printStackTrace();
        }

        return decrypted;
    }


}
