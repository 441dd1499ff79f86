// Stand-in for the Bukkit API.
package org.bukkit.entity;

public class Minecart extends Entity {
  public Minecart() {
    super(EntityType.MINECART);
  }
}
