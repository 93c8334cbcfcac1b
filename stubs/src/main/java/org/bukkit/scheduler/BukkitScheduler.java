// Stand-in for Bukkit's scheduler: tasks in ticks, run by whoever calls tick (the server, or a test).
// "Async" tasks run on that same thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long now;

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) { return runTaskLater(plugin, task, 0); }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return runTaskTimerAsynchronously(plugin, task, delay, 0);
    }

    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask t = new BukkitTask(task, now + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            now++;
            for (BukkitTask t : new ArrayList<>(tasks)) {
                if (t.cancelled || t.next > now) continue;
                if (t.period > 0) t.next += t.period; else t.cancelled = true;
                t.task.run();
            }
            tasks.removeIf(t -> t.cancelled);
        }
    }
}
