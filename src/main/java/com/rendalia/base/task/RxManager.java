package com.rendalia.base.task;

import com.rendalia.base.util.Logger;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 操纵 {@link Completable} 的管理类
 */
public class RxManager {
    /**
     * Uses the same scheduler pair as RxAsyncTask.execute(); every call logs the runnable.
     */
    public static Completable createObservable(Runnable runnable) {
        Logger.logDebug(RxManager.class.getSimpleName(), "create", runnable);
        return Completable.fromRunnable(runnable)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
