/*
 * Checks the admin blacklist editor opened by /bp blacklist. Clicking a stack in the player
 * inventory adds one copy of it, and clicking an entry removes it. The list is saved in
 * blacklist.yml under items_base64 and survives a restart. The backpack must refuse a blacklisted
 * material by cursor click, shift-click, number key or drag, and a duplicate add is refused with
 * its own message.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Job 7: the blacklist editor and the backpack refusing blacklisted items. */
class BlacklistTest extends ServerTest {
    private static final String REFUSED = "§cThis item is blacklisted from backpacks.";

    /**
     * An operator with a leather backpack and 16 dirt at inventory index 9, which is raw slot 54
     * below the 54-slot editor.
     */
    private Player admin(String name) {
        Player player = joinWithBackpack(name, "leather_backpack");
        player.setOp(true);
        player.getInventory().setItem(9, new ItemStack(Material.DIRT, 16));
        return player;
    }

    /**
     * Reads the saved list straight from the file, not from plugin memory, so the check covers
     * what a restart would load.
     */
    private String savedList() {
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "blacklist.yml")).getString("items_base64");
    }

    @Test
    void anAdminAddsAndRemovesItemsKeptInBlacklistYml() throws Exception {
        Player steve = admin("Steve");
        server.dispatchCommand(steve, "bp blacklist");
        assertEquals("§8Backpack Blacklist", top(steve).getTitle());
        // Adding places a single dirt in the list and leaves the 16 in the inventory untouched.
        click(steve, 54, ClickType.LEFT);
        assertEquals(new ItemStack(Material.DIRT), top(steve).getItem(0));
        assertEquals(new ItemStack(Material.DIRT, 16), steve.getInventory().getItem(9));
        assertEquals("§aAdded item to blacklist.", lastMessage(steve));
        steve.closeInventory();
        // Once the editor is closed the file must already hold encoded data.
        assertFalse(savedList().isEmpty());

        restart();
        Player again = admin("Steve");
        server.dispatchCommand(again, "bp");
        again.setItemOnCursor(new ItemStack(Material.DIRT, 3));
        // A stack of 3 is refused though the entry is a single dirt, so matching ignores the
        // amount.
        assertTrue(click(again, 0, ClickType.LEFT).isCancelled());
        assertNull(top(again).getItem(0));
        assertEquals(REFUSED, lastMessage(again));
        again.setItemOnCursor(null);

        server.dispatchCommand(again, "bp blacklist");
        assertEquals(new ItemStack(Material.DIRT), top(again).getItem(0));
        click(again, 0, ClickType.LEFT);
        assertNull(top(again).getItem(0));
        assertEquals("§aRemoved item from blacklist.", lastMessage(again));
        // Removing the last entry saves an empty string, not a missing key.
        assertEquals("", savedList());
        server.dispatchCommand(again, "bp");
        again.setItemOnCursor(new ItemStack(Material.DIRT, 3));
        click(again, 0, ClickType.LEFT);
        // With the entry gone, the same stack is accepted into slot 0.
        assertEquals(new ItemStack(Material.DIRT, 3), top(again).getItem(0));
    }

    @Test
    void theBackpackRefusesBlacklistedItemsByShiftClickNumberKeyAndDrag() {
        Player steve = admin("Steve");
        server.dispatchCommand(steve, "bp blacklist");
        click(steve, 54, ClickType.LEFT);
        // The second click on the same 16 dirt counts as a duplicate of the stored single.
        click(steve, 54, ClickType.LEFT);
        assertEquals("§cThis item is already blacklisted.", lastMessage(steve));
        // A single dirt in hotbar slot 2 feeds the number-key attempt.
        steve.getInventory().setItem(2, new ItemStack(Material.DIRT));

        server.dispatchCommand(steve, "bp");
        int size = top(steve).getSize();
        steve.getMessages().clear();
        // Raw slot size is the 16 dirt at index 9, and the shift-click must be refused.
        assertTrue(click(steve, size, ClickType.SHIFT_LEFT).isCancelled());
        assertEquals(REFUSED, lastMessage(steve));
        steve.getMessages().clear();
        assertTrue(click(steve, 0, ClickType.NUMBER_KEY, 2).isCancelled());
        assertEquals(REFUSED, lastMessage(steve));
        steve.getMessages().clear();
        // A drag of four dirt over slots 0 and 1 is refused, and nothing is placed.
        assertTrue(drag(steve, new ItemStack(Material.DIRT, 4), 0, 1).isCancelled());
        assertEquals(REFUSED, lastMessage(steve));
        assertNull(top(steve).getItem(0));
    }
}
