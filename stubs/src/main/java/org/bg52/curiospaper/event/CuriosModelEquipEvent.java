// Stand-in for the accessory plugin's API: a worn accessory is about to be shown on its wearer.
package org.bg52.curiospaper.event;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class CuriosModelEquipEvent extends ModelEvent {
    private final Player player;
    private final ItemStack curiosityStack;

    public CuriosModelEquipEvent(Player player, ItemStack curiosityStack) {
        this.player = player;
        this.curiosityStack = curiosityStack;
    }

    public Player getPlayer() {
        return player;
    }

    public ItemStack getCuriosityStack() {
        return curiosityStack;
    }
}
