package org.bg52.probablybackpacks.listener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.config.ConfigManager;
import org.bg52.probablybackpacks.manager.BackpackGuiManager;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Listener for hotkey-based backpack access.
 * Opens the backpack when a player with the configured hotbar slot selected sneaks.
 */
public class BackpackHotkeyListener implements Listener {
    
    private final ProbablyBackpacks plugin;
    private final ConfigManager configManager;
    private final BackpackGuiManager guiManager;
    
    // Track last sneak time for double-sneak detection
    private final Map<UUID, Long> lastSneakTime = new HashMap<>();
    /**
     * At most one pending hold task per player; a new sneak start cancels an earlier task before it
     * replaces the map entry.
     */
    private final Map<UUID, BukkitTask> sneakHoldTasks = new HashMap<>();
    
    /**
     * Example: sneaks at 1000 ms and 1450 ms open the backpack; a second at 1600 ms only records a
     * new first sneak.
     */
    private static final long DOUBLE_SNEAK_WINDOW_MS = 500; // 500ms window for double-click
    
    public BackpackHotkeyListener(ProbablyBackpacks plugin, ConfigManager configManager, BackpackGuiManager guiManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.guiManager = guiManager;
    }
    
    @EventHandler
    public void onPlayerToggleSneak(PlayerToggleSneakEvent event) {
        // Check if hotkey feature is enabled
        if (!configManager.isHotkeyEnabled()) {
            return;
        }
        
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        
        // Check if the selected hotbar slot matches the configured one
        int selectedSlot = player.getInventory().getHeldItemSlot();
        // Config slots are 1 to 9; a configured 1 matches held slot 0.
        int configuredSlot = configManager.getHotkeySlot() - 1; // Convert to 0-indexed
        
        // Releasing sneak in another slot skips handleSneakStop, so a pending hold task is not
        // cancelled then; it still checks sneaking before opening.
        if (selectedSlot != configuredSlot) {
            return; // Not in the configured slot
        }
        
        ConfigManager.SneakType sneakType = configManager.getHotkeySneakType();
        
        if (event.isSneaking()) {
            // Player started sneaking
            handleSneakStart(player, playerId, sneakType);
        } else {
            // Player stopped sneaking
            handleSneakStop(playerId);
        }
    }
    
    private void handleSneakStart(Player player, UUID playerId, ConfigManager.SneakType sneakType) {
        long currentTime = System.currentTimeMillis();
        
        switch (sneakType) {
            case SINGLE -> {
                // Single sneak opens backpack immediately
                openBackpackForPlayer(player);
            }
            
            case DOUBLE -> {
                // Check if this is a double sneak
                Long lastTime = lastSneakTime.get(playerId);
                
                if (lastTime != null && (currentTime - lastTime) <= DOUBLE_SNEAK_WINDOW_MS) {
                    // Double sneak detected
                    openBackpackForPlayer(player);
                    // Clearing the time means a third quick sneak starts a new pair rather than
                    // opening again.
                    lastSneakTime.remove(playerId);
                } else {
                    // First sneak, record time
                    lastSneakTime.put(playerId, currentTime);
                }
            }
            
            case HOLD -> {
                // Hold sneak for specified duration
                int holdDuration = configManager.getSneakHoldDuration();
                handleSneakStop(playerId); // A task left from an earlier sneak is cancelled first
                
                // Schedule task to open backpack after holding duration
                BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    // Re-checks sneaking because the task may run after release if the stop was
                    // missed.
                    if (player.isSneaking()) {
                        openBackpackForPlayer(player);
                    }
                    sneakHoldTasks.remove(playerId);
                }, holdDuration * 20L); // Convert seconds to ticks
                
                sneakHoldTasks.put(playerId, task);
            }
        }
    }
    
    private void handleSneakStop(UUID playerId) {
        // Cancel hold task if player stopped sneaking early
        BukkitTask task = sneakHoldTasks.remove(playerId);
        if (task != null) {
            task.cancel();
        }
    }
    
    private void openBackpackForPlayer(Player player) {
        // Open backpack using the GUI manager
        guiManager.openBackpackFromCurios(player);
    }
    
    /**
     * Cancels all pending hold tasks and clears tracked sneak data.
     */
    public void cleanup() {
        // Cancel all pending tasks
        for (BukkitTask task : sneakHoldTasks.values()) {
            if (task != null) {
                task.cancel();
            }
        }
        sneakHoldTasks.clear();
        lastSneakTime.clear();
    }
}
