/*
 * Covers how backpacks take part in CuriosPaper's mob-drop and model events. The first two tests
 * edit the text of config.yml, restart, and compare each tier's registered MobDropData with a
 * fixed mob list. Each drop's chance must be 0.05 times the tier's weight, divided by the summed
 * weight of the tiers left in. The other tests fire the model-equip, mob-drop and craft events
 * directly, then read the item model key or the colour written to the stack's persistent data.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bg52.curiospaper.data.MobDropData;
import org.bg52.curiospaper.event.CuriosCraftEvent;
import org.bg52.curiospaper.event.CuriosMobDropEvent;
import org.bg52.curiospaper.event.CuriosMobModelEquipEvent;
import org.bg52.curiospaper.event.CuriosModelEquipEvent;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** Job 20: mob drops and dyed models. */
class MobDropTest extends ServerTest {
    /**
     * Entity types that each enabled tier must register, in this order; assertDrops compares the
     * whole list, so the order matters.
     */
    private static final List<String> MOBS = List.of("ZOMBIE", "SKELETON", "HUSK", "DROWNED", "STRAY", "PIGLIN");

    @Test
    void enabledMobDropsAreRegisteredPerTierAndEntityTypeWithTheChanceSplitByWeight() throws Exception {
        assertTrue(api.getItemData("leather_backpack").getMobDrops().isEmpty());
        // String.replace changes every occurrence of this exact text; editDataFile throws if there
        // is none.
        editDataFile("config.yml", "  enabled: false", "  enabled: true");
        restart();
        Map<String, Integer> weights = Map.of("leather_backpack", 40, "copper_backpack", 25, "iron_backpack", 18,
                "gold_backpack", 10, "diamond_backpack", 5, "netherite_backpack", 2);
        // With all six tiers on, the weights add up to 100, so leather gets 0.05 * 40 / 100 = 0.02
        // for each mob.
        weights.forEach((id, weight) -> assertDrops(id, 0.05 * weight / 100));
    }

    @Test
    void tiersThatAreOffNeedAMissingMaterialOrNameAnUnknownBackpackAreLeftOutOfTheSplit() throws Exception {
        editDataFile("config.yml", "  enabled: false", "  enabled: true");
        // Copper's required material becomes TIN_INGOT, gold's entry is switched off and
        // netherite's entry points to obsidian_backpack, so these three tiers drop out.
        editDataFile("config.yml", "requires_material: COPPER_INGOT", "requires_material: TIN_INGOT");
        editDataFile("config.yml", "enabled: true\n      backpack: gold_backpack", "enabled: false\n      backpack: gold_backpack");
        editDataFile("config.yml", "backpack: netherite_backpack", "backpack: obsidian_backpack");
        restart();
        for (String id : List.of("copper_backpack", "gold_backpack", "netherite_backpack")) {
            assertTrue(api.getItemData(id).getMobDrops().isEmpty(), id);
        }
        // The tiers left are leather 40, iron 18 and diamond 5, which add up to 63, so leather
        // gets 0.05 * 40 / 63, about 0.0317.
        assertDrops("leather_backpack", 0.05 * 40 / 63);
        assertDrops("diamond_backpack", 0.05 * 5 / 63);
    }

