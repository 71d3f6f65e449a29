/*
 * Brings a fitting tool into a player's main hand when they left-click a block or damage an
 * entity, but only while a backpack carrying the tool swapper upgrade is found on the back slot or
 * in the inventory. A static table built once at class load sorts block materials into tool types
 * by matching their names. Block clicks look the block up in that table, while attacks always ask
 * for a sword. attemptToolSwap returns if the held item already matches; otherwise it selects the
 * best matching hotbar slot, and only when none exists does it trade the held item for the best
 * matching tool stored in the backpack, re-encoding and saving the backpack contents.
 */
package org.bg52.probablybackpacks.listener;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Listens for block clicks / entity attacks and brings the best matching tool
 * into the player's main hand.
 *
 * Swap Logic:
 * - On LeftClickBlock: Determine ideal tool type (e.g., PICKAXE for stone).
 * - On EntityDamage: The ideal type is SWORD.
 * If the held item is not of that type, the best matching tool in the hotbar is selected;
 * otherwise the best matching tool from the backpack is swapped with the held item.
 */
public class ToolSwapperListener implements Listener {

    private final ProbablyBackpacks plugin;
    private final BackpackManager backpackManager;
    private final CuriosPaperAPI curiosApi;

    // Tool type classification for auto-selection
    private enum ToolType { PICKAXE, AXE, SHOVEL, SWORD }

    /**
     * LinkedHashMap keeps insertion order SWORD, PICKAXE, AXE, SHOVEL, so getIdealToolType returns
     * the earliest set that contains a material if the name rules put it in more than one.
     */
    private static final Map<ToolType, Set<Material>> TOOL_BLOCKS = new LinkedHashMap<>();

