/*
 * Thrown when a required JSON key is absent, JSON null, or empty.
 */
package jp.sylezo.android.exception;

public class MissingParamException extends AdResultException {
}
