/*
 * Reads the stored style JSON for one style type from the SDK database on a background AsyncTask
 * and applies it through StyleConfigurer, and also provides the image cache helpers that
 * StyleConfigurer uses. loadStyleAsync starts the task. loadStyleInBackground picks the stored
 * string for the style, and parseStyleJson dispatches on its top-level key. deliverResult then
 * reports success to the listener on the main thread, unless the Activity has finished. The cache
 * helpers map a URL to a file named after its last path segment in DeviceInfo.getStorageDirectory,
 * and cacheFirstAvailable tries the candidate URLs from getImageUrls in order.
 */
package com.dorlebex.sdk.api.general.assets;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.dorlebex.sdk.api.general.database.SdkDatabaseHelper;
import com.dorlebex.sdk.api.general.util.DeviceInfo;
import com.dorlebex.sdk.api.general.util.DeviceUtils;
import com.dorlebex.sdk.api.general.util.Logger;
import com.dorlebex.sdk.api.general.util.SdkPropertyObject;
import com.dorlebex.sdk.api.network.HttpHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to load the style related resources.
 */
public class StyleAssetLoader {

	private static final String TAG = "a";

	/**
	 * Loads the stored style of one style type in the background.
	 */
	public static class AssetLoadTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Held weakly so a pending task does not keep an Activity alive; every use rechecks get()
		 * for null.
		 */
		private WeakReference<Context> contextRef;

		private StyleType style;

		private ResultListener listener;

		public enum StyleType {
			PANEL_STYLE, FEED_STYLE, FLEXI_STYLE, INTERSTITIAL_STYLE, GLOBAL_PARAMS_STYLE, BANNER_STYLE
		}

		public AssetLoadTask(Context context, StyleType style,
				ResultListener listener) {
			super();
			this.contextRef = new WeakReference<Context>(context);
			this.style = style;
			this.listener = listener;
		}

		/**
		 * Returns null when the Activity is already destroyed or finishing before any work.
		 * Returns false when there is no stored style string or the Activity ends before parsing.
		 * Otherwise it returns parseStyleJson's result.
		 */
		protected Boolean loadStyleInBackground(Void... params) {

			Boolean bResult = false;

			if (contextRef != null && contextRef.get() != null) {

				if (contextRef != null && contextRef.get() instanceof Activity) {
					// isDestroyed exists only from API 17 (JELLY_BEAN_MR1), hence the version
					// guard; older devices rely on isFinishing alone.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1   && ((Activity) contextRef.get()).isDestroyed()){
						return null;
					}

					if (((Activity) contextRef.get()).isFinishing()){
						return null;
					}
				}
				String properties = null;
				SdkPropertyObject sdkPropertyObject = SdkDatabaseHelper.getInstance(contextRef.get()).getProperties().getPropertyObject();

				// If the property object is null, properties stays null and the method returns
				// false.
				if (sdkPropertyObject != null) {
					// Whatever string is picked, parseStyleJson acts only on a top-level
					// globalStyleParams, panelFamily, interstitial or banner key; any other
					// content yields false.
					switch (style) {
					case GLOBAL_PARAMS_STYLE:
						properties = sdkPropertyObject.getGlobalParamsStyle();
						break;
					case INTERSTITIAL_STYLE:
						properties = sdkPropertyObject.getInterstitialStyle();
						break;
					case BANNER_STYLE:
						properties = sdkPropertyObject.getBannerStyle();
						break;
					case PANEL_STYLE:
						properties = sdkPropertyObject.getPanelStyle();
						break;
					case FLEXI_STYLE:
						properties = sdkPropertyObject.getFlexiStyle();
						break;
					case FEED_STYLE:
						properties = sdkPropertyObject.getFeedStyle();
						break;
					default:
						break;
					}
				}
				if (properties != null && contextRef != null && contextRef.get() != null) {
					// Rechecked after the database read so that parsing, which may download files,
					// does not start for an Activity that closed in the meantime.
					if (contextRef != null && contextRef.get() != null && contextRef.get() instanceof Activity &&
							(((Activity) contextRef.get()).isFinishing()  ||(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ((Activity) contextRef.get()).isDestroyed()))  ) {
						return false;
					}



					bResult = parseStyleJson(contextRef.get(), properties);
				}
			}

