/*
 * Resolves the shop owner's UUID from the owner account. If no online player has that UUID, it
 * moves the exact price on the owner's stored balance through ShopChestSupport. Transaction types
 * other than BUY and SELL change nothing.
 */
package net.ralmeza.essentials.mysql.events;

import com.Acrobot.ChestShop.Events.TransactionEvent;

import java.util.UUID;

import net.ralmeza.essentials.mysql.EMS;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Applies ChestShop trades (1.13 and later) to offline owners' stored balances.
 */
public class ChestShopSupport implements Listener {

    private ShopChestSupport offlineMoney;

    public ChestShopSupport(EMS pl) {
        // ShopChestSupport's asynchronous writes to an offline owner's row serve this listener too.
        this.offlineMoney = new ShopChestSupport(pl);
    }

    @EventHandler
    public void onTransaction(final TransactionEvent event) {
        final UUID owner = event.getOwnerAccount().getUuid();

        //Ignore if the owner is online
        final Player player = Bukkit.getPlayer(owner);
        // Bukkit.getPlayer gives null for an owner who is not on this server, which is the case
        // handled below.
        if (player != null && player.isOnline()) {
            return;
        }

        // On a buy the client pays the owner; on a sell the owner pays the client.
        if (event.getTransactionType() == TransactionEvent.TransactionType.BUY) {
            // doubleValue turns the exact price into a double, so 2.50 is credited as 2.5.
            offlineMoney.addMoney(owner, event.getExactPrice().doubleValue());
        } else if (event.getTransactionType() == TransactionEvent.TransactionType.SELL) {
            offlineMoney.takeMoney(owner, event.getExactPrice().doubleValue());
        }
    }
}
