/*
 * Gives every backpack its own real workstation blocks in a separate world,
 * "backpack_workstations", whose generator returns empty chunk data, so vanilla anvil, furnace and
 * crafting screens can be opened remotely and keep their contents. Each backpack UUID gets a
 * lasting integer index stored in workstations.yml. getBlockLocation turns that index into five
 * block positions in a row, getAndPrepareBlock force-loads the chunk and places the right block,
 * and the open methods show that block's screen. A repeating task keeps chunks force-loaded while
 * an online player's smelters are working or open and releases them otherwise.
 * getBackpackUuidFromLocation runs the position mapping in reverse.
 */
package org.bg52.probablybackpacks.manager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.Furnace;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public class WorkstationUpgradeManager {

    private final ProbablyBackpacks plugin;
    /**
     * This stays null if Bukkit.createWorld fails; the game rules are then skipped, but the timer
     * is still started.
     */
    private World workstationWorld;
    
    private File dataFile;
    private YamlConfiguration config;
    /**
     * The map is filled by loadData and getOrAssignIndex, and all of it is written back by
     * saveData.
     */
    private final Map<UUID, Integer> backpackIndexes = new HashMap<>();
    /**
     * Always one past the largest index loaded or handed out, so a new backpack never gets an
     * index that is already in use.
     */
    private int nextIndex = 0;

    public WorkstationUpgradeManager(ProbablyBackpacks plugin) {
        this.plugin = plugin;
        initWorld();
        loadData();
    }

    private void initWorld() {
        WorldCreator wc = new WorldCreator("backpack_workstations");
        wc.generator(new ChunkGenerator() {
            @Override
            public ChunkData generateChunkData(World world, Random random, int x, int z, BiomeGrid biome) {
                return createChunkData(world); 
            }
        });
        workstationWorld = Bukkit.createWorld(wc);
        if (workstationWorld != null) {
            workstationWorld.setKeepSpawnInMemory(false);
            // Disable mob spawning and the daylight cycle
            workstationWorld.setGameRule(GameRule.DO_MOB_SPAWNING, false);
            workstationWorld.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
        }
        
        // Tick smelter workstations every 5 seconds
        Bukkit.getScheduler().runTaskTimer(plugin, this::tickWorkstations, 100L, 100L);
    }

    private void tickWorkstations() {
        // Collect all chunks that need to be loaded because they have smelting workstations active
        Set<Chunk> activeChunks = new HashSet<>();

        for (Player p : Bukkit.getOnlinePlayers()) {
            // A backpack with no index yet is given one through getBlockLocation, and that index
            // is saved to disk.
            BackpackData data = plugin.getBackpackManager().getActiveBackpack(p);
            // While a workstation is open the real slots show the rendered page, so the open
            // view's backpack counts
            BottomInventoryGuiManager.BottomGuiState state = plugin.getBottomInventoryGuiManager().getState(p);
            if (data == null && state != null) data = plugin.getBackpackManager().getBackpackData(state.backpackUuid.toString());
            if (data == null) continue;
            UUID uuid = data.getUuid();
            
            boolean needsLoading = false;
            
            // Check if this backpack's smelters are currently burning or have items
            for (WorkstationType type : new WorkstationType[]{WorkstationType.FURNACE, WorkstationType.BLAST_FURNACE, WorkstationType.SMOKER}) {
                Location loc = getBlockLocation(uuid, type);
                // Only chunks that are already loaded are checked, because getBlock would
                // otherwise load the chunk just to look at it.
                if (loc.getWorld().isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) {
                    Block b = loc.getBlock();
                    if (b.getState() instanceof Furnace) {
                        Furnace f = (Furnace) b.getState();
                        if (f.getBurnTime() > 0 || (f.getInventory().getSmelting() != null && f.getInventory().getSmelting().getType() != Material.AIR)) {
                            needsLoading = true;
                        }
                    }
                }
            }
            
            // Also keep the chunk loaded while a smelter GUI is open
            if (!needsLoading) {
                // This matches the open view's title by text, so any open screen whose title
                // contains one of these words keeps the chunk loaded.
                if (p.getOpenInventory().getTitle().contains("Furnace") || p.getOpenInventory().getTitle().contains("Smoker") || p.getOpenInventory().getTitle().contains("Blast")) {
                    needsLoading = true;
                }
            }

            if (needsLoading) {
                // x is at most 14 and z at most 15, so every position falls in chunk (0, 0). The
                // FURNACE position therefore stands for all three smelters.
                Location baseLoc = getBlockLocation(uuid, WorkstationType.FURNACE);
                activeChunks.add(baseLoc.getChunk());
            }
        }

        // Unload chunks that are no longer needed
        for (Chunk chunk : workstationWorld.getLoadedChunks()) {
            // Only force-loading is released; a chunk still in use stays loaded because
            // activeChunks is applied afterwards.
            if (chunk.isForceLoaded() && !activeChunks.contains(chunk)) {
                chunk.setForceLoaded(false);
            }
        }

        // Load chunks that ARE needed
        for (Chunk chunk : activeChunks) {
            if (!chunk.isForceLoaded()) {
                chunk.setForceLoaded(true);
            }
        }
    }

    private void loadData() {
        dataFile = new File(plugin.getDataFolder(), "workstations.yml");
        config = YamlConfiguration.loadConfiguration(dataFile);
        if (config.contains("backpacks")) {
            // Keys that are not UUIDs throw IllegalArgumentException and are skipped. If the file
            // is missing, loading yields no entries.
            for (String key : config.getConfigurationSection("backpacks").getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(key);
                    int index = config.getInt("backpacks." + key);
                    backpackIndexes.put(uuid, index);
                    if (index >= nextIndex) {
                        nextIndex = index + 1;
                    }
                } catch (IllegalArgumentException ignored) {}
            }
        }
    }

    private void saveData() {
        // Every known entry is rewritten on each save, not only the new one.
        for (Map.Entry<UUID, Integer> entry : backpackIndexes.entrySet()) {
            config.set("backpacks." + entry.getKey().toString(), entry.getValue());
        }
        try {
            config.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save workstations.yml");
        }
    }

    /**
     * A new index is written to disk straight away, so it survives a restart even if nothing else
     * saves.
     */
    private synchronized int getOrAssignIndex(UUID backpackUuid) {
        if (backpackIndexes.containsKey(backpackUuid)) {
            return backpackIndexes.get(backpackUuid);
        } else {
            int index = nextIndex++;
            backpackIndexes.put(backpackUuid, index);
            saveData();
            return index;
        }
    }

    // A grid system: each backpack gets a row of 5 workstation blocks along the X axis
    private Location getBlockLocation(UUID backpackUuid, WorkstationType type) {
        int index = getOrAssignIndex(backpackUuid);
        
        int gridLength = 3; // 3 backpacks per row
        int levels = 16; // 16 rows along the Z axis per floor
        
        // Each floor holds 3 x 16 = 48 backpacks, e.g. index 50 gives y = 2, z = 0 and x offset 10.
        int yOffset = index / (gridLength * levels);
        // Index 50 gives rem 2, which is row z 0 and column 2. With yOffset 1, y is 2, and the
        // furnace sits at x 11.
        int rem = index % (gridLength * levels);
        int zOffset = rem / gridLength;
        int xOffset = (rem % gridLength) * 5; // 5 blocks apart on the X axis, one per workstation

        int x = xOffset;
        int y = 1 + yOffset;
        int z = zOffset;

        switch (type) {
            case ANVIL: x += 0; break;
            case FURNACE: x += 1; break;
            case BLAST_FURNACE: x += 2; break;
            case SMOKER: x += 3; break;
            case SMITHING: x += 4; break;
            default: break;
        }

        return new Location(workstationWorld, x, y, z);
    }

    private Block getAndPrepareBlock(UUID backpackUuid, WorkstationType type) {
        Location loc = getBlockLocation(backpackUuid, type);
        
        Chunk chunk = loc.getChunk();
        // The chunk must be loaded before getBlock and setType, and it stays force-loaded until
        // tickWorkstations finds no reason to keep it.
        if (!chunk.isForceLoaded()) {
            chunk.setForceLoaded(true);
        }

        Block block = loc.getBlock();
        if (block.getType() != type.getMaterial()) {
            // Passing false skips physics updates, so placing the block does not disturb anything
            // next to it.
            block.setType(type.getMaterial(), false);
        }
        return block;
    }

    private static Method openAnvilMethod;
    private static Method openSmithingMethod;
    private static boolean reflectionChecked = false;

    /**
     * Both Paper-only Player methods are looked up once for all instances. Each stays null when
     * the server does not have it, which leads to the error message.
     */
    private static void checkReflection() {
        if (reflectionChecked) return;
        reflectionChecked = true;
        try { openAnvilMethod = Player.class.getMethod("openAnvil", Location.class, boolean.class); } catch (NoSuchMethodException ignored) {}
        try { openSmithingMethod = Player.class.getMethod("openSmithingTable", Location.class, boolean.class); } catch (NoSuchMethodException ignored) {}
    }

    public void openAnvil(Player player, UUID backpackUuid) {
        checkReflection();
        Block block = getAndPrepareBlock(backpackUuid, WorkstationType.ANVIL);
        if (openAnvilMethod != null) {
            try {
                // Any failure inside the reflective call falls through to the error message, the
                // same as when the method is missing.
                openAnvilMethod.invoke(player, block.getLocation(), true);
                return;
            } catch (Exception ignored) {}
        }
        player.sendMessage("§cAnvil upgrade requires a compatible Paper server.");
    }

    public void openSmithingTable(Player player, UUID backpackUuid) {
        checkReflection();
        Block block = getAndPrepareBlock(backpackUuid, WorkstationType.SMITHING);
        if (openSmithingMethod != null) {
            try {
                openSmithingMethod.invoke(player, block.getLocation(), true);
                return;
            } catch (Exception ignored) {}
        }
        player.sendMessage("§cSmithing upgrade requires a compatible Paper server.");
    }

    public void openWorkbench(Player player, UUID backpackUuid) {
        Block block = getAndPrepareBlock(backpackUuid, WorkstationType.CRAFTING);
        player.openWorkbench(block.getLocation(), true);
    }
    
    public void openSmelter(Player player, UUID backpackUuid, WorkstationType type) {
        Block block = getAndPrepareBlock(backpackUuid, type);
        if (block.getState() instanceof Container) {
            Container container = (Container) block.getState();
            // The block's own container inventory is opened, so fuel, input and output stay stored
            // in that block between visits.
            player.openInventory(container.getInventory());
        } else {
            player.sendMessage("§cFailed to open workstation.");
        }
    }

    public static boolean hasUpgrade(BackpackData data, String upgradeId, CuriosPaperAPI api) {
        if (data == null) return false;
        // Upgrade items are identified by the CuriosPaper item-id key in their persistent data.
        // Items without meta or without that key never match.
        ItemStack[] upgrades = BackpackData.fromBase64(data.getUpgradesBase64());
        for (ItemStack item : upgrades) {
            if (item != null && item.hasItemMeta()) {
                String id = item.getItemMeta().getPersistentDataContainer().get(api.getItemIdKey(), PersistentDataType.STRING);
                if (upgradeId.equals(id)) return true;
                // Two other ids are also accepted as the smoker upgrade.
                if ("smoker_upgrade".equals(upgradeId) && ("smoking_upgrade".equals(id) || "smoking_upgrad".equals(id))) return true;
            }
        }
        return false;
    }

    public UUID getBackpackUuidFromLocation(Location loc) {
        if (loc == null || loc.getWorld() == null || !"backpack_workstations".equals(loc.getWorld().getName())) return null;
        
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();

        int gridLength = 3;
        int levels = 16;
        
        // Reverse block location math
        int xOffset = (x / 5) * 5;
        int zOffset = z;
        int yOffset = y - 1;
        
        int rem = zOffset * gridLength + (xOffset / 5);
        int index = yOffset * (gridLength * levels) + rem;

        // A linear search over all indexes. It returns null when no backpack owns that index or
        // the location is in another world.
        for (Map.Entry<UUID, Integer> entry : backpackIndexes.entrySet()) {
            if (entry.getValue() == index) {
                return entry.getKey();
            }
        }
        return null;
    }

    public enum WorkstationType {
        ANVIL(Material.ANVIL, "Anvil"),
        FURNACE(Material.FURNACE, "Furnace"),
        /**
         * valueOf runs when the enum is initialised and throws IllegalArgumentException if this
         * server has no material of that name.
         */
        BLAST_FURNACE(Material.valueOf("BLAST_FURNACE"), "Blast Furnace"), 
        SMOKER(Material.valueOf("SMOKER"), "Smoker"),         
        SMITHING(Material.valueOf("SMITHING_TABLE"), "Smithing Table"), 
        CRAFTING(Material.CRAFTING_TABLE, "Crafting Table");

        private final Material material;
        private final String displayName;

        WorkstationType(Material material, String displayName) {
            this.material = material;
            this.displayName = displayName;
        }

        public Material getMaterial() { return material; }
        public String getDisplayName() { return displayName; }
    }
}
