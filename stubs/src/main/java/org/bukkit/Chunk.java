// Stand-in for the server API: a 16x16 column of a world that can be kept loaded.
package org.bukkit;

public class Chunk {
    private final World world;
    private final int x;
    private final int z;
    private boolean forceLoaded;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public boolean isForceLoaded() {
        return forceLoaded;
    }

    public void setForceLoaded(boolean forced) {
        forceLoaded = forced;
    }
}
