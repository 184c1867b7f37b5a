/*
 * Runs typed HTTP requests as AsyncTasks and turns their JSON replies into ResponseWrapper objects
 * for a ResultCallback. executeRequest builds a RequestTask, records it in runningTasks under its
 * RequestType and starts it. The task's background step calls the inherited post or get with
 * retries and then parseResponse. Its UI-thread step passes the wrapper to onResult, or calls
 * onEmpty when the result is null. runningTasks is the shared state: it lets a new request cancel
 * an unfinished one of the same type, and entries are removed in deliverResult and onCancelled.
 */
package com.dorlebex.sdk.api.network;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.util.HashMap;

import org.json.JSONObject;

import com.dorlebex.sdk.api.content.ContentResponse;
import com.dorlebex.sdk.api.general.util.Logger;
import com.dorlebex.sdk.api.general.util.SdkProperties;

@SuppressLint("NewApi")
public class ApiRequestManager extends HttpHelper {

	private static final String TAG = "b";

	/**
	 * At most one task per RequestType is tracked; putting a new task replaces the older entry,
	 * which is why onCancelled checks identity before removing.
	 */
	private HashMap<RequestType, RequestTask> runningTasks = new HashMap<>();

	ApiRequestManager() {
	}

	/**
	 * Picks a parser by request type and returns null for a null type or context, for an unlisted
	 * type, or for a parse error in the first two cases. For VALIDATE_SDK and GET_COUNTRY_CODE the
	 * status comes from the same JSON text, and data is set only when that status reports success,
	 * so a failed call yields a wrapper with a status but null data.
	 */
	private ResponseWrapper<?> parseResponse(Context context, RequestType reqType, String responeString,
	                                         boolean strict) {
		if (reqType != null && context != null) {
			// Raw type, so one variable can hold wrappers of each payload type set in the cases
			// below.
			ResponseWrapper wrapper = null;
			switch (reqType) {
				case VALIDATE_SDK: {
					try {
						ServiceResponse status = new ServiceResponse(responeString);

						wrapper = new ResponseWrapper<SdkProperties>();
						wrapper.setStatus(status);

						if (status.isSuccess()) {

							JSONObject responseObject = new JSONObject(responeString);
							SdkProperties data = new SdkProperties(responseObject.optJSONObject("data"));

							wrapper.setData(data);
						}
					} catch (Exception e) {
						// A malformed reply discards the partial wrapper, so the callback sees
						// onEmpty rather than a half-filled result.
						wrapper = null;
						Logger.printDebugLog(TAG, "Error when trying to parse validate SDK: " + e.getMessage());
					}
					break;
				}
				case GET_COUNTRY_CODE: {
					try {
						ServiceResponse status = new ServiceResponse(responeString);

						wrapper = new ResponseWrapper<String>();

						wrapper.setStatus(status);

						if (status.isSuccess()) {
							// If the data object is missing, optJSONObject gives null and this
							// line throws, which lands in the catch and yields a null wrapper.
							String data = (new JSONObject(responeString)).optJSONObject("data").optString("country_code");
							wrapper.setData(data);
						}

					} catch (Exception e) {
						wrapper = null;
						Logger.printDebugLog(TAG, "Error when trying to parse GET_COUNTRY_CODE: " + e.getMessage());
					}
					break;
				}
				// Both types share ContentResponse parsing and never set a status, so getStatus
				// returns null for them.
				case LOAD_SDK_CONTENT:
				case LOAD_WATERFALL: {
					ContentResponse contentResponse = new ContentResponse();
					contentResponse.parse(responeString);

					wrapper = new ResponseWrapper<ContentResponse>();
					wrapper.setData(contentResponse);
					break;
				}
				default:
					break;
			}
			return wrapper;
		} else {
			return null;
		}
	}

