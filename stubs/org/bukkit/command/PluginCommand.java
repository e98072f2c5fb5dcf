// Stand-in for the Paper server API, not the real one: only what SeasonFlow and the stand-in console call.
package org.bukkit.command;

/** A command that a plug-in declares in its plugin.yml. */
public final class PluginCommand extends Command {

    /**
     * This starts as null, where Bukkit starts with the owning plug-in.
     */
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public TabCompleter getTabCompleter() {
        return tabCompleter;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }
}
