/*
 * Bootstraps the backpack plugin on the Bukkit lifecycle. onEnable builds the config and fetches
 * the CuriosPaper API, then wires the managers, the bp command, the event listeners and two
 * repeating tasks, all sharing one BackpackManager and one API instance. Construction order
 * matters because later objects take earlier ones as constructor arguments. BackpackData's static
 * amount key is set before any listener or task can serialize contents. onDisable cancels the
 * tasks, shuts down the manager and cleans up the hotkey listener, null-checking each because
 * onEnable can return early.
 */
package org.bg52.probablybackpacks;

import org.bg52.curiospaper.CuriosPaper;
import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.curiospaper.bukkit.Metrics;
import org.bg52.probablybackpacks.command.BackpackCommand;
import org.bg52.probablybackpacks.config.ConfigManager;
import org.bg52.probablybackpacks.listener.BackpackPickupListener;
import org.bg52.probablybackpacks.listener.CompactingUpgradeListener;
import org.bg52.probablybackpacks.listener.RefillListener;
import org.bg52.probablybackpacks.listener.ToolSwapperListener;
import org.bg52.probablybackpacks.manager.BackpackGuiManager;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bg52.probablybackpacks.manager.BlacklistGuiManager;
import org.bg52.probablybackpacks.manager.BlacklistManager;
import org.bg52.probablybackpacks.task.FeedingTask;
import org.bg52.probablybackpacks.task.MagnetTask;
import org.bukkit.plugin.java.JavaPlugin;

public class ProbablyBackpacks extends JavaPlugin {

    private ConfigManager configManager;
    private CuriosPaperAPI curiosPaperAPI;
    private BackpackManager backpackManager;
    private MagnetTask magnetTask;
    private FeedingTask feedingTask;
    /**
     * Kept as a field, unlike the other listeners, so onDisable can call its cleanup.
     */
    private org.bg52.probablybackpacks.listener.BackpackHotkeyListener hotkeyListener;
    /**
     * Created last in onEnable, so the getter below returns null until enabling has finished.
     */
    private org.bg52.probablybackpacks.manager.BottomInventoryGuiManager bottomInventoryGuiManager;

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public BackpackManager getBackpackManager() {
        return backpackManager;
    }

    public org.bg52.probablybackpacks.manager.BottomInventoryGuiManager getBottomInventoryGuiManager() {
        return bottomInventoryGuiManager;
    }

    @Override
    public void onEnable() {
        getLogger().info("ProbablyBackpacks enabling...");

        // 1. Config
        this.configManager = new ConfigManager(this);

        // 2. CuriosPaper API
        CuriosPaper curiosPaper = CuriosPaper.getInstance();
        // The API must exist before any manager, listener or task is built, because each of them
        // takes it as a constructor argument.
        this.curiosPaperAPI = curiosPaper.getCuriosPaperAPI();

        // On a missing API the plugin disables itself and returns. Every later field then stays
        // null, which is why onDisable guards each one.
        if (curiosPaperAPI == null) {
            getLogger().severe("CuriosPaper API not available! Disabling.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // 3. Register Resource Pack Items
        this.curiosPaperAPI.registerResourcePackAssetsFromJar(this);

        // 4. Managers
        this.backpackManager = new BackpackManager(this, curiosPaperAPI);
        
        // Inject amount key for serialization
        org.bg52.probablybackpacks.data.BackpackData.setAmountKey(backpackManager.getAmountKey());

        // 5. Blacklist Manager
        BlacklistManager blacklistManager = new BlacklistManager(this);
        // Attached to the manager before the GUI manager is built, so the GUI sees a manager that
        // already holds its blacklist.
        backpackManager.setBlacklistManager(blacklistManager);

        // 6. GUI Manager
        BackpackGuiManager guiManager = new BackpackGuiManager(this, backpackManager, blacklistManager);
        
        // BlacklistGuiManager
        BlacklistGuiManager blacklistGuiManager = new BlacklistGuiManager(this, blacklistManager);

        // 7. Commands
        getCommand("bp").setExecutor(
                new BackpackCommand(guiManager, blacklistGuiManager));

        // 8. BackpackUpdateListener
        getServer().getPluginManager().registerEvents(new org.bg52.probablybackpacks.listener.BackpackUpdateListener(this,
                backpackManager), this);

        // 9. Hotkey Listener
        this.hotkeyListener = new org.bg52.probablybackpacks.listener.BackpackHotkeyListener(this, configManager,
                guiManager);
        // The same hotkeyListener instance is both registered here and cleaned up in onDisable.
        getServer().getPluginManager().registerEvents(hotkeyListener, this);
        getServer().getPluginManager().registerEvents(
                new BackpackPickupListener(this, backpackManager, curiosPaperAPI), this);
        getServer().getPluginManager().registerEvents(
                new RefillListener(this, backpackManager, curiosPaperAPI), this);
        getServer().getPluginManager().registerEvents(
                new CompactingUpgradeListener(this, backpackManager, curiosPaperAPI), this);

        getServer().getPluginManager().registerEvents(
                new org.bg52.probablybackpacks.listener.BackpackEventListener(this, backpackManager), this);
        
        // Jukebox Upgrade Listener
        getServer().getPluginManager().registerEvents(
                new org.bg52.probablybackpacks.listener.JukeboxUpgradeListener(this, backpackManager, curiosPaperAPI), this);
        
        getServer().getPluginManager().registerEvents(
                new ToolSwapperListener(this, backpackManager, curiosPaperAPI), this);

        // 10. Tasks
        this.magnetTask = new MagnetTask(this, backpackManager, curiosPaperAPI);
        // The first run comes after 20 ticks, and the period is read once from config. Changing
        // the interval later needs a restart or a reschedule.
        this.magnetTask.runTaskTimer(this, 20L, configManager.getMagnetTickInterval());

        this.feedingTask = new FeedingTask(this, backpackManager, curiosPaperAPI);
        // Started 30 ticks after enable rather than 20, so its first run does not share the magnet
        // task's first tick.
        this.feedingTask.runTaskTimer(this, 30L, configManager.getFeedingTickInterval());

        int pluginId = 29881;
        // Only constructed; the instance is not kept.
        new Metrics(this, pluginId);

        getLogger().info("ProbablyBackpacks system initialized.");

        // Bottom Inventory GUI Manager
        this.bottomInventoryGuiManager = new org.bg52.probablybackpacks.manager.BottomInventoryGuiManager(
                this, backpackManager, guiManager, curiosPaperAPI);

        getLogger().info("ProbablyBackpacks enabled!");
    }

    @Override
    public void onDisable() {
        getLogger().info("ProbablyBackpacks disabled");
        
        // Cancel tasks before shutting down the manager
        if (magnetTask != null && !magnetTask.isCancelled()) {
            // The isCancelled check avoids cancelling a task twice, for example if a task has
            // already cancelled itself.
            magnetTask.cancel();
        }
        if (feedingTask != null && !feedingTask.isCancelled()) {
            feedingTask.cancel();
        }
        
        if (backpackManager != null) {
            // Runs only after both timers are cancelled, so no scheduled tick can reach a manager
            // that is shutting down.
            backpackManager.shutdown();
        }

        // Clean up hotkey listener
        if (hotkeyListener != null) {
            hotkeyListener.cleanup();
        }
    }
}
