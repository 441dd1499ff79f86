// Stand-in for the Bukkit API.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
  private final List<Map.Entry<Method, Listener>> handlers = new ArrayList<>();

  // Kept sorted LOWEST first, MONITOR last.
  public void registerEvents(Listener listener, JavaPlugin plugin) {
    // Bukkit also registers non-public handler methods.
    for (Method method : listener.getClass().getMethods()) {
      if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
        handlers.add(Map.entry(method, listener));
      }
    }
    handlers.sort(Comparator.comparing(handler -> handler.getKey().getAnnotation(EventHandler.class).priority()));
  }

  // The server's part: each handler whose parameter takes the event, in priority order.
  public void callEvent(Event event) {
    for (Map.Entry<Method, Listener> handler : handlers) {
      Method method = handler.getKey();
      if (!method.getParameterTypes()[0].isInstance(event)
              || (method.getAnnotation(EventHandler.class).ignoreCancelled() && event.isCancelled())) {
        continue;
      }
      try {
        method.invoke(handler.getValue(), event);
      } catch (ReflectiveOperationException e) {
        // Bukkit logs a handler's exception and calls the rest; here it ends the call.
        throw new RuntimeException(e);
      }
    }
  }
}
