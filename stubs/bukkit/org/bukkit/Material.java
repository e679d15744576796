// Stand-in for the Minecraft server's Bukkit API.
package org.bukkit;

public enum Material {
    AIR, PAPER, WRITTEN_BOOK, PLAYER_HEAD
}
