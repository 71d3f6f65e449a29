// Stand-in for the server API: the sounds the plugin plays, and one per music disc.
package org.bukkit;

public enum Sound {
    BLOCK_ANVIL_BREAK, ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_ITEM_PICKUP, ENTITY_PLAYER_BURP, ENTITY_VILLAGER_NO,
    MUSIC_DISC_13, MUSIC_DISC_CAT
}
