// Stand-in for ProtocolLib's runtime, which lives inside a Minecraft server:
package com.comphenix.protocol;

public class ProtocolLibrary {

    static ProtocolManager protocolManager;

    public static ProtocolManager getProtocolManager() {
        return protocolManager;
    }
}
