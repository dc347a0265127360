// Stand-in for the platform log encoder: turns log text into the UTF-8 bytes written to a log file.
package com.e2e.stingray.common.log;

import java.nio.charset.StandardCharsets;

public class StingrayEncoder {

    public byte[] encode(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
