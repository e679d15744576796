// Stand-in for the Minecraft server's Bukkit API.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Bukkit's, this stub event is not Cancellable.
 */
public class InventoryClickEvent extends Event {

    private final HumanEntity whoClicked;
    private final ItemStack currentItem;

    public InventoryClickEvent(HumanEntity whoClicked, ItemStack currentItem) {
        this.whoClicked = whoClicked;
        this.currentItem = currentItem;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    public ItemStack getCurrentItem() {
        return currentItem;
    }
}
