// Stand-in for the server API: the kinds of potion effect the plugin names.
package org.bukkit.potion;

public final class PotionEffectType {
    public static final PotionEffectType REGENERATION = new PotionEffectType("regeneration");
    public static final PotionEffectType ABSORPTION = new PotionEffectType("absorption");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }
}
