/*
 * Keeps a process-wide consent state: the user's ad-personalization answer, whether the user is in
 * the EEA, and whether the consent dialog has been shown. All three are loaded from and saved to
 * one private SharedPreferences file. init must run before getInstance, which otherwise logs an
 * error and returns null. requestConsent returns a stored answer at once. If there is none, it
 * resolves EEA status from the cache or from a background HTTP request, with an EeaChecker
 * fallback. Non-EEA users are recorded as agreeing, and EEA users get the dialog or a recorded
 * refusal. Each decided value is persisted through savePreferences.
 */
package com.tallevel.consent;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.tallevel.eea.EeaChecker;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Handle the GDPR consent PREFERENCES
 */
public class ConsentManager {
    /**
     * Callback interface for request consent status
     */
    public interface ConsentRequestCallback {
        void onStart();
        void onResult(ConsentStatus result);
        void onFinish();
        /**
         * Asked only for EEA users with no stored answer. Returning true shows the dialog, and
         * returning false records USER_SAID_NO without asking.
         */
        boolean shouldShowDialog();
    }

    /**
     * Callback interface for consent status dialog
     */
    public interface ConsentStatusCallback {
        void onResult(ConsentStatus result);
    }

    public interface EeaStatusCallback {
        void onStart();
        void onResult(boolean isEea);
        void onFinish();
    }

    public interface EeaFetchListener {
        void onStart();
        /**
         * A null result means the remote check failed or gave no answer.
         */
        void onResult(Boolean result);
        void onFinish();
    }

    //Server JSON response data class
    protected static class EeaResponse {
        /**
         * Gson fills this from the matching JSON key. It stays null when the key is absent, which
         * resolveEeaStatus treats as an unknown answer.
         */
        @SerializedName("is_request_in_eea_or_unknown")
        Boolean requestInEeaOrUnknown;
    }

    /**
     * Runs the EEA lookup off the main thread. onPreExecute calls onStart, doInBackground performs
     * the request, and onPostExecute forwards the Boolean, which may be null, to the listener.
     */
    private static class EeaFetchTask extends AsyncTask<Void, Void, Boolean> {
        private String publisherIds;
        private EeaFetchListener listener;

        public EeaFetchTask(String publisherIds, EeaFetchListener listener) {
            this.publisherIds = publisherIds;
            this.listener = listener;
        }

        private Boolean requestEeaStatus() {
            // Passes the publisher ids in the pubs parameter of the remote ad-service config
            // endpoint, along with the fixed es parameter.
            Uri.Builder builder = Uri
                    .parse("https://adservice.google.com/getconfig/pubvendors").buildUpon()
                    .appendQueryParameter("pubs", publisherIds)
                    .appendQueryParameter("es", "2");

            HttpURLConnection conn = null;
            try {
                URL url = new URL(builder.build().toString());
                conn = (HttpURLConnection) url.openConnection();
                // Connecting and reading are each limited to 10 seconds (10 * 1000 ms). A timeout
                // throws and ends up as a null result.
                conn.setConnectTimeout(10 * 1000);
                conn.setReadTimeout(10 * 1000);
                int responseCode = conn.getResponseCode();
                // Any status other than 200 skips parsing and falls through to return null.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String json = readStream(conn.getInputStream());
                    conn.disconnect();
                    Gson gson = new Gson();
                    EeaResponse eeaResponse = gson.fromJson(json, EeaResponse.class);
                    return eeaResponse.requestInEeaOrUnknown;
                }
            }
            catch (Exception exc) {
                // Network, I/O and parsing exceptions are all swallowed here, so the caller only
                // ever sees null for a failure.
                exc.printStackTrace();
            } finally {
                if (conn != null) conn.disconnect();
            }

            return null;
        }

