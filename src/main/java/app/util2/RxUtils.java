/*
 * Runs a Runnable on a given scheduler, after a delay in milliseconds when one is given, by
 * emitting it through a one-item Flowable; schedule uses the Android main thread. Disposing the
 * returned Disposable before the item is delivered stops the run. An exception thrown by the
 * runnable goes to the error consumer and is printed.
 */
package app.util2;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class RxUtils {

    public static Disposable scheduleOn(long timeSpan, Scheduler scheduler, Runnable runnable) {
        Flowable<Runnable> flowable = Flowable.just(runnable)
                .subscribeOn(Schedulers.io());
        // A positive delay goes through delay(...) with the given scheduler. Zero or negative uses
        // observeOn(scheduler) instead.
        if (timeSpan > 0) {
            // delayError is true, so an error signal is delayed by the same span rather than
            // delivered early.
            flowable = flowable.delay(timeSpan, TimeUnit.MILLISECONDS, scheduler, true);
        } else {
            flowable = flowable.observeOn(scheduler);
        }
        return flowable.subscribe(new Consumer<Runnable>() {
            @Override
            public void accept(Runnable value) {
                value.run();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable value) {
                value.printStackTrace();
            }
        });
    }

    public static Disposable schedule(long timeSpan, Runnable runnable) {
        return scheduleOn(timeSpan, AndroidSchedulers.mainThread(), runnable);
    }

}
