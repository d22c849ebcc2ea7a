/*
 * Builds the Hibernate SessionFactory and the JPA EntityManagerFactory for the listed entity
 * classes over the DataSource that DBService provides. start hands construction to
 * CoreExecutor.runAsync as one task that ends by counting down a one-shot latch. getSessionFactory
 * and getEntityManagerFactory both await that latch before returning their field, so callers wait
 * for that task. The two getters expose one factory, because the SessionFactory is the one held
 * inside the EntityManagerFactoryImpl.
 */
package ru.vallera.pos.datasource;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.persistence.EntityManagerFactory;
import javax.persistence.spi.PersistenceUnitTransactionType;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.ejb.EntityManagerFactoryImpl;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.service.ServiceRegistryBuilder;

import ru.vallera.discount.processing.entity.LoyAdvActionInPurchaseEntity;
import ru.vallera.discount.processing.entity.LoyDiscountCardEntity;
import ru.vallera.discount.processing.entity.LoyDiscountPositionEntity;
import ru.vallera.discount.processing.entity.LoyPurchaseCardEntity;
import ru.vallera.discount.processing.entity.LoyTransactionEntity;
import ru.vallera.discounts.ActionPluginEntity;
import ru.vallera.discounts.ActionPluginPropertyEntity;
import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.pos.check.DocumentEntity;
import ru.vallera.pos.check.IntroductionEntity;
import ru.vallera.pos.check.InventoryEntity;
import ru.vallera.pos.check.LegalEntity;
import ru.vallera.pos.check.ManualAdvertisingActionEntity;
import ru.vallera.pos.check.ManualPositionAdvertisingActionEntity;
import ru.vallera.pos.check.ManualPurchaseAdvertisingActionEntity;
import ru.vallera.pos.check.MeasurePositionEntity;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PositionShoesEntity;
import ru.vallera.pos.check.PositionSpiritsEntity;
import ru.vallera.pos.check.PositionTobaccoEntity;
import ru.vallera.pos.check.PurchaseCardsEntity;
import ru.vallera.pos.check.PurchaseCustomerEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseExciseBottleEntity;
import ru.vallera.pos.check.PurchaseExtDataEntity;
import ru.vallera.pos.check.ReportPaymentTypeEntity;
import ru.vallera.pos.check.ReportShiftEntity;
import ru.vallera.pos.check.SessionEntity;
import ru.vallera.pos.check.ShiftEntity;
import ru.vallera.pos.check.ShiftStatusData;
import ru.vallera.pos.check.UserEntity;
import ru.vallera.pos.check.WithdrawalEntity;
import ru.vallera.pos.payments.BankCardPaymentEntity;
import ru.vallera.pos.payments.BankCardPaymentTransactionEntity;
import ru.vallera.pos.payments.BarterPaymentEntity;
import ru.vallera.pos.payments.CashPaymentEntity;
import ru.vallera.pos.payments.PaymentEntity;
import ru.vallera.pos.payments.PaymentTransactionEntity;
import ru.vallera.pos.payments.PaymentTransactionSlipEntity;
import ru.vallera.pos.payments.PostPaymentEntity;
import ru.vallera.pos.payments.PrePaymentEntity;
import ru.vallera.pos.registration.RegistrationEntity;
import ru.vallera.viki.executors.CoreExecutor;
import ru.cynelin.start.services.db.DBService;

public class HibernateFactoryImpl implements HibernateFactory {
    /**
     * Written by the init task and read by the getters only after await; the countDown and await
     * pairing makes these writes visible to the reading threads without volatile.
     */
    private SessionFactory sessionFactory;
    private EntityManagerFactoryImpl emf;
    private final DBService dbService;
    /**
     * Count of one: the single countDown in start's task opens it for good, and every await after
     * that returns at once.
     */
    private final CountDownLatch lock = new CountDownLatch(1);

    public HibernateFactoryImpl(DBService dbService) {
        this.dbService = dbService;
    }

    /**
     * Builds nothing itself; the latch is counted down in the same task right after initFactory
     * returns, never before it.
     */
    public void start() {
        CoreExecutor.runAsync(() -> {
            initFactory();
            lock.countDown();
        }, getClass());
    }

