// Stand-in for the Bukkit API.
package org.bukkit.command;

import java.util.List;

/**
 * Bukkit's Command also holds a name.
 */
public final class Command {
  private final List<String> aliases;

  public Command(List<String> aliases) {
    this.aliases = aliases;
  }

  public List<String> getAliases() {
    return aliases;
  }
}
