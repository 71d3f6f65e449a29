// Stand-in for the server API: runs one registered handler for an event.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface EventExecutor {
    /**
     * Declares no EventException, unlike Bukkit.
     */
    void execute(Listener listener, Event event);
}