        /**
         * Reads the stream to its end in 1024-byte chunks, decoding each chunk with the platform
         * default charset. Returns null if a read fails.
         */
        private String readStream(InputStream stream) {
            byte[] buffer = new byte[1024];
            StringBuilder sb = new StringBuilder();
            InputStream inputStream = new BufferedInputStream(stream);
            try {
                int bytesRead = 0;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    String chunk = new String(buffer, 0, bytesRead);
                    sb.append(chunk);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            return sb.toString();
        }

        protected Boolean doRequest(Void... params) {
            return requestEeaStatus();
        }

        protected void deliverResult(Boolean result) {
            // The listener hears onFinish before onResult, so code in onFinish cannot rely on the
            // result having been handled yet.
            super.onPostExecute(result);

            if (listener != null) {
                listener.onFinish();
            }

            if (listener != null) {
                listener.onResult(result);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return doRequest(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            deliverResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (listener != null) {
                listener.onStart();
            }
        }
    }


    private ConsentStatus consentStatus;
    private DialogType dialogType;
    /**
     * Each call to init replaces this instance with a new one that reloads its values from
     * preferences.
     */
    private static ConsentManager instance;
    private boolean dialogShown;
    private String privacyPolicyUrl = null;
    private String publisherIds = null;
    private String appName = null;
    private Boolean eeaUser = null;

    private ConsentManager(Context context, DialogType dialogType, String privacyPolicyUrl, String publisherIds, String appName) {
        // Defaults are set first so that loadPreferences can overwrite them with any persisted
        // values. The configuration fields are assigned afterwards.
        this.consentStatus = ConsentStatus.UNKNOWN;
        this.eeaUser = null;
        this.dialogShown = false;

        loadPreferences(context.getApplicationContext());

        this.dialogType = dialogType;
        this.privacyPolicyUrl = privacyPolicyUrl;
        this.publisherIds = publisherIds;
        this.appName = appName;
    }

    /**
     * Returns the single instance of this class
     * @return Instance
     */
    public static ConsentManager getInstance() {
        if (instance == null) {
            Log.e("ConsentSDK", "Please call ConsentSDK.init() before call getInstance()");
        }
        return instance;
    }

    /**
     * Marks the dialog as shown and persist the value
     * @param context Context object
     */
    private void markDialogShown(Context context) {
        // Persists all current fields, not just the flag.
        dialogShown = true;
        savePreferences(context);
    }

    /**
     * Notificate the consent status (just if it is not UNKNOWN) and persist the value
     * @param context Context object
     * @param status The new value
     */
    private void updateConsentStatus(Context context, ConsentStatus status) {
        // UNKNOWN is ignored, so a dialog closed with Back never overwrites an answer that was
        // already stored.
        if (status != ConsentStatus.UNKNOWN) {
            consentStatus = status;
            savePreferences(context);
        }
    }

    /**
     * Notificate whether the user is from the EEA (Just if not null) and persist the value
     * @param context Context object
     * @param isEeaUser The new value
     */
    private void updateEeaUser(Context context, Boolean isEeaUser) {
        if (isEeaUser != null) {
            eeaUser = isEeaUser;
            savePreferences(context);
        }
    }

    /**
     * Fetch the user eea status
     * If value is cached, use it. Otherwise perform the network call
     */
    private void resolveEeaStatus(final Context context, final EeaStatusCallback callback) {
        // A cached value is delivered synchronously, without onStart or onFinish. Only the network
        // path brackets the result with those calls.
        if (eeaUser != null) {
            if (callback != null) {
                callback.onResult(eeaUser);
            }
            return;
        }

        fetchEeaStatus(new EeaFetchListener() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            /**
             * @param result If null, it means doesn't know the right status
             */
            @Override
            public void onResult(Boolean result) {
                // When the server gives no answer, EeaChecker decides instead. That value is then
                // cached and persisted like a server answer, so later calls skip the network.
                if (result == null) {
                    result = EeaChecker.isEeaUser(context);
                }
                updateEeaUser(context, result);
                callback.onResult(result);
            }

            @Override
            public void onFinish() {
                callback.onFinish();
            }
        });
    }

    /**
     * Initializes the object
     * @param context Context object
     * @param dialogType Dialog type
     */
    public static void init(Context context, DialogType dialogType, String privacyPolicyUrl, String publisherIds, String appName) {
        instance = new ConsentManager(context.getApplicationContext(), dialogType, privacyPolicyUrl, publisherIds, appName);
    }

    /**
     * Loads the value from pref manager and update the field
     */
    private void loadPreferences(Context context) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("GdprConsent", Context.MODE_PRIVATE);

        // Stored 1 maps to YES and 2 to NO. A missing key, read as 0, or any other number maps to
        // UNKNOWN.
        switch (preferences.getInt("GdprAdMobConsent", 0)) {
            case 1:
                consentStatus = ConsentStatus.USER_SAID_YES;
                break;
            case 2:
                consentStatus = ConsentStatus.USER_SAID_NO;
                break;
            default:
                consentStatus = ConsentStatus.UNKNOWN;
        }

        // The contains check keeps eeaUser null when nothing was saved, which later forces
        // resolveEeaStatus to fetch the status.
        if (preferences.contains("GdprIsEeaUser")) {
            eeaUser = preferences.getBoolean("GdprIsEeaUser", false);
        }

        dialogShown = preferences.getBoolean("GdprDialogShown", false);
    }

