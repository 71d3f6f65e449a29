// Stand-in for the server API: a jukebox block and the disc it holds; the stand-in never plays one to its end.
package org.bukkit.block;

import org.bukkit.Material;

public class Jukebox extends BlockState {
    private Material playing = Material.AIR;

    public Jukebox(Block block) {
        super(block);
    }

    public boolean hasRecord() {
        return playing != Material.AIR;
    }

    public Material getPlaying() {
        return playing;
    }

    public void setPlaying(Material record) {
        playing = record == null ? Material.AIR : record;
    }
}