	/**
	 * Starts a request task; when clearPerviousRequestFromSameType is set, an unfinished task of
	 * the same type is cancelled first, and the new task takes the map entry either way. From API
	 * 11 the task runs on the thread pool, so requests of different types run in parallel instead
	 * of one after another on the default serial executor. validateResults is passed on as the
	 * task's strict flag.
	 */
	@TargetApi(11)
	protected void executeRequest(Context context, String url, HttpMethod method, RequestType type, ContentValues values, int maxRetries,
	                              ResultCallback<?> callBack, boolean validateResults, boolean clearPerviousRequestFromSameType) {


		try {
			if (clearPerviousRequestFromSameType && runningTasks.containsKey(type) && runningTasks.get(type) != null) {
				RequestTask task = runningTasks.get(type);
				if (task.getStatus() != AsyncTask.Status.FINISHED) {
					// cancel(true) interrupts the worker thread, which ends a pending backoff
					// sleep and stops further retries.
					task.cancel(true);
				} else {
					runningTasks.remove(type);
				}
            }
        } catch (Exception e) {
            Logger.printDebugLog(TAG, " \n Unable to finish Running Request asyncTask ! \n\n " + e.getMessage());
        }

        RequestTask task = new RequestTask(context, url, method, type, values, maxRetries, callBack, validateResults);
        runningTasks.put(type, task);

        // executeOnExecutor exists only from API 11, hence the split and the TargetApi annotation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

	/**
	 * One request of one type; carries its inputs into the background thread and its outcome back
	 * to the callback on the UI thread.
	 */
	public class RequestTask extends AsyncTask<Void, Void, ResponseWrapper<?>> {

        private RequestType requestType;
        private ContentValues values;
        private ResultCallback<?> callback;
        private String url;
        private Context context;
        private HttpMethod method = HttpMethod.POST;

        private int maxRetries = 0;
        private boolean strict = false;

        public RequestTask(Context context, String url, HttpMethod method, RequestType type, ContentValues values,
                           int maxRetries, ResultCallback<?> callBack, boolean strict) {
            this.context = context;
            this.method = method;
            this.requestType = type;
            this.values = values;
            this.callback = callBack;
            this.maxRetries = maxRetries;

            this.strict = strict;
            this.url = url;
        }

        /**
         * Tries the request up to maxRetries + 1 times, stopping at the first non-null reply, on
         * cancellation, or when an Activity context is finishing or destroyed. After the n-th
         * failed attempt it sleeps n x 600 ms, so maxRetries 2 gives waits of 600 and 1200 ms
         * between three attempts, then an 1800 ms wait before the loop test ends it. A null reply,
         * a cancellation or a parse error each return null.
         */
        protected ResponseWrapper<?> requestWithRetries(Void... urls) {

            String responeString = null;

            if (!isCancelled()) {
                int count = 0;

                while (count <= maxRetries) {
                    // Re-checked before every attempt, so the retry loop stops once the screen
                    // that started it is going away.
                    if (context != null && context instanceof Activity) {
                        // isDestroyed needs API 17, so older versions only get the isFinishing
                        // check below.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if (((Activity) context).isDestroyed()) {
                                return null;
                            }
                        }

                        if (((Activity) context).isFinishing()) {
                            return null;
                        }
                    }

                    // Incremented before the attempt so the backoff is never zero: the first wait
                    // is 1 x 300 x 2 = 600 ms.
                    count++;

                    if (isCancelled()) {
                        break;
                    }
                    try {
                        if (method == HttpMethod.POST) {
                            responeString = post(url, values);
                        } else if (method == HttpMethod.GET) {
                            responeString = get(url, values);
                        }
                    } catch (Exception e) {
                        if (requestType != null) {
                            Logger.printDebugLog(" \n IO Exception On [" + requestType.name() + "] request! \n" + e.getMessage());
                        }
                    }

                    // A non-null reply or a cancellation ends the loop; only a null reply leads to
                    // a wait and another attempt.
                    if (!isCancelled() && responeString == null) {
                        try {
                            if (!isCancelled()) {
                                Thread.sleep((count * (300) * 2));
                            } else {
                                break;
                            }
                        } catch (Exception e) {
                            // The InterruptedException caused by cancel(true) lands here and ends
                            // retrying.
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }

            // Logs the request and the final response even when every attempt failed, in which
            // case the logged response is null.
            if (requestType != null) {
                if (method == HttpMethod.POST) {
                    Logger.printPostRequest(this.url, values, requestType.name());
                } else if (method == HttpMethod.GET) {
                    Logger.printGetRequest(this.url, values, requestType.name());
                }

                Logger.printResponse(responeString, method.name(), requestType.name());
            }

            if (!isCancelled()) {
                if (responeString != null) {
                    if (!isCancelled() && context != null) {
                        try {
                            return parseResponse(context, requestType, responeString, strict);
                        } catch (Exception e) {
                            Logger.printDebugLog(TAG, "Error when trying to parse service response: " + e.getMessage());
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Drops the result when the Activity context is gone or the task was cancelled; otherwise
         * a null result maps to onEmpty and any wrapper to onResult. Both callbacks are skipped
         * when no callback was given.
         */
        @SuppressLint("NewApi")
        protected void deliverResult(ResponseWrapper<?> result) {

            if (context != null && context instanceof Activity) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (((Activity) context).isDestroyed()) {
                        return;
                    }
                }

                if (((Activity) context).isFinishing()) {
                    return;
                }
            }

            if (!isCancelled()) {
                if (result == null) {
                    if(callback!=null) {
                        callback.onEmpty();
                    }
                } else {
                    if(callback!=null) {
                        callback.onResult(result);
                    }
                }
            }
            runningTasks.remove(requestType);
        }

        @Override
        protected ResponseWrapper<?> doInBackground(Void... urls) {
            return requestWithRetries(urls);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // Cancelled tasks never reach onPostExecute, so the map entry is cleared here instead,
            // unless a newer task of this type already holds it.
            if (requestType != null && runningTasks != null && runningTasks.get(requestType) == this) {
                runningTasks.remove(requestType);
            }
        }

        @Override
        protected void onPostExecute(ResponseWrapper<?> result) {
            deliverResult(result);
        }
    }
}
