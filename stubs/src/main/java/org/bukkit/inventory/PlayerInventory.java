// Stand-in for Bukkit's PlayerInventory: the hotbar and the slot held in hand.
package org.bukkit.inventory;

public class PlayerInventory {

    private final ItemStack[] items = new ItemStack[9];
    private int held;

    public void setHeldItemSlot(int slot) { held = slot; }

    public void setItem(int slot, ItemStack item) { items[slot] = item; }

    public ItemStack getItem(int slot) { return items[slot]; }

    public ItemStack getItemInMainHand() { return items[held]; }
}
