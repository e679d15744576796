// Stand-in for ProtocolLib's runtime, which lives inside a Minecraft server: the plug-in, which sets up the packet manager.
package com.comphenix.protocol;

import com.comphenix.protocol.events.StandInProtocolManager;

import org.bukkit.plugin.java.JavaPlugin;

public class ProtocolLib extends JavaPlugin {

    @Override
    public void onEnable() {
        ProtocolLibrary.protocolManager = new StandInProtocolManager();
    }
}