			return bResult;
		}

		/**
		 * Drops the result silently when the Activity has gone away, so the listener is not called
		 * against a dead screen; a null result from an early exit is reported as a failure.
		 */
		protected void deliverResult(Boolean bResult) {

				if (contextRef != null && contextRef.get() != null && contextRef.get() instanceof Activity &&
						(((Activity) contextRef.get()).isFinishing()||(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ((Activity) contextRef.get()).isDestroyed()) ) ) {
					return;
				}

			
			if (listener != null) {
				// Boolean.TRUE.equals maps the null from the early exits to false without unboxing
				// a null.
				listener.onResult(Boolean.TRUE.equals(bResult));
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return loadStyleInBackground(params);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}


		@Override
		protected void onPostExecute(Boolean result) {
			deliverResult(result);
		}

		public static interface ResultListener {
			public void onResult(boolean isSuccseed);
		}
	}

	/**
	 * Load properties and assets for PRE loading
	 */
	public static boolean parseStyleJson(Context context, String strResponse) {

		// Only the first matching key is applied, checked in the order globalStyleParams,
		// panelFamily, interstitial, banner. For example, {"banner":{},"interstitial":{}} applies
		// only the interstitial. A null argument, unparsable text or none of these keys gives
		// false.
		boolean bResult = false;

		if (context != null && strResponse != null) {
			try {
				JSONObject json = new JSONObject(strResponse);

				if (json.has("globalStyleParams")) {
					bResult = StyleConfigurer.applyGlobalParams(context, json.getJSONObject("globalStyleParams"));
				} else if (json.has("panelFamily")) {
					bResult = StyleConfigurer.applyPanelFamily(context, json.getJSONObject("panelFamily"));
				} else if (json.has("interstitial")) {
					bResult = StyleConfigurer.applyInterstitial(context, json.getJSONObject("interstitial"));
				} else if (json.has("banner")) {
					bResult = StyleConfigurer.applyBanner(context, json.getJSONObject("banner"));
				}

			} catch (Exception e) {
				Logger.d(TAG, "Error when trying to parse assets: " + e.getMessage());
			}
		}

		return bResult;
	}

	private static String getFileName(String url) {

		String szResult = null;

		if (url != null) {
			szResult = url.substring(url.lastIndexOf("/") + 1, url.length());
		}

		return szResult;
	}

	/**
	 * Builds the candidate URLs from the main URL and its "<key>Arr" list of extensions, e.g.
	 * "x/img.png" with ["webp","png"] gives "x/img.webp" then "x/img.png". WebP entries are kept
	 * only when DeviceUtils.isChromeUaSupported() is true. When no candidate remains, the list
	 * holds just the main URL, which may be empty.
	 */
	public static ArrayList<String> getImageUrls(JSONObject newSettings, String urlKey) {
		ArrayList<String> urlArr = new ArrayList<String>();
		String mainUrl = newSettings.optString(urlKey);
		if (newSettings.has(urlKey + "Arr")) {
			JSONArray secondaryUrlArr = newSettings.optJSONArray(urlKey + "Arr");
			if (secondaryUrlArr != null && secondaryUrlArr.length() > 0 && mainUrl != null) {
				// This is the index of the last dot, so baseUrl keeps everything up to and
				// including it. With no dot the index is -1, baseUrl is "" and each candidate is
				// just the bare extension.
				int slashIndex = mainUrl.lastIndexOf(".");
				String baseUrl = mainUrl.substring(0, slashIndex + 1);
				for (int i = 0; i < secondaryUrlArr.length(); i++) {
					String urlItem = secondaryUrlArr.optString(i, "");
					// Only these three spellings get the support check; "Webp", for example, is
					// added unconditionally.
					if (urlItem.equals("webp") || urlItem.equals("webP") || urlItem.equals("WEBP")) {
						if (DeviceUtils.isChromeUaSupported()) {
							urlArr.add(baseUrl + urlItem);
						}
					} else {
						urlArr.add(baseUrl + urlItem);
					}
				}
			}
		}
		// Also reached when every entry was a WebP that the check skipped.
		if (urlArr.isEmpty()) {
			urlArr.add(mainUrl);
		}
		return urlArr;
	}

	/**
	 * initiates assets loading as an async task
	 */
	public static void loadStyleAsync(Context context, AssetLoadTask.StyleType style, AssetLoadTask.ResultListener listener) {
		// A new task is created per call because an AsyncTask instance can execute only once.
		AssetLoadTask loadTasks = new AssetLoadTask(context, style, listener);
		// From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool executor
		// is chosen there to let several style loads run concurrently.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			loadTasks.execute();
		} else {
			loadTasks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public static boolean cacheFirstAvailable(Context context, JSONObject oldSettings, JSONObject newSettings,
			String urlKey) throws JSONException {
		// Returns true for the first candidate that is already cached under the old settings' URL
		// or downloads successfully, and writes that URL under urlKey in newSettings; when none
		// succeeds, newSettings is unchanged and false is returned. For example, with old
		// "x/a.png" cached and candidates ["x/a.webp","x/a.png"], the first pass deletes a.png and
		// downloads a.webp.
		ArrayList<String> imgUrlsArr = getImageUrls(newSettings, urlKey);
		boolean isCacheSuccessful = false;
		if (!imgUrlsArr.isEmpty()) {
			for (int i = 0; i < imgUrlsArr.size(); i++) {
				// Without old settings, each candidate is a plain download.
				if (oldSettings != null) {
					String oldUrl = oldSettings.optString(urlKey);
					File lastCachedFile = getCachedFile(context, oldUrl);
					if (oldUrl != null && oldUrl.equals(imgUrlsArr.get(i)) && lastCachedFile != null && lastCachedFile.exists() && lastCachedFile.length() != 0) {
						// if url is the same do nothing (image already
						// exists)
						isCacheSuccessful = true;
					} else {
						// The old file is removed before the new download is attempted, so a
						// failed download leaves neither image on disk.
						if (oldUrl != null && !oldUrl.equals("") && lastCachedFile != null && lastCachedFile.exists()) {
							deleteCachedFile(context, oldUrl);
						}
						// url is not the same or image does not exist
						isCacheSuccessful = downloadFile(context, imgUrlsArr.get(i));
					}
				} else {
					isCacheSuccessful = downloadFile(context, imgUrlsArr.get(i));
				}
				if (isCacheSuccessful) {
					// Rewrites the key so later readers find the variant that was actually cached,
					// such as the .webp URL instead of the .png one.
					newSettings.put(urlKey, imgUrlsArr.get(i));
					break;
				}
			}
		}
		return isCacheSuccessful;
	}

	public static boolean downloadFile(Context context, String url) {
		// Starts true, so a null or empty URL and an already existing file both count as success
		// without any network access.
		boolean bResult = true;
		if (url != null && !url.equals("")) {
			String fileName = getFileName(url);
			File localPath = DeviceInfo.getStorageDirectory(context);
			File destFile = new File(localPath, fileName);
			// Existence is the only check; a zero-length file counts as already cached here.
			if (!destFile.exists()) {
				bResult = HttpHelper.download(url, destFile);
			}
		}

		return bResult;
	}

	/**
	 * deletes a cached file
	 */
	public static void deleteCachedFile(Context context, String szFileUrl) {
		if (szFileUrl == null) {
			return;
		}

		// Deletes by last path segment, so the cached file of any other URL with that name is
		// removed too.
		String szFileName = getFileName(szFileUrl);
		File localPath = DeviceInfo.getStorageDirectory(context);
		File destFile = new File(localPath, szFileName);

		if (destFile.exists()) { // does the file exist
			destFile.delete();
		}
	}

	/**
	 * returns a cached file object, or null when it is not cached
	 */
	public static File getCachedFile(Context context, String szFileUrl) {
		if (szFileUrl == null) {
			return null;
		}
		File destFile = null;
		try {
			String szFileName = getFileName(szFileUrl);
			File localPath = DeviceInfo.getStorageDirectory(context);
			// An empty URL yields null, as there is no file name to look up.
			if (szFileUrl.equals("")) {
				return null;
			}
			destFile = new File(localPath, szFileName);
			if (!destFile.exists()) {
				return null;
			}
		} catch (Exception e) {
			// The exception is only logged, and whatever destFile holds at that point, usually
			// null, is returned.
			Logger.d(e.getLocalizedMessage());
		}
		return destFile;
	}

}
