/*
 * Tests the upgrades screen behind button 36 of a copper backpack's /bp view. In that screen,
 * slots 0 and 1 take upgrades, slots 2 to 8 show locked panes, and button 17 goes back to the
 * backpack view. An upgrade placed there takes effect: the player joins the magnet set. Taking the
 * upgrade out and closing saves the removal and ends the effect. The second test checks that
 * non-upgrade items are refused by every way of moving items in, that locked slots refuse even
 * upgrades, and that shift-clicking an upgrade from the player's inventory moves it in.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Job 8: the upgrades GUI behind the Upgrades button. */
class UpgradesGuiTest extends ServerTest {
    /**
     * The message expected after each refused placement.
     */
    private static final String ONLY_UPGRADES = "§cYou can only place upgrade items here!";

    @Test
    void theUpgradesButtonTakesUpgradesIntoTheUnlockedSlotsAndSavesThem() {
        Player steve = joinWithBackpack("Steve", "copper_backpack");
        server.dispatchCommand(steve, "bp");
        click(steve, 36, ClickType.LEFT);
        assertEquals("§8Upgrades", top(steve).getTitle());
        assertNull(top(steve).getItem(1));
        for (int slot = 2; slot < 9; slot++) {
            assertEquals("§cLocked Slot", top(steve).getItem(slot).getItemMeta().getDisplayName());
        }

        steve.setItemOnCursor(item("magnet_upgrade"));
        click(steve, 0, ClickType.LEFT);
        assertEquals(item("magnet_upgrade"), top(steve).getItem(0));
        // Going back to the backpack view is when the placed magnet upgrade shows up in the
        // manager's set of magnet players.
        click(steve, 17, ClickType.LEFT);
        assertEquals("§8Backpack (1/1)", top(steve).getTitle());
        assertTrue(plugin.getBackpackManager().getMagnetPlayers().contains(steve.getUniqueId()));

        click(steve, 36, ClickType.LEFT);
        assertEquals(item("magnet_upgrade"), top(steve).getItem(0));
        // A left click with an empty cursor picks the upgrade back up out of slot 0.
        click(steve, 0, ClickType.LEFT);
        assertEquals(item("magnet_upgrade"), steve.getItemOnCursor());
        steve.setItemOnCursor(null);
        steve.closeInventory();
        // Counts the upgrades in the held backpack's data: zero after the close means the removal
        // was saved.
        assertEquals(0, countUpgrades(steve));
        assertFalse(plugin.getBackpackManager().getMagnetPlayers().contains(steve.getUniqueId()));
    }

    /**
     * Only non-null entries count, since the check allows empty upgrade slots to come back as
     * null.
     */
    private int countUpgrades(Player player) {
        int count = 0;
        for (ItemStack upgrade : dataOf(player.getInventory().getItemInMainHand()).getUpgradesAsItems()) {
            if (upgrade != null) count++;
        }
        return count;
    }

    @Test
    void onlyUpgradeItemsGoIntoUnlockedSlots() {
        Player steve = joinWithBackpack("Steve", "copper_backpack");
        // Dirt in player slots 1 and 9 and an upgrade in slot 10 give the number-key and
        // shift-click cases below something to move.
        steve.getInventory().setItem(1, new ItemStack(Material.DIRT));
        steve.getInventory().setItem(9, new ItemStack(Material.DIRT));
        steve.getInventory().setItem(10, item("feeding_upgrade"));
        server.dispatchCommand(steve, "bp");
        click(steve, 36, ClickType.LEFT);

        steve.setItemOnCursor(new ItemStack(Material.DIRT));
        assertTrue(click(steve, 1, ClickType.LEFT).isCancelled());
        assertEquals(ONLY_UPGRADES, lastMessage(steve));
        steve.getMessages().clear();
        // Number key 1 would swap the dirt from hotbar slot 1 into upgrade slot 1; it is refused
        // with the same message.
        assertTrue(click(steve, 1, ClickType.NUMBER_KEY, 1).isCancelled());
        assertEquals(ONLY_UPGRADES, lastMessage(steve));
        assertTrue(click(steve, 18, ClickType.SHIFT_LEFT).isCancelled());
        // A drag of dirt is refused even onto unlocked slot 0.
        assertTrue(drag(steve, steve.getItemOnCursor(), 0).isCancelled());
        steve.setItemOnCursor(item("magnet_upgrade"));
        assertTrue(click(steve, 2, ClickType.LEFT).isCancelled());
        // A real upgrade is refused on locked slot 2, and a drag over slots 1 and 2 is refused as
        // a whole, so slot 1 stays empty too.
        assertTrue(drag(steve, steve.getItemOnCursor(), 1, 2).isCancelled());
        assertNull(top(steve).getItem(0));
        assertNull(top(steve).getItem(1));

        // The feeding upgrade goes into the first free unlocked slot, 0, and leaves player slot
        // 10.
        click(steve, 19, ClickType.SHIFT_LEFT);
        assertEquals(item("feeding_upgrade"), top(steve).getItem(0));
        assertNull(steve.getInventory().getItem(10));
    }
}
