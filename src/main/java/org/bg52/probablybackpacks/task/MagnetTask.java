package org.bg52.probablybackpacks.task;

import java.util.Collection;
import java.util.UUID;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Magnet task: sucks nearby dropped items toward the player.
 * Uses vector pull + instant pickup once an item is very close.
 */
public class MagnetTask extends BukkitRunnable {

    private final BackpackManager backpackManager;
    /**
     * Search box half-size in blocks; items outside the sphere are dropped by the squared-distance
     * check.
     */
    private final double RADIUS = 3.0;
    /**
     * Squared so distances compare without a square root.
     */
    private final double RADIUS_SQ = RADIUS * RADIUS;

    public MagnetTask(ProbablyBackpacks plugin, BackpackManager backpackManager, CuriosPaperAPI curiosApi) {
        this.backpackManager = backpackManager;
    }

    @Override
    public void run() {
        for (UUID uuid : backpackManager.getMagnetPlayers()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !player.isOnline()) continue;

            BackpackData data = backpackManager.getActiveBackpackWithMagnet(player);
            if (data == null) continue;

            suckItems(player, data);
        }
    }

    private void suckItems(Player player, BackpackData data) {
        Location pLoc = player.getLocation();
        // Distances are measured from half a block above the feet, not from the feet.
        Location center = pLoc.clone().add(0, 0.5, 0); // center slightly above feet

        // Get nearby entities in radius
        Collection<Entity> nearby = player.getNearbyEntities(RADIUS, RADIUS, RADIUS);

        for (Entity entity : nearby) {
            if (!(entity instanceof Item)) continue;

            Item itemEntity = (Item) entity;
            if (itemEntity.isDead() || itemEntity.getItemStack().getType() == Material.AIR) continue;

            Location iLoc = itemEntity.getLocation();
            double distSq = iLoc.distanceSquared(center);
            if (distSq > RADIUS_SQ) continue;

            // Very close → instant pickup
            if (distSq < 0.25) { // within ~0.5 blocks
                // Trigger pickup via BackpackManager
                itemEntity.setPickupDelay(0);
                backpackManager.attemptPickup(player, itemEntity, data);
                continue;
            }

            // Vector pull toward player (smooth, no instant warp)
            Vector dir = center.toVector().subtract(iLoc.toVector()).normalize();
            dir.multiply(0.4); // pull strength

            // Apply slight damping to avoid overshooting
            Vector currentVel = itemEntity.getVelocity();
            // The pull adds to the current velocity and then shrinks the total by 5% each run, so
            // speed cannot grow without bound.
            itemEntity.setVelocity(currentVel.add(dir).multiply(0.95));
        }
    }
}
