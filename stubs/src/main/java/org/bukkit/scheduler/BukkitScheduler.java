package org.bukkit.scheduler;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

// Stand-in for Paper's scheduler: tasks run as the stand-in server ticks.
public class BukkitScheduler {

    private final Map<Runnable, long[]> tasks = new LinkedHashMap<>(); // each task's next tick and period (0: once)
    private long currentTick;

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        runTaskTimerAsynchronously(plugin, task, delay, 0);
    }

    /**
     * Runs in the thread that calls tick, not asynchronously as in Paper; scheduling the same
     * Runnable again replaces its entry.
     */
    public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.put(task, new long[] {currentTick + delay, period});
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            currentTick++;
            new LinkedHashMap<>(tasks).forEach((task, times) -> {
                if (times[0] != currentTick) return;
                if (times[1] == 0) tasks.remove(task);
                times[0] += times[1];
                task.run();
            });
        }
    }
}
