/*
 * Contract for loading loyalty products, with their groups and sale restrictions, by a list of
 * item codes over a given JDBC connection.
 */
package ru.vallera.pos.catalog.service.loyal;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import ru.vallera.loyal.product.LoyalProductEntity;

/**
 * Реализация поиска лояльного продукта по списку
 * планкод
 *
 */
public interface ProductsFinder {
    List<LoyalProductEntity> getLoyalProductsByItems(Connection connection, List<String> items) throws SQLException;
}
