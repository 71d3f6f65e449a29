// Stand-in for the server API: something in a world, with a position and persistent data.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Joins its world's entity list when built and leaves it on remove().
 */
public class Entity extends CommandSender {
    private final UUID id;
    private Location location;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private boolean dead;

    public Entity(String name, UUID id, Location location) {
        super(name);
        this.id = id;
        this.location = location.clone();
        location.getWorld().addEntity(this);
    }

    public UUID getUniqueId() {
        return id;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public boolean isDead() {
        return dead;
    }

    public void remove() {
        dead = true;
        location.getWorld().removeEntity(this);
    }

    /** The other entities of this world within the box of the given half sizes around this one. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>();
        for (Entity other : getWorld().getEntities()) {
            Location at = other.getLocation();
            // Compares the entities' positions only, where Bukkit tests their bounding boxes
            // against this box grown by the half sizes.
            if (other != this && Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z) {
                nearby.add(other);
            }
        }
        return nearby;
    }
}
