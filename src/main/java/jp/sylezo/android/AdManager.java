/*
 * Fetches one ad per scheduled request off the main thread and delivers the outcome on the main
 * thread to a single AdManagerListener. scheduleLoad posts a DelayedTask to a main-looper Handler,
 * which starts an AdGetTask. Its doInBackground calls fetchAd, which builds the query, calls
 * ApiClient and parses the text body into an AdSpec. onPostExecute then routes the result: null is
 * a failure, an empty spec is an empty ad, a spec larger than the screen in pixels is a failure,
 * and the rest goes to handleAd. setStopped(true), cancelTask and destroy cancel the current task,
 * and destroy also drops the listener.
 */
package jp.sylezo.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.EventListener;
import java.util.Map;

import org.json.JSONException;

import jp.sylezo.android.ApiClient.ResultCode;
import jp.sylezo.android.exception.InvalidStatusException;
import jp.sylezo.android.exception.MissingParamException;
import jp.sylezo.android.exception.NotJsonObjectException;
import jp.sylezo.android.util.AdLog;
import jp.sylezo.android.util.AdUtil;

/**
 * Remotely fetches ADResult ads asynchronously, and delivery to UI thread.
 *
 */
class AdManager {

	private String spaceId;

	private Handler handler;
	private AdSpec adResponse;
    private AdGetTask task;

	private boolean stopped = true;

	private WeakReference<Context> contextRef;

	interface AdManagerListener extends EventListener {
		public void onEmptyAd();
		public void onAdReceived(AdSpec adResponse);
		public void onAdFailed();
	}

	private AdManagerListener listener;

	private boolean windowFocus;

	/**
	 * Maps the ResultCode to a detail number logged as SSE502 only when debuggable: IO, timeout
	 * and disconnection all give 1, and any unlisted code such as ERROR_UNKNOWN gives 9.
	 */
	private void reportError(Context context, ResultCode resultCode) {

		int err;
		switch(resultCode) {
		case ERROR_CONNECTION_IO:
			err = 1;
			break;
		case ERROR_TIMEOUT:
		case ERROR_NETWORK_DISCONNECTED:
			err = 1;
			break;
		case ERROR_JSON_PARSE:
			err = 3;
			break;
		case ERROR_HTTP_RES_STATUS_OTHER_200:
			err = 2;
			break;
		case ERROR_INVALID_PARAMETER_VALUE:
			err = 6;
			break;
		case ERROR_INVALID_PARAMETER:
			err = 5;
			break;
		case ERROR_NOT_JSON_OBJECT:
			err = 4;
			break;
		default:
			err = 9;
			break;
		}
		AdLog.logErrorIfDebuggable(context, ErrorMessages.create( "SSE502",
                "システムエラーが発生しました", err ));

	}

    /**
     * Constructor.
     *
     * @param context  Context
     * @param spaceId  SpaceId
     */
	AdManager(Context context, String spaceId) {
        contextRef = new WeakReference<Context>(context);
		this.spaceId = spaceId;
		// Bound to the main looper, so DelayedTask and therefore the AsyncTask start on the main
		// thread whichever thread called refresh.
		this.handler = new Handler(Looper.getMainLooper());
	}

	void cancelTask() {
		if (task != null) {
			// cancel(true) may interrupt the fetch; a cancelled AsyncTask skips onPostExecute, and
			// onPostExecute also checks isCancelled itself.
			task.cancel(true);
			task = null;
		}
	}

    /**
     * スケジュール処理.
     *
     * @param delayTime 遅延
     */
	private boolean scheduleLoad(long delayTime) {

        boolean isScheduled = false;

        // A new task is made only if none exists or the last one finished routing; for example a
        // second refresh while the first fetch is running returns false, and setStopped or
        // cancelTask null the field so the next call can schedule.
        if ( task == null || task.completed ) {
            task = new AdGetTask(this);
            // The Runnable holds the task only weakly; the task field keeps it reachable until it
            // runs.
            DelayedTask delayedTask = new DelayedTask(task);

            handler.postDelayed(delayedTask, delayTime);

            isScheduled = true;
        }
        return isScheduled;
	}

	protected void refresh(ADResultAdView hostView) {
		// A delay of zero still posts, so the task starts on a later pass of the main loop.
		boolean isScheduled = scheduleLoad(0);

		AdLog.logInfo("ADResultAdManager", "spaceId: " + spaceId
                + " doRefresh() result: " + isScheduled);
	}



