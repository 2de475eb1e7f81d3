/* Stand-in for the Bukkit API: only the members this plug-in calls. */
package org.bukkit.command;

public abstract class Command {
    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
