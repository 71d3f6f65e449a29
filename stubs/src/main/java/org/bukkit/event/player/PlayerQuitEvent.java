// Stand-in for the server API: a player left the server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    /**
     * The message is ignored, unlike Bukkit.
     */
    public PlayerQuitEvent(Player player, String message) {
        super(player);
    }
}
