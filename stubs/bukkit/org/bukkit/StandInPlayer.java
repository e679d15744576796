// Stand-in for the Minecraft server's Bukkit API: an online player.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayer extends StandInSender implements Player {

    /** The reason this player was kicked with, or null while not kicked. */
    public String kickReason;
    private final UUID uniqueId = UUID.randomUUID();
    private final ItemStack[] contents = new ItemStack[36];
    private final StandInServer server;

    StandInPlayer(StandInServer server, String name) {
        super(name, false);
        this.server = server;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public PlayerInventory getInventory() {
        return new PlayerInventory() {
            @Override
            public ItemStack[] getContents() {
                return contents;
            }

            @Override
            public void setItem(int index, ItemStack item) {
                contents[index] = item;
            }
        };
    }

    /**
     * Records the reason and drops the player from the online list without firing kick or quit
     * events, which Bukkit fires.
     */
    @Override
    public void kickPlayer(String message) {
        kickReason = message;
        server.players.remove(this);
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }
}
