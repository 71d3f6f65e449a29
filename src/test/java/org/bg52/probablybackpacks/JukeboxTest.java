/*
 * Exercises the jukebox upgrade in two ways. The first test works the Jukebox control, seven slots
 * from the end of the backpack GUI, with discs on the cursor, and reads the player's recorded
 * sounds to see which disc plays. The second test stores a disc in the backpack and moves the
 * backpack out of hand. It then right-clicks a jukebox block, checking that a cancelled
 * interaction is ignored while an uncancelled one plays the first stored disc and takes it out of
 * the backpack.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bg52.probablybackpacks.data.BackpackData;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.Jukebox;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Job 18: the jukebox upgrade. */
class JukeboxTest extends ServerTest {

    @Test
    void aDiscOnTheJukeboxButtonPlaysIsGivenBackWhenSwappedAndTakenOut() {
        Player player = joinWithBackpack("Steve", "leather_backpack");
        installUpgrades(player, "jukebox_upgrade");
        server.dispatchCommand(player, "bp");
        // installUpgrades closes the GUI, so /bp reopens it before the button slot is worked out
        // from the top inventory's size.
        int button = top(player).getSize() - 7;
        assertEquals(Material.JUKEBOX, top(player).getItem(button).getType());

        player.setItemOnCursor(new ItemStack(Material.MUSIC_DISC_CAT));
        click(player, button, ClickType.LEFT);
        assertEquals(List.of(Sound.MUSIC_DISC_CAT), player.getSounds());
        assertEquals(Material.AIR, player.getItemOnCursor().getType());

        player.setItemOnCursor(new ItemStack(Material.MUSIC_DISC_13));
        // A second disc replaces the playing one: the sound list holds only the new disc, and the
        // old disc comes back on the cursor.
        click(player, button, ClickType.LEFT);
        assertEquals(List.of(Sound.MUSIC_DISC_13), player.getSounds());
        assertEquals(new ItemStack(Material.MUSIC_DISC_CAT), player.getItemOnCursor());

        // With an empty cursor the click takes the playing disc out and stops playback, so no
        // sound is left.
        player.setItemOnCursor(null);
        click(player, button, ClickType.LEFT);
        assertEquals(List.of(), player.getSounds());
        assertEquals(new ItemStack(Material.MUSIC_DISC_13), player.getItemOnCursor());
        assertEquals("§eMusic stopped.", lastMessage(player));
    }

    @Test
    void rightClickingAnIdleJukeboxWithAnEmptyHandPlaysTheFirstDiscFromTheBackpack() {
        Player player = joinWithBackpack("Steve", "leather_backpack");
        installUpgrades(player, "jukebox_upgrade");
        server.dispatchCommand(player, "bp");
        // Slot 0 gets dirt, so the test shows that the disc in slot 1 is chosen as the first disc,
        // not merely the first item.
        player.setItemOnCursor(new ItemStack(Material.DIRT, 4));
        click(player, 0, ClickType.LEFT);
        player.setItemOnCursor(new ItemStack(Material.MUSIC_DISC_13));
        click(player, 1, ClickType.LEFT);
        player.closeInventory();
        ItemStack backpack = player.getInventory().getItemInMainHand();
        // The backpack moves to slot 5 and the hand is emptied, because the block interaction is
        // the empty-hand case; the held ItemStack reference is kept so its data can be read later.
        player.getInventory().setItem(5, backpack);
        player.getInventory().setItemInMainHand(null);

        Block block = player.getWorld().getBlockAt(2, 64, 0);
        block.setType(Material.JUKEBOX);
        // A null item with the jukebox block makes this an empty-hand right-click on the block.
        PlayerInteractEvent refused = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, null, block);
        refused.setCancelled(true); // as a protection plugin would
        call(refused);
        assertEquals(Material.AIR, ((Jukebox) block.getState()).getPlaying());

        PlayerInteractEvent click = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, null, block);
        call(click);
        // The handled interaction is cancelled, and stored slot 1 is emptied once its disc goes
        // into the block.
        assertTrue(click.isCancelled());
        assertEquals(Material.MUSIC_DISC_13, ((Jukebox) block.getState()).getPlaying());
        assertNull(BackpackData.fromBase64(dataOf(backpack).getItemsBase64())[1]);
        assertEquals("§6Now playing: §e13 §7(from backpack)", lastMessage(player));
    }
}
