/*
 * Turns Bukkit join, quit and death events into score changes through ScoreService. Join loads the
 * score asynchronously and greets the player with it. Quit saves and evicts the score and drops
 * this listener's per-player state. A player kill needs both scores loaded and, if enabled, passes
 * anti-farm checks; it then applies fixed or Elo points, saves both players, messages both, and
 * advances the killer's streak. Two concurrent maps are shared across events: last kill time per
 * killer and victim pair, and current streak counts.
 */
package org.jaltetec.jaltetec.listener;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.jetbrains.annotations.NotNull;
import org.jaltetec.jaltetec.config.Settings;
import org.jaltetec.jaltetec.lang.LanguageManager;
import org.jaltetec.jaltetec.service.ScoreService;

public final class PlayerListener implements Listener {

    private final ScoreService scores;
    private final Settings settings;
    private final LanguageManager lang;

    /** killer -> (victimUUID -> lastKillEpochMillis) for anti-farm. */
    private final Map<UUID, Map<UUID, Long>> lastKill = new ConcurrentHashMap<>();
    /** Consecutive-kill counters, reset on death. */
    private final Map<UUID, Integer> killStreaks = new ConcurrentHashMap<>();

    public PlayerListener(@NotNull ScoreService scores, @NotNull Settings settings, @NotNull LanguageManager lang) {
        this.scores = scores;
        this.settings = settings;
        this.lang = lang;
    }

    // ---------------------------------------------------------------- lifecycle

    @EventHandler
    public void onJoin(@NotNull PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // If loading fails, the callback never runs, so the player gets no greeting and stays
        // unloaded; onDeath then ignores kills involving them.
        scores.loadAsync(p, score ->
                lang.send(p, "join", "%player%", p.getName(), "%score%", String.valueOf(score)));
    }

    @EventHandler
    public void onQuit(@NotNull PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        scores.unloadAsync(id);
        // Only the map keyed by the quitter as killer is dropped; their UUID can remain inside
        // other killers' victim maps.
        lastKill.remove(id);
        killStreaks.remove(id);
    }

    // ------------------------------------------------------------------ combat

    @EventHandler
    public void onDeath(@NotNull PlayerDeathEvent e) {
        Player dead = e.getEntity();
        // The streak is reset before any early return, so even natural and self deaths end it.
        killStreaks.put(dead.getUniqueId(), 0);

        Player killer = dead.getKiller();
        if (killer == null || killer.getUniqueId().equals(dead.getUniqueId())) {
            return; // natural/self death — no points
        }
        if (!scores.isLoaded(killer.getUniqueId()) || !scores.isLoaded(dead.getUniqueId())) {
            return; // an unloaded score would overwrite the stored one
        }

        // Runs after the load check, so cooldown timestamps are only recorded for pairs whose
        // scores are both loaded.
        if (settings.antiFarmEnabled && isFarming(killer, dead)) {
            return;
        }

        UUID killerId = killer.getUniqueId();
        UUID deadId = dead.getUniqueId();
        int pointsAdd;
        int pointsSubtract;
        if (settings.isEloMode()) {
            // Zero-sum: the killer gains exactly what the victim loses
            int delta = settings.eloDelta(scores.get(killerId), scores.get(deadId));
            pointsAdd = delta;
            pointsSubtract = delta;
        } else {
            pointsAdd = settings.pointsAdd;
            pointsSubtract = settings.pointsSubtract;
        }
        // setOnline clamps the result, so the returned score can move by less than pointsAdd while
        // the message still reports pointsAdd.
        int killerScore = scores.addOnline(killerId, pointsAdd);
        // Negated so that a positive configured subtract value lowers the victim's score.
        int deadScore = scores.addOnline(deadId, -pointsSubtract);

        scores.saveAsync(killerId);
        scores.saveAsync(deadId);

        lang.send(killer, "kill",
                "%killer%", killer.getName(),
                "%points_add%", String.valueOf(pointsAdd),
                "%killer_score%", String.valueOf(killerScore));
        lang.send(dead, "death",
                "%dead%", dead.getName(),
                "%points_subtract%", String.valueOf(pointsSubtract),
                "%dead_score%", String.valueOf(deadScore));

        // Only kills that passed every check above advance the streak.
        handleKillStreak(killer);
    }

    // ---------------------------------------------------------------- streaks

    private void handleKillStreak(@NotNull Player killer) {
        if (!settings.killstreakEnabled || settings.killstreakRewards.isEmpty()) {
            return;
        }
        UUID id = killer.getUniqueId();
        // merge stores 1 when no entry exists and otherwise adds 1, returning the new count; after
        // a death resets it to 0, the next kill gives 1.
        int streak = killStreaks.merge(id, 1, Integer::sum);
        // Rewards match only the exact streak count: with keys 3 and 5, kills 3 and 5 pay and
        // kills 4 and 6 do not.
        Integer bonus = settings.killstreakRewards.get(streak);
        if (bonus == null) {
            return;
        }
        scores.addOnline(id, bonus);
        scores.saveAsync(id);
        if (settings.killstreakBroadcast) {
            lang.broadcast("killstreak",
                    "%player%", killer.getName(),
                    "%streak%", String.valueOf(streak),
                    "%bonus%", String.valueOf(bonus));
        } else {
            lang.send(killer, "killstreak",
                    "%player%", killer.getName(),
                    "%streak%", String.valueOf(streak),
                    "%bonus%", String.valueOf(bonus));
        }
    }

    // --------------------------------------------------------------- anti-farm

    private boolean isFarming(@NotNull Player killer, @NotNull Player victim) {
        // A same-IP match returns before any timestamp is recorded.
        if (settings.antiFarmSameIp && sameIp(killer, victim)) {
            return true;
        }
        // A zero or negative cooldown turns off the time check and stores no timestamps.
        if (settings.antiFarmCooldownSeconds <= 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        // The long literal makes the product long; 30 seconds gives 30000 ms.
        long cooldownMillis = settings.antiFarmCooldownSeconds * 1_000L;
        Map<UUID, Long> victims = lastKill.computeIfAbsent(killer.getUniqueId(), k -> new ConcurrentHashMap<>());
        Long last = victims.get(victim.getUniqueId());
        // With a 30000 ms cooldown, a repeat kill 29999 ms later is rejected and one 30000 ms
        // later counts.
        if (last != null && now - last < cooldownMillis) {
            return true; // same pair too soon — no points
        }
        // Only accepted kills update the timestamp, so rejected repeats do not extend the window.
        victims.put(victim.getUniqueId(), now);
        return false;
    }

    private static boolean sameIp(@NotNull Player a, @NotNull Player b) {
        InetSocketAddress addrA = a.getAddress();
        InetSocketAddress addrB = b.getAddress();
        // An unknown address never counts as a match, so this check cannot block the kill.
        if (addrA == null || addrB == null || addrA.getAddress() == null || addrB.getAddress() == null) {
            return false;
        }
        // Only the InetAddress values are compared and ports are ignored, so two connections from
        // one host match.
        return addrA.getAddress().equals(addrB.getAddress());
    }
}
