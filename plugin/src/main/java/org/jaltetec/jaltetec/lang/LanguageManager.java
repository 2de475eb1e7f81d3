/*
 * Loads messages.yml from the data folder once, copying the bundled file there first if it is
 * absent. send and broadcast share format, which looks up the key, substitutes placeholder pairs
 * in order and then turns & codes into colours. Edits to the file show only after a new instance
 * loads it.
 */
package org.jaltetec.jaltetec.lang;

import java.io.File;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/** Messages from messages.yml in the data folder, with &amp; colour codes and placeholders. */
public final class LanguageManager {

    private final JavaPlugin plugin;
    private final FileConfiguration messages;

    public LanguageManager(@NotNull JavaPlugin plugin) {
        this.plugin = plugin;
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            // false keeps a file the owner has already edited.
            plugin.saveResource("messages.yml", false);
        }
        this.messages = YamlConfiguration.loadConfiguration(file);
    }

    /** Placeholders come in pairs: placeholder, value, placeholder, value... */
    public void send(@NotNull CommandSender to, @NotNull String key, @NotNull String... placeholders) {
        to.sendMessage(format(key, placeholders));
    }

    public void broadcast(@NotNull String key, @NotNull String... placeholders) {
        String message = format(key, placeholders);
        // Only online players receive the message; the console does not.
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            p.sendMessage(message);
        }
    }

    /** A key missing from the file shows as the key itself. */
    private String format(String key, String... placeholders) {
        String text = messages.getString(key, key);
        // A trailing placeholder without a value is ignored, so ("%player%", "Bob", "%score%")
        // replaces only %player%.
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            // Each pair replaces every literal occurrence of its placeholder, in the order the
            // pairs are given.
            text = text.replace(placeholders[i], placeholders[i + 1]);
        }
        // Colours are translated after substitution, so & codes inside substituted values are
        // turned into colours too.
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