    private void initFactory() {
        // Only classes added to the Configuration are mapped, so any entity read or saved through
        // these factories must appear in this list, or Hibernate reports it as an unknown entity.
        List<Class<?>> apiMappings = Arrays.asList(
                DocumentEntity.class,
                IntroductionEntity.class,
                InventoryEntity.class,
                PositionEntity.class,
                PositionSpiritsEntity.class,
                PositionTobaccoEntity.class,
                PositionShoesEntity.class,
                PurchaseEntity.class,
                PurchaseCardsEntity.class,
                PurchaseCustomerEntity.class,
                PurchaseExtDataEntity.class,
                PurchaseExciseBottleEntity.class,
                ReportPaymentTypeEntity.class,
                ReportShiftEntity.class,
                ShiftEntity.class,
                WithdrawalEntity.class,
                SessionEntity.class,
                UserEntity.class,
                ShiftStatusData.class,
                LegalEntity.class,
                ManualAdvertisingActionEntity.class,
                ManualPositionAdvertisingActionEntity.class,
                ManualPurchaseAdvertisingActionEntity.class,
                MeasurePositionEntity.class,
                RegistrationEntity.class,
                PaymentEntity.class,
                BankCardPaymentEntity.class,
                CashPaymentEntity.class,
                PostPaymentEntity.class,
                PrePaymentEntity.class,
                BarterPaymentEntity.class,
                BankCardPaymentTransactionEntity.class,
                PaymentTransactionEntity.class,
                PaymentTransactionSlipEntity.class,
                AdvertisingActionEntity.class,
                ActionPluginEntity.class,
                ActionPluginPropertyEntity.class,
                LoyAdvActionInPurchaseEntity.class,
                LoyPurchaseCardEntity.class,
                LoyDiscountCardEntity.class,
                LoyDiscountPositionEntity.class,
                LoyTransactionEntity.class,
                LoyPurchaseCardEntity.class
        );
        // Any Throwable, Errors included, is rethrown from the init task wrapped in a
        // RuntimeException.
        try {
            Configuration config = new Configuration();
            for (Class<?> clazz : apiMappings) {
                config.addAnnotatedClass(clazz);
            }
            // Fixes the SQL dialect to PostgreSQL, so the generated SQL targets that database
            // whatever the DataSource points at.
            config.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQLDialect");
            config.setProperty("hibernate.show_sql", "false");
            config.setProperty("hibernate.format_sql","true");
            config.setProperty("hibernate.transaction.factory_class", "org.hibernate.transaction.JDBCTransactionFactory");
            config.setProperty("hibernate.hbm2ddl.auto", "false");
            // With the thread context, getCurrentSession binds one session to the calling thread
            // and reuses it until that session's transaction ends.
            config.setProperty("hibernate.current_session_context_class", "thread");
            // The query cache and the second-level cache are both off, so no cached entities or
            // query results are shared across sessions.
            config.setProperty("hibernate.cache.use_query_cache", "false");
            config.setProperty("hibernate.cache.use_second_level_cache", "false");
            config.setProperty("hibernate.cglib.use_reflection_optimizer", "false");
            config.setProperty("hibernate.search.autoregister_listeners", "false");
            config.setProperty("hibernate.validator.autoregister_listeners", "false");
            config.setProperty("hibernate.validator.apply_to_ddl", "false");
            // false keeps Hibernate's older identifier generator mappings for @GeneratedValue ids.
            config.setProperty("hibernate.id.new_generator_mappings", "false");
            // Makes Hibernate create LOB values itself instead of asking the JDBC connection to
            // create them.
            config.setProperty("hibernate.jdbc.lob.non_contextual_creation", "true");
            // Turns off Bean Validation integration, together with the two validator listener
            // settings above.
            config.setProperty("javax.persistence.validation.mode", "none");

            // The DataSource setting is applied before the Configuration properties; none of those
            // set hibernate.connection.datasource, so connections come from DBService's
            // DataSource.
            ServiceRegistry serviceRegistry = new ServiceRegistryBuilder()
                    .applySetting("hibernate.connection.datasource", dbService.getHandler().getDataSource())
                    .applySettings(config.getProperties())
                    .buildServiceRegistry();

            // Built from the same Configuration and ServiceRegistry as a resource-local
            // persistence unit named start_PU; the session factory is then taken from it rather
            // than built a second time.
            emf = new EntityManagerFactoryImpl(PersistenceUnitTransactionType.RESOURCE_LOCAL,
                    true, null, config, serviceRegistry, "start_PU");
            sessionFactory = emf.getSessionFactory();
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    @Override
    public SessionFactory getSessionFactory() {
        try {
            // Blocks until start's task counts down the latch; an interrupt during the wait
            // becomes an IllegalStateException, so callers never receive InterruptedException.
            lock.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return sessionFactory;
    }

    @Override
    public EntityManagerFactory getEntityManagerFactory() {
        try {
            // Same wait as in getSessionFactory, so neither getter returns its field before the
            // task has set both fields.
            lock.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return emf;
    }
}
