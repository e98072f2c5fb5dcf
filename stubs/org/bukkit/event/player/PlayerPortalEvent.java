// Stand-in for the Paper server API, not the real one: only what SeasonFlow and the stand-in console call.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A player steps through a portal towards another world. */
public class PlayerPortalEvent extends Event implements Cancellable {

    private final Player player;
    private final Location to;
    private boolean cancelled;

    public PlayerPortalEvent(Player player, Location to) {
        this.player = player;
        this.to = to;
    }

    public Player getPlayer() {
        return player;
    }

    public Location getTo() {
        return to;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
