// Stand-in for ProtocolLib's runtime, which lives inside a Minecraft server:
package com.comphenix.protocol;

/**
 * Unlike ProtocolLib's, these constants carry no id or name and match only by identity.
 */
public class PacketType {

    public static class Play {

        public static class Client {
            public static final PacketType CUSTOM_PAYLOAD = new PacketType();
            public static final PacketType TAB_COMPLETE = new PacketType();
            public static final PacketType CHAT = new PacketType();
            public static final PacketType WINDOW_CLICK = new PacketType();
            public static final PacketType VEHICLE_MOVE = new PacketType();
            public static final PacketType STEER_VEHICLE = new PacketType();
            public static final PacketType UPDATE_SIGN = new PacketType();
            public static final PacketType ARM_ANIMATION = new PacketType();
        }
    }
}
