// Stand-in for the accessory plugin: enabled by the stand-in server before the plugins that depend on it.
package org.bg52.curiospaper;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bukkit.plugin.java.JavaPlugin;

public class CuriosPaper extends JavaPlugin {
    private static CuriosPaper instance;
    private CuriosPaperAPI api;

    public static CuriosPaper getInstance() {
        return instance;
    }

    public CuriosPaperAPI getCuriosPaperAPI() {
        return api;
    }

    @Override
    public void onEnable() {
        instance = this;
        api = new CuriosPaperAPI();
    }
}
