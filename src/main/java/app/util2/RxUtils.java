package app.util2;

import f.a.g_2;

import java.util.concurrent.TimeUnit;

public class RxUtils {

    public static f.a.i.b scheduleOn(long timeSpan, g_2 scheduler, Runnable runnable) {
        f.a.d_2<Runnable> flowable = f.a.d_2.k(runnable)
                .s(f.a.o.a.a());
        // A positive delay goes through i(...) with the given scheduler. Zero or negative uses
        // m(scheduler) instead.
        if (timeSpan > 0) {
            flowable = flowable.i(timeSpan, TimeUnit.MILLISECONDS, scheduler, true);
        } else {
            flowable = flowable.m(scheduler);
        }
        return flowable.p(new f.a.k.c_2<Runnable>() {
            @Override
            public void a(Runnable value) {
                value.run();
            }
        }, new f.a.k.c_2<Throwable>() {
            @Override
            public void a(Throwable value) {
                value.printStackTrace();
            }
        });
    }

    public static f.a.i.b schedule(long timeSpan, Runnable runnable) {
        return scheduleOn(timeSpan, f.a.h.b.a.a(), runnable);
    }

}
