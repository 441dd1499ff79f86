// Stand-in for the Bukkit API.
package org.bukkit;

public enum Material {
  STONE, BEDROCK, TNT, CHEST, FURNACE, FLINT_AND_STEEL, LAVA_BUCKET, DIAMOND_SWORD, DIAMOND_HELMET, BREAD;

  /**
   * Bukkit also turns spaces into underscores.
   */
  public static Material matchMaterial(String name) {
    for (Material material : values()) {
      if (material.name().equalsIgnoreCase(name)) {
        return material;
      }
    }
    return null;
  }
}
