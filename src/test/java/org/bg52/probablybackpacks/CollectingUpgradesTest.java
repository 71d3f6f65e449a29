/*
 * Exercises the magnet, pickup, feeding and compacting upgrades on a held backpack, reading
 * results by decoding the backpack's saved Base64 contents. The tests fix the numeric rules. A
 * pickup that only partly fits leaves the remainder on the ground. Food is chosen by hunger plus
 * saturation, and the earliest slot wins a tie. Compaction totals plain stacks of a material into
 * blocks of nine and leaves remainders and named stacks alone. Unreadable saved contents block
 * pickup and are kept as they are.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bg52.probablybackpacks.data.BackpackData;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Jobs 12 to 15: magnet, pickup, feeding and compacting, and the food ranking and compaction counts. */
class CollectingUpgradesTest extends ServerTest {

    private Player withUpgrades(String type, String... upgrades) {
        Player player = joinWithBackpack("Steve", type);
        installUpgrades(player, upgrades);
        return player;
    }

    /** Opens the held backpack, puts the stacks into its first slots and closes it. */
    private void store(Player player, ItemStack... stacks) {
        server.dispatchCommand(player, "bp");
        // Stack i goes into slot i, so slot order in the backpack follows argument order.
        for (int i = 0; i < stacks.length; i++) {
            player.setItemOnCursor(stacks[i]);
            click(player, i, ClickType.LEFT);
        }
        player.closeInventory();
    }

    /**
     * The saved data is decoded rather than an open view, so every check runs on what the plugin
     * persisted.
     */
    private ItemStack[] stored(Player player) {
        return BackpackData.fromBase64(dataOf(player.getInventory().getItemInMainHand()).getItemsBase64());
    }

    /**
     * The stack lands dx blocks along the x axis and half a block up from the player.
     */
    private Item drop(Player player, double dx, ItemStack stack) {
        return player.getWorld().dropItem(player.getLocation().add(dx, 0.5, 0), stack);
    }

    @Test
    void theMagnetPullsNearbyItemsAndPicksUpTheClosestIntoTheBackpack() {
        Player player = withUpgrades("leather_backpack", "magnet_upgrade");
        Item far = drop(player, 2, new ItemStack(Material.DIAMOND, 3));
        Item near = drop(player, 0.3, new ItemStack(Material.COAL, 5));
        // After 20 ticks the diamonds 2 blocks away move toward the player with negative x
        // velocity, while the coal 0.3 away is close enough to be taken in.
        tick(20);
        assertTrue(far.getVelocity().getX() < 0, "pulled toward the player");
        assertFalse(far.isDead());
        assertTrue(near.isDead());
        assertEquals(new ItemStack(Material.COAL, 5), stored(player)[0]);
    }

    @Test
    void aPickupGoesIntoTheBackpackAndAPartialFitLeavesTheRestOnTheGround() {
        Player player = withUpgrades("leather_backpack", "pickup_upgrade");
        Item item = drop(player, 1, new ItemStack(Material.DIAMOND, 3));
        EntityPickupItemEvent pickup = new EntityPickupItemEvent(player, item);
        call(pickup);
        // The event is cancelled and the entity removed because the stack goes into the backpack,
        // not the inventory.
        assertTrue(pickup.isCancelled());
        assertTrue(item.isDead());
        assertEquals(new ItemStack(Material.DIAMOND, 3), stored(player)[0]);

        ItemStack[] fill = new ItemStack[27];
        fill[0] = new ItemStack(Material.DIAMOND, 58);
        // The test fills 27 slots, with diamonds in slot 0 and full dirt everywhere else.
        for (int i = 1; i < 27; i++) fill[i] = new ItemStack(Material.DIRT, 64);
        store(player, fill);
        Item rest = drop(player, 1, new ItemStack(Material.DIAMOND, 5));
        call(new EntityPickupItemEvent(player, rest));
        assertFalse(rest.isDead());
        // Slot 0 already had 3 diamonds, so adding 58 makes 61; of the 5 picked up only 3 fit,
        // reaching 64, and 2 stay on the ground.
        assertEquals(new ItemStack(Material.DIAMOND, 2), rest.getItemStack());
        assertEquals(new ItemStack(Material.DIAMOND, 64), stored(player)[0]);
    }

