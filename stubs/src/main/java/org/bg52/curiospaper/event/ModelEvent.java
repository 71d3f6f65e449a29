// Stand-in for the accessory plugin's API: the model overrides its model events collect.
package org.bg52.curiospaper.event;

import org.bukkit.event.Event;

public class ModelEvent extends Event {
    private String itemModel;
    private Integer customModelData;

    public String getItemModel() {
        return itemModel;
    }

    public void setItemModel(String itemModel) {
        this.itemModel = itemModel;
    }

    public Integer getCustomModelData() {
        return customModelData;
    }

    public void setCustomModelData(Integer customModelData) {
        this.customModelData = customModelData;
    }
}
