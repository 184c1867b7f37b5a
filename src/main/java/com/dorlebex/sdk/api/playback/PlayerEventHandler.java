/*
 * Bridges EventBus player events to a PlaybackListener for one PlayerSession. Events arrive only
 * between register and unregister, and each of these does nothing if the handler is already in
 * that state. Events for other sessions are ignored, and sessions are compared by identity, not
 * equals.
 */
package com.dorlebex.sdk.api.playback;

import com.dorlebex.sdk.api.general.PlayerEvent;
import com.dorlebex.sdk.api.general.player.PlayerSession;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PlayerEventHandler {

    private PlaybackListener listener;
    private PlayerSession source;


    public interface PlaybackListener {
        void onOpened(boolean success);
        void onClosed(boolean success);
    }


    public PlayerEventHandler(PlaybackListener listener, PlayerSession source) {
        this.listener = listener;
        this.source = source;
    }


    public void register() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }


    public void unregister() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }


    @Subscribe
    public void onHandleEvent(PlayerEvent event) {
        if (event != null) {
            if (event.getSession() == source) {
                if (listener != null) {

                    // Regular open and close events report true, maximized ones report false, and
                    // every other event type is ignored.
                    switch (event.getType()) {
                        case PLAYER_OPEN:
                            listener.onOpened(true);
                            break;
                        case PLAYER_CLOSE:
                            listener.onClosed(true);
                            break;
                        case MAXIMIZED_PLAYER_OPEN:
                            listener.onOpened(false);
                            break;
                        case MAXIMIZED_PLAYER_CLOSE:
                            listener.onClosed(false);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
