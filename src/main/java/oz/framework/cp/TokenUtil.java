package oz.framework.cp;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reads tokens TokenEncoder bound to a session.
 */
public class TokenUtil {
    /** The token encode was given; a token of another session comes back unreadable. */
    public static String decode(String encoded, int seed) {
        return new String(TokenEncoder.mix(Base64.getUrlDecoder().decode(encoded), seed), StandardCharsets.UTF_8);
    }
}
