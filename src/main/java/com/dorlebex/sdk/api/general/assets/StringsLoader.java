/*
 * Supplies the text shown in the parental lock dialogs. On the first lookup it reads a JSON object
 * from the app-private file "StringsFile" and copies ten known keys into a static map. It falls
 * back to built-in English defaults for any key that is missing, or for all of them when the file
 * cannot be read or parsed. getString triggers that lazy fill, then serves lookups from the map.
 */
package com.dorlebex.sdk.api.general.assets;

import android.content.Context;

import com.dorlebex.sdk.api.general.util.Logger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONObject;

public class StringsLoader {

	private static final String TAG = "b";
		
	/**
	 * Lazily filled cache shared by all callers; it is null until the first getString, and after a
	 * fill it holds exactly the ten dialog keys.
	 */
	private static HashMap<String,String> strings;
	
	/**
	 * Any key outside the ten known ones returns "" rather than null.
	 */
	public static String getString(Context context, String key){
		initStrings(context);
		return strings.containsKey(key) ? strings.get(key) : "";
	}
	
	/**
	 * Returns null, not an empty object, when the file is absent, unreadable or not valid JSON;
	 * the failure is only logged.
	 */
	public static JSONObject loadStringsFile(Context context){	

		StringBuilder sb = new StringBuilder();

		JSONObject jObject = null;

		try {

			// open the file to read

			FileInputStream fis = context.openFileInput("StringsFile");

			InputStreamReader isr = new InputStreamReader(fis);

			BufferedReader bufferedReader = new BufferedReader(isr);

			String strLine = bufferedReader.readLine();

			// Lines are joined without separators, so line breaks in the file are dropped; JSON
			// does not need them between tokens.
			while (strLine != null) {

				sb.append(strLine);

				strLine = bufferedReader.readLine();

			}

			isr.close();

			String jsonString = sb.toString();

			// An empty file or malformed text throws JSONException here, which lands in the catch
			// and leaves jObject null.
			jObject = new JSONObject(jsonString);

		} catch (Exception e) {

			Logger.d(TAG, "Error when trying to load strings file: "
					+ e.getMessage());
		}		

		return jObject;
	}

	private static void initStrings(Context context) {
		// The map is rebuilt only while it is null or empty, so once filled it is reused even if
		// the file changes later.
		if(strings==null || strings.isEmpty()){
			StringsLoader.strings = new HashMap<String, String>();
			JSONObject json = StringsLoader.loadStringsFile(context);

            // With an empty object, every optString below falls through to its default.
            if(null==json) {
                json=new JSONObject();
            }
			// Each optString uses the file's value when the key exists, else the default. For
			// example, a file holding only {"parentalLockDialogWrongSelection":"Oops"} gives
			// "Oops" for that key and defaults for the other nine.
			StringsLoader.strings.put("parentalLockDialogTitleActivate",
									  json.optString("parentalLockDialogTitleActivate", "Activate\nParental Lock?"));
			StringsLoader.strings.put("parentalLockDialogTitleDeActivate",
									  json.optString("parentalLockDialogTitleDeActivate", "Deactivate\nParental Lock?"));
			StringsLoader.strings.put("parentalLockDialogTitleForGooglePlay",
									  json.optString("parentalLockDialogTitleForGooglePlay", "Parental Lock"));
			StringsLoader.strings.put("parentalLockDialogWrongSelection",
									  json.optString("parentalLockDialogWrongSelection", "Wrong selection..."));
			StringsLoader.strings.put("parentalLockDialogWrongSelectionTryAgain",
									  json.optString("parentalLockDialogWrongSelectionTryAgain", "TRY AGAIN"));
			StringsLoader.strings.put("parentalLockDialogLockActivatedTitle",
									  json.optString("parentalLockDialogLockActivatedTitle", "LOCK ACTIVATED"));
			StringsLoader.strings.put("parentalLockDialogLockDeactivatedTitle",
									  json.optString("parentalLockDialogLockDeactivatedTitle", "LOCK DEACTIVATED"));
			StringsLoader.strings.put("parentalLockDialogMessageParentalLockActivationNew",
									  json.optString("parentalLockDialogMessageParentalLockActivationNew", "To block external links solve the equation"));
			StringsLoader.strings.put("parentalLockDialogMessageParentalLockDeactivationNew",
									  json.optString("parentalLockDialogMessageParentalLockDeactivationNew", "To enable external links solve the equation"));
			StringsLoader.strings.put("parentalLockDialogMessageGooglePlayGateNew",
									  json.optString("parentalLockDialogMessageGooglePlayGateNew", "Solve the equation to access content"));
		}
	}
	
}
