// Stand-in for the Minecraft server: only the Bukkit API members the plug-ins call.
package org.bukkit.scheduler;

public class BukkitTask {
    final Runnable task;
    final long period;
    long due;
    private boolean cancelled;

    BukkitTask(Runnable task, long due, long period) {
        this.task = task;
        this.due = due;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
