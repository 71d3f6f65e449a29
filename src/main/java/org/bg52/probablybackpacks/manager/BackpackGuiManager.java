/*
 * Drives the chest GUIs for backpack items: it finds the backpack a player carries, tags it with a
 * UUID on first open, and renders one page of up to 45 stored slots above a control row of
 * buttons. Stored items come from the backpack's Base64 data, and the visible page is written back
 * into that array on a page change and on close; counts above 64 are kept in a persistent-data
 * amount and an "Amount:" lore line while the slot shows 64. Click and drag handlers block nested
 * backpacks, blacklisted items, moving the open backpack and slots past the real size. Control-row
 * clicks lead to the upgrade GUI, dyeing, the jukebox, and workstations opened through
 * WorkstationUpgradeManager together with the bottom inventory GUI. The changingPage set carries a
 * flag from a page switch to the close event that switch causes, so crafting mode survives it. A
 * timer every 10 ticks closes any backpack or workstation view whose backpack the player no longer
 * holds, unless the player has the admin permission.
 */
package org.bg52.probablybackpacks.manager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bg52.curiospaper.CuriosPaper;
import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Manages the backpack graphical user interface (GUI).
 * <p>
 * Handles opening, closing, and interaction logic for the backpack inventory,
 * including multi-page support, upgrades, and unique item logic.
 */
public class BackpackGuiManager implements Listener {
    /**
     * Used for the dye-enable config flag and to reach the bottom inventory GUI manager when a
     * workstation opens.
     */
    private final ProbablyBackpacks plugin;
    private final BackpackManager backpackManager;
    /**
     * Gets the first look at every click and drag while a player is in crafting mode, before any
     * backpack or upgrade logic runs.
     */
    private final CraftingUpgradeManager craftingUpgradeManager;
    /**
     * Opens the anvil, smelter, smithing and workbench views for a backpack, and maps a location
     * in the workstation world back to the backpack UUID that owns it.
     */
    private final WorkstationUpgradeManager workstationUpgradeManager;
    private final BlacklistManager blacklistManager;

    /**
     * Constructs a new BackpackGuiManager.
     *
     * @param plugin           The plugin instance.
     * @param backpackManager  The backpack manager instance.
     * @param blacklistManager The blacklist manager instance.
     */
    public BackpackGuiManager(ProbablyBackpacks plugin, BackpackManager backpackManager, BlacklistManager blacklistManager) {
        this.plugin = plugin;
        this.backpackManager = backpackManager;
        // The crafting manager receives this instance and the blacklist parameter directly, so it
        // does not depend on the blacklistManager field being assigned on a later line.
        this.craftingUpgradeManager = new CraftingUpgradeManager(plugin, backpackManager, this, blacklistManager);
        this.workstationUpgradeManager = new WorkstationUpgradeManager(plugin);
        this.blacklistManager = blacklistManager;
        // Registration makes every @EventHandler method below live as soon as the constructor
        // returns.
        Bukkit.getPluginManager().registerEvents(this, plugin);

        // Start periodic task to verify possession of backpack for active GUIs
        Bukkit.getScheduler().runTaskTimer(plugin, this::tickPossessionCheck, 10L, 10L);
    }

    /**
     * Lets collaborators apply the same blacklist this GUI enforces on clicks, drags and
     * shift-deposits.
     */
    public BlacklistManager getBlacklistManager() {
        return blacklistManager;
    }

    /**
     * Tracks players who are currently navigating between pages to prevent
     * the InventoryCloseEvent from stopping their crafting session accidentally.
     */
    private final Set<UUID> changingPage = new HashSet<>();

    /**
     * Number of storage slots per page in the backpack GUI.
     */
    private static final int PAGE_SIZE = 45;

    /**
     * Button templates are built once in the static block below. The click handler identifies the
     * upgrades, dye, previous and next buttons by their position in the control row, and the
     * workstation buttons by their Material.
     */
    private static final ItemStack GUI_PANE;
    private static final ItemStack BTN_PREV;
    private static final ItemStack BTN_NEXT;
    private static final ItemStack BTN_UPGRADES;
    private static final ItemStack BTN_CRAFTING;
    private static final ItemStack BTN_DYE;

    // Workstation Buttons
    private static final ItemStack BTN_ANVIL;
    private static final ItemStack BTN_FURNACE;
    private static final ItemStack BTN_BLAST_FURNACE;
    private static final ItemStack BTN_SMOKER;
    private static final ItemStack BTN_SMITHING;
    private static final ItemStack BTN_JUKEBOX;

    static {
        // Initialize static item stack templates for GUI buttons
        GUI_PANE = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        // A single-space display name is what the filler pane shows instead of its material name.
        ItemMeta paneMeta = GUI_PANE.getItemMeta();
        paneMeta.setDisplayName(" ");
        GUI_PANE.setItemMeta(paneMeta);

        // Both page buttons share the ARROW material, so the click handler tells them apart only
        // by position 7 or 8 of the control row.
        BTN_PREV = new ItemStack(Material.ARROW);
        ItemMeta pm = BTN_PREV.getItemMeta();
        pm.setDisplayName("§ePrevious Page");
        BTN_PREV.setItemMeta(pm);

        BTN_NEXT = new ItemStack(Material.ARROW);
        ItemMeta nm = BTN_NEXT.getItemMeta();
        nm.setDisplayName("§eNext Page");
        BTN_NEXT.setItemMeta(nm);

        // Always placed at position 0 of the control row, where a click opens the upgrade GUI.
        BTN_UPGRADES = new ItemStack(Material.NETHER_STAR);
        ItemMeta upgMeta = BTN_UPGRADES.getItemMeta();
        upgMeta.setDisplayName("§bUpgrades");
        BTN_UPGRADES.setItemMeta(upgMeta);

        BTN_CRAFTING = new ItemStack(Material.CRAFTING_TABLE);
        ItemMeta craftMeta = BTN_CRAFTING.getItemMeta();
        craftMeta.setDisplayName("§6Crafting Station");
        BTN_CRAFTING.setItemMeta(craftMeta);

        // Sits at position 1 only when dyed backpacks are enabled; the lore describes the cursor
        // items that handleDyeInteraction accepts.
        BTN_DYE = new ItemStack(Material.CYAN_DYE);
        ItemMeta dyeMeta = BTN_DYE.getItemMeta();
        dyeMeta.setDisplayName("§dDye Backpack");
        List<String> dyeLore = new ArrayList<>();
        dyeLore.add("§7Drop a dye here to change color");
        dyeLore.add("§7Drop a water bucket to remove color");
        dyeMeta.setLore(dyeLore);
        BTN_DYE.setItemMeta(dyeMeta);

        // Init Workstation Buttons
        BTN_ANVIL = new ItemStack(Material.ANVIL);
        ItemMeta anvilMeta = BTN_ANVIL.getItemMeta();
        anvilMeta.setDisplayName("§6Anvil");
        BTN_ANVIL.setItemMeta(anvilMeta);

        BTN_FURNACE = new ItemStack(Material.FURNACE);
        ItemMeta furnaceMeta = BTN_FURNACE.getItemMeta();
        furnaceMeta.setDisplayName("§6Furnace");
        BTN_FURNACE.setItemMeta(furnaceMeta);

        BTN_BLAST_FURNACE = new ItemStack(Material.BLAST_FURNACE);
        ItemMeta blastMeta = BTN_BLAST_FURNACE.getItemMeta();
        blastMeta.setDisplayName("§6Blast Furnace");
        BTN_BLAST_FURNACE.setItemMeta(blastMeta);

        BTN_SMOKER = new ItemStack(Material.SMOKER);
        ItemMeta smokerMeta = BTN_SMOKER.getItemMeta();
        smokerMeta.setDisplayName("§6Smoker");
        BTN_SMOKER.setItemMeta(smokerMeta);

        BTN_SMITHING = new ItemStack(Material.SMITHING_TABLE);
        ItemMeta smithMeta = BTN_SMITHING.getItemMeta();
        smithMeta.setDisplayName("§6Smithing Table");
        BTN_SMITHING.setItemMeta(smithMeta);

        // The lore describes the cursor disc that handleJukeboxClick swaps into the backpack.
        BTN_JUKEBOX = new ItemStack(Material.JUKEBOX);
        ItemMeta jukeMeta = BTN_JUKEBOX.getItemMeta();
        jukeMeta.setDisplayName("§6Jukebox");
        List<String> jukeLore = new ArrayList<>();
        jukeLore.add("§7Click to play a disc");
        jukeLore.add("§7from your backpack");
        jukeMeta.setLore(jukeLore);
        BTN_JUKEBOX.setItemMeta(jukeMeta);
    }

    /**
     * Opens the backpack GUI for a player.
     * Checks both main hand and back slot (Curios).
     *
     * @param player The player.
     */
    public void openBackpack(Player player) {
        // Check main hand
        ItemStack item = player.getInventory().getItemInMainHand();
        // Search order is main hand, off hand, then the Curios back slot; the first backpack found
        // is the one opened, on page 0.
        if (isBackpackItem(item)) {
            openBackpackGui(player, item, true, 0);
            return;
        }
        // Check off hand
        item = player.getInventory().getItemInOffHand();
        // The flag stays true for the off hand, since both hands are written back through the
        // player inventory rather than the Curios API.
        if (isBackpackItem(item)) {
            openBackpackGui(player, item, true, 0);
            return;
        }

        // Check Curios "back" slot
        CuriosPaperAPI api = CuriosPaper.getInstance().getCuriosPaperAPI();
        // When the Curios API is unavailable only the two hands are searched.
        if (api != null) {
            ItemStack backItem = api.getEquippedItem(player, "back", 0);
            if (isBackpackItem(backItem)) {
                openBackpackGui(player, backItem, false, 0);
                return;
            }
        }

        // Sent only when none of the three places holds a backpack.
        player.sendMessage("§cNo backpack found in hand or back slot.");
    }

    /**
     * Opens the backpack from the Curios back slot specifically.
     *
     * @param player The player.
     */
    public void openBackpackFromCurios(Player player) {
        // Unlike openBackpack, this looks only at the back slot and sends no message when nothing
        // is there.
        CuriosPaperAPI api = CuriosPaper.getInstance().getCuriosPaperAPI();
        if (api != null) {
            ItemStack backItem = api.getEquippedItem(player, "back", 0);
            if (isBackpackItem(backItem)) {
                openBackpackGui(player, backItem, false, 0);
                return;
            }
        }
        // Silently return if not found
    }

