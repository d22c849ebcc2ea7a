package ru.vallera.pos.catalog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Loads a product of a type that keeps its own data apart from cg_product.
 */
public abstract class ProductEntityDeserializer {

	/**
	 * Query with one parameter, the item code.
	 */
	public abstract String getQueryProductByItem();

	public abstract ProductEntity processProduct(ResultSet resultSet) throws SQLException;

	public ProductEntity findProduct(Connection connection, String item) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement(getQueryProductByItem())) {
			ps.setString(1, item);
			try (ResultSet rs = ps.executeQuery()) {
				return processProduct(rs);
			}
		}
	}
}
