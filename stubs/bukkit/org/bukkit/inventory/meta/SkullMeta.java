// Stand-in for the Minecraft server's Bukkit API.
package org.bukkit.inventory.meta;

public interface SkullMeta extends ItemMeta {

    boolean hasOwner();

    String getOwner();

    boolean setOwner(String owner);
}
