/*
 * Loads staged groups, plus group codes referenced by staged products, into cg_product_groups,
 * then rebuilds cg_product_groups_tree from scratch. importGroups runs the steps in a fixed order.
 * A placeholder group is named "Группа " plus its code and is its own parent, which marks it as a
 * root.
 */
package ru.vallera.pos.catalog.service.start.savers;

import ru.vallera.pos.catalog.service.start.DataSaver;

/**
 * Этот класс предназначен для сохранения в БД групп товаров и построения дерева групп.
 *
 */
public class GoodsGroupSaver {
    private final DataSaver dataSaver;

    public GoodsGroupSaver(DataSaver dataSaver) {
        this.dataSaver = dataSaver;
    }

    public void importGroups() {
        // Missing parents get placeholders first. A parent that is itself staged is then
        // overwritten by updateExistGroups, so it ends up with its staged name and parent.
        insertAbsentParentGroups();
        updateExistGroups();
        insertNewGroups();
        insertAbsentGroupsForGoods();
        generateGroupTree();
    }

    private void insertAbsentGroupsForGoods() {
        dataSaver.execSQLAndReturn("INSERT INTO cg_product_groups (code, parent_code, name) "
                + "SELECT DISTINCT ON (ip.group_code) ip.group_code, ip.group_code, ('Группа ' || ip.group_code) "
                + "FROM start_import_product ip "
                + "LEFT JOIN cg_product_groups g ON ip.group_code = g.code "
                + "WHERE g.code IS NULL AND ip.group_code IS NOT NULL "
        );
    }

    private void insertNewGroups() {
        dataSaver.execSQLAndReturn("INSERT INTO cg_product_groups (code, parent_code, name) "
                + "SELECT DISTINCT ON (ig.code) ig.code, ig.parent_code, ig.name "
                + "FROM start_import_groups ig "
                + "LEFT JOIN cg_product_groups g ON ig.code = g.code "
                + "WHERE g.code IS NULL "
        );
    }

    private void updateExistGroups() {
        dataSaver.execSQLAndReturn("UPDATE cg_product_groups pg "
                + "SET parent_code = ig.parent_code,"
                + "name = ig.name "
                + "FROM start_import_groups ig "
                + "WHERE pg.code = ig.code");
    }

    private void insertAbsentParentGroups() {
        dataSaver.execSQLAndReturn("INSERT INTO cg_product_groups (code, parent_code, name) "
                + "SELECT DISTINCT ON (ig.parent_code) ig.parent_code, ig.parent_code, ('Группа ' || ig.parent_code) "
                + "FROM start_import_groups ig "
                + "LEFT JOIN cg_product_groups g ON ig.parent_code = g.code "
                + "WHERE g.code IS NULL "
        );
    }

    private void generateGroupTree() {
        dataSaver.execSQL("TRUNCATE cg_product_groups_tree");
        // Groups without a parent become their own parent, which is how roots are marked. Each
        // root then gets a level 0 row.
        dataSaver.execSQLAndReturn("UPDATE cg_product_groups SET parent_code = code WHERE parent_code IS NULL");
        dataSaver.execSQLAndReturn("INSERT INTO cg_product_groups_tree (code, parent_code, level) "
                + "SELECT code, parent_code, 0 "
                + "FROM cg_product_groups "
                + "WHERE code = parent_code"
        );
        rebuild();
        // Adds a self row for each non-root group at its depth, and GROUP BY collapses its several
        // ancestor rows. For example, root R, child C and grandchild G yield (R,R,0), (C,R,1),
        // (G,C,2) and (G,R,2), then (C,C,1) and (G,G,2).
        dataSaver.execSQLAndReturn("INSERT INTO cg_product_groups_tree (code, parent_code, level) "
                + "SELECT g.code, g.code, t.level "
                + "FROM cg_product_groups g "
                + "LEFT JOIN cg_product_groups_tree t ON t.code = g.code "
                + "WHERE g.code <> g.parent_code "
                + "GROUP BY g.code, t.level"
        );
    }
    
    /**
     * Заполняет дерево групп уровень за уровнем, пока на очередном уровне добавляются группы.
     */
    private void rebuild() {
        // The loop ends through the break once a pass adds no group one level deeper.
        for (int iLevel = 0; iLevel >= 0; iLevel++) {
            // Adds each group whose parent sits at level iLevel, at level iLevel + 1. The join to
            // a level 0 row picks the single parent row whose ancestor is a root, so each group is
            // added once.
            int insertedCount = dataSaver.execSQLAndReturn("INSERT INTO cg_product_groups_tree (code, parent_code, level) "
                    + "SELECT g.code, g.parent_code, " + (iLevel + 1)
                    + " FROM cg_product_groups g"
                    + " LEFT JOIN cg_product_groups_tree t ON g.parent_code = t.code"
                    + " LEFT JOIN cg_product_groups_tree t2 ON t.parent_code = t2.code"
                    + " WHERE t2.level = 0 AND EXISTS"
                    + " (SELECT * FROM cg_product_groups_tree vd WHERE g.parent_code = vd.code AND vd.level = " + iLevel + " AND g.code <> g.parent_code)");
            // Copies the parent's other ancestors onto each new row, giving every group one row
            // per proper ancestor, all at its own depth.
            dataSaver.execSQLAndReturn("INSERT INTO cg_product_groups_tree (code, parent_code, level) "
                    + "SELECT t1.code, t2.parent_code, " + (iLevel + 1)
                    + " FROM cg_product_groups_tree t1 LEFT JOIN cg_product_groups_tree t2 ON t2.code = t1.parent_code"
                    + " WHERE t1.level = " + (iLevel + 1) + " AND t2.level = " + iLevel + " AND t2.parent_code <> t1.parent_code");
            if (0 == insertedCount)
                break;
        }

    }
}
