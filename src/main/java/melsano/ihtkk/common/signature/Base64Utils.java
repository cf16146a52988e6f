/*
 * Static helpers converting bytes to and from the basic Base64 alphabet, with no line breaks;
 * decoding rejects any other character.
 */
package melsano.ihtkk.common.signature;

import java.util.Base64;

public class Base64Utils {

    public static String base64Encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] base64Decode(String data) {
        return Base64.getDecoder().decode(data);
    }
}
