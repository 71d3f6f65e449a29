/*
 * After a player changes game mode, asks the backpack manager to refresh that player's abilities.
 */
package org.bg52.probablybackpacks.listener;

import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerGameModeChangeEvent;

public class BackpackUpdateListener implements Listener {

    private final ProbablyBackpacks plugin;
    private final BackpackManager backpackManager;

    public BackpackUpdateListener(ProbablyBackpacks plugin, BackpackManager backpackManager) {
        this.plugin = plugin;
        this.backpackManager = backpackManager;
    }

    @EventHandler
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        // The event fires before the new mode is applied, so waiting one tick lets
        // updatePlayerAbilities see the player in the new mode.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            backpackManager.updatePlayerAbilities(event.getPlayer());
        }, 1L);
    }
}
