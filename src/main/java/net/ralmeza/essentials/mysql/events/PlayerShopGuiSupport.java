package net.ralmeza.essentials.mysql.events;

import java.util.UUID;

import net.brcdev.playershopgui.event.PurchaseItemLotEvent;
import net.ralmeza.essentials.mysql.EMS;
import net.ralmeza.essentials.mysql.storage.MysqlSetup;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Credits offline sellers in the MySQL store after a PlayerShopGUI purchase. Online sellers are
 * skipped here.
 */
public class PlayerShopGuiSupport implements Listener {

    private EMS pl;

    public PlayerShopGuiSupport(EMS pl) {
        this.pl = pl;
    }

    @EventHandler
    public void onShopTransaction(final PurchaseItemLotEvent event) {

        //Ignore if there is no seller
        if(event.getSeller() == null) { return; }

        //Ignore if the player is online
        if(event.getSeller().isOnline()) { return; }

        //Add the money to the offline player asynchronously
        addOfflineMoney(event.getSeller().getUniqueId(), event.getSeller().getName(), event.getShopItem().getPrice(event.getQuantity()));
    }

    /**
     * Runs the account lookup and balance write off the main thread. The UUID, name and amount are
     * captured as finals so the task can use them later.
     */
    private void addOfflineMoney(final UUID playerUUID, final String playerName, final double money) {
        Bukkit.getScheduler().runTaskAsynchronously(pl, new Runnable() {
            @Override
            public void run() {
                // With no stored account for the seller, nothing is written.
                if (pl.getStorageHandler().hasAccount(pl.getMysqlSetup().getConnection(MysqlSetup.DatabaseConnections.GetData), playerUUID)) {
                    // Tasks that change the same row take turns, so none of them writes over another's
                    // change between the read and the write.
                    synchronized (pl.getStorageHandler()) {
                        double oldBalance = pl.getStorageHandler().getOfflineMoney(playerUUID);
                        if (pl.getStorageHandler().hasAccount(pl.getMysqlSetup().getConnection(MysqlSetup.DatabaseConnections.GetData), playerUUID)) {
                            pl.getStorageHandler().setOfflineMoney(playerUUID, (oldBalance + money));
                        }
                    }
                }
            }
        });
    }
}
