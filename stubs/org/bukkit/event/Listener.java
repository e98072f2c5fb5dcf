// Stand-in for the Paper server API, not the real one: only what SeasonFlow and the stand-in console call.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods receive events. */
public interface Listener {
}
