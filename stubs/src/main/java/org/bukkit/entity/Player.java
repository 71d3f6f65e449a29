// Stand-in for the server API: an online player (food, sneaking, effects and sounds are only kept).
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.SmithingInventory;
import org.bukkit.potion.PotionEffect;

/**
 * A new player reports isOnline() false until setOnline(true), while a Bukkit Player is online
 * from the moment it joins.
 */
public class Player extends HumanEntity {
    private boolean online;
    private boolean sneaking;
    private int foodLevel = 20;
    private float saturation = 5;
    private final List<PotionEffect> effects = new ArrayList<>();
    private final List<Sound> sounds = new ArrayList<>();

    public Player(String name, UUID id, Location location) {
        super(name, id, location);
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    /** Fires PlayerGameModeChangeEvent; the mode changes unless a handler cancels it. */
    @Override
    public void setGameMode(GameMode mode) {
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(this, mode);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) super.setGameMode(mode);
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        // An effect of the same type is always replaced, whatever its strength or duration, where
        // the server only upgrades an existing effect.
        effects.removeIf(e -> e.getType() == effect.getType());
        return effects.add(effect);
    }

    public List<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects);
    }

    /** The sounds played to this player and not stopped since, oldest first. */
    public List<Sound> getSounds() {
        return sounds;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sounds.add(sound);
    }

    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        sounds.add(sound);
    }

    public void playSound(Entity entity, Sound sound, SoundCategory category, float volume, float pitch) {
        sounds.add(sound);
    }

    public void stopSound(Sound sound, SoundCategory category) {
        sounds.removeIf(s -> s == sound);
    }

    /** The client is not simulated, so there is nothing to resend. */
    public void updateInventory() {
    }

    public InventoryView openAnvil(Location location, boolean force) {
        // force is ignored and the view always opens, whether or not an anvil stands at the
        // location; the inventory has no holder.
        return openInventory(new Inventory(null, InventoryType.ANVIL, 3, location, null));
    }

    public InventoryView openSmithingTable(Location location, boolean force) {
        return openInventory(new SmithingInventory(location));
    }
}
