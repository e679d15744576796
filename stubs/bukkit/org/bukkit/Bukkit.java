// Stand-in for the Minecraft server's Bukkit API.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    static StandInServer server;

    private Bukkit() {
    }

    public static PluginManager getPluginManager() {
        return server;
    }

    public static BukkitScheduler getScheduler() {
        return server;
    }

    /**
     * A snapshot copy, so a player kicked afterwards stays in it, unlike Bukkit, whose collection
     * is a live unmodifiable view.
     */
    public static Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(server.players);
    }

    public static Player getPlayer(UUID id) {
        for (Player player : server.players) {
            if (player.getUniqueId().equals(id)) return player;
        }
        return null;
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.console;
    }

    public static BanList getBanList(BanList.Type type) {
        return server.banList;
    }
}
