// Stand-in for the Paper server API, not the real one: only what SeasonFlow and the stand-in console call.
package org.bukkit.plugin;

/** A loaded plug-in. */
public interface Plugin {
}
