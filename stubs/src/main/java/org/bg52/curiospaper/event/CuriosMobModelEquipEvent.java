// Stand-in for the accessory plugin's API: a mob is about to be shown wearing a registered item.
package org.bg52.curiospaper.event;

import org.bukkit.entity.Entity;

public class CuriosMobModelEquipEvent extends ModelEvent {
    private final Entity entity;
    private final String itemId;

    public CuriosMobModelEquipEvent(Entity entity, String itemId) {
        this.entity = entity;
        this.itemId = itemId;
    }

    public Entity getEntity() {
        return entity;
    }

    public String getItemId() {
        return itemId;
    }
}
