/*
 * Sends one EventBulk to the server on a background thread through ApiClient. It holds the context
 * weakly and skips the send when the context has been collected or is an Activity that is
 * finishing or destroyed. It clears the reference when done.
 */
package com.dorlebex.events;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.dorlebex.sdk.api.general.util.Logger;
import com.dorlebex.sdk.api.network.ApiClient;

import java.lang.ref.WeakReference;

public class EventSyncTask extends AsyncTask<EventBulk, Object, Void> {

	/**
	 * Weak, so a queued upload does not keep an Activity alive.
	 */
	WeakReference<Context> contextRef = null;

	public EventSyncTask(Context context) {
		
		contextRef = new WeakReference<>(context);
	}

	@Override
	protected Void doInBackground(EventBulk... params) {
		
		try {
			Logger.debug(" ----------------------  ********************* ----------------------");
			Logger.debug(" -----------------    START EVENTS SYNCING THREAD ---------------------");
			Logger.debug(" ----------------------  ******************** ----------------------");
			
			if(contextRef != null) {
			
				Context context = contextRef.get();
				
				// Might not have reference when destroying
				if (context != null) {
					
					EventBulk bulk = null;
					// Only params[0] is sent; any further bulks passed to execute are ignored.
					if (params != null && params.length > 0) {
						
						// check if context is activity and destroyed/destroying
						if(context != null) {
							if(context instanceof Activity) {
								int buildVersionSdkInt = Build.VERSION.SDK_INT; // isDestroyed Api >= 17
	
								// Activity.isDestroyed exists only from API 17, so older versions
								// rely on isFinishing alone.
								if(buildVersionSdkInt >= 17) {
									Activity activity = (Activity)context;
									if (activity.isDestroyed()) {
										return null;
									}
								}
	
								if(((Activity) context).isFinishing()) {
									return null;
								}
							}
						}
						
						bulk = params[0];
						if (bulk != null) {
							
							String bulkToSend = bulk.toString();
							
							Logger.debug("Log Events Sync info : " + "bulk value:" + bulkToSend);
							// toString returns null for a bulk with no device params or no
							// entries, and such a bulk is skipped.
							if (bulkToSend != null) {
								ApiClient apiClient = ApiClient.getInstance(context);
								apiClient.sendEventsToServer(bulkToSend);
							}
						}
					}
				}
			}
			
		} catch (Exception e) {
			// Any failure is only logged at debug level; the bulk is not retried.
			Logger.debug("Log Events Sync error : " + e.getMessage());
		}
		
		// Runs on every path except the early returns for a finishing or destroyed Activity.
		if (contextRef != null) {
			contextRef.clear();
		}
		
		return null;
	}
}
