/*
 * Checked base type of the ad parsing errors; it carries no data.
 */
package jp.sylezo.android.exception;

public class AdResultException extends Exception {
}
