// Stand-in for ProtocolLib's runtime, which lives inside a Minecraft server:
package com.comphenix.protocol.events;

import java.util.EventObject;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PacketEvent extends EventObject implements Cancellable {

    private final PacketContainer packet;
    private final Player player;
    private boolean cancelled;

    private PacketEvent(Object source, PacketContainer packet, Player player) {
        super(source);
        this.packet = packet;
        this.player = player;
    }

    public static PacketEvent fromClient(Object source, PacketContainer packet, Player player) {
        return new PacketEvent(source, packet, player);
    }

    public PacketContainer getPacket() {
        return packet;
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        // Unlike ProtocolLib, which throws when a read-only event is cancelled, this never checks.
        cancelled = cancel;
    }
}