    /**
     * Persist the consent status and if the dialog was shown
     */
    private void savePreferences(Context context) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("GdprConsent", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // UNKNOWN writes nothing, so any previously stored answer stays in the file.
        if (consentStatus == ConsentStatus.USER_SAID_YES) {
            editor.putInt("GdprAdMobConsent", 1);
        } else if (consentStatus == ConsentStatus.USER_SAID_NO) {
            editor.putInt("GdprAdMobConsent", 2);
        }

        if (eeaUser != null) {
            editor.putBoolean("GdprIsEeaUser", eeaUser);
        }

        editor.putBoolean("GdprDialogShown", dialogShown);

        // apply queues the write asynchronously, and the in-memory fields are already up to date
        // for readers of this instance.
        editor.apply();
    }

    /**
     * Perform a network check to see whether if the user is from the EEA
     */
    private void fetchEeaStatus(EeaFetchListener listener) {
        // A fresh task is needed for each fetch, because an AsyncTask can run only once. Android
        // also requires execute to be called on the main thread.
        new EeaFetchTask(publisherIds, listener).execute();
    }

    /**
     * Shows the consent dialog
     * @param activity Current activity
     * @param callback Callback when dialog was closed
     */
    public void showConsentDialog(final Activity activity, final ConsentStatusCallback callback) {
        // When the activity is null or finishing, nothing is shown, nothing is persisted, and the
        // callback is never invoked.
        if (activity != null && !activity.isFinishing()) {
            final ConsentDialog dialog = new ConsentDialog(activity, appName, privacyPolicyUrl, dialogType);

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // The result is read after dismissal and persisted only if it is not UNKNOWN,
                    // but the callback receives it even when it is UNKNOWN.
                    updateConsentStatus(activity, dialog.getResult());
                    if (callback != null) {
                        callback.onResult(dialog.getResult());
                    }
                }
            });

            // The dialog is marked as shown right after show returns and before any answer, so the
            // flag becomes true even if the user backs out.
            dialog.show();

            //Mark dialog as shown
            markDialogShown(activity);
        }
    }

    /**
     * Shows the consent dialog if it's neccesary according to SDK
     * It callback ConsentStatus
     * @param activity Current activity
     * @param callback Callback which provides the consent status
     */
    public void requestConsent(final Activity activity, final ConsentRequestCallback callback) {
        // A stored YES or NO is returned at once, with no onStart or onFinish calls.
        if (consentStatus != ConsentStatus.UNKNOWN) {
            if (callback != null) {
                callback.onResult(consentStatus);
            }
        } else {
            // The application context is used for preferences and the fallback check, while the
            // activity is kept only to host the dialog.
            final Context appContext = activity.getApplicationContext();
            resolveEeaStatus(appContext, new EeaStatusCallback() {
                @Override
                public void onStart() {
                    if (callback != null) {
                        callback.onStart();
                    }
                }

                @Override
                public void onResult(boolean isEea) {
                    // Users outside the EEA are recorded as agreeing, without being asked.
                    if (!isEea) {
                        updateConsentStatus(appContext, ConsentStatus.USER_SAID_YES);
                        if (callback != null) {
                            callback.onResult(ConsentStatus.USER_SAID_YES);
                        }
                    }
                    else if (callback == null || callback.shouldShowDialog()) {
                        // For EEA users, the dialog result is persisted by showConsentDialog's
                        // dismiss handler and then passed on to the request callback.
                        showConsentDialog(activity, new ConsentStatusCallback() {
                            @Override
                            public void onResult(ConsentStatus result) {
                                if (callback != null) {
                                    callback.onResult(result);
                                }
                            }
                        });
                    }
                    else {
                        // The callback is known to be non-null here, because a null callback would
                        // have taken the dialog branch above.
                        updateConsentStatus(appContext, ConsentStatus.USER_SAID_NO);
                        callback.onResult(ConsentStatus.USER_SAID_NO);
                    }
                }

                @Override
                public void onFinish() {
                    if (callback != null) {
                        callback.onFinish();
                    }
                }
            });
        }
    }

    /**
     * Reflects the persisted flag, so it stays true across restarts once any dialog has been
     * shown.
     */
    public boolean isDialogShown() {
        return dialogShown;
    }

    public ConsentStatus getConsentStatus() {
        return consentStatus;
    }

    public DialogType getDialogType() {
        return dialogType;
    }
}
