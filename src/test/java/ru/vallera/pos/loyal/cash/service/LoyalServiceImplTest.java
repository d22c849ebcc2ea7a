/*
 * Creates a PostgreSQL database with a random name, starts Hibernate on it and builds
 * LoyalServiceImpl over the real transaction and action DAOs. The catalog is registered in a
 * Spring context together with ApplicationContextProvider, and it maps the items A, B, C to their
 * remote ids. Two actions are saved, then a three-position sale is discounted and confirmed. Its
 * full refund must produce a second, reversing transaction, and a small check must get no
 * discount. After each test the context and connection are closed and the database is dropped.
 */
package ru.vallera.pos.loyal.cash.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;

import ru.vallera.discount.processing.entity.LoyTransactionEntity;
import ru.vallera.discounts.SetRow;
import ru.vallera.loyal.product.LoyalProductEntity;
import ru.vallera.pos.cards.CardsService;
import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.datasource.HibernateFactoryImpl;
import ru.vallera.pos.loyal.cash.persistence.LoyTxDaoImpl;
import ru.vallera.pos.start.loyal.StartDiscountActionVO;
import ru.vallera.viki.dependencies.ApplicationContextProvider;
import ru.cynelin.start.services.commandline.CommandLineService;
import ru.cynelin.start.services.db.DBServiceImpl;
import ru.cynelin.start.services.db.DatabaseSettings;
import ru.cynelin.start.services.db.PostgresService;
import ru.cynelin.start.services.db.init.PostgresDBHandler;

/**
 * The cash's discount engine over PostgreSQL (own database, dropped after): actions imported the way
 * the server sends them, a sale calculated and confirmed, then its full refund. The catalog that
 * gives the goods' remote ids is a mock.
 */
class LoyalServiceImplTest {
	@TempDir
	Path dir;
	private DatabaseSettings settings;
	private DBServiceImpl db;
	private GenericApplicationContext context;

	@AfterEach
	void drop() {
		// Close order matters: the context and Hibernate's handler release their connections, and
		// dropConnections ends any remaining sessions, because PostgreSQL will not drop a database
		// that still has sessions open.
		context.close();
		db.getHandler().close();
		try (PostgresDBHandler postgres = new PostgresDBHandler(settings)) {
			postgres.dropConnections(settings.getDBName());
			postgres.dropDatabaseIfExists(settings.getDBName());
		}
	}

