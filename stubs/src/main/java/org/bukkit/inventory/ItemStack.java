// Stand-in for Bukkit's ItemStack.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;

public class ItemStack {

    private ItemMeta meta;

    public ItemStack(Material type) {
        meta = type == Material.FILLED_MAP ? new MapMeta() : new ItemMeta();
    }

    /**
     * Returns the same meta object each time, where Bukkit returns a copy.
     */
    public ItemMeta getItemMeta() { return meta; }

    public void setItemMeta(ItemMeta meta) { this.meta = meta; }

    public void setDurability(short durability) {}
}
