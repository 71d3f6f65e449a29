// Stand-in for the server API: a task that schedules and cancels itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    /**
     * Scheduling twice just replaces the stored task here, while Bukkit throws
     * IllegalStateException.
     */
    public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) {
        task = Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period);
        return task;
    }

    /**
     * Before scheduling this throws NullPointerException here, while Bukkit throws
     * IllegalStateException.
     */
    public void cancel() {
        task.cancel();
    }

    public boolean isCancelled() {
        return task != null && task.isCancelled();
    }
}
