// Stand-in for the Paper server API, not the real one: only what SeasonFlow and the stand-in console call.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Who runs a command: the console or a player. Messages arrive through the Audience methods. */
public interface CommandSender extends Audience {

    boolean hasPermission(String permission);
}
