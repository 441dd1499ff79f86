// Stand-in for the Bukkit API.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.projectiles.ProjectileSource;

public class Player extends Entity implements CommandSender, ProjectileSource {
  private final Server server;
  private final Set<String> permissions;
  private final UUID uniqueId = UUID.randomUUID();
  private final PlayerInventory inventory = new PlayerInventory();
  private final List<String> messages = new ArrayList<>();
  private GameMode gameMode = GameMode.SURVIVAL;
  private Entity vehicle = null;

  /**
   * Only these permissions count; Bukkit also applies declared defaults, such as for operators.
   */
  public Player(Server server, String... permissions) {
    super(EntityType.PLAYER);
    this.server = server;
    this.permissions = Set.of(permissions);
  }

  public GameMode getGameMode() {
    return gameMode;
  }

  // Handlers see the old mode while the event runs; a cancelled change leaves it.
  public void setGameMode(GameMode mode) {
    PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(this, mode);
    server.getPluginManager().callEvent(event);
    if (!event.isCancelled()) {
      gameMode = mode;
    }
  }

  public boolean hasPermission(String name) {
    return permissions.contains(name);
  }

  public UUID getUniqueId() {
    return uniqueId;
  }

  public PlayerInventory getInventory() {
    return inventory;
  }

  public ItemStack getItemInHand() {
    return inventory.getItem(inventory.getHeldItemSlot());
  }

  // No inventory view is ever open here.
  public void closeInventory() {
  }

  public void setVehicle(Entity vehicle) {
    this.vehicle = vehicle;
  }

  public boolean isInsideVehicle() {
    return vehicle != null;
  }

  public void leaveVehicle() {
    vehicle = null;
  }

  @Override
  public void sendMessage(String message) {
    messages.add(message);
  }

  public List<String> getMessages() {
    return messages;
  }
}
