// Stand-in for the university's server: the key settings it shares with the app, and the AES helpers.
package stubserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES/CBC/PKCS5Padding with the IV from deployment.xml; ciphertext travels as upper-case hex. */
public final class Crypto {
    private static final Pattern STRING = Pattern.compile("<string\\s+name=\"([^\"]+)\"[^>]*>([^<]*)</string>");
    private static String seed = "";
    private static String iv = "";

    /** Reads key_seed and key_iv from the settings file (src/main/res/values/deployment.xml). */
    static synchronized void load(String path) {
        String xml;
        try {
            xml = Files.readString(Path.of(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read key settings " + path, e);
        }
        Matcher m = STRING.matcher(xml);
        while (m.find()) {
            if (m.group(1).equals("key_seed")) {
                seed = m.group(2).trim();
            } else if (m.group(1).equals("key_iv")) {
                iv = m.group(2).trim();
            }
        }
    }

    /** Key for the login id and password: SHA-256 of the UTF-8 key_seed. */
    public static synchronized byte[] seedKey() {
        try {
            return MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encrypt(String plain, byte[] key) throws GeneralSecurityException {
        return hex(cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String hex, byte[] key) throws GeneralSecurityException {
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(HexFormat.of().parseHex(hex)), StandardCharsets.UTF_8);
    }

    private static synchronized Cipher cipher(int mode, byte[] key) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return c;
    }

    static String hex(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }
}
