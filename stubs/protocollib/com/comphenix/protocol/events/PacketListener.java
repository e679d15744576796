// Stand-in for ProtocolLib's runtime, which lives inside a Minecraft server:
package com.comphenix.protocol.events;

import org.bukkit.plugin.Plugin;

public interface PacketListener {

    void onPacketReceiving(PacketEvent event);

    Plugin getPlugin();
}
