/*
 * Formats a code, an optional number and a message, e.g. code SSE502, detail 2 and message text
 * give "SSE502(2): text".
 */
package jp.sylezo.android;

/**
 * Builds the error texts of the debug log.
 */
final class ErrorMessages {

    /**
     * Returns "code(detail): message", or "code: message" when detail is null.
     */
    static String create(String code, String message, Integer detail) {
        if (detail == null) {
            return String.format("%s: %s", code, message);
        }
        return String.format("%s(%d): %s", code, detail, message);
    }
}
