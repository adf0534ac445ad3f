/*
 * Bukkit event that carries the flagged player, the Check that flagged them, a violation level and
 * a details text. Every field except the cancelled flag is final and set in the constructor.
 * Listeners receive it through the one static HandlerList that both handler getters return.
 */
package dalretia.spigot.boneanticheat.api;

import dalretia.spigot.boneanticheat.Check.Check;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired by Check.addVl for every violation; cancelling it stops the alert, upload, punishment and
 * setback.
 */
public class FlagEvent extends Event implements Cancellable {
    /**
     * Bukkit needs getHandlers and the static getHandlerList to return the same list, because
     * listener registration looks up the static method.
     */
    private static final HandlerList handlers = new HandlerList();

    private final Player player;
    private final Check check;
    private final int vl;
    private final String details;
    /**
     * Starts false; any listener may set it while the event is being called, and later listeners
     * see the change.
     */
    private boolean cancelled = false;

    public FlagEvent(Player player, Check check, int vl, String details) {
        this.player = player;
        this.check = check;
        this.vl = vl;
        this.details = details;
    }

    public Player getPlayer() { return player; }
    public Check getCheck() { return check; }
    public int getVl() { return vl; }
    public String getDetails() { return details; }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
