// Stand-in for the Minecraft server's Bukkit API.
package org.bukkit.entity;

public interface Player extends HumanEntity {

    void kickPlayer(String message);

    boolean performCommand(String command);
}
