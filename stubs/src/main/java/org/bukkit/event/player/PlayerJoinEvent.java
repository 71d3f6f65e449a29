// Stand-in for the server API: a player joined the server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    /**
     * The message is ignored, unlike Bukkit.
     */
    public PlayerJoinEvent(Player player, String message) {
        super(player);
    }
}
