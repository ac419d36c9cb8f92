// Stand-in for the GReader UHF reader SDK (vendor jar, not served by any registry): runs a task on a pool thread.
package com.gg.reader.api.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtils {
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    public static void run(Runnable task) {
        pool.execute(task);
    }
}
