// Stand-in for the server API: a player died; the drops are what the inventory held, and the inventory is not kept.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends Event {
    private final Player player;
    private final List<ItemStack> drops = new ArrayList<>();

    public PlayerDeathEvent(Player player) {
        this.player = player;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null) drops.add(item.clone());
        }
    }

    public Player getEntity() {
        return player;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    public boolean getKeepInventory() {
        return false;
    }
}
