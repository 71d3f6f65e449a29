// Stand-in for the accessory plugin's API: a chance for a mob type to drop a registered item.
package org.bg52.curiospaper.data;

public class MobDropData {
    private final String entityType;
    private final double chance;
    private final int minAmount;
    private final int maxAmount;
    private boolean modelEnabled;
    private String modelItem;
    private String modelItemModel;
    private Integer modelCustomModelData;

    public MobDropData(String entityType, double chance, int minAmount, int maxAmount) {
        this.entityType = entityType;
        this.chance = chance;
        this.minAmount = minAmount;
        this.maxAmount = maxAmount;
    }

    public String getEntityType() {
        return entityType;
    }

    public double getChance() {
        return chance;
    }

    public void setModelEnabled(boolean modelEnabled) {
        this.modelEnabled = modelEnabled;
    }

    public void setModelItem(String modelItem) {
        this.modelItem = modelItem;
    }

    public void setModelItemModel(String modelItemModel) {
        this.modelItemModel = modelItemModel;
    }

    public void setModelCustomModelData(int modelCustomModelData) {
        this.modelCustomModelData = modelCustomModelData;
    }
}
