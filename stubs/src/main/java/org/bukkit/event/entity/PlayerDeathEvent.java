// Stand-in for the Bukkit API.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/**
 * Bukkit's extends EntityDeathEvent and also holds the death message and experience values.
 */
public class PlayerDeathEvent extends Event {
  private final Player entity;
  private boolean keepLevel = false;
  private boolean keepInventory = false;
  // The server drops these even when the inventory is kept.
  private final List<ItemStack> drops = new ArrayList<>();

  public PlayerDeathEvent(Player entity) {
    this.entity = entity;
  }

  public Player getEntity() {
    return entity;
  }

  public boolean getKeepLevel() {
    return keepLevel;
  }

  public void setKeepLevel(boolean keepLevel) {
    this.keepLevel = keepLevel;
  }

  public boolean getKeepInventory() {
    return keepInventory;
  }

  public void setKeepInventory(boolean keepInventory) {
    this.keepInventory = keepInventory;
  }

  public List<ItemStack> getDrops() {
    return drops;
  }
}
