// Stand-in for the server API: which hand.
package org.bukkit.inventory;

/**
 * Only the hands, unlike Bukkit.
 */
public enum EquipmentSlot {
    HAND, OFF_HAND
}
