// Stand-in for the accessory plugin's API: a mob is about to drop a registered item.
package org.bg52.curiospaper.event;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public class CuriosMobDropEvent extends ModelEvent {
    private final Entity entity;
    private final String customItemId;
    private final ItemStack item;

    public CuriosMobDropEvent(Entity entity, String customItemId, ItemStack item) {
        this.entity = entity;
        this.customItemId = customItemId;
        this.item = item;
    }

    public Entity getEntity() {
        return entity;
    }

    public String getCustomItemId() {
        return customItemId;
    }

    public ItemStack getItem() {
        return item;
    }
}
