/*
 * Tests the plugin end to end: each test enables it in a JUnit temporary plugins folder, fires
 * hand-built events through the shared Server's PluginManager, and checks the cancelled flag, the
 * chat lines the player collected and the inventory. Expected messages are read back from the
 * plugin's loaded config, so changing a message text in config.yml does not break the tests. JUnit
 * gives each test a new instance and a new folder, so server, handlers and plugin never carry
 * over; plugin stays null until load runs.
 */
package speedmode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.entity.Creature;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.io.BukkitObjectOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpeedModeTest {
  @TempDir
  Path plugins;
  private final Server server = new Server();
  private JavaPlugin plugin = null;

  // A config given here is put in the data folder before the plugin loads.
  private void load(String config) throws Exception {
    if (config != null) {
      Files.createDirectories(plugins.resolve("SpeedMode"));
      Files.writeString(plugins.resolve("SpeedMode/config.yml"), config);
    }
    // Runs after the write so that enabling finds this config.yml and keeps it rather than copying
    // the default one in.
    plugin = JavaPlugin.load(server, plugins.toFile());
  }

  /**
   * Loads only if no test has loaded yet, so a custom config from load stays in force; the switch
   * to creative goes through the plugin, and its messages are dropped so assertions see only what
   * follows.
   */
  private Player creative(String... permissions) throws Exception {
    if (plugin == null) {
      load(null);
    }
    Player player = new Player(server, permissions);
    player.setGameMode(GameMode.CREATIVE);
    player.getMessages().clear();
    return player;
  }

  /**
   * The flag is read after every handler has run; a PlayerInteractEvent on air starts out
   * cancelled, so for it only the message shows a handler ran.
   */
  private boolean cancelled(Event event) {
    server.getPluginManager().callEvent(event);
    return event.isCancelled();
  }

  // The player got just the lines of that message in the config, colour codes turned.
  private void assertSent(Player player, String message) {
    // Lists are compared whole and in order, so a missing or extra line fails; a key absent from
    // the config gives an empty list, meaning nothing may be sent.
    assertEquals(plugin.getConfig().getStringList("messages." + message).stream()
            .map(m -> ChatColor.translateAlternateColorCodes('&', m)).collect(Collectors.toList()), player.getMessages());
    player.getMessages().clear();
  }

  private void assertDenied(Event event, Player player, String message) {
    assertTrue(cancelled(event));
    assertSent(player, message);
  }

  private static ItemStack item(Material type) {
    return new ItemStack(type);
  }

  @Test
  void enableSavesDefaultConfigAndCreatesInventoriesDir() throws Exception {
    load(null);
    Path data = plugins.resolve("SpeedMode");
    // Path.of resolves against the working directory, so the tests must run from the project root;
    // equal text means the bundled file was copied unchanged.
    assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), Files.readString(data.resolve("config.yml")));
    assertTrue(Files.isDirectory(data.resolve("inventories")));
  }

  @Test
  void blacklistedBlockBreakIsDenied() throws Exception {
    Player player = creative();
    assertDenied(new BlockBreakEvent(new Block(Material.BEDROCK), player), player, "blockBreakDenied");
  }

  @Test
  void blacklistedBlockPlaceIsDenied() throws Exception {
    Player player = creative();
    assertDenied(new BlockPlaceEvent(player, item(Material.TNT)), player, "blockPlaceDenied");
  }

  /**
   * A namespaced, upper-case command is still caught, while give as an argument or without the
   * leading slash passes.
   */
  @Test
  void blacklistedCommandIsDeniedWhateverItsCase() throws Exception {
    Player player = creative();
    assertDenied(new PlayerCommandPreprocessEvent(player, "/minecraft:GIVE me tnt"), player, "commandDenied");
    assertFalse(cancelled(new PlayerCommandPreprocessEvent(player, "/help give")));
    assertFalse(cancelled(new PlayerCommandPreprocessEvent(player, "!give")));
  }

  @Test
  void deathKeepsInventoryAndLevel() throws Exception {
    PlayerDeathEvent event = new PlayerDeathEvent(creative());
    // Added before firing so that an empty list afterwards shows a handler cleared the drops.
    event.getDrops().add(item(Material.BREAD));
    server.getPluginManager().callEvent(event);
    assertTrue(event.getKeepInventory());
    assertTrue(event.getKeepLevel());
    assertEquals(List.of(), event.getDrops());
  }

  @Test
  void entityUseSendsOneMessageForTheFirstRuleHit() throws Exception {
    Player player = creative();
    // The held flint and steel stays in place for every event, yet each must yield exactly the one
    // message of its target's rule; a player target falls to the general interact message.
    player.getInventory().setItem(0, item(Material.FLINT_AND_STEEL));
    assertDenied(new PlayerInteractEntityEvent(player, new Entity(EntityType.ITEM_FRAME)), player, "framesDenied");
    assertDenied(new PlayerInteractEntityEvent(player, new Minecart()), player, "minecartsDenied");
    assertDenied(new PlayerInteractEntityEvent(player, new Creature()), player, "animalsUseDenied");
    assertDenied(new PlayerInteractEntityEvent(player, new Player(server)), player, "interactDenied");
  }

  @Test
  void eachModeKeepsItsOwnInventory() throws Exception {
    load(null);
    Player player = new Player(server);
    PlayerInventory inventory = player.getInventory();
    inventory.setItem(5, item(Material.BREAD));
    inventory.setArmorContents(new ItemStack[] {null, null, null, item(Material.DIAMOND_HELMET)});
    inventory.setHeldItemSlot(5);
    player.setVehicle(new Minecart());
    Path saved = plugins.resolve("SpeedMode/inventories/" + player.getUniqueId() + "-SURVIVAL.bin");

    // Survival state is stored: slot 5, the helmet in armor index 3 and held slot 5 are emptied or
    // reset to 0, the file exists and the player leaves the minecart.
    player.setGameMode(GameMode.CREATIVE);
    assertNull(inventory.getItem(5));
    assertNull(inventory.getArmorContents()[3]);
    assertEquals(0, inventory.getHeldItemSlot());
    assertTrue(Files.isRegularFile(saved));
    assertFalse(player.isInsideVehicle());
    assertSent(player, "switchToCreative");

    inventory.setItem(0, item(Material.TNT));
    // The TNT given in creative is dropped, survival's items, armor and held slot 5 come back, and
    // the save is deleted once used.
    player.setGameMode(GameMode.SURVIVAL);
    assertNull(inventory.getItem(0));
    assertEquals(Material.BREAD, inventory.getItem(5).getType());
    assertEquals(Material.DIAMOND_HELMET, inventory.getArmorContents()[3].getType());
    assertEquals(5, inventory.getHeldItemSlot());
    assertFalse(Files.exists(saved));
    assertSent(player, "switchToSurvival");
  }

  @Test
  void blockAndItemUseIsDenied() throws Exception {
    Player player = creative();
    // Denied for the chest alone with an empty hand, and for the lava bucket alone on air, while
    // bread on stone passes.
    assertDenied(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, null, new Block(Material.CHEST)), player, "interactDenied");
    assertDenied(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, item(Material.LAVA_BUCKET), null), player, "interactDenied");
    assertFalse(cancelled(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, item(Material.BREAD), new Block(Material.STONE))));
  }

  @Test
  void pickupIsCancelledSilently() throws Exception {
    Player player = creative();
    assertTrue(cancelled(new PlayerPickupItemEvent(player)));
    assertEquals(List.of(), player.getMessages());
  }

  @Test
  void throwIsDenied() throws Exception {
    Player player = creative();
    assertDenied(new PlayerDropItemEvent(player), player, "itemThrowDenied");
  }

  @Test
  void creativePlayerCannotHurtPlayersDirectlyOrByProjectile() throws Exception {
    Player player = creative();
    assertDenied(new EntityDamageByEntityEvent(player, new Player(server)), player, "playerDamageDenied");
    // A projectile is charged to its shooter, so an arrow from the creative player counts the same
    // as a direct hit.
    assertDenied(new EntityDamageByEntityEvent(new Projectile(player), new Player(server)), player, "playerDamageDenied");
  }

  @Test
  void survivalPlayersAndBypassHoldersAreLetThrough() throws Exception {
    // One permission lifts the break blacklist, the other keeps the inventory across the switch:
    // TNT stays in slot 0 and no message is sent, not even the switch notice.
    Player bypass = creative("speedmode.allow.bypassBlockBreakBlacklist", "speedmode.allow.switchInventories");
    assertFalse(cancelled(new BlockBreakEvent(new Block(Material.BEDROCK), bypass)));
    assertFalse(cancelled(new BlockBreakEvent(new Block(Material.BEDROCK), new Player(server))));
    bypass.getInventory().setItem(0, item(Material.TNT));
    bypass.setGameMode(GameMode.SURVIVAL);
    assertEquals(Material.TNT, bypass.getInventory().getItem(0).getType());
    assertEquals(List.of(), bypass.getMessages());
  }

  @Test
  void configInDataFolderIsKeptAndReadSkippingUnknownNames() throws Exception {
    // An unknown name must be skipped without failing, and STONE then replaces the default list,
    // so bedrock is allowed.
    String config = "switchInventories: false\nblockBreakBlacklist: [NO_SUCH_BLOCK, STONE]\n";
    load(config);
    Player player = creative();
    player.getInventory().setItem(0, item(Material.TNT));
    assertEquals(config, Files.readString(plugins.resolve("SpeedMode/config.yml")));
    assertTrue(cancelled(new BlockBreakEvent(new Block(Material.STONE), player)));
    assertFalse(cancelled(new BlockBreakEvent(new Block(Material.BEDROCK), player)));
    // No messages section: nothing is sent, and with switchInventories off the items stay.
    assertEquals(List.of(), player.getMessages());
    player.setGameMode(GameMode.SURVIVAL);
    assertEquals(Material.TNT, player.getInventory().getItem(0).getType());
  }

  @Test
  void savedInventoryOfAnotherSizeIsNotRestored() throws Exception {
    load(null);
    Player player = new Player(server);
    Path file = plugins.resolve("SpeedMode/inventories/" + player.getUniqueId() + "-CREATIVE.bin");
    // A whole save in pushInventory's layout, but for one slot.
    try (BukkitObjectOutputStream output = new BukkitObjectOutputStream(Files.newOutputStream(file))) {
      // The slot count comes first; 1 does not match this inventory's size, and that mismatch is
      // what keeps the save from being applied.
      output.writeInt(1);
      output.writeObject(item(Material.TNT));
      for (int i = 0; i < 4; i++) {
        output.writeObject(null);
      }
      output.writeInt(0);
    }
    player.setGameMode(GameMode.CREATIVE);
    // Nothing is restored, and the file is left in place rather than deleted as a used save is.
    assertNull(player.getInventory().getItem(0));
    assertTrue(Files.exists(file));
  }

  /**
   * Left clicks are not checked even with lava on a chest, and damage is checked only when a
   * player, directly or as shooter, hurts a player; the other three cases pass silently.
   */
  @Test
  void leftClicksAndNonPlayerDamageAreNotChecked() throws Exception {
    Player player = creative();
    assertFalse(cancelled(new PlayerInteractEvent(player, Action.LEFT_CLICK_BLOCK, item(Material.LAVA_BUCKET), new Block(Material.CHEST))));
    assertFalse(cancelled(new EntityDamageByEntityEvent(new Creature(), new Player(server))));
    assertFalse(cancelled(new EntityDamageByEntityEvent(new Projectile(null), new Player(server))));
    assertFalse(cancelled(new EntityDamageByEntityEvent(player, new Creature())));
    assertEquals(List.of(), player.getMessages());
  }
}
