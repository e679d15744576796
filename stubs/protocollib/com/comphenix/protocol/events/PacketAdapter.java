// Stand-in for ProtocolLib's runtime, which lives inside a Minecraft server:
package com.comphenix.protocol.events;

import java.util.Arrays;
import java.util.List;

import com.comphenix.protocol.PacketType;

import org.bukkit.plugin.Plugin;

public abstract class PacketAdapter implements PacketListener {

    protected Plugin plugin;
    final List<PacketType> types;

    /**
     * Unlike ProtocolLib, the priority is ignored, and listeners run in registration order.
     */
    public PacketAdapter(Plugin plugin, ListenerPriority priority, PacketType... types) {
        this.plugin = plugin;
        this.types = Arrays.asList(types);
    }

    @Override
    public void onPacketReceiving(PacketEvent event) {
    }

    @Override
    public Plugin getPlugin() {
        return plugin;
    }
}
