// Stand-in for the server API: one block of a world, with the state its material carries.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    private BlockState state = new BlockState(this);

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        setType(type, true);
    }

    /** A furnace, blast furnace or smoker gets a furnace state, a jukebox a jukebox state. */
    public void setType(Material type, boolean applyPhysics) {
        // Ignores applyPhysics, which in Bukkit decides whether neighbours get physics updates.
        this.type = type;
        state = switch (type) {
            case FURNACE, BLAST_FURNACE, SMOKER -> new Furnace(this);
            case JUKEBOX -> new Jukebox(this);
            default -> new BlockState(this);
        };
    }

    /** The live state: changes show without update(). */
    public BlockState getState() {
        return state;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }
}
