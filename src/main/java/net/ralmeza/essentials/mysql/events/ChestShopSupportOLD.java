/*
 * Listens for ChestShop transactions and adds or takes the price on the stored balance of an owner
 * who is offline, through a private ShopChestSupport. A missing owner, an online owner or another
 * transaction type changes nothing.
 */
package net.ralmeza.essentials.mysql.events;

import com.Acrobot.ChestShop.Events.TransactionEvent;

import net.ralmeza.essentials.mysql.EMS;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Same flow as ChestShopSupport, through the owner and price accessors of ChestShop releases for
 * servers before 1.13.
 */
public class ChestShopSupportOLD implements Listener {

    private ShopChestSupport offlineMoney;

    public ChestShopSupportOLD(EMS pl) {
        this.offlineMoney = new ShopChestSupport(pl);
    }

    @EventHandler
    public void onTransaction(final TransactionEvent event) {
        // getOwner already returns an OfflinePlayer, so no lookup by UUID is needed as in
        // ChestShopSupport.
        final OfflinePlayer owner = event.getOwner();

        //Ignore if there is no owner or the owner is online
        if (owner == null || owner.isOnline()) {
            return;
        }

        if (event.getTransactionType() == TransactionEvent.TransactionType.BUY) {
            offlineMoney.addMoney(owner.getUniqueId(), event.getPrice());
        } else if (event.getTransactionType() == TransactionEvent.TransactionType.SELL) {
            offlineMoney.takeMoney(owner.getUniqueId(), event.getPrice());
        }
    }
}
