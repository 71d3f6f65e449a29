/*
 * Checks that the backpack manager's magnet and feeding player sets follow the backpacks a player
 * carries or wears. The test clears the hand and goes to creative mode, equips the backpack in the
 * back slot, leaves and rejoins, and changes upgrades in the GUI, checking the UUID's membership
 * in both sets after each step.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.bg52.curiospaper.event.AccessoryEquipEvent;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Job 21: magnet and feeding follow the carried and worn backpacks. */
class AbilitiesTest extends ServerTest {

    /**
     * Each assertion names its set, so a failure says which ability went wrong.
     */
    private void assertAbilities(Player player, boolean magnet, boolean feeding) {
        UUID id = player.getUniqueId();
        assertEquals(magnet, plugin.getBackpackManager().getMagnetPlayers().contains(id), "magnet");
        assertEquals(feeding, plugin.getBackpackManager().getFeedingPlayers().contains(id), "feeding");
    }

    @Test
    void abilitiesFollowTheBackpacksOnGuiCloseEquipGameModeJoinAndQuit() {
        Player player = joinWithBackpack("Steve", "copper_backpack");
        player.getInventory().setItem(5, item("leather_backpack")); // never opened: no UUID
        installUpgrades(player, "magnet_upgrade", "feeding_upgrade");
        assertAbilities(player, true, true);

        ItemStack backpack = player.getInventory().getItemInMainHand();
        player.getInventory().setItemInMainHand(null);
        // Emptying the hand and switching to creative, then one tick, must remove the player from
        // both sets.
        player.setGameMode(GameMode.CREATIVE);
        tick(1);
        assertAbilities(player, false, false);

        api.setEquippedItem(player, "back", 0, backpack);
        call(new AccessoryEquipEvent(player, "back"));
        tick(1);
        assertAbilities(player, true, true);

        // Removal clears both sets at once, with no tick needed.
        server.removePlayer(player);
        assertAbilities(player, false, false);

        Player again = join("Steve");
        tick(10);
        assertAbilities(again, true, true);

        server.dispatchCommand(again, "bp");
        // Size minus 9 is the first slot of the bottom control row; after these two clicks and the
        // close only the magnet ability remains.
        click(again, top(again).getSize() - 9, ClickType.LEFT);
        click(again, 1, ClickType.LEFT);
        again.closeInventory();
        assertAbilities(again, true, false);
    }
}
