// Stand-in for the Paper server API, not the real one: only what SeasonFlow and the stand-in console call.
package org.bukkit.inventory;

/** A crafting recipe. */
public interface Recipe {

    ItemStack getResult();
}
