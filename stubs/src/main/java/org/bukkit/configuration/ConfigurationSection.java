/* Stand-in for the Bukkit API: only the members this plug-in calls. */
package org.bukkit.configuration;

import java.util.Set;

/** Paths are keys joined by dots, such as "database.type". */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    String getString(String path, String def);

    int getInt(String path, int def);

    boolean getBoolean(String path, boolean def);

    ConfigurationSection getConfigurationSection(String path);
}
