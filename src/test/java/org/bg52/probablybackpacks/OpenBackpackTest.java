/*
 * Tests the three ways to open a backpack. The first is the /bp command on the main hand, the off
 * hand or the CuriosPaper "back" slot. The second is a right-click interaction with the held
 * backpack, and the third is sneaking while the configured hotkey slot is held. An open backpack
 * is recognised by its title prefix, and each tier's top inventory has storage rows plus a last
 * row of nine controls. The hotkey test switches sneak_type between SINGLE, DOUBLE and HOLD in the
 * live config, without a restart.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Jobs 2 to 4: opening a backpack with /bp, by right-click and by the sneak hotkey. */
class OpenBackpackTest extends ServerTest {

    private boolean backpackOpen(Player player) {
        // The prefix match ignores the page counter, such as "(1/2)".
        return top(player).getTitle().startsWith("§8Backpack (");
    }

    @Test
    void bpOpensTheBackpackInMainHandOffHandOrBackSlot() {
        Player steve = joinWithBackpack("Steve", "leather_backpack");
        server.dispatchCommand(steve, "bp");
        ItemStack held = steve.getInventory().getItemInMainHand();
        // Opening gives the backpack a UUID in its persistent data, and the same UUID also appears
        // in its lore.
        String uuid = uuidOf(held);
        assertNotNull(uuid);
        assertTrue(held.getItemMeta().getLore().contains("§8UUID: " + uuid));
        assertEquals("§8Backpack (1/1)", top(steve).getTitle());
        // 27 storage slots plus a row of 9 controls.
        assertEquals(27 + 9, top(steve).getSize());

        Player alex = join("Alex");
        alex.getInventory().setItemInOffHand(item("copper_backpack"));
        server.dispatchCommand(alex, "bp");
        assertNotNull(uuidOf(alex.getInventory().getItemInOffHand()));
        assertEquals(36 + 9, top(alex).getSize());

        Player sam = join("Sam");
        api.setEquippedItem(sam, "back", 0, item("gold_backpack"));
        server.dispatchCommand(sam, "bp");
        ItemStack worn = api.getEquippedItem(sam, "back", 0);
        assertEquals("gold_backpack", dataOf(worn).getType());
        // The gold tier shows two pages, with 45 slots on this page plus 9 controls.
        assertEquals("§8Backpack (1/2)", top(sam).getTitle());
        assertEquals(45 + 9, top(sam).getSize());
        sam.closeInventory();
        server.dispatchCommand(sam, "bp");
        // Reopening keeps the same UUID, so it is given only on the first open.
        assertEquals(uuidOf(worn), uuidOf(api.getEquippedItem(sam, "back", 0)));
    }

    @Test
    void bpRefusesWithoutBackpackTheConsoleAndBlacklistForNonAdmins() {
        Player steve = join("Steve");
        server.dispatchCommand(steve, "bp");
        assertEquals("§cNo backpack found in hand or back slot.", lastMessage(steve));
        // A CRAFTING top inventory means no backpack GUI was opened.
        assertEquals(InventoryType.CRAFTING, top(steve).getType());

        server.dispatchCommand(server.getConsoleSender(), "bp");
        List<String> console = server.getConsoleSender().getMessages();
        assertEquals("§cThis command can only be used by players.", console.get(console.size() - 1));

        server.dispatchCommand(steve, "bp blacklist");
        assertEquals("§cYou do not have permission to do that.", lastMessage(steve));
        assertEquals(InventoryType.CRAFTING, top(steve).getType());
        server.dispatchCommand(steve, "bp open");
        // An unknown subcommand gets the usage line instead of opening anything.
        assertEquals("§cUsage: /bp [blacklist]", lastMessage(steve));
    }

    @Test
    void rightClickOpensTheHeldBackpackUnlessSneaking() {
        Player steve = joinWithBackpack("Steve", "leather_backpack");
        steve.setSneaking(true);
        PlayerInteractEvent sneaking = new PlayerInteractEvent(steve, Action.RIGHT_CLICK_AIR,
                steve.getInventory().getItemInMainHand(), null);
        call(sneaking);
        // A right-click while sneaking neither cancels the event nor opens the GUI; a left-click
        // is ignored as well.
        assertFalse(sneaking.isCancelled() || backpackOpen(steve));

        steve.setSneaking(false);
        PlayerInteractEvent left = new PlayerInteractEvent(steve, Action.LEFT_CLICK_BLOCK,
                steve.getInventory().getItemInMainHand(), null);
        call(left);
        assertFalse(backpackOpen(steve));

        PlayerInteractEvent right = new PlayerInteractEvent(steve, Action.RIGHT_CLICK_BLOCK,
                steve.getInventory().getItemInMainHand(), null);
        call(right);
        // The right-click that opens the backpack is cancelled.
        assertTrue(right.isCancelled());
        assertTrue(backpackOpen(steve));
    }

    @Test
    void sneakingWithTheHotkeySlotHeldOpensTheWornBackpackInEachMode() {
        Player steve = join("Steve");
        api.setEquippedItem(steve, "back", 0, item("leather_backpack"));
        // SINGLE (the default), configured slot 9 is held slot 8
        steve.getInventory().setHeldItemSlot(0);
        call(new PlayerToggleSneakEvent(steve, true));
        assertFalse(backpackOpen(steve));
        steve.getInventory().setHeldItemSlot(8);
        call(new PlayerToggleSneakEvent(steve, true));
        assertTrue(backpackOpen(steve));
        steve.closeInventory();

        plugin.getConfig().set("hotkey.sneak_type", "DOUBLE");
        // In DOUBLE mode the first sneak alone opens nothing; the second one does.
        call(new PlayerToggleSneakEvent(steve, true));
        assertFalse(backpackOpen(steve));
        call(new PlayerToggleSneakEvent(steve, true));
        assertTrue(backpackOpen(steve));
        steve.closeInventory();

        plugin.getConfig().set("hotkey.sneak_type", "HOLD");
        steve.setSneaking(true);
        call(new PlayerToggleSneakEvent(steve, true));
        // In HOLD mode the player must stay sneaking for 20 ticks: the GUI is still closed after
        // 19 and opens at 20.
        tick(19);
        assertFalse(backpackOpen(steve));
        tick(1);
        assertTrue(backpackOpen(steve));
        steve.closeInventory();
        call(new PlayerToggleSneakEvent(steve, true));
        // Letting go of sneak before the 20 ticks pass stops the pending open.
        call(new PlayerToggleSneakEvent(steve, false));
        steve.setSneaking(false);
        tick(20);
        assertFalse(backpackOpen(steve));

        plugin.getConfig().set("hotkey.sneak_type", "SINGLE");
        // With the hotkey disabled, sneaking on the hotkey slot (held slot 8 still) no longer
        // opens the GUI, even in SINGLE mode.
        plugin.getConfig().set("hotkey.enabled", false);
        call(new PlayerToggleSneakEvent(steve, true));
        assertFalse(backpackOpen(steve));
    }
}
