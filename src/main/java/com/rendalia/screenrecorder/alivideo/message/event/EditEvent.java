package com.rendalia.screenrecorder.alivideo.message.event;

/**
 * Posted by the time chooser when the user starts (state 0) or ends (state 1) changing the range.
 */
public class EditEvent {
    public int state;
}
