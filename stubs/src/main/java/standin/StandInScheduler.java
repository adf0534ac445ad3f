// Stand-in server (no registry serves a Minecraft server): the scheduler. Main-thread tasks run in
// tick(); asynchronous tasks start at once on daemon threads. Safe to call from any thread.
package standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Unlike Bukkit, which queues an asynchronous task and starts it on a later tick, this stub hands
 * it to a daemon thread pool at once, so tick() never starts one. Registering a task while the
 * plug-in is disabled throws IllegalStateException here, where Bukkit throws its
 * IllegalPluginAccessException. Main-thread tasks wait at least one tick and run in scheduling
 * order within a tick.
 */
public final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final Object lock = new Object();
    private final List<Task> pending = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Stand-in async task");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;
    private int runningAsync;
    private boolean stopped;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable runnable;
        final long period;
        long nextTick;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, long delay, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.period = period;
            this.nextTick = currentTick + Math.max(1, delay);
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                StringWriter trace = new StringWriter();
                t.printStackTrace(new PrintWriter(trace));
                server.print("[WARNING] Task #" + id + " for " + owner.getDescription().getFullName() + " generated an exception");
                server.print(trace.toString().stripTrailing());
            }
        }

        @Override
        public int getTaskId() { return id; }

        @Override
        public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() { cancelled = true; }
    }

    private static void check(Plugin plugin, Runnable task) {
        if (plugin == null || task == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
    }

    private Task sync(Plugin plugin, Runnable runnable, long delay, long period) {
        check(plugin, runnable);
        synchronized (lock) {
            Task task = new Task(plugin, runnable, delay, period);
            if (stopped) task.cancelled = true;
            else pending.add(task);
            return task;
        }
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) { return sync(plugin, task, delay, -1).id; }

    @Override
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return sync(plugin, task, delay, Math.max(1, period)).id;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return sync(plugin, task, 0, -1); }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        check(plugin, runnable);
        Task task;
        synchronized (lock) {
            task = new Task(plugin, runnable, 0, -1);
            if (stopped) {
                task.cancelled = true;
                return task;
            }
            runningAsync++;
        }
        async.execute(() -> {
            try {
                if (!task.cancelled) task.run();
            } finally {
                synchronized (lock) {
                    runningAsync--;
                    lock.notifyAll();
                }
            }
        });
        return task;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (lock) {
            pending.removeIf(task -> {
                if (task.owner != plugin) return false;
                task.cancelled = true;
                return true;
            });
        }
    }

    /** One server tick: runs the main-thread tasks that are due, in the order they were scheduled. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (lock) {
            currentTick++;
            for (Iterator<Task> it = pending.iterator(); it.hasNext(); ) {
                Task task = it.next();
                if (task.cancelled) {
                    it.remove();
                } else if (task.nextTick <= currentTick) {
                    due.add(task);
                    if (task.period > 0) task.nextTick = currentTick + task.period;
                    else it.remove();
                }
            }
        }
        due.sort(Comparator.comparingInt(task -> task.id));
        for (Task task : due) {
            if (!task.cancelled) task.run();
        }
    }

    /** Waits until no asynchronous task is running; false on timeout. */
    public boolean awaitAsync(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (lock) {
            while (runningAsync > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                lock.wait(left);
            }
            return true;
        }
    }

    void stop() {
        synchronized (lock) {
            stopped = true;
            pending.forEach(task -> task.cancelled = true);
            pending.clear();
        }
        async.shutdown();
    }
}
