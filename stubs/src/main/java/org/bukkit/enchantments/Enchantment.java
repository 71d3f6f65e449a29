// Stand-in for the server API: an enchantment, named by its key.
package org.bukkit.enchantments;

import java.io.Serializable;

import org.bukkit.NamespacedKey;

/**
 * Compares enchantments by key alone; nothing else is kept.
 */
public class Enchantment implements Serializable {
    private static final long serialVersionUID = 1L;

    private final NamespacedKey key;

    public Enchantment(NamespacedKey key) {
        this.key = key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Enchantment enchantment && key.equals(enchantment.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
