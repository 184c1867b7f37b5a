/*
 * Encrypts and decrypts strings with AES, using a 16-byte key that buildKey forms from a caller
 * seed followed by a cached seed derived from the device ID and the app's signing signature.
 * encrypt returns Base64 text without line breaks and decrypt reverses it, so both calls must use
 * the same keySeed and keySeedType. Any crypto or encoding failure is thrown to the caller.
 */
package com.tallevel.voicechanger.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
    /**
     * Filled together on the first buildKey call and reused for the rest of the process.
     */
    private static String deviceKeySeed, signatureKeySeed;

    @SuppressLint("TrulyRandom")
    public static String encrypt(Context context, String data, String keySeed, int keySeedType) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        SecretKeySpec sks = null;
        sks =  new SecretKeySpec(buildKey(context, keySeed, keySeedType), "AES");
        Cipher cipher =  null;
        cipher =  Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, sks);
        byte[] encrypted =  cipher.doFinal(data.getBytes("UTF-8"));

        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * The caller's seed comes first and is cut to 16 bytes together with the cached seed, so a
     * keySeed of 16 or more characters leaves the cached part unused; null counts as no prefix.
     */
    private static byte[] buildKey(Context context, String keySeed, int keySeedType) {
        if (keySeed == null) keySeed = "";

        if (deviceKeySeed == null || signatureKeySeed == null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // Stays as this fallback when the package has more or fewer than one signature or when
            // the lookup throws.
            String signature = "nosig";

            try {
                Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;

                if (signatures.length == 1) {
                    signature = signatures[0].toCharsString();
                }
            }
            catch (Exception e) {

            }

            deviceKeySeed = (androidId == null ? "noid" : androidId) + signature;
            signatureKeySeed = signature;


            int keySeedLength = 16;

            // Pads each seed to at least 16 characters by appending its current length, e.g.
            // "nosig" becomes "nosig56789101112"; this keeps the substring below within range.
            while (deviceKeySeed.length() < keySeedLength) {
                deviceKeySeed += String.valueOf(deviceKeySeed.length());
            }

            while (signatureKeySeed.length() < keySeedLength) {
                signatureKeySeed += String.valueOf(signatureKeySeed.length());
            }
        }

        // keySeedType 1 picks the device seed; any other value picks the signature-only seed.
        return (keySeed + (keySeedType == 1 ? deviceKeySeed : signatureKeySeed)).substring(0, 16).getBytes();
    }

    public static String decrypt(Context context, String data, String keySeed, int keySeedType) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        SecretKeySpec sks = null;
        sks =  new SecretKeySpec(buildKey(context, keySeed, keySeedType), "AES");
        Cipher cipher =  null;
        cipher =  Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, sks);
        byte[] decrypted =  cipher.doFinal(Base64.decode(data.getBytes("UTF-8"), Base64.NO_WRAP));

        return new String(decrypted, "UTF-8");
    }
}
