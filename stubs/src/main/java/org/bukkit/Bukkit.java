// Stand-in for the server API: the static entry point the plugin reaches the stand-in server through.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /**
     * Replaces any earlier server, unlike Bukkit, which throws once a server is already set.
     */
    static void setServer(Server newServer) {
        server = newServer;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, org.bukkit.event.inventory.InventoryType.CHEST, size, null, title);
    }

    public static World createWorld(WorldCreator creator) {
        return server.createWorld(creator);
    }

    /** The stand-in knows no game recipes, so no matrix ever matches one. */
    public static Recipe getCraftingRecipe(ItemStack[] matrix, World world) {
        return null;
    }

    /**
     * A fixed text, unlike Bukkit, which gives the running server's API version.
     */
    public static String getBukkitVersion() {
        return "stand-in";
    }
}
