// Stand-in for ProtocolLib's runtime, which lives inside a Minecraft server:
package com.comphenix.protocol.events;

public enum ListenerPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
