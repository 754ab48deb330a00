package oz.framework.repositoryex.adapter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * The one-way form in which the repository keeps passwords: SHA-256 of the UTF-8 bytes, Base64.
 * A client may send this form itself, marked "encripted_" + Base64 of it.
 */
public class PasswordEncryptor {
    public String encrypt(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