	void setListener(AdManagerListener listener) {
		this.listener = listener;
	}

	protected void handleAd(AdSpec adResponse) {

		AdLog.logDebug("ADResultAdManager", "onReceiveAd hasWindowFocus: "
				+ windowFocus);

		// Only WEBVIEW specs reach the listener.
		if (adResponse.type == AdSpec.ViewType.WEBVIEW) {

			listener.onAdReceived(adResponse);

		} else if (adResponse.type == AdSpec.ViewType.IMAGEVIEW) {

		}
	}

	void setStopped(boolean stopped) {
		this.stopped = stopped;
		// Stopping cancels and forgets the current task; clearing the flag does nothing else.
		if (stopped && task != null) {
			task.cancel(true);
			task = null;
		}
	}

	protected void notifyEmptyAd() {
		listener.onEmptyAd();
	}

	protected void destroy(ADResultAdView hostView) {
		cancelTask();
		adResponse = null;
		// After this, handleAd, notifyEmptyAd and notifyFailed would dereference null, so any
		// pending task is cancelled first.
		listener = null;
	}

	protected void onFocusChanged(boolean hasFocus) {

		AdLog.logDebug("ADResultAdManager", "spaceId " + spaceId
				+ " onWindowFocusChanged: " + hasFocus);

		windowFocus = hasFocus;
		if (windowFocus) {
			if (task != null && task.isDone()) {

			}
		}
	}

	protected void notifyFailed() {
		listener.onAdFailed();
	}

    /**
     * AdManagerタスク
     *
     */
    static final class AdGetTask extends AsyncTask<Void, Void, AdSpec> {
		/**
		 * Weak so a pending task does not keep the manager alive; onPostExecute returns early when
		 * it has been collected.
		 */
		private final WeakReference<AdManager> managerRef;

		public AdGetTask(AdManager manager) {
			this.managerRef = new WeakReference<AdManager>(manager);
		}

		@Override
		protected AdSpec doInBackground(Void... params) {

			// 広告取得スレッドの優先度を上げる
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

			AdSpec adResult = null;
			// The fetch is skipped if the task was cancelled before background work began, which
			// yields a null result.
			if (!isCancelled()) {

				AdManager manager = managerRef.get();

				adResult = manager.fetchAd();

			}
			return adResult;
		}

		@Override
		protected void onPostExecute(AdSpec result) {

			AdLog.logDebug("ADResultAdManager", "AdGetTask onPostExecute");

			AdManager manager = managerRef.get();
			if (isCancelled() || manager == null) {
				return;
			}

			// Stored even when null, so adResponse always reflects the latest completed attempt.
			manager.adResponse = result;

			if (result != null) {

				Context ctx = manager.contextRef.get();

				if (result.isEmpty()) {
					// 空広告の場合

					AdLog.logErrorIfDebuggable(ctx, ErrorMessages.create(
							"SSE00","広告が取得できませんでした", null));

					manager.notifyEmptyAd();

				} else {

					// Metrics are read fresh for each result: a 320x50 ad at density 3.0 is
					// 960x150 pixels, so on a 720-pixel-wide screen it is logged as SSE503 and
					// reported as a failure.
					DisplayMetrics dm = new DisplayMetrics();
					WindowManager wm = (WindowManager) ctx
							.getSystemService(Context.WINDOW_SERVICE);
					wm.getDefaultDisplay().getMetrics(dm);
					float density = dm.density;

					float width = manager.adResponse.size[0] * density;
					float height = density * manager.adResponse.size[1];

					if (width > dm.widthPixels || height > dm.heightPixels) {

						AdLog.logErrorIfDebuggable(ctx, ErrorMessages.create(
                                "SSE503","広告が表示できませんでした", null));

						manager.notifyFailed();

					} else {
						manager.handleAd(result);
					}
				}
			} else {
				manager.notifyFailed();
			}
			// Set only after routing, which lets scheduleLoad create the next task; the early
			// return leaves it false.
			completed = true;
		}

        /**
         * タスク完了.
         * @return タスク完了
         */
        public boolean isDone() {
			// True once AsyncTask has reached FINISHED, which includes a cancelled task that has
			// stopped.
			return getStatus() == Status.FINISHED;
		}

