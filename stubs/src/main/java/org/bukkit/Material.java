// Stand-in for the server API: the materials the plugin, its config files and its jobs name, with their
// stack size and kind (0 an item, 1 a block, 2 edible).
package org.bukkit;

public enum Material {
    // Blocks
    AIR(64, 1), ANVIL(64, 1), BARRIER(64, 1), BLACK_STAINED_GLASS_PANE(64, 1), BLAST_FURNACE(64, 1), CHEST(64, 1),
    COAL_BLOCK(64, 1), CRAFTING_TABLE(64, 1), DIAMOND_BLOCK(64, 1), EMERALD_BLOCK(64, 1), FURNACE(64, 1),
    GOLD_BLOCK(64, 1), GRAY_STAINED_GLASS_PANE(64, 1), IRON_BLOCK(64, 1), JUKEBOX(64, 1), LAPIS_BLOCK(64, 1),
    REDSTONE_BLOCK(64, 1), SMITHING_TABLE(64, 1), SMOKER(64, 1), HOPPER(64, 1), PISTON(64, 1), COPPER_BLOCK(64, 1),
    NETHERITE_BLOCK(64, 1), RAW_IRON_BLOCK(64, 1), RAW_COPPER_BLOCK(64, 1), RAW_GOLD_BLOCK(64, 1), COBWEB(64, 1),
    BAMBOO(64, 1), BAMBOO_SAPLING(64, 1), ICE(64, 1), PACKED_ICE(64, 1), BLUE_ICE(64, 1), SPAWNER(64, 1),
    CHAIN(64, 1), BREWING_STAND(64, 1), DISPENSER(64, 1), DROPPER(64, 1), LADDER(64, 1), COMPOSTER(64, 1),
    LECTERN(64, 1), LOOM(64, 1), BEEHIVE(64, 1), BEE_NEST(64, 1), PUMPKIN(64, 1), CARVED_PUMPKIN(64, 1), MELON(64, 1),
    DIRT(64, 1), GRASS_BLOCK(64, 1), SHORT_GRASS(64, 1), GRAVEL(64, 1), CLAY(64, 1), SOUL_SAND(64, 1),
    SOUL_SOIL(64, 1), SNOW(64, 1), SNOW_BLOCK(64, 1), FARMLAND(64, 1), DIRT_PATH(64, 1), COARSE_DIRT(64, 1),
    PODZOL(64, 1), MYCELIUM(64, 1), ROOTED_DIRT(64, 1), MUD(64, 1), MUDDY_MANGROVE_ROOTS(64, 1), STONE(64, 1),
    OAK_LOG(64, 1),
    // Blocks that do not stack
    SHULKER_BOX(1, 1),
    // Items
    ARROW(64, 0), BLACK_DYE(64, 0), BLUE_DYE(64, 0), BROWN_DYE(64, 0), COAL(64, 0), CYAN_DYE(64, 0), DIAMOND(64, 0),
    EMERALD(64, 0), GOLD_INGOT(64, 0), GRAY_DYE(64, 0), GREEN_DYE(64, 0), IRON_INGOT(64, 0), LAPIS_LAZULI(64, 0),
    LIGHT_BLUE_DYE(64, 0), LIGHT_GRAY_DYE(64, 0), LIME_DYE(64, 0), MAGENTA_DYE(64, 0), NETHER_STAR(64, 0),
    ORANGE_DYE(64, 0), PAPER(64, 0), PINK_DYE(64, 0), PURPLE_DYE(64, 0), REDSTONE(64, 0), RED_DYE(64, 0),
    WHITE_DYE(64, 0), YELLOW_DYE(64, 0), LEATHER(64, 0), STRING(64, 0), NETHERITE_INGOT(64, 0),
    NETHERITE_UPGRADE_SMITHING_TEMPLATE(64, 0), RAW_IRON(64, 0), RAW_COPPER(64, 0), RAW_GOLD(64, 0),
    COPPER_INGOT(64, 0), GLISTERING_MELON_SLICE(64, 0), TURTLE_SCUTE(64, 0), ENDER_EYE(64, 0),
    EXPERIENCE_BOTTLE(64, 0),
    // Items that stack to 16
    BUCKET(16, 0), ENDER_PEARL(16, 0),
    // Items that do not stack
    WATER_BUCKET(1, 0), CARROT_ON_A_STICK(1, 0), WOODEN_PICKAXE(1, 0), STONE_PICKAXE(1, 0), IRON_PICKAXE(1, 0),
    DIAMOND_PICKAXE(1, 0), NETHERITE_PICKAXE(1, 0), IRON_AXE(1, 0), IRON_SHOVEL(1, 0), WOODEN_SWORD(1, 0),
    IRON_SWORD(1, 0), DIAMOND_SWORD(1, 0), MUSIC_DISC_13(1, 0), MUSIC_DISC_CAT(1, 0),
    // Foods
    APPLE(64, 2), BAKED_POTATO(64, 2), BREAD(64, 2), CARROT(64, 2), COOKED_BEEF(64, 2), COOKED_CHICKEN(64, 2),
    COOKED_COD(64, 2), COOKED_MUTTON(64, 2), COOKED_PORKCHOP(64, 2), COOKED_RABBIT(64, 2), COOKED_SALMON(64, 2),
    COOKIE(64, 2), ENCHANTED_GOLDEN_APPLE(64, 2), GOLDEN_APPLE(64, 2), GOLDEN_CARROT(64, 2), MELON_SLICE(64, 2),
    PUMPKIN_PIE(64, 2), SWEET_BERRIES(64, 2), GLOW_BERRIES(64, 2),
    // Foods and drinks that do not stack
    MUSHROOM_STEW(1, 2), RABBIT_STEW(1, 2), POTION(1, 2);

    private static final int BLOCK = 1;
    private static final int EDIBLE = 2;

    private final int maxStackSize;
    private final int kind;

    Material(int maxStackSize, int kind) {
        this.maxStackSize = maxStackSize;
        this.kind = kind;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public boolean isBlock() {
        return kind == BLOCK;
    }

    /**
     * Counts POTION as edible, unlike Bukkit, whose isEdible is false for potions.
     */
    public boolean isEdible() {
        return kind == EDIBLE;
    }

    /** What a crafting grid keeps when this item is used up: a bucket for a filled one, else null. */
    public Material getCraftingRemainingItem() {
        return name().endsWith("_BUCKET") ? BUCKET : null;
    }
}
