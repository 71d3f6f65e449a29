// Stand-in for the server API: whoever runs a command (the console, a player); keeps what it was sent.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;

public class CommandSender {
    private final String name;
    private final List<String> messages = new ArrayList<>();
    private boolean op;

    public CommandSender(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void sendMessage(String message) {
        messages.add(message);
    }

    /** Every message this sender was sent, oldest first. */
    public List<String> getMessages() {
        return messages;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Follows the default plugin.yml declares for the permission: op, not op, true or false. */
    public boolean hasPermission(String permission) {
        // Only the declared default decides; Bukkit would also consult permission attachments.
        return switch (Bukkit.getServer().getPermissionDefault(permission)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !isOp();
            default -> isOp();
        };
    }
}
