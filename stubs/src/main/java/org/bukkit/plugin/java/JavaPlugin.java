// Stand-in for the Bukkit API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.Configuration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
  private Server server = null;
  private File dataFolder = null;
  private Map<?, ?> description = null;
  private Configuration config = null;

  // The server's part: reads plugin.yml from the classpath, creates its main class and enables it.
  public static JavaPlugin load(Server server, File pluginsFolder) throws Exception {
    Map<?, ?> description;
    try (InputStream in = resource("plugin.yml")) {
      description = new Yaml().load(in);
    }
    JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
    plugin.server = server;
    plugin.description = description;
    plugin.dataFolder = new File(pluginsFolder, (String) description.get("name"));
    plugin.onEnable();
    return plugin;
  }

  public void onEnable() {
  }

  public Server getServer() {
    return server;
  }

  public File getDataFolder() {
    return dataFolder;
  }

  public void saveDefaultConfig() {
    File file = new File(dataFolder, "config.yml");
    if (file.exists()) {
      return;
    }
    try (InputStream in = resource("config.yml")) {
      Files.createDirectories(dataFolder.toPath());
      Files.copy(in, file.toPath());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public Configuration getConfig() {
    // Unlike Bukkit, no defaults come from the bundled config.yml, so a key the file lacks reads
    // as absent, and a missing file throws instead of giving an empty config.
    if (config == null) {
      try (Reader in = Files.newBufferedReader(new File(dataFolder, "config.yml").toPath())) {
        config = new Configuration(new Yaml().load(in));
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return config;
  }

  // Only commands that plugin.yml declares exist, with the aliases it gives them.
  public Command getCommand(String name) {
    Map<?, ?> commands = (Map<?, ?>) description.get("commands");
    if (commands == null || !commands.containsKey(name)) {
      return null;
    }
    return new Command(new Configuration(commands).getStringList(name + ".aliases"));
  }

  private static InputStream resource(String name) {
    return JavaPlugin.class.getClassLoader().getResourceAsStream(name);
  }
}
