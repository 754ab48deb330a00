package oz.framework.db;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reads the *_encrypted values of the configuration (SMTPUserID_encrypted,
 * SMTPUserPassword_encrypted): such a value is the Base64 form of the UTF-8 text.
 */
public class Auth {
    /** {the value as given, the text it stands for}. */
    public static String[] denc(String encoded) {
        return new String[] { encoded, new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8) };
    }
}
