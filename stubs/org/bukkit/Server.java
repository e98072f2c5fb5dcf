// Stand-in for the Paper server API, not the real one: only what SeasonFlow and the stand-in console call.
package org.bukkit;

import java.util.Collection;

import net.kyori.adventure.text.Component;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server, as a plug-in sees it. */
public interface Server {

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    PluginCommand getPluginCommand(String name);

    World getWorld(String name);

    Collection<? extends Player> getOnlinePlayers();

    /** Sends the message to every player and the console; returns how many players got it. */
    int broadcast(Component message);
}
