/*
 * Drives the backpack view with simulated clicks, drags and events. It checks that contents
 * survive a reopen and a server restart, and that a backpack over 45 slots splits into pages with
 * navigation in the bottom row. Slots past the configured size must refuse items, backpacks must
 * not nest, and the open backpack must not be moved. Dropping, swapping or no longer holding the
 * open backpack closes the view, except for operators.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Jobs 5 and 6: storing and paging in the backpack GUI, and its guard rails. */
class BackpackGuiTest extends ServerTest {
    /**
     * The exact text, colour code included, expected whenever a backpack is refused inside
     * another.
     */
    private static final String BLOCKED = "§cYou cannot put backpacks inside backpacks!";

    /**
     * An open backpack is recognised by its title prefix alone, so any other top view, such as the
     * player's own crafting grid, gives false.
     */
    private boolean backpackOpen(Player player) {
        return top(player).getTitle().startsWith("§8Backpack (");
    }

    @Test
    void storedItemsAreKeptOnReopenAndAfterARestart() throws Exception {
        Player steve = joinWithBackpack("Steve", "leather_backpack");
        server.dispatchCommand(steve, "bp");
        steve.setItemOnCursor(new ItemStack(Material.DIAMOND, 5));
        // Slot 3 is a storage slot on the first page, and the same slot is checked after
        // reopening.
        click(steve, 3, ClickType.LEFT);
        steve.closeInventory();
        server.dispatchCommand(steve, "bp");
        assertEquals(new ItemStack(Material.DIAMOND, 5), top(steve).getItem(3));
        // The held item identifies the backpack, so handing it to the rejoined player reopens the
        // same stored contents.
        ItemStack backpack = steve.getInventory().getItemInMainHand();

        restart();
        Player again = join("Steve");
        again.getInventory().setItemInMainHand(backpack);
        server.dispatchCommand(again, "bp");
        assertEquals(new ItemStack(Material.DIAMOND, 5), top(again).getItem(3));
    }

    @Test
    void aBackpackOverFortyFiveSlotsPagesWithNextAndPrevious() {
        Player steve = joinWithBackpack("Steve", "gold_backpack");
        server.dispatchCommand(steve, "bp");
        // Page one of the gold backpack has 45 storage slots plus a control row of 9, which makes
        // 54.
        assertEquals(54, top(steve).getSize());
        // Slot 53, the last of the control row, moves to the next page.
        click(steve, 45 + 8, ClickType.LEFT);
        assertEquals("§8Backpack (2/2)", top(steve).getTitle());
        // Page two has 9 storage slots plus the control row, so the gold backpack holds 45 + 9 =
        // 54.
        assertEquals(18, top(steve).getSize());
        steve.setItemOnCursor(new ItemStack(Material.EMERALD, 2));
        click(steve, 8, ClickType.LEFT);

        // On the 18-slot page the control row starts at 9, so slot 16 goes back a page.
        click(steve, 9 + 7, ClickType.LEFT);
        assertEquals("§8Backpack (1/2)", top(steve).getTitle());
        // Slot 8 on page one is still empty, which shows each page keeps its own contents.
        assertNull(top(steve).getItem(8));
        click(steve, 45 + 8, ClickType.LEFT);
        assertEquals(new ItemStack(Material.EMERALD, 2), top(steve).getItem(8));
    }

    @Test
    void slotsPastTheRealSizeRefuseClicks() throws Exception {
        File backpacks = new File(plugin.getDataFolder(), "backpacks.yml");
        // Cuts the gold backpack to 50 slots by replacing text in backpacks.yml; the restart makes
        // the plugin load the change.
        Files.writeString(backpacks.toPath(), Files.readString(backpacks.toPath()).replace("slots: 54", "slots: 50"));
        restart();
        Player steve = joinWithBackpack("Steve", "gold_backpack");
        server.dispatchCommand(steve, "bp");
        // 50 slots still need two pages: 45 on the first and 5 on the second.
        assertEquals("§8Backpack (1/2)", top(steve).getTitle());
        click(steve, 45 + 8, ClickType.LEFT);
        // The second page keeps 18 slots, so its slots 5 to 8 are shown but lie past the real
        // size.
        assertEquals(18, top(steve).getSize());

        steve.setItemOnCursor(new ItemStack(Material.EMERALD));
        click(steve, 4, ClickType.LEFT);
        assertEquals(new ItemStack(Material.EMERALD), top(steve).getItem(4));
        steve.setItemOnCursor(new ItemStack(Material.EMERALD));
        // Slot 5 on page two would be slot 51 of 50, so the click is cancelled and the emerald
        // stays on the cursor.
        assertTrue(click(steve, 5, ClickType.LEFT).isCancelled());
        assertNull(top(steve).getItem(5));
        assertEquals(new ItemStack(Material.EMERALD), steve.getItemOnCursor());
        // A drag that covers real slot 3 and surplus slot 5 is cancelled as a whole.
        assertTrue(drag(steve, steve.getItemOnCursor(), 3, 5).isCancelled());

        // a shift-click fills only the real slots and leaves the rest in the inventory
        for (int slot = 0; slot < 4; slot++) {
            // This fills real slots 0 to 3; slot 4 already holds the emerald, so no real slot is
            // left free.
            steve.setItemOnCursor(new ItemStack(Material.DIRT));
            click(steve, slot, ClickType.LEFT);
        }
        steve.getInventory().setItem(9, new ItemStack(Material.STONE, 3));
        // Raw slot 18 is the first slot below the 18-slot view, inventory index 9 where the stone
        // is; with every real slot full the shift-click is cancelled and the stone stays.
        assertTrue(click(steve, 18, ClickType.SHIFT_LEFT).isCancelled());
        assertEquals(new ItemStack(Material.STONE, 3), steve.getInventory().getItem(9));
    }