    @Test
    void unreadableStoredContentsTakeNoPickupAndAreKeptAsStored() throws Exception {
        Player player = withUpgrades("leather_backpack", "pickup_upgrade");
        store(player, new ItemStack(Material.COAL));
        ItemStack backpack = player.getInventory().getItemInMainHand();
        server.stop();
        File file = new File(plugin.getDataFolder(), "backpack_data.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // The saved file is edited while the server is stopped, and the restart loads a value that
        // isn't valid stored contents.
        yaml.set("backpacks." + uuidOf(backpack) + ".inventory", "bm90IGl0ZW1z");
        yaml.save(file);
        start();

        player = join("Steve");
        player.getInventory().setItemInMainHand(backpack);
        Item item = drop(player, 1, new ItemStack(Material.DIAMOND, 3));
        call(new EntityPickupItemEvent(player, item));
        assertFalse(item.isDead());
        // The pickup is refused, and the unreadable value is kept exactly and not replaced by an
        // empty inventory.
        assertEquals("bm90IGl0ZW1z", dataOf(backpack).getItemsBase64());
    }

    @Test
    void feedingFeedsAHungryPlayerTheBestFoodOneItemARunAndSkipsAFullOne() {
        Player player = withUpgrades("leather_backpack", "feeding_upgrade");
        store(player, new ItemStack(Material.BREAD, 4), new ItemStack(Material.GOLDEN_APPLE, 2));
        player.setFoodLevel(10);
        tick(30);
        // Golden apple ranks above bread, 4 + 9.6 = 13.6 against 5 + 6 = 11, so one apple is
        // eaten: 10 becomes 14, with regeneration.
        assertEquals(14, player.getFoodLevel());
        assertEquals(PotionEffectType.REGENERATION, player.getActivePotionEffects().get(0).getType());
        assertEquals(new ItemStack(Material.GOLDEN_APPLE, 1), stored(player)[1]);
        assertEquals(new ItemStack(Material.BREAD, 4), stored(player)[0]);

        // A full player is skipped, so the second apple is still there after 40 more ticks.
        player.setFoodLevel(20);
        tick(40);
        assertEquals(new ItemStack(Material.GOLDEN_APPLE, 1), stored(player)[1]);
    }

    @Test
    void foodIsRankedByHungerPlusSaturationWithoutPotionsAndTheEarliestSlotWinsATie() {
        Player player = withUpgrades("leather_backpack", "feeding_upgrade");
        store(player, new ItemStack(Material.POTION), new ItemStack(Material.GOLDEN_CARROT),
                new ItemStack(Material.COOKED_PORKCHOP), new ItemStack(Material.COOKED_BEEF));
        player.setFoodLevel(2);
        tick(30);
        // Potion is never ranked; porkchop and beef tie at 8 + 12.8 = 20.8 above carrot's 6 + 14.4
        // = 20.4, and the earlier porkchop is eaten.
        assertEquals(List.of(Material.POTION, Material.GOLDEN_CARROT, Material.COOKED_BEEF),
                java.util.Arrays.stream(stored(player)).filter(i -> i != null).map(ItemStack::getType).toList());
        assertEquals(10, player.getFoodLevel());
        // Hunger goes from 2 to 10, and saturation is capped at that new food level of 10.
        assertEquals(10f, player.getSaturation(), 0.001);
    }

    @Test
    void compactingMakesBlocksOnCloseAndOnPickup() {
        Player player = withUpgrades("copper_backpack", "compacting_upgrade", "pickup_upgrade");
        store(player, new ItemStack(Material.IRON_INGOT, 20));
        // Closing the copper backpack compacts 20 ingots into 2 blocks of 9, with 2 ingots left.
        assertEquals(new ItemStack(Material.IRON_BLOCK, 2), stored(player)[0]);
        assertEquals(new ItemStack(Material.IRON_INGOT, 2), stored(player)[1]);

        call(new EntityPickupItemEvent(player, drop(player, 1, new ItemStack(Material.IRON_INGOT, 7))));
        // The 2 leftover ingots plus 7 picked up make 9, so a third block forms and slot 1
        // empties.
        assertEquals(new ItemStack(Material.IRON_BLOCK, 3), stored(player)[0]);
        assertNull(stored(player)[1]);
    }

    @Test
    void compactionCountsEveryPlainStackOfAMaterialAndLeavesLessThanNineAndNamedStacks() {
        Player player = withUpgrades("leather_backpack", "compacting_upgrade");
        ItemStack named = new ItemStack(Material.DIAMOND, 9);
        org.bukkit.inventory.meta.ItemMeta meta = named.getItemMeta();
        meta.setDisplayName("Trophy");
        named.setItemMeta(meta);
        store(player, new ItemStack(Material.DIAMOND, 5), new ItemStack(Material.COAL, 8),
                new ItemStack(Material.DIAMOND, 60), named);
        ItemStack[] items = stored(player);
        // 5 + 60 = 65 plain diamonds make 7 blocks with 2 left; 8 coal is under nine and stays,
        // and the named stack of 9 is untouched.
        assertEquals(new ItemStack(Material.DIAMOND_BLOCK, 7), items[0]);
        assertEquals(new ItemStack(Material.COAL, 8), items[1]);
        assertEquals(new ItemStack(Material.DIAMOND, 2), items[2]);
        assertEquals(named, items[3]);
    }
}
