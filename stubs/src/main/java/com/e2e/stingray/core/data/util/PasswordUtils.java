// Stand-in for the platform password utilities: the stand-in platform keeps secrets Base64-encoded (UTF-8); decode reverses that.
package com.e2e.stingray.core.data.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class PasswordUtils {

    private PasswordUtils() {
    }

    public static String decode(String encoded) {
        return encoded == null ? null : new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
    }
}
