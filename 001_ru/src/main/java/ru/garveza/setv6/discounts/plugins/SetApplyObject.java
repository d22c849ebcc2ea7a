/*
 * Set apply object that adds no fields or logic; both constructors pass their arguments unchanged
 * to DefaultSetApplyObject.
 */
package ru.garveza.setv6.discounts.plugins;

import java.util.List;

public class SetApplyObject extends DefaultSetApplyObject {

    private static final long serialVersionUID = 3562854578530130460L;

    public SetApplyObject() {
        super();
    }

    public SetApplyObject(String name, Long maxCount, Long setCost, ValueType valueType, List<Row> rows) {
        super(name, maxCount, setCost, valueType, rows);
    }
}
