// Stand-in for the Paper server API, not the real one: only what SeasonFlow and the stand-in console call.
package org.bukkit.command;

/** A command that senders can run. */
public abstract class Command {
}
