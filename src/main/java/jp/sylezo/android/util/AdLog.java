/*
 * Static wrapper over android.util.Log under one tag; the classname arguments are ignored. The
 * enabled flag is set false at class load, and its only setter is private, so logDebug, logInfo
 * and logError skip logging and return 0.
 */
package jp.sylezo.android.util;

import android.content.Context;
import android.util.Log;

/**
 * ログ関連のクラスの総合クラス
 *
 */
public final class AdLog {
	private static String LOG_TAG = "jp.sylezo";

	/**
	 * ロギングが可能の場合細部のデバッグログ出力の許可
	 */
	private static boolean enabled;

	static {
		setEnabled(false);
	};

	/**
	 * Ignores the enabled flag: it logs only if the manifest meta-data ADResultDebuggable reads as
	 * true (parseBoolean ignores case, so "TRUE" counts). It returns Log.e's result, or -1
	 * otherwise and for a null context.
	 */
	public static int logErrorIfDebuggable(Context context, String errorMsg){
		//呼び出し可能なアプリケーション定義のメタ設定値を取得する
		boolean debuggable = false;
		if (context != null) {
			Object metaValue = AdUtil.getMetaData(context, "ADResultDebuggable");
			if(metaValue != null){
				String value = metaValue.toString();
				if(value != null)
					debuggable = Boolean.parseBoolean(value);
			}
		}
		return (debuggable)? Log.e(LOG_TAG, String.format("error:%s", errorMsg)) : -1;
	}

	/**
	 * デバッグ向けログを出力
	 * 初期状態は機能を無効化している。
	 */
	public static int logDebug(String classname,String logMsg) {
		return (enabled) ? Log.d(LOG_TAG,  logMsg) : 0;
	}

	/**
	 * ログ機能の有効無効切り替え
	 */
	private static void setEnabled(boolean enabled) {
		AdLog.enabled = enabled;
	}

	/**
	 * info 
	 */
	public static int logInfo(String classname, String logMsg) {
		return (enabled) ? Log.i(LOG_TAG,  logMsg) : 0;
	}
	
	/**
	 * エラーログを出力
	 * 初期状態は機能を無効化している。
	 */
	public static int logError(String classname, String logMsg) {
		return (enabled) ? Log.e(LOG_TAG, logMsg) : 0;
	}
}
