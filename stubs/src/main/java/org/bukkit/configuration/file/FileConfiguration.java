/* Stand-in for the Bukkit API: only the members this plug-in calls. */
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration implements ConfigurationSection {
}
