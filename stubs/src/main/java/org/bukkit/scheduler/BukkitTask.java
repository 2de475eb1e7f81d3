/* Stand-in for the Bukkit API: only the members this plug-in calls. */
package org.bukkit.scheduler;

public interface BukkitTask {
}
