// Stand-in for the Paper server API, not the real one: only what SeasonFlow and the stand-in console call.
package org.bukkit.command;

/** Both runs and completes a command. */
public interface TabExecutor extends CommandExecutor, TabCompleter {
}
