/*
 * Checks that shop and auction sales with an offline owner change that owner's offline_money in
 * the table, for each shop plugin's event and for older and newer API forms. Each test starts with
 * every shop support on and a 10% QuickShop tax. The owner has a row but never joins, and the
 * buyer is online with 100. Events are fired on the main thread and the results polled with await.
 */
package net.ralmeza.essentials.mysql;


import java.math.BigDecimal;

import ca.tweetzy.auctionhouse.api.events.AuctionEndEvent;
import ca.tweetzy.auctionhouse.auction.AuctionedItem;
import com.Acrobot.ChestShop.Events.TransactionEvent;
import com.Acrobot.ChestShop.Events.TransactionEvent.TransactionType;
import de.epiceric.shopchest.event.ShopBuySellEvent;
import net.brcdev.playershopgui.event.PurchaseItemLotEvent;
import net.brcdev.playershopgui.shop.ShopItem;
import net.cfilatov.auctionhouse.events.AuctionPurchaseEvent;
import net.ralmeza.essentials.mysql.events.AuctionHouseSupport;
import net.ralmeza.essentials.mysql.events.QuickShopSupport2;
import net.ralmeza.essentials.mysql.events.QuickShopSupportOLD;

import org.junit.jupiter.api.Test;
import org.maxgamer.quickshop.Shop.Shop;
import org.maxgamer.quickshop.Shop.ShopType;

import standin.StandInPlayer;

class ShopSupportTest extends ServerTest {

	StandInPlayer owner;
	StandInPlayer buyer;

	void startWithOfflineOwner() throws Exception {
		start("Settings.SupportFor.QuickShop", true, "Settings.SupportFor.QuickShopTax", 0.1, "Settings.SupportFor.ChestShop", true,
				"Settings.SupportFor.PlayerShopGUI-Support", true, "Settings.SupportFor.AuctionHouse-Support", true,
				"Settings.SupportFor.ShopChest-Support", true);
		row("Owner", "none", 0, 0, "true");
		// The owner is only constructed, never joined, so the plugin treats them as offline.
		owner = new StandInPlayer(server, "Owner");
		buyer = joinInSync("Buyer");
		setBalance("Buyer", 100);
	}

	double offlineMoney() throws Exception {
		return (Double) column("Owner", "offline_money");
	}

	@Test
	void quickShopSalesMoveTheOfflineOwnersMoney() throws Exception {
		startWithOfflineOwner();
		Shop selling = new Shop(owner.getUniqueId(), ShopType.SELLING, 10, false);
		org.maxgamer.quickshop.Event.ShopPurchaseEvent cancelled = new org.maxgamer.quickshop.Event.ShopPurchaseEvent(selling, buyer, 3);
		cancelled.setCancelled(true);
		fire(cancelled);
		// Only the last purchase counts: the cancelled one is skipped, 11 items at 10 cost 110,
		// more than the buyer's 100, and a shop owned by the buyer is skipped; 3 at 10 is 30, less
		// 10% tax, giving 27.
		fire(new org.maxgamer.quickshop.Event.ShopPurchaseEvent(selling, buyer, 11));
		fire(new org.maxgamer.quickshop.Event.ShopPurchaseEvent(new Shop(buyer.getUniqueId(), ShopType.SELLING, 10, false), buyer, 3));
		fire(new org.maxgamer.quickshop.Event.ShopPurchaseEvent(selling, buyer, 3));
		await(() -> offlineMoney() == 27);
		// At a buying shop the owner pays, so only the owner's money counts.
		setBalance("Buyer", 0);
		setBalance("Owner", 10);
		Shop buying = new Shop(owner.getUniqueId(), ShopType.BUYING, 5, false);
		// The owner has 10, so 3 items at 5 (15) are skipped; 2 items make 10, less 10% tax 9,
		// which takes offline_money from 27 to 18.
		fire(new org.maxgamer.quickshop.Event.ShopPurchaseEvent(buying, buyer, 3));
		fire(new org.maxgamer.quickshop.Event.ShopPurchaseEvent(buying, buyer, 2));
		await(() -> offlineMoney() == 18);
		// The owner's row userdata is none, so on join the local 10 is kept and the 18 offline is
		// added: 28.
		joinInSync("Owner");
		await(() -> balance("Owner") == 28);
	}

