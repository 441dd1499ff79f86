/*
 * Fires everything through the plugin's handlers: setGameMode sends a game-mode change event
 * through the shared PluginManager, and the break is a hand-built BlockBreakEvent passed to
 * callEvent. Whatever the plugin does therefore shows up in the inventory, the collected messages
 * and the cancelled flag. print reads these back after each step and then empties the message
 * list, so each printed line holds only that step's messages.
 */
package speedmode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;

// Loads SpeedMode into target/plugins; one player switches modes and breaks a blacklisted block.
public final class Example {
  public static void main(String[] args) throws Exception {
    Server server = new Server();
    // load both creates and enables the plugin, so it must run before the first setGameMode for
    // the plugin to see that change.
    JavaPlugin.load(server, new File("target/plugins"));
    Player player = new Player(server);
    player.getInventory().setItem(0, new ItemStack(Material.DIAMOND_SWORD));
    player.getInventory().setItem(1, new ItemStack(Material.BREAD));
    print(player, "start");

    player.setGameMode(GameMode.CREATIVE);
    print(player, "to creative");

    BlockBreakEvent event = new BlockBreakEvent(new Block(Material.BEDROCK), player);
    server.getPluginManager().callEvent(event);
    System.out.println("break BEDROCK: cancelled " + event.isCancelled());
    print(player, "after the break");

    player.setGameMode(GameMode.SURVIVAL);
    print(player, "back to survival");
  }

  private static void print(Player player, String step) {
    PlayerInventory inventory = player.getInventory();
    List<Material> items = new ArrayList<>();
    for (int i = 0; i < inventory.getSize(); i++) {
      if (inventory.getItem(i) != null) {
        items.add(inventory.getItem(i).getType());
      }
    }
    System.out.println(step + ": " + player.getGameMode() + ", messages " + player.getMessages() + ", items " + items);
    player.getMessages().clear();
  }
}
