package net.ralmeza.essentials.mysql.events;

import de.epiceric.shopchest.event.ShopBuySellEvent;
import de.epiceric.shopchest.shop.Shop;

import java.util.UUID;

import net.ralmeza.essentials.mysql.EMS;
import net.ralmeza.essentials.mysql.storage.MysqlSetup;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Applies ShopChest trades to offline vendors' stored balances. Admin shops are skipped first, so
 * only player-owned shops change stored money.
 */
public class ShopChestSupport implements Listener {

    private EMS pl;

    public ShopChestSupport(EMS pl) {
        this.pl = pl;
    }

    @EventHandler
    public void onShopTransaction(final ShopBuySellEvent event) {
        // A cancelled trade moved no money, so nothing is written.
        if (event.isCancelled()) { return; }

        //Verify that the shop is not an admin shop
        if(event.getShop().getShopType() == Shop.ShopType.ADMIN) { return; }

        //If the transaction is a sell
        if(event.getType() == ShopBuySellEvent.Type.SELL) {
            // On a sell, the vendor pays the player, so the shop's sell price is taken from the
            // vendor's stored balance.
            final OfflinePlayer target = event.getShop().getVendor();

            //Verify player existence
            if (target == null) {
                return;
            }

            //Ignore if the player is online
            if (target.isOnline()) {
                return;
            }

            //Take the money from the offline player asynchronously
            takeMoney(target.getUniqueId(), event.getShop().getSellPrice());
        }

        //If the transaction is a buy
        else if(event.getType() == ShopBuySellEvent.Type.BUY) {
            // On a buy, the vendor is paid, so the shop's buy price is added to the vendor's
            // stored balance.
            final OfflinePlayer target = event.getShop().getVendor();

            //Verify player existence
            if (target == null) {
                return;
            }

            //Ignore if the player is online
            if (target.isOnline()) {
                return;
            }

            //Add the money to the offline player asynchronously
            addMoney(target.getUniqueId(), event.getShop().getBuyPrice());
        }

    }

    /**
     * No lower bound is checked. A stored balance of 5 with 8 taken ends at -3.
     */
    void takeMoney(final UUID playerUUID, final Double amountTaken) {
        Bukkit.getScheduler().runTaskAsynchronously(pl, new Runnable() {
            @Override
            public void run() {
                // With no stored account for the vendor, nothing is written.
                if (pl.getStorageHandler().hasAccount(pl.getMysqlSetup().getConnection(MysqlSetup.DatabaseConnections.GetData), playerUUID)) {
                    // Tasks that change the same row take turns, so none of them writes over another's
                    // change between the read and the write.
                    synchronized (pl.getStorageHandler()) {
                        Double oldBalance = pl.getStorageHandler().getOfflineMoney(playerUUID);
                        pl.getStorageHandler().setOfflineMoney(playerUUID, (oldBalance - amountTaken));
                    }
                }
            }
        });
    }

    /**
     * Adds the amount to the stored balance off the main thread, only for vendors with an account
     * row.
     */
    void addMoney(final UUID playerUUID, final Double amountAdded) {
        Bukkit.getScheduler().runTaskAsynchronously(pl, new Runnable() {
            @Override
            public void run() {
                if (pl.getStorageHandler().hasAccount(pl.getMysqlSetup().getConnection(MysqlSetup.DatabaseConnections.GetData), playerUUID)) {
                    synchronized (pl.getStorageHandler()) {
                        Double oldBalance = pl.getStorageHandler().getOfflineMoney(playerUUID);
                        pl.getStorageHandler().setOfflineMoney(playerUUID, (oldBalance + amountAdded));
                    }
                }
            }
        });
    }
}
