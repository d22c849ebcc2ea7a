package ru.vallera.pos.datasource.jdbc.model;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.SequenceGenerator;

import ru.vallera.pos.datasource.jdbc.JDBCTypes;

/**
 * A mapped field: its column (@Column, @JoinColumn or the field name) and key generation.
 */
public class FieldDescriptor {
	private final Field field;
	private final String column;
	private final boolean id;
	private final GenerationType generationType;
	private final String sequenceName;

	FieldDescriptor(Field field) {
		this.field = field;
		field.setAccessible(true);
		Column c = field.getAnnotation(Column.class);
		JoinColumn jc = field.getAnnotation(JoinColumn.class);
		column = c != null && !c.name().isEmpty() ? c.name() : jc != null && !jc.name().isEmpty() ? jc.name() : field.getName();
		id = field.isAnnotationPresent(Id.class);
		GeneratedValue gv = field.getAnnotation(GeneratedValue.class);
		generationType = gv == null ? null : gv.strategy();
		SequenceGenerator sg = field.getAnnotation(SequenceGenerator.class);
		sequenceName = generationType == GenerationType.SEQUENCE && sg != null ? sg.sequenceName() : null;
	}

	public String getColumn() {
		return column;
	}

	public boolean isID() {
		return id;
	}

	public GenerationType getGenerationType() {
		return generationType;
	}

	public String getSequenceName() {
		return sequenceName;
	}

	public Object getValue(Object entity) {
		try {
			return field.get(entity);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Null is not written into a primitive field, which keeps its default.
	 */
	public void setValue(Object entity, Object value) {
		if (value == null && field.getType().isPrimitive()) {
			return;
		}
		try {
			field.set(entity, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setArgs(Object entity, PreparedStatement ps, String name, List<Integer> positions) throws SQLException {
		setArgs(entity, ps, name, positions, 0);
	}

	/**
	 * Binds the field's value at every position of the parameter, moved by shift (multi-row statements).
	 */
	public void setArgs(Object entity, PreparedStatement ps, String name, List<Integer> positions, int shift) throws SQLException {
		Object value = getValue(entity);
		for (int position : positions) {
			JDBCTypes.getWrapper(field.getType()).set(ps, position + shift, value);
		}
	}

	/**
	 * Reads the field from its column (or from the given column); a field whose column is not in the
	 * result keeps its value.
	 */
	public void fillByResults(Object entity, ResultSet rs, String otherColumn) throws SQLException {
		String name = otherColumn != null ? otherColumn : column;
		try {
			rs.findColumn(name);
		} catch (SQLException e) {
			return;
		}
		setValue(entity, JDBCTypes.getWrapper(field.getType()).get(rs, name, field.getType()));
	}
}
