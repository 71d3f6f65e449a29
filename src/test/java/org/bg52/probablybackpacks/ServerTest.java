/*
 * Base class for the plugin's tests. Before each test it builds a Server in a JUnit temporary
 * folder, loads the plugin and takes the CuriosPaper API, and it stops the server afterwards.
 * Helpers fire events, join players, create items by id, and read messages, UUIDs and stored
 * BackpackData. click imitates vanilla moves for clicks that no handler cancels, so GUI handlers
 * can be driven with plain cursor and slot state. restart builds a new server in the same folder,
 * so server, plugin and api change, and any Player or other object from before belongs to the
 * stopped server.
 */
package org.bg52.probablybackpacks;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.bg52.curiospaper.CuriosPaper;
import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Boots the stand-in server in a temporary folder with the plugin enabled, as the start does. */
public abstract class ServerTest {
    /**
     * JUnit gives each test its own folder, so files written in one test never reach another,
     * while restart within a test reuses it.
     */
    @TempDir
    protected Path folder;
    protected Server server;
    protected ProbablyBackpacks plugin;
    protected CuriosPaperAPI api;

    @BeforeEach
    void boot() throws Exception {
        start();
    }

    @AfterEach
    void shutdown() {
        server.stop();
    }

    protected void start() throws Exception {
        server = new Server(folder.toFile());
        plugin = (ProbablyBackpacks) server.loadPlugin(getClass().getClassLoader());
        // The API comes from the CuriosPaper singleton, read again on every start so it follows
        // the current server.
        api = CuriosPaper.getInstance().getCuriosPaperAPI();
    }

    /** Stops the server and boots a new one in the same folder. */
    protected void restart() throws Exception {
        server.stop();
        start();
    }

    protected void tick(int ticks) {
        server.tick(ticks);
    }

    protected void call(Event event) {
        server.getPluginManager().callEvent(event);
    }

    protected Player join(String name) {
        return server.addPlayer(name);
    }

    protected Player joinWithBackpack(String name, String type) {
        Player player = join(name);
        player.getInventory().setItemInMainHand(api.createItemStack(type));
        return player;
    }

    protected ItemStack item(String id) {
        return api.createItemStack(id);
    }

    protected String lastMessage(Player player) {
        List<String> messages = player.getMessages();
        // Null when the player has had no messages.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    protected String uuidOf(ItemStack backpack) {
        return backpack.getItemMeta().getPersistentDataContainer()
                .get(plugin.getBackpackManager().getBackpackUuidKey(), PersistentDataType.STRING);
    }

    protected BackpackData dataOf(ItemStack backpack) {
        // Looks up stored data by the UUID from the item's persistent data.
        return plugin.getBackpackManager().getBackpackData(uuidOf(backpack));
    }

    protected Inventory top(Player player) {
        return player.getOpenInventory().getTopInventory();
    }

    /** Fires a click on a raw slot of the open view; where nobody cancels it, does what vanilla would. */
    protected InventoryClickEvent click(Player player, int rawSlot, ClickType type) {
        // A hotbar key of -1 means the click is not a number-key press.
        return click(player, rawSlot, type, -1);
    }

