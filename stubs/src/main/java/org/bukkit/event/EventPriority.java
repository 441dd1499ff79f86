// Stand-in for the Bukkit API.
package org.bukkit.event;

// Handlers are called in this order.
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
