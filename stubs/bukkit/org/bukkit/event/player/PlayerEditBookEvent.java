// Stand-in for the Minecraft server's Bukkit API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.meta.BookMeta;

public class PlayerEditBookEvent extends PlayerEvent implements Cancellable {

    private final BookMeta newBookMeta;
    private boolean cancelled;

    public PlayerEditBookEvent(Player player, BookMeta newBookMeta) {
        super(player);
        this.newBookMeta = newBookMeta;
    }

    /**
     * Unlike Bukkit, this stub offers no setNewBookMeta to replace the content.
     */
    public BookMeta getNewBookMeta() {
        return newBookMeta;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
