// Stand-in for the Paper server API, not the real one: only what SeasonFlow and the stand-in console call.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs repeating tasks; delays and periods are in ticks of 1/20 second. */
public interface BukkitScheduler {

    /** Repeats the task on the server thread. */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    /** Repeats the task on a thread other than the server thread. */
    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
}
