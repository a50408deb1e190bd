/*
 * Provides two shared pools for log work: parallel tasks run on a fixed pool sized to the
 * processor count, and serial tasks run one at a time in the order they were submitted.
 */
package com.zalrevio.plugin.tianyan.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LogExecutor {

    private static final ExecutorService parallelExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    private static final ExecutorService serialExecutor = Executors.newSingleThreadExecutor();


    public static void submitParallelTask(Runnable runnable) {
        parallelExecutor.submit(runnable);
    }

    public static void submitSerialTask(Runnable runnable) {
        serialExecutor.submit(runnable);
    }
}
