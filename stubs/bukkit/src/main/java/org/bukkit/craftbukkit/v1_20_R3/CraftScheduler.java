// Stand-in server: sync tasks run on the main thread at their tick, async tasks on a thread pool.
package org.bukkit.craftbukkit.v1_20_R3;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class CraftScheduler implements BukkitScheduler {
    private final CraftServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger threads = new AtomicInteger();
    private final List<CraftTask> syncTasks = new CopyOnWriteArrayList<>();
    private final List<CraftTask> asyncTasks = new CopyOnWriteArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Craft Scheduler Thread - " + threads.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    CraftScheduler(CraftServer server) {
        this.server = server;
    }

    private final class CraftTask implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin plugin;
        private final Runnable task;
        /** 0 for a task that runs once. */
        private final long period;
        private volatile long nextRun;
        private volatile boolean cancelled;

        CraftTask(Plugin plugin, Runnable task, long nextRun, long period) {
            this.plugin = plugin;
            this.task = task;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            cancelled = true;
            syncTasks.remove(this);
        }

        void runLogged() {
            try {
                task.run();
            } catch (Throwable e) {
                server.getLogger().log(Level.WARNING, "Plugin " + plugin.getDescription().getFullName()
                        + " generated an exception while executing task " + id, e);
            }
        }
    }

    private static void check(Plugin plugin, Runnable task) {
        if (plugin == null || task == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here, not IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
    }

    private CraftTask sync(Plugin plugin, Runnable task, long delay, long period) {
        check(plugin, task);
        CraftTask scheduled = new CraftTask(plugin, task, currentTick + Math.max(1, delay), period);
        syncTasks.add(scheduled);
        return scheduled;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return sync(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Here a negative period still makes the task repeat every tick. Bukkit runs a task whose
        // period is below zero only once.
        return sync(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        return sync(plugin, task, delay, 0).getTaskId();
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        check(plugin, task);
        CraftTask scheduled = new CraftTask(plugin, task, 0, 0);
        asyncTasks.add(scheduled);
        try {
            // The task goes to the pool at once. Bukkit starts an async task at the next tick of
            // the main thread.
            pool.execute(() -> {
                try {
                    if (!scheduled.cancelled) {
                        scheduled.runLogged();
                    }
                } finally {
                    asyncTasks.remove(scheduled);
                }
            });
        } catch (RejectedExecutionException e) {
            asyncTasks.remove(scheduled);
            throw new IllegalStateException("The scheduler has shut down", e);
        }
        return scheduled;
    }

    /** Main thread: runs the sync tasks due at this tick, in the order they were scheduled. */
    void tick(long tick) {
        currentTick = tick;
        for (CraftTask task : syncTasks) {
            if (task.cancelled || task.nextRun > tick) {
                continue;
            }
            if (task.period == 0) {
                syncTasks.remove(task);
            } else {
                task.nextRun = tick + task.period;
            }
            task.runLogged();
        }
    }

    /** No async task queued or running and no one-off sync task waiting. */
    boolean isIdle() {
        return asyncTasks.isEmpty() && syncTasks.stream().noneMatch(task -> task.period == 0);
    }

    void cancelTasks(Plugin plugin) {
        for (CraftTask task : syncTasks) {
            if (task.plugin == plugin) {
                task.cancel();
            }
        }
        for (CraftTask task : asyncTasks) {
            if (task.plugin == plugin) {
                task.cancelled = true;
            }
        }
    }

    void shutdown() {
        pool.shutdown();
        try {
            if (!pool.awaitTermination(5, TimeUnit.SECONDS)) {
                pool.shutdownNow();
            }
        } catch (InterruptedException e) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
