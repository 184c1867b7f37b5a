package com.tallevel.voicechanger.events;

/**
 * Posted on the application's event bus when the install referrer arrives
 */
public class InstallEvent {
}
