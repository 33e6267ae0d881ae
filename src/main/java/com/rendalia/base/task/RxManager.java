package com.rendalia.base.task;

import com.rendalia.base.util.Logger2;

/**
 * 操纵 {@link a.a.b_2} 的管理类
 */
public class RxManager {
    /**
     * Uses the same scheduler pair as AsyncTask2.execute(); every call logs the runnable.
     */
    public static a.a.b_2 createObservable(Runnable runnable) {
        Logger2.logDebug(RxManager.class.getSimpleName(), "create", runnable);
        return a.a.b_2.a(runnable)
                .b(a.a.g.a_2.b())
                .a(a.a.a.b.a_2.a());
    }
}