    static {
        // ===== SWORD: specific weak blocks =====
        Set<Material> swordBlocks = EnumSet.noneOf(Material.class);
        // Every Material is scanned, but only block materials with these exact names are kept.
        for (Material m : Material.values()) {
            String name = m.name();
            if (m.isBlock() && (name.equals("COBWEB") || name.equals("BAMBOO") || name.equals("BAMBOO_SAPLING"))) {
                swordBlocks.add(m);
            }
        }
        TOOL_BLOCKS.put(ToolType.SWORD, swordBlocks);

        // ===== PICKAXE: stone, ore, metal, concrete, etc. =====
        Set<Material> pickaxeBlocks = EnumSet.noneOf(Material.class);
        for (Material m : Material.values()) {
            String name = m.name();
            // Substring tests catch whole families, so DEEPSLATE_IRON_ORE qualifies through ORE;
            // concrete powder is excluded here and picked up by the shovel rule instead.
            if (m.isBlock() && (name.contains("STONE") || name.contains("ORE") ||
                    name.contains("BRICK") || (name.contains("CONCRETE") && !name.contains("POWDER")) ||
                    name.contains("TERRACOTTA") || name.contains("OBSIDIAN") ||
                    name.contains("IRON_BLOCK") || name.contains("GOLD_BLOCK") ||
                    name.contains("DIAMOND_BLOCK") || name.contains("EMERALD_BLOCK") ||
                    name.contains("NETHERITE_BLOCK") || name.contains("COPPER") ||
                    name.contains("DEEPSLATE") || name.contains("BASALT") ||
                    name.contains("BLACKSTONE") || name.contains("NETHER_BRICK") ||
                    name.contains("SANDSTONE") || name.contains("PRISMARINE") ||
                    name.contains("PURPUR") || name.contains("END_STONE") ||
                    name.contains("QUARTZ") || name.contains("DRIPSTONE") ||
                    name.contains("CALCITE") || name.contains("TUFF") ||
                    name.contains("AMETHYST") || name.contains("LANTERN") ||
                    name.contains("RAIL") || name.contains("ANVIL") ||
                    name.contains("CAULDRON") || name.contains("HOPPER") ||
                    name.equals("ICE") || name.equals("PACKED_ICE") || name.equals("BLUE_ICE") ||
                    name.equals("SPAWNER") || name.equals("CHAIN") ||
                    name.equals("BREWING_STAND") || name.equals("DISPENSER") || name.equals("DROPPER") ||
                    name.equals("FURNACE") || name.equals("BLAST_FURNACE") || name.equals("SMOKER"))) {
                pickaxeBlocks.add(m);
            }
        }
        TOOL_BLOCKS.put(ToolType.PICKAXE, pickaxeBlocks);

        // ===== AXE: wood, logs, planks, fences, doors (non-metal), etc. =====
        Set<Material> axeBlocks = EnumSet.noneOf(Material.class);
        for (Material m : Material.values()) {
            String name = m.name();
            // The IRON and ENDER exclusions keep IRON_DOOR, IRON_BARS-style fences and ENDER_CHEST
            // out of the axe set.
            if (m.isBlock() && (name.contains("WOOD") || name.contains("LOG") ||
                    name.contains("PLANKS") || (name.contains("FENCE") && !name.contains("IRON")) ||
                    (name.contains("DOOR") && !name.contains("IRON")) || name.contains("SIGN") ||
                    (name.contains("CHEST") && !name.contains("ENDER")) || name.contains("BOOKSHELF") ||
                    name.contains("BARREL") || name.contains("CRAFTING_TABLE") ||
                    name.contains("JUKEBOX") || name.contains("NOTE_BLOCK") ||
                    name.contains("MUSHROOM_BLOCK") || name.contains("STEM") || name.contains("HYPHAE") ||
                    name.equals("LADDER") || name.equals("COMPOSTER") ||
                    name.equals("LECTERN") || name.equals("LOOM") ||
                    name.equals("BEEHIVE") || name.equals("BEE_NEST") ||
                    name.equals("PUMPKIN") || name.equals("CARVED_PUMPKIN") || name.equals("MELON"))) {
                axeBlocks.add(m);
            }
        }
        TOOL_BLOCKS.put(ToolType.AXE, axeBlocks);

        // ===== SHOVEL: dirt, sand, gravel, clay, soul soil, etc. =====
        Set<Material> shovelBlocks = EnumSet.noneOf(Material.class);
        for (Material m : Material.values()) {
            String name = m.name();
            // SAND only counts when STONE is absent, so SANDSTONE stays out of this set and is
            // classed as PICKAXE through its own name rule.
            if (m.isBlock() && (name.equals("DIRT") || name.equals("GRASS_BLOCK") ||
                    name.equals("SHORT_GRASS") || (name.contains("SAND") && !name.contains("STONE")) ||
                    name.equals("GRAVEL") || name.equals("CLAY") ||
                    name.equals("SOUL_SAND") || name.equals("SOUL_SOIL") ||
                    name.equals("SNOW") || name.equals("SNOW_BLOCK") ||
                    name.contains("CONCRETE_POWDER") ||
                    name.equals("FARMLAND") || name.equals("DIRT_PATH") ||
                    name.equals("COARSE_DIRT") || name.equals("PODZOL") ||
                    name.equals("MYCELIUM") || name.equals("ROOTED_DIRT") ||
                    name.equals("MUD") || name.equals("MUDDY_MANGROVE_ROOTS"))) {
                shovelBlocks.add(m);
            }
        }
        TOOL_BLOCKS.put(ToolType.SHOVEL, shovelBlocks);
    }

    public ToolSwapperListener(ProbablyBackpacks plugin, BackpackManager backpackManager,
                               CuriosPaperAPI curiosApi) {
        this.plugin = plugin;
        this.backpackManager = backpackManager;
        this.curiosApi = curiosApi;
    }

    // === Block Breaking (Swap tool before mining) ===

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only a left click on a block triggers a swap; right clicks and clicks in the air are
        // ignored.
        if (event.getAction() != Action.LEFT_CLICK_BLOCK) return;
        Block block = event.getClickedBlock();
        if (block == null) return;

