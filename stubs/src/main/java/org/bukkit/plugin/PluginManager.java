// Stand-in for the Bukkit API.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
  private final List<Map.Entry<Method, Listener>> handlers = new ArrayList<>();

  public void registerEvents(Listener listener, JavaPlugin plugin) {
    for (Method method : listener.getClass().getMethods()) {
      if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
        handlers.add(Map.entry(method, listener));
      }
    }
  }

  // The server's part: each handler whose parameter takes the event, LOWEST first, MONITOR last.
  public void callEvent(Event event) {
    for (EventPriority priority : EventPriority.values()) {
      for (Map.Entry<Method, Listener> handler : handlers) {
        Method method = handler.getKey();
        EventHandler annotation = method.getAnnotation(EventHandler.class);
        if (annotation.priority() != priority || !method.getParameterTypes()[0].isInstance(event)
                || (annotation.ignoreCancelled() && event.isCancelled())) {
          continue;
        }
        try {
          method.invoke(handler.getValue(), event);
        } catch (ReflectiveOperationException e) {
          throw new RuntimeException(e);
        }
      }
    }
  }
}
