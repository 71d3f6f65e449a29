// Stand-in for the server API: a 16x16 column of a world that can be kept loaded.
package org.bukkit;

public class Chunk {
    private boolean forceLoaded;

    public boolean isForceLoaded() {
        return forceLoaded;
    }

    public void setForceLoaded(boolean forced) {
        forceLoaded = forced;
    }
}
