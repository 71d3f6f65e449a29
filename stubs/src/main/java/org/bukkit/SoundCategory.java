// Stand-in for the server API: the volume slider a sound follows.
package org.bukkit;

public enum SoundCategory {
    RECORDS
}
