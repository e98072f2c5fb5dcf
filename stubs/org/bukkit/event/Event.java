// Stand-in for the Paper server API, not the real one: only what SeasonFlow and the stand-in console call.
package org.bukkit.event;

/** Something that happened on the server, handed to each listener. */
public abstract class Event {
}
