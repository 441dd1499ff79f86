// Stand-in for the Bukkit API.
package org.bukkit.inventory;

import java.io.Serializable;

import org.bukkit.Material;

/**
 * Bukkit's is ConfigurationSerializable, not Serializable.
 */
public final class ItemStack implements Serializable {
  private final Material type;

  public ItemStack(Material type) {
    this.type = type;
  }

  public Material getType() {
    return type;
  }
}