    protected InventoryClickEvent click(Player player, int rawSlot, ClickType type, int hotbarKey) {
        // Only the result index of a crafting-type view counts as RESULT; for example, raw slot 0
        // of a workbench. Every other slot counts as CONTAINER.
        InventoryType.SlotType slotType = rawSlot == resultSlot(top(player)) ? InventoryType.SlotType.RESULT
                : InventoryType.SlotType.CONTAINER;
        InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory(), slotType, rawSlot, type,
                type.isShiftClick() ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.PICKUP_ALL, hotbarKey);
        call(event);
        // The vanilla move runs only if the event stayed uncancelled and the same view is still
        // open; otherwise it would write into an inventory the handler has already closed or
        // replaced.
        if (!event.isCancelled() && player.getOpenInventory() == event.getView()) vanilla(event);
        return event;
    }

    private static int resultSlot(Inventory inventory) {
        return switch (inventory.getType()) {
            case WORKBENCH, CRAFTING -> 0;
            case SMITHING -> 3;
            case FURNACE, BLAST_FURNACE, SMOKER, ANVIL -> 2;
            default -> -1;
        };
    }

    /** What vanilla does after an uncancelled click: swap or merge cursor and slot, or move by number key. */
    private static void vanilla(InventoryClickEvent event) {
        // Shift-clicks and clicks outside any inventory move nothing here; only the handlers act
        // on them.
        if (event.isShiftClick() || event.getClickedInventory() == null) return;
        if (event.getClick() == ClickType.NUMBER_KEY) {
            // A number key swaps the clicked slot with hotbar slot getHotbarButton() of the bottom
            // inventory.
            ItemStack hotbar = event.getView().getBottomInventory().getItem(event.getHotbarButton());
            ItemStack current = event.getCurrentItem();
            event.getView().getBottomInventory().setItem(event.getHotbarButton(), current);
            event.setCurrentItem(hotbar);
            return;
        }
        // An air cursor is treated as empty, so null goes into the slot.
        ItemStack cursor = event.getCursor().getType() == Material.AIR ? null : event.getCursor();
        ItemStack current = event.getCurrentItem();
        if (cursor != null && current != null && cursor.isSimilar(current)) {
            // The merge is capped by the room left in the slot: 40 onto 30 of a 64-stack moves 34
            // and leaves 6 on the cursor.
            int moved = Math.min(cursor.getAmount(), current.getMaxStackSize() - current.getAmount());
            current.setAmount(current.getAmount() + moved);
            cursor.setAmount(cursor.getAmount() - moved);
            event.setCurrentItem(current);
            event.getView().setCursor(cursor);
        } else {
            // Otherwise cursor and slot swap, which covers both taking with an empty cursor and
            // placing onto an empty slot.
            event.setCurrentItem(cursor);
            event.getView().setCursor(current);
        }
    }

    protected InventoryDragEvent drag(Player player, ItemStack cursor, Integer... rawSlots) {
        // Set.of throws on duplicate or null slot numbers.
        InventoryDragEvent event = new InventoryDragEvent(player.getOpenInventory(), cursor, Set.of(rawSlots));
        call(event);
        return event;
    }

    /** Opens the held backpack, puts the upgrades into its upgrade slots through the GUI, and closes it. */
    protected void installUpgrades(Player player, String... upgradeIds) {
        server.dispatchCommand(player, "bp");
        // The control nine slots from the end opens the upgrade slots; the upgrades then go into
        // slots 0, 1 and so on, in argument order.
        click(player, top(player).getSize() - 9, ClickType.LEFT);
        for (int i = 0; i < upgradeIds.length; i++) {
            player.setItemOnCursor(item(upgradeIds[i]));
            click(player, i, ClickType.LEFT);
        }
        player.closeInventory();
    }

    /** Replaces text in a file of the plugin's data folder; restart() loads it. */
    protected void editDataFile(String name, String from, String to) throws java.io.IOException {
        Path file = plugin.getDataFolder().toPath().resolve(name);
        String text = Files.readString(file);
        // Failing on missing text makes a change in the config wording break the test, instead of
        // silently leaving the setting as it was.
        if (!text.contains(from)) throw new IllegalArgumentException(from + " not in " + name);
        // Replaces every occurrence, not only the first.
        Files.writeString(file, text.replace(from, to));
    }

    /** Opens the held backpack with /bp, drops the dye on the Dye button (control slot 1) and closes. */
    protected void dye(Player player, Material dye) {
        server.dispatchCommand(player, "bp");
        player.setItemOnCursor(new ItemStack(dye));
        click(player, top(player).getSize() - 8, ClickType.LEFT);
        player.closeInventory();
    }

    /** Sets a value in the data folder's config.yml and restarts, as an admin editing the file would. */
    protected void configure(String path, Object value) throws Exception {
        File file = new File(plugin.getDataFolder(), "config.yml");
        // Loads the current file so the other settings are kept; the restart then reads the saved
        // value.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(path, value);
        config.save(file);
        restart();
    }
}
