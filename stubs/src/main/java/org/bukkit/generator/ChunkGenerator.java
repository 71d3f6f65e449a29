// Stand-in for the server API: a plugin's world generator; the stand-in keeps it and generates nothing.
package org.bukkit.generator;

import java.util.Random;

import org.bukkit.World;

public abstract class ChunkGenerator {
    public ChunkData generateChunkData(World world, Random random, int x, int z, BiomeGrid biome) {
        return createChunkData(world);
    }

    protected final ChunkData createChunkData(World world) {
        return new ChunkData();
    }

    /** An empty chunk. */
    public static class ChunkData {
    }

    /** The biomes of a chunk. */
    public static class BiomeGrid {
    }
}
