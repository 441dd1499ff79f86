// Stand-in for the Bukkit API.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerDeathEvent extends Event {
  private final Player entity;
  private boolean keepLevel = false;
  private boolean keepInventory = false;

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
}
