package org.bg52.probablybackpacks.config;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads config.yml, backpacks.yml and upgrades.yml from the data folder, copying the bundled
 * defaults on first run. Settings are read from config.yml on each call.
 */
public class ConfigManager {

    private final FileConfiguration config;
    private final FileConfiguration backpacksConfig;
    private final FileConfiguration upgradesConfig;

    /**
     * HOLD is the mode that uses getSneakHoldDuration.
     */
    public enum SneakType {
        SINGLE, DOUBLE, HOLD
    }

    /**
     * One weighted entry of the mob drop table; requiresMaterial is null when the tier needs no
     * optional material.
     */
    public static class MobDropTier {
        private final boolean enabled;
        private final String backpackId;
        private final int weight;
        private final String requiresMaterial;

        public MobDropTier(boolean enabled, String backpackId, int weight, String requiresMaterial) {
            this.enabled = enabled;
            this.backpackId = backpackId;
            this.weight = weight;
            this.requiresMaterial = requiresMaterial;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getBackpackId() {
            return backpackId;
        }

        public int getWeight() {
            return weight;
        }

        public String getRequiresMaterial() {
            return requiresMaterial;
        }
    }

    public ConfigManager(ProbablyBackpacks plugin) {
        // Writes the bundled config.yml only when the data folder has none, so getConfig below
        // reads the server's copy.
        plugin.saveDefaultConfig();
        this.config = plugin.getConfig();
        this.backpacksConfig = loadFile(plugin, "backpacks.yml");
        this.upgradesConfig = loadFile(plugin, "upgrades.yml");
    }

    private FileConfiguration loadFile(ProbablyBackpacks plugin, String name) {
        File file = new File(plugin.getDataFolder(), name);
        if (!file.exists()) {
            // Copies the bundled default; an existing file is never overwritten.
            plugin.saveResource(name, false);
        }
        // A missing or malformed file gives an empty configuration with the error logged, not an
        // exception, so lookups return their defaults.
        return YamlConfiguration.loadConfiguration(file);
    }

    public FileConfiguration getBackpacksConfig() {
        return backpacksConfig;
    }

    public FileConfiguration getUpgradesConfig() {
        return upgradesConfig;
    }

    public long getMagnetTickInterval() {
        // In server ticks; at 20 ticks a second the default of 5 runs the magnet four times a
        // second.
        return config.getLong("magnet_tick_interval", 5L);
    }

    /**
     * The default of 40 ticks is two seconds between feeding runs.
     */
    public long getFeedingTickInterval() {
        return config.getLong("feeding_tick_interval", 40L);
    }

    public boolean isHotkeyEnabled() {
        return config.getBoolean("hotkey.enabled", true);
    }

    /** Hotbar slot from 1 to 9, as players count them. */
    public int getHotkeySlot() {
        // Not range-checked; a value outside 1 to 9 is returned as written.
        return config.getInt("hotkey.slot", 9);
    }

    /** Read case-insensitively; an unknown value falls back to SINGLE. */
    public SneakType getHotkeySneakType() {
        String value = config.getString("hotkey.sneak_type", "SINGLE");
        try {
            return SneakType.valueOf(value.toUpperCase());
        } catch (IllegalArgumentException e) {
            return SneakType.SINGLE;
        }
    }

    /** Seconds sneak must be held in HOLD mode. */
    public int getSneakHoldDuration() {
        // Whole seconds; no lower bound is applied, so 0 is returned as is.
        return config.getInt("hotkey.hold_duration", 1);
    }

    public boolean isEnableDyedBackpacks() {
        return config.getBoolean("dyed_backpacks.enabled", true);
    }

    public boolean isDyedBackpacksOnMobDrops() {
        return config.getBoolean("dyed_backpacks.on_mob_drops", true);
    }

    /** A tier missing from the config gives 0, which leaves the vanilla stack size in place. */
    public int getStackUpgradeMax(int tier) {
        // The tier number is pasted into the key, so tier 2 reads stack_upgrade_max.tier_2.
        return config.getInt("stack_upgrade_max.tier_" + tier);
    }

    public boolean isMobDropsEnabled() {
        return config.getBoolean("mob_drops.enabled", false);
    }

    public double getMobDropChance() {
        return config.getDouble("mob_drops.chance", 0.05);
    }

    public List<String> getMobDropEntityTypes() {
        return config.getStringList("mob_drops.entity_types");
    }

    /** Tiers keyed by their config name, in config order. */
    public Map<String, MobDropTier> getMobDropTiers() {
        Map<String, MobDropTier> tiers = new LinkedHashMap<>();
        ConfigurationSection section = config.getConfigurationSection("mob_drops.tiers");
        // Only direct children are tiers. For each tier, a missing enabled means true, a missing
        // weight means 1, and a missing backpack or requires_material gives null.
        for (String key : section.getKeys(false)) {
            tiers.put(key, new MobDropTier(
                    section.getBoolean(key + ".enabled", true),
                    section.getString(key + ".backpack"),
                    section.getInt(key + ".weight", 1),
                    section.getString(key + ".requires_material")));
        }
        return tiers;
    }

    public boolean isShowModelOnMob() {
        return config.getBoolean("mob_drops.show_model_on_mob", true);
    }
}
