package com.galsaza.utils.mcu.loogwood;

/**
 * The state of a command sent to the speaker's microcontroller, passed on by MenuSlideManager.
 */
public class MCUCommandStatus {
}
