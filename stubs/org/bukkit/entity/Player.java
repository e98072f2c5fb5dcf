// Stand-in for the Paper server API, not the real one: only what SeasonFlow and the stand-in console call.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

/** An online player; titles arrive through the Audience methods. */
public interface Player extends CommandSender {
}
