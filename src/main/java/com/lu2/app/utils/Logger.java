package com.lu2.app.utils;

/**
 * Logging facade. All methods are currently no-ops because logging is disabled.
 */
public class Logger {
    // Logging switch; logging is currently disabled.
    private static final boolean IS_LOGGING_ENABLED = false;

    /**
     * Verbose messages; ignored while logging is disabled.
     */
    public static void v(final String tag, final String message) {
    }

    /**
     * Debug messages; ignored while logging is disabled.
     */
    public static void d(final String tag, final String message) {
    }

    /**
     * Info messages; ignored while logging is disabled.
     */
    public static void i(final String tag, final String message) {
    }

    /**
     * Warning messages; ignored while logging is disabled.
     */
    public static void w(final String tag, final String message) {
    }

    /**
     * Error messages; ignored while logging is disabled.
     */
    public static void e(final String tag, final String message) {
    }

    /**
     * Error message along with a throwable; ignored while logging is disabled.
     */
    public static void e(final String tag, final String message, final Throwable throwable) {
    }
}
