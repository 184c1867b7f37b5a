/*
 * Wraps Android TextToSpeech to render text into an audio file and report progress through a
 * SynthesisListener. Calls must come in order: init creates the engine, whose asynchronous onInit
 * checks the locale, sets the language, registers a completion listener and reports an init
 * result. Only after that may synthesize start writing to outputPath. Finish, error or cancel is
 * reported later through notifyFinished. The ready, cancelled and outputPath fields are shared
 * between these calls and the engine callbacks, and after shutdown init must run again.
 * getAvailableLocales lists usable voices by asking the engine on newer versions or by probing
 * every JVM locale otherwise.
 */
package com.tallevel.voicechanger;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TextToWavFile implements TextToSpeech.OnInitListener{
	/**
	 * May be null; every notify method checks before calling it.
	 */
	protected SynthesisListener listener;
	protected TextToSpeech tts;
	/**
	 * Set by onInit whatever the status and cleared by shutdown; most methods return early while
	 * it is false.
	 */
	protected boolean ready;
	/**
	 * Set by cancel and reset by init and synthesize. The completion callbacks and the locale
	 * loops read it.
	 */
	protected boolean cancelled;
	/**
	 * Kept so the completion callbacks can check that the file exists and cancel can delete it.
	 */
	protected String outputPath;
	protected Locale locale;
	
	public static int getMaxInputLength(){
		// Older versions have no query for the limit, so a fixed 4000 is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
			return TextToSpeech.getMaxSpeechInputLength();
		} else {
			return 4000;
		}
	}
	
	/**
	 * The intent asks the engine to install its voice data; the caller has to start it.
	 */
	public static Intent createInstallIntent() {
		Intent installIntent = new Intent();
        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        return installIntent;
	}
	
	/**
	 * The first availability answer decides how specific the result is. LANG_AVAILABLE or
	 * LANG_MISSING_DATA keep only the language, LANG_COUNTRY_AVAILABLE keeps language and country,
	 * and LANG_COUNTRY_VAR_AVAILABLE keeps all three; any other answer yields null. For example,
	 * en_US on an engine with only generic English gives "en".
	 */
	public Locale findSupportedLocale(Locale locale){
		if (tts == null || !ready || locale == null){
			return null;
		}
		
		int availabilityResult = -2;
		try{
			availabilityResult = tts.isLanguageAvailable(locale);
		} catch (Exception e) { 
		}
		
		Locale degradedLocale = null;
		switch (availabilityResult){
		case TextToSpeech.LANG_MISSING_DATA:
		case TextToSpeech.LANG_AVAILABLE:
			degradedLocale = new Locale(locale.getLanguage());
			break;
		case TextToSpeech.LANG_COUNTRY_AVAILABLE:
			degradedLocale = new Locale(locale.getLanguage(),locale.getCountry());
			break;
		case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
			degradedLocale = new Locale(locale.getLanguage(),locale.getCountry(),locale.getVariant());
			break;
		}
		
		if (degradedLocale != null){
			availabilityResult = -2;
			try{
				availabilityResult = tts.isLanguageAvailable(degradedLocale);
			} catch (Exception e) { 
			}
			
			// The narrowed locale is checked a second time and dropped when that check throws or
			// answers -2.
			return availabilityResult == -2 ? null : degradedLocale;
		}
		
		return null;
	}
	
	/**
	 * Cancels the current synthesis.
	 */
	public void cancel(){
		if (AppConfig.debugLogging){
			Log.v("VOICE_CHANGER", "TextToWavFile -> cancel");
		}
		
		// There is nothing to cancel before onInit or after shutdown, and a repeated cancel is
		// ignored.
		if (this.tts == null || !this.ready || this.cancelled) return;
		
		// The flag is set before stop so any completion callback that arrives afterwards reports
		// CANCELLED instead of success or error.
		cancelled = true;
		this.tts.stop();
		
		// The partial file is deleted on its own thread so the caller does not wait on disk.
		// outputPath is read when the thread runs.
		Thread t = new Thread(){
			public void run(){
				if (outputPath != null) (new File(outputPath)).delete();
			}
		};
		
		t.start();
	}
	
	/**
	 * Inform the listener of the init result
	 */
	protected void notifyInitialized(int initResult){
		if (AppConfig.debugLogging){
			Log.v("VOICE_CHANGER", "TextToWavFile -> initialized: " + initResult);
		}
		
		if (listener != null){
			listener.onInitialized(this,initResult);
		}
	}
	
	/**
	 * Initialize the TextToSpeech instance
	 */
	public void init(Context context, Locale locale, SynthesisListener listener){
		if (AppConfig.debugLogging){
			Log.v("VOICE_CHANGER", "TextToWavFile -> init");
		}
		
		// Flags are reset so a reused instance starts clean; ready turns true only in onInit.
		this.cancelled = false;
		this.ready = false;
		this.listener = listener;
		// A null locale falls back to the device default.
		this.locale = locale == null ? Locale.getDefault() : locale;
		
		// The constructor returns at once and the engine calls onInit later, so synthesize must
		// wait for onInitialized.
		tts = new TextToSpeech(context, this);
	}
	
	/**
	 * Synthesize the text into a file
	 */
	@SuppressWarnings("deprecation")
	public void synthesize(String text, String outputPath){
		if (AppConfig.debugLogging){
			Log.v("VOICE_CHANGER", "TextToWavFile -> start");
		}
		
		// Stored even when the engine is not ready.
		this.outputPath = outputPath;
		
		// This stays -1 unless synthesizeToFile runs. Since SUCCESS is 0, an engine that is not
		// ready leads to an immediate onFinished with an error instead of onStarted.
		int initResult = -1;
		if (this.tts != null && this.ready){
			this.cancelled = false;
			
			@SuppressWarnings("unused")
			HashMap<String, String> myHashAlarm;
			File myFile = new File(outputPath);
			// outputPath must have a parent directory. Any old file is deleted first so the
			// completion check on file existence sees only new output.
			myFile.getParentFile().mkdirs();
			myFile.delete();
			
			// Bundle settings
			Bundle bundle = null;
		
			// The id comes from the current time; the completion callbacks ignore it.
			String utteranceId = Long.toString(Calendar.getInstance().getTimeInMillis());
			
			// Lollipop and later use the File and Bundle overload. Older versions take a path and
			// a params map carrying the utteranceId key.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				bundle = new Bundle();
				
				initResult = this.tts.synthesizeToFile(text, bundle, myFile, utteranceId);
				
				if (AppConfig.debugLogging){
					Log.v("VOICE_CHANGER", "TextToWavFile -> synthesizeToFile => " + initResult);
				}
			} else {
				myHashAlarm = new HashMap<String, String>();
				myHashAlarm.put("utteranceId", utteranceId);
				
				initResult = this.tts.synthesizeToFile(text, myHashAlarm, myFile.getAbsolutePath());
				
				if (AppConfig.debugLogging){
					Log.v("VOICE_CHANGER", "TextToWavFile -> synthesizeToFile => " + initResult);
				}
			}
		}
		
		// SUCCESS here only means the request was queued. The file is complete only when a
		// completion callback fires.
		if (initResult == TextToSpeech.SUCCESS){
			this.notifyStarted();
		} else {
			this.notifyFinished(SPEEKING_RESULT_ERROR);
		}
	}
	
	/**
	 * Inform the listener that the synthesis has started
	 */
	protected void notifyStarted(){
		if (AppConfig.debugLogging){
			Log.v("VOICE_CHANGER", "TextToWavFile -> started");
		}
		
		if (listener != null){
			listener.onStarted(this);
		}
	}
	
	/**
	 * Inform the listener that the synthesis has finished
	 */
	protected void notifyFinished(int result){
		if (AppConfig.debugLogging){
			Log.v("VOICE_CHANGER", "TextToWavFile -> finished: " + result);
		}
		
		if (listener != null){
			listener.onFinished(this,result);
		}
	}
	
	/**
	 * Shutdown the TextToSpeech instance
	 */
	public void shutdown(){
		if (AppConfig.debugLogging){
			Log.v("VOICE_CHANGER", "TextToWavFile -> shutdown");
		}
		
		// ready is cleared first so methods that check it return early once the engine is gone.
		ready = false;
		if (tts != null){
			tts.shutdown();
			tts = null;
		}
	}
	
	/**
	 * Get list of available locales
	 */
	public List<Locale> getAvailableLocales(){
		List<Locale> localeList = new ArrayList<Locale>();
		
		// Returns an empty list before init, after shutdown, or once cancelled.
		if (this.tts == null || !this.ready || cancelled) return localeList;
		
		// Lollipop and later ask the engine directly and sort by display name. If that query
		// throws or returns null, the code falls through to probing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Set<Locale> availableLocalesSet = null;
			
			try{
				availableLocalesSet = this.tts.getAvailableLanguages();
			} catch (Exception e) { 
			}
			
			if (availableLocalesSet != null){
				localeList.addAll(availableLocalesSet);
				
				Collections.sort(localeList, new Comparator<Object>() { 
					public int compareLocales(Locale arg1, Locale arg2) {
						return arg1.getDisplayName().compareTo(arg2.getDisplayName());
					}
		           
					@Override
					public int compare(Object arg1, Object arg2) {
						return compareLocales((Locale) arg1, (Locale) arg2);
					}
				});
				
				return localeList;
			}
		}
		
		// Each JVM locale is probed through findSupportedLocale. cancelled is checked on every
		// pass so a cancel returns the partial list.
		for(Locale locale : Locale.getAvailableLocales()){
			if (cancelled) return localeList;
			
			if (AppConfig.debugLogging){
				Log.v("VOICE_CHANGER", "TextToWavFile -> checking support for " + locale.getDisplayName());
			}
			
			Locale degradedLocale = findSupportedLocale(locale);
			if (degradedLocale != null) localeList.add(degradedLocale);
		}
		
		// Sorts by display language, then, within one language, the more specific locale first.
		// For arg1 en_US and arg2 en the sum is -1 + 0 + 0 + 0 = -1, so en_US comes before en. Two
		// locales that both have a country tie at 0, and the stable sort keeps their order.
		Collections.sort(localeList, new Comparator<Object>() { 
			public int compareLocales(Locale arg1, Locale arg2) {
				//Sort by language name
				int result = arg1.getDisplayLanguage().compareTo(arg2.getDisplayLanguage());
				
				//Same language, sort by completeness
				if (result == 0){
					result = 0 
							+ ((arg1.getCountry() != null && arg1.getCountry().length() > 0) ? -1 : 0)
							+ ((arg1.getVariant() != null && arg1.getVariant().length() > 0) ? -1 : 0)
							+ ((arg2.getCountry() != null && arg2.getCountry().length() > 0) ? 1 : 0)
							+ ((arg2.getVariant() != null && arg2.getVariant().length() > 0) ? 1 : 0); 
				}
				
				return result;
			}
	           
			@Override
			public int compare(Object arg1, Object arg2) {
				return compareLocales((Locale) arg1, (Locale) arg2);
			}
		});
		
		//Remove duplicates and less specific locales of the same language
		for (int i = localeList.size() - 1; i > 0; i--){
			if (cancelled) return localeList;
			
			Locale locale1 = localeList.get(i);
			Locale locale2 = localeList.get(i - 1);
			
			if (locale2.getDisplayName().equals(locale1.getDisplayName())){
				localeList.remove(i);
			} else if (locale2.getLanguage().equals(locale1.getLanguage())){
				boolean c1HasCountry = locale1.getCountry() != null && locale1.getCountry().length() > 0;
				boolean c1HasVariant = locale1.getVariant() != null && locale1.getVariant().length() > 0;
				boolean c2HasCountry = locale2.getCountry() != null && locale2.getCountry().length() > 0;
				boolean c2HasVariant = locale2.getVariant() != null && locale2.getVariant().length() > 0;
				
				if ((c2HasCountry && !c1HasCountry) || (c2HasVariant && !c1HasVariant)){
					localeList.remove(i);
				}
			}
		}
		
		return localeList;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onInit(int status) {
		if (AppConfig.debugLogging){
			Log.v("VOICE_CHANGER", "TextToWavFile -> onInit");
		}
		
		// Set whatever the status; the result passed to notifyInitialized is what carries success
		// or failure.
		ready = true;
		
		int result = SPEEKING_INIT_RESULT_READY;
		
		// Checked first, so a cancelled instance reports CANCELLED even when the engine started.
		if (cancelled) {
			result = SPEEKING_INIT_RESULT_CANCELLED;
		} else if (status != TextToSpeech.SUCCESS) {
			result = SPEEKING_INIT_RESULT_ERROR;
		}
		
		if (result == SPEEKING_INIT_RESULT_READY){
			// Kept if the check throws, so an exception counts as not supported.
			int availability = TextToSpeech.LANG_NOT_SUPPORTED;
			try{
				availability = tts.isLanguageAvailable(locale);
			} catch (Exception e){
			}
			
			switch (availability) {
		    	case TextToSpeech.LANG_MISSING_DATA:
		    		if (AppConfig.debugLogging){
		    			Log.v("VOICE_CHANGER", "TextToWavFile -> Language " + locale.getDisplayName() + " not installed");
		    		}
		    		
		    		result = SPEEKING_INIT_RESULT_MISSING_DATA;
		            break;
		        case TextToSpeech.LANG_NOT_SUPPORTED:
		        	if (AppConfig.debugLogging){
		        		Log.v("VOICE_CHANGER", "TextToWavFile -> Language " + locale.getDisplayName() + " not supported");
		        	}
		        	
		        	result = SPEEKING_INIT_RESULT_NOT_SUPPORTED;
		        	break;
		        case TextToSpeech.LANG_AVAILABLE:
		        case TextToSpeech.LANG_COUNTRY_AVAILABLE:
		        case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
		        	if (AppConfig.debugLogging){
		        		Log.v("VOICE_CHANGER", "TextToWavFile -> Language " + locale.getDisplayName() + " available");
		        	}
		            // The language is set only when it is available at some level. Missing data
		            // and unsupported report their own result and skip listener registration.
		            tts.setLanguage(locale);
		            break;
			}
		}
		
		if (result == SPEEKING_INIT_RESULT_READY){
			//Set utterance completed listener
			boolean listenerAdded;
			// Both newer branches register the same progress listener. Before
			// ICE_CREAM_SANDWICH_MR1 only the completion listener exists, and it has no error
			// callback.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
					listenerAdded = tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
						@Override
						public void onStart(String utteranceId) { }
						
						@Override
						public void onDone(String utteranceId) { 
							if (AppConfig.debugLogging){
								Log.v("VOICE_CHANGER", "TextToWavFile -> onDone");
							}
							
							// onDone carries no result, so success is judged by the output file
							// existing, and cancellation takes priority over that check.
							if (cancelled) {
								notifyFinished(SPEEKING_RESULT_CANCELLED);
							} else if (outputPath != null && (new File(outputPath)).exists()){
								notifyFinished(SPEEKING_RESULT_SUCCESS);
							} else {
								notifyFinished(SPEEKING_RESULT_ERROR);
							}
						}
						
						@Override
						public void onError(String utteranceId) {
							if (AppConfig.debugLogging){
								Log.v("VOICE_CHANGER", "TextToWavFile -> onError");
							}
							
							if (cancelled) {
								notifyFinished(SPEEKING_RESULT_CANCELLED);
							} else {
								notifyFinished(SPEEKING_RESULT_ERROR);
							}
						}
					}) == TextToSpeech.SUCCESS;
				} else {
					listenerAdded = tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
						@Override
						public void onStart(String utteranceId) { }
						
						@Override
						public void onDone(String utteranceId) { 
							if (AppConfig.debugLogging){
								Log.v("VOICE_CHANGER", "TextToWavFile -> onDone");
							}
							
							if (cancelled) {
								notifyFinished(SPEEKING_RESULT_CANCELLED);
							} else if (outputPath != null && (new File(outputPath)).exists()){
								notifyFinished(SPEEKING_RESULT_SUCCESS);
							} else {
								notifyFinished(SPEEKING_RESULT_ERROR);
							}
						}
						
						@Override
						public void onError(String utteranceId) {
							if (AppConfig.debugLogging){
								Log.v("VOICE_CHANGER", "TextToWavFile -> onError");
							}
							
							if (cancelled) {
								notifyFinished(SPEEKING_RESULT_CANCELLED);
							} else {
								notifyFinished(SPEEKING_RESULT_ERROR);
							}
						}
					}) == TextToSpeech.SUCCESS;
				}
			} else{
				listenerAdded = tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
					@Override
					public void onUtteranceCompleted(String utteranceId) {
						if (AppConfig.debugLogging){
							Log.v("VOICE_CHANGER", "TextToWavFile -> OnUtteranceCompleted");
						}
						
						if (cancelled) {
							notifyFinished(SPEEKING_RESULT_CANCELLED);
						} else if (outputPath != null && (new File(outputPath)).exists()){
							notifyFinished(SPEEKING_RESULT_SUCCESS);
						} else {
							notifyFinished(SPEEKING_RESULT_ERROR);
						}
					}
				}) == TextToSpeech.SUCCESS;
			}
			
			// Without a registered listener no finish would ever be reported, so the init result
			// becomes an error.
			if (!listenerAdded){
				result = SPEEKING_INIT_RESULT_ERROR;
			}
		}
		
		// Each onInit reports exactly one init result.
		notifyInitialized(result);
	}
	
	
	/**
	 * Result codes passed to onInitialized.
	 */
	public static final int SPEEKING_INIT_RESULT_READY = 0;
	public static final int SPEEKING_INIT_RESULT_ERROR = 1;
	public static final int SPEEKING_INIT_RESULT_CANCELLED = 2;
	public static final int SPEEKING_INIT_RESULT_MISSING_DATA = 3;
	public static final int SPEEKING_INIT_RESULT_NOT_SUPPORTED = 4;
	
	/**
	 * Result codes passed to onFinished. SUCCESS also requires the output file to exist.
	 */
	public static final int SPEEKING_RESULT_SUCCESS = 0;
	public static final int SPEEKING_RESULT_ERROR = 1;
	public static final int SPEEKING_RESULT_CANCELLED = 2;
	
	
	/**
	 * Each callback receives the instance, so one listener can serve several instances.
	 */
	public interface SynthesisListener{
		void onInitialized(TextToWavFile instance, int result);
		void onStarted(TextToWavFile instance);
		void onFinished(TextToWavFile instance, int result);
	}
}
