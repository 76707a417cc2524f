/*
 * Static helpers shared by the ad code: manifest meta-data lookup, a per-install identifier stored
 * in a file under the app's files directory, SHA-1 hex hashing, stack-trace formatting, WebView
 * settings, and whole-file byte read and write. getUid ties several of these together: it reads
 * the identifier file, otherwise hashes a random UUID and saves it, and then caches the result in
 * a static field.
 */
package jp.sylezo.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.webkit.WebSettings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/*
 * This is a ADResult common util.
 * 共通ユーティリティクラス
 *
 */
public class AdUtil {
	/**
	 * キャッシュ保存されている端末UIDを保持
	 */
	private static String uidcache = null;

	/**
	* Manifest ファイルから AndroidManifest.xml に記載された meta-data に埋め込まれた
	* カスタムパラメータを読み出す。
	*/
	public static final Object getMetaData(Context context, String key){
		// Returns null when the key is absent, the app has no meta-data, or the package lookup
		// fails.
		Object value = null;
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (applicationInfo != null && applicationInfo.metaData != null){
				value = applicationInfo.metaData.get(key);
			}
		} catch (PackageManager.NameNotFoundException e) {
			AdLog.logError("ADResultUtil", AdUtil.stackTraceToString(e));
		}
		return value;
	}

	public static final String getVersion() {
		return "1.01";
	}

	/**
	 * The first call in a process fixes uidcache; later calls return it without touching the file.
	 * If saving fails, the freshly generated value is still used for this process.
	 */
	public static String getUid(Context context) {
		if (uidcache == null) {
			//UIDファイルを読み込み、nullなら新規作成
			byte[] uid = readFromFilesDir(context, "ADResultUID");
			if (uid == null) {
				// The SHA-1 of a random UUID string gives 40 lowercase hex characters, so the
				// stored bytes are plain ASCII.
				String strUid = AdUtil.sha1Hex(UUID.randomUUID().toString().getBytes());
				uid = strUid.getBytes();
				saveToFilesDir(context, uid, "ADResultUID");
			}
			uidcache = new String(uid);
		}

		return uidcache;
	}

	public final static String stackTraceToString(Throwable e) {
		String ret = null;
		StringWriter sw = null;
		PrintWriter pw = null;

		try {
			sw = new StringWriter();
			pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			ret = sw.toString();
			sw.close();
			pw.close();
		} catch (IOException ioe) {
		}

		return ret;
	}

	/**
	 *
	 * バイト配列のSHA-1ハッシュ値を取得する
	 */
	public final static String sha1Hex(byte[] b) {
		MessageDigest md;
		try {
			// "SHA" is the standard algorithm name for SHA-1, which yields a 20-byte digest.
			md = MessageDigest.getInstance("SHA");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		md.update(b);
		byte[] digest = md.digest();
		StringBuilder strBuf = new StringBuilder();

		for (byte v : digest) {
			// A negative byte is printed as its unsigned value, so -85 (0xAB) becomes "ab"; every
			// byte gives exactly two characters.
			strBuf.append(String.format("%02x", v));
		}

		return strBuf.toString();
	}

	/*
	 * WebView関係の設定。
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public final static void configureWebSettings(WebSettings settings) {
		//Enable JavaScript
		settings.setJavaScriptEnabled(true);

		//Enable DOM storage API
		settings.setDomStorageEnabled(true);

		//Load pages in overview mode
		settings.setLoadWithOverviewMode(true);

		//Use zoom supported
		settings.setSupportZoom(true);
	}

	/**
	 * Returns true only when writeFile reports success.
	 */
	public final static boolean saveToFilesDir(Context context, byte[] data, String filename) {
		File path = context.getFilesDir();
		return writeFile(new File(path, filename), data);
	}

	/**
	 * ファイルに書き込む。
	 */
	public final static boolean writeFile(File file, byte[] data) {
		BufferedOutputStream out = null;
		boolean success = false;
		try {
			out = new BufferedOutputStream(new FileOutputStream(file));
			out.write(data);
			success = true;
		} catch (IOException ioe) {
		AdLog.logError("ADResultUtil", AdUtil.stackTraceToString(ioe));
		} finally {
			if (out != null) try { out.close(); } catch (IOException e) {}
		}
		return success;
	}

	/*
	 * ファイルを読み出す。
	 */
	public final static byte[] readFile(File file) {
		// Reads one byte at a time through the buffer. It returns null if the file is missing or
		// reading fails, and an empty array for an empty file.
		byte[] ret = null;
		BufferedInputStream in = null;

		try {
			if (!file.exists()) {
				AdLog.logDebug("ADResultUtil", String.format("file not exits:%s ", file.getName()));
			} else {
				in = new BufferedInputStream(new FileInputStream(file));

				ByteArrayOutputStream out = new ByteArrayOutputStream();

				while (true) {
					int b = in.read();
					if (b == -1) break;
					out.write(b);
				}

				ret = out.toByteArray();

				out.close();
			}
		} catch (IOException ioe) {
			AdLog.logError("ADResultUtil", AdUtil.stackTraceToString(ioe));
		} finally {
			if (in != null) try { in.close(); } catch (IOException e) {}
		}
		return ret;
	}

	/**
	 * UA
	 * システムプロパティ http.agent のユーザーエージェント文字列を取得
	 */
	public static final String getUserAgent() {
		// Returns null when the http.agent property is not set.
		return System.getProperty("http.agent");
	}

	/**
	 * ファイル読み込み
	 */
	public final static byte[] readFromFilesDir(Context context, String filename) {
		// file.length() is 0 when the file does not exist, so the debug line still prints before
		// the null return.
		File file = new File(context.getFilesDir(), filename);
		AdLog.logDebug("", "file path: " + file.getAbsolutePath() + ", size: " + file.length() );

		if(!file.exists())
			return null;

		return readFile(file);
	}
}
