package ru.vallera.pos.datasource.jdbc.sql;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.persistence.GenerationType;

import ru.vallera.pos.datasource.jdbc.model.EntityDescriptor;
import ru.vallera.pos.datasource.jdbc.model.FieldDescriptor;

/**
 * SQL of one entity table. Generated statements name their parameters after the columns
 * (":column"). A mapped subclass is read joined with its parent table on the key.
 */
public class EntitySQLHandler {
	public enum SQL_TYPE {
		SELECT, DELETE
	}

	private final Map<String, String> customSql = new ConcurrentHashMap<>();
	private final String table;
	private final String select;
	private final String insert;
	private final String update;
	private final String byId;

	EntitySQLHandler(EntityDescriptor ed) {
		table = ed.getTableName();
		List<FieldDescriptor> ids = ed.getID().getFields();
		byId = " WHERE " + ids.stream().map(f -> f.getColumn() + " = :" + f.getColumn()).collect(Collectors.joining(" AND "));
		select = ed.getSuperClass() == null ? "SELECT * FROM " + table
				: "SELECT * FROM " + ed.getSuperClass().getTableName() + " JOIN " + table + " USING ("
				+ ids.stream().map(FieldDescriptor::getColumn).collect(Collectors.joining(", ")) + ")";
		List<FieldDescriptor> inserted = ed.getTableFields().stream()
				.filter(f -> !f.isID() || ed.getSuperClass() != null || !isGeneratedByDatabase(f))
				.collect(Collectors.toList());
		insert = "INSERT INTO " + table + " (" + inserted.stream().map(FieldDescriptor::getColumn).collect(Collectors.joining(", "))
				+ ") VALUES (" + inserted.stream().map(f -> f.isID() && ed.getSuperClass() == null && f.getSequenceName() != null
				? "nextval('" + f.getSequenceName() + "')" : ":" + f.getColumn()).collect(Collectors.joining(", ")) + ")";
		update = "UPDATE " + table + " SET " + ed.getTableFields().stream().filter(f -> !f.isID())
				.map(f -> f.getColumn() + " = :" + f.getColumn()).collect(Collectors.joining(", ")) + byId;
	}

	/**
	 * AUTO and IDENTITY keys are filled by the column default (serial), so they are left out of the insert.
	 */
	private static boolean isGeneratedByDatabase(FieldDescriptor f) {
		return f.getGenerationType() == GenerationType.AUTO || f.getGenerationType() == GenerationType.IDENTITY;
	}

	public String getCustomSQLByCondition(SQL_TYPE type, String condition) {
		return customSql.computeIfAbsent(type + condition, k -> makeCustomSQLByCondition(type, condition));
	}

	/**
	 * The condition is appended as it is: "WHERE ...", "ORDER BY ..." or empty.
	 */
	public String makeCustomSQLByCondition(SQL_TYPE type, String condition) {
		return (type == SQL_TYPE.SELECT ? select : "DELETE FROM " + table) + (condition.isEmpty() ? "" : " " + condition);
	}

	public String getInsertSQL() {
		return insert;
	}

	public String getUpdateById() {
		return update;
	}

	public String getDeleteById() {
		return "DELETE FROM " + table + byId;
	}

	public String getSelectById() {
		return select + byId;
	}
}
