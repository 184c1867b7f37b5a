/*
 * Plays an animated GIF inside an ImageView. The constructor decodes the stream on a background
 * thread, then creates the handler and calls the listener on the main thread; startAnimation does
 * nothing until both steps are done. An AnimationThread steps through the decoded frames. For each
 * one it stores the frame in the shared frame field, posts updateFrame so the main thread draws
 * it, and sleeps for that frame's delay. Start, stop, release and isRunning lock the view to guard
 * animThread.
 */
package com.dorlebex.sdk.api.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.dorlebex.sdk.api.gif.decoder.GifDecoder;
import com.dorlebex.sdk.api.general.util.Logger;

import java.io.InputStream;
import java.util.UUID;

public class GifDecoderView extends ImageView {

	private AnimationThread animThread;
	private boolean paused = false;
	private Handler handler;
	private Runnable updateFrame;
	private Bitmap frame;
    private GifDecoder decoder;
    private Context context;

    public GifDecoderView(Context context, InputStream stream, OnLoadListener listener) {
		super(context);
        this.context = context;
		setBackgroundColor(Color.TRANSPARENT);
		// Decoding runs off the calling thread, so decoder and handler stay null until it
		// finishes.
		new Thread(new StreamLoader(listener, stream)).start();
	}
	
	private void loadDecoder(InputStream stream) {
		decoder = new GifDecoder();
		decoder.read(stream);
	}
	
	private void initHandler() {
		// This runs inside StreamLoader's main-looper post, so the Handler is bound to the main
		// thread, where setImageBitmap must run.
		handler = new Handler();
		updateFrame = new Runnable() {
			@Override
			public void run() {
				// Skips a frame that release has already recycled.
				if (frame != null && !frame.isRecycled()) {
                    setImageBitmap(frame);
                }
            }
		};
	}
	public void startAnimation() {
        synchronized (GifDecoderView.this) {
            // Does nothing until decoding has finished and the handler is set after it.
            if (decoder != null && handler != null) {
                if (animThread != null) {
                    // The old thread only checks its flag between passes, so it finishes its
                    // current pass of frames before stopping.
                    animThread.cancel();
                }

                animThread = new AnimationThread();
                animThread.start();
            }
        }
    }
	
	public void stopAnimation() {
		synchronized (GifDecoderView.this) {
			if (animThread != null) {
				animThread.cancel();
			}
		}
	}
	public void release() {
        synchronized (GifDecoderView.this) {
            Log.d("", "GifDecoderView | clean");

            if (animThread != null) {
                animThread.cancel();
            }

            if (handler != null) {
                handler.removeCallbacks(updateFrame);
            }

            if (frame != null) {
                // Once the bitmap is recycled, the isRecycled check in updateFrame keeps it from
                // being drawn.
                frame.recycle();
            }
        }
    }

    public synchronized boolean isRunning() {
        // False before startAnimation, while animThread is still null.
        if (animThread != null && !animThread.cancelled) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isViewVisible() {
        synchronized (GifDecoderView.this) {
            if(this.getVisibility()== VISIBLE) {
                return true;
            } else {
                return false;
            }

        }
    }

    class AnimationThread extends Thread {
		
		/**
		 * Volatile so the loop sees a cancel made from another thread.
		 */
		private volatile boolean cancelled = false;
		
		public AnimationThread() {
			super(new Runnable() {
				@Override
				public void run() {
					int frameCount = decoder.getFrameCount();
					int repeat = decoder.getLoopCount();
					UUID.randomUUID().toString();
					int i;
					int repetitionCount = 0;

					// A loop count of 0 keeps playing until the thread is cancelled
					do {
						if (!paused) {
							for (i = 0; i < frameCount; i++) {
								frame = decoder.getFrame(i);
								int delay = decoder.getDelay(i);
								// Drawing is handed to the UI thread; this thread only picks the
								// frame and waits out its delay.
								handler.post(updateFrame);
								try {
									Thread.sleep(delay);
								} catch (InterruptedException e) {
									Log.d("", "GifDecoderView | exception " + e.getLocalizedMessage());
									Logger.d(e.getLocalizedMessage());
								}
							}
							
							// With repeat 2, the count goes 1, 2, 3 after each pass, and the check
							// count <= repeat stops playback after three passes, so the GIF plays
							// repeat + 1 times.
							if (repeat != 0) {
							    repetitionCount++;
                            }
						}
						
				    } while (!((AnimationThread) Thread.currentThread()).cancelled && repetitionCount <= repeat);
                }
			});
		}
		public void cancel() {
			cancelled = true;
		}
	}
	
	class StreamLoader implements Runnable {
		
		private InputStream stream;
		private OnLoadListener listener;
		
		public StreamLoader(OnLoadListener listener, InputStream stream) {
			this.listener = listener;
			this.stream = stream;
		}
		
		@Override
		public void run() {
			loadDecoder(stream);

			// Posts to the main looper so initHandler and the listener run on the UI thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					initHandler();
					listener.onDecoded();
				}
        	});
		}
	}
	
	public interface OnLoadListener {
		void onDecoded();
	}

}
