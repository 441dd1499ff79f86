// Stand-in for the Bukkit API.
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Bukkit's extends BlockEvent and holds the placed block.
 */
public class BlockPlaceEvent extends PlayerEvent {
  private final ItemStack itemInHand;

  public BlockPlaceEvent(Player player, ItemStack itemInHand) {
    super(player);
    this.itemInHand = itemInHand;
  }

  public ItemStack getItemInHand() {
    return itemInHand;
  }
}
