package com.zoho.grpc;

import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The {@code RejectionHandler} class implements the {@code RejectedExecutionHandler} interface
 * to handle tasks that cannot be executed by {@code ThreadPoolExecutor}.
 *
 * <p>This implementation submits the rejected task to a separate single-threaded executor
 * to ensure that it is eventually executed.</p>
 */
public final class RejectionHandler implements RejectedExecutionHandler {

    private static final Logger LOGGER = Logger.getLogger(RejectionHandler.class.getName());
    /**
     * A single-threaded executor that handles rejected tasks. A custom
     * thread factory is used to name the threads for easier debugging.
     */
    private static final ExecutorService REJECTION_EXECUTOR =
            Executors.newSingleThreadExecutor(new DefaultThreadFactory("grpc-rejection-executor"));

    /**
     * Handles the rejected task by submitting it to the {@code REJECTION_EXECUTOR}. If the task
     * takes longer than a specified threshold to execute, a warning is logged.
     *
     * @param r the rejected {@code Runnable} task
     * @param executor the {@code ThreadPoolExecutor} that rejected the task
     */
    @Override
    public final void rejectedExecution(final Runnable r, final ThreadPoolExecutor executor) {
        REJECTION_EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                // A task over 1000 ms is logged because it holds up every rejected task queued
                // behind it.
                long startTime = System.currentTimeMillis();
                r.run();
                final long timeElapsed = System.currentTimeMillis() - startTime;
                if (timeElapsed > 1000) {
                    LOGGER.log(Level.WARNING, "The RPC method took {0} ms to execute in gRPC Rejection Executor.", timeElapsed);
                }
            }
        });
    }
}
