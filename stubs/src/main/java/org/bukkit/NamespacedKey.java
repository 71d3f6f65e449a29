// Stand-in for the server API: a "namespace:key" identifier.
package org.bukkit;

import java.io.Serializable;
import java.util.Locale;

import org.bukkit.plugin.java.JavaPlugin;

public final class NamespacedKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String namespace;
    private final String key;

    /**
     * Accepts any text, unlike Bukkit, which throws on characters outside its allowed lowercase
     * set.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(JavaPlugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    /** "ns:key", or "key" in the minecraft namespace. */
    public static NamespacedKey fromString(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? new NamespacedKey("minecraft", text) : new NamespacedKey(text.substring(0, colon), text.substring(colon + 1));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey k && namespace.equals(k.namespace) && key.equals(k.key);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
