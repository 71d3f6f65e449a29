/*
 * Handles the /bp command. With no arguments a player gets their backpack view from the GUI
 * manager. The blacklist argument opens the blacklist editor, but only for holders of the admin
 * permission. The console and any other argument get a red message instead, and every path returns
 * true.
 */
package org.bg52.probablybackpacks.command;

import org.bg52.probablybackpacks.manager.BackpackGuiManager;
import org.bg52.probablybackpacks.manager.BlacklistGuiManager;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /bp opens the held or worn backpack; /bp blacklist opens the blacklist editor for admins.
 */
public class BackpackCommand implements CommandExecutor {

    private final BackpackGuiManager guiManager;
    private final BlacklistGuiManager blacklistGuiManager;

    public BackpackCommand(BackpackGuiManager guiManager, BlacklistGuiManager blacklistGuiManager) {
        this.guiManager = guiManager;
        this.blacklistGuiManager = blacklistGuiManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The pattern binds player for the rest of the method, and any non-player sender, such as
        // the console, stops here.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cThis command can only be used by players.");
            return true;
        }

        if (args.length == 0) {
            guiManager.openBackpack(player);
            return true;
        }

        // The match is case-insensitive, so BLACKLIST works too, and any further arguments are
        // ignored.
        if (args[0].equalsIgnoreCase("blacklist")) {
            if (player.hasPermission("probablybackpacks.admin")) {
                blacklistGuiManager.openBlacklistGui(player);
            } else {
                player.sendMessage("§cYou do not have permission to do that.");
            }
            return true;
        }

        // Always true, so the server never prints the plugin.yml usage on top of this one.
        player.sendMessage("§cUsage: /bp [blacklist]");
        return true;
    }
}
