/*
 * Answers /jaltetec by dispatching on the first argument, lower-cased. For a name that
 * loadedOnline finds among online players with a loaded score, the ScoreService cache is read or
 * changed, and changes are saved at once. For any other name, a DatabaseManager future is used,
 * and its reply, success or error, is sent through scores.runSync. Database errors show only the
 * name of the operation that failed, never the exception text.
 */
package org.jaltetec.jaltetec.command;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jaltetec.jaltetec.lang.LanguageManager;
import org.jaltetec.jaltetec.service.ScoreService;
import org.jaltetec.jaltetec.storage.DatabaseManager;
import org.jaltetec.jaltetec.storage.DatabaseManager.AdjustMode;
import org.jaltetec.jaltetec.storage.ScoreEntry;

/**
 * /jaltetec [score &lt;player&gt; | top [n] | set|add|take &lt;player&gt; &lt;amount&gt;]. Loaded online players
 * are read and changed in the cache; anyone else in the database.
 */
public final class ScoreCommand implements CommandExecutor {

    /**
     * Only set, add and take check this permission; score and top need none.
     */
    private static final String ADMIN = "jaltetec.admin";

    private final JavaPlugin plugin;
    private final ScoreService scores;
    private final DatabaseManager db;
    private final LanguageManager lang;

    public ScoreCommand(@NotNull JavaPlugin plugin, @NotNull ScoreService scores, @NotNull DatabaseManager db,
            @NotNull LanguageManager lang) {
        this.plugin = plugin;
        this.scores = scores;
        this.db = db;
        this.lang = lang;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        // No arguments becomes the empty subcommand, and Locale.ROOT keeps subcommand matching the
        // same whatever the server's default locale is.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            // A bare /jaltetec shows the sender's own score, but the console has no score of its
            // own, so it gets the usage text.
            case "" -> {
                if (sender instanceof Player) {
                    showScore(sender, sender.getName());
                } else {
                    lang.send(sender, "usage");
                }
            }
            case "score" -> {
                if (args.length < 2) {
                    lang.send(sender, "usage");
                } else {
                    showScore(sender, args[1]);
                }
            }
            case "top" -> top(sender, args);
            // Upper-casing turns the three names into the AdjustMode constants SET, ADD and TAKE,
            // and valueOf cannot fail because only these three strings reach it.
            case "set", "add", "take" -> adjust(sender, AdjustMode.valueOf(sub.toUpperCase(Locale.ROOT)), args);
            default -> lang.send(sender, "usage");
        }
        // This is true even on misuse, because the plug-in sends its own usage message; false
        // would make Bukkit print the plugin.yml usage as well.
        return true;
    }

    private void showScore(CommandSender sender, String name) {
        // The cache wins for a loaded player, because their newest points may not have reached the
        // database before the next periodic save.
        Player online = loadedOnline(name);
        if (online != null) {
            sendScore(sender, online.getName(), scores.get(online.getUniqueId()));
            return;
        }
        // whenComplete sees both a result and a failure, and every reply, including the error one,
        // is handed to scores.runSync rather than sent from the future's thread.
        db.findByName(name).whenComplete((entry, error) -> scores.runSync(() -> {
            if (error != null) {
                lang.send(sender, "db_error", "%error%", "lookup");
            } else if (entry == null) {
                // A null entry means no stored row matched the name.
                lang.send(sender, "not_found", "%player%", name);
            } else {
                // The reply uses the name as stored, not as typed.
                sendScore(sender, entry.name(), entry.score());
            }
        }));
    }

    private void sendScore(CommandSender sender, String name, int score) {
        lang.send(sender, "score", "%player%", name, "%score%", String.valueOf(score));
    }

    /**
     * Without a count, the reply is the leaderboard cached by the periodic refresh, which can lag
     * behind recent changes; with a count, the database is queried again.
     */
    private void top(CommandSender sender, String[] args) {
        if (args.length < 2) {
            showTop(sender, scores.cachedLeaderboard());
            return;
        }
        Integer limit = parse(args[1]);
        // SQLite reads a negative LIMIT as no limit at all.
        if (limit == null || limit < 1) {
            lang.send(sender, "usage");
            return;
        }
        // The count decides how many rows are asked for; for example, top 5 asks for five rows,
        // even when leaderboard.size is smaller.
        scores.topAsync(limit, list -> showTop(sender, list));
    }

    private void showTop(CommandSender sender, List<ScoreEntry> rows) {
        // The header counts the rows actually returned, so top 5 with two stored players says Top
        // 2.
        lang.send(sender, "top_header", "%count%", String.valueOf(rows.size()));
        for (int i = 0; i < rows.size(); i++) {
            // Ranks are list positions counted from 1, so the order comes from the list as given.
            lang.send(sender, "top_line", "%rank%", String.valueOf(i + 1),
                    "%player%", rows.get(i).name(), "%score%", String.valueOf(rows.get(i).score()));
        }
    }

    private void adjust(CommandSender sender, AdjustMode mode, String[] args) {
        // Permission is checked before the arguments, so a sender without it gets no_permission
        // even for malformed input.
        if (!sender.hasPermission(ADMIN)) {
            lang.send(sender, "no_permission");
            return;
        }
        // Fewer than three arguments, as in "set" or "set Alice", counts as a missing amount, so
        // args[1] exists whenever the code goes past this check.
        Integer amount = args.length < 3 ? null : parse(args[2]);
        if (amount == null) {
            lang.send(sender, "usage");
            return;
        }
        // For a loaded player, the cache applies the change and returns the new score.
        Player online = loadedOnline(args[1]);
        if (online != null) {
            UUID id = online.getUniqueId();
            int score = switch (mode) {
                case SET -> scores.setOnline(id, amount);
                case ADD -> scores.addOnline(id, amount);
                // Take is add with the amount negated: set 50, add 5, take 10 gives 55 - 10 = 45.
                case TAKE -> scores.addOnline(id, -amount);
            };
            // The change is saved right away instead of waiting for the auto-save, so the stored
            // row matches the reply.
            scores.saveAsync(id);
            lang.send(sender, "adjusted", "%player%", online.getName(), "%score%", String.valueOf(score));
            return;
        }
        // For a player who is not loaded, the database applies the mode itself by name, and the
        // reply echoes the name as typed, for example "bob" for a row stored as Bob.
        db.adjustOffline(args[1], mode, amount).whenComplete((result, error) -> scores.runSync(() -> {
            if (error != null) {
                lang.send(sender, "db_error", "%error%", "adjust");
            } else if (!result.found) {
                lang.send(sender, "not_found", "%player%", args[1]);
            } else {
                lang.send(sender, "adjusted", "%player%", args[1], "%score%", String.valueOf(result.newScore));
            }
        }));
    }

    /** An online player, by name in any case, whose score is loaded; otherwise null. */
    @Nullable
    private Player loadedOnline(String name) {
        // The name is compared in any case; a player who is online but whose score is not loaded
        // counts as offline, so their command goes to the database.
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            if (p.getName().equalsIgnoreCase(name) && scores.isLoaded(p.getUniqueId())) {
                return p;
            }
        }
        return null;
    }

    @Nullable
    private static Integer parse(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