        public boolean completed;
	}
	/**
	 * Fetches ad details from the ad server. Runs on a background thread.
	 */
	private AdSpec fetchAd() {

		// Runs on the AsyncTask background thread and blocks on the network; every failure path
		// returns null.
		Context context = contextRef.get();

        // The app's manifest meta-data ADResultServerUrl may point the SDK at another ad server.
        Object serverUrl = AdUtil.getMetaData(context, "ADResultServerUrl");
        ApiClient client = new ApiClient(context, serverUrl != null ? serverUrl.toString()
                : "https://ads.example/ads/op_tag_sp.ad");

		ApiClient.QueryParams params = new ApiClient.QueryParams();
        Map<String, String> paramMap = params.params;
        paramMap.put("spid",  spaceId);
		paramMap.put("ua",    AdUtil.getUserAgent());
		paramMap.put("sdk",   "1");

		// The uid is sent only when non-empty.
		String uid = AdUtil.getUid(context);
		if (uid.length() > 0) {
            paramMap.put("uid", uid);
		}

		AdLog.logInfo("ADResultAdManager", "spaceId: " + spaceId
				+ " "
				+ String.format("*** REQ_PARAMETER(ssp2.ad) ***\n%s", params.toString()));

		client.setParams(params);
		ApiClient.Result result = client.request(ApiClient.ResponseType.TEXT);

		if (result.status == ResultCode.SUCCESS) {

			ApiClient.Response response = client.getResponse();

			AdLog.logInfo("ADResultAdManager", "spaceId: " + spaceId
					+ " "
					+ String.format("*** RES_PARAMETER ***\n%s", response.toString()));

			// A response of any other type falls through to null without reportError, which
			// onPostExecute still reports as a failure.
			if (response.getType() == ApiClient.ResponseType.TEXT) {
				try {
					String json = (String) response.data;
                    // An empty body is logged as SE01 and treated as no ad, not as a parse error.
                    if (json.length() > 0) {
                        return new AdSpec(json);
                    } else {
                        // tag が空の場合はエラーとする
                        AdLog.logErrorIfDebuggable(context, ErrorMessages.create(
                                "SE01", "存在しない広告枠IDです", null));
                        return null;
                    }
				} catch (Exception e) {

					// The status starts as ERROR_UNKNOWN and is narrowed by exception type, so
					// reportError logs 3, 5, 6, 4 or 9 respectively.
					result.status = ResultCode.ERROR_UNKNOWN;
					if (e instanceof JSONException) {
						result.status = ResultCode.ERROR_JSON_PARSE;
					} else if (e instanceof MissingParamException) {
						result.status = ResultCode.ERROR_INVALID_PARAMETER;
					} else if (e instanceof InvalidStatusException) {
						result.status = ResultCode.ERROR_INVALID_PARAMETER_VALUE;
					} else if (e instanceof NotJsonObjectException) {
						result.status = ResultCode.ERROR_NOT_JSON_OBJECT;
					}
					reportError(context, result.status);
					return null;
				}
			}
		} else {
			AdLog.logInfo("ADResultAdManager", "Failed to ad get.");
			reportError(context, result.status);
		}
		return null;
	}


	/**
	 * Runs an AsyncTask on the thread pool where the platform supports it.
	 */
    @SuppressLint("NewApi")
    private static class TaskExecutor {
        public static void executeTask(
                AsyncTask task,
                Object... params) {

            // From API 11 the task uses the shared thread pool so tasks can run in parallel,
            // whereas execute on older platforms runs them serially.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else {
                task.execute(params);
            }
        }
    }

    /**
     * Wraps delayed Runnable so that it doesn't prevent that owning Activity to be garbage
     * collected. Class is static since non-static inner classes hold a reference
     * to the containing class which prevents objects from being garbage
     * collected.
     */
    private static class DelayedTask implements Runnable {
        private WeakReference<AdGetTask> taskRef;

        public DelayedTask(AdGetTask taskRef) {
            this.taskRef = new WeakReference<AdGetTask>(taskRef);
        }

        @Override
        public void run() {

            if (taskRef != null) {
                // Runs on the main thread via the Handler and starts the task with no parameters.
                TaskExecutor.executeTask(taskRef.get(), (Object[]) null);
            }
        }
    }
}
