/* Stand-in for the Bukkit API: only the members this plug-in calls. */
package org.bukkit.command;

public final class PluginCommand extends Command {
    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit also checks plug-in enablement and permission here.
        return executor != null && executor.onCommand(sender, this, label, args);
    }
}