    @Test
    void wornMobAndDroppedBackpacksShowTheirDyedModel() {
        Player player = joinWithBackpack("Steve", "iron_backpack");
        dye(player, Material.RED_DYE);
        CuriosModelEquipEvent worn = new CuriosModelEquipEvent(player, player.getInventory().getItemInMainHand());
        call(worn);
        assertEquals("probablybackpacks:iron_backpack/red", worn.getItemModel());
        assertEquals(101403, worn.getCustomModelData());

        // each mob rolls a 10 % chance of a colour once; its drop takes the same colour
        int dyedMobs = 0;
        int dyedDropsOfUnmodelledMobs = 0;
        // 400 rolls at 10 % make all-plain or all-dyed results vanishingly unlikely (0.9^400 is
        // about e^-42), so the range checks below do not fail by chance in practice.
        for (int i = 0; i < 400; i++) {
            Entity mob = new Entity("Zombie", UUID.randomUUID(), player.getLocation());
            CuriosMobModelEquipEvent model = new CuriosMobModelEquipEvent(mob, "gold_backpack");
            call(model);
            String colour = dropColour(mob);
            // The same mob gets the model event first and the drop second; the drop must carry the
            // colour its model was given.
            assertEquals(model.getItemModel(), colour == null ? null : "probablybackpacks:gold_backpack/" + colour);
            if (colour != null) dyedMobs++;
            // A Husk never gets a model event, yet its drops are sometimes dyed, so the colour
            // roll does not need the model event.
            if (dropColour(new Entity("Husk", UUID.randomUUID(), player.getLocation())) != null) dyedDropsOfUnmodelledMobs++;
        }
        assertTrue(dyedMobs > 0 && dyedMobs < 400);
        assertTrue(dyedDropsOfUnmodelledMobs > 0 && dyedDropsOfUnmodelledMobs < 400);

        // a dyed drop keeps its colour once opened
        String colour;
        ItemStack dropped;
        // Repeats the drop until one comes out dyed; at a 10 % chance this ends after a few tries.
        do {
            dropped = item("gold_backpack");
            call(new CuriosMobDropEvent(new Entity("Husk", UUID.randomUUID(), player.getLocation()), "gold_backpack", dropped));
            colour = dropped.getItemMeta().getPersistentDataContainer()
                    .get(plugin.getBackpackManager().getColorKey(), PersistentDataType.STRING);
        } while (colour == null);
        Player finder = join("Alex");
        finder.getInventory().setItemInMainHand(dropped);
        // Opening the found backpack with /bp creates its data, which must take the colour from
        // the item.
        server.dispatchCommand(finder, "bp");
        assertEquals(colour, dataOf(finder.getInventory().getItemInMainHand()).getColor());
    }

    @Test
    void aCraftedBackpackTakesTheColourOfTheBackpackInTheGrid() {
        Player player = joinWithBackpack("Steve", "leather_backpack");
        dye(player, Material.BLUE_DYE);
        player.openWorkbench(player.getLocation(), true);
        CraftingInventory grid = (CraftingInventory) top(player);
        // Workbench grid slot 5 holds the dyed leather backpack, the ingredient the result takes
        // its colour from.
        grid.setItem(5, player.getInventory().getItemInMainHand());
        ItemStack result = item("copper_backpack");
        call(new CuriosCraftEvent(grid, "copper_backpack", result));
        assertEquals("probablybackpacks:copper_backpack/blue", result.getItemMeta().getItemModel().toString());

        grid.setResult(result);
        // The craft event then writes the colour into the backpack data of the result.
        call(new CraftItemEvent(player.getOpenInventory(), SlotType.RESULT, 0, ClickType.LEFT, InventoryAction.PICKUP_ALL));
        assertEquals("blue", dataOf(grid.getResult()).getColor());
    }

    private void assertDrops(String id, double chance) {
        List<MobDropData> drops = api.getItemData(id).getMobDrops();
        assertEquals(MOBS, drops.stream().map(MobDropData::getEntityType).toList(), id);
        // Every drop entry has the same chance; the 1e-12 tolerance allows for floating-point
        // rounding in the division.
        for (MobDropData drop : drops) assertEquals(chance, drop.getChance(), 1e-12, id);
    }

    /** Fires the drop of a gold backpack from the mob; the colour the dropped stack took, or null. */
    private String dropColour(Entity mob) {
        ItemStack stack = item("gold_backpack");
        CuriosMobDropEvent drop = new CuriosMobDropEvent(mob, "gold_backpack", stack);
        call(drop);
        String colour = stack.getItemMeta().getPersistentDataContainer()
                .get(plugin.getBackpackManager().getColorKey(), PersistentDataType.STRING);
        // Also checks that the model the event carries matches the colour written to the stack, or
        // is null when no colour was written.
        assertEquals(drop.getItemModel(), colour == null ? null : "probablybackpacks:gold_backpack/" + colour);
        return colour;
    }
}