    /**
     * Reads the UUID tag from the item; an untagged item gets a fresh random UUID, a lore line,
     * and a data record before the GUI opens. A tagged item only ensures its record exists, and
     * both paths finish in openBackpackGuiByUuid.
     */
    private void openBackpackGui(Player player, ItemStack item, boolean isHand, int page) {
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();
        String uuidStr = container.get(backpackManager.getBackpackUuidKey(), PersistentDataType.STRING);

        final UUID uuid;

        // If the backpack item is brand new and has no UUID,
        // we must assign one before it can be opened.
        if (uuidStr == null) {
            // The tag is written into the container of the meta fetched above, so the meta has to
            // be set back onto the item before the item is returned to its slot.
            uuid = UUID.randomUUID();
            uuidStr = uuid.toString();
            container.set(backpackManager.getBackpackUuidKey(), PersistentDataType.STRING, uuidStr);

            List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<>();
            lore.add("§8UUID: " + uuidStr);
            meta.setLore(lore);
            item.setItemMeta(meta);

            if (isHand) {
                // The item came from one of the hands; if it no longer equals the main-hand stack,
                // it is written to the off hand instead.
                if (item.equals(player.getInventory().getItemInMainHand()))
                    player.getInventory().setItemInMainHand(item);
                else
                    player.getInventory().setItemInOffHand(item);
            } else {
                CuriosPaperAPI api = CuriosPaper.getInstance().getCuriosPaperAPI();
                // Without the Curios API the tagged item is not written back to the back slot.
                if (api != null) api.setEquippedItem(player, "back", 0, item);
            }

            // Determine the backpack type from the item's actual NBT key
            String itemId = null;
            // The CuriosPaper item id key names the backpack type, so it overrides whatever type
            // createBackpackData chose.
            CuriosPaperAPI api = CuriosPaper.getInstance().getCuriosPaperAPI();
            if (api != null) {
                NamespacedKey idKey = api.getItemIdKey();
                if (idKey != null && container.has(idKey, PersistentDataType.STRING)) {
                    itemId = container.get(idKey, PersistentDataType.STRING);
                }
            }

            // A colour tagged on the item, as on a dyed mob drop, becomes the stored colour.
            String color = container.get(backpackManager.getColorKey(), PersistentDataType.STRING);

            // Both branches create the record with the same UUID and colour; only when an item id
            // is known is the type corrected, with a save only when it actually changed.
            if (itemId != null) {
                backpackManager.createBackpackData(uuidStr, color);
                BackpackData data = backpackManager.getBackpackData(uuidStr);
                if (data != null && !data.getType().equals(itemId)) {
                    data.setType(itemId);
                    backpackManager.saveBackpacks();
                }
            } else {
                backpackManager.createBackpackData(uuidStr, color);
            }

            player.sendMessage("§aBackpack initialized with new ID.");
        } else {
            uuid = UUID.fromString(uuidStr);
            // Already tagged: the one-argument create is called on every open, leaving any
            // existing type and colour to the record.
            backpackManager.createBackpackData(uuidStr);
        }

        // The page number is passed as given; openBackpackGuiByUuid clamps it to the valid range.
        openBackpackGuiByUuid(player, uuid, page);
    }

    /**
     * Opens the backpack inventory GUI for a specific backpack UUID and page.
     *
     * @param player The player.
     * @param uuid   The backpack UUID.
     * @param page   The page number (0-indexed).
     */
    // --- GUI CREATION ---
    public void openBackpackGuiByUuid(Player player, UUID uuid, int page) {
        // With no data record for the UUID nothing opens and the player gets no message.
        BackpackData data = backpackManager.getBackpackData(uuid.toString());
        if (data == null) return;

        // 1. Calculate Page Logic
        int totalSlots = backpackManager.getBackpackSlots(data.getType());
        // Pages come from the type's slot count, for example 100 slots gives ceil(100 / 45) = 3
        // pages.
        int totalPages = (int) Math.ceil((double) totalSlots / PAGE_SIZE);

        // Bounds check
        if (page < 0) page = 0;
        // When totalPages is 0 the upper clamp is skipped and only negative pages are corrected.
        if (page >= totalPages && totalPages > 0) page = totalPages - 1;

        // Example with 100 slots on page 2: startIndex 90, endIndex min(135, 100) = 100, so 10
        // items on this page.
        int startIndex = page * PAGE_SIZE;
        int endIndex = Math.min(startIndex + PAGE_SIZE, totalSlots);
        int itemsOnPage = endIndex - startIndex;

        // 2. Calculate Rows
        int storageRows = (int) Math.ceil(itemsOnPage / 9.0);
        // A page with no items still gets one storage row, so the control row never sits at row 0.
        if (storageRows < 1) storageRows = 1;

        // Add 1 row for the control bar (Upgrades, Prev, Next)
        int guiRows = storageRows + 1;
        // For the 10-item page this gives 3 rows and 27 slots, with the control row starting at
        // 18.
        int guiSize = guiRows * 9;

        // 3. Create Inventory
        BackpackHolder holder = new BackpackHolder(uuid, page);
        // The title shows the 1-based page number, and /1 when the backpack has zero pages.
        Inventory inv = Bukkit.createInventory(holder, guiSize, "§8Backpack (" + (page + 1) + "/" + (totalPages == 0 ? 1 : totalPages) + ")");

        // 4. Load Items
        ItemStack[] savedItems = BackpackData.fromBase64(data.getItemsBase64());

        for (int i = 0; i < itemsOnPage; i++) {
            int itemIndex = startIndex + i;
            // The stored array may be shorter than totalSlots, for example after the type gained
            // slots, so indexes past its end stay empty.
            if (itemIndex < savedItems.length && savedItems[itemIndex] != null) {
                // Use helper to apply visual "Amount" lore
                inv.setItem(i, createVisualItem(savedItems[itemIndex], backpackManager.getAmountKey()));
            }
        }

        // 5. Setup Control Bar
        int controlStart = (guiRows - 1) * 9;

        // Fill bottom row with panes
        for (int i = controlStart; i < guiSize; i++) inv.setItem(i, GUI_PANE);

        // Dynamic Buttons
        updateControlRow(inv, player, uuid, controlStart);

        // Next/Prev Logic
        if (page > 0) inv.setItem(controlStart + 7, BTN_PREV);
        // The next button appears only while a later page exists, at position 8.
        if (page < totalPages - 1) inv.setItem(controlStart + 8, BTN_NEXT);

        // 6. Register Inventory for UUID Lookups
        backpackManager.registerOpenInventory(uuid, inv);

        // Opening a new inventory while another is open makes Bukkit fire InventoryCloseEvent for
        // the old one, which is why page switches set the changingPage flag first.
        player.openInventory(inv);
    }

    /**
     * Generates an ItemStack with the correct Lore for high amounts
     */
    public static ItemStack createVisualItem(ItemStack original, NamespacedKey amountKey) {
        // A null original gives null, which leaves the GUI slot empty.
        if (original == null) return null;

        // Normal amount (<= 64), just return clone
        if (original.getAmount() <= 64) {
            // Up to 64 the item is returned as a plain copy with no amount data, even for
            // materials whose normal stack is smaller.
            return original.clone();
        }

        // High Amount Logic
        ItemStack visual = original.clone();
        // Example: 500 items give a clone tagged 500 in persistent data, a lore line "Amount:
        // 500", and a visible stack of 64.
        int realAmount = original.getAmount();
        ItemMeta meta = visual.getItemMeta();

        // Store Real Amount in PDC
        meta.getPersistentDataContainer().set(amountKey, PersistentDataType.INTEGER, realAmount);

        // Add/Update Lore
        List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<>();
        // Remove old amount line if exists
        lore.removeIf(l -> l.startsWith("§eAmount:"));

        // Add new line
        lore.add("§eAmount: " + realAmount);
        meta.setLore(lore);
        visual.setItemMeta(meta);

        // Cap visual stack size at 64
        visual.setAmount(64);
        return visual;
    }

    /**
     * btnSlot is the first slot of the control row. Position 0 holds upgrades, position 1 the dye
     * button when enabled, and positions 2 to 6 take workstation buttons in a fixed order, each at
     * the next free position.
     */
    private void updateControlRow(Inventory inv, Player player, UUID backpackUuid, int btnSlot) {
        inv.setItem(btnSlot, BTN_UPGRADES);
        // With dyeing disabled, position 1 keeps its filler pane and the workstation buttons still
        // start at position 2.
        if (plugin.getConfigManager().isEnableDyedBackpacks())
            inv.setItem(btnSlot + 1, BTN_DYE);

        BackpackData data = backpackManager.getBackpackData(backpackUuid.toString());
        CuriosPaperAPI api = CuriosPaper.getInstance().getCuriosPaperAPI();

        int slot = 2;
        // Only five positions exist for seven possible workstation buttons, so when more than five
        // upgrades are installed the ones later in this order get no button.
        int maxSlot = 6; // Don't overwrite Next/Prev at 7/8

        // Crafting Table
        if (hasCraftingUpgrade(data) && slot <= maxSlot) inv.setItem(btnSlot + (slot++), BTN_CRAFTING);
        // Anvil
        if (WorkstationUpgradeManager.hasUpgrade(data, "anvil_upgrade", api) && slot <= maxSlot)
            inv.setItem(btnSlot + (slot++), BTN_ANVIL);
        // Furnace
        if (WorkstationUpgradeManager.hasUpgrade(data, "smelting_upgrade", api) && slot <= maxSlot)
            inv.setItem(btnSlot + (slot++), BTN_FURNACE);
        // Blast Furnace
        if (WorkstationUpgradeManager.hasUpgrade(data, "blasting_upgrade", api) && slot <= maxSlot)
            inv.setItem(btnSlot + (slot++), BTN_BLAST_FURNACE);
        // Smoker
        if (WorkstationUpgradeManager.hasUpgrade(data, "smoker_upgrade", api) && slot <= maxSlot)
            inv.setItem(btnSlot + (slot++), BTN_SMOKER);
        // Smithing Table
        if (WorkstationUpgradeManager.hasUpgrade(data, "smithing_upgrade", api) && slot <= maxSlot)
            inv.setItem(btnSlot + (slot++), BTN_SMITHING);
        // Jukebox
        if (WorkstationUpgradeManager.hasUpgrade(data, "jukebox_upgrade", api) && slot <= maxSlot)
            inv.setItem(btnSlot + (slot++), BTN_JUKEBOX);
    }

