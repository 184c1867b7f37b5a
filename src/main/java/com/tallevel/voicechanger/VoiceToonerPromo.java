/*
 * Decides when to offer another app and shows a dialog with a downloaded image that links to that
 * app's store page. All state is static. configure must run first: it sets the enabled flag and
 * starts downloading a localised image into the temp directory. shouldShowPromo then checks
 * enablement, dismissal, a countdown kept in preferences and whether the image file exists.
 * decrementCounter lowers the countdown, and opening the store listing records dismissal so the
 * promo is not offered again.
 */
package com.tallevel.voicechanger;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.tallevel.voicechanger.kids.R;
import com.tallevel.voicechanger.util.PreferenceHelper;
import com.tallevel.voicechanger.util.StoreLauncher;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public class VoiceToonerPromo{
	/**
	 * These stay false until configure runs, so every check fails before then.
	 */
	private static boolean promoEnabled, promoDismissed;
	private static String imagePath;
	/**
	 * Picasso holds only a weak reference to a Target, so this static field keeps the download
	 * alive until a callback fires.
	 */
	private static Target downloadTarget;
	
	public static void showPromo(final Activity activity){
		// Without the image file the dialog would be empty, so the store page opens directly.
		if (isImageReady()) showPromoDialog(activity,null);
		else openStoreListing(activity);
	}
	
	public static void showPromoDialog(final Activity activity, DialogInterface.OnDismissListener onDismissListener){
		//Mark promo as shown
		PreferenceHelper.setBooleanPrefAsync(activity, PREFS_KEY_PROMO_SHOWN,true);

		ImageView img = new ImageView(activity);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		img.setLayoutParams(layoutParams);
		
		// Loads the image that downloadImage saved, by its local file path.
		Picasso.with(activity).load("file://" + getImagePath()).into(img);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		// The message is empty and the image is the dialog's view. Cancel is disabled, so only the
		// buttons close it, and the negative button just dismisses.
		alertDialogBuilder.setMessage("")
		.setPositiveButton(R.string.new_voice_changer_promo_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				openStoreListing(activity);
			}
		})
		.setNegativeButton(R.string.new_voice_changer_promo_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		})
		.setOnDismissListener(onDismissListener)
		.setCancelable(false)
		.setView(img)
		.create() 
		.show();
	}
	
	public static void configure(Context context, boolean allowed){
		// Also requires Jelly Bean or later.
		promoEnabled = allowed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
		promoDismissed = isDismissed(context);
		
		if (AppConfig.debugLogging){
			Log.v("VOICE_CHANGER", "VoiceToonerPromo active: " + promoEnabled);
		}
		
		//Download image
		if (promoEnabled){
			File imgFile = new File(getImagePath());
			// The image downloads only when the file is missing; an existing file is reused.
			if (!imgFile.exists()){
				downloadImage(context, Locale.getDefault().getLanguage(),imgFile);
			} 
		}
	}
	
	public static boolean isEnabled(){
		return promoEnabled;
	}
	
	public static boolean shouldShowPromo(Context context){
		// The count starts at 4 and must reach zero through decrementCounter before the promo can
		// show.
		return isEnabled() && !isDismissed(context) && getRemainingCount(context) <= 0 && isImageReady();
	}
	
	public static void openStoreListing(Context context){
		//Mark promo as dismissed
		PreferenceHelper.setBooleanPrefAsync(context, PREFS_KEY_PROMO_DISMISSED,true);
		
		// Dismissal is recorded before the store page opens.
		StoreLauncher.openAppPage(context, "com.tallevel.voicetooner");
	}
	
	private static void downloadImage(final Context context,final String lang,final File file){
		if (AppConfig.debugLogging){
			Log.v("VOICE_CHANGER", "VoiceToonerPromo downloading \"" + lang + "\" image file...");
		}
		
		downloadTarget = new Target() {
	        @Override
	        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
	        	if (AppConfig.debugLogging){
	        		Log.v("VOICE_CHANGER", "VoiceToonerPromo downloaded \"" + lang + "\" image file");
	        	}
	        	
	        	// PNG compression and the file write run on their own thread rather than in the
	        	// callback.
	        	Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						file.getParentFile().mkdirs();
					
						FileOutputStream out = null;
						try{
							out = new FileOutputStream(file);
						
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						} catch (Exception e){
							e.printStackTrace();
							// A partial image is not ready; the next start downloads it again
							file.delete();
						} finally { 
							try{
								if (out != null){
									out.close(); 
								}
							} catch (Exception e){
								e.printStackTrace();
							}
						}
					}
				});
				
				t.start();
	        }
	
	        @Override
	        public void onBitmapFailed(Drawable errorDrawable) {
	        	if (AppConfig.debugLogging){
	        		Log.v("VOICE_CHANGER", "VoiceToonerPromo could not download \"" + lang + "\" image file");
	        	}
	        	
	        	// Falls back to "en" once; if the English image also fails, nothing more is tried.
	        	if (!"en".equals(lang)){
	        		//Try english version
					Handler handler = new Handler(context.getMainLooper());
	    			// The retry is posted to the main looper rather than started inside the
	    			// failure callback.
	    			handler.post(new Runnable() {  
	    				@Override
	    				public void run() {
	    					downloadImage(context, "en", file);
	    				}
	    			});
	        	}
	        }
	
	        @Override 
	        public void onPrepareLoad(Drawable placeHolderDrawable) { }
	    };
		
		// The image is scaled to the dialog's dimension resources before saving, so the saved file
		// already fits the dialog.
		Picasso.with(context).load("http://promo.example/images/voicetooner/promodialog/{lang}.png".replace("{lang}", lang)).
			resizeDimen(R.dimen.voicetooner_promo_dialog_img_width, R.dimen.voicetooner_promo_dialog_img_height).
			into(downloadTarget);
	}
	
	public static boolean isImageReady(){
		return isEnabled() && (new File(VoiceToonerPromo.getImagePath())).exists();
	}
	
	private static String getImagePath(){
		// The path is built once and cached.
		if (imagePath == null){
			imagePath = (new File(StoragePaths.tempDir,"voicetooner.png")).getAbsolutePath();
		}
		return imagePath;
	}
	
	public static boolean isDismissed(Context context){
		// Once true it stays cached, so later preference changes are not seen in this process.
		if (promoDismissed) return true;
		
		promoDismissed = PreferenceHelper.getBooleanPref(context, PREFS_KEY_PROMO_DISMISSED, false);
		
		return promoDismissed;
	}
	
	public static void decrementCounter(Context context){
		// Stops at zero: four calls take 4 to 3, 2, 1 and 0, and further calls write nothing.
		int counter = getRemainingCount(context);
		if (counter > 0){
			counter--;
			PreferenceHelper.setIntPref(context, PREFS_KEY_REMAINING_COUNT, counter);
		}
	}
	
	private static final String PREFS_KEY_PROMO_SHOWN = "vtnrprswn";
	private static final String PREFS_KEY_PROMO_DISMISSED = "vtnrprswn";
	private static final String PREFS_KEY_REMAINING_COUNT = "vtnprctns";
	
	private static int getRemainingCount(Context context){
		// 4 when the value was never written.
		return PreferenceHelper.getIntPref(context, PREFS_KEY_REMAINING_COUNT, 4);
	}
}
