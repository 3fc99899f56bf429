// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/** Nothing runs until the host ticks; each tick runs what falls due, by due tick, then in the order scheduled. */
public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long now;

    private static final class Task implements BukkitTask {
        final Runnable run;
        final long period;
        long due;
        boolean cancelled;

        Task(Runnable run, long due, long period) {
            this.run = run;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() { cancelled = true; }
    }

    public BukkitTask runTask(Plugin plugin, Runnable r) {
        return runTaskTimer(plugin, r, 1, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable r, long delay) {
        return runTaskTimer(plugin, r, delay, 0);
    }

    /** A period of 0 or less runs the task once. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable r, long delay, long period) {
        Task t = new Task(r, now + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    public long currentTick() { return now; }

    /** Host: advances one tick. */
    public void tick() {
        now++;
        List<Task> due = new ArrayList<>();
        for (Task t : tasks) if (t.due <= now) due.add(t);
        due.sort(Comparator.comparingLong(t -> t.due));
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) t.due = now + t.period;
            else t.cancelled = true;
            try {
                t.run.run();
            } catch (RuntimeException ex) {
                Logger.getLogger("Scheduler").log(Level.WARNING, "Task threw", ex);
            }
        }
        tasks.removeIf(t -> t.cancelled);
    }

    /** Host: drops every task, as a plugin's tasks go when it is disabled. */
    public void cancelTasks() {
        for (Task t : tasks) t.cancel();
        tasks.clear();
    }
}
