/*
 * Restricts what players in creative mode may do and can keep a separate saved inventory for each
 * game mode. onEnable reads the config into the fields, makes the inventories folder and registers
 * this class as a listener, so it must run before any handler. Most handlers ask shouldApply
 * whether the player is in creative, the rule is on and no bypass permission is held, then cancel
 * the event and send the matching message lines. On a game mode change the current inventory is
 * written to a file named for the old mode and cleared, then any file for the new mode is read
 * back and deleted.
 */
package speedmode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.Configuration;
import org.bukkit.entity.Creature;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Silences warnings for deprecated Bukkit calls used below, such as getItemInHand and
 * PlayerPickupItemEvent.
 */
@SuppressWarnings("deprecation")
public final class SpeedMode extends JavaPlugin implements Listener {
  /**
   * These defaults are replaced by config values in onEnable.
   */
  private boolean switchInventories = true;
  private Path inventoriesDir = null;
  private boolean denyAnimalsUse = true;
  private boolean denyPlayerDamage = true;
  private boolean denyDeathDrops = true;
  private boolean denyItemPickup = true;
  private boolean denyItemThrow = true;
  private boolean denyFrames = true;
  private boolean denyMinecarts = true;
  /**
   * Filled in onEnable from config names; names that match no Material are dropped.
   */
  private final Set<Material> blockBreakBlacklist = EnumSet.noneOf(Material.class);
  private final Set<Material> blockPlaceBlacklist = EnumSet.noneOf(Material.class);
  private final Set<Material> interactBlacklistBlocks = EnumSet.noneOf(Material.class);
  private final Set<Material> interactBlacklistItems = EnumSet.noneOf(Material.class);
  /**
   * Holds lower-cased configured names plus the aliases of any command found under that name
   * through getCommand; aliases are added as given.
   */
  private final Set<String> commandsBlacklist = new HashSet<>(128);

  /**
   * Null until onEnable loads them, and send iterates them, so handlers rely on onEnable having
   * run.
   */
  private List<String> msgSwitchToCreative = null;
  private List<String> msgSwitchToSurvival = null;
  private List<String> msgSwitchToAdventure = null;
  private List<String> msgAnimalsUseDenied = null;
  private List<String> msgPlayerDamageDenied = null;
  private List<String> msgItemThrowDenied = null;
  private List<String> msgFramesDenied = null;
  private List<String> msgMinecartsDenied = null;
  private List<String> msgBlockBreakDenied = null;
  private List<String> msgBlockPlaceDenied = null;
  private List<String> msgInteractDenied = null;
  private List<String> msgCommandDenied = null;

