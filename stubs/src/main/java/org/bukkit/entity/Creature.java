// Stand-in for the Bukkit API.
package org.bukkit.entity;

public class Creature extends Entity {
  public Creature() {
    super(EntityType.COW);
  }
}