    /**
     * Maps each of the 16 dye materials to the lowercase colour name stored in the backpack data;
     * any other cursor item, except a water bucket, is ignored by the dye button.
     */
    private static final Map<Material, String> DYE_COLORS = new HashMap<>();

    static {
        DYE_COLORS.put(Material.WHITE_DYE, "white");
        DYE_COLORS.put(Material.ORANGE_DYE, "orange");
        DYE_COLORS.put(Material.MAGENTA_DYE, "magenta");
        DYE_COLORS.put(Material.LIGHT_BLUE_DYE, "light_blue");
        DYE_COLORS.put(Material.YELLOW_DYE, "yellow");
        DYE_COLORS.put(Material.LIME_DYE, "lime");
        DYE_COLORS.put(Material.PINK_DYE, "pink");
        DYE_COLORS.put(Material.GRAY_DYE, "gray");
        DYE_COLORS.put(Material.LIGHT_GRAY_DYE, "light_gray");
        DYE_COLORS.put(Material.CYAN_DYE, "cyan");
        DYE_COLORS.put(Material.PURPLE_DYE, "purple");
        DYE_COLORS.put(Material.BLUE_DYE, "blue");
        DYE_COLORS.put(Material.BROWN_DYE, "brown");
        DYE_COLORS.put(Material.GREEN_DYE, "green");
        DYE_COLORS.put(Material.RED_DYE, "red");
        DYE_COLORS.put(Material.BLACK_DYE, "black");
    }

    /**
     * Applies the colour of the dye held on the cursor, or clears it for a water bucket, saves,
     * takes one dye or empties the bucket outside creative mode, and refreshes the carried
     * backpack items.
     */
    private void handleDyeInteraction(InventoryClickEvent event, BackpackData data) {
        ItemStack cursor = event.getCursor();
        if (cursor == null || cursor.getType() == Material.AIR) return;

        String color = DYE_COLORS.get(cursor.getType());
        boolean isWater = cursor.getType() == Material.WATER_BUCKET;

        // Any other cursor item leaves everything unchanged; the caller has already cancelled the
        // click.
        if (color == null && !isWater) return;

        // Apply Change
        data.setColor(isWater ? null : color);
        backpackManager.saveBackpacks();

        // Consume Item
        if (event.getWhoClicked().getGameMode() != GameMode.CREATIVE) {
            if (isWater) {
                // The water bucket is replaced by an empty bucket on the cursor.
                event.getView().setCursor(new ItemStack(Material.BUCKET));
            } else {
                // One dye is used per click, so a stack of 5 leaves 4 on the cursor.
                cursor.setAmount(cursor.getAmount() - 1);
                event.getView().setCursor(cursor);
            }
        }

        // Update the actual backpack items the player carries
        updateBackpackItemMeta((Player) event.getWhoClicked(), data);

        // Underscores become spaces in the message, so light_blue reads as light blue.
        event.getWhoClicked().sendMessage(isWater ? "§aBackpack color removed." : "§aBackpack dyed " + color.replace("_", " ") + ".");
    }

    /**
     * Only the main hand, the off hand and the Curios back slot are checked, and only items whose
     * UUID tag matches this backpack are rewritten from its data.
     */
    private void updateBackpackItemMeta(Player player, BackpackData data) {
        String uuidStr = data.getUuid().toString();

        // Check Main Hand
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (isBackpackItem(mainHand) && uuidStr.equals(getBackpackUuid(mainHand))) {
            backpackManager.updateBackpackItem(mainHand, data);
            player.getInventory().setItemInMainHand(mainHand);
        }

        // Check Off Hand
        ItemStack offHand = player.getInventory().getItemInOffHand();
        if (isBackpackItem(offHand) && uuidStr.equals(getBackpackUuid(offHand))) {
            backpackManager.updateBackpackItem(offHand, data);
            player.getInventory().setItemInOffHand(offHand);
        }

        // Check Curios Back Slot
        CuriosPaperAPI api = CuriosPaper.getInstance().getCuriosPaperAPI();
        if (api != null) {
            ItemStack backItem = api.getEquippedItem(player, "back", 0);
            if (isBackpackItem(backItem) && uuidStr.equals(getBackpackUuid(backItem))) {
                backpackManager.updateBackpackItem(backItem, data);
                api.setEquippedItem(player, "back", 0, backItem);
                // The back slot item is rendered through CuriosPaper, so its models are refreshed
                // after the new item is written.
                api.refreshModels(player); // Critical for visual update
            }
        }
    }

    /**
     * Every backpack test in this class goes through BackpackManager.isBackpack.
     */
    private boolean isBackpackItem(ItemStack item) {
        return backpackManager.isBackpack(item);
    }

    // --- LISTENER ---
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks in this game come from players, so the cast is not guarded.
        Player player = (Player) event.getWhoClicked();

        // Safety Check: Ensure holder is valid
        InventoryHolder holder = getSafeHolder(event.getInventory());

        // 1. Crafting Logic
        if (craftingUpgradeManager.isInCraftingMode(player)) {
            craftingUpgradeManager.handleClick(event);
            // We must continue if they are moving items FROM backpack TO crafting grid,
            // but the manager usually handles the grid.
            // If the inventory is the backpack GUI, handle pickup logic:
            if (holder instanceof BackpackHolder && event.getClickedInventory() == event.getView().getTopInventory()) {
                handleBackpackClick(event, (BackpackHolder) holder);
            }
            return;
        }

