// Stand-in for the Bukkit API.
package org.bukkit.entity;

public enum EntityType { PLAYER, ITEM_FRAME, MINECART, COW, ARROW }
