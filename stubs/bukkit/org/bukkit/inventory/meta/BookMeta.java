// Stand-in for the Minecraft server's Bukkit API.
package org.bukkit.inventory.meta;

import java.util.List;

public interface BookMeta extends ItemMeta {

    List<String> getPages();

    void setPages(List<String> pages);
}
