/*
 * Process-wide singleton holding one PlayListener and one StateListener. Each setter replaces the
 * stored listener and each getter reads it back, returning null until one is set. The holder class
 * creates the instance lazily on the first getInstance call.
 */
package com.rendalia.base.callback;

public class CallbackManager {

    private PlayListener playListener;
    private StateListener stateListener;

    private static class SingletonHolder {
        private static CallbackManager instance = new CallbackManager();
    }

    private CallbackManager() {
    }

    public static CallbackManager getInstance() {
        return SingletonHolder.instance;
    }

    public StateListener getStateListener() {
        return stateListener;
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public PlayListener getPlayListener() {
        return playListener;
    }

    public void setPlayListener(PlayListener listener) {
        playListener = listener;
    }

    public interface PlayListener {

        void onCancel();

        void onSuccess();
    }

    public interface StateListener {

        void onDeny();

        void onAllow();
    }
}
