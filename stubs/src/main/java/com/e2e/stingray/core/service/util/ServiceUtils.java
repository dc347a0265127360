// Stand-in for the platform service utilities: the service log directory (system property stingray.logDir, default "logs").
package com.e2e.stingray.core.service.util;

public final class ServiceUtils {
    static final String LOG_DIR_PROPERTY = "stingray.logDir";

    private ServiceUtils() {
    }

    public static String getLogDir() {
        return System.getProperty(LOG_DIR_PROPERTY, "logs");
    }
}
