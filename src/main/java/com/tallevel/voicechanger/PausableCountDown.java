package com.tallevel.voicechanger;

import android.os.CountDownTimer;

/**
 * CountDownTimer cannot be paused, so pausing cancels it and resuming builds a new timer from the
 * last remaining time.
 */
public abstract class PausableCountDown {

    private long remainingMillis;
    private long intervalMillis;
    private CountDownTimer timer;
    private boolean paused;

    public PausableCountDown(long millisInFuture, long countDownInterval) {
        createTimer(millisInFuture, countDownInterval);
    }

    /**
     * Create timer
     */
    private void createTimer(long millisInFuture, long countDownInterval) {
        remainingMillis = millisInFuture;
        intervalMillis = countDownInterval;
        paused = false;
        timer = new CountDownTimer(millisInFuture, countDownInterval) {
            public void onTick(long millisUntilFinished) {
                // Remaining time updates only on ticks, so a resume may replay up to one interval.
                remainingMillis = millisUntilFinished;
                PausableCountDown.this.onTick(millisUntilFinished);
            }

            public void onFinish() {
                PausableCountDown.this.onFinish();
            }
        };
    }

    /**
     * Start timer
     */
    public void start() {
        timer.start();
        // start restarts from the timer's original duration, not from the paused point.
        paused = false;
    }

    /**
     * callback fired on regular interval
     * @param millisUntilFinished The amount of time until finished.
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();

    /** Cancel timer */
    public void stop() {
        timer.cancel();
        paused = false;
    }

    /** Pause timer */
    public void pause() {
        timer.cancel();
        paused = true;
    }

    /** Resume timer */
    public void resume() {
        // Does nothing unless paused; after stop the timer cannot be resumed.
        if (paused) {
            createTimer(remainingMillis, intervalMillis);
            timer.start();
            paused = false;
        }
    }

    /**
     * Timer is paused
     */
    public boolean isPaused() {
        return paused;
    }
}
