/*
 * Performs HTTP GET requests against a base URL with optional URL-encoded query parameters, and
 * wraps the outcome in a Result. request checks connectivity through the held Context, builds the
 * URL from baseUrl and params, and opens the connection. On a 200 status it reads the body as
 * UTF-8 text or raw bytes, depending on the ResponseType asked for. Most failures come back as
 * ResultCode values rather than exceptions, and the last response read is kept for getResponse.
 * getJsonString is a static helper that AdSpec uses to pull required string fields.
 */
package jp.sylezo.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.sylezo.android.exception.MissingParamException;
import jp.sylezo.android.util.AdLog;
import jp.sylezo.android.util.AdUtil;

//API(Web)へのアクセスクラス
final class ApiClient {
	/**
	 * Wraps a body; the constructor overload picks the type, so data is a String for TEXT and a
	 * byte[] for BINARY.
	 */
	static final class Response {
		public Object data;
		ResponseType type = ResponseType.UNKNOWN;

		public Response(String data) {
			this.data = data;
			this.type = ResponseType.TEXT;
		}

		public Response(byte[] data) {
			this.data = data;
			this.type = ResponseType.BINARY;
		}

		public ResponseType getType() {
			return type;
		}
	};

	/**
	 * Outcome kinds for request; code is 0 for success and a distinct negative number for each
	 * failure kind.
	 */
	public enum ResultCode {
		SUCCESS(0),
		ERROR_NETWORK_DISCONNECTED(-1),
		ERROR_TIMEOUT(-2),
		ERROR_CONNECTION_IO(-3),
		ERROR_HTTP_RES_STATUS_OTHER_200(-4),
		ERROR_JSON_PARSE(-5),
		ERROR_NOT_JSON_OBJECT(-6),
		ERROR_INVALID_PARAMETER(-7),
		ERROR_INVALID_PARAMETER_VALUE(-8),
		ERROR_UNKNOWN(-999)
		;

		int code;
		ResultCode(int code) {this.code = code;};
	};

	/**
	 * data holds the Response on SUCCESS and the boxed HTTP status on
	 * ERROR_HTTP_RES_STATUS_OTHER_200; it stays null for other codes.
	 */
	static final class Result {
		ResultCode status;
		Object data;

		Result(ResultCode status){
			this.status = status;
		}
	}

	protected enum ResponseType {
		BINARY, TEXT, UNKNOWN,
	}

	static final class QueryParams {
		Map<String, String> params = new HashMap<String, String>();

		/**
		 * Builds "?k=v&k2=v2" with both sides URL-encoded as UTF-8, so {"q":"a b"} gives "?q=a+b".
		 * An empty map gives "", and the pair order follows HashMap iteration.
		 */
		String toQueryString() throws UnsupportedEncodingException {
			StringBuilder sb = new StringBuilder();
			Iterator<String> keys = params.keySet().iterator();

			if (keys.hasNext()){
				//最初は"?" をつける
				sb.append("?");
			}

			while (keys.hasNext()) {
				String key = keys.next();
				String value = params.get(key);
				// Entries whose value is null are left out of the query.
				if (value == null) continue;
				sb.append(URLEncoder.encode(key,"UTF-8"));
				sb.append("=");
				sb.append(URLEncoder.encode(value,"UTF-8"));
				if (keys.hasNext()) sb.append("&");
			}

			return sb.toString();
		}

		/**
		 * Unencoded "k=v, k2=v2" form, used for readable output rather than for URLs.
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			Iterator<String> keys = params.keySet().iterator();

			while (keys.hasNext()) {
				String key = keys.next();
				String value = params.get(key);
				if (value == null) continue;
				sb.append(key);
				sb.append("=");
				sb.append(value);
				if (keys.hasNext()) sb.append(", ");
			}

			return sb.toString();
		}

	}
	/**
	 * Held weakly, so the Context can be collected; get() then returns null, the getSystemService
	 * call throws NullPointerException, and request reports ERROR_UNKNOWN.
	 */
	private WeakReference<Context> contextRef;
	private String baseUrl;
	private QueryParams params;
	/**
	 * Set only by request on a 200 reply, and kept across later calls for getResponse.
	 */
	private Response response;

	ApiClient(Context context, String baseUrl) {
		this.contextRef = new WeakReference<Context>(context);
		this.baseUrl = baseUrl;
	}

