// Stand-in for the Minecraft server's Bukkit API: a command sender that keeps what it was sent.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.command.CommandSender;

public class StandInSender implements CommandSender {

    public final List<String> messages = new ArrayList<>();
    /** Permissions granted to this sender; an operator has every permission. */
    public final Set<String> permissions = new HashSet<>();
    private final String name;
    private final boolean op;

    public StandInSender(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Permission defaults are ignored here, unlike Bukkit.
        return op || permissions.contains(permission);
    }

    @Override
    public String getName() {
        return name;
    }
}
