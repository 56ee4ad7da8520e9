/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, and writes the result
 * into a ByteArrayOutputStream the caller supplies. A Key is first built from a string by
 * sha256Key or rawKey. It is then passed with a string IV to encrypt or decrypt, which check their
 * arguments and hand the work to crypt. Every failure, from a bad argument to a cipher exception,
 * shows only as a false return, and nothing is written to the stream then.
 */
package unnamed;

import android.text.TextUtils;

import com.google.common.hash.Hashing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /*
     * Static Private Methods
     */

    // The UTF-8 bytes of iv are used directly as the IV
    private static AlgorithmParameterSpec createIv(String iv) {
        // AES/CBC needs a 16-byte IV, so iv must encode to exactly 16 UTF-8 bytes; any other
        // length makes cipher.init throw, and encrypt or decrypt then returns false.
        return new IvParameterSpec(iv.getBytes(Charset.forName("UTF-8")));
    }

    /*
     * Static Public Methods
     */

    public static Key sha256Key(String key) {
        // SHA-256 always yields 32 bytes, so any string becomes an AES-256 key, and the same
        // string always gives the same key.
        try {
            byte[] keyBytes = Hashing.sha256().hashString(key, Charset.forName("UTF-8")).asBytes();
            return new SecretKeySpec(keyBytes, "AES");
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The key bytes are the string's UTF-8 bytes unchanged, so only strings encoding to 16, 24 or
     * 32 bytes work later; a 16-character ASCII string gives an AES-128 key, while other lengths
     * are accepted here but rejected by cipher.init.
     */
    public static Key rawKey(String key) {
        try {
            byte[] keyBytes = key.getBytes(Charset.forName("UTF-8"));
            return new SecretKeySpec(keyBytes, "AES");
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Encryption
     * @param key : byte Key
     * @param iv : IV
     * @param rawBytes :  raw data bytes
     * @param out : Output stream for encoded data bytes
     * @return : encrypted successfully -> true, else false
     */
    public static boolean encrypt(Key key, String iv, byte[] rawBytes, ByteArrayOutputStream out) {
        if (key == null || TextUtils.isEmpty(iv) || rawBytes == null || rawBytes.length < 1 || out == null) {
            return false;
        }
        try {
            // PKCS5 padding always adds 1 to 16 bytes, so 20 input bytes become 32 and 16 become
            // 32; the ciphertext is appended after whatever out already holds.
            byte[] result = crypt(Cipher.ENCRYPT_MODE, rawBytes, key, iv);
            if (result == null || result.length <= 0) {
                return false;
            }
            out.write(result);

        } catch (InvalidKeyException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | IOException | NoSuchPaddingException e) {
            return false;
        }
        return true;
    }

    /**
     * Decryption
     * @param key : byte Key
     * @param iv : IV
     * @param encodedBytes : encoded data bytes
     * @param out : Output stream for decoded data bytes
     * @return : decrypted successfully -> true, else false
     */
    public static boolean decrypt(Key key, String iv, byte[] encodedBytes, ByteArrayOutputStream out) {
        if (key == null || TextUtils.isEmpty(iv) || encodedBytes == null || encodedBytes.length < 1 || out == null) {
            return false;
        }
        try {
            // A wrong key or IV usually surfaces as BadPaddingException, and input whose length is
            // not a multiple of 16 as IllegalBlockSizeException; both end in false.
            byte[] result = crypt(Cipher.DECRYPT_MODE, encodedBytes, key, iv);
            // A zero-byte plaintext is also reported as failure, though encrypt never produces one
            // because it rejects empty input.
            if (result == null || result.length <= 0) {
                return false;
            }
            out.write(result);
        } catch (InvalidKeyException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | IOException | NoSuchPaddingException e) {
            return false;
        }
        return true;
    }

    /**
     * Encryption or Decryption
     * @param mode : Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     * @param bytes : input data bytes
     * @param key : byte key
     * @param iv : IV
     * @return : output data bytes
     */
    private static byte[] crypt(int mode, byte[] bytes, Key key, String iv) throws
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A new Cipher is created on every call, so no cipher state is shared between calls or
        // threads.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, key, createIv(iv));
        return cipher.doFinal(bytes);
    }
}
