package com.rendalia.base.task;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import com.rendalia.base.util.Logger;

/**
 * @param <Params>   输入参数，调用execute()传入的参数类型
 * @param <Progress> 中间结果参数，onProgressUpdate(Progress...)接收的参数类型
 * @param <Result>   最终处理结果参数，doInBackground(...)返回的参数类型及onPostExecute(Result)传入的
 *                   返回值参数类型
 */
public abstract class RxAsyncTask<Params, Progress, Result> {

    private BackpressureStrategy backpressureStrategy = BackpressureStrategy.BUFFER;
    private FlowableEmitter<Progress[]> emitter;
    /**
     * Kept in a field because completeAction takes no argument and reads the result from here.
     */
    private Result result;
    private Params[] params;
    private Disposable subscription;

    private FlowableOnSubscribe<Progress[]> source = new FlowableOnSubscribe<Progress[]>() {
        @Override
        public void subscribe(FlowableEmitter<Progress[]> emitter) {
            RxAsyncTask.this.emitter = emitter;
            // 调用AsyncTask的后台执行方法
            try {
                // params is read when the source runs, so executeOn must store it before
                // subscribing.
                result = RxAsyncTask.this.doInBackground(params);
                // Exactly one of onComplete() or onError(e) is called per run. Only Exception is caught; an
                // Error from doInBackground is not passed to onError(e).
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }
        }
    };

    private Consumer<Progress[]> progressConsumer = new Consumer<Progress[]>() {
        @Override
        public void accept(Progress[] values) {
            // 调用AsyncTask的onProgressUpdate()传递参数
            RxAsyncTask.this.onProgressUpdate(values);
        }
    };

    private Consumer<Throwable> errorConsumer = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) {
            // 调用AsyncTask的onError()传递参数
            Logger.logError("RxTask onError", throwable);
            // The error is logged before the subclass hook runs.
            RxAsyncTask.this.onError(throwable);
        }
    };

    private Action completeAction = new Action() {
        @Override
        public void run() {
            // 调用AsyncTask的onPostExecute()传递参数
            RxAsyncTask.this.onPostExecute(result);
        }
    };

    /**
     * 该方法用于执行后台任务，用于在子线程中运行
     * 不要在方法内部直接更新UI，因为是在子线程中运行
     *
     * @param params 参数列表
     * @return 返回结果
     */
    protected abstract Result doInBackground(@SuppressWarnings("unchecked") Params... params);

    /**
     * 在执行{@link #doInBackground(Object[])}之前被调用，在调用线程中运行
     */
    protected void onPreExecute() {
    }

    /**
     * 在{@link #doInBackground(Object[])}完成后，被调用，在主线程中运行
     *
     * @param result 后台返回的参数
     */
    protected void onPostExecute(Result result) {
    }

    protected void onError(Throwable throwable) {
    }

    /**
     * 更新中间结果，在主线程中运行
     *
     * @param values 中间存储结果
     */
    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * 公开方法，调用者需要开启后台执行，需要输入上面讲到的 Params 即参数
     *
     * @param params 执行参数
     * @return 当前类的对象，可以做一些其他操作
     */
    @SafeVarargs
    public final RxAsyncTask execute(Params... params) {
        // The default scheduler is the same one RxManager uses.
        return executeOn(Schedulers.io(), params);
    }

    /**
     * 公开方法，调用者需要开启后台执行，需要输入上面讲到的 Params 即参数，且需要输入Scheduler
     *
     * @param scheduler Rx线程池
     * @param params    执行参数
     * @return 当前类的对象，可以做一些其他操作
     */
    @SafeVarargs
    public final RxAsyncTask executeOn(Scheduler scheduler, Params... params) {
        // Re-executing first calls dispose() on the previous subscription, the same call cancel() makes,
        // before a new run starts.
        if (subscription != null) {
            subscription.dispose();
        }
        this.params = params;
        // onPreExecute runs synchronously on the caller's thread, before any work is scheduled,
        // and again on every execute.
        this.onPreExecute();
        subscription = Flowable.create(source, backpressureStrategy)
                .subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(progressConsumer, errorConsumer, completeAction);
        return this;
    }

    /**
     * Does nothing before the first execute. A cancelled task can be started again with execute.
     */
    public void cancel() {
        if (subscription != null) {
            subscription.dispose();
        }
    }
}
