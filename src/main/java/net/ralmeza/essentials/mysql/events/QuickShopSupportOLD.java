/*
 * Applies QuickShop trades to the MySQL-stored balance of an owner who is offline at the time.
 * Uncancelled events reach onShopPurchase, which sends selling-shop trades to addOfflineMoney and
 * buying-shop trades to takeOfflineMoney once the owner is found offline. Each method checks the
 * shop is valid, limited and of the right kind, compares a live balance with price times amount,
 * and queues an asynchronous read-modify-write of the owner's stored balance under the storage
 * handler's lock, scaled by one minus the QuickShopTax rate.
 */
package net.ralmeza.essentials.mysql.events;

import com.earth2me.essentials.Essentials;

import net.ralmeza.essentials.mysql.EMS;
import net.ralmeza.essentials.mysql.storage.MysqlSetup;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.maxgamer.quickshop.Shop.ShopPurchaseEvent;
import org.maxgamer.quickshop.Shop.ShopType;

public class QuickShopSupportOLD implements Listener {

    private EMS ems;

    public QuickShopSupportOLD(EMS ems) {
        this.ems = ems;
    }

    @EventHandler
    public void onShopPurchase(ShopPurchaseEvent event) {
        if (event.isCancelled()) { return; }

        // Bukkit.getPlayer yields null unless the owner is online, which is what the offline tests
        // below rely on.
        final Player shopOwner = Bukkit.getPlayer(event.getShop().getOwner());
        final Player player = event.getPlayer();
        if(event.getShop().getShopType() == ShopType.SELLING) {
            if (shopOwner == null || !shopOwner.isOnline()) {
                // If the buyer cannot afford price times amount from their Essentials money, no
                // credit is queued.
                if (event.getShop().getPrice() * event.getAmount() > ems.getDataHandler().getEssentialsUserData(player).getMoney().doubleValue()) {
                    return;
                }
                addOfflineMoney(event);
            }
        }
        else if(event.getShop().getShopType() == ShopType.BUYING) {
            if (shopOwner == null || !shopOwner.isOnline()) { takeOfflineMoney(event); }
        }
    }

    /**
     * Debits the offline owner of a valid, limited buying shop when the owner's balance covers
     * the total.
     */
    private void takeOfflineMoney(ShopPurchaseEvent event) {
        if(event.getShop().isValid() && !event.getShop().isUnlimited() && event.getShop().isBuying()) {
            final double money = event.getShop().getPrice() * event.getAmount();
            // The owner's live Essentials balance gates the debit; the stored balance read inside
            // the task is what gets changed.
            double oldBalance = ((Essentials) Bukkit.getPluginManager().getPlugin("Essentials")).getUser(event.getShop().getOwner()).getMoney().doubleValue();
            if (oldBalance >= money) {
                Bukkit.getScheduler().runTaskAsynchronously(ems, new Runnable() {
                    @Override
                    public void run() {
                        if (ems.getStorageHandler().hasAccount(ems.getMysqlSetup().getConnection(MysqlSetup.DatabaseConnections.GetData), event.getShop().getOwner())) {
                            // Tasks that change the same row take turns, so none of them writes over another's
                            // change between the read and the write.
                            synchronized (ems.getStorageHandler()) {
                                double oldBalance = ems.getStorageHandler().getOfflineMoney(event.getShop().getOwner());
                                // Owner's share after the QuickShopTax rate; a rate of 0.2 on a
                                // total of 50 gives 40, which is subtracted.
                                final double ownerShare = (1.0 - ems.getConfigHandler().getDouble("Settings.SupportFor.QuickShopTax")) * money;
                                ems.getStorageHandler().setOfflineMoney(event.getShop().getOwner(), (oldBalance - ownerShare));
                            }
                        }
                    }
                });
            }
        }
    }

    private void addOfflineMoney(ShopPurchaseEvent event) {
        if(event.getShop().isValid() && !event.getShop().isUnlimited() && event.getShop().isSelling()) {
            // Total of the trade, for example price 3 times amount 5 is 15.
            final double money = event.getShop().getPrice() * event.getAmount();
            // The balance checked is the trading player's, read through the data handler.
            double oldBalance = ems.getDataHandler().getBalance(event.getPlayer());
            if (oldBalance >= money) {
                Bukkit.getScheduler().runTaskAsynchronously(ems, new Runnable() {
                    @Override
                    public void run() {
                        // Skips owners with no stored account, so their share is not recorded.
                        if (ems.getStorageHandler().hasAccount(ems.getMysqlSetup().getConnection(MysqlSetup.DatabaseConnections.GetData), event.getShop().getOwner())) {
                            synchronized (ems.getStorageHandler()) {
                                double oldBalance = ems.getStorageHandler().getOfflineMoney(event.getShop().getOwner());
                                final double ownerShare = (1.0 - ems.getConfigHandler().getDouble("Settings.SupportFor.QuickShopTax")) * money;
                                // Adds the share to the stored balance; with a tax rate of 0 the
                                // whole total is credited.
                                ems.getStorageHandler().setOfflineMoney(event.getShop().getOwner(), (oldBalance + ownerShare));
                            }
                        }
                    }
                });
            }
        }
    }
}
