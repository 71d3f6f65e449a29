// Stand-in for the accessory plugin's API: a player equipped or removed an accessory.
package org.bg52.curiospaper.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class AccessoryEquipEvent extends Event {
    private final Player player;
    private final String slotType;

    public AccessoryEquipEvent(Player player, String slotType) {
        this.player = player;
        this.slotType = slotType;
    }

    public Player getPlayer() {
        return player;
    }

    public String getSlotType() {
        return slotType;
    }
}
