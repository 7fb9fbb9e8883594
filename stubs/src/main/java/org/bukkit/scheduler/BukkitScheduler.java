// Stand-in for the host's API (Bukkit): tasks for the next server tick, and timers on their own thread (a tick is 50 ms).
package org.bukkit.scheduler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    private final Queue<Runnable> nextTick = new ConcurrentLinkedQueue<>();
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Server scheduler");
        t.setDaemon(true);
        return t;
    });

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        AtomicBoolean cancelled = new AtomicBoolean();
        nextTick.add(() -> {
            if (!cancelled.get()) task.run();
        });
        return () -> cancelled.set(true);
    }

    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delayTicks, long periodTicks) {
        ScheduledFuture<?> future = timers.scheduleAtFixedRate(() -> {
            try {
                task.run();
            } catch (RuntimeException ex) {
                Bukkit.print("[SEVERE] Task of " + plugin.getName() + " failed: " + ex);
            }
        }, delayTicks * 50, periodTicks * 50, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    /** Host side: one server tick runs the tasks queued before it. */
    public void tick() {
        for (int n = nextTick.size(); n > 0; n--) {
            Runnable task = nextTick.poll();
            if (task != null) task.run();
        }
    }

    /** Host side: stops the timers. */
    public void shutdown() {
        timers.shutdownNow();
    }
}