	@Test
	void setAndAmountActionsDiscountASaleAndItsFullRefundReversesTheTransaction() throws Exception {
		Path properties = dir.resolve("database.properties");
		// A unique database name per run, with the UUID's dashes removed so it stays a plain
		// identifier.
		Files.writeString(properties, "db_name=test_loyal_" + UUID.randomUUID().toString().replace("-", ""));
		settings = new DatabaseSettings(properties);
		db = new DBServiceImpl(new PostgresService(settings), new CommandLineService());
		CatalogService catalog = mock(CatalogService.class);
		// Every batch lookup, whatever items it asks for, gets the same three products; the set
		// rows below use the remote ids RA and RB, while the positions carry the items A and B.
		when(catalog.getLoyalProductsBatchByItems(anyList())).thenReturn(Arrays.asList(product("A", "RA"), product("B", "RB"), product("C", "RC")));
		context = new GenericApplicationContext();
		context.registerBean(ApplicationContextProvider.class);
		context.registerBean(CatalogService.class, () -> catalog);
		// The beans are registered first and are created only by refresh.
		context.refresh();
		HibernateFactoryImpl hibernate = new HibernateFactoryImpl(db);
		hibernate.start();
		CashAdvertisingActionDaoImpl actionsDao = new CashAdvertisingActionDaoImpl(hibernate);
		LoyTxDaoImpl txDao = new LoyTxDaoImpl(hibernate);
		LoyalServiceImpl loyal = new LoyalServiceImpl(txDao, actionsDao, new AdvActionsCache(actionsDao), mock(CardsService.class));

		// 10% on the set A + B; 5% on C when the check is 500 rub or more
		StartDiscountActionVO set = action("set");
		// Percentages are in hundredths: 1000 is 10% and 500 is 5%, as the expected discounts
		// below bear out (10% of 10000 is 1000).
		set.setDiscountPercent(1000L);
		set.setSetRows(Arrays.asList(new SetRow("RA", 1000L), new SetRow("RB", 1000L)));
		StartDiscountActionVO amount = action("amount");
		amount.setDiscountPercent(500L);
		amount.setGoods(Collections.singleton("C"));
		// The threshold is 50000 kopecks, 500 rub; the sale's positions add up to 10000 + 20000 +
		// 50000 = 80000, which reaches it.
		amount.setCheckSumBegin(50000L);
		loyal.saveDiscountAction(set);
		loyal.saveDiscountAction(amount);

		PurchaseEntity sale = purchase(position(1, "A", 10000L), position(2, "B", 20000L), position(3, "C", 50000L));
		loyal.doDiscount(sale);
		// The set gives A 10% of 10000 = 1000 and B 10% of 20000 = 2000, and the amount action
		// gives C 5% of 50000 = 2500. Each sum is the price minus its discount, and the total is
		// 1000 + 2000 + 2500 = 5500.
		assertEquals(Arrays.asList(1000L, 2000L, 2500L), sale.getPositions().stream().map(PositionEntity::getSumDiscount).collect(Collectors.toList()));
		assertEquals(Arrays.asList(9000L, 18000L, 47500L), sale.getPositions().stream().map(PositionEntity::getSum).collect(Collectors.toList()));
		assertEquals(5500L, sale.getDiscountValueTotal());
		loyal.confirmDiscount(sale);
		// confirmDiscount must have stored the transaction under the id it put on the purchase,
		// with the same total.
		LoyTransactionEntity saleTx = txDao.getLoyTxById(sale.getLoyalTransactionId());
		assertEquals(5500L, saleTx.getDiscountValueTotal());

		PurchaseEntity refund = purchase(position(1, "A", 10000L), position(2, "B", 20000L), position(3, "C", 50000L));
		// The refund carries the sale's total and a link to the sale. doDiscountForFullRefund must
		// then store a new transaction with operation type false, the same 5500 total and as many
		// discount positions as the sale's transaction has.
		refund.setDiscountValueTotal(5500L);
		refund.setSalePurchase(sale);
		loyal.doDiscountForFullRefund(refund);
		assertNotEquals(sale.getLoyalTransactionId(), refund.getLoyalTransactionId());
		LoyTransactionEntity refundTx = txDao.getLoyTxById(refund.getLoyalTransactionId());
		assertFalse(refundTx.getOperationType());
		assertEquals(5500L, refundTx.getDiscountValueTotal());
		assertEquals(saleTx.getDiscountPositions().size(), refundTx.getDiscountPositions().size());

		// below the amount condition, and no full set: no discount
		PurchaseEntity small = purchase(position(1, "A", 10000L), position(2, "C", 30000L));
		loyal.doDiscount(small);
		assertEquals(0L, small.getDiscountValueTotal());
	}

	/**
	 * An active action whose guid doubles as its name.
	 */
	private static StartDiscountActionVO action(String guid) {
		StartDiscountActionVO action = new StartDiscountActionVO();
		action.setGuid(guid);
		action.setName(guid);
		action.setActive(true);
		return action;
	}

	/**
	 * Ties an item to the remote id that the set rows refer to.
	 */
	private static LoyalProductEntity product(String item, String remoteId) {
		LoyalProductEntity product = new LoyalProductEntity();
		product.setMarkingOfTheGood(item);
		product.setRemoteId(remoteId);
		product.setPrecision(1.0);
		return product;
	}

	/**
	 * One unit: a quantity of 1000 with precision 1.0, at the given start price; the number orders
	 * the position in the check.
	 */
	private static PositionEntity position(long number, String item, long price) {
		PositionEntity position = new PositionEntity().setItem(item).setName(item).setPriceStart(price).setQnty(1000L);
		position.setNumber(number);
		position.setPrecision(1.0);
		return position;
	}

	private static PurchaseEntity purchase(PositionEntity... positions) {
		PurchaseEntity purchase = new PurchaseEntity();
		// The positions go into a modifiable ArrayList rather than the fixed-size list from
		// Arrays.asList.
		purchase.setPositions(new ArrayList<>(Arrays.asList(positions)));
		return purchase;
	}
}