	@Test
	void quickShopOtherApiForms() throws Exception {
		startWithOfflineOwner();
		// These listeners are registered by hand so that each event form below has one to handle
		// it.
		server.registerEvents(new QuickShopSupport2(ems), ems);
		server.registerEvents(new QuickShopSupportOLD(ems), ems);
		// 1 item at 10 less tax gives 9; the second form at 20 adds 18, for 27.
		fire(new org.maxgamer.quickshop.event.ShopPurchaseEvent(new org.maxgamer.quickshop.shop.Shop(owner.getUniqueId(), org.maxgamer.quickshop.shop.ShopType.SELLING, 10, false), buyer, 1));
		await(() -> offlineMoney() == 9);
		fire(new org.maxgamer.quickshop.Shop.ShopPurchaseEvent(new Shop(owner.getUniqueId(), ShopType.SELLING, 20, false), buyer, 1));
		await(() -> offlineMoney() == 27);
	}

	@Test
	void shopChestBuysCreditAndSellsDebit() throws Exception {
		startWithOfflineOwner();
		de.epiceric.shopchest.shop.Shop shop = new de.epiceric.shopchest.shop.Shop(de.epiceric.shopchest.shop.Shop.ShopType.NORMAL, owner, 12, 4);
		de.epiceric.shopchest.shop.Shop admin = new de.epiceric.shopchest.shop.Shop(de.epiceric.shopchest.shop.Shop.ShopType.ADMIN, owner, 50, 50);
		ShopBuySellEvent cancelled = new ShopBuySellEvent(ShopBuySellEvent.Type.BUY, shop);
		cancelled.setCancelled(true);
		fire(cancelled);
		// Of the buys only the last counts: the cancelled and admin-shop events are skipped, and a
		// buy at the normal shop credits its buy price 12, with no tax.
		fire(new ShopBuySellEvent(ShopBuySellEvent.Type.BUY, admin));
		fire(new ShopBuySellEvent(ShopBuySellEvent.Type.BUY, shop));
		await(() -> offlineMoney() == 12);
		// A sell takes the sell price 4 off: 12 - 4 = 8.
		fire(new ShopBuySellEvent(ShopBuySellEvent.Type.SELL, shop));
		await(() -> offlineMoney() == 8);
	}

	@Test
	void salesAtTheSameTimeAreAllCounted() throws Exception {
		startWithOfflineOwner();
		// All 60 events are called in one main-thread task, so their updates reach the table
		// together; each round adds 1 + 9 (10 less tax) + 2, and only an exact 240 passes, so no
		// update may be lost.
		server.getScheduler().callSync(() -> {
			for (int i = 0; i < 20; i++) {
				server.callEvent(new ShopBuySellEvent(ShopBuySellEvent.Type.BUY, new de.epiceric.shopchest.shop.Shop(de.epiceric.shopchest.shop.Shop.ShopType.NORMAL, owner, 1, 0)));
				server.callEvent(new org.maxgamer.quickshop.Event.ShopPurchaseEvent(new Shop(owner.getUniqueId(), ShopType.SELLING, 10, false), buyer, 1));
				server.callEvent(new PurchaseItemLotEvent(owner, new ShopItem(2), 1));
			}
			return null;
		});
		await(() -> offlineMoney() == 20 * (1 + 9 + 2));
	}

	@Test
	void playerShopGuiPurchaseCreditsTheSeller() throws Exception {
		startWithOfflineOwner();
		// 4 items at 2.5 credit 10.
		fire(new PurchaseItemLotEvent(owner, new ShopItem(2.5), 4));
		await(() -> offlineMoney() == 10);
	}

	@Test
	void chestShopOnNewAndOldServers() throws Exception {
		for (String version : new String[] {"1.16.5", "1.12.2"}) {
			// Each version needs fresh static flags and a new table, and the server is stopped at
			// the end of the loop so the next start gets a new server.
			resetStatics();
			System.setProperty("standin.bukkitVersion", version + "-R0.1-SNAPSHOT");
			sql("DROP TABLE IF EXISTS " + TABLE);
			startWithOfflineOwner();
			// A buy credits 7.5 and a sell takes 2.5 off, leaving 5, under both versions.
			fire(new TransactionEvent(TransactionType.BUY, owner, new BigDecimal("7.5")));
			await(() -> offlineMoney() == 7.5);
			fire(new TransactionEvent(TransactionType.SELL, owner, new BigDecimal("2.5")));
			await(() -> offlineMoney() == 5);
			server.console("stop");
		}
	}

	@Test
	void auctionHouseSalesCreditTheSeller() throws Exception {
		startWithOfflineOwner();
		fire(new AuctionPurchaseEvent(owner, 6));
		await(() -> offlineMoney() == 6);
		// The second auction API form is handled only once its listener is registered; its sale at
		// 4 raises offline_money from 6 to 10.
		server.registerEvents(new AuctionHouseSupport(ems), ems);
		fire(new AuctionEndEvent(owner, new AuctionedItem(4)));
		await(() -> offlineMoney() == 10);
	}
}
