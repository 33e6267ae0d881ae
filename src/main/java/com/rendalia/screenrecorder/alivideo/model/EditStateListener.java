package com.rendalia.screenrecorder.alivideo.model;

/**
 * Lets the edit panels pause the editor's playback while the user drags a handle or the seek bar,
 * and resume it afterwards.
 */
public interface EditStateListener {
    void pausePlay();

    void resumePlay();
}
