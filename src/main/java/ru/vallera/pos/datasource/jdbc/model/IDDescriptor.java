package ru.vallera.pos.datasource.jdbc.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * The key fields (@Id) of an entity.
 */
public class IDDescriptor {
	private final List<FieldDescriptor> fields;

	IDDescriptor(List<FieldDescriptor> fields) {
		this.fields = fields;
	}

	public List<FieldDescriptor> getFields() {
		return fields;
	}

	public Object[] read(Object entity) {
		return fields.stream().map(f -> f.getValue(entity)).toArray();
	}

	/**
	 * A key given as an array holds the values of a composite key.
	 */
	public Object[] readPK(Object key) {
		return key instanceof Object[] ? (Object[]) key : new Object[]{key};
	}

	public void copy(Object from, Object to) {
		fields.forEach(f -> f.setValue(to, f.getValue(from)));
	}

	public void fill(Object entity, ResultSet rs, String otherColumn) throws SQLException {
		for (FieldDescriptor f : fields) {
			f.fillByResults(entity, rs, otherColumn);
		}
	}
}
