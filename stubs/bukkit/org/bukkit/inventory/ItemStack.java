// Stand-in for the Minecraft server's Bukkit API.
// Its meta keeps each value set through a setX method, answers it to getX, and hasX tells whether it was set.
package org.bukkit.inventory;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack {

    private Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /**
     * Unlike Bukkit, which returns a copy, this hands out one shared live meta, and any call on a
     * non-AIR item makes hasItemMeta true even with nothing set.
     */
    public ItemMeta getItemMeta() {
        if (meta == null && type != Material.AIR) {
            Class<?> kind = type == Material.WRITTEN_BOOK ? BookMeta.class
                    : type == Material.PLAYER_HEAD ? SkullMeta.class : ItemMeta.class;
            Map<String, Object> values = new HashMap<>();
            meta = (ItemMeta) Proxy.newProxyInstance(kind.getClassLoader(), new Class<?>[] {kind}, (proxy, method, args) -> {
                String name = method.getName().substring(3);
                switch (method.getName().substring(0, 3)) {
                    case "set":
                        values.put(name, args[0]);
                        return method.getReturnType() == boolean.class ? true : null;
                    case "has":
                        return values.containsKey(name);
                    default:
                        return values.get(name);
                }
            });
        }
        return meta;
    }
}