	/**
	 * With isReq true, an absent key, a JSON null, or an empty string throws
	 * MissingParamException. With isReq false, an absent key returns null.
	 */
	public final static String getJsonString(JSONObject jo, String key, boolean isReq)
		throws JSONException, MissingParamException {
		String ret = null;
		if (jo.has(key)) {
			if (jo.isNull(key) && isReq) {
				throw new MissingParamException();
			}
			ret = jo.getString(key);
			if (ret.length() == 0 && isReq) {
				throw new MissingParamException();
			}
		} else if (isReq) {
			throw new MissingParamException();
		}
		return ret;
	}

	/**
	 * method is the HTTP method, e.g. "GET". An IOException yields null rather than throwing, and
	 * request then returns null instead of a Result.
	 */
	private static HttpURLConnection openConnection(String serverUrl, String method) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(serverUrl);
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod(method);
		} catch (IOException e) {
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
		}
		return conn;
	}

	/**
	 * Buffers the whole body in memory, 128 bytes per read. An IOException while reading is
	 * thrown to request, which reports ERROR_CONNECTION_IO.
	 */
	private static byte[] readBytes(HttpURLConnection conn) throws IOException {
		byte[] res = null;
		BufferedInputStream in = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[128];
		try {
			in = new BufferedInputStream(conn.getInputStream());
			// read returns -1 at end of stream; each chunk of up to 128 bytes is appended until
			// then.
			while (true) {
				int readBytes = in.read(buf);
				if (readBytes < 0) break;
				baos.write(buf, 0, readBytes);
			}
			res = baos.toByteArray();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {}
			}
		}
		return res;
	}

	/**
	 * Decodes the whole body as UTF-8; if the charset were unsupported, the exception would be
	 * swallowed and null returned.
	 */
	private static String readText(HttpURLConnection conn) throws IOException {
		String text = null;
		try {
			byte[] res = readBytes(conn);
			text = new String(res, "UTF-8");
			AdLog.logDebug("ADResultServer", "res data length: " + text.length());
			AdLog.logDebug("ADResultServer", "res data: " + text);
		} catch (UnsupportedEncodingException e) {
		}

		return text;
	}

	/**
	 * Runs synchronously on the calling thread; the caller picks TEXT or BINARY to choose how a
	 * 200 body is read.
	 */
	public Result request(ResponseType type) {
		Result res = null;
		HttpURLConnection conn = null;
		long st = 0;
		try {
			Context context = contextRef.get();
			//ネットワーク接続未などのチェック
			ConnectivityManager connMngr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connMngr.getActiveNetworkInfo();
			// No active network returns early, before any URL is built; finally still runs with
			// conn null.
			if (activeNetwork == null) {
				return new Result(ResultCode.ERROR_NETWORK_DISCONNECTED);
			}

			StringBuilder strBuf = new StringBuilder();
			strBuf.append(baseUrl);
			// Without setParams, the request goes to baseUrl unchanged.
			if (params != null) strBuf.append(params.toQueryString());
			String url = strBuf.toString();

			AdLog.logDebug("ADResultServer", "url: " + url);

			conn = openConnection(url, "GET");
			if (conn != null) {
				st = System.currentTimeMillis();
				conn.connect();
				AdLog.logDebug("ADResultServer", "http res: " + conn.getResponseCode());
				// Any status other than 200 skips the body, and the status number itself becomes
				// the result data, e.g. 404.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					if (type == ResponseType.TEXT) {
						response =  new Response(readText(conn));
					} else if (type == ResponseType.BINARY) {
						response =  new Response(readBytes(conn));
					}
					res = new Result(ResultCode.SUCCESS);
					res.data = response;
				} else {
					res = new Result(ResultCode.ERROR_HTTP_RES_STATUS_OTHER_200);
					res.data = conn.getResponseCode();
				}
				AdLog.logDebug("ADResultServer", "http connect Time: " + (System.currentTimeMillis() - st));
			}
		} catch (Throwable e) {
			AdLog.logDebug("ADResultServer", "http connect Time: " + (System.currentTimeMillis() - st));
			AdLog.logError("ADResultServer", AdUtil.stackTraceToString(e));
			ResultCode code = ResultCode.ERROR_UNKNOWN;
			if (e instanceof SocketTimeoutException) {
				code = ResultCode.ERROR_TIMEOUT;
			} else if (e instanceof IOException){
				code = ResultCode.ERROR_CONNECTION_IO;
			}
			res = new Result(code);
		} finally {
			// Disconnects on every path, including early returns and exceptions.
			if (conn != null) conn.disconnect();
		}
		return res;
	}

	Response getResponse() { return response;}

	/**
	 * The object is stored, not copied, so later changes to its map affect the next request.
	 */
	void setParams(QueryParams params) {this.params = params;}
}