    @Test
    void aBackpackCannotGoIntoABackpackByClickNumberKeyShiftClickOrDrag() {
        Player steve = joinWithBackpack("Steve", "leather_backpack");
        // The copper backpack in hotbar slot 1 feeds the number-key attempt, and the iron one at
        // index 9 feeds the shift-click.
        steve.getInventory().setItem(1, item("copper_backpack"));
        steve.getInventory().setItem(9, item("iron_backpack"));
        server.dispatchCommand(steve, "bp");
        // Raw slot size is the first player slot below the view, index 9, which holds the iron
        // backpack.
        int size = top(steve).getSize();

        steve.setItemOnCursor(item("gold_backpack"));
        assertTrue(click(steve, 0, ClickType.LEFT).isCancelled());
        assertEquals(BLOCKED, lastMessage(steve));
        assertTrue(drag(steve, steve.getItemOnCursor(), 1, 2).isCancelled());
        steve.setItemOnCursor(null);

        steve.getMessages().clear();
        // Number key 1 would swap the copper backpack from hotbar slot 1 into top slot 0.
        assertTrue(click(steve, 0, ClickType.NUMBER_KEY, 1).isCancelled());
        assertEquals(BLOCKED, lastMessage(steve));
        steve.getMessages().clear();
        assertTrue(click(steve, size, ClickType.SHIFT_LEFT).isCancelled());
        assertEquals(BLOCKED, lastMessage(steve));
        // Every storage slot, which is all but the last row of 9, must still be empty after the
        // refused attempts.
        for (int slot = 0; slot < size - 9; slot++) assertNull(top(steve).getItem(slot));
    }

    @Test
    void theOpenBackpackCannotBeMovedAndDropOrSwapClosesIt() {
        Player steve = joinWithBackpack("Steve", "leather_backpack");
        server.dispatchCommand(steve, "bp");
        // Raw slots after the top view run through the 27 main-inventory slots before the hotbar,
        // so this is hotbar slot 0, where the open backpack is held.
        int hotbar0 = top(steve).getSize() + 27;
        assertTrue(click(steve, hotbar0, ClickType.LEFT).isCancelled());
        // Number key 0 would move the open backpack from hotbar slot 0 into the view.
        assertTrue(click(steve, 0, ClickType.NUMBER_KEY, 0).isCancelled());
        ItemStack backpack = steve.getInventory().getItemInMainHand();
        assertTrue(drag(steve, backpack, hotbar0 + 1).isCancelled());
        assertEquals("§cYou cannot move the open backpack!", lastMessage(steve));

        steve.getInventory().setItemInMainHand(null);
        // The drop event by itself, carrying the backpack as the dropped entity, must close the
        // view and give the drop reason.
        call(new PlayerDropItemEvent(steve, steve.getWorld().dropItem(steve.getLocation(), backpack)));
        assertFalse(backpackOpen(steve));
        assertEquals("§cBackpack closed: You cannot drop the open backpack.", lastMessage(steve));

        steve.getInventory().setItemInMainHand(backpack);
        server.dispatchCommand(steve, "bp");
        // The swap event, with the backpack going to the off hand, closes a reopened backpack in
        // the same way.
        call(new PlayerSwapHandItemsEvent(steve, null, backpack));
        assertFalse(backpackOpen(steve));
        assertEquals("§cBackpack closed: You cannot swap the open backpack.", lastMessage(steve));
    }

    @Test
    void thePossessionCheckClosesABackpackNoLongerCarriedExceptForAdmins() {
        Player steve = joinWithBackpack("Steve", "leather_backpack");
        server.dispatchCommand(steve, "bp");
        steve.getInventory().setItemInMainHand(null);
        // After ten ticks the possession check has run, and the top view falls back to the
        // player's own crafting inventory.
        tick(10);
        assertEquals(InventoryType.CRAFTING, top(steve).getType());
        assertEquals("§cBackpack closed: The backpack is no longer in your possession.", lastMessage(steve));

        Player op = joinWithBackpack("Admin", "leather_backpack");
        // Operator status exempts the player, so the backpack stays open with nothing held.
        op.setOp(true);
        server.dispatchCommand(op, "bp");
        op.getInventory().setItemInMainHand(null);
        tick(10);
        assertTrue(backpackOpen(op));
    }
}
