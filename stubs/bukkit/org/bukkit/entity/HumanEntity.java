// Stand-in for the Minecraft server's Bukkit API.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends CommandSender {

    UUID getUniqueId();

    PlayerInventory getInventory();
}
