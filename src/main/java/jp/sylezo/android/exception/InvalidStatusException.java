/*
 * Thrown by AdSpec when the status field is neither 0 nor 1.
 */
package jp.sylezo.android.exception;

public class InvalidStatusException extends AdResultException {
}