  @Override
  public void onEnable() {
    super.onEnable();

    // Writes the bundled config only when none exists yet, so the keys read below are present on
    // first start.
    saveDefaultConfig();
    Configuration config = getConfig();

    switchInventories = config.getBoolean("switchInventories");
    inventoriesDir = getDataFolder().toPath().resolve("inventories");
    // A folder that can't be made throws, which stops enabling before any listener is registered.
    if (!Files.isDirectory(inventoriesDir)) {
      try {
        Files.createDirectory(inventoriesDir);
      } catch (IOException e) {
        throw new RuntimeException("Can't create inventories dir", e);
      }
    }

    denyAnimalsUse = config.getBoolean("denyAnimalsUse");
    denyPlayerDamage = config.getBoolean("denyPlayerDamage");
    denyDeathDrops = config.getBoolean("denyDeathDrops");
    denyItemPickup = config.getBoolean("denyItemPickup");
    denyItemThrow = config.getBoolean("denyItemThrow");
    denyFrames = config.getBoolean("denyFrames");
    denyMinecarts = config.getBoolean("denyMinecarts");
    blockBreakBlacklist.clear();
    // matchMaterial turns a name such as "stone" into STONE and yields null for unknown names,
    // which the filter removes.
    config.getStringList("blockBreakBlacklist").stream()
            .map(Material::matchMaterial)
            .filter(m -> m != null)
            .forEach(blockBreakBlacklist::add);
    blockPlaceBlacklist.clear();
    config.getStringList("blockPlaceBlacklist").stream()
            .map(Material::matchMaterial)
            .filter(m -> m != null)
            .forEach(blockPlaceBlacklist::add);
    interactBlacklistBlocks.clear();
    config.getStringList("interactBlacklistBlocks").stream()
            .map(Material::matchMaterial)
            .filter(m -> m != null)
            .forEach(interactBlacklistBlocks::add);
    interactBlacklistItems.clear();
    config.getStringList("interactBlacklistItems").stream()
            .map(Material::matchMaterial)
            .filter(m -> m != null)
            .forEach(interactBlacklistItems::add);
    commandsBlacklist.clear();
    config.getStringList("commandsBlacklist").stream()
            .forEach(cmd -> {
              // Stored lower-case because the command handler lower-cases the typed name before
              // looking it up.
              commandsBlacklist.add(cmd.toLowerCase(Locale.US));
              Command command = getCommand(cmd);
              if (command != null) {
                commandsBlacklist.addAll(command.getAliases());
              }
            });

    msgSwitchToCreative = loadMessage("switchToCreative");
    msgSwitchToSurvival = loadMessage("switchToSurvival");
    msgSwitchToAdventure = loadMessage("switchToAdventure");
    msgAnimalsUseDenied = loadMessage("animalsUseDenied");
    msgPlayerDamageDenied = loadMessage("playerDamageDenied");
    msgItemThrowDenied = loadMessage("itemThrowDenied");
    msgFramesDenied = loadMessage("framesDenied");
    msgMinecartsDenied = loadMessage("minecartsDenied");
    msgBlockBreakDenied = loadMessage("blockBreakDenied");
    msgBlockPlaceDenied = loadMessage("blockPlaceDenied");
    msgInteractDenied = loadMessage("interactDenied");
    msgCommandDenied = loadMessage("commandDenied");

    // Registered last so no event reaches a handler before every field is loaded.
    getServer().getPluginManager().registerEvents(this, this);
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void blockBreak(BlockBreakEvent event) {
    Player player = event.getPlayer();
    Material type = event.getBlock().getType();
    // Checks the type of the block being broken.
    if (shouldApply(player, blockBreakBlacklist.contains(type), "speedmode.allow.bypassBlockBreakBlacklist")) {
      event.setCancelled(true);
      send(player, msgBlockBreakDenied);
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void blockPlace(BlockPlaceEvent event) {
    Player player = event.getPlayer();
    // Uses the item in hand, which is the type being placed.
    Material type = event.getItemInHand().getType();
    if (shouldApply(player, blockPlaceBlacklist.contains(type), "speedmode.allow.bypassBlockPlaceBlacklist")) {
      event.setCancelled(true);
      send(player, msgBlockPlaceDenied);
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void command(PlayerCommandPreprocessEvent event) {
    Player player = event.getPlayer();
    // With an empty blacklist shouldApply is false, so parsing is skipped.
    if (!shouldApply(player, !commandsBlacklist.isEmpty(), "speedmode.allow.bypassCommandsBlacklist")) {
      return;
    }
    
    String msg = event.getMessage();
    // Only messages starting with a slash are commands; others pass untouched.
    if (msg.isEmpty() || msg.charAt(0) != '/') {
      return;
    }
    
    // For "/Minecraft:Give x 1" the first token "/Minecraft:Give" loses its slash and becomes
    // "minecraft:give"; the next line also tests the part after the colon, "give". With no colon,
    // indexOf gives -1, so substring(0) is the whole name.
    String commandName = msg.split(" ", 2)[0].substring(1).toLowerCase();
    if (!commandsBlacklist.contains(commandName) && !commandsBlacklist.contains(commandName.substring(commandName.indexOf(':') + 1))) {
      return;
    }
    
    send(player, msgCommandDenied);
    event.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void death(PlayerDeathEvent event) {
    Player player = event.getEntity();
    if (shouldApply(player, denyDeathDrops, "speedmode.allow.deathDrops")) {
      // Keeps levels and items and empties the drop list so nothing is spawned on the ground.
      event.setKeepLevel(true);
      event.setKeepInventory(true);
      event.getDrops().clear();
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void entityInteract(PlayerInteractEntityEvent event) {
    Player player = event.getPlayer();
    Entity entity = event.getRightClicked();
    // Held item is only tested if none of the entity checks above match.
    ItemStack item = player.getItemInHand();
    // Branches are tried in order and only the first that applies fires; an item frame with frames
    // allowed still falls through to the item blacklist check.
    if (entity.getType() == EntityType.ITEM_FRAME && shouldApply(player, denyFrames, "speedmode.allow.frames")) {
      event.setCancelled(true);
      send(player, msgFramesDenied);
    } else if (entity instanceof Minecart && shouldApply(player, denyMinecarts, "speedmode.allow.minecarts")) {
      event.setCancelled(true);
      send(player, msgMinecartsDenied);
    } else if (entity instanceof Creature && shouldApply(player, denyAnimalsUse, "speedmode.allow.animalsUse")) {
      event.setCancelled(true);
      send(player, msgAnimalsUseDenied);
    } else if (item != null && shouldApply(player, interactBlacklistItems.contains(item.getType()), "speedmode.allow.bypassInteractBlacklistItems")) {
      event.setCancelled(true);
      send(player, msgInteractDenied);
    }
  }

  /**
   * MONITOR with ignoreCancelled means this runs only for changes no other listener cancelled. The
   * player still reports the old mode while the event runs, which pushInventory relies on.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void gameMode(PlayerGameModeChangeEvent event) {
    Player player = event.getPlayer();
    if (!switchInventories || player.hasPermission("speedmode.allow.switchInventories")) {
      return;
    }

    // Closing first keeps an open inventory view from showing contents that are about to be
    // swapped out.
    player.closeInventory();
    // Saving must come before loading, since loading overwrites the contents; the save goes under
    // the old mode and the load comes from the new mode's file.
    pushInventory(player);
    popInventory(player, event.getNewGameMode());

    switch (event.getNewGameMode()) {
      case SURVIVAL:
        send(player, msgSwitchToSurvival);
        break;
      case CREATIVE:
        send(player, msgSwitchToCreative);
        // Leaves any vehicle on entering creative when animal use is denied for this player.
        if (player.isInsideVehicle() && denyAnimalsUse && !player.hasPermission("speedmode.allow.animalsUse")) {
          player.leaveVehicle();
        }
        break;
      case ADVENTURE:
        send(player, msgSwitchToAdventure);
        break;
    }
  }

  // Air clicks arrive cancelled, so cancelled events are checked too.
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
  public void interact(PlayerInteractEvent event) {
    Player player = event.getPlayer();
    Block block = event.getClickedBlock();
    ItemStack stack = event.getItem();

    // Left clicks are never restricted here; right clicks and physical actions go on.
    if (event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK) {
      return;
    }
    // Either a blacklisted clicked block or a blacklisted held item cancels; the block is tested
    // first.
    if ((block != null && shouldApply(player, interactBlacklistBlocks.contains(block.getType()), "speedmode.allow.bypassInteractBlacklistBlocks"))
            || (stack != null && shouldApply(player, interactBlacklistItems.contains(stack.getType()), "speedmode.allow.bypassInteractBlacklistItems"))) {
      event.setCancelled(true);
      send(player, msgInteractDenied);
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void itemPickup(PlayerPickupItemEvent event) {
    Player player = event.getPlayer();
    // Pickups are cancelled without sending a message.
    if (shouldApply(player, denyItemPickup, "speedmode.allow.itemPickup")) {
      event.setCancelled(true);
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void itemThrow(PlayerDropItemEvent event) {
    Player player = event.getPlayer();
    if (shouldApply(player, denyItemThrow, "speedmode.allow.itemThrow")) {
      event.setCancelled(true);
      send(player, msgItemThrowDenied);
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void playerDamage(EntityDamageByEntityEvent event) {
    // Only damage dealt to players is considered.
    if (event.getEntityType() != EntityType.PLAYER) {
      return;
    }

    final Player player;

    // Finds the attacking player, either hitting directly or as the shooter of a projectile; any
    // other damager or shooter leaves the event alone.
    Entity damager = event.getDamager();
    if (damager instanceof Player) {
      player = (Player)damager;
    } else if (damager instanceof Projectile) {
      ProjectileSource src = ((Projectile)damager).getShooter();
      if (src instanceof Player) {
        player = (Player) src;
      } else {
        return;
      }
    } else {
      return;
    }

    // The rule checks the attacker, so a creative attacker is blocked, not a creative victim.
    if (shouldApply(player, denyPlayerDamage, "speedmode.allow.playerDamage")) {
      event.setCancelled(true);
      send(player, msgPlayerDamageDenied);
    }
  }

  private Path inventoryFileFor(Player player, GameMode mode) {
    // Gives a name such as "<uuid>-CREATIVE.bin", since the enum prints its constant name.
    return inventoriesDir.resolve(player.getUniqueId() + "-" + mode + ".bin");
  }

  private List<String> loadMessage(String path) {
    // Turns '&' colour codes into section-sign codes, so "&cNo" shows in red; a missing key gives
    // an empty list.
    return getConfig().getStringList("messages." + path).stream()
            .map(m -> ChatColor.translateAlternateColorCodes('&', m))
            .collect(Collectors.toList());
  }

  /**
   * Reads the layout pushInventory writes: slot count, one object per slot (null for empty), one
   * object per armor slot, then the held slot index. Both methods must change together.
   */
  private void popInventory(Player player, GameMode newGameMode) {
    Path file = inventoryFileFor(player, newGameMode);
    // With no saved file the inventory stays as pushInventory cleared it.
    if (!Files.isRegularFile(file)) {
      return;
    }

    PlayerInventory inventory = player.getInventory();

    // The saved file is consumed: it is deleted once it has been read.
    try (BukkitObjectInputStream input = new BukkitObjectInputStream(
            Files.newInputStream(file, StandardOpenOption.READ))) {
      {
        int oldSize = input.readInt();
        // A different slot count is treated like a broken file and goes to the catch below.
        if (oldSize != inventory.getSize()) {
          throw new IOException("Inventory size mismatch");
        }
        for (int i = 0; i < oldSize; i++) {
          inventory.setItem(i, (ItemStack)input.readObject());
        }
      }
      {
        ItemStack[] armorContents = inventory.getArmorContents();
        for (int i = 0; i < armorContents.length; i++) {
          armorContents[i] = (ItemStack)input.readObject();
        }
        inventory.setArmorContents(armorContents);
      }
      {
        inventory.setHeldItemSlot(input.readInt());
      }
    } catch (IOException | ClassNotFoundException e) {
      // On any read failure the inventory is emptied and the return skips the delete, so the file
      // stays for the next switch into this mode.
      e.printStackTrace();
      inventory.clear();
      inventory.setArmorContents(new ItemStack[4]);
      inventory.setHeldItemSlot(0);
      return;
    }
    // Deleted only after a full successful read.
    file.toFile().delete();
  }

  private void pushInventory(Player player) {
    // Named for the current mode, which during a mode change event is still the old one.
    Path file = inventoryFileFor(player, player.getGameMode());

    PlayerInventory inventory = player.getInventory();

    try (BukkitObjectOutputStream output = new BukkitObjectOutputStream(
            Files.newOutputStream(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING))) {
      {
        int size = inventory.getSize();
        output.writeInt(size);
        for (int i = 0; i < size; i++) {
          output.writeObject(inventory.getItem(i));
        }
      }
      {
        for (ItemStack stack : inventory.getArmorContents()) {
          output.writeObject(stack);
        }
      }
      {
        output.writeInt(inventory.getHeldItemSlot());
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Clears the inventory whether or not the write succeeded, so the next mode starts empty
      // before popInventory runs.
      inventory.clear();
      // Four nulls empty the four armor slots.
      inventory.setArmorContents(new ItemStack[4]);
      inventory.setHeldItemSlot(0);
    }
  }

  private static void send(CommandSender sender, List<String> message) {
    // Each line goes as its own chat message; an empty list sends nothing.
    message.forEach(sender::sendMessage);
  }

  private static boolean shouldApply(Player player, boolean predicate, String overridePermission) {
    // All three must hold; the permission is only looked up once the rule is on and the player is
    // in creative, because of short-circuiting.
    return predicate && player.getGameMode() == GameMode.CREATIVE && !player.hasPermission(overridePermission);
  }
}
