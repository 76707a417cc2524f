/*
 * Parses a server response body into an ad description: a JSON object whose status is 0 marks the
 * ad empty, and status 1 supplies a tag and a width-height pair. The view type is set to WEBVIEW
 * whenever parsing succeeds.
 */
package jp.sylezo.android;

import jp.sylezo.android.exception.InvalidStatusException;
import jp.sylezo.android.exception.MissingParamException;
import jp.sylezo.android.exception.NotJsonObjectException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AdSpec {
	protected enum ViewType {
		WEBVIEW,
		IMAGEVIEW
	}
	boolean empty;
	String tag;
	int[] size;

	ViewType type;

    /**
     * Status 0 means empty. Status 1 requires width, height and tag. Any other status throws
     * InvalidStatusException. Non-numeric numbers throw NumberFormatException.
     */
    AdSpec(String resData) 
    throws MissingParamException, InvalidStatusException, NotJsonObjectException, JSONException{
		// A body that parses as a JSON array is rejected with NotJsonObjectException. All real
		// parsing runs inside the catch, so it happens only when array parsing failed; a body that
		// is neither an array nor an object then fails in the JSONObject constructor with
		// JSONException.
		try {
			new JSONArray(resData);
			throw new NotJsonObjectException();
		} catch (JSONException e) {

		//JSONObjectであることがわかった。
		JSONObject jo = new JSONObject(resData);
		int status = Integer.valueOf(ApiClient.getJsonString(jo, "status", true));
		
		if (status == 0) {
			empty = true;
		} else if (status == 1) {
			String widthStr = ApiClient.getJsonString(jo, "width", true);
			String heightStr = ApiClient.getJsonString(jo, "height", true);
			String tagStr = ApiClient.getJsonString(jo, "tag", true);
			int width = Integer.valueOf(widthStr);
			int height = Integer.valueOf(heightStr);
			// Width goes at index 0 and height at index 1; for status 0, size and tag stay null.
			this.size = new int[]{width, height};
			this.tag = tagStr;
		} else {
			throw new InvalidStatusException();
		}
		
		this.type = ViewType.WEBVIEW;

		}
	}
	
	boolean isEmpty() {return empty;}
}
