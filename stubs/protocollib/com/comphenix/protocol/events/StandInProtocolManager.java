// Stand-in for ProtocolLib's runtime, which lives inside a Minecraft server: the packet manager, which also does the server connection's part.
package com.comphenix.protocol.events;

import java.util.ArrayList;
import java.util.List;

import com.comphenix.protocol.ProtocolManager;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class StandInProtocolManager implements ProtocolManager {

    private final List<PacketListener> listeners = new ArrayList<>();

    @Override
    public void addPacketListener(PacketListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removePacketListeners(Plugin plugin) {
        listeners.removeIf(listener -> listener.getPlugin() == plugin);
    }

    /** A packet the player's client sent: handed to each listener registered for its type. */
    public PacketEvent receiveClientPacket(Player player, PacketContainer packet) {
        PacketEvent event = PacketEvent.fromClient(this, packet, player);
        // Listeners run in the order they were added, with no regard to priority, unlike
        // ProtocolLib.
        for (PacketListener listener : listeners) {
            if (((PacketAdapter) listener).types.contains(packet.getType())) listener.onPacketReceiving(event);
        }
        return event;
    }
}
