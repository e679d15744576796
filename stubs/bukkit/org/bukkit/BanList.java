// Stand-in for the Minecraft server's Bukkit API.
package org.bukkit;

import java.util.Date;

public interface BanList {

    /**
     * Only NAME here; Bukkit also has IP.
     */
    enum Type { NAME }

    BanEntry addBan(String target, String reason, Date expires, String source);

    boolean isBanned(String target);
}
