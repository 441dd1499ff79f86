// Stand-in for the Bukkit API.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class Configuration {
  private final Map<?, ?> root;

  public Configuration(Map<?, ?> root) {
    this.root = root == null ? Map.of() : root;
  }

  public boolean getBoolean(String path) {
    return Boolean.TRUE.equals(get(path));
  }

  public List<String> getStringList(String path) {
    Object value = get(path);
    // Every element becomes its String.valueOf text, null too; Bukkit keeps only strings and
    // primitive wrappers.
    return value instanceof List ? ((List<?>) value).stream().map(String::valueOf).collect(Collectors.toList()) : List.of();
  }

  // Follows dotted paths such as "messages.commandDenied" through nested sections.
  private Object get(String path) {
    Object value = root;
    for (String key : path.split("\\.")) {
      value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
    }
    return value;
  }
}
