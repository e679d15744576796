// Stand-in for ProtocolLib's runtime, which lives inside a Minecraft server:
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketListener;

import org.bukkit.plugin.Plugin;

public interface ProtocolManager {

    void addPacketListener(PacketListener listener);

    void removePacketListeners(Plugin plugin);
}
