// Stand-in for the server API: shared cancel flag of the stand-in's cancellable events.
package org.bukkit.event;

public class CancellableEvent extends Event implements Cancellable {
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
