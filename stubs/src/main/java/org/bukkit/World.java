// Stand-in for the server API: a world's blocks, chunks, entities and game rules (no generation, no physics).
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final ChunkGenerator generator;
    private final Map<String, Block> blocks = new HashMap<>();
    private final Map<String, Chunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
    private boolean keepSpawnInMemory = true;

    World(String name, ChunkGenerator generator) {
        this.name = name;
        this.generator = generator;
    }

    public String getName() {
        return name;
    }

    /** Loads the block's chunk; an untouched block is AIR. */
    public Block getBlockAt(int x, int y, int z) {
        getChunkAt(x >> 4, z >> 4);
        return blocks.computeIfAbsent(x + "," + y + "," + z, key -> new Block(this, x, y, z));
    }

    public boolean isChunkLoaded(int x, int z) {
        return chunks.containsKey(x + "," + z);
    }

    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(x + "," + z, key -> new Chunk());
    }

    public Chunk[] getLoadedChunks() {
        return chunks.values().toArray(new Chunk[0]);
    }

    /**
     * Only stored here; in Bukkit it decides whether the spawn chunks stay loaded.
     */
    public void setKeepSpawnInMemory(boolean keep) {
        keepSpawnInMemory = keep;
    }

    /**
     * Always true here; Bukkit returns false when it rejects the value.
     */
    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        gameRules.put(rule, value);
        return true;
    }

    @SuppressWarnings("unchecked")

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public Item dropItem(Location location, ItemStack item) {
        Item drop = new Item(location, item.clone());
        drop.setPickupDelay(10);
        return drop;
    }

    /** Nobody listens in the stand-in. */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }
}
