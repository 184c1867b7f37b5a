/*
 * Holds the playback state of one named track: a label, an active flag, position and progress
 * values, and a ready flag, starting inactive, at zero and not ready.
 */
package com.tallevel.voicechanger;

/**
 * Track item
 */
public class TrackItem {
    protected String name;
    protected String label;
    protected boolean active;
    protected int position;
    protected int progress;
    protected boolean ready;

    public TrackItem(String name, String label) {
        this.name = name;
        this.label = label;
        this.active = false;
        this.position = 0;
        this.progress = 0;
        this.ready = false;
    }

    public String getName() {
        return name;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public String getLabel() {
        return label;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isActive() {
        return active;
    }

    public void resetProgress() {
        this.progress = 0;
    }

    public int getProgress() {
        return progress;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Starting always rewinds: position and progress go back to 0 each time the track becomes
     * active.
     */
    public void start() {
        this.active = true;
        this.setPosition(0);
        this.resetProgress();
    }

    /**
     * Stopping only clears active; position, progress and ready keep their last values.
     */
    public void stop() {
        this.active = false;
    }

    public boolean isReady() {
        return ready;
    }
}
