/*
 * Thrown by AdSpec when the response body parses as a JSON array.
 */
package jp.sylezo.android.exception;

public class NotJsonObjectException extends AdResultException {
}