        Player player = event.getPlayer();
        ToolType idealType = getIdealToolType(block.getType());
        // A null type means the block matched none of the four sets, so the hand is left alone.
        if (idealType == null) return; // Hand is fine for non-tool blocks

        attemptToolSwap(player, idealType);
    }

    // === Entity Attack (Always swap to sword) ===

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        // Any damage dealt directly by a player counts as an attack; the swap runs at MONITOR
        // after this hit's damage is already set, so it only affects later hits.
        if (!(event.getDamager() instanceof Player player)) return;
        attemptToolSwap(player, ToolType.SWORD);
    }

    // === Core Swap Logic ===

    private void attemptToolSwap(Player player, ToolType idealType) {
        // Find a backpack with the Tool Swapper upgrade
        BackpackData bpData = findBackpackWithToolSwapper(player);
        // Without a backpack holding the upgrade nothing changes, even if a better tool sits in
        // the hotbar.
        if (bpData == null) return;

        // Check current main hand
        ItemStack currentHand = player.getInventory().getItemInMainHand();

        // Holding any tool of the wanted type stops the swap, even a weaker one than the backpack
        // holds.
        if (isToolOfType(currentHand, idealType)) return; // Already holding the right type

        // Scan hotbar for a matching tool first (no cost)
        int bestHotbarSlot = findBestToolInHotbar(player, idealType);
        // A hotbar match wins over the backpack; setHeldItemSlot only moves the selection, so no
        // items change place and nothing is saved.
        if (bestHotbarSlot >= 0) {
            // Swap hotbar slot
            player.getInventory().setHeldItemSlot(bestHotbarSlot);
            return;
        }

        // Scan backpack for matching tool
        ItemStack[] items = BackpackData.fromBase64(bpData.getItemsBase64());
        // Starting at -1 with a strict greater-than means an item scoring -1 is never picked, and
        // on equal tiers the lowest index is kept.
        int bestBackpackIndex = -1;
        int bestTier = -1;

        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) continue;
            if (!isToolOfType(items[i], idealType)) continue;
            int tier = getToolTier(items[i]);
            // For example, an iron pickaxe with enchantment levels 5 and 3 scores 308 and still
            // loses to a plain diamond pickaxe at 400.
            if (tier > bestTier) {
                bestTier = tier;
                bestBackpackIndex = i;
            }
        }

        if (bestBackpackIndex < 0) return; // No matching tool found
        // This check comes after the search, so a held backpack blocks the swap only when a
        // candidate tool exists.
        if (backpackManager.isBackpack(currentHand)) return; // A held backpack never goes into a backpack

        // Swap: put backpack tool into main hand, put current hand item into backpack
        ItemStack backpackTool = items[bestBackpackIndex].clone();
        // The held item takes the exact slot the tool leaves; an empty hand leaves that slot null.
        items[bestBackpackIndex] = (currentHand != null && currentHand.getType() != Material.AIR)
                ? currentHand.clone() : null;

        // The hand is set before the backpack is re-encoded and saved, so the tool leaves the
        // backpack contents in the same call that puts it in hand.
        player.getInventory().setItemInMainHand(backpackTool);
        bpData.setItemsBase64(BackpackData.toBase64(items));
        backpackManager.saveBackpacks();

        // The message shows the material name only, lower-cased with spaces, not any custom
        // display name.
        player.sendMessage("§6Tool swapped: §e" + formatToolName(backpackTool.getType().name()));
    }

    // === Helpers ===

    private BackpackData findBackpackWithToolSwapper(Player player) {
        // Check equipped back
        ItemStack backItem = curiosApi.getEquippedItem(player, "back", 0);
        // The back slot is checked before the inventory, so an equipped backpack with the upgrade
        // wins.
        if (backpackManager.isBackpack(backItem)) {
            String uuid = getBackpackUuid(backItem);
            if (uuid != null) {
                BackpackData data = backpackManager.getBackpackData(uuid);
                if (data != null && hasToolSwapperUpgrade(data)) {
                    return data;
                }
            }
        }

        // Check inventory backpacks
        for (ItemStack item : player.getInventory().getContents()) {
            // Inventory backpacks are tried in slot order and the first one with the upgrade is
            // returned.
            if (backpackManager.isBackpack(item)) {
                String uuid = getBackpackUuid(item);
                if (uuid != null) {
                    BackpackData data = backpackManager.getBackpackData(uuid);
                    if (data != null && hasToolSwapperUpgrade(data)) {
                        return data;
                    }
                }
            }
        }

        return null;
    }

    private boolean hasToolSwapperUpgrade(BackpackData data) {
        ItemStack[] upgrades = data.getUpgradesAsItems();
        // A backpack without upgrades or a missing item id key is treated as having no tool
        // swapper.
        if (upgrades == null) return false;
        NamespacedKey idKey = curiosApi.getItemIdKey();
        if (idKey == null) return false;

        for (ItemStack upg : upgrades) {
            if (upg != null && upg.hasItemMeta()) {
                String id = upg.getItemMeta().getPersistentDataContainer().get(idKey, PersistentDataType.STRING);
                // The upgrade is recognised only by the exact id string stored in the item's
                // persistent data under the API's item id key.
                if ("tool_swapper".equals(id)) return true;
            }
        }
        return false;
    }

    private ToolType getIdealToolType(Material blockMat) {
        // Iteration follows the map's insertion order, which settles overlaps between the sets.
        for (var entry : TOOL_BLOCKS.entrySet()) {
            if (entry.getValue().contains(blockMat)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private int findBestToolInHotbar(Player player, ToolType type) {
        int bestSlot = -1;
        int bestTier = -1;
        // Indexes 0 to 8 of the player inventory are the hotbar slots.
        for (int i = 0; i < 9; i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (item == null) continue;
            if (!isToolOfType(item, type)) continue;
            int tier = getToolTier(item);
            if (tier > bestTier) {
                bestTier = tier;
                bestSlot = i;
            }
        }
        return bestSlot;
    }

    private boolean isToolOfType(ItemStack item, ToolType type) {
        if (item == null || item.getType() == Material.AIR) return false;
        String name = item.getType().name();
        // Requiring the underscore keeps types apart: DIAMOND_PICKAXE ends with _PICKAXE but not
        // with _AXE, so it never counts as an axe.
        return name.endsWith("_" + type.name());
    }

    private int getToolTier(ItemStack item) {
        // Higher = better. Base tier from material + enchantment levels.
        String name = item.getType().name();
        // Names without one of the six prefixes stay at -1 and skip the enchantment bonus, which
        // leaves them unselectable by the strict comparisons above.
        int tier = -1;
        // Material steps of 100 outweigh typical enchantment sums, so a better material usually
        // beats a weaker but enchanted one.
        if (name.startsWith("NETHERITE_")) tier = 500;
        else if (name.startsWith("DIAMOND_")) tier = 400;
        else if (name.startsWith("IRON_")) tier = 300;
        else if (name.startsWith("GOLDEN_")) tier = 200;
        else if (name.startsWith("STONE_")) tier = 100;
        else if (name.startsWith("WOODEN_")) tier = 0;

        // Bonus for enchantments
        if (tier >= 0 && item.hasItemMeta() && item.getItemMeta().hasEnchants()) {
            // Every enchantment's level adds one point, whatever the enchantment is, so Efficiency
            // V and Unbreaking III together add 8.
            for (int level : item.getItemMeta().getEnchants().values()) {
                tier += level;
            }
        }

        return tier;
    }

    private String formatToolName(String materialName) {
        // For example NETHERITE_SWORD becomes "netherite sword".
        return materialName.toLowerCase().replace('_', ' ');
    }

    private String getBackpackUuid(ItemStack item) {
        // Returns null for items without meta or without a stored backpack id, and callers then
        // skip that item.
        if (item != null && item.hasItemMeta()) {
            return item.getItemMeta().getPersistentDataContainer()
                    .get(backpackManager.getBackpackUuidKey(), PersistentDataType.STRING);
        }
        return null;
    }
}
