// Stand-in for the Bukkit API.
package org.bukkit.inventory;

import java.util.Arrays;

public final class PlayerInventory {
  private final ItemStack[] items = new ItemStack[36];
  private ItemStack[] armor = new ItemStack[4];
  private int heldItemSlot = 0;

  public int getSize() {
    return items.length;
  }

  public ItemStack getItem(int index) {
    return items[index];
  }

  public void setItem(int index, ItemStack item) {
    items[index] = item;
  }

  public ItemStack[] getArmorContents() {
    return armor.clone();
  }

  public void setArmorContents(ItemStack[] armor) {
    this.armor = armor.clone();
  }

  public int getHeldItemSlot() {
    return heldItemSlot;
  }

  /**
   * Any number is kept; Bukkit rejects slots outside 0 to 8.
   */
  public void setHeldItemSlot(int slot) {
    heldItemSlot = slot;
  }

  public void clear() {
    Arrays.fill(items, null);
  }
}
