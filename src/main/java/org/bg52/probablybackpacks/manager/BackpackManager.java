/*
 * Ties backpack items to stored per-backpack records and keeps the two in step across crafting,
 * smithing, pickup and GUI edits. At startup it loads saved records from backpack_data.yml. It
 * then registers backpack and upgrade items, their recipes and their mob drops with the Curios
 * API, filling the ID sets and the slot, model and fallback maps that later lookups read. Each
 * backpack item carries a UUID string in its persistent data; that string keys the in-memory
 * record map, whose base64 item arrays are edited by the add, take and unstack methods and
 * persisted through a debounced asynchronous save. When a backpack GUI is open, those methods
 * first copy its visible page into the record and reload the page afterwards, converting stacks
 * above 64 to and from an amount key plus a lore line. Event handlers assign or carry over UUIDs
 * on crafted and smithed results, match custom recipes that use a backpack as an ingredient, and
 * recompute which players have magnet or feeding upgrades.
 */
package org.bg52.probablybackpacks.manager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.curiospaper.data.ItemData;
import org.bg52.curiospaper.data.MobDropData;
import org.bg52.curiospaper.data.RecipeData;
import org.bg52.curiospaper.event.AccessoryEquipEvent;
import org.bg52.curiospaper.event.CuriosRecipeTransferEvent;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.config.ConfigManager;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.listener.CompactingUpgradeListener;
import org.bg52.probablybackpacks.util.VersionUtil;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class BackpackManager implements Listener {

    private final ProbablyBackpacks plugin;
    private final CuriosPaperAPI curiosApi;
    /**
     * Records keyed by the UUID string stored under backpackUuidKey on each item; the same string
     * is the YAML key under "backpacks" in the data file, so lookups from items and from disk
     * share one key form.
     */
    private final Map<String, BackpackData> backpacks = new ConcurrentHashMap<>();
    private final File dataFile;

    /**
     * Persistent-data key that links an item to its record in the backpacks map; it is copied onto
     * craft and smithing results so an upgraded backpack keeps its contents.
     */
    private final NamespacedKey backpackUuidKey;
    /**
     * Dye color carried on an item; processBackpackResult moves it into a new record and strips it
     * from the item, while matchCustomBackpackRecipe copies it from a source backpack onto the
     * result.
     */
    private final NamespacedKey colorKey;

    // Track what items ProbablyBackpacks registered to disambiguate other plugins
    private final Set<String> registeredBackpackIds = new HashSet<>();
    private final Set<String> registeredUpgradeIds = new HashSet<>();

    // Item Stacks
    private final NamespacedKey amountKey;

    // ─── Dynamic Model System ─────────────────────────────────────────────
    private final Map<String, String> baseItemModels = new HashMap<>();
    /**
     * Like baseItemModels and baseMaterials, keyed by backpack config key and filled by
     * registerBackpackItems; -1 is stored when no custom_model_data is configured, and getDyedCMD
     * falls back to this map for types without a type index.
     */
    private final Map<String, Integer> baseCMDs = new HashMap<>();
    private final Map<String, String> baseMaterials = new HashMap<>();
    /**
     * Color index 1 to 16 used by getDyedCMD; 0 is left for an undyed or unknown color.
     */
    private static final Map<String, Integer> COLOR_INDICES = new HashMap<>();
    /**
     * Type index 1 to 6 used by getDyedCMD; a backpack key missing here gets its configured base
     * CMD instead of a computed one.
     */
    private static final Map<String, Integer> TYPE_INDICES = new HashMap<>();

    // Active states
    private final Set<UUID> magnetPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Together with magnetPlayers, rebuilt per player by updatePlayerAbilities and emptied on
     * quit; the getters hand out these live concurrent sets rather than copies.
     */
    private final Set<UUID> feedingPlayers = ConcurrentHashMap.newKeySet();

    // GUI syncing
    private final Map<UUID, Set<Inventory>> openInventories = new ConcurrentHashMap<>();

    // Debounced save flag
    private volatile boolean saveQueued = false;

    // Blacklist manager (set after construction)
    private BlacklistManager blacklistManager;

    /**
     * Until this is called, blacklistManager stays null and attemptPickup skips blacklist
     * filtering entirely.
     */
    public void setBlacklistManager(BlacklistManager blacklistManager) {
        this.blacklistManager = blacklistManager;
    }

    /**
     * Construction order matters: keys and data file first, then saved records, then definitions,
     * then event registration, so handlers never run before the ID sets they consult are filled.
     */
    public BackpackManager(ProbablyBackpacks plugin, CuriosPaperAPI curiosApi) {
        this.plugin = plugin;
        this.curiosApi = curiosApi;
        this.dataFile = new File(plugin.getDataFolder(), "backpack_data.yml");
        this.backpackUuidKey = new NamespacedKey(plugin, "backpack_uuid");
        this.colorKey = new NamespacedKey(plugin, "pb_color");
        this.amountKey = new NamespacedKey(plugin, "pb_amount");

        // Saved records load independently of config; loadDefinitions then clears and rebuilds
        // every ID set and lookup map from the backpack and upgrade configs.
        loadBackpacks();
        loadDefinitions();

        // Registers the @EventHandler methods of this class; the smithing-completion hook is
        // registered separately below because its event class is only looked up reflectively.
        Bukkit.getPluginManager().registerEvents(this, plugin);

        // The smithing hook is only attempted when VersionUtil reports support; otherwise
        // onSmithingResultClick and onCraft remain the only result hooks.
        if (VersionUtil.supportsSmithItemEvent()) {
            registerSmithItemHandler();
        }

        // Initial granular updates for all online players
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Runs 20 ticks (one second) after construction for players already online, who will
            // not trigger the join handler, so their magnet and feeding membership is set from
            // their current items.
            for (Player p : Bukkit.getOnlinePlayers()) {
                updatePlayerAbilities(p);
            }
        }, 20L);
    }

    /**
     * Returns the live set that updatePlayerAbilities edits, so callers see later changes and can
     * modify it directly.
     */
    public java.util.Set<UUID> getMagnetPlayers() {
        return magnetPlayers;
    }

    public java.util.Set<UUID> getFeedingPlayers() {
        return feedingPlayers;
    }

    /**
     * Looks at the first "back" Curios slot first, then the main inventory in slot order, and
     * returns the first record found for a backpack item; null for offline or null players or when
     * nothing matches.
     */
    public BackpackData getActiveBackpack(Player player) {
        if (player == null || !player.isOnline()) return null;

        // Priority 1: Equipped back slot item (Curios)
        org.bukkit.inventory.ItemStack backItem = curiosApi.getEquippedItem(player, "back", 0);
        if (isBackpack(backItem)) {
            String id = getBackpackUuidFromItem(backItem);
            // When the equipped backpack has a UUID, the map result is returned as is, even if it
            // is null, and the inventory scan does not run.
            if (id != null) return backpacks.get(id);
        }

        // Priority 2: Any backpack in inventory (streamlined access)
        for (org.bukkit.inventory.ItemStack item : player.getInventory().getContents()) {
            // Inventory backpacks whose UUID has no record are skipped so a later one can still
            // match.
            if (isBackpack(item)) {
                String id = getBackpackUuidFromItem(item);
                if (id != null) {
                    BackpackData data = backpacks.get(id);
                    if (data != null) return data;
                }
            }
        }

        return null;
    }

    /**
     * Merges item into the stored contents and returns how many of item.getAmount() did not fit;
     * the passed stack itself is not changed, so the caller must reduce it by the amount that was
     * stored.
     */
    public int addItemToBackpack(BackpackData data, org.bukkit.inventory.ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return 0;

        // Works on a decoded copy of the contents; changes only reach the record through
        // setItemsBase64 at the end.
        org.bukkit.inventory.ItemStack[] contents = data.fromBase64(data.getItemsBase64());
        // Per-slot cap, raised above vanilla only by an installed stack upgrade; the remaining
        // amount is taken from the visible stack size, so an item carrying its own amount key
        // counts as its visible amount.
        int limit = getStackLimit(data, item.getType());
        int remaining = item.getAmount();

        // First pass: stack with existing similar items
        for (int i = 0; i < contents.length; i++) {
            // First pass tops up existing similar stacks before any empty slot is used, so partial
            // stacks fill before new ones start.
            if (contents[i] != null && contents[i].isSimilar(item)) {
                int currentAmount = contents[i].getAmount();
                // Stacks above 64 keep their true count under amountKey, while their visible
                // amount stays at 64, so the true count is read from there when present.
                if (contents[i].hasItemMeta() && contents[i].getItemMeta().getPersistentDataContainer().has(amountKey, PersistentDataType.INTEGER)) {
                    currentAmount = contents[i].getItemMeta().getPersistentDataContainer().get(amountKey, PersistentDataType.INTEGER);
                }

                // Example: limit 256, slot holding 100 by amount key, adding 200: space 156, toAdd
                // 156, newAmount 256, remaining 44 left for the second pass.
                int space = limit - currentAmount;
                if (space > 0) {
                    int toAdd = Math.min(space, remaining);
                    int newAmount = currentAmount + toAdd;

                    org.bukkit.inventory.ItemStack updated = contents[i].clone();
                    // Counts above 64 cannot be shown by the stack size, so the true count goes
                    // into amountKey and a lore line, and the visible amount is pinned at 64.
                    if (newAmount > 64) {
                        ItemMeta meta = updated.getItemMeta();
                        meta.getPersistentDataContainer().set(amountKey, PersistentDataType.INTEGER, newAmount);
                        java.util.List<String> lore = meta.hasLore() ? meta.getLore() : new java.util.ArrayList<>();
                        // Drops any older amount line first so the item always shows exactly one
                        // current count.
                        lore.removeIf(l -> l.startsWith("§eAmount:"));
                        lore.add("§eAmount: " + newAmount);
                        meta.setLore(lore);
                        updated.setItemMeta(meta);
                        updated.setAmount(64);
                    } else {
                        updated.setAmount(newAmount);
                    }
                    contents[i] = updated;
                    remaining -= toAdd;
                }
            }
            // Stops scanning as soon as everything has been placed.
            if (remaining <= 0) break;
        }

        // Second pass: use empty slots
        if (remaining > 0) {
            // Second pass places the rest into empty or air slots, each filled up to the limit.
            for (int i = 0; i < contents.length; i++) {
                if (contents[i] == null || contents[i].getType() == Material.AIR) {
                    // Example: ender pearls with no stack upgrade have a limit of 16, so 40
                    // remaining fill three empty slots as 16, 16 and 8.
                    int toAdd = Math.min(limit, remaining);
                    org.bukkit.inventory.ItemStack newItem = item.clone();
                    if (toAdd > 64) {
                        ItemMeta meta = newItem.getItemMeta();
                        meta.getPersistentDataContainer().set(amountKey, PersistentDataType.INTEGER, toAdd);
                        java.util.List<String> lore = meta.hasLore() ? meta.getLore() : new java.util.ArrayList<>();
                        lore.removeIf(l -> l.startsWith("§eAmount:"));
                        lore.add("§eAmount: " + toAdd);
                        meta.setLore(lore);
                        newItem.setItemMeta(meta);
                        newItem.setAmount(64);
                    } else {
                        newItem.setAmount(toAdd);
                    }
                    contents[i] = newItem;
                    remaining -= toAdd;
                }
                if (remaining <= 0) break;
            }
        }

        // Writes back and queues a save only when at least one item was stored, so a full backpack
        // causes no disk write.
        if (remaining != item.getAmount()) {
            data.setItemsBase64(data.toBase64(contents));
            saveBackpacks();
        }

        // Zero means everything fit; a value equal to the input amount means nothing did.
        return remaining;
    }

    /**
     * Same search order as getActiveBackpack, but a backpack is only chosen if it has the magnet
     * upgrade, so an equipped backpack without it falls through to the inventory scan.
     */
    public BackpackData getActiveBackpackWithMagnet(Player player) {
        if (player == null || !player.isOnline()) return null;

        // Priority 1: Equipped back slot item
        org.bukkit.inventory.ItemStack backItem = curiosApi.getEquippedItem(player, "back", 0);
        if (isBackpack(backItem)) {
            String id = getBackpackUuidFromItem(backItem);
            if (id != null) {
                BackpackData data = backpacks.get(id);
                // Both a known record and an installed magnet upgrade are required; otherwise the
                // search continues.
                if (data != null && data.hasMagnetUpgrade(curiosApi)) return data;
            }
        }

        // Priority 2: Any backpack in inventory
        org.bukkit.inventory.ItemStack[] contents = player.getInventory().getContents();
        for (org.bukkit.inventory.ItemStack item : contents) {
            if (isBackpack(item)) {
                String id = getBackpackUuidFromItem(item);
                if (id == null) continue;
                BackpackData data = backpacks.get(id);
                if (data != null && data.hasMagnetUpgrade(curiosApi)) return data;
            }
        }

        return null;
    }

    /**
     * Mirror of getActiveBackpackWithMagnet that filters on the feeding upgrade instead.
     */
    public BackpackData getActiveBackpackWithFeeding(Player player) {
        if (player == null || !player.isOnline()) return null;

        // Priority 1: Equipped back slot item
        org.bukkit.inventory.ItemStack backItem = curiosApi.getEquippedItem(player, "back", 0);
        if (isBackpack(backItem)) {
            String id = getBackpackUuidFromItem(backItem);
            if (id != null) {
                BackpackData data = backpacks.get(id);
                if (data != null && data.hasFeedingUpgrade(curiosApi)) return data;
            }
        }

        // Priority 2: Any backpack in inventory
        org.bukkit.inventory.ItemStack[] contents = player.getInventory().getContents();
        for (org.bukkit.inventory.ItemStack item : contents) {
            if (isBackpack(item)) {
                String id = getBackpackUuidFromItem(item);
                if (id == null) continue;
                BackpackData data = backpacks.get(id);
                if (data != null && data.hasFeedingUpgrade(curiosApi)) return data;
            }
        }

        return null;
    }

    /**
     * Recalculates which abilities a player should have based on all their backpacks.
     */
    public void updatePlayerAbilities(Player player) {
        if (player == null || !player.isOnline()) return;

        // Both flags start false; the inventory scan below stops as soon as both are true, since
        // nothing can change the outcome after that.
        boolean hasMag = false;
        boolean hasFeed = false;

        // 1. Check equipped
        org.bukkit.inventory.ItemStack backItem = curiosApi.getEquippedItem(player, "back", 0);
        if (isBackpack(backItem) && getBackpackUuidFromItem(backItem) != null) {
            BackpackData data = getBackpackData(getBackpackUuidFromItem(backItem));
            if (data != null) {
                if (data.hasMagnetUpgrade(curiosApi)) hasMag = true;
                if (data.hasFeedingUpgrade(curiosApi)) hasFeed = true;
            }
        }

        // 2. Check inventory if not found yet
        if (!hasMag || !hasFeed) {
            // The inventory is scanned only if the equipped backpack did not already supply both
            // abilities; any backpack anywhere in the inventory can grant an ability.
            for (org.bukkit.inventory.ItemStack item : player.getInventory().getContents()) {
                if (isBackpack(item) && getBackpackUuidFromItem(item) != null) {
                    BackpackData data = getBackpackData(getBackpackUuidFromItem(item));
                    if (data != null) {
                        if (data.hasMagnetUpgrade(curiosApi)) hasMag = true;
                        if (data.hasFeedingUpgrade(curiosApi)) hasFeed = true;
                    }
                }
                if (hasMag && hasFeed) break;
            }
        }

        // Membership is set both ways, so removing the last backpack with an upgrade also removes
        // the player from that set.
        if (hasMag) magnetPlayers.add(player.getUniqueId());
        else magnetPlayers.remove(player.getUniqueId());

        if (hasFeed) feedingPlayers.add(player.getUniqueId());
        else feedingPlayers.remove(player.getUniqueId());
    }

    /**
     * Returns null for null items, items without meta or items without the UUID key.
     */
    private String getBackpackUuidFromItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(backpackUuidKey, PersistentDataType.STRING);
    }

    /**
     * Looks up the configured slot count by exact key; for a namespaced ID such as
     * "ns:iron_backpack" it retries with the part after the first colon, and any miss yields 27.
     */
    public int getBackpackSlots(String backpackId) {
        if (backpackSlots.containsKey(backpackId)) return backpackSlots.get(backpackId);
        // Fallback: check if it's a namespaced ID
        if (backpackId != null && backpackId.contains(":")) {
            String[] parts = backpackId.split(":");
            if (parts.length > 1) {
                // Only the second split segment is used, so "a:b:c" looks up "b".
                return backpackSlots.getOrDefault(parts[1], 27);
            }
        }
        return 27;
    }

    /**
     * Same lookup scheme as getBackpackSlots, but the default is 0 upgrade slots.
     */
    public int getUpgradeSlots(String backpackId) {
        if (upgradeSlots.containsKey(backpackId)) {
            return upgradeSlots.get(backpackId);
        }
        if (backpackId != null && backpackId.contains(":")) {
            String[] parts = backpackId.split(":");
            if (parts.length > 1) {
                return upgradeSlots.getOrDefault(parts[1], 0);
            }
        }
        return 0;
    }

    /**
     * Returns the per-slot cap for a material in this backpack; null arguments give 64.
     */
    public int getStackLimit(BackpackData data, Material material) {
        if (data == null || material == null) return 64;

        // Vanilla max stack size for this material (e.g. 16 for ender pearls, 64 for gravel)
        int defaultMax = material.getMaxStackSize();

        // Find the highest installed stack_upgrade_* tier in this backpack
        int highestTier = -1;
        // Installed upgrades are read as item stacks and identified by their Curios item ID.
        org.bukkit.inventory.ItemStack[] upgrades = data.getUpgradesAsItems();
        if (upgrades != null) {
            org.bukkit.NamespacedKey idKey = curiosApi.getItemIdKey();
            if (idKey != null) {
                for (org.bukkit.inventory.ItemStack item : upgrades) {
                    if (item == null || !item.hasItemMeta()) continue;
                    String id = item.getItemMeta().getPersistentDataContainer()
                            .get(idKey, PersistentDataType.STRING);
                    // The tier is the number after the "stack_upgrade_" prefix, so
                    // "stack_upgrade_0" is tier 0 and the highest tier present wins.
                    if (id != null && id.startsWith("stack_upgrade_")) {
                        try {
                            int tier = Integer.parseInt(id.substring("stack_upgrade_".length()));
                            // A non-numeric suffix throws and that upgrade is ignored.
                            if (tier > highestTier) highestTier = tier;
                        } catch (NumberFormatException ignored) {}
                    }
                }
            }
        }

        // No stack upgrade installed - keep vanilla cap
        if (highestTier < 0) return defaultMax;

        // Upgrade installed - use configured max for this tier
        int configMax = plugin.getConfigManager().getStackUpgradeMax(highestTier);

        // Never reduce an item below its vanilla max
        // Never-stack items (defaultMax = 1) must stay at 1 - upgrades don't make them stackable
        if (defaultMax <= 1) return defaultMax;
        // Example: ender pearls (vanilla 16) with a tier whose configured max is 256 give 256; if
        // the configured max were 8, the result stays 16.
        return Math.max(defaultMax, configMax);
    }

    /**
     * These two maps are declared after the constructor but, as instance field initializers, they
     * are created before the constructor body runs, so loadDefinitions can fill them.
     */
    private final Map<String, Integer> backpackSlots = new HashMap<>();
    /**
     * Filled per backpack key by registerBackpackItems alongside backpackSlots.
     */
    private final Map<String, Integer> upgradeSlots = new HashMap<>();

    /**
     * Maps an upgrade/backpack key that was skipped (version mismatch) to
     * the key that should be used as a substitute ingredient in recipes.
     * e.g. "stack_upgrade_0" -> "upgrade_base"
     */
    private final Map<String, String> recipeChainFallbacks = new HashMap<>();

    /** The last craftable backpack ID, used as chain fallback for backpacks. */
    private String lastCraftableBackpackId = null;

    /**
     * Maps alternative or older material names to current ones; resolveMaterialAlias tries this
     * map in both directions.
     */
    private static final Map<String, String> MATERIAL_ALIASES = new HashMap<>();
    static {
        // Static initializer runs after the static maps above are created and fills the color,
        // type and alias tables once per class load.
        COLOR_INDICES.put("black", 1);
        COLOR_INDICES.put("blue", 2);
        COLOR_INDICES.put("brown", 3);
        COLOR_INDICES.put("cyan", 4);
        COLOR_INDICES.put("gray", 5);
        COLOR_INDICES.put("green", 6);
        COLOR_INDICES.put("light_blue", 7);
        COLOR_INDICES.put("light_gray", 8);
        COLOR_INDICES.put("lime", 9);
        COLOR_INDICES.put("magenta", 10);
        COLOR_INDICES.put("orange", 11);
        COLOR_INDICES.put("pink", 12);
        COLOR_INDICES.put("purple", 13);
        COLOR_INDICES.put("red", 14);
        COLOR_INDICES.put("white", 15);
        COLOR_INDICES.put("yellow", 16);
        TYPE_INDICES.put("leather_backpack", 1);
        TYPE_INDICES.put("copper_backpack", 2);
        TYPE_INDICES.put("iron_backpack", 3);
        TYPE_INDICES.put("gold_backpack", 4);
        TYPE_INDICES.put("diamond_backpack", 5);
        TYPE_INDICES.put("netherite_backpack", 6);
        // Keys are the alternative names, values the current names; whichever side exists on the
        // running server is chosen during recipe loading.
        MATERIAL_ALIASES.put("GLISTERING_MELON", "GLISTERING_MELON_SLICE");
        MATERIAL_ALIASES.put("REDSTONE_DUST", "REDSTONE");
        MATERIAL_ALIASES.put("SCUTE", "TURTLE_SCUTE");
        MATERIAL_ALIASES.put("EMPTY_BUCKET", "BUCKET");
        MATERIAL_ALIASES.put("EYE_OF_ENDER", "ENDER_EYE");
        MATERIAL_ALIASES.put("BOTTLE_OF_ENCHANTING", "EXPERIENCE_BOTTLE");
    }

    private void loadDefinitions() {
        // Every derived set and map is cleared first, so a second call rebuilds definitions from
        // scratch rather than adding to stale entries.
        registeredBackpackIds.clear();
        registeredUpgradeIds.clear();
        backpackSlots.clear();
        upgradeSlots.clear();
        recipeChainFallbacks.clear();
        lastCraftableBackpackId = null;
        baseItemModels.clear();
        baseCMDs.clear();
        baseMaterials.clear();

        // ── Determine which optional materials exist on this server ──
        boolean copperAvailable = VersionUtil.hasMaterial("COPPER_BLOCK");

        // Pre-fills the ID sets from the config keys before any item or recipe is registered, so
        // resolveIngredient and isRecipeMaterialAvailable recognize custom IDs even when a recipe
        // refers to a key defined later in the file.
        FileConfiguration bpConfig = plugin.getConfigManager().getBackpacksConfig();
        if (bpConfig.contains("backpacks")) {
            registeredBackpackIds.addAll(bpConfig.getConfigurationSection("backpacks").getKeys(false));
        }
        FileConfiguration upConfig = plugin.getConfigManager().getUpgradesConfig();
        if (upConfig.contains("upgrades")) {
            for (String key : upConfig.getConfigurationSection("upgrades").getKeys(false)) {
                // stack_upgrade_0 (Copper Stack Upgrade) is skipped when copper is unavailable
                if (!copperAvailable && "stack_upgrade_0".equals(key)) {
                    // On servers without copper blocks this upgrade is left out of the ID set, so
                    // it is not treated as a custom ID during recipe loading.
                    continue; // skip silently
                }
                registeredUpgradeIds.add(key);
            }
        }

        // Register items before recipes so recipe ingredient IDs resolve
        registerBackpackItems(bpConfig, false);
        // Items are registered before recipes, and registerUpgradeItems records the
        // stack_upgrade_0 fallback that later recipe resolution needs.
        registerUpgradeItems(upConfig);

        // Register recipes
        registerBackpackRecipes(bpConfig);
        // Upgrade recipes come after backpack recipes; the backpack pass also builds the backpack
        // chain fallbacks.
        registerUpgradeRecipes(upConfig);
        // Mob drops run last because they check tiers against registeredBackpackIds.
        registerMobDrops();
    }

    /**
     * Creates or overwrites one Curios item per backpack key from config; hidden marks the items
     * hidden in the Curios catalog, and loadDefinitions passes false.
     */
    private void registerBackpackItems(FileConfiguration config, boolean hidden) {
        if (config == null || !config.contains("backpacks")) return;

        for (String key : config.getConfigurationSection("backpacks").getKeys(false)) {
            String path = "backpacks." + key + ".";
            // Missing config values fall back to these defaults: CHEST material, 27 slots, 0
            // upgrade slots, no model and a custom model data of -1 meaning unset.
            String name = config.getString(path + "name", "§6Backpack");
            String itemType = config.getString(path + "item", "CHEST");
            String itemModel = config.getString(path + "item_model");
            int cmd = config.getInt(path + "custom_model_data", -1);
            List<String> lore = config.getStringList(path + "lore");
            int slots = config.getInt(path + "slots", 27);
            int uSlots = config.getInt(path + "upgrade_slots", 0);

            // Slot counts are stored per raw config key, which getBackpackSlots and
            // getUpgradeSlots look up later.
            backpackSlots.put(key, slots);
            upgradeSlots.put(key, uSlots);

            baseItemModels.put(key, itemModel);
            baseCMDs.put(key, cmd);
            baseMaterials.put(key, itemType);

            registeredBackpackIds.add(key);

            // When createItem returns null, the existing catalog entry is fetched and its fields
            // overwritten instead; if both are null the item is skipped.
            ItemData itemData = curiosApi.createItem(plugin, key);
            if (itemData == null) {
                itemData = curiosApi.getItemData(key);
            }

            if (itemData != null) {
                itemData.setDisplayName(name);
                itemData.setMaterial(itemType);
                itemData.setItemModel(itemModel);
                if (cmd >= 0) itemData.setCustomModelData(cmd);
                if (!lore.isEmpty()) itemData.setLore(lore);
                // Assigns the item to the "back" slot, the slot every getActiveBackpack variant
                // reads.
                itemData.setSlotType("back");
                
                // Prevent re-registering craft recipes in Curios API
                itemData.setRecipes(java.util.Collections.emptyList());

                // Any Curios-side recipe list is emptied before this, so recipes come only from
                // the registerBackpackRecipes pass.
                if (hidden) {
                    curiosApi.setItemHidden(key, true);
                }
                
                // Persists the item data, then stores the model configuration, passing the CMD
                // only when one was configured.
                curiosApi.saveItemData(key);
                curiosApi.setItemModelConfig(key, true, itemType,
                        cmd >= 0 ? cmd : null,
                        itemModel, null, 45.0f);
            }
        }
    }

    /**
     * Registers each backpack's recipes and tracks the most recent key that is obtainable; a
     * backpack whose recipes all fail is mapped to that key so recipes using it as an ingredient
     * can substitute it.
     */
    private void registerBackpackRecipes(FileConfiguration config) {
        if (config == null || !config.contains("backpacks")) return;

        for (String key : config.getConfigurationSection("backpacks").getKeys(false)) {
            String path = "backpacks." + key + ".";
            if (config.contains(path + "recipes")) {
                // The plural "recipes" list form lets one backpack have several recipes; one
                // success is enough to count as craftable.
                java.util.List<java.util.Map<?, ?>> recipes = config.getMapList(path + "recipes");
                boolean anySuccess = false;
                for (java.util.Map<?, ?> r : recipes) {
                    if (loadAndRegisterRecipeFromMap(r, key, "backpack")) {
                        anySuccess = true;
                    }
                }
                // Example: if copper_backpack's recipes all fail and leather_backpack came before
                // it, copper_backpack maps to leather_backpack, and a later recipe needing
                // copper_backpack resolves to leather_backpack.
                if (anySuccess) {
                    lastCraftableBackpackId = key;
                } else if (lastCraftableBackpackId != null) {
                    recipeChainFallbacks.put(key, lastCraftableBackpackId);
                }
            } else if (config.contains(path + "recipe")) {
                if (loadAndRegisterRecipe(config, path, key, "backpack")) {
                    lastCraftableBackpackId = key;
                } else if (lastCraftableBackpackId != null) {
                    recipeChainFallbacks.put(key, lastCraftableBackpackId);
                }
            } else {
                // A backpack with no recipe at all still becomes the chain target, since nothing
                // about it failed.
                lastCraftableBackpackId = key;
            }
        }
    }

    /**
     * Registers one Curios item per upgrade key; unlike backpacks, upgrades get no slot type and
     * no model configuration call.
     */
    private void registerUpgradeItems(FileConfiguration config) {
        if (config == null || !config.contains("upgrades")) return;

        boolean copperAvailable = VersionUtil.hasMaterial("COPPER_INGOT");

        for (String key : config.getConfigurationSection("upgrades").getKeys(false)) {
            // Skip stack_upgrade_0 when copper is unavailable and substitute upgrade_base in recipes
            if (!copperAvailable && "stack_upgrade_0".equals(key)) {
                // On servers without copper ingots, any recipe naming stack_upgrade_0 will use
                // upgrade_base in its place.
                recipeChainFallbacks.put("stack_upgrade_0", "upgrade_base");
                continue;
            }

            registeredUpgradeIds.add(key);
            String path = "upgrades." + key + ".";
            String name = config.getString(path + "name", "§bUpgrade");
            String itemType = config.getString(path + "item", "PAPER");
            String itemModel = config.getString(path + "item_model");
            int cmd = config.getInt(path + "custom_model_data", -1);
            List<String> lore = config.getStringList(path + "lore");

            ItemData itemData = curiosApi.createItem(plugin, key);
            if (itemData == null) {
                itemData = curiosApi.getItemData(key);
            }

            if (itemData != null) {
                itemData.setDisplayName(name);
                itemData.setMaterial(itemType);
                itemData.setItemModel(itemModel);
                if (cmd >= 0) itemData.setCustomModelData(cmd);
                if (!lore.isEmpty()) itemData.setLore(lore);
                
                // Prevent re-registering craft recipes
                itemData.setRecipes(java.util.Collections.emptyList());

                curiosApi.saveItemData(key);
            }
        }
    }

    /**
     * The boolean result of each load is ignored here; upgrades build no chain fallbacks beyond
     * the stack_upgrade_0 entry.
     */
    private void registerUpgradeRecipes(FileConfiguration config) {
        if (config == null || !config.contains("upgrades")) return;

        boolean copperAvailable = VersionUtil.hasMaterial("COPPER_INGOT");

        for (String key : config.getConfigurationSection("upgrades").getKeys(false)) {
            // Don't try to load a recipe for an upgrade that was never registered
            if (!copperAvailable && "stack_upgrade_0".equals(key)) continue;

            String path = "upgrades." + key + ".";
            if (config.contains(path + "recipe")) {
                loadAndRegisterRecipe(config, path, key, "upgrade");
            }
        }
    }

    /**
     * Builds a recipe from one entry of a "recipes" list and registers it; returns false,
     * registering nothing, as soon as a needed material is unavailable on this server.
     */
    private boolean loadAndRegisterRecipeFromMap(java.util.Map<?, ?> recipeMap, String itemKey, String itemType) {
        Object typeObj = recipeMap.get("type");
        String recipeTypeStr = typeObj instanceof String ? (String) typeObj : "SHAPED";
        RecipeData.RecipeType rType;
        try {
            // A missing or unknown type string falls back to SHAPED.
            rType = RecipeData.RecipeType.valueOf(recipeTypeStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            rType = RecipeData.RecipeType.SHAPED;
        }

        RecipeData recipe = new RecipeData(rType);

        // Shapeless ingredients come as a plain list; each string gets the next letter A, B, C and
        // so on, and non-string entries are skipped without using a letter.
        if (rType == RecipeData.RecipeType.SHAPELESS) {
            Object ingredientsObj = recipeMap.get("ingredients");
            if (ingredientsObj instanceof java.util.List) {
                java.util.List<?> ingredients = (java.util.List<?>) ingredientsObj;
                int idx = 0;
                for (Object ing : ingredients) {
                    if (ing instanceof String) {
                        String resolved = resolveIngredient((String) ing);
                        if (!isRecipeMaterialAvailable(resolved)) return false;
                        char c = (char) ('A' + (idx++));
                        recipe.addIngredient(c, resolved);
                    }
                }
            }
        } else if (rType == RecipeData.RecipeType.SHAPED) {
            // Non-string rows are dropped before the shape is padded or trimmed to a 3x3 grid.
            Object shapeObj = recipeMap.get("shape");
            if (shapeObj instanceof java.util.List) {
                java.util.List<String> shapeList = new java.util.ArrayList<>();
                for (Object s : (java.util.List<?>) shapeObj) {
                    if (s instanceof String) shapeList.add((String) s);
                }
                recipe.setShape(normalizeShape(shapeList));
            }
            Object ingredientsObj = recipeMap.get("ingredients");
            // Map form: each key's first character is the shape symbol, and its value is the
            // ingredient ID.
            if (ingredientsObj instanceof java.util.Map) {
                java.util.Map<?, ?> ingredients = (java.util.Map<?, ?>) ingredientsObj;
                for (java.util.Map.Entry<?, ?> entry : ingredients.entrySet()) {
                    if (entry.getKey() instanceof String && entry.getValue() instanceof String) {
                        String resolved = resolveIngredient((String) entry.getValue());
                        if (!isRecipeMaterialAvailable(resolved)) return false;
                        recipe.addIngredient(((String) entry.getKey()).charAt(0), resolved);
                    }
                }
            } else if (ingredientsObj instanceof java.util.List) {
                // List-of-maps form: each list element is a map of symbol to ingredient, and all
                // elements are merged into the same recipe.
                java.util.List<?> ingredientsList = (java.util.List<?>) ingredientsObj;
                for (Object entryObj : ingredientsList) {
                    if (entryObj instanceof java.util.Map) {
                        java.util.Map<?, ?> entryMap = (java.util.Map<?, ?>) entryObj;
                        for (java.util.Map.Entry<?, ?> entry : entryMap.entrySet()) {
                            if (entry.getKey() instanceof String && entry.getValue() instanceof String) {
                                String resolved = resolveIngredient((String) entry.getValue());
                                if (!isRecipeMaterialAvailable(resolved)) return false;
                                recipe.addIngredient(((String) entry.getKey()).charAt(0), resolved);
                            }
                        }
                    }
                }
            }
        } else if (rType == RecipeData.RecipeType.SMITHING) {
            // Smithing needs base and addition; an unavailable template is dropped rather than
            // failing the recipe.
            Object baseObj = recipeMap.get("base");
            Object additionObj = recipeMap.get("addition");
            Object templateObj = recipeMap.get("template");

            String base = baseObj instanceof String ? resolveIngredient((String) baseObj) : null;
            String addition = additionObj instanceof String ? resolveIngredient((String) additionObj) : null;
            String template = templateObj instanceof String ? resolveIngredient((String) templateObj) : null;
            
            if (base != null && addition != null) {
                if (isRecipeMaterialAvailable(base) && isRecipeMaterialAvailable(addition)) {
                    if (template != null && !isRecipeMaterialAvailable(template)) {
                        template = null;
                    }
                    recipe.setBaseItem(base);
                    recipe.setAdditionItem(addition);
                    recipe.setTemplateItem(template);
                } else {
                    return false;
                }
            } else {
                // Missing or non-string base or addition fails the recipe.
                return false;
            }
        }
        
        // Any other recipe type reaches this call with only its type set.
        curiosApi.registerItemRecipe(itemKey, recipe);
        return true;
    }

    /**
     * Registers one drop per enabled tier and entity type, splitting the base chance among tiers
     * by weight.
     */
    private void registerMobDrops() {
        ConfigManager configManager = plugin.getConfigManager();

        // Check if mob drops are enabled
        if (!configManager.isMobDropsEnabled()) {
            plugin.getLogger().info("Backpack mob drops disabled in config.");
            return;
        }

        // Read configuration
        double baseChance = configManager.getMobDropChance();
        java.util.List<String> entityTypes = configManager.getMobDropEntityTypes();
        java.util.Map<String, ConfigManager.MobDropTier> tiers = configManager.getMobDropTiers();
        boolean showModel = configManager.isShowModelOnMob();

        // Build available tiers list, filtering by version
        java.util.List<ConfigManager.MobDropTier> availableTiers = new java.util.ArrayList<>();
        // Only tiers that survive all checks add to the weight total, so skipped tiers do not
        // dilute the others.
        int totalWeight = 0;

        for (ConfigManager.MobDropTier tier : tiers.values()) {
            // Tiers disabled in config are left out of the pool.
            if (!tier.isEnabled()) continue;

            // Check if required material exists
            if (tier.getRequiresMaterial() != null) {
                // A tier whose required material does not exist on this server version is skipped.
                Material requiredMat = VersionUtil.getMaterial(tier.getRequiresMaterial());
                if (requiredMat == null) {
                    plugin.getLogger().info("Mob drop tier '" + tier.getBackpackId() + "' skipped — required material '" + tier.getRequiresMaterial() + "' not available on this server version.");
                    continue;
                }
            }

            // Validate backpack exists
            if (!registeredBackpackIds.contains(tier.getBackpackId())) {
                // A tier naming a backpack key that was not registered is skipped with a warning.
                plugin.getLogger().warning("Mob drop tier references unknown backpack: " + tier.getBackpackId());
                continue;
            }

            availableTiers.add(tier);
            totalWeight += tier.getWeight();
        }

        // Returns early when no tier is left or the weights sum to zero or less, which also keeps
        // the division below from using a zero total.
        if (availableTiers.isEmpty() || totalWeight <= 0) {
            plugin.getLogger().info("No valid mob drop tiers available.");
            return;
        }

        // Get backpack configs for model info
        FileConfiguration bpConfig = configManager.getBackpacksConfig();

        int registered = 0;

        // Register mob drops for each tier and entity type combination
        for (ConfigManager.MobDropTier tier : availableTiers) {
            // Example: base chance 0.05 with tier weights 3 and 1 gives 0.0375 and 0.0125, so the
            // chances still sum to the base chance.
            double tierChance = baseChance * ((double) tier.getWeight() / totalWeight);

            String backpackId = tier.getBackpackId();

            for (String entityType : entityTypes) {
                // Entity types are uppercased before being stored on the drop.
                MobDropData mobDrop = new MobDropData(
                        entityType.toUpperCase(),
                        tierChance,
                        1,
                        1
                );

                // Set model if enabled
                if (showModel) {
                    String bpPath = "backpacks." + backpackId + ".";
                    String itemType = bpConfig.getString(bpPath + "item", "CARROT_ON_A_STICK");
                    String itemModel = bpConfig.getString(bpPath + "item_model");
                    int cmd = bpConfig.getInt(bpPath + "custom_model_data", -1);

                    mobDrop.setModelEnabled(true);
                    mobDrop.setModelItem(itemType);
                    mobDrop.setModelItemModel(itemModel);
                    if (cmd >= 0) mobDrop.setModelCustomModelData(cmd);
                }

                curiosApi.registerItemMobDrop(backpackId, mobDrop);
                registered++;
            }

            // Set mob drop model config per entity type
            if (showModel) {
                String bpPath = "backpacks." + backpackId + ".";
                String itemType = bpConfig.getString(bpPath + "item", "CARROT_ON_A_STICK");
                String itemModel = bpConfig.getString(bpPath + "item_model");
                int cmd = bpConfig.getInt(bpPath + "custom_model_data", -1);

                // Model config is also stored per backpack and entity type in the Curios catalog,
                // using the same values placed on each drop.
                for (String entityType : entityTypes) {
                    curiosApi.setMobDropModelConfig(
                            backpackId,
                            entityType.toUpperCase(),
                            true,
                            itemType,
                            cmd >= 0 ? cmd : null,
                            itemModel
                    );
                }
            }

            // Saved once per tier, after all of its entity types are registered.
            curiosApi.saveItemData(backpackId);
        }

        plugin.getLogger().info("Registered " + registered + " backpack mob drop entries across "
                + availableTiers.size() + " tiers and " + entityTypes.size() + " entity types.");
    }

    /**
     * Returns a name that exists on this server when an alias pair allows it, otherwise the input
     * unchanged; null stays null.
     */
    private String resolveMaterialAlias(String material) {
        if (material == null) return null;
        
        String upper = material.toUpperCase();
        
        // Try alias lookup
        String alias = MATERIAL_ALIASES.get(upper);
        // Forward direction: "EYE_OF_ENDER" becomes "ENDER_EYE" when ENDER_EYE exists.
        if (alias != null && VersionUtil.getMaterial(alias) != null) {
            return alias;
        }
        
        // Try reverse lookup (old name that has same material under new name)
        for (java.util.Map.Entry<String, String> entry : MATERIAL_ALIASES.entrySet()) {
            // Reverse direction: "TURTLE_SCUTE" becomes "SCUTE" when only SCUTE exists; the
            // comparison ignores case.
            if (entry.getValue().equalsIgnoreCase(material)) {
                if (VersionUtil.getMaterial(entry.getKey()) != null) {
                    return entry.getKey();
                }
            }
        }
        
        // Returned with the caller's original casing, not the uppercased form.
        return material;
    }

    /**
     * Returns true if the given material name exists on the running server version.
     * Custom item IDs (namespaced or registered backpack/upgrade IDs) always return true.
     */
    private boolean isRecipeMaterialAvailable(String material) {
        // A null or empty name counts as available, so it never fails a recipe by itself.
        if (material == null || material.isEmpty()) return true;
        // Namespaced or dotted IDs are assumed to be custom items and are not checked against
        // materials.
        if (material.contains(":") || material.contains(".")) return true;
        String upper = material.toUpperCase();
        // Custom IDs pass through
        if (registeredBackpackIds.stream().anyMatch(id -> id.equalsIgnoreCase(upper))
                || registeredUpgradeIds.stream().anyMatch(id -> id.equalsIgnoreCase(upper))) {
            return true;
        }
        // Plain names are alias-resolved and then checked with VersionUtil.getMaterial.
        String resolved = resolveMaterialAlias(upper);
        return VersionUtil.getMaterial(resolved) != null;
    }

    /**
     * Resolves a raw ingredient value from a recipe definition:
     * - strips the p_backpack: prefix
     * - substitutes a chain fallback if the referenced key was skipped on this version
     * - resolves material aliases for cross-version material names
     */
    private String resolveIngredient(String ingVal) {
        // Order: the prefix is stripped first, then a chain fallback is applied, then aliases, so
        // a substituted key is alias-checked too.
        if (ingVal == null) return null;
        // Strip namespace prefix
        if (ingVal.startsWith("p_backpack:")) ingVal = ingVal.substring("p_backpack:".length());

        // If the referenced key was skipped on this version, substitute its chain fallback
        if (recipeChainFallbacks.containsKey(ingVal)) {
            // Example: on a server without copper ingots, "p_backpack:stack_upgrade_0" becomes
            // "stack_upgrade_0" and then "upgrade_base".
            String fallback = recipeChainFallbacks.get(ingVal);
            plugin.getLogger().info("Recipe ingredient '" + ingVal + "' was skipped, substituting '" + fallback + "'.");
            ingVal = fallback;
        }
        
        // Resolve material aliases for vanilla materials
        if (!registeredBackpackIds.contains(ingVal) && !registeredUpgradeIds.contains(ingVal)) {
            // Only resolve if it's not a namespaced or dotted ID
            if (!ingVal.contains(":") && !ingVal.contains(".")) {
                // Only plain names that are not registered IDs go through alias resolution.
                ingVal = resolveMaterialAlias(ingVal);
            }
        }
        
        return ingVal;
    }

    /**
     * Builds and registers the single "recipe" section form; returns false without registering
     * when any material is unavailable.
     */
    private boolean loadAndRegisterRecipe(FileConfiguration config, String path, String itemKey, String itemType) {
        // The type is uppercased here; an unknown type falls back to SHAPED below.
        String recipeTypeStr = config.getString(path + "recipe.type", "SHAPED").toUpperCase();
        RecipeData.RecipeType rType;
        try {
            rType = RecipeData.RecipeType.valueOf(recipeTypeStr);
        } catch (IllegalArgumentException e) {
            rType = RecipeData.RecipeType.SHAPED;
        }

        RecipeData recipe = new RecipeData(rType);

        // Reads the section's direct values so the smithing fields can be handled like the map
        // form.
        java.util.Map<String, Object> recipeMap = config.getConfigurationSection(path + "recipe").getValues(false);
        if (rType == RecipeData.RecipeType.SMITHING) {
            Object baseObj = recipeMap.get("base");
            Object additionObj = recipeMap.get("addition");
            Object templateObj = recipeMap.get("template");
            
            String base = baseObj instanceof String ? resolveIngredient((String) baseObj) : null;
            String addition = additionObj instanceof String ? resolveIngredient((String) additionObj) : null;
            String template = templateObj instanceof String ? resolveIngredient((String) templateObj) : null;
            
            // A missing or non-string base or addition fails the recipe.
            if (base == null || addition == null) {
                return false;
            }
            
            // Check each material individually - an unavailable template is just dropped
            if (!isRecipeMaterialAvailable(base) || !isRecipeMaterialAvailable(addition)) {
                return false;
            }
            if (template != null && !isRecipeMaterialAvailable(template)) {
                template = null;
            }
            
            recipe.setBaseItem(base);
            recipe.setAdditionItem(addition);
            recipe.setTemplateItem(template);
        } else {
            // The shape is only set when rows are present; an empty list leaves the recipe without
            // a shape.
            java.util.List<String> shapeList = config.getStringList(path + "recipe.shape");
            if (!shapeList.isEmpty()) {
                recipe.setShape(normalizeShape(shapeList));
            }

            if (config.contains(path + "recipe.ingredients")) {
                // Every ingredient is resolved and checked; one unavailable material rejects the
                // whole recipe.
                for (String ingKey : config.getConfigurationSection(path + "recipe.ingredients").getKeys(false)) {
                    String ingVal = resolveIngredient(config.getString(path + "recipe.ingredients." + ingKey));

                    // Skip this entire recipe if a required material does not exist on
                    // this server version. Partial (broken) recipes are worse than no recipe.
                    if (!isRecipeMaterialAvailable(ingVal)) {
                        plugin.getLogger().warning("Material '" + ingVal + "' not available on server version "
                                + VersionUtil.getVersionString() + ", skipping recipe for "
                                + itemType + " '" + itemKey + "'.");
                        return false;
                    }

                    // Keys longer than one character are still checked for availability but are
                    // not added as ingredients.
                    if (ingKey.length() == 1) {
                        recipe.addIngredient(ingKey.charAt(0), ingVal);
                    }
                }
            }
        }

        curiosApi.registerItemRecipe(itemKey, recipe);
        return true;
    }

    /**
     * Always returns three rows of exactly three characters; for example ["_A_", "AB"] becomes ["
     * A ", "AB ", "   "].
     */
    private String[] normalizeShape(java.util.List<String> shapeList) {
        String[] shape = new String[3];
        for (int i = 0; i < 3; i++) {
            String row = "";
            if (i < shapeList.size()) {
                // Underscores stand for empty slots
                row = shapeList.get(i).replace('_', ' ');
            }
            // Rows longer than three are cut to their first three characters; shorter ones are
            // padded with spaces.
            if (row.length() > 3) {
                row = row.substring(0, 3);
            } else {
                while (row.length() < 3) {
                    row += " ";
                }
            }
            shape[i] = row;
        }
        return shape;
    }

    /**
     * Copies the source backpack's UUID onto the transfer result so the crafted item keeps the
     * same stored contents.
     */
    @EventHandler
    public void onRecipeTransfer(CuriosRecipeTransferEvent event) {
        org.bukkit.inventory.ItemStack source = event.getSource();
        org.bukkit.inventory.ItemStack result = event.getResult();

        // Only reacts when the source is one of these backpacks and the result has meta.
        if (!isBackpack(source) || result == null || result.getItemMeta() == null) return;

        org.bukkit.inventory.meta.ItemMeta sourceMeta = source.getItemMeta();
        org.bukkit.inventory.meta.ItemMeta resultMeta = result.getItemMeta();
        org.bukkit.persistence.PersistentDataContainer sourceContainer = sourceMeta.getPersistentDataContainer();
        org.bukkit.persistence.PersistentDataContainer resultContainer = resultMeta.getPersistentDataContainer();

        if (sourceContainer.has(backpackUuidKey, org.bukkit.persistence.PersistentDataType.STRING)) {
            String uuid = sourceContainer.get(backpackUuidKey, org.bukkit.persistence.PersistentDataType.STRING);
            resultContainer.set(backpackUuidKey, org.bukkit.persistence.PersistentDataType.STRING, uuid);

            java.util.List<String> lore = resultMeta.hasLore() ? resultMeta.getLore() : new java.util.ArrayList<>();
            // Adds the UUID lore line only if none is present, so repeated transfers do not stack
            // duplicate lines.
            boolean hasUuidLine = lore.stream().anyMatch(l -> l.startsWith("§8UUID:"));
            if (!hasUuidLine) {
                lore.add("§8UUID: " + uuid);
            }
            resultMeta.setLore(lore);
            result.setItemMeta(resultMeta);
        }
    }

    /**
     * Gives the result of a normal craft a record and its dyed model via processBackpackResult.
     */
    @EventHandler
    public void onCraft(org.bukkit.event.inventory.CraftItemEvent event) {
        org.bukkit.inventory.ItemStack result = event.getInventory().getResult();
        processBackpackResult(result);
    }

    /**
     * Handles taking a backpack out of a smithing result slot, giving it the UUID of the backpack
     * placed in the inputs when it has none.
     */
    @EventHandler
    public void onSmithingResultClick(org.bukkit.event.inventory.InventoryClickEvent event) {
        if (event.getInventory() == null) return;
        // The inventory type is compared by its enum name, so this code does not reference a
        // SMITHING constant directly.
        String typeName = event.getInventory().getType().name();
        if (!"SMITHING".equals(typeName)) return;
        if (event.getSlotType() != org.bukkit.event.inventory.InventoryType.SlotType.RESULT) return;
        org.bukkit.inventory.ItemStack result = event.getCurrentItem();
        if (result == null || !isBackpack(result)) return;
        org.bukkit.inventory.meta.ItemMeta resultMeta = result.getItemMeta();
        org.bukkit.persistence.PersistentDataContainer resultPdc = resultMeta.getPersistentDataContainer();
        String existingUuid = resultPdc.get(backpackUuidKey, org.bukkit.persistence.PersistentDataType.STRING);
        // A result that already has a UUID is only passed to processBackpackResult.
        if (existingUuid == null) {
            Inventory smithingInv = event.getInventory();
            // The first input backpack with a UUID supplies it; the loop stops after that copy.
            for (int i = 0; i < smithingInv.getSize(); i++) {
                org.bukkit.inventory.ItemStack slot = smithingInv.getItem(i);
                if (slot != null && isBackpack(slot) && slot.hasItemMeta()) {
                    String sourceUuid = slot.getItemMeta().getPersistentDataContainer()
                            .get(backpackUuidKey, org.bukkit.persistence.PersistentDataType.STRING);
                    if (sourceUuid != null) {
                        resultPdc.set(backpackUuidKey, org.bukkit.persistence.PersistentDataType.STRING, sourceUuid);
                        java.util.List<String> lore = resultMeta.hasLore() ? resultMeta.getLore() : new java.util.ArrayList<>();
                        boolean hasUuidLine = lore.stream().anyMatch(l -> l.startsWith("§8UUID:"));
                        if (!hasUuidLine) lore.add("§8UUID: " + sourceUuid);
                        resultMeta.setLore(lore);
                        result.setItemMeta(resultMeta);
                        break;
                    }
                }
            }
        }
        processBackpackResult(result);
    }

    /**
     * Looks up SmithItemEvent by name and registers a handler that processes its result; any
     * failure is logged and the smithing click handler stays the only smithing hook.
     */
    @SuppressWarnings("unchecked")
    private void registerSmithItemHandler() {
        try {
            Class<? extends org.bukkit.event.Event> smithClass =
                    (Class<? extends org.bukkit.event.Event>) Class.forName("org.bukkit.event.inventory.SmithItemEvent");
            // An empty listener object only serves as the owner the plugin manager registers the
            // executor under.
            org.bukkit.event.Listener smithListener = new org.bukkit.event.Listener() {};
            Bukkit.getPluginManager().registerEvent(
                    smithClass,
                    smithListener,
                    org.bukkit.event.EventPriority.NORMAL,
                    (listener, event) -> {
                        if (smithClass.isInstance(event)) {
                            try {
                                org.bukkit.event.inventory.InventoryEvent invEvent =
                                        (org.bukkit.event.inventory.InventoryEvent) event;
                                Inventory inv = invEvent.getInventory();
                                // getResult is invoked reflectively on the inventory; any
                                // exception inside the handler is swallowed.
                                java.lang.reflect.Method getResult = inv.getClass().getMethod("getResult");
                                org.bukkit.inventory.ItemStack result =
                                        (org.bukkit.inventory.ItemStack) getResult.invoke(inv);
                                processBackpackResult(result);
                            } catch (Exception ignored) {}
                        }
                    },
                    plugin
            );
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to register SmithItemEvent handler: " + e.getMessage());
        }
    }

    public boolean isRegisteredBackpack(String id) {
        return registeredBackpackIds.contains(id);
    }

    /**
     * Makes sure a crafted or smithed backpack has a record matching its item ID, then applies the
     * dyed model; non-backpacks are ignored.
     */
    void processBackpackResult(org.bukkit.inventory.ItemStack result) {
        if (result == null || !isBackpack(result)) return;

        org.bukkit.inventory.meta.ItemMeta resultMeta = result.getItemMeta();
        org.bukkit.persistence.PersistentDataContainer resultContainer =
                resultMeta.getPersistentDataContainer();

        // The item's Curios ID is the backpack type stored in the record.
        String resultId = resultContainer.get(curiosApi.getItemIdKey(),
                org.bukkit.persistence.PersistentDataType.STRING);
        String uuidStr = resultContainer.get(backpackUuidKey,
                org.bukkit.persistence.PersistentDataType.STRING);
        String initialColor = resultContainer.get(colorKey,
                org.bukkit.persistence.PersistentDataType.STRING);

        BackpackData data;
        // Three cases: known UUID, UUID with no record, and no UUID at all.
        if (uuidStr != null) {
            data = backpacks.get(uuidStr);
            if (data != null) {
                // Example: a leather backpack upgraded to iron keeps its UUID; its record type
                // becomes the iron key and its contents are resized to the iron slot count.
                if (!data.getType().equals(resultId)) {
                    data.setType(resultId);
                    int newSlots = getBackpackSlots(resultId);
                    data.resize(newSlots);
                    saveBackpacks();
                }
            } else {
                // A UUID found on the item but absent from the map gets a fresh, uncolored record;
                // a malformed string makes UUID.fromString throw.
                data = new BackpackData(java.util.UUID.fromString(uuidStr), resultId, null);
                backpacks.put(uuidStr, data);
                saveBackpacks();
            }
        } else {
            // New items get a random UUID in their persistent data plus a visible UUID lore line.
            java.util.UUID newUuid = java.util.UUID.randomUUID();
            uuidStr = newUuid.toString();
            resultContainer.set(backpackUuidKey,
                    org.bukkit.persistence.PersistentDataType.STRING, uuidStr);
            java.util.List<String> lore = resultMeta.hasLore()
                    ? resultMeta.getLore() : new java.util.ArrayList<>();
            lore.add("§8UUID: " + uuidStr);
            resultMeta.setLore(lore);
            result.setItemMeta(resultMeta);

            data = new BackpackData(newUuid, resultId, initialColor);
            backpacks.put(uuidStr, data);
            // The color tag moves into the record and is removed from the item, so later reads
            // take the color from the record.
            if (initialColor != null) {
                resultContainer.remove(colorKey);
                result.setItemMeta(resultMeta);
            }
            saveBackpacks();
        }
        // Runs for every case so the model always matches the record's current type and color.
        updateBackpackItem(result, data);
    }

    /**
     * Writes synchronously, unlike saveBackpacks, so changes queued in the debounce window are not
     * lost on disable.
     */
    public void shutdown() {
        // Flush any pending save immediately on shutdown
        performSave();
    }

    /**
     * Rebuilds records from the data file; a missing file or section leaves the map empty.
     */
    private void loadBackpacks() {
        if (!dataFile.exists()) return;
        FileConfiguration config = YamlConfiguration.loadConfiguration(dataFile);
        if (!config.contains("backpacks")) return;

        for (String key : config.getConfigurationSection("backpacks").getKeys(false)) {
            // Each key must be a valid UUID string, or UUID.fromString throws and loading stops
            // there.
            java.util.UUID uuid = java.util.UUID.fromString(key);
            String type = config.getString("backpacks." + key + ".type", "leather_backpack");
            String color = config.getString("backpacks." + key + ".color", null);
            BackpackData data = new BackpackData(uuid, type, color);

            data.setJukeboxDisc(config.getString("backpacks." + key + ".jukeboxDisc", null));
            data.setItemsBase64(config.getString("backpacks." + key + ".inventory", ""));

            // Older files stored upgrades as a list; such data is discarded and the upgrades start
            // empty.
            if (config.isList("backpacks." + key + ".upgrades")) {
                plugin.getLogger().warning("Legacy upgrade data found for " + key + ". Clearing upgrades as format changed.");
                data.setUpgradesBase64("");
            } else {
                data.setUpgradesBase64(config.getString("backpacks." + key + ".upgrades", ""));
            }

            backpacks.put(key, data);
        }
    }

    // Synchronized together with performSave so serialization never runs concurrently
    private synchronized String serializeBackpacksToString() {
        // Builds a fresh YAML document from every record in the map and returns it as text.
        FileConfiguration config = new YamlConfiguration();
        for (Map.Entry<String, BackpackData> entry : backpacks.entrySet()) {
            String key = entry.getKey();
            BackpackData data = entry.getValue();
            config.set("backpacks." + key + ".type", data.getType());
            config.set("backpacks." + key + ".color", data.getColor());
            config.set("backpacks." + key + ".jukeboxDisc", data.getJukeboxDisc());
            config.set("backpacks." + key + ".inventory", data.getItemsBase64());
            config.set("backpacks." + key + ".upgrades", data.getUpgradesBase64());
        }
        return config.saveToString();
    }

    /**
     * Debounced save: snapshots the data as a string on the main thread after a delay,
     * then writes it to disk asynchronously.
     */
    public void saveBackpacks() {
        // The first call in a window schedules the work; calls made before it runs return at once,
        // and the single scheduled task saves every change made meanwhile.
        if (saveQueued) return;
        saveQueued = true;

        // Schedule serialization + async write as one chain on the main thread
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Snapshot under the serialization lock to prevent concurrent modification
            String yamlString = serializeBackpacksToString();
            // The flag is cleared right after the snapshot is taken, so changes made during the
            // disk write queue a new save.
            saveQueued = false; // Allow a new save to be queued

            // Only the prepared string crosses to the async thread, so the file write never reads
            // the records themselves.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    Files.write(dataFile.toPath(), yamlString.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                } catch (java.io.IOException e) {
                    plugin.getLogger().severe("Could not save backpacks: " + e.getMessage());
                }
            });
        }, 40L); // 2 second debounce window
    }

    /** Synchronous save used only during shutdown (plugin disable). */
    private synchronized void performSave() {
        // Shares the monitor with serializeBackpacksToString; the nested call re-enters the same
        // lock.
        try {
            String yamlString = serializeBackpacksToString();
            Files.write(dataFile.toPath(), yamlString.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            plugin.getLogger().severe("Could not save backpacks: " + e.getMessage());
        }
    }

    /**
     * Returns the configured base model for a backpack type, swapping its final "base" segment for
     * the color when one is given.
     */
    public String getDyedModel(String type, String color) {
        String baseModel = baseItemModels.get(type);
        // Models ending in "/base" get their last segment replaced by the color
        if (color == null) return baseModel;
        if (baseModel != null && baseModel.endsWith("/base")) {
            // Example: "models/leather/base" with color "red" becomes "models/leather/red"; a
            // model not ending in "/base" is returned unchanged.
            return baseModel.substring(0, baseModel.length() - 4) + color;
        }
        return baseModel;
    }

    /**
     * Example: iron_backpack (type 3) dyed red (color 14) gives 100000 + 1400 + 3 = 101403; with
     * no or an unknown color it gives 100003.
     */
    public Integer getDyedCMD(String type, String color) {
        Integer typeIdx = TYPE_INDICES.get(type);
        if (typeIdx == null) return baseCMDs.get(type);
        int colorIdx = 0; // 'base' color fallback
        if (color != null) {
            colorIdx = COLOR_INDICES.getOrDefault(color.toLowerCase(), 0);
        }
        return 100000 + (colorIdx * 100) + typeIdx;
    }

    public org.bukkit.NamespacedKey getColorKey() { return colorKey; }

    /**
     * Returns null for an unknown UUID.
     */
    public BackpackData getBackpackData(String uuid) {
        return backpacks.get(uuid);
    }

    public void createBackpackData(String uuid) {
        createBackpackData(uuid, null);
    }

    /**
     * Creates a leather_backpack record only when the UUID is new, so an existing record is never
     * replaced.
     */
    public void createBackpackData(String uuid, String color) {
        if (!backpacks.containsKey(uuid)) {
            backpacks.put(uuid, new BackpackData(java.util.UUID.fromString(uuid), "leather_backpack", color));
            saveBackpacks();
        }
    }

    /** Returns the NamespacedKey used to store the UUID on backpack items. */
    public NamespacedKey getBackpackUuidKey() {
        return backpackUuidKey;
    }

    @EventHandler
    public void onEquip(AccessoryEquipEvent event) {
        // Only equips in the "back" slot type change abilities.
        if (!"back".equalsIgnoreCase(event.getSlotType())) return;

        Player player = event.getPlayer();
        // Runs on the next server tick, after the equip event has finished dispatching.
        Bukkit.getScheduler().runTask(plugin, () -> {
            updatePlayerAbilities(player);
        });
    }

    @EventHandler
    public void onPlayerQuit(org.bukkit.event.player.PlayerQuitEvent event) {
        // Clears both ability sets so departed players are no longer served.
        magnetPlayers.remove(event.getPlayer().getUniqueId());
        feedingPlayers.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onPlayerJoin(org.bukkit.event.player.PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Recomputes 10 ticks after joining rather than during the join event itself.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            updatePlayerAbilities(player);
        }, 10L);
    }

    /**
     * Checks whether the given ItemStack is one of our registered backpacks.
     */
    public boolean isBackpack(ItemStack item) {
        // True only when the item's Curios ID matches a backpack key from this plugin's config
        // exactly, including case.
        if (item == null || !item.hasItemMeta()) return false;
        org.bukkit.NamespacedKey itemIdKey = curiosApi.getItemIdKey();
        if (itemIdKey == null) return false;
        String id = item.getItemMeta().getPersistentDataContainer()
                .get(itemIdKey, org.bukkit.persistence.PersistentDataType.STRING);
        return id != null && registeredBackpackIds.contains(id);
    }

    /**
     * Checks whether the given ItemStack is one of our registered upgrade items.
     */
    public boolean isUpgradeItem(ItemStack item) {
        // Same check as isBackpack, against the upgrade ID set.
        if (item == null || !item.hasItemMeta()) return false;
        org.bukkit.NamespacedKey itemIdKey = curiosApi.getItemIdKey();
        if (itemIdKey == null) return false;
        String id = item.getItemMeta().getPersistentDataContainer()
                .get(itemIdKey, org.bukkit.persistence.PersistentDataType.STRING);
        return id != null && registeredUpgradeIds.contains(id);
    }

    /**
     * Tries to absorb a dropped item into the given backpack; returns true only when the whole
     * stack was taken and the entity removed.
     */
    public boolean attemptPickup(Player player, Item itemEntity, BackpackData data) {
        if (player == null || itemEntity == null || data == null) return false;
        ItemStack itemStack = itemEntity.getItemStack();
        
        // Backpacks are never absorbed into other backpacks, and blacklisted items are left on the
        // ground.
        if (isBackpack(itemStack)) return false;

        // Filter logic
        if (blacklistManager != null && blacklistManager.isBlacklisted(itemStack)) {
            return false; // Item is blacklisted, skip
        }

        int originalAmount = itemStack.getAmount();
        // Adds through the open GUI if one exists, so on-screen edits are not overwritten.
        java.util.Map<Integer, ItemStack> leftovers = addWithGuiSync(data, itemStack);

        // Compacting upgrade hook
        if (CompactingUpgradeListener.hasCompactingUpgrade(data, curiosApi)) {
            // The compacting pass runs whenever the upgrade is present, even if nothing was added,
            // and open GUIs are refreshed afterwards.
            CompactingUpgradeListener.compactItems(data, this);
            syncDataToOpenGuis(data);
        }
        
        // Empty leftovers mean the full stack fit: the entity is removed, a pickup sound plays and
        // a save is queued.
        if (leftovers.isEmpty()) {
            // All items picked up
            itemStack.setAmount(0);
            itemEntity.remove();
            player.getWorld().playSound(player.getLocation(), org.bukkit.Sound.ENTITY_ITEM_PICKUP, 0.5f, 1.0f);
            saveBackpacks();
            return true;
        } else {
            // Some items still remain
            ItemStack left = leftovers.get(0);
            // Reads the leftover at key 0; when part of the stack was taken, the ground entity
            // shrinks to the leftover amount.
            if (left != null && left.getAmount() < originalAmount) {
                itemStack.setAmount(left.getAmount());
                itemEntity.setItemStack(itemStack);
                saveBackpacks();
                return false;
            }
        }
        // Also reached when nothing was taken, leaving the entity unchanged.
        return false;
    }

    /**
     * Tracks every inventory currently showing a backpack so storage edits can be mirrored into
     * it.
     */
    public void registerOpenInventory(UUID backpackId, Inventory inv) {
        openInventories.computeIfAbsent(backpackId, k -> ConcurrentHashMap.newKeySet()).add(inv);
    }

    /**
     * Drops a backpack's entry once its last inventory closes, so the map only holds open GUIs.
     */
    public void unregisterOpenInventory(UUID backpackId, Inventory inv) {
        if (openInventories.containsKey(backpackId)) {
            Set<Inventory> set = openInventories.get(backpackId);
            if (set != null) {
                set.remove(inv);
                if (set.isEmpty()) {
                    openInventories.remove(backpackId);
                }
            }
        }
    }

    /**
     * Returns an empty immutable set when no GUI is open.
     */
    public Set<Inventory> getOpenInventories(UUID backpackId) {
        return openInventories.getOrDefault(backpackId, java.util.Collections.emptySet());
    }

    /**
     * Reloads the current page of every open inventory whose holder refers to this backpack.
     */
    private void syncDataToOpenGuis(BackpackData data) {
        UUID uuid = data.getUuid();
        Set<Inventory> guis = getOpenInventories(uuid);
        for (Inventory inv : guis) {
            if (inv.getHolder() instanceof BackpackGuiManager.BackpackHolder) {
                BackpackGuiManager.BackpackHolder holder = (BackpackGuiManager.BackpackHolder) inv.getHolder();
                if (holder.uuid.equals(uuid)) {
                    loadPageFromData(inv, holder.page, data);
                }
            }
        }
    }

    /**
     * Adds an item while keeping an open GUI consistent: the GUI page is saved into the record
     * first, the add runs on the record, and the page is reloaded.
     */
    private java.util.Map<Integer, ItemStack> addWithGuiSync(BackpackData data, ItemStack item) {
        Inventory openInv = null;
        int page = 0;
        UUID uuid = data.getUuid();
        Set<Inventory> guis = getOpenInventories(uuid);
        if (!guis.isEmpty()) {
            for (Inventory inv : guis) {
                if (inv.getHolder() instanceof BackpackGuiManager.BackpackHolder) {
                    openInv = inv;
                    page = ((BackpackGuiManager.BackpackHolder) inv.getHolder()).page;
                    break;
                }
            }
        }

        if (openInv != null) {
            // Without this save, GUI edits not yet written to the record would be overwritten by
            // the reload below.
            savePageToData(openInv, page, data);
            int limit = getStackLimit(data, item.getType());
            // Only the first backpack GUI found is saved and reloaded; other open views are not
            // refreshed here.
            java.util.Map<Integer, ItemStack> leftovers = data.addItem(item, limit);
            loadPageFromData(openInv, page, data);
            return leftovers;
        } else {
            int limit = getStackLimit(data, item.getType());
            return data.addItem(item, limit);
        }
    }

    public NamespacedKey getAmountKey() {
        return amountKey;
    }

    /**
     * Slots shown per GUI page; page n covers record indices n*45 up to the backpack's slot count.
     */
    private static final int PAGE_SIZE = 45;

    /**
     * Writes one GUI page back into the record, turning display stacks into storage stacks with
     * their true counts.
     */
    private void savePageToData(Inventory inv, int page, BackpackData data) {
        ItemStack[] allItems = BackpackData.fromBase64(data.getItemsBase64());
        int totalSlots = getBackpackSlots(data.getType());

        // Grows the stored array to the configured slot count so every page index exists.
        if (allItems.length < totalSlots) {
            ItemStack[] newArray = new ItemStack[totalSlots];
            System.arraycopy(allItems, 0, newArray, 0, allItems.length);
            allItems = newArray;
        }

        // Example: 100 slots on page 2 cover indices 90 to 99, so only 10 GUI slots are read.
        int startIndex = page * PAGE_SIZE;
        int endIndex = Math.min(startIndex + PAGE_SIZE, totalSlots);
        int itemsOnPage = endIndex - startIndex;

        for (int i = 0; i < itemsOnPage; i++) {
            ItemStack guiItem = inv.getItem(i);
            if (guiItem == null || !guiItem.hasItemMeta()) {
                allItems[startIndex + i] = guiItem;
                continue;
            }
            PersistentDataContainer pdc = guiItem.getItemMeta().getPersistentDataContainer();
            // A display stack carrying amountKey is stored with the real count as its amount, with
            // the key and the amount lore line removed; an emptied lore becomes null.
            if (pdc.has(amountKey, PersistentDataType.INTEGER)) {
                int realAmount = pdc.get(amountKey, PersistentDataType.INTEGER);
                ItemStack storageItem = guiItem.clone();
                ItemMeta meta = storageItem.getItemMeta();
                List<String> lore = meta.getLore();
                if (lore != null) {
                    lore.removeIf(l -> l.startsWith("§eAmount:"));
                    if (lore.isEmpty()) meta.setLore(null);
                    else meta.setLore(lore);
                }
                meta.getPersistentDataContainer().remove(amountKey);
                storageItem.setItemMeta(meta);
                // The stored stack takes its amount from the key, not from the visible 64.
                storageItem.setAmount(realAmount);
                allItems[startIndex + i] = storageItem;
            } else {
                allItems[startIndex + i] = guiItem;
            }
        }
        data.setItemsBase64(BackpackData.toBase64(allItems));
    }

    /**
     * Fills GUI slots for one page from the record, clearing slots with no stored item.
     */
    private void loadPageFromData(Inventory inv, int page, BackpackData data) {
        ItemStack[] savedItems = BackpackData.fromBase64(data.getItemsBase64());
        int totalSlots = getBackpackSlots(data.getType());

        int startIndex = page * PAGE_SIZE;
        int endIndex = Math.min(startIndex + PAGE_SIZE, totalSlots);
        int itemsOnPage = endIndex - startIndex;

        for (int i = 0; i < itemsOnPage; i++) {
            int itemIndex = startIndex + i;
            // Indices past the stored array are shown as empty.
            if (itemIndex < savedItems.length && savedItems[itemIndex] != null) {
                ItemStack item = savedItems[itemIndex].clone();
                // Each stored stack is cloned and turned into its display form, which carries the
                // amount key for large counts.
                ItemStack visualItem = BackpackGuiManager.createVisualItem(item, amountKey);
                inv.setItem(i, visualItem);
            } else {
                inv.setItem(i, null);
            }
        }
    }

    /**
     * Removes one item at a record index, keeping an open GUI in step; returns false for an
     * out-of-range, empty or air slot.
     */
    public boolean consumeItemWithGuiSync(BackpackData data, int itemIndex) {
        Inventory openInv = null;
        int page = 0;
        UUID uuid = data.getUuid();
        Set<Inventory> guis = getOpenInventories(uuid);
        for (Inventory inv : guis) {
            if (inv.getHolder() instanceof BackpackGuiManager.BackpackHolder) {
                openInv = inv;
                page = ((BackpackGuiManager.BackpackHolder) inv.getHolder()).page;
                break;
            }
        }

        if (openInv != null) {
            savePageToData(openInv, page, data);
        }

        // An empty base64 string gives an empty array, so any index then returns false.
        ItemStack[] items = data.getItemsBase64().isEmpty() ? new ItemStack[0] : BackpackData.fromBase64(data.getItemsBase64());
        if (itemIndex >= 0 && itemIndex < items.length && items[itemIndex] != null) {
            ItemStack target = items[itemIndex];
            if (target.getType() == Material.AIR) return false;

            // Decrements the stack's own amount by one and clears the slot when it reaches zero.
            target.setAmount(target.getAmount() - 1);
            if (target.getAmount() <= 0) {
                items[itemIndex] = null;
            }
            data.setItemsBase64(BackpackData.toBase64(items));
            saveBackpacks();

            if (openInv != null) {
                loadPageFromData(openInv, page, data);
            }
            return true;
        }
        return false;
    }

    /**
     * Finds the first item in the backpack that matches the provided template
     * and removes up to a stack amount from it (or completely if it's smaller), then returns it.
     */
    public ItemStack findAndTakeStack(BackpackData data, ItemStack matchItem) {
        // Null data or template returns null without touching anything.
        if (data == null || matchItem == null) return null;

        Inventory openInv = null;
        int page = 0;
        UUID uuid = data.getUuid();
        Set<Inventory> guis = getOpenInventories(uuid);
        for (Inventory inv : guis) {
            if (inv.getHolder() instanceof BackpackGuiManager.BackpackHolder) {
                openInv = inv;
                page = ((BackpackGuiManager.BackpackHolder) inv.getHolder()).page;
                break;
            }
        }

        if (openInv != null) {
            savePageToData(openInv, page, data);
        }

        ItemStack[] items = data.getItemsBase64().isEmpty() ? new ItemStack[0] : BackpackData.fromBase64(data.getItemsBase64());
        
        ItemStack found = null;
        int foundIndex = -1;

        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].isSimilar(matchItem)) {
                found = items[i];
                foundIndex = i;
                break;
            }
        }

        if (found != null) {
            // Takes at most a vanilla stack. Example: 100 gravel in one slot yields a taken stack
            // of 64, leaving 36 in the slot.
            int maxStack = matchItem.getType().getMaxStackSize();
            int takeAmount = Math.min(found.getAmount(), maxStack);
            
            int remainder = found.getAmount() - takeAmount;
            ItemStack taken = found.clone();
            taken.setAmount(takeAmount);

            if (remainder > 0) {
                items[foundIndex].setAmount(remainder);
            } else {
                items[foundIndex] = null;
            }
            
            data.setItemsBase64(BackpackData.toBase64(items));
            saveBackpacks();

            if (openInv != null) {
                loadPageFromData(openInv, page, data);
            }
            
            return taken;
        }

        return null;
    }

    /**
     * Splits items whose stored amount exceeds their material's max stack size.
     * The excess is added back into free backpack slots; whatever doesn't fit goes
     * to the player's inventory or is dropped at their feet.
     */
    public void unstackItems(BackpackData data, Player player) {
        // Player is only used when overflow does not fit back into the backpack.
        if (data == null) return;

        ItemStack[] items = BackpackData.fromBase64(data.getItemsBase64());
        java.util.List<ItemStack> overflow = new java.util.ArrayList<>();
        boolean changed = false;

        for (ItemStack item : items) {
            if (item == null || item.getType() == Material.AIR) continue;

            int maxStack = item.getType().getMaxStackSize();
            int realAmount = item.getAmount();

            if (item.hasItemMeta()) {
                PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
                if (pdc.has(amountKey, PersistentDataType.INTEGER)) {
                    realAmount = pdc.get(amountKey, PersistentDataType.INTEGER);
                }
            }

            // Example: a slot holding 300 diamonds by amount key is cut to 64 and 236 go to
            // overflow.
            if (realAmount > maxStack) {
                int excess = realAmount - maxStack;
                
                // Reset current slot to its maxStack
                item.setAmount(maxStack);
                ItemMeta meta = item.getItemMeta();
                meta.getPersistentDataContainer().remove(amountKey);
                
                java.util.List<String> lore = meta.getLore();
                if (lore != null) {
                    lore.removeIf(l -> l.startsWith("§eAmount:"));
                    if (lore.isEmpty()) meta.setLore(null);
                    else meta.setLore(lore);
                }
                item.setItemMeta(meta);
                changed = true;

                // Create overflow items
                ItemStack overflowItem = item.clone();
                // The excess copy loses all its lore, not just the amount line.
                meta = overflowItem.getItemMeta();
                meta.getPersistentDataContainer().remove(amountKey);
                meta.setLore(null);
                overflowItem.setItemMeta(meta);
                overflowItem.setAmount(excess);
                overflow.add(overflowItem);
            }
        }

        if (changed) {
            data.setItemsBase64(BackpackData.toBase64(items));
            saveBackpacks();
            syncDataToOpenGuis(data);
        }

        // Add overflow items back to data (multiple slots if necessary)
        for (ItemStack stack : overflow) {
            // Overflow is re-added under the backpack's current stack limit, so it may spread over
            // several slots.
            int limit = getStackLimit(data, stack.getType());
            java.util.Map<Integer, ItemStack> leftovers = data.addItem(stack, limit);
            if (!leftovers.isEmpty()) {
                ItemStack remaining = leftovers.get(0);
                // Whatever still does not fit goes to the player's inventory, and what the
                // inventory rejects is dropped at their feet.
                java.util.HashMap<Integer, ItemStack> playerLeftovers = player.getInventory().addItem(remaining);
                if (!playerLeftovers.isEmpty()) {
                    ItemStack toDrop = playerLeftovers.get(0);
                    player.getWorld().dropItem(player.getLocation(), toDrop);
                }
            }
        }
        // A second save and GUI refresh covers the re-added overflow.
        if (!overflow.isEmpty()) {
            saveBackpacks();
            syncDataToOpenGuis(data);
        }
    }

    /**
     * Convenience overload: updates an item using the BackpackData's current type and color.
     */
    public void updateBackpackItem(org.bukkit.inventory.ItemStack item, BackpackData data) {
        // Null item or data does nothing.
        if (item == null || data == null) return;
        updateBackpackItem(item, data.getType(), data.getColor());
    }

    /**
     * Applies the dyed model and custom model data for a type and color; items without meta are
     * left unchanged.
     */
    public void updateBackpackItem(org.bukkit.inventory.ItemStack item, String type, String color) {
        if (item == null) return;
        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        String dyedModel = getDyedModel(type, color);
        Integer dyedCMD = getDyedCMD(type, color);
        // Both values go through VersionUtil so each server version gets what it supports; either
        // may be null.
        VersionUtil.setItemModelSafe(meta, dyedModel, dyedCMD);
        item.setItemMeta(meta);
    }

    /**
     * Matches a crafting matrix against all registered backpacks and upgrades.
     */
    public ItemStack matchCustomBackpackRecipe(ItemStack[] matrix, Inventory inventory) {
        // Collects every backpack ID, then every upgrade ID; within each set the order is whatever
        // the HashSet yields, and the first matching recipe wins.
        List<String> idsToSearch = new ArrayList<>();
        idsToSearch.addAll(registeredBackpackIds);
        idsToSearch.addAll(registeredUpgradeIds);

        for (String id : idsToSearch) {
            ItemData itemData = curiosApi.getItemData(id);
            if (itemData == null) continue;

            // Recipes come from the Curios catalog entry for each ID.
            for (RecipeData recipe : itemData.getRecipes()) {
                if (matchesRecipe(recipe, matrix)) {
                    ItemStack result = curiosApi.createItemStack(id);
                    if (result != null) {

                        // Carry data over from a backpack used as ingredient
                        ItemStack sourceBackpack = null;
                        // The first backpack in the grid is the source whose data carries over.
                        for (ItemStack item : matrix) {
                            if (isBackpack(item)) {
                                sourceBackpack = item;
                                break;
                            }
                        }

                        if (sourceBackpack != null && sourceBackpack.hasItemMeta() && result.getItemMeta() != null) {
                            CuriosRecipeTransferEvent transferEvent =
                                new CuriosRecipeTransferEvent(inventory, result, sourceBackpack);
                            
                            // Fires the transfer event, which onRecipeTransfer in this class also
                            // handles; a non-cancelled event may replace the result.
                            org.bukkit.Bukkit.getPluginManager().callEvent(transferEvent);
                            
                            if (!transferEvent.isCancelled()) {
                                result = transferEvent.getResult();
                            }
                            
                            // Copy UUID and color from the source backpack onto the result
                            org.bukkit.inventory.meta.ItemMeta sourceMeta = sourceBackpack.getItemMeta();
                            org.bukkit.inventory.meta.ItemMeta resultMeta = result.getItemMeta();
                            org.bukkit.persistence.PersistentDataContainer sourceContainer = sourceMeta.getPersistentDataContainer();
                            org.bukkit.persistence.PersistentDataContainer resultContainer = resultMeta.getPersistentDataContainer();

                            // The UUID and color are copied again after the event, whether or not
                            // it was cancelled.
                            if (sourceContainer.has(backpackUuidKey, org.bukkit.persistence.PersistentDataType.STRING)) {
                                String uuid = sourceContainer.get(backpackUuidKey, org.bukkit.persistence.PersistentDataType.STRING);
                                resultContainer.set(backpackUuidKey, org.bukkit.persistence.PersistentDataType.STRING, uuid);
                                List<String> lore = resultMeta.hasLore() ? resultMeta.getLore() : new ArrayList<>();
                                boolean hasUuidLine = lore.stream().anyMatch(l -> l.startsWith("§8UUID:"));
                                if (!hasUuidLine) lore.add("§8UUID: " + uuid);
                                resultMeta.setLore(lore);
                            }

                            if (sourceContainer.has(colorKey, org.bukkit.persistence.PersistentDataType.STRING)) {
                                String color = sourceContainer.get(colorKey, org.bukkit.persistence.PersistentDataType.STRING);
                                resultContainer.set(colorKey, org.bukkit.persistence.PersistentDataType.STRING, color);
                            }

                            result.setItemMeta(resultMeta);
                            // The model is computed from the result ID and the source's color.
                            updateBackpackItem(result, id, sourceContainer.get(colorKey, org.bukkit.persistence.PersistentDataType.STRING));
                        }
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only SHAPED and SHAPELESS are matched here; any other type never matches.
     */
    private boolean matchesRecipe(RecipeData recipe, ItemStack[] matrix) {
        if (recipe.getType() == RecipeData.RecipeType.SHAPED) {
            return checkShapedMatch(recipe, matrix);
        } else if (recipe.getType() == RecipeData.RecipeType.SHAPELESS) {
            return checkShapelessMatch(recipe, matrix);
        }
        return false;
    }

    /**
     * True when the non-empty items pair one-to-one with the required ingredients in any order.
     */
    private boolean checkShapelessMatch(RecipeData recipe, ItemStack[] matrix) {
        List<String> requirements = new ArrayList<>(recipe.getIngredients().values());
        List<ItemStack> provided = new ArrayList<>();
        
        for (ItemStack is : matrix) {
            if (is != null && is.getType() != Material.AIR) {
                provided.add(is);
            }
        }

        // A count mismatch fails early; each item then takes the first unused requirement it
        // satisfies.
        if (provided.size() != requirements.size()) return false;

        List<String> remainingReqs = new ArrayList<>(requirements);
        for (ItemStack item : provided) {
            boolean matched = false;
            for (int i = 0; i < remainingReqs.size(); i++) {
                if (matchesRequirement(remainingReqs.get(i), item)) {
                    remainingReqs.remove(i);
                    matched = true;
                    break;
                }
            }
            if (!matched) return false;
        }

        return remainingReqs.isEmpty();
    }

    /**
     * Tries the 3x3 shape at every row and column shift from -2 to +2, 25 placements in all.
     */
    private boolean checkShapedMatch(RecipeData recipe, ItemStack[] matrix) {
        String[] shape = recipe.getShape();
        if (shape == null || shape.length != 3) return false;
        
        Map<Character, String> ingredients = recipe.getIngredients();

        // Build the 3x3 pattern grid for the recipe
        char[][] shapeGrid = new char[3][3];
        for (int r = 0; r < 3; r++) {
            // A missing row counts as all blanks, and short rows are padded.
            String row = shape[r] != null ? shape[r] : "   ";
            while (row.length() < 3) row += " ";
            shapeGrid[r] = row.toCharArray();
        }

        // Simple holistic shaped matching: try all offsets from -2 to +2 (5x5 grid search)
        for (int rowOffset = -2; rowOffset <= 2; rowOffset++) {
            // Any placement that fits the grid with nothing extra is a match.
            for (int colOffset = -2; colOffset <= 2; colOffset++) {
                if (matchesAtOffset(matrix, shapeGrid, ingredients, rowOffset, colOffset)) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * Tests the recipe's 3x3 grid shifted by (rowOffset, colOffset) against the crafting matrix.
     * Matrix cell (r, c) maps to shape cell (r - rowOffset, c - colOffset), and cells that fall
     * outside the shape count as blank. A 2x2 player grid (4 entries) is the top-left corner of
     * the 3x3 grid; its other cells count as empty.
     */
    private boolean matchesAtOffset(ItemStack[] matrix, char[][] shapeGrid, Map<Character, String> ingredients, int rowOffset, int colOffset) {
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                int shapeR = r - rowOffset;
                int shapeC = c - colOffset;
                
                // A 4-entry matrix is read as a 2x2 grid at the top-left, with the other cells
                // empty; any other matrix is read as 3x3 row by row.
                ItemStack item = matrix.length == 4 ? (r < 2 && c < 2 ? matrix[r * 2 + c] : null) : matrix[r * 3 + c];
                boolean itemIsAir = (item == null || item.getType() == Material.AIR);
                char requiredChar = ' ';
                
                if (shapeR >= 0 && shapeR < 3 && shapeC >= 0 && shapeC < 3) {
                    requiredChar = shapeGrid[shapeR][shapeC];
                }

                // A symbol with no ingredient entry, including a space, requires an empty cell.
                if (ingredients.containsKey(requiredChar)) {
                    String reqString = ingredients.get(requiredChar);
                    if (!matchesRequirement(reqString, item)) {
                        return false;
                    }
                } else {
                    if (!itemIsAir) {
                        return false; // Extra item outside the recipe pattern
                    }
                }
            }
        }
        
        // Also, if the pattern needed a character outside the available 3x3 range
        for (int sr = 0; sr < 3; sr++) {
            // Rejects shifts that push a required symbol off the grid. Example: shape row " A "
            // with offset (0, -1) maps matrix cell (0,0) to A, but offset (0, -2) would place A at
            // column -1.
            for (int sc = 0; sc < 3; sc++) {
                char c = shapeGrid[sr][sc];
                if (c != ' ' && ingredients.containsKey(c)) {
                    int matrixR = sr + rowOffset;
                    int matrixC = sc + colOffset;
                    if (matrixR < 0 || matrixR >= 3 || matrixC < 0 || matrixC >= 3) {
                        return false; // Shape doesn't fit in crafting matrix at this offset
                    }
                }
            }
        }

        return true;
    }

    /**
     * Empty cells never satisfy a requirement.
     */
    private boolean matchesRequirement(String reqString, ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return false;

        String cleanReq = reqString;
        if (cleanReq.startsWith("p_backpack:")) {
            cleanReq = cleanReq.substring("p_backpack:".length());
        }

        // Check if it's one of our backpack/upgrades
        if (registeredBackpackIds.contains(cleanReq) || registeredUpgradeIds.contains(cleanReq)) {
            // This plugin's IDs require the item's Curios ID to match exactly.
            return isCustomItem(item, cleanReq);
        }

        // Check if it's another custom item in Curios catalog
        ItemData customData = curiosApi.getItemData(cleanReq);
        // Other Curios catalog items are compared by their item ID.
        if (customData != null) {
            return isCustomItem(item, customData.getItemId());
        }

        // Fallback to standard Material
        try {
            // Anything else is read as a material name; an unknown name fails the match.
            Material reqMat = Material.valueOf(cleanReq.toUpperCase());
            return item.getType() == reqMat;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Compares the item's Curios ID with the target exactly.
     */
    private boolean isCustomItem(ItemStack item, String targetId) {
        if (item == null || !item.hasItemMeta()) return false;
        org.bukkit.NamespacedKey itemIdKey = curiosApi.getItemIdKey();
        if (itemIdKey == null) return false;
        String id = item.getItemMeta().getPersistentDataContainer().get(itemIdKey, org.bukkit.persistence.PersistentDataType.STRING);
        return id != null && id.equals(targetId);
    }

    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.HIGH)
    public void onPrepareCraft(org.bukkit.event.inventory.PrepareItemCraftEvent event) {
        // Runs at HIGH priority and only acts when a backpack sits in the grid; without a custom
        // match the existing result is left alone.
        ItemStack[] matrix = event.getInventory().getMatrix();
        
        boolean hasBackpackInMatrix = false;
        for (ItemStack item : matrix) {
            if (isBackpack(item)) {
                hasBackpackInMatrix = true;
                break;
            }
        }

        if (!hasBackpackInMatrix) return;
        
        ItemStack customResult = matchCustomBackpackRecipe(matrix, event.getInventory());
        if (customResult != null) {
            // The custom match replaces whatever result was prepared.
            event.getInventory().setResult(customResult);
        }
    }

    @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.HIGH)
    public void onInventoryClick(org.bukkit.event.inventory.InventoryClickEvent event) {
        if (event.getInventory() == null) return;
        
        // Only result-slot clicks in crafting inventories with a backpack in the grid are handled
        // here; other clicks pass through.
        if (event.getInventory() instanceof org.bukkit.inventory.CraftingInventory && event.getSlotType() == org.bukkit.event.inventory.InventoryType.SlotType.RESULT) {
            ItemStack[] matrix = ((org.bukkit.inventory.CraftingInventory) event.getInventory()).getMatrix();
            
            boolean hasBackpackInMatrix = false;
            for (ItemStack item : matrix) {
                if (isBackpack(item)) {
                    hasBackpackInMatrix = true;
                    break;
                }
            }

            if (!hasBackpackInMatrix) return;
            
            ItemStack customResult = matchCustomBackpackRecipe(matrix, event.getInventory());
            if (customResult != null) {
                Player player = (Player) event.getWhoClicked();
                
                // Make sure we process the result so UUID is assigned if it's a new item
                processBackpackResult(customResult);
                
                // The result gets its UUID and record before it reaches the player.
                ItemStack cursor = player.getItemOnCursor();
                // A shift-click puts the result in the inventory and drops whatever does not fit.
                if (event.isShiftClick()) {
                    java.util.HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(customResult);
                    if (!leftover.isEmpty()) {
                        for (ItemStack item : leftover.values()) {
                            player.getWorld().dropItem(player.getLocation(), item);
                        }
                    }
                } else {
                    // A normal click stacks onto a similar cursor item if it fits, or places the
                    // result on an empty cursor.
                    if (cursor != null && cursor.getType() != Material.AIR) {
                        if (cursor.isSimilar(customResult)) {
                            int newAmount = cursor.getAmount() + customResult.getAmount();
                            if (newAmount <= cursor.getMaxStackSize()) {
                                cursor.setAmount(newAmount);
                                player.setItemOnCursor(cursor);
                            } else {
                                // These returns leave the event uncancelled and no ingredients
                                // consumed, so the click gets the server's normal handling.
                                return; // Can't stack anymore
                            }
                        } else {
                            return; // Cursor has a different item
                        }
                    } else {
                        player.setItemOnCursor(customResult);
                    }
                }
                
                // Consume ingredients
                org.bukkit.inventory.CraftingInventory craftInv = (org.bukkit.inventory.CraftingInventory) event.getInventory();
                // One item is taken from every non-empty grid slot, and emptied slots become null.
                ItemStack[] newMatrix = craftInv.getMatrix();
                for (int i = 0; i < newMatrix.length; i++) {
                    ItemStack item = newMatrix[i];
                    if (item != null && item.getAmount() > 0) {
                        item.setAmount(item.getAmount() - 1);
                        if (item.getAmount() == 0) {
                            newMatrix[i] = null;
                        }
                    }
                }
                craftInv.setMatrix(newMatrix);
                
                player.getWorld().playSound(player.getLocation(), org.bukkit.Sound.ENTITY_ITEM_PICKUP, 0.5f, 1.0f);
                player.updateInventory();
                // Cancelling stops the server's own craft from also running on this click.
                event.setCancelled(true);
            }
            return;
        }
    }
}
