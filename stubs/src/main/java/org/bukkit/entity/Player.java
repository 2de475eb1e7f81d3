/* Stand-in for the Bukkit API: only the members this plug-in calls. */
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    UUID getUniqueId();

    boolean isOnline();

    InetSocketAddress getAddress();

    Player getKiller();
}
