/*
 * Keeps the MySQL-stored balance of a QuickShop owner in step with purchases made while that owner
 * is offline. onShopPurchase sorts each uncancelled event by shop type, sending selling shops to
 * addOfflineMoney and buying shops to takeOfflineMoney. Each re-checks the shop, checks a balance
 * against price times amount, then queues an asynchronous task that, holding the storage handler's
 * lock, reads the stored balance and writes it back changed by the amount less the QuickShopTax
 * rate.
 */
package net.ralmeza.essentials.mysql.events;

import com.earth2me.essentials.Essentials;

import net.ralmeza.essentials.mysql.EMS;
import net.ralmeza.essentials.mysql.storage.MysqlSetup;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.maxgamer.quickshop.Event.ShopPurchaseEvent;
import org.maxgamer.quickshop.Shop.ShopType;

public class QuickShopSupport implements Listener {

    private EMS ems;

    public QuickShopSupport(EMS ems) {
        this.ems = ems;
    }

    @EventHandler
    public void onShopPurchase(ShopPurchaseEvent event) {
        if (event.isCancelled()) { return; }

        // Bukkit.getPlayer gives null for an owner who is not online, so the null test below is
        // what treats the owner as offline.
        final Player shopOwner = Bukkit.getPlayer(event.getShop().getOwner());
        final Player player = event.getPlayer();
        if(event.getShop().getShopType() == ShopType.SELLING) {
            if (shopOwner == null || !shopOwner.isOnline()) {
                // A total above the trading player's Essentials balance stops here with no write;
                // with price 4 and amount 10, a player holding 35 is stopped.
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
     * Debits the offline owner of a valid, limited buying shop. This happens only when the owner's
     * Essentials balance covers price times amount, as the owner pays the trading player.
     */
    private void takeOfflineMoney(ShopPurchaseEvent event) {
        if(event.getShop().isValid() && !event.getShop().isUnlimited() && event.getShop().isBuying()) {
            final double money = event.getShop().getPrice() * event.getAmount();
            // This check uses the owner's live Essentials balance, looked up by UUID; the stored
            // MySQL balance read later in the task is not compared against the total.
            double oldBalance = ((Essentials) Bukkit.getPluginManager().getPlugin("Essentials")).getUser(event.getShop().getOwner()).getMoney().doubleValue();
            if (oldBalance >= money) {
                Bukkit.getScheduler().runTaskAsynchronously(ems, new Runnable() {
                    @Override
                    public void run() {
                        // An owner with no stored account on the GetData connection gets no write.
                        if (ems.getStorageHandler().hasAccount(ems.getMysqlSetup().getConnection(MysqlSetup.DatabaseConnections.GetData), event.getShop().getOwner())) {
                            // Tasks that change the same row take turns, so none of them writes over another's
                            // change between the read and the write.
                            synchronized (ems.getStorageHandler()) {
                                double oldBalance = ems.getStorageHandler().getOfflineMoney(event.getShop().getOwner());
                                // The owner's share is what is left after the configured rate.
                                // With a rate of 0.05 and money 30, it is 28.5.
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
            final double money = event.getShop().getPrice() * event.getAmount();
            // The trading player's balance, not the owner's, must cover the total, repeating the
            // check made in onShopPurchase.
            double oldBalance = ems.getDataHandler().getBalance(event.getPlayer());
            if (oldBalance >= money) {
                Bukkit.getScheduler().runTaskAsynchronously(ems, new Runnable() {
                    @Override
                    public void run() {
                        if (ems.getStorageHandler().hasAccount(ems.getMysqlSetup().getConnection(MysqlSetup.DatabaseConnections.GetData), event.getShop().getOwner())) {
                            synchronized (ems.getStorageHandler()) {
                                double oldBalance = ems.getStorageHandler().getOfflineMoney(event.getShop().getOwner());
                                // The rate is read when the task runs, so a config change applies
                                // to trades still queued.
                                final double ownerShare = (1.0 - ems.getConfigHandler().getDouble("Settings.SupportFor.QuickShopTax")) * money;
                                ems.getStorageHandler().setOfflineMoney(event.getShop().getOwner(), (oldBalance + ownerShare));
                            }
                        }
                    }
                });
            }
        }
    }
}
