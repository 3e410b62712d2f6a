/*
 * Listens for the older AuctionHouse purchase event and credits the price to the seller through a
 * private ShopChestSupport. Cancelled events, a missing seller and an online seller change
 * nothing.
 */
package net.ralmeza.essentials.mysql.events;

import net.cfilatov.auctionhouse.events.AuctionPurchaseEvent;
import net.ralmeza.essentials.mysql.EMS;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Same flow as AuctionHouseSupport, on the sale event of the older AuctionHouse plugin.
 */
public class AuctionHouseSupportOld implements Listener {

    private ShopChestSupport offlineMoney;

    public AuctionHouseSupportOld(EMS pl) {
        this.offlineMoney = new ShopChestSupport(pl);
    }

    @EventHandler
    public void onAuctionPurchase(final AuctionPurchaseEvent event) {
        if (event.isCancelled()) { return; }

        final OfflinePlayer seller = event.getSeller();

        //Ignore if there is no seller or the seller is online
        if (seller == null || seller.isOnline()) { return; }

        // The event's price is the amount added, keyed by the seller's UUID.
        offlineMoney.addMoney(seller.getUniqueId(), event.getPrice());
    }
}
