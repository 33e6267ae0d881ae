package com.rendalia.screenrecorder.alivideo.message.event;

/**
 * Posted by the merge page when a clip is deleted: its index in the clip list, and how many clips
 * are left.
 */
public class MediaRemovedEvent {
    public int position;
    public int remaining;
}
