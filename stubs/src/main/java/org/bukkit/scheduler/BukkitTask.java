// Stand-in for Bukkit's BukkitTask.
package org.bukkit.scheduler;

/**
 * In Bukkit, BukkitTask is an interface, not a class.
 */
public class BukkitTask {

    final Runnable task;
    final long period;
    long next;
    boolean cancelled;

    BukkitTask(Runnable task, long next, long period) {
        this.task = task;
        this.next = next;
        this.period = period;
    }

    public void cancel() { cancelled = true; }
}
