/*
 * Keeps two lookup tables of TypeGetterSetter wrappers, one keyed by Java class and one keyed by
 * java.sql.Types code, both filled in the static block. Class lookup climbs the superclass chain
 * and falls back to name-based enum handling or to plain setObject/getObject; SQL-type lookup
 * falls back to the same generic wrapper. Every built-in wrapper writes null as typed SQL NULL and
 * reads SQL NULL back as null.
 */
package ru.vallera.pos.datasource.jdbc;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wrappers that move values between Java types and JDBC, by Java class or by SQL type. DAOs add
 * their own with {@link #addWrapper(Class, TypeGetterSetter)}.
 */
public class JDBCTypes {
	/**
	 * Concurrent because addWrapper can add entries after class initialization while lookups read
	 * the map.
	 */
	private static final Map<Class<?>, TypeGetterSetter> byClass = new ConcurrentHashMap<>();
	/**
	 * Written only during class initialization; addWrapper does not touch it.
	 */
	private static final Map<Integer, TypeGetterSetter> bySQLType = new HashMap<>();

	/**
	 * Fallback for unknown classes and SQL types: null is written as SQL NULL of Types.OTHER.
	 */
	private static final TypeGetterSetter OBJECT = wrapper(Types.OTHER, PreparedStatement::setObject, ResultSet::getObject);
	/**
	 * Stores an enum by its constant name in a VARCHAR column.
	 */
	private static final TypeGetterSetter ENUM = new TypeGetterSetter() {
		@Override
		public void set(PreparedStatement ps, int number, Object object) throws SQLException {
			if (object == null) {
				ps.setNull(number, Types.VARCHAR);
			} else {
				ps.setString(number, ((Enum<?>) object).name());
			}
		}

		@Override
		@SuppressWarnings({"unchecked", "rawtypes"})
		public Object get(ResultSet rs, String column, Class<?> paramType) throws SQLException {
			String name = rs.getString(column);
			// paramType must be the enum class; a stored name with no matching constant makes
			// Enum.valueOf throw IllegalArgumentException.
			return name == null ? null : Enum.valueOf((Class<? extends Enum>) paramType, name);
		}
	};

	static {
		// These setters cast without checks; they are reached only with non-null values, because
		// wrapper() handles null first.
		TypeGetterSetter string = wrapper(Types.VARCHAR, (ps, i, v) -> ps.setString(i, v.toString()), ResultSet::getString);
		TypeGetterSetter integer = wrapper(Types.INTEGER, (ps, i, v) -> ps.setInt(i, ((Number) v).intValue()), ResultSet::getInt);
		TypeGetterSetter bigint = wrapper(Types.BIGINT, (ps, i, v) -> ps.setLong(i, ((Number) v).longValue()), ResultSet::getLong);
		TypeGetterSetter smallint = wrapper(Types.SMALLINT, (ps, i, v) -> ps.setShort(i, ((Number) v).shortValue()), ResultSet::getShort);
		TypeGetterSetter bool = wrapper(Types.BOOLEAN, (ps, i, v) -> ps.setBoolean(i, (Boolean) v), ResultSet::getBoolean);
		TypeGetterSetter dbl = wrapper(Types.DOUBLE, (ps, i, v) -> ps.setDouble(i, ((Number) v).doubleValue()), ResultSet::getDouble);
		TypeGetterSetter real = wrapper(Types.REAL, (ps, i, v) -> ps.setFloat(i, ((Number) v).floatValue()), ResultSet::getFloat);
		TypeGetterSetter numeric = wrapper(Types.NUMERIC, (ps, i, v) -> ps.setBigDecimal(i, (BigDecimal) v), ResultSet::getBigDecimal);
		// Accepts any java.util.Date and copies its milliseconds into a Timestamp.
		TypeGetterSetter timestamp = wrapper(Types.TIMESTAMP, (ps, i, v) -> ps.setTimestamp(i, new Timestamp(((Date) v).getTime())), ResultSet::getTimestamp);
		TypeGetterSetter date = wrapper(Types.DATE, (ps, i, v) -> ps.setDate(i, (java.sql.Date) v), ResultSet::getDate);
		TypeGetterSetter bytes = wrapper(Types.BINARY, (ps, i, v) -> ps.setBytes(i, (byte[]) v), ResultSet::getBytes);

		// Each call maps one SQL type and its boxed and primitive classes to the same wrapper,
		// e.g. int.class and Integer.class both write with setInt.
		put(string, Types.VARCHAR, String.class);
		put(integer, Types.INTEGER, Integer.class, int.class);
		put(bigint, Types.BIGINT, Long.class, long.class);
		put(smallint, Types.SMALLINT, Short.class, short.class);
		put(bool, Types.BOOLEAN, Boolean.class, boolean.class);
		put(dbl, Types.DOUBLE, Double.class, double.class);
		put(real, Types.REAL, Float.class, float.class);
		put(numeric, Types.NUMERIC, BigDecimal.class);
		put(timestamp, Types.TIMESTAMP, Timestamp.class);
		put(date, Types.DATE, java.sql.Date.class);
		put(bytes, Types.BINARY, byte[].class);
		// java.util.Date is mapped by class only, so reading by TIMESTAMP still yields
		// java.sql.Timestamp; this reader converts back to a plain Date and keeps null as null.
		byClass.put(Date.class, wrapper(Types.TIMESTAMP, (ps, i, v) -> ps.setTimestamp(i, new Timestamp(((Date) v).getTime())),
				(rs, c) -> {
					Timestamp ts = rs.getTimestamp(c);
					return ts == null ? null : new Date(ts.getTime());
				}));
		// Aliases so that CHAR, BIT, DECIMAL and FLOAT columns read as String, Boolean, BigDecimal
		// and Double.
		bySQLType.put(Types.CHAR, string);
		bySQLType.put(Types.BIT, bool);
		bySQLType.put(Types.DECIMAL, numeric);
		bySQLType.put(Types.FLOAT, dbl);
		bySQLType.put(Types.BINARY, bytes);
	}

	private JDBCTypes() {
	}

	private static void put(TypeGetterSetter wrapper, int sqlType, Class<?>... classes) {
		bySQLType.put(sqlType, wrapper);
		for (Class<?> c : classes) {
			byClass.put(c, wrapper);
		}
	}

	/**
	 * Replaces any wrapper already mapped for the class, built-ins included; subclasses without
	 * their own entry pick it up through getWrapper.
	 */
	public static void addWrapper(Class<?> clazz, TypeGetterSetter wrapper) {
		byClass.put(clazz, wrapper);
	}

	/**
	 * The wrapper of the class or of its nearest superclass; enums are stored by name; any other
	 * class goes through setObject/getObject.
	 */
	public static TypeGetterSetter getWrapper(Class<?> clazz) {
		// Climbs superclasses only, not interfaces: java.sql.Time has no entry, so it finds the
		// java.util.Date wrapper and is written as a TIMESTAMP.
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			TypeGetterSetter wrapper = byClass.get(c);
			if (wrapper != null) {
				return wrapper;
			}
		}
		// The second test covers enum constants with a body, whose class is an anonymous subclass
		// of the enum.
		return clazz.isEnum() || (clazz.getSuperclass() != null && clazz.getSuperclass().isEnum()) ? ENUM : OBJECT;
	}

	public static TypeGetterSetter getWrapperBySQLType(int sqlType) {
		// Unknown SQL types are read with getObject.
		return bySQLType.getOrDefault(sqlType, OBJECT);
	}

	private interface Setter {
		void set(PreparedStatement ps, int number, Object value) throws SQLException;
	}

	private interface Getter {
		Object get(ResultSet rs, String column) throws SQLException;
	}

	/**
	 * Null is written as SQL NULL of the type, and SQL NULL is read as null.
	 */
	private static TypeGetterSetter wrapper(int sqlType, Setter setter, Getter getter) {
		return new TypeGetterSetter() {
			@Override
			public void set(PreparedStatement ps, int number, Object object) throws SQLException {
				if (object == null) {
					ps.setNull(number, sqlType);
				} else {
					setter.set(ps, number, object);
				}
			}

			@Override
			public Object get(ResultSet rs, String column, Class<?> paramType) throws SQLException {
				Object value = getter.get(rs, column);
				// Needed because getInt, getLong, getBoolean and the like return 0 or false for
				// SQL NULL; wasNull must follow the read, e.g. a NULL INTEGER column gives null,
				// not 0.
				return rs.wasNull() ? null : value;
			}
		};
	}
}
