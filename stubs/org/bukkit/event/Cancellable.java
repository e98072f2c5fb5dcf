// Stand-in for the Paper server API, not the real one: only what SeasonFlow and the stand-in console call.
package org.bukkit.event;

/** An event that a listener can stop. */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
