// Stand-in for the platform string utilities: classifies characters read from a stream (line ends CR/LF, end of stream).
package com.e2e.stingray.common.util;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEndOfLine(int c) {
        return c == '\r' || c == '\n';
    }

    public static boolean isEndOfStream(int c) {
        return c == -1;
    }
}
