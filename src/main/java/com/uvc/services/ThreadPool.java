package com.uvc.services;

import com.uvc.gui.BackgroundTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.SwingUtilities;

/** The thread pool behind ThreadPoolInterface: daemon workers, Swing updates on the event thread. */
public class ThreadPool implements ThreadPoolInterface {

    private static final Logger LOG = Logger.getLogger(ThreadPool.class.getName());

    private final ExecutorService workers;

    private final ScheduledExecutorService timer;

    public ThreadPool(int size) {
        AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, "worker-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        workers = Executors.newFixedThreadPool(size, factory);
        timer = Executors.newScheduledThreadPool(2, factory);
    }

    @Override
    public void invokeInBackground(BackgroundTask task) {
        workers.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "background task failed", e);
                return;
            }
            SwingUtilities.invokeLater(task::runSwingUpdate);
        });
    }

    @Override
    public void invokeInBackground(Runnable task) {
        workers.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "background task failed", e);
            }
        });
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable task, long delayMillis) {
        return timer.schedule(() -> invokeInBackground(task), delayMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledFuture<?> schedule(BackgroundTask task, long delayMillis) {
        return timer.schedule(() -> {
            task.run();
            SwingUtilities.invokeLater(task::runSwingUpdate);
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledFuture<?> scheduleTimer(Runnable task, long delayMillis, long periodMillis, boolean repeat,
            boolean onWorker) {
        Runnable run = onWorker ? () -> invokeInBackground(task) : task;
        if (!repeat || periodMillis <= 0) {
            return timer.schedule(run, delayMillis, TimeUnit.MILLISECONDS);
        }
        return timer.scheduleAtFixedRate(run, delayMillis, periodMillis, TimeUnit.MILLISECONDS);
    }

    public void shutdown() {
        timer.shutdownNow();
        workers.shutdownNow();
    }
}
