// Stand-in for the Paper server API, not the real one: only what SeasonFlow and the stand-in console call.
package org.bukkit.block;

import org.bukkit.Material;

/** A block in a world. */
public interface Block {

    Material getType();
}