        // 2. Backpack GUI Logic
        if (holder instanceof BackpackHolder) {
            handleBackpackClick(event, (BackpackHolder) holder);
        }
        // 3. Upgrade GUI Logic
        else if (holder instanceof UpgradeHolder) {
            handleUpgradeClick(event, (UpgradeHolder) holder);
        }
    }

    /**
     * Checks run in a fixed order: protect the open backpack from being moved, forbid nesting and
     * blacklisted items, compute the page layout, then route the click by region: storage slots,
     * control row or player inventory. An early return leaves the cancel state as set at that
     * point.
     */
    private void handleBackpackClick(InventoryClickEvent event, BackpackHolder holder) {
        Player player = (Player) event.getWhoClicked();

        // Prevent moving the open backpack out of its slot
        if (event.getCurrentItem() != null) {
            String itemId = getBackpackUuid(event.getCurrentItem());
            if (itemId != null && itemId.equals(holder.uuid.toString())) {
                event.setCancelled(true);
                player.sendMessage("§cYou cannot move the open backpack!");
                return;
            }
        }

        // Hotbar Swap - Check Clicked Inventory (Destination)
        if (event.getClick() == ClickType.NUMBER_KEY) {
            // For a number-key click the hotbar item is what would move, so it is checked both
            // against the blacklist (when the top inventory was clicked) and against the open
            // backpack's UUID.
            ItemStack hotbarItem = player.getInventory().getItem(event.getHotbarButton());
            if (event.getClickedInventory() == event.getView().getTopInventory() && hotbarItem != null && blacklistManager != null && blacklistManager.isBlacklisted(hotbarItem)) {
                event.setCancelled(true);
                player.sendMessage("§cThis item is blacklisted from backpacks.");
                return;
            }
            if (hotbarItem != null) {
                String hotbarUuid = getBackpackUuid(hotbarItem);
                if (hotbarUuid != null && hotbarUuid.equals(holder.uuid.toString())) {
                    event.setCancelled(true);
                    player.sendMessage("§cYou cannot move the open backpack!");
                    return;
                }
            }
        }

        // Swap Hands - Prevent moving the open backpack out of the off hand
        if (event.getClick() != null && event.getClick().name().equals("SWAP_OFFHAND")) {
            ItemStack offhandItem = player.getInventory().getItemInOffHand();
            if (offhandItem != null) {
                String offUuid = getBackpackUuid(offhandItem);
                if (offUuid != null && offUuid.equals(holder.uuid.toString())) {
                    event.setCancelled(true);
                    player.sendMessage("§cYou cannot move the open backpack!");
                    return;
                }
            }
        }

        ItemStack cursor = event.getCursor();
        ItemStack current = event.getCurrentItem();
        boolean isTopInventory = event.getClickedInventory() == event.getView().getTopInventory();
        
        // A double click gathers matching items from both inventories, so it is cancelled whenever
        // the cursor or the clicked item is a backpack or blacklisted, wherever the click lands.
        if (event.getClick() == ClickType.DOUBLE_CLICK) {
            if (isBackpackItem(cursor) || isBackpackItem(current)) {
                event.setCancelled(true);
                return;
            }
            if (blacklistManager != null && (blacklistManager.isBlacklisted(cursor) || blacklistManager.isBlacklisted(current))) {
                event.setCancelled(true);
                return;
            }
        }

        // Clicks in the top inventory are checked for every way a backpack or blacklisted item
        // could arrive: cursor, number key and off-hand swap.
        if (isTopInventory) {
            if (isBackpackItem(cursor)) {
                event.setCancelled(true);
                player.sendMessage("§cYou cannot put backpacks inside backpacks!");
                return;
            }
            
            // Hotbar Swap - Check Source Slot (Hotbar)
            if (event.getClick() == ClickType.NUMBER_KEY) {
                ItemStack item = player.getInventory().getItem(event.getHotbarButton());
                if (isBackpackItem(item)) {
                    event.setCancelled(true);
                    player.sendMessage("§cYou cannot put backpacks inside backpacks!");
                    return;
                }
            }
            
            // Swap Hands - the off hand item is what would be moved into the backpack
            if (event.getClick() != null && event.getClick().name().equals("SWAP_OFFHAND")) {
                ItemStack offhandItem = player.getInventory().getItemInOffHand();
                if (isBackpackItem(offhandItem)) {
                    event.setCancelled(true);
                    player.sendMessage("§cYou cannot put backpacks inside backpacks!");
                    return;
                }
                if (offhandItem != null && blacklistManager != null && blacklistManager.isBlacklisted(offhandItem)) {
                    event.setCancelled(true);
                    player.sendMessage("§cThis item is blacklisted from backpacks.");
                    return;
                }
            }
        } else {
            // Check shift-click from bottom inventory
            if (event.isShiftClick() && isBackpackItem(current)) {
                event.setCancelled(true);
                player.sendMessage("§cYou cannot put backpacks inside backpacks!");
                return;
            }
        }

        // --- Calculate Layout ---
        BackpackData data = backpackManager.getBackpackData(holder.uuid.toString());
        int totalSlots = backpackManager.getBackpackSlots(data.getType());
        int startIndex = holder.page * PAGE_SIZE;
        int endIndex = Math.min(startIndex + PAGE_SIZE, totalSlots);
        int itemsOnPage = endIndex - startIndex;

        int storageRows = (int) Math.ceil(itemsOnPage / 9.0);
        if (storageRows < 1) storageRows = 1;
        int guiRows = storageRows + 1;
        int controlStart = (guiRows - 1) * 9;

        // --- Safety Gate: High Stack Sizes (STRICT SLOT CHECK) ---
        if (event.getClickedInventory() == event.getView().getTopInventory()) {
            // getSlot is local to the clicked inventory, so 0 is the first storage slot of this
            // page.
            int slot = event.getSlot();

            // Check if it IS a storage slot (Row 1 to Row N-1)
            if (slot < controlStart) {
                // It is a storage slot
                Material mat = (cursor != null && cursor.getType() != Material.AIR) ? cursor.getType() : (current != null ? current.getType() : Material.AIR);
                int limit = backpackManager.getStackLimit(data, mat);

                // Map local slot to global slot to check validity
                int mappedIndex = startIndex + slot;
                if (mappedIndex >= totalSlots) {
                    event.setCancelled(true); // Hole in GUI
                    return;
                }

                if (cursor != null && cursor.getType() != Material.AIR && blacklistManager != null && blacklistManager.isBlacklisted(cursor)) {
                    event.setCancelled(true);
                    event.getWhoClicked().sendMessage("§cThis item is blacklisted from backpacks.");
                    return;
                }

                // Limits above 64 and raw stacks above 64 go through the manual handler with the
                // native click cancelled; otherwise the native click runs uncancelled.
                boolean isOverstacked = (current != null && current.getAmount() > 64);
                if (limit > 64 || isOverstacked) {
                    event.setCancelled(true);
                    handleStorageInteraction(event, limit, current, cursor);
                } else {
                    event.setCancelled(false);
                }

            } else if (slot >= controlStart && slot < controlStart + 9) {
                // Control Bar Logic
                event.setCancelled(true);
                int relSlot = slot - controlStart;
                // The button is read from the slot itself, so an empty control slot does nothing.
                ItemStack btnItem = event.getInventory().getItem(slot);
                if (btnItem == null) return;

                Material btnMat = btnItem.getType();

                // Positions 0 and 1 are matched by place before any material check, and the
                // remaining buttons by their Material, so a workstation button works at whichever
                // position updateControlRow gave it.
                if (relSlot == 0) openUpgradeGui((Player) event.getWhoClicked(), holder.uuid);
                else if (relSlot == 1 && plugin.getConfigManager().isEnableDyedBackpacks())
                    handleDyeInteraction(event, data);
                else if (btnMat == Material.CRAFTING_TABLE) {
                    // Only the crafting button rechecks its upgrade here; the other workstation
                    // buttons exist only when updateControlRow saw their upgrade.
                    if (hasCraftingUpgrade(data)) {
                        workstationUpgradeManager.openWorkbench(player, holder.uuid);
                        // The bottom inventory GUI is opened after the workstation view, for the
                        // same backpack UUID.
                        plugin.getBottomInventoryGuiManager().openBottomGui(player, holder.uuid);
                    }
                } else if (btnMat == Material.ANVIL) {
                    workstationUpgradeManager.openAnvil(player, holder.uuid);
                    plugin.getBottomInventoryGuiManager().openBottomGui(player, holder.uuid);
                } else if (btnMat == Material.FURNACE) {
                    workstationUpgradeManager.openSmelter(player, holder.uuid, WorkstationUpgradeManager.WorkstationType.FURNACE);
                    plugin.getBottomInventoryGuiManager().openBottomGui(player, holder.uuid);
                } else if (btnMat == Material.BLAST_FURNACE) {
                    workstationUpgradeManager.openSmelter(player, holder.uuid, WorkstationUpgradeManager.WorkstationType.BLAST_FURNACE);
                    plugin.getBottomInventoryGuiManager().openBottomGui(player, holder.uuid);
                } else if (btnMat == Material.SMOKER) {
                    workstationUpgradeManager.openSmelter(player, holder.uuid, WorkstationUpgradeManager.WorkstationType.SMOKER);
                    plugin.getBottomInventoryGuiManager().openBottomGui(player, holder.uuid);
                } else if (btnMat == Material.SMITHING_TABLE) {
                    workstationUpgradeManager.openSmithingTable(player, holder.uuid);
                    plugin.getBottomInventoryGuiManager().openBottomGui(player, holder.uuid);
                } else if (btnMat == Material.JUKEBOX) {
                    handleJukeboxClick(event, data);
                } else if (relSlot == 7) {
                    // PREV
                    if (holder.page > 0) {
                        // The page is saved before switching, and the flag is set before the new
                        // GUI opens, because opening it fires the close event for this inventory;
                        // onClose then consumes the flag, saves this page once more and
                        // unregisters this inventory.
                        saveCurrentPage(event.getInventory(), holder, data);
                        changingPage.add(player.getUniqueId());
                        openBackpackGuiByUuid(player, holder.uuid, holder.page - 1);
                    }
                } else if (relSlot == 8) {
                    // NEXT
                    int totalPages = (int) Math.ceil((double) totalSlots / PAGE_SIZE);
                    if (holder.page < totalPages - 1) {
                        saveCurrentPage(event.getInventory(), holder, data);
                        changingPage.add(player.getUniqueId());
                        openBackpackGuiByUuid(player, holder.uuid, holder.page + 1);
                    }
                }
            } else {
                // Padding/Separator
                event.setCancelled(true);
            }
        } else {
            // Bottom Inventory (Player Inv)

            // Shift-Click Logic
            if (event.isShiftClick()) {
                // Shift-clicking an empty slot moves nothing, so the native click is allowed.
                if (current == null || current.getType() == Material.AIR) {
                    event.setCancelled(false); // Nothing to move? Safe.
                    return;
                }

                if (blacklistManager != null && blacklistManager.isBlacklisted(current)) {
                    event.setCancelled(true);
                    player.sendMessage("§cThis item is blacklisted from backpacks.");
                    return;
                }

                // High Limit Item, or a page with slots past the real size: Use Custom Deposit
                int limit = backpackManager.getStackLimit(data, current.getType());
                // A native shift-click could fill hole slots past the real size; example: 10 items
                // on a page whose control row starts at 18 makes 10 < 18, so the custom deposit
                // runs instead.
                if (limit > 64 || itemsOnPage < controlStart) {
                    event.setCancelled(true);
                    handleShiftDeposit(event, data, limit);
                } else {
                    // Standard Item: Allow Native Shift-Click
                    event.setCancelled(false);
                }
            } else {
                // Normal Inventory Click (Player -> Player)
                event.setCancelled(false);
            }
        }
    }

    /**
     * Checks if two items are similar, ignoring the backpacks internal "Amount:" lore and PDC.
     */
    private boolean isSimilarClean(ItemStack backpackItem, ItemStack other) {
        // Compares type and meta but never the amount, so a 64-stack and a single item of the same
        // kind match.
        if (backpackItem == null || other == null) return false;
        if (backpackItem.getType() != other.getType()) return false;

        // Fast check first (unmodified items)
        if (!backpackItem.hasItemMeta() && !other.hasItemMeta()) {
            return true;
        }
        if (backpackItem.isSimilar(other)) {
            return true;
        }

        // If differing, clean 'backpackItem' of Amount stuff and check again
        ItemStack clean = backpackItem.clone();
        ItemMeta meta = clean.getItemMeta();
        if (meta != null) {
            NamespacedKey amountKey = backpackManager.getAmountKey();
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            boolean changed = false;

            if (pdc.has(amountKey, PersistentDataType.INTEGER)) {
                pdc.remove(amountKey);
                changed = true;
            }

            if (meta.hasLore()) {
                List<String> lore = meta.getLore();
                if (lore.removeIf(l -> l.startsWith("§eAmount:"))) {
                    // An emptied lore list is set to null, so an item that had no lore of its own
                    // matches a plain item.
                    if (lore.isEmpty()) meta.setLore(null);
                    else meta.setLore(lore);
                    changed = true;
                }
            }

            if (changed) clean.setItemMeta(meta);
        }
        return clean.isSimilar(other);
    }

    /**
     * Handles clicks within the backpack storage area (Standard High-Limit Logic).
     */
    public void handleStorageInteraction(InventoryClickEvent event, int limit, ItemStack current, ItemStack cursor) {
        NamespacedKey amountKey = backpackManager.getAmountKey();

        // 1. Get Current Real Amount from Slot
        int currentRealAmount = 0;
        if (current != null && current.hasItemMeta()) {
            PersistentDataContainer pdc = current.getItemMeta().getPersistentDataContainer();
            if (pdc.has(amountKey, PersistentDataType.INTEGER)) {
                currentRealAmount = pdc.get(amountKey, PersistentDataType.INTEGER);
            } else {
                currentRealAmount = current.getAmount();
            }
        } else if (current != null) {
            currentRealAmount = current.getAmount();
        }

        // --- PLACING ITEMS (CURSOR HAS ITEM) ---
        if (cursor != null && cursor.getType() != Material.AIR) {
            if (blacklistManager != null && blacklistManager.isBlacklisted(cursor)) {
                event.setCancelled(true);
                event.getWhoClicked().sendMessage("§cThis item is blacklisted from backpacks.");
                return;
            }
            // Case A: Slot has item -> Try to Merge
            if (current != null && current.getType() != Material.AIR) {
                
                if (isSimilarClean(current, cursor)) {
                    // Start Merging

                    if (event.isLeftClick()) {
                        // Left Click: Add as much as possible (infinite limit friendly)
                        int space = limit - currentRealAmount;
                        // When the slot is already at its limit nothing changes.
                        if (space > 0) {
                            int toAdd = Math.min(space, cursor.getAmount());
                            int newAmount = currentRealAmount + toAdd;

                            // Update Slot Visuals
                            updateSlotVisuals(event, current, newAmount, amountKey);

                            // Update Cursor
                            cursor.setAmount(cursor.getAmount() - toAdd);
                            event.getView().setCursor(cursor);
                        }
                    } else if (event.isRightClick()) {
                        // Right Click: Add 1
                        if (currentRealAmount < limit) {
                            updateSlotVisuals(event, current, currentRealAmount + 1, amountKey);

                            // Remove 1 from cursor
                            cursor.setAmount(cursor.getAmount() - 1);
                            event.getView().setCursor(cursor);
                        }
                    }
                } else {
                    // Case B: Different Item (Swap)

                    // Restriction: Only allow swap if the current item is within standard stack limits.
                    // This prevents swapping a High-Stack item (e.g. 5000) onto the cursor, where it would lose metadata.
                    int currentMax = current.getType().getMaxStackSize();
                    if (currentRealAmount <= currentMax) {
                        // Force swap to preserve high amounts Lore/PDC
                        event.setCurrentItem(cursor.clone());
                        event.getView().setCursor(current.clone());
                    } 
                    // Otherwise the swap is denied, so the user must empty the slot manually first.
                }
            }
            // Case C: Slot is Empty -> Place Items
            else {
                // Reached only with a limit above 64 or an overstacked slot, so an empty slot
                // normally takes the whole cursor.
                if (event.isLeftClick()) {
                    // Place ALL cursor items (up to limit)
                    if (cursor.getAmount() <= limit) {
                        // The cursor is placed raw rather than through updateSlotVisuals, so a
                        // cursor stack of 64 or less needs no amount lore.
                        event.setCurrentItem(cursor.clone());
                        event.getView().setCursor(new ItemStack(Material.AIR));
                    } else {
                        // Partial place if > limit
                        ItemStack toPlace = cursor.clone();
                        toPlace.setAmount(limit);
                        event.setCurrentItem(toPlace);

                        // Remainder to cursor
                        cursor.setAmount(cursor.getAmount() - limit);
                        event.getView().setCursor(cursor);
                    }
                } else if (event.isRightClick()) {
                    // Place 1
                    ItemStack toPlace = cursor.clone();
                    toPlace.setAmount(1);
                    event.setCurrentItem(toPlace);

                    // Remove 1 from cursor
                    cursor.setAmount(cursor.getAmount() - 1);
                    event.getView().setCursor(cursor);
                }
            }
            // Placing always ends here, so the pickup code below runs only with an empty cursor.
            return;
        }

        // --- PICKING UP ITEMS (CURSOR IS EMPTY) ---
        if (current == null || current.getType() == Material.AIR) return; // Clicking empty with empty cursor

        // Shift-Click: Pickup ALL into player inventory
        if (event.isShiftClick()) {
            // Move standard-sized stacks into the player inventory until it is full

            int remaining = currentRealAmount;
            // Example: 200 items with a max stack of 64 are offered to the player inventory as 64,
            // 64, 64 and 8 until one does not fit.
            int maxStack = current.getType().getMaxStackSize();
            ItemStack toAdd = current.clone();

            // The copy handed to the player loses the amount tag and amount lore, so the player
            // gets ordinary items.
            ItemMeta cm = toAdd.getItemMeta();
            cm.getPersistentDataContainer().remove(amountKey);
            List<String> lore = cm.getLore();
            if (lore != null) {
                lore.removeIf(l -> l.startsWith("§eAmount:"));
                if (lore.isEmpty()) cm.setLore(null);
                else cm.setLore(lore);
            }
            toAdd.setItemMeta(cm);

            // Loop to fill player inventory
            while (remaining > 0) {
                int step = Math.min(remaining, maxStack);
                toAdd.setAmount(step);

                // addItem returns the items that did not fit keyed by argument index, and only one
                // item is passed, so key 0 holds the remainder.
                HashMap<Integer, ItemStack> leftover = event.getWhoClicked().getInventory().addItem(toAdd.clone());
                if (leftover.isEmpty()) {
                    remaining -= step;
                } else {
                    // Inventory full for standard stack
                    int notAdded = leftover.get(0).getAmount();
                    // Only what actually fit is subtracted before stopping; example: step 64 with
                    // 10 left over counts 54 as moved.
                    int added = step - notAdded;
                    remaining -= added;
                    break; // Stop if we can't fit any more
                }
            }

            // Update Backpack Slot with what remains
            updateSlotVisuals(event, current, remaining, amountKey);
            event.getView().setCursor(new ItemStack(Material.AIR));
            ((Player) event.getWhoClicked()).updateInventory();
            return;
        }

        // Left-Click: Pickup Standard Max Stack (Max Limited)
        if (event.isLeftClick()) {
            // Example: 200 items with a max stack of 64 put 64 on the cursor and leave 136, shown
            // as 64 with "Amount: 136".
            int maxPickup = current.getType().getMaxStackSize();
            int toPickup = Math.min(currentRealAmount, maxPickup);

            // Create ItemStack for Cursor
            ItemStack newCursor = current.clone();
            ItemMeta cm = newCursor.getItemMeta();
            cm.getPersistentDataContainer().remove(amountKey); // No Amount:Lore on cursor
            List<String> lore = cm.getLore();
            if (lore != null) {
                lore.removeIf(l -> l.startsWith("§eAmount:"));
                if (lore.isEmpty()) cm.setLore(null);
                else cm.setLore(lore);
            }
            newCursor.setItemMeta(cm);
            newCursor.setAmount(toPickup);

            event.getView().setCursor(newCursor);

            // Update Backpack (Remove picked amount)
            int remaining = currentRealAmount - toPickup;
            updateSlotVisuals(event, current, remaining, amountKey);
        }

        // Right-Click: Pickup Half (Max Limited)
        else if (event.isRightClick()) {
            // Half is rounded up and capped at one normal stack: 200 gives 100, capped to 64,
            // leaving 136; 7 gives 4, leaving 3.
            int toPickup = (int) Math.ceil(currentRealAmount / 2.0);
            int maxPickup = current.getType().getMaxStackSize();
            // Apply max limit cap
            if (toPickup > maxPickup) toPickup = maxPickup;

            // Create ItemStack for Cursor
            ItemStack newCursor = current.clone();
            ItemMeta cm = newCursor.getItemMeta();
            cm.getPersistentDataContainer().remove(amountKey);
            List<String> lore = cm.getLore();
            if (lore != null) {
                lore.removeIf(l -> l.startsWith("§eAmount:"));
                if (lore.isEmpty()) cm.setLore(null);
                else cm.setLore(lore);
            }
            newCursor.setItemMeta(cm);
            newCursor.setAmount(toPickup);

            event.getView().setCursor(newCursor);

            // Update Backpack
            int remaining = currentRealAmount - toPickup;
            updateSlotVisuals(event, current, remaining, amountKey);
        }
    }

    /**
     * Writes a real amount back into the clicked slot: zero or less clears it, above 64 stores the
     * count in persistent data and lore with 64 shown, and otherwise the tag and amount lore are
     * removed and the exact count shown.
     */
    private void updateSlotVisuals(InventoryClickEvent event, ItemStack current, int newAmount, NamespacedKey key) {
        if (newAmount <= 0) {
            event.setCurrentItem(new ItemStack(Material.AIR));
            return;
        }

        // Cloning the existing slot item keeps its other meta, such as names or enchantments,
        // through the re-encoding.
        ItemStack visualItem = current.clone();
        ItemMeta meta = visualItem.getItemMeta();

        if (newAmount > 64) {
            meta.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, newAmount);
            List<String> oldLore = meta.hasLore() ? meta.getLore() : new ArrayList<>();
            oldLore.removeIf(l -> l.startsWith("§eAmount:"));
            oldLore.add("§eAmount: " + newAmount);
            meta.setLore(oldLore);

            visualItem.setItemMeta(meta);
            visualItem.setAmount(64);
        } else {
            meta.getPersistentDataContainer().remove(key);
            if (meta.hasLore()) {
                List<String> lore = meta.getLore();
                lore.removeIf(l -> l.startsWith("§eAmount:"));
                if (lore.isEmpty()) meta.setLore(null);
                else meta.setLore(lore);
            }
            visualItem.setItemMeta(meta);
            visualItem.setAmount(newAmount);
        }
        event.setCurrentItem(visualItem);
    }

    /**
     * Handles shift-deposit from player inventory.
     * Fills existing visual stacks first, then empty slots.
     */
    private void handleShiftDeposit(InventoryClickEvent event, BackpackData data, int limit) {
        // This is a shift-deposit for items whose limit is above 64, or onto a page whose grid
        // has slots past the backpack's real size, which it never fills. The first pass tops up
        // matching stacks on the current page; the second pass fills empty slots. Only the visible
        // page is touched, never other pages.
        ItemStack current = event.getCurrentItem();
        // With nothing clicked there is nothing to deposit.
        if (current == null) return;

        if (blacklistManager != null && blacklistManager.isBlacklisted(current)) {
            event.setCancelled(true);
            event.getWhoClicked().sendMessage("§cThis item is blacklisted from backpacks.");
            return;
        }

        NamespacedKey amountKey = backpackManager.getAmountKey();
        Inventory top = event.getView().getTopInventory();
        int totalSlots = backpackManager.getBackpackSlots(data.getType());
        // The cast holds because this is reached only from handleBackpackClick, whose top
        // inventory has a BackpackHolder.
        BackpackHolder holder = (BackpackHolder) top.getHolder();
        int startIndex = holder.page * PAGE_SIZE;
        int endIndex = Math.min(startIndex + PAGE_SIZE, totalSlots);
        int itemsOnPage = endIndex - startIndex;

        // Pass 1: Fill Existing Stacks
        for (int i = 0; i < itemsOnPage; i++) {
            ItemStack slotItem = top.getItem(i);
            if (slotItem != null && isSimilarClean(slotItem, current)) {
                // The persistent-data count overrides the visible 64 when deciding how much space
                // a slot has left.
                int slotRealAmount = slotItem.getAmount();
                if (slotItem.hasItemMeta() && slotItem.getItemMeta().getPersistentDataContainer().has(amountKey, PersistentDataType.INTEGER)) {
                    slotRealAmount = slotItem.getItemMeta().getPersistentDataContainer().get(amountKey, PersistentDataType.INTEGER);
                }

                int space = limit - slotRealAmount;
                if (space > 0) {
                    int toAdd = Math.min(space, current.getAmount());
                    int newAmount = slotRealAmount + toAdd;

                    // Update Slot
                    if (newAmount > 64) {
                        ItemMeta meta = slotItem.getItemMeta();
                        meta.getPersistentDataContainer().set(amountKey, PersistentDataType.INTEGER, newAmount);
                        List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<>();
                        lore.removeIf(l -> l.startsWith("§eAmount:"));
                        lore.add("§eAmount: " + newAmount);
                        meta.setLore(lore);
                        slotItem.setItemMeta(meta);
                        slotItem.setAmount(64);
                    } else {
                        // At 64 or below only the count changes, and existing meta is left as it
                        // is.
                        slotItem.setAmount(newAmount);
                    }
                    top.setItem(i, slotItem);

                    // Remove from the clicked stack
                    current.setAmount(current.getAmount() - toAdd);
                    if (current.getAmount() <= 0) {
                        event.setCurrentItem(new ItemStack(Material.AIR));
                        return;
                    }
                }
            }
        }

        // Pass 2: Fill Empty Slots
        for (int i = 0; i < itemsOnPage; i++) {
            ItemStack slotItem = top.getItem(i);
            if (slotItem == null || slotItem.getType() == Material.AIR) {
                // Each empty slot takes up to the limit from what remains; the new stack is stored
                // raw since a stack from the player inventory is not above 64.
                int toAdd = Math.min(limit, current.getAmount());

                // Create first stack
                ItemStack newItem = current.clone();
                newItem.setAmount(toAdd);
                top.setItem(i, newItem);

                // Remove from the clicked stack
                current.setAmount(current.getAmount() - toAdd);
                if (current.getAmount() <= 0) {
                    event.setCurrentItem(new ItemStack(Material.AIR));
                    return;
                }
            }
        }

        // If after passing through all slots we still have items, update the clicked slot
        event.setCurrentItem(current);
    }

    /**
     * Cancels first and re-enables the click only where it is allowed; the back button saves and
     * returns to page 1 of the backpack.
     */
    private void handleUpgradeClick(InventoryClickEvent event, UpgradeHolder holder) {
        // All clicks must be handled explicitly
        event.setCancelled(true);

        Player player = (Player) event.getWhoClicked();
        int slot = event.getSlot();

        BackpackData data = backpackManager.getBackpackData(holder.uuid.toString());
        // Upgrade slots 0 to maxSlots - 1 are open; the rest of row 0 holds locked panes.
        int maxSlots = backpackManager.getUpgradeSlots(data.getType());

        if (event.getClickedInventory() == event.getView().getTopInventory()) {
            // Clicking in the Top Inventory (Upgrade GUI)
            if (slot < 9) {
                // Row 0: Upgrade Slots
                if (slot < maxSlots) {
                    // Unlocked Slot
                    ItemStack cursor = event.getCursor();

                    // Only valid upgrade items may be placed here
                    if (cursor != null && cursor.getType() != Material.AIR && !backpackManager.isUpgradeItem(cursor)) {
                        event.setCancelled(true);
                        player.sendMessage("§cYou can only place upgrade items here!");
                        return;
                    }

                    // Hotbar swap into an upgrade slot
                    if (event.getClick() == ClickType.NUMBER_KEY) {
                        // For a number-key click the hotbar item is what would move in, so it must
                        // be an upgrade item too.
                        ItemStack hotbarItem = player.getInventory().getItem(event.getHotbarButton());
                        if (hotbarItem != null && hotbarItem.getType() != Material.AIR
                                && !backpackManager.isUpgradeItem(hotbarItem)) {
                            event.setCancelled(true);
                            player.sendMessage("§cYou can only place upgrade items here!");
                            return;
                        }
                    }

                    // Only clicks in an open upgrade slot that passed both checks reach the native
                    // handling.
                    event.setCancelled(false);
                }
                // Locked slots stay cancelled
            } else if (slot == 17) {
                // Back Button
                saveUpgrades(event.getInventory(), holder);
                // Opening the backpack fires the close event for this upgrade inventory, and
                // onClose then saves the upgrades a second time.
                openBackpackGuiByUuid(player, holder.uuid, 0);
            }
        } else {
            // Clicking in Bottom Inventory (Player Inventory)

            if (event.isShiftClick()) {
                // A shift-click with nothing in the slot leaves the event cancelled.
                ItemStack clickedItem = event.getCurrentItem();
                if (clickedItem == null || clickedItem.getType() == Material.AIR) return; // Nothing to move

                if (!backpackManager.isUpgradeItem(clickedItem)) {
                    event.setCancelled(true);
                    player.sendMessage("§cYou can only place upgrade items in the upgrade slots!");
                    return;
                }

                // Manually handle shift-click to ensure only UPGRADE items are moved
                event.setCancelled(true);

                // Find empty slot in top (0-8)
                Inventory topInv = event.getView().getTopInventory();
                // The whole clicked stack moves to the first empty open slot, and the player slot
                // is cleared; with no empty slot nothing moves.
                for (int i = 0; i < maxSlots; i++) {
                    ItemStack item = topInv.getItem(i);
                    if (item == null || item.getType() == Material.AIR) {
                        topInv.setItem(i, clickedItem.clone());
                        event.setCurrentItem(null);
                        player.updateInventory();
                        return;
                    }
                }
                // No empty slot found
            } else {
                // Normal click in bottom inventory (Allowed)
                event.setCancelled(false);
            }
        }
    }

    /**
     * Builds an 18-slot inventory: row 0 shows saved upgrades in the open slots and locked panes
     * after them, row 1 is filler with a back button at slot 17.
     */
    private void openUpgradeGui(Player player, UUID uuid) {
        BackpackData data = backpackManager.getBackpackData(uuid.toString());
        if (data == null) return;

        int maxSlots = backpackManager.getUpgradeSlots(data.getType());

        UpgradeHolder holder = new UpgradeHolder(uuid);
        Inventory inv = Bukkit.createInventory(holder, 18, "§8Upgrades");

        // Items
        ItemStack[] savedUpgrades = data.getUpgradesAsItems();

        // 1. Populate Slots (0-8)
        for (int i = 0; i < maxSlots; i++) {
            // Saved upgrades at indexes past the open slot count are not shown.
            if (savedUpgrades != null && i < savedUpgrades.length && savedUpgrades[i] != null) {
                inv.setItem(i, savedUpgrades[i]);
            }
            // else empty slot
        }

        // 2. Lock Unused Slots (maxSlots to 8)
        for (int i = maxSlots; i < 9; i++) {
            // saveUpgrades drops items of this material when reading row 0, so the locked-pane
            // material and that filter must stay the same.
            ItemStack locked = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
            ItemMeta lm = locked.getItemMeta();
            lm.setDisplayName("§cLocked Slot");
            List<String> lore = new ArrayList<>();
            lore.add("§7Upgrade your backpack to");
            lore.add("§7unlock this slot!");
            lm.setLore(lore);
            locked.setItemMeta(lm);
            inv.setItem(i, locked);
        }

        // Decor Row (Bottom - Black Panes)
        ItemStack pane = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta pm = pane.getItemMeta();
        pm.setDisplayName(" ");
        pane.setItemMeta(pm);
        for (int i = 9; i < 18; i++) {
            inv.setItem(i, pane);
        }

        // Back Button Override
        ItemStack back = new ItemStack(Material.BARRIER);
        ItemMeta bm = back.getItemMeta();
        bm.setDisplayName("§cBack to Backpack");
        back.setItemMeta(bm);
        // Slot 17 is the position handleUpgradeClick treats as the back button.
        inv.setItem(17, back);

        player.openInventory(inv);
    }

    /**
     * Returns the UUID tag string, or null when the item has no meta or no tag; it does not check
     * that the item is a backpack.
     */
    private String getBackpackUuid(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        PersistentDataContainer container = item.getItemMeta().getPersistentDataContainer();
        return container.get(backpackManager.getBackpackUuidKey(), PersistentDataType.STRING);
    }

    /**
     * Decodes the stored array, grows it to the type's slot count if shorter, overwrites only this
     * page's range with the GUI contents, then encodes and saves.
     */
    private void saveCurrentPage(Inventory inv, BackpackHolder holder, BackpackData data) {
        ItemStack[] allItems = BackpackData.fromBase64(data.getItemsBase64());
        int totalSlots = backpackManager.getBackpackSlots(data.getType());

        // Ensure array is correct size
        if (allItems.length < totalSlots) {
            ItemStack[] newArray = new ItemStack[totalSlots];
            System.arraycopy(allItems, 0, newArray, 0, allItems.length);
            allItems = newArray;
        }

        int startIndex = holder.page * PAGE_SIZE;
        int endIndex = Math.min(startIndex + PAGE_SIZE, totalSlots);
        int itemsOnPage = endIndex - startIndex;

        for (int i = 0; i < itemsOnPage; i++) {
            // GUI items are stored as shown, so a 64-stack with an amount tag keeps its real
            // count, and createVisualItem shows it unchanged on the next open; an empty GUI slot
            // stores null.
            allItems[startIndex + i] = inv.getItem(i);
        }

        data.setItemsBase64(BackpackData.toBase64(allItems));
        backpackManager.saveBackpacks();
    }

    private void saveUpgrades(Inventory inv, UpgradeHolder holder) {
        BackpackData data = backpackManager.getBackpackData(holder.uuid.toString());

        if (data == null) return; // Safety check

        // Check for Stack Upgrade removal (Triggers unstacking)
        boolean hadStackUpgrade = hasStackUpgrade(data.getUpgradesAsItems());

        // Extract upgrades from top row (0-8), ignoring locked panes
        ItemStack[] upgrades = new ItemStack[9];
        // All 9 positions of row 0 are read, and the result always has 9 entries with null for
        // empty or locked slots.
        for (int i = 0; i < 9; i++) {
            ItemStack it = inv.getItem(i);
            // Check if it's an actual item or the Locked Pane (Gray Stained Glass)
            if (it != null && it.getType() != Material.GRAY_STAINED_GLASS_PANE) {
                upgrades[i] = it;
            }
        }

        data.setUpgradesFromItems(upgrades);
        backpackManager.saveBackpacks();

        // Update player abilities live when upgrades change
        if (!inv.getViewers().isEmpty() && inv.getViewers().get(0) instanceof Player) {
            Player player = (Player) inv.getViewers().get(0);
            backpackManager.updatePlayerAbilities(player);
        }

        // Check if Stack Upgrade was removed and redistribute items if so
        boolean hasStackUpgradeNow = hasStackUpgrade(upgrades);
        // Unstacking runs only when a stack upgrade was present before this save and is gone now,
        // and only with a player viewing.
        if (hadStackUpgrade && !hasStackUpgradeNow && !inv.getViewers().isEmpty() && inv.getViewers().get(0) instanceof Player) {
            Player player = (Player) inv.getViewers().get(0);
            backpackManager.unstackItems(data, player);
            player.sendMessage("§eStack Upgrade removed. Excess items redistributed.");
        }
    }

    /**
     * A stack upgrade is any item whose CuriosPaper item id starts with stack_upgrade_; without
     * the API nothing counts as one.
     */
    private boolean hasStackUpgrade(ItemStack[] items) {
        if (items == null) return false;
        CuriosPaperAPI api = CuriosPaper.getInstance().getCuriosPaperAPI();
        if (api == null) return false;
        NamespacedKey idKey = api.getItemIdKey();

        for (ItemStack item : items) {
            if (item != null && item.hasItemMeta()) {
                PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
                if (pdc.has(idKey, PersistentDataType.STRING)) {
                    String id = pdc.get(idKey, PersistentDataType.STRING);
                    if (id != null && id.startsWith("stack_upgrade_")) return true;
                }
            }
        }
        return false;
    }

    /**
     * Crafting mode hands the drag to the crafting manager; otherwise the backpack GUI refuses
     * drags of backpacks, blacklisted items and drags onto holes or the control row, and the
     * upgrade GUI refuses non-upgrade items and locked slots.
     */
    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        Player player = (Player) event.getWhoClicked();
        // 1. Crafting Logic
        if (craftingUpgradeManager.isInCraftingMode(player)) {
            craftingUpgradeManager.handleDrag(event);
            return; // Crafting manager handles it
        }
        // 2. Safe Holder Access
        InventoryHolder holder = getSafeHolder(event.getInventory());
        if (holder instanceof BackpackHolder) {
            BackpackHolder backpackHolder = (BackpackHolder) holder;
            BackpackData data = backpackManager.getBackpackData(backpackHolder.uuid.toString());
            int totalSlots = backpackManager.getBackpackSlots(data.getType());
            int startIndex = backpackHolder.page * PAGE_SIZE;
            int endIndex = Math.min(startIndex + PAGE_SIZE, totalSlots);
            int itemsOnPage = endIndex - startIndex;

            int storageRows = (int) Math.ceil(itemsOnPage / 9.0);
            if (storageRows < 1) storageRows = 1;
            int guiRows = storageRows + 1;
            // Same layout formula as handleBackpackClick, so the raw-slot ranges below match the
            // rendered page.
            int controlStart = (guiRows - 1) * 9;

            // Check for recursion backpack drag
            ItemStack dragged = event.getOldCursor();
            if (isBackpackItem(dragged)) {
                int topSize = event.getView().getTopInventory().getSize();
                // Raw slots number the top inventory first, so any raw slot below its size is a
                // backpack slot.
                for (int slot : event.getRawSlots()) {
                    if (slot < topSize) {
                        event.setCancelled(true);
                        player.sendMessage("§cYou cannot put backpacks inside backpacks!");
                        return;
                    }
                }
            }
            if (blacklistManager != null && blacklistManager.isBlacklisted(dragged)) {
                int topSize = event.getView().getTopInventory().getSize();
                for (int slot : event.getRawSlots()) {
                    if (slot < topSize) {
                        event.setCancelled(true);
                        player.sendMessage("§cThis item is blacklisted from backpacks.");
                        return;
                    }
                }
            }

            for (int slot : event.getRawSlots()) {
                // Dragging onto the slots past the real size or the control bar is not allowed
                if (slot >= itemsOnPage && slot < controlStart + 9) {
                    event.setCancelled(true);
                    return;
                }
            }
        } else if (holder instanceof UpgradeHolder) {
            UpgradeHolder upgradeHolder = (UpgradeHolder) holder;
            BackpackData data = backpackManager.getBackpackData(upgradeHolder.uuid.toString());
            int maxSlots = backpackManager.getUpgradeSlots(data.getType());

            ItemStack draggedItem = event.getOldCursor();
            if (draggedItem != null && draggedItem.getType() != Material.AIR && !backpackManager.isUpgradeItem(draggedItem)) {
                event.setCancelled(true);
                player.sendMessage("§cYou can only place upgrade items in the upgrade slots!");
                return;
            }

            // Only unlocked upgrade slots may receive dragged items
            for (int slot : event.getRawSlots()) {
                // Raw slots at or past maxSlots include locked slots, the decor row and the player
                // inventory, so a drag here may touch open upgrade slots only.
                if (slot >= maxSlots) {
                    event.setCancelled(true);
                    return;
                }
            }
        }
    }

    /**
     * Clears the page-switch flag, leaves crafting mode on a real close, then saves the page or
     * the upgrades of a closing custom chest GUI.
     */
    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        Player player = (Player) event.getPlayer();

        // 1. Crafting Table Logic
        // Only trigger the "leaving crafting mode" logic if they are NOT switching pages.
        // The flag is used up by exactly one close event, in crafting mode or not. That close is
        // the one caused by the page switch; any later close ends crafting mode.
        boolean switchingPage = changingPage.remove(player.getUniqueId());
        if (craftingUpgradeManager.isInCraftingMode(player)) {
            if (switchingPage) {
                // They are just moving between pages. Keep them in crafting mode data!
            } else {
                // They actually closed the inventory. Exit crafting mode.
                craftingUpgradeManager.handleClose(event);
            }
        }

        // 2. Backpack Saving Logic (Safe Access)
        InventoryHolder holder = getSafeHolder(event.getInventory());

        // Ignore non-custom GUIs
        if (event.getInventory().getType() != InventoryType.CHEST) return;

        if (holder instanceof BackpackHolder) {
            BackpackHolder backpackHolder = (BackpackHolder) holder;
            BackpackData data = backpackManager.getBackpackData(backpackHolder.uuid.toString());
            if (data != null) {
                // On a page switch this saves the old page again from the closing inventory, with
                // the same contents saved just before.
                saveCurrentPage(event.getInventory(), backpackHolder, data);
            }
            // Unregister from UUID tracker
            backpackManager.unregisterOpenInventory(backpackHolder.uuid, event.getInventory());
        } else if (holder instanceof UpgradeHolder) {
            // Save Upgrades
            saveUpgrades(event.getInventory(), (UpgradeHolder) holder);
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Matches both right-click actions, on air and on a block.
        if (event.getAction().name().contains("RIGHT")) {
            if (event.getItem() != null && isBackpackItem(event.getItem())) {
                // Sneaking returns without cancelling, so the interaction goes ahead as normal.
                if (event.getPlayer().isSneaking()) return;
                event.setCancelled(true);
                // openBackpack searches the hands from the main hand first, so with backpacks in
                // both hands the main-hand one opens.
                openBackpack(event.getPlayer());
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // The page-switch flag is cleared here only for players in crafting mode.
        if (craftingUpgradeManager.isInCraftingMode(player)) {
            craftingUpgradeManager.handleQuit(event);
            changingPage.remove(player.getUniqueId());
        }
    }

    /**
     * HIGHEST priority runs after lower-priority death listeners have had their turn.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        if (craftingUpgradeManager.isInCraftingMode(player)) {
            craftingUpgradeManager.handleDeath(event);
            changingPage.remove(player.getUniqueId());
        }
    }

    /**
     * Marks an inventory as a backpack page; the listeners recognise it by type and read the UUID
     * and page from it.
     */
    public static class BackpackHolder implements InventoryHolder {
        public final UUID uuid;
        public final int page;

        public BackpackHolder(UUID uuid, int page) {
            this.uuid = uuid;
            this.page = page;
        }

        public Inventory getInventory() {
            return null;
        }
    }

    /**
     * Marks the upgrade GUI and carries the UUID of the backpack whose upgrades it shows.
     */
    public static class UpgradeHolder implements InventoryHolder {
        public final UUID uuid;

        public UpgradeHolder(UUID uuid) {
            this.uuid = uuid;
        }

        public Inventory getInventory() {
            return null;
        }
    }

    /**
     * A null data record or a missing Curios API both count as no crafting upgrade.
     */
    private boolean hasCraftingUpgrade(BackpackData data) {
        if (data == null) return false;
        CuriosPaperAPI api = CuriosPaper.getInstance().getCuriosPaperAPI();
        if (api == null) return false;
        return data.hasCraftingUpgrade(api);
    }

    // --- JUKEBOX LOGIC ---
    private void handleJukeboxClick(InventoryClickEvent event, BackpackData data) {
        if (data == null) return;
        Player player = (Player) event.getWhoClicked();
        ItemStack cursor = event.getCursor();

        // 1. Put Disc In
        if (cursor != null && cursor.getType() != Material.AIR) {
            // Only materials named MUSIC_DISC_ count as discs.
            if (!cursor.getType().name().startsWith("MUSIC_DISC_")) return;

            // Swap out existing
            String storedDisc = data.getJukeboxDisc();
            if (storedDisc != null) {
                Sound sound = getDiscSound(storedDisc);
                if (sound != null) {
                    player.stopSound(sound, SoundCategory.RECORDS);
                }
                // Give old disc back (put in the GUI cursor)
                event.getView().setCursor(new ItemStack(Material.valueOf(storedDisc)));
            } else {
                event.getView().setCursor(new ItemStack(Material.AIR));
            }

            // Save new disc
            String newDisc = cursor.getType().name();
            data.setJukeboxDisc(newDisc);
            backpackManager.saveBackpacks();

            // Play Music (in RECORDS category to react to jukebox volume setting)
            Sound newSound = getDiscSound(newDisc);
            if (newSound != null) {
                // Attach the sound to the player if the server supports it, otherwise play at the player's location
                try {
                    // Reflection looks for the entity form of playSound; when that lookup or call
                    // throws, the sound plays at the player's location instead.
                    Method playSoundEntity = Player.class.getMethod("playSound", Entity.class, Sound.class, SoundCategory.class, float.class, float.class);
                    playSoundEntity.invoke(player, player, newSound, SoundCategory.RECORDS, 4.0f, 1.0f);
                } catch (Exception e) {
                    player.playSound(player.getLocation(), newSound, SoundCategory.RECORDS, 4.0f, 1.0f);
                }

                // Example: MUSIC_DISC_CAT becomes cat in the message.
                String discName = newDisc.replace("MUSIC_DISC_", "").toLowerCase().replace('_', ' ');
                player.sendMessage("§6Now playing: §e" + discName);
            }
        }
        // 2. Take Disc Out (Pick up from GUI)
        else {
            // With an empty cursor and no stored disc nothing happens.
            String storedDisc = data.getJukeboxDisc();
            if (storedDisc != null) {
                // Give disc back
                event.getView().setCursor(new ItemStack(Material.valueOf(storedDisc)));

                // Stop Music
                data.setJukeboxDisc(null);
                backpackManager.saveBackpacks();

                Sound sound = getDiscSound(storedDisc);
                if (sound != null) {
                    player.stopSound(sound, SoundCategory.RECORDS);
                }
                player.sendMessage("§eMusic stopped.");
            }
        }
    }

    /**
     * Disc material names double as Sound constant names; failing an exact match, a
     * case-insensitive scan is tried, and null means no sound is played or stopped.
     */
    private Sound getDiscSound(String discTypeName) {
        try {
            return Sound.valueOf(discTypeName);
        } catch (IllegalArgumentException e) {
            for (Sound s : Sound.values()) {
                if (s.name().equalsIgnoreCase(discTypeName)) return s;
            }
            return null;
        }
    }

    /**
     * Handles standard inventory clicks on a backpack storage slot.
     */
    public void handleSlotClick(InventoryClickEvent event, BackpackData data, int mappedIndex) {
        // Enforce Blacklist Policy
        ItemStack cursor = event.getCursor();
        ItemStack current = event.getCurrentItem();
        if (cursor != null && cursor.getType() != Material.AIR) {
            if (blacklistManager != null && blacklistManager.isBlacklisted(cursor)) {
                event.getWhoClicked().sendMessage("§cThis item is blacklisted from backpacks.");
                return;
            }
        }

        Material mat = (cursor != null && cursor.getType() != Material.AIR) ? cursor.getType()
                : (current != null ? current.getType() : Material.AIR);

        int limit = backpackManager.getStackLimit(data, mat);

        // High limits or overstacked slots use the manual handler; otherwise the cursor and slot
        // items are simply swapped.
        if (limit > 64 || (current != null && current.getAmount() > 64)) {
            handleStorageInteraction(event, limit, current, cursor);
        } else {
            event.setCurrentItem(cursor != null ? cursor.clone() : null);
            event.getView().setCursor(current != null ? current.clone() : null);
        }
    }

    /**
     * Runs every 10 ticks from the constructor's timer. For each player it finds the backpack
     * behind the open view and closes the view when that backpack is nowhere the player holds it.
     */
    private void tickPossessionCheck() {
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            Inventory topInventory = onlinePlayer.getOpenInventory().getTopInventory();
            InventoryHolder holder = getSafeHolder(topInventory);

            UUID bpUuid = null;
            if (holder instanceof BackpackHolder) {
                bpUuid = ((BackpackHolder) holder).uuid;
            } else {
                // Check whether this is a workstation by looking up its location in the pseudo-world
                Location loc = null;

                // Workstation inventories are recognised by the location of their holder or
                // inventory, which must lie in the world named backpack_workstations.
                if (holder instanceof DoubleChest) {
                    loc = ((DoubleChest) holder).getLocation();
                } else if (holder instanceof BlockState) {
                    loc = ((BlockState) holder).getLocation();
                } else {
                    // Inventory location fallback
                    try {
                        // A lookup that throws leaves the location null, so the view is not
                        // treated as a workstation.
                        loc = topInventory.getLocation();
                    } catch (Exception e) { /* ignore */ }
                }

                if (loc != null && loc.getWorld() != null && "backpack_workstations".equals(loc.getWorld().getName())) {
                    bpUuid = workstationUpgradeManager.getBackpackUuidFromLocation(loc);
                }
            }

            if (bpUuid != null) {
                // Players with the admin permission skip the possession check.
                if (onlinePlayer.hasPermission("probablybackpacks.admin")) continue;

                boolean possesses = false;
                // Check inventory
                for (ItemStack item : onlinePlayer.getInventory().getContents()) {
                    if (isSpecificBackpack(item, bpUuid)) {
                        possesses = true;
                        break;
                    }
                }
                // While a workstation is open the real slots show the rendered page, so the saved
                // inventory counts too
                BottomInventoryGuiManager.BottomGuiState state = plugin.getBottomInventoryGuiManager().getState(onlinePlayer);
                if (!possesses && state != null) {
                    // The saved inventory counts too, since while a workstation is open it holds
                    // the player's real items.
                    for (ItemStack item : state.savedInventory) {
                        if (isSpecificBackpack(item, bpUuid)) possesses = true;
                    }
                }
                // Check curios if not found in inventory
                if (!possesses) {
                    CuriosPaperAPI api = CuriosPaper.getInstance().getCuriosPaperAPI();
                    ItemStack backItem = api != null ? api.getEquippedItem(onlinePlayer, "back", 0) : null;
                    if (isSpecificBackpack(backItem, bpUuid)) possesses = true;
                }

                if (!possesses) {
                    // Closing fires InventoryCloseEvent, so onClose still saves the page before
                    // the view goes away.
                    onlinePlayer.closeInventory();
                    onlinePlayer.sendMessage("§cBackpack closed: The backpack is no longer in your possession.");
                }
            }
        }
    }

    /**
     * True only for a backpack item whose UUID tag equals this UUID.
     */
    private boolean isSpecificBackpack(ItemStack item, UUID uuid) {
        if (item == null || !isBackpackItem(item)) return false;
        String itemUuidStr = getBackpackUuid(item);
        return itemUuidStr != null && itemUuidStr.equals(uuid.toString());
    }

    /**
     * Any exception from getHolder is swallowed and reported as null, which every caller treats as
     * a non-custom inventory.
     */
    private InventoryHolder getSafeHolder(Inventory inv) {
        if (inv == null) return null;
        try {
            return inv.getHolder();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs for every drag regardless of crafting mode. It refuses dragging the open backpack
     * anywhere, refuses backpacks and blacklisted items aimed at the top inventory, and cancels
     * all drags in the upgrade GUI.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        Inventory topInventory = event.getView().getTopInventory();
        InventoryHolder holder = getSafeHolder(topInventory);
        if (holder == null) return;

        if (holder instanceof BackpackHolder) {
            BackpackHolder backpackHolder = (BackpackHolder) holder;
            ItemStack dragged = event.getOldCursor();

            if (dragged != null && dragged.getType() != Material.AIR) {
                // 1. Recursion Prevention (Dragging the open backpack)
                String draggedUuid = getBackpackUuid(dragged);
                // Dragging the open backpack is refused even when only player inventory slots are
                // covered.
                if (draggedUuid != null && draggedUuid.equals(backpackHolder.uuid.toString())) {
                    event.setCancelled(true);
                    event.getWhoClicked().sendMessage("§cYou cannot move the open backpack!");
                    return;
                }

                // 2. Check whether the drag touches the backpack inventory
                boolean targetsTopInv = false;
                int topInventorySize = topInventory.getSize();
                // Any raw slot below the top inventory's size lies in the backpack GUI.
                for (int rawSlot : event.getRawSlots()) {
                    if (rawSlot < topInventorySize) {
                        targetsTopInv = true;
                        break;
                    }
                }

                if (targetsTopInv) {
                    // Recursion Prevention: Backpack in backpack
                    if (isBackpackItem(dragged)) {
                        event.setCancelled(true);
                        event.getWhoClicked().sendMessage("§cYou cannot put backpacks inside backpacks!");
                        return;
                    }

                    // Blacklist Prevention: Dragging blacklisted items
                    if (blacklistManager != null && blacklistManager.isBlacklisted(dragged)) {
                        event.setCancelled(true);
                        event.getWhoClicked().sendMessage("§cThis item is blacklisted from backpacks.");
                        return;
                    }
                }
            }
        } else if (holder instanceof UpgradeHolder) {
            // Because this cancels all upgrade GUI drags, upgrades are moved only by the click
            // handler.
            event.setCancelled(true); // Dragging is disabled in the upgrade GUI
        }
    }

    /**
     * Dropping is not cancelled; the GUI is closed instead, and onClose saves the page.
     */
    @EventHandler
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        Inventory topInventory = player.getOpenInventory().getTopInventory();
        InventoryHolder holder = getSafeHolder(topInventory);

        if (holder instanceof BackpackHolder) {
            BackpackHolder bpHolder = (BackpackHolder) holder;
            // The dropped stack is compared by its UUID tag with the backpack that is open.
            ItemStack dropped = event.getItemDrop().getItemStack();

            final String droppedUuid = getBackpackUuid(dropped);
            if (droppedUuid != null && droppedUuid.equals(bpHolder.uuid.toString())) {
                player.closeInventory();
                player.sendMessage("§cBackpack closed: You cannot drop the open backpack.");
            }
        }
    }

    /**
     * The swap is not cancelled; the GUI closes when either hand item is the open backpack, and
     * onClose saves the page.
     */
    @EventHandler
    public void onPlayerSwapHandItems(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        Inventory topInventory = player.getOpenInventory().getTopInventory();
        InventoryHolder holder = getSafeHolder(topInventory);

        if (holder instanceof BackpackHolder) {
            BackpackHolder bpHolder = (BackpackHolder) holder;
            ItemStack mainHand = event.getMainHandItem();
            ItemStack offHand = event.getOffHandItem();

            String mainUuid = getBackpackUuid(mainHand);
            String offUuid = getBackpackUuid(offHand);

            if ((mainUuid != null && mainUuid.equals(bpHolder.uuid.toString())) || (offUuid != null && offUuid.equals(bpHolder.uuid.toString()))) {
                player.closeInventory();
                player.sendMessage("§cBackpack closed: You cannot swap the open backpack.");
            }
        }
    }
}
