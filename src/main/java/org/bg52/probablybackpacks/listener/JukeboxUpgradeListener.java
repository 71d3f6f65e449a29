package org.bg52.probablybackpacks.listener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockState;
import org.bukkit.block.Jukebox;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Server-side Jukebox Upgrade implementation.
 * If the Jukebox holds no disc and the player's hand is empty, the first music disc
 * found in a backpack with the Jukebox Upgrade is taken out and played.
 */
public class JukeboxUpgradeListener implements Listener {

    private final ProbablyBackpacks plugin;
    private final BackpackManager backpackManager;
    private final CuriosPaperAPI curiosApi;

    // Jukebox location last filled from a backpack, per player
    private final Map<UUID, Location> insertedDiscs = new HashMap<>();

    public JukeboxUpgradeListener(ProbablyBackpacks plugin, BackpackManager backpackManager,
                                  CuriosPaperAPI curiosApi) {
        this.plugin = plugin;
        this.backpackManager = backpackManager;
        this.curiosApi = curiosApi;
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Matches both right-click actions by name, so right-clicking air or a block passes here;
        // only the checks below limit it to jukeboxes.
        if (!event.getAction().name().contains("RIGHT")) return;
        if (event.getClickedBlock() == null) return;
        if (event.getClickedBlock().getType() != Material.JUKEBOX) return;
        
        Player player = event.getPlayer();
        ItemStack hand = player.getInventory().getItemInMainHand();
        
        // 1. Check Player State: Hand empty for inserting
        // If player holds a disc, Bukkit defaults to putting the item in the jukebox.
        if (hand != null && hand.getType() != Material.AIR) return; // Let vanilla handle disc insertion

        // 2. Check Jukebox State: is a disc already inside?
        BlockState state = event.getClickedBlock().getState();
        // A jukebox without a disc falls through to the backpack scan; a block state that is
        // not a Jukebox also falls through, and then the disc is still taken below.
        if (state instanceof Jukebox jukebox) {
            if (jukebox.hasRecord()) {
                // Leave a jukebox holding a disc, playing or finished, to vanilla
                return; 
            }
        }

        // 3. Scan Backpack for Discs
        BackpackData bpData = findBackpackWithJukebox(player);
        if (bpData == null) return;

        // Works on a decoded copy; nothing changes in the stored backpack until the re-encode
        // below.
        ItemStack[] items = BackpackData.fromBase64(bpData.getItemsBase64());
        
        // Find the first item starting with MUSIC_DISC
        int discIndex = -1;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && isMusicDisc(items[i].getType())) {
                discIndex = i;
                break;
            }
        }

        // The message is sent on every empty-handed right-click of an idle jukebox while any
        // backpack has the upgrade.
        if (discIndex < 0) {
            // No discs found
            player.sendMessage("§eNo music discs found in your backpack.");
            return;
        }

        // 4. Insert the disc
        event.setCancelled(true);
        
        // One disc is taken from a stack, e.g. a stack of 3 leaves 2 in the slot and 1 plays.
        ItemStack disc = items[discIndex].clone();
        disc.setAmount(1);
        
        // Remove from backpack
        items[discIndex].setAmount(items[discIndex].getAmount() - 1);
        if (items[discIndex].getAmount() <= 0) {
            items[discIndex] = null;
        }
        // Saved before the jukebox is set, so the disc leaves the backpack even when the block
        // state is not a Jukebox.
        bpData.setItemsBase64(BackpackData.toBase64(items));
        backpackManager.saveBackpacks();
        
        // Insert into Jukebox
        if (state instanceof Jukebox jukebox) {
            // Sets the playing record from the disc type only; meta on the taken disc is not
            // copied to the block.
            jukebox.setPlaying(disc.getType());
            jukebox.update();
            // One location per player; each insert replaces the last, and this map is only written
            // here.
            insertedDiscs.put(player.getUniqueId(), event.getClickedBlock().getLocation());
        }
        
        // Feedback
        String discName = disc.getType().name().replace("MUSIC_DISC_", "").toLowerCase().replace('_', ' ');
        player.sendMessage("§6Now playing: §e" + discName + " §7(from backpack)");
    }

    /**
     * The equipped back slot wins over inventory; after that, the first upgraded backpack in
     * inventory order is used.
     */
    private BackpackData findBackpackWithJukebox(Player player) {
        // Check equipped back
        ItemStack backItem = curiosApi.getEquippedItem(player, "back", 0);
        if (backpackManager.isBackpack(backItem)) {
            String uuid = getBackpackUuid(backItem);
            if (uuid != null) {
                BackpackData data = backpackManager.getBackpackData(uuid);
                if (data != null && hasJukeboxUpgrade(data)) return data;
            }
        }
        
        // Check inventory backpacks
        for (ItemStack item : player.getInventory().getContents()) {
            if (backpackManager.isBackpack(item)) {
                String uuid = getBackpackUuid(item);
                if (uuid != null) {
                    BackpackData data = backpackManager.getBackpackData(uuid);
                    if (data != null && hasJukeboxUpgrade(data)) return data;
                }
            }
        }
        return null;
    }
    
    /**
     * A null upgrade array or missing id key means no upgrade, not an error.
     */
    private boolean hasJukeboxUpgrade(BackpackData data) {
        ItemStack[] upgrades = data.getUpgradesAsItems();
        if (upgrades == null) return false;
        NamespacedKey idKey = curiosApi.getItemIdKey();
        if (idKey == null) return false;
        
        for (ItemStack upg : upgrades) {
            if (upg != null && upg.hasItemMeta()) {
                String id = upg.getItemMeta().getPersistentDataContainer().get(idKey, PersistentDataType.STRING);
                if ("jukebox_upgrade".equals(id)) return true;
            }
        }
        return false;
    }
    
    private boolean isMusicDisc(Material mat) {
        // Matched by enum name, so any Material whose name starts with this prefix counts as a
        // disc.
        return mat.name().startsWith("MUSIC_DISC_");
    }

    private String getBackpackUuid(ItemStack item) {
        if (item != null && item.hasItemMeta()) {
            return item.getItemMeta().getPersistentDataContainer()
                .get(backpackManager.getBackpackUuidKey(), PersistentDataType.STRING);
        }
        return null;
    }
}
