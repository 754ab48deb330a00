package oz.framework.cp;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Random;

/**
 * Binds a viewer token to a session: the token's UTF-8 bytes are mixed with a key stream seeded
 * by the session's seed and written URL-safe Base64. TokenUtil.decode reverses it.
 */
public class TokenEncoder {
    public static String encode(String token, int seed) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mix(token.getBytes(StandardCharsets.UTF_8), seed));
    }

    static byte[] mix(byte[] bytes, int seed) {
        Random keys = new Random(seed);
        byte[] mixed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            mixed[i] = (byte) (bytes[i] ^ keys.nextInt(256));
        return mixed;
    }
}
