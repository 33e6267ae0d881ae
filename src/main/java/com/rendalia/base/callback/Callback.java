/*
 * Generic callback that delivers either a typed result or an untyped error object.
 */
package com.rendalia.base.callback;

/**
 * 回调接口
 */
public interface Callback<T> {

    void onResult(T result);

    void onError(Object errObj);

}
