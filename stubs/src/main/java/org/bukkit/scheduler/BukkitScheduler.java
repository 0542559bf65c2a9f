// Stand-in for the Minecraft server: only the Bukkit API members the plug-ins call.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** Runs tasks only as the server clock advances by ticks, in due order. */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    /** Runs the task once, on the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0);
    }

    /** Advances the clock by one tick and runs every task due by then. */
    public void tick() {
        currentTick++;
        tasks.removeIf(BukkitTask::isCancelled);
        List<BukkitTask> due = new ArrayList<>(tasks.stream().filter(t -> t.due <= currentTick).toList());
        due.sort(Comparator.comparingLong(t -> t.due));
        for (BukkitTask task : due) {
            if (task.isCancelled()) continue;
            if (task.period > 0) {
                task.due += task.period;
            } else {
                task.cancel();
            }
            task.task.run();
        }
    }
}
