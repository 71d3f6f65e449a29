// Stand-in for the accessory plugin's statistics reporter: it keeps the plugin and its id and sends nothing.
package org.bg52.curiospaper.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

public class Metrics {
    private final JavaPlugin plugin;
    private final int pluginId;

    public Metrics(JavaPlugin plugin, int pluginId) {
        this.plugin = plugin;
        this.pluginId = pluginId;
    }
}
