/*
 * Maps each upstream error to one of two things. While retries remain, it becomes a timer whose
 * single item makes retryWhen resubscribe after the delay. Once the allowance is used up, it
 * becomes that same error, which ends the sequence.
 */
package com.pelsavio.vpn.common;

import com.pelsavio.vpn.utils.Log;

import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.functions.Function;

/**
 * For retryWhen: resubscribes up to maxRetries times, retryDelayMillis apart. After that the last
 * error goes downstream.
 */
public class RetryWithDelay implements Function<Observable<? extends Throwable>, ObservableSource<?>> {
    private static final String TAG = "RetryWithDelay";
    private final int maxRetries;
    private final int retryDelayMillis;
    /**
     * Never reset, so it counts every error this instance has handled, across all sequences that
     * share it.
     */
    private int retryCount = 0;

    public RetryWithDelay(int maxRetries, int retryDelayMillis) {
        this.maxRetries = maxRetries;
        this.retryDelayMillis = retryDelayMillis;
    }

    @Override
    public ObservableSource<?> apply(Observable<? extends Throwable> attempts) {
        return attempts.flatMap(throwable -> {
            // Pre-increment: with maxRetries 2, errors one and two give counts 1 and 2 and each
            // waits; error three gives 3 and is passed on.
            if (++retryCount <= maxRetries) {
                Log.d(TAG, "retry " + retryCount + "/" + maxRetries + " after " + retryDelayMillis
                        + " ms: " + throwable.getMessage());
                return Observable.timer(retryDelayMillis, TimeUnit.MILLISECONDS);
            }
            return Observable.error(throwable);
        });
    }
}
