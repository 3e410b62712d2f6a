/*
 * Listens for AuctionHouse auction ends and passes the sale price to a private ShopChestSupport,
 * which changes stored balances. Cancelled events, a missing seller and a seller who is online are
 * skipped.
 */
package net.ralmeza.essentials.mysql.events;

import ca.tweetzy.auctionhouse.api.events.AuctionEndEvent;

import net.ralmeza.essentials.mysql.EMS;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Credits an offline seller's stored balance when their auction ends in a sale.
 */
public class AuctionHouseSupport implements Listener {

    private ShopChestSupport offlineMoney;

    public AuctionHouseSupport(EMS pl) {
        this.offlineMoney = new ShopChestSupport(pl);
    }

    @EventHandler
    public void onAuctionEnd(final AuctionEndEvent event) {
        if (event.isCancelled()) { return; }

        final OfflinePlayer seller = event.getOriginalOwner();

        //Ignore if there is no seller or the seller is online
        if (seller == null || seller.isOnline()) { return; }

        // The auction item's current price at the end is the amount credited to the seller's UUID.
        offlineMoney.addMoney(seller.getUniqueId(), event.getAuctionItem().getCurrentPrice());
    }
}
