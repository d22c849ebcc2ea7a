/*
 * Splits the quantities of sale positions among the rows of a set so that as many complete sets as
 * possible are formed. The public getSets first subtracts what other sets already used per article
 * and drops positions no row accepts. It then maps each row to the positions it accepts, computes
 * an upper bound on the number of sets from those quantities and caps it by the caller's limit.
 * Rows and positions are sorted so the most constrained come first, and a greedy allocation is
 * tried under reading orders produced by nextOrder, lowering the target by one after each failure.
 * The index maps used by the allocation refer to positions in the sorted lists, so those lists
 * must stay unchanged between building the map and allocating.
 */
package ru.garveza.setv6.discounts.plugins;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.loyal.check.Position;

/**
 * All members are static, so the class is used without an instance.
 */
public abstract class SetMath {

    private static final Logger log = LoggerFactory.getLogger(SetMath.class);

    /**
     * Caps allocation attempts in the four-argument getSets. With the value 1 the outer loop ends
     * after the first row order has been tried against every position order, so later row orders
     * are not reached.
     */
    private static final long MAX_ITERATIONS = 1L;
    /**
     * Up to this many rows the upper bound checks every subset of rows (at most 2^7 - 1 = 127
     * subsets); above it only the whole set and each single row are checked.
     */
    private static final int REASONABLE_AMOUNT_OF_ROWS_LIMIT = 7;
    /**
     * Находит оптимальное разложение позиций на строки набора, чтобы сформировать максимальное число полных наборов с учётом ограничений
     *
     * @param rows             условия наборов
     * @param positions        позиции продажи
     * @param maxSetAmount     ограничение на количество наборов
     * @param usedByAnotherSets количества товаров (по артикулу), уже израсходованные другими наборами
     * @return Map<Row, Map < Position, Long>>
     * где 
     *      <Row> - строка набора 
     *      <Position> - позиция в чеке
     *      <Long> - количество позиции, отнесённое к строке
     * 
     *      Map<Position, Long> - "заявка" на строку 
     *          сколько и каких позиций следует включить в состав заказа для воссоздания набора 
     *              (набор можно восссоздать со всеми строками; если хотя бы одна строка, включая её состав, не влезает в чек, набор не воссоздан)
     * 
     *      Map<Row, Map<...>> - все "заявки" на все строки набора 
     *          сколько и каких позиций следует включить в состав заказа для воссоздания набора в целом 
     *              (набор можно восссоздать со всеми строками; если хотя бы одна строка, включая её состав, не влезает в чек, набор не воссоздан)
     * 
     */
    public static Map<Row, Map<Position, Long>> getSets(Collection<Row> rows,
                                                        List<Position> positions,
                                                        Long maxSetAmount,
                                                        Map<String, Long> usedByAnotherSets) {
        Map<Row, Map<Position, Long>> result = null;
        long stopWatch = System.currentTimeMillis();
        if (log.isTraceEnabled()) log.trace("entering getSets(Collection, Collection, Long). The arguments are: rows [{}], positions [{}], maxSetAmount [{}]", rows, positions, maxSetAmount);
        // A non-positive limit gives null at once; a null limit means no cap.
        if (maxSetAmount != null && maxSetAmount <= 0) {
            log.warn("getSets: the \"maxSetAmount\" is INVALID (non-positive) [{}]", maxSetAmount);
        } else {//:1
            // Quantities here are already reduced by what other sets used, and positions that no
            // row accepts are gone; null means empty input or an invalid row.
            Map<Position, Long> filteredPositions = getPositionsMeetingAtLeastOneCriterion(positions, rows, usedByAnotherSets);//Map<Позиция, Количество>
            if (filteredPositions != null && !filteredPositions.isEmpty()) {//:2
                Map<Row, Map<Position, Long>> rowsToPositions = getRowToPositionsMappings(rows, filteredPositions);//для каждой строки набора - отмапить соответсвующие группам товаров позиции: Строка -> Map<Позиция, Количество>
                long estimatedSetsAmount;
                // If some row accepts no position, not even one set can be formed, so the estimate
                // is zero without computing any bound.
                if (!hasUnmetConditions(rowsToPositions)) {//:3a            пуст ли хотя бы один маппинг: Строка -> Map<Позиция, Количество>
                    Map<Row, Map<Integer, Long>> positionsGoodForRows = new HashMap<>(rowsToPositions.size());//из присутствующих в чеке позиций - соответствующие строкам наборам: Строка -> Map<Индекс позиции и Количество>
                    for (Map.Entry<Row, Map<Position, Long>> rowEntry: rowsToPositions.entrySet()) {//:4
                        // Each row's positions are re-keyed by their index in a list built from
                        // the filtered key set, so that a position shared by several rows is
                        // counted once when their maps are merged in the bound calculation.
                        positionsGoodForRows.put(rowEntry.getKey(), extractCountsFromPositions(rowEntry.getValue(), new ArrayList<Position>(filteredPositions.keySet())));
                    }//:4
                    long interimStopWatch = System.currentTimeMillis();
                    // An upper bound only; the allocation below may still fail and lower it.
                    estimatedSetsAmount = getTheoreticalMaxAmountOfSets(positionsGoodForRows);//ориентировочно определиться с количеством создаваемых наборов
                    if (log.isTraceEnabled()) log.trace("theoretical max amount of sets: {}; it took {} [ms] to estimate that", estimatedSetsAmount, System.currentTimeMillis() - interimStopWatch);
                } else {//:3b            пуст ли хотя бы один маппинг: Строка -> Map<Позиция, Количество>
                    estimatedSetsAmount = 0;
                }//:3
                if (maxSetAmount != null && estimatedSetsAmount > maxSetAmount) {//:5a
                    estimatedSetsAmount = maxSetAmount;
                }//:5
                if (estimatedSetsAmount > 0) {//:6
                    List<Row> sortedRows = new ArrayList<>(rows);
                    List<Position> sortedPositions = new ArrayList(filteredPositions.keySet());
                    RowComparator rowComparator = new RowComparator(rowsToPositions);
                    PositionsComparator posComparator = new PositionsComparator(rowsToPositions);
                    // Rows with the fewest candidate positions and positions fitting the fewest
                    // rows come first, so the greedy pass serves the most constrained rows before
                    // flexible positions are used up.
                    sortedRows.sort(rowComparator);
                    sortedPositions.sort(posComparator);
                    // Keys are indices into sortedRows and sortedPositions and values are
                    // available quantities, so this must be built after sorting.
                    Map<Integer, Map<Integer, Long>> rowsToPositionsIndices = getRowsToPositionsMapping(sortedRows, sortedPositions, filteredPositions);
                    // Tries the estimate, then one set fewer each time; e.g. an estimate of 3 that
                    // fails becomes 2, and if it reaches 0 the result stays null.
                    while (estimatedSetsAmount > 0) {//:7
                        result = getSets(sortedRows, sortedPositions, rowsToPositionsIndices, estimatedSetsAmount);//пытаемся собрать наборы (перебирая порядки чтения строк и позиций, выгоднейшие в порядке сортировки видны первыми)
                        if (result != null) {//:8a
                            break;
                        }//:8a
                        //:8b
                        log.warn("it was estimated that it is possible to form [{}] sets... but algorithm failed", estimatedSetsAmount);
                        estimatedSetsAmount--;
                    }//:7
                }//:6

            }//:2
        }//:1
        if (log.isTraceEnabled()) log.trace("leaving getSets(Collection, Collection, Long). The result is: {}; it took {} [ms]", result, System.currentTimeMillis() - stopWatch);
        return result;
    }

    /**
     * Runs the greedy allocation for a fixed number of sets under different reading orders: every
     * permutation of the positions is tried for the current row order before the row order
     * advances. Both orders start as the identity 0..n-1, which is the sorted order, so the
     * arrangement favoured by the comparators is tried first. Returns the first successful
     * allocation or null.
     */
    private static Map<Row, Map<Position, Long>> getSets(List<Row> sortedRows, List<Position> sortedPositions, Map<Integer, Map<Integer, Long>> rowsToPositionsIndices, long setsCount) {
        Map<Row, Map<Position, Long>> result = null;
        long stopWatch = System.currentTimeMillis();
        if (log.isTraceEnabled()) log.trace("entering getSets(List, List, Map, long)");
        List<Integer> rowsOrder = new ArrayList<>(sortedRows.size());// порядок чтения строк набора
        for (int i = 0; i < sortedRows.size(); i++) rowsOrder.add(i);
        List<Integer> positionsOrder = new ArrayList<>(sortedPositions.size()); // порядок чтения позиций
        for (int i = 0; i < sortedPositions.size(); i++) positionsOrder.add(i);

        long iterations = 0;
        while (rowsOrder != null) {//:1a
            while (positionsOrder != null) {//:2a
                iterations++;
                result = getSets(sortedRows, sortedPositions, rowsToPositionsIndices, setsCount, rowsOrder, positionsOrder);
                if (result != null) break;
                // nextOrder changes the list in place and returns null after the last permutation,
                // which ends this loop.
                positionsOrder = nextOrder(positionsOrder);
            }//:2b
            if (result != null) break;

            // iterations counts allocation attempts over all row orders; with MAX_ITERATIONS at 1
            // this holds after the first inner loop, so only the first row order is used.
            if (iterations >= MAX_ITERATIONS) {
                log.warn("getSets: the set was not detected in [{}] iterations", iterations);
                break;
            }
            rowsOrder = nextOrder(rowsOrder);

        }//:1b
        if (log.isTraceEnabled()) log.trace("the result was {} after {} iterations", result == null ? "NOT FOUND" : "found",  iterations);
        if (log.isTraceEnabled()) log.trace("leaving getSets(List, List, Map, long). The result is {}; it took {} [ms]", result == null ? "NULL" : "not null", System.currentTimeMillis() - stopWatch);
        return result;
    }

    /**
     * Greedy allocation for one pair of reading orders: rows are taken in rowsOrder, and each row
     * draws its required amount from the positions it accepts in positionsOrder until satisfied.
     * Returns the allocation, or null as soon as one row cannot be filled.
     */
    private static Map<Row, Map<Position, Long>> getSets(List<Row> sortedRows,
                                                        List<Position> sortedPositions,
                                                        Map<Integer, Map<Integer, Long>> rowsToPositionsIndices,
                                                        long setsCount,
                                                        List<Integer> rowsOrder,
                                                        List<Integer> positionsOrder) {
        // Merging every row's index map gives one table of remaining quantity per position; a
        // shared position gets the same value from each map, so it is tracked once and what one
        // row takes is no longer available to the next row.
        Map<Integer, Long> posCountsMap = new HashMap<>(sortedPositions.size());
        for (Map<Integer, Long> counts: rowsToPositionsIndices.values()) {
            posCountsMap.putAll(counts);
        }
        Map<Row, Map<Position, Long>> result = new HashMap<>();//:1
        for (Integer rowOrderIndex: rowsOrder) {//:2a
            int rowIndex = rowOrderIndex;
            Row currentRow = sortedRows.get(rowIndex);
            // E.g. a row count of 2 with 3 sets needs 6; with accepted positions holding 4 then 5
            // it takes 4 and 2, leaving 3 on the second position.
            long necessaryCount = currentRow.getCount() * setsCount;
            // Every processed row gets an entry, even an empty one, before its positions are
            // scanned.
            result.put(currentRow, new HashMap<>());
            Set<Integer> positions = rowsToPositionsIndices.get(rowIndex).keySet();
            for (Integer positionOrderIndex: positionsOrder) {//:3a
                int posIndex = positionOrderIndex;
                if (positions.contains(posIndex)) {//:4a
                    long posCount = posCountsMap.get(posIndex);
                    // Positions already used up by earlier rows are skipped rather than recorded
                    // with zero.
                    if (posCount == 0) continue;
                    long amountToSpend = necessaryCount > posCount ? posCount : necessaryCount;
                    result.get(currentRow).put(sortedPositions.get(posIndex), amountToSpend);
                    necessaryCount -= amountToSpend;
                    posCountsMap.put(posIndex, posCount - amountToSpend);
                    if (necessaryCount == 0) break;
                }//:4b
            }//:3b
            // A single unfilled row fails the whole attempt, because a set is only formed when all
            // its rows are covered.
            if (necessaryCount != 0) {
                result = null;
                break;
            }//:5
        }//:2b
        return result;
    }

    /**
     * Расчитывает перестановку (порядок чтения массива) следующую за текущей
     *
     * @param currentOrder - входящая перестановка
     * @return следующая по счёту перестановка ("в обход"); результат такого обхода - все возможные перестановки одного и того же набора элементов
     */
    public static List<Integer> nextOrder(List<Integer> currentOrder) {
        // Rejects null, empty or null-containing lists; a one-element list has no next order and
        // gives null.
        if (currentOrder == null || currentOrder.isEmpty() || currentOrder.contains(null)) throw new IllegalArgumentException("the argument is illegal: either null, or has null elements!");
        int minElementIndex = -1;//перемёщаемый в обороте элемент
        // Finds the rightmost index whose element is smaller than its right neighbour; everything
        // after it is descending. For [0,2,1] this is index 0.
        for (int i = currentOrder.size() - 1; i > 0; i--) {//:1a       поиск минимального перемещаемого в обороте элемента:
            if (currentOrder.get(i - 1) < currentOrder.get(i)) {//:2a
                minElementIndex = i - 1;
                break;
            }//:2b
        }//:1b;
        if (minElementIndex >= 0) {//:3a - если перемещаемый в обороте элемент найден:
            int greaterElementIndex = -1;//элемент на который заменяется минимальный
            // Picks the smallest element to the right that is larger than the pivot; for [0,2,1]
            // that is 1 at index 2.
            for (int i = currentOrder.size() - 1; i > minElementIndex; i--) {//:4a
                if (
                                        (greaterElementIndex == -1 || currentOrder.get(i) < currentOrder.get(greaterElementIndex))
                                            &&
                                        currentOrder.get(i) > currentOrder.get(minElementIndex)
                ) {//:5a
                    greaterElementIndex = i;
                }//:5b
            }//:4b - цикл:
            Integer element = currentOrder.get(minElementIndex);
            currentOrder.set(minElementIndex, currentOrder.get(greaterElementIndex));
            currentOrder.set(greaterElementIndex, element);
            // After the swap ([1,2,0]) the tail is sorted ascending, giving [1,0,2], the next
            // order in lexicographic order; the list passed in is the one modified and returned.
            Collections.sort(currentOrder.subList(minElementIndex + 1, currentOrder.size()));
            return currentOrder;
        } else {//:3b - иначе (не найден)
            // A fully descending list is the last permutation, so null signals the end; starting
            // from 0..n-1 ascending, all n! orders are visited before it.
            return null;
        }//:3
    }

    /**
     * Index form of the row-to-position matching for the sorted lists: for each row index, the
     * indices of the positions it accepts with their available quantity taken from
     * filteredPositions.
     */
    private static Map<Integer, Map<Integer, Long>> getRowsToPositionsMapping(List<Row> sortedRows, List<Position> sortedPositions, Map<Position, Long> filteredPositions) {
        Map<Integer, Map<Integer, Long>> result = new HashMap<>(sortedRows.size());//:1
        for (int rowIndex = 0; rowIndex < sortedRows.size(); rowIndex++) {//:2a
            result.put(rowIndex, new HashMap<>());
            for (int posIndex = 0; posIndex < sortedPositions.size(); posIndex++) {//:3a
                if (sortedRows.get(rowIndex).isValidPosition(sortedPositions.get(posIndex))) {//4a
                    result.get(rowIndex).put(posIndex, filteredPositions.get(sortedPositions.get(posIndex)));
                }//:4b
            }//:3b
        }//:2b
        return result;
    }

    /**
     * Matches each position to its index in the list by equals; a position missing from the list
     * is dropped. The inner search is linear, so the cost grows with the product of both sizes.
     */
    private static Map<Integer, Long> extractCountsFromPositions(Map<Position, Long> positions, List<Position> filteredPositions) {
        Map<Integer, Long> result = new HashMap<>();//:1
        for (Map.Entry<Position, Long> posEntry: positions.entrySet()) {//:2a
            for (int index = 0; index < filteredPositions.size(); index++) {//:3a
                if (posEntry.getKey().equals(filteredPositions.get(index))) {//:4a
                    result.put(index, posEntry.getValue());
                    break;
                }//:4b
            }//:3b
        }//:2b
        return result;
    }

    /**
     * True if some row accepts no position at all.
     */
    private static boolean hasUnmetConditions(Map<Row, Map<Position, Long>> rowsToPositions) {
        for (Map<Position, Long> e: rowsToPositions.values()) {
            if (e.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Orders positions by how many rows accept them, fewest first, and on a tie by cost, higher
     * first; null positions and positions accepted by no row go after the others.
     */
    private static class PositionsComparator implements Comparator<Position> {

        private Map<Position, Collection<Row>> positionsToRowsMapping = new HashMap<>();

        public PositionsComparator(Map<Row, Map<Position, Long>> rowToPositionsMapping) {
            for (Map.Entry<Row, Map<Position, Long>> rowEntry: rowToPositionsMapping.entrySet()) {
                Map<Position, Long> positions = rowEntry.getValue();
                for (Position pos: positions.keySet()) {
                    // A position accepted by several rows is listed under each of them, and the
                    // list size is what compare uses.
                    positionsToRowsMapping.computeIfAbsent(pos, k -> new LinkedList<>()).add(rowEntry.getKey());
                }
            }
        }

        @Override
        public int compare(Position o1, Position o2) {
            if (o1 == null || !positionsToRowsMapping.containsKey(o1)) return 1;
            if (o2 == null || !positionsToRowsMapping.containsKey(o2)) return -1;
            Collection<Row> c1 = positionsToRowsMapping.get(o1);
            Collection<Row> c2 = positionsToRowsMapping.get(o2);
            if (c1.size() < c2.size()) return -1;
            if (c1.size() > c2.size()) return 1;
            //c1.size() == c2.size():
            return Long.compare(o2.getCost(), o1.getCost());
        }
    }

    /**
     * Orders rows by how many positions they accept, fewest first; on a tie, by available quantity
     * divided by the row's required count, lowest first. E.g. a row needing 2 with 4 available
     * (2.0) comes before one needing 1 with 3 available (3.0).
     */
    private static class RowComparator implements Comparator<Row> {

        private Map<Row, Map<Position, Long>> rowToPositionsMapping;

        public RowComparator(Map<Row, Map<Position, Long>> rowToPositionsMapping) {
            this.rowToPositionsMapping = rowToPositionsMapping;
        }

        @Override
        public int compare(Row o1, Row o2) {
            if (o1 == null || !rowToPositionsMapping.containsKey(o1)) return 1;
            if (o2 == null || !rowToPositionsMapping.containsKey(o2)) return -1;
            Map<Position, Long> c1 = rowToPositionsMapping.get(o1);
            Map<Position, Long> c2 = rowToPositionsMapping.get(o2);
            if (c1.size() < c2.size()) return -1;
            if (c1.size() > c2.size()) return 1;
            //c1.size() == c2.size():
            long count1 = 0;
            long count2 = 0;
            for (Long value: c1.values()) count1 += value;
            for (Long value: c2.values()) count2 += value;
            // Available quantity per unit the row needs, i.e. how many sets this row alone could
            // cover if it shared nothing.
            double ratio1 = 1.0 * count1 / o1.getCount();
            double ratio2 = 1.0 * count2 / o2.getCount();
            return Double.compare(ratio1, ratio2);
        }

    }

    /**
     * For each row, the positions it accepts with their available quantities; one position may
     * appear under several rows. A row with no accepted position still gets an empty map, which
     * hasUnmetConditions relies on.
     */
    private static Map<Row, Map<Position, Long>> getRowToPositionsMappings(Collection<Row> rows, Map<Position, Long> positions) {
        Map<Row, Map<Position, Long>> result = new HashMap<>();
        for(Row row: rows) {
            result.put(row, new HashMap<>());
            for (Map.Entry<Position, Long> posEntry: positions.entrySet()) {
                if (row.isValidPosition(posEntry.getKey())) {
                    result.get(row).put(posEntry.getKey(), posEntry.getValue());
                }
            }
        }
        return result;
    }

    /**
     * Two passes: the first reduces each valid position by the quantity other sets already used of
     * its article, the second removes positions that no row accepts. Returns null for empty
     * positions or rows, or when an invalid row is met.
     */
    private static Map<Position, Long> getPositionsMeetingAtLeastOneCriterion(List<Position> positions, Collection<Row> rows, Map<String, Long> usedByAnotherSets) {
        if (
                positions == null
                        || positions.isEmpty()
                        || rows == null
                        || rows.isEmpty()
        ) {
            log.warn("getPositionsMeetingAtLeastOneCriterion: at least one of the arguments is EMPTY!");
            return null;
        }
        // Works on its own map so the caller's usedByAnotherSets is left unchanged while the used
        // amounts are consumed position by position.
        Map<String, Long> alreadySpent = new HashMap<>();
        if (usedByAnotherSets != null) alreadySpent.putAll(usedByAnotherSets);
        Map<Position, Long> result = new HashMap<>();
        for (Position pos : positions) {//:3a
            if (
                    pos == null
                            || pos.getGoods() == null
                            || pos.getGoods().getMarkingOfTheGood() == null
                            || pos.getCount() <= 0
            ) {
                log.warn("getPositionsMeetingAtLeastOneCriterion: ILLEGAl position was detected!");
                continue;
            }
            Long spent = alreadySpent.get(pos.getGoods().getMarkingOfTheGood());
            // E.g. 5 used of an article with positions of 3 and 4: the first is fully covered and
            // skipped, leaving 2 used; the second is kept with 4 - 2 = 2.
            if (spent != null && spent >= pos.getCount()) {
                alreadySpent.put(pos.getGoods().getMarkingOfTheGood(), spent - pos.getCount());
                continue;
            } else {
                result.put(pos, pos.getCount() - (spent == null ? 0 : spent));
                // Once a position absorbs the rest of an article's used amount, the article is
                // cleared, so later positions of it keep their full quantity.
                alreadySpent.remove(pos.getGoods().getMarkingOfTheGood());
            }
        }//:3b
        for (Iterator<Position> it = result.keySet().iterator(); it.hasNext();) {//:14a
            Position pos = it.next();
            boolean rowDetected = false;
            for (Row row : rows) {//:3a
                // An invalid row met during the scan makes this method, and then getSets, return
                // null.
                if (row == null || row.getCount() == null || row.getCount() <= 0) {
                    log.error("ILLEGAL Row was detected in the SET-APPLY-OBJECT plugin!");
                    return null;
                }
                if (row.isValidPosition(pos)) {
                    rowDetected = true;
                    break;
                }
            }//:3b
            if (!rowDetected) {
                // Removing through the iterator is what allows deleting from the key set while
                // looping over it.
                it.remove();
            }
        }//:14b
        return result;
    }

    /**
     * Chooses between the subset check and the cheaper per-row check by the number of rows; both
     * give an upper bound, not a guaranteed count.
     */
    private static long getTheoreticalMaxAmountOfSets(Map<Row, Map<Integer, Long>> positionsGoodForRows) {
        if (positionsGoodForRows.size() <= REASONABLE_AMOUNT_OF_ROWS_LIMIT) {
            return getTheoreticalMaxAmountOfSetsPrecise(positionsGoodForRows);
        }
        log.warn("getTheoreticalMaxAmountOfSets: amount of rows-conditions [{}] is beyond reasonavle bounds [{}]", positionsGoodForRows.size(), REASONABLE_AMOUNT_OF_ROWS_LIMIT);
        return getTheoreticalMaxAmountOfSetsSimple(positionsGoodForRows);
    }

    /**
     * For every non-empty subset of rows, divides the quantity of all positions those rows accept
     * by the sum of their counts and keeps the smallest quotient. E.g. rows A (count 1, accepts
     * position 0 with 3) and B (count 1, accepts positions 0 and 1 with 3 and 1): all rows give
     * 4/2 = 2, {A} gives 3, {B} gives 4, so the bound is 2.
     */
    private static long getTheoreticalMaxAmountOfSetsPrecise(Map<Row, Map<Integer, Long>> positionsGoodForRows) {
        if (positionsGoodForRows == null || positionsGoodForRows.isEmpty()) {
            log.warn("getTheoreticalMaxAmountOfSetsPrecise: the argument is EMPTY!");
            return 0;
        }
        // Numbers the rows 0..n-1 so that bit i of a combination selects row i.
        Map<Integer, Row> rowIndices = new HashMap<>(positionsGoodForRows.size());
        int index = 0;
        for (Row row: positionsGoodForRows.keySet()) {
            rowIndices.put(index, row);
            index++;
        }
        long necessaryCount = getCountSum(positionsGoodForRows.keySet());
        long actualCount = sum(getPositionsGoodForRows(positionsGoodForRows, positionsGoodForRows.keySet()).values());
        // The whole set is checked first; zero here means no set is possible and the subsets are
        // not examined.
        long result = actualCount / necessaryCount;
        if (result <= 0) return result;
        // 2^n - 1 is the mask with every row selected, already handled above, so the loop covers
        // masks 1..2^n - 2.
        int combinationCount = (1 << rowIndices.size()) - 1;
        for (int combination = 1; combination < combinationCount; combination++) {
            Set<Integer> bitMask = getBitMask(combination);
            Set<Row> selectedRows = peekRows(rowIndices, bitMask);
            necessaryCount = getCountSum(selectedRows);
            // The index maps are merged by position index, so a position shared by selected rows
            // adds its quantity once.
            actualCount = sum(getPositionsGoodForRows(positionsGoodForRows, selectedRows).values()); // общие позиции присутствующие в нескольких множествах - не суммировались!
            if (actualCount / necessaryCount < result) {
                result = actualCount / necessaryCount;
            }
            // Zero cannot be lowered further, so the remaining subsets are skipped.
            if (result == 0) return result;
        }
        return result;
    }

    /**
     * Same idea as the precise bound but checks only the whole set and each single row, so it
     * costs one pass per row instead of one per subset.
     */
    private static long getTheoreticalMaxAmountOfSetsSimple(Map<Row, Map<Integer, Long>> positionsGoodForRows) {
        if (positionsGoodForRows == null || positionsGoodForRows.isEmpty()) {
            log.warn("getTheoreticalMaxAmountOfSetsSimple: the argument is EMPTY!");
            return 0;
        }
        long necessaryCount = getCountSum(positionsGoodForRows.keySet());
        long actualCount = sum(getPositionsGoodForRows(positionsGoodForRows, positionsGoodForRows.keySet()).values());
        long result = actualCount / necessaryCount;
        if (result <= 0) return result;
        for (Row row: positionsGoodForRows.keySet()) {
            necessaryCount = row.getCount();
            actualCount = sum(getPositionsGoodForRows(positionsGoodForRows, Collections.singleton(row)).values());
            if (actualCount / necessaryCount < result) {
                result = actualCount / necessaryCount;
            }
            if (result == 0) return result;
        }
        return result;
    }

    private static Set<Row> peekRows(Map<Integer, Row> rowIndices, Set<Integer> selectedIndices) {
        Set<Row> result = new HashSet<>(selectedIndices.size());
        for (Integer index: selectedIndices) {
            result.add(rowIndices.get(index));
        }
        return result;
    }

    /**
     * Returns the positions of the set bits of value; e.g. 5 (binary 101) gives {0, 2}.
     * Non-positive values throw.
     */
    private static Set<Integer> getBitMask(int value) {
        if (value < 1) {
            log.error("getBitMask: the argument is non-positive: {}", value);
            throw new IllegalArgumentException("getBitMask: the argument is non-positiove: " + value);
        }
        Set<Integer> result = new HashSet<>();
        int currentThreshold = 0;
        int power = 0;
        while (currentThreshold < value) {
            currentThreshold = 1 << power;
            // 1 << 31 is negative, so any value above 2^30 throws here instead of looping on.
            if (currentThreshold < 0) {
                log.error("getBitMask: failed to find bit-mask of [{}] : too big?", value);
                throw new IllegalArgumentException(String.format("getBitMask: failed to find bit-mask of [%s] : too big?", value));
            }
            if ((currentThreshold & value) != 0) result.add(power);
            power++;
        }
        return result;
    }

    /**
     * Union of the rows' index-to-quantity maps; a position under several rows keeps a single
     * entry.
     */
    private static Map<Integer, Long> getPositionsGoodForRows(Map<Row, Map<Integer, Long>> positionsGoodForRows, Set<Row> rows) {
        Map<Integer, Long> result = new HashMap<>();
        for (Row row: rows) {
            result.putAll(positionsGoodForRows.get(row));
        }
        return result;
    }

    /**
     * Total count the given rows require for one set; 0 for null or empty input.
     */
    private static long getCountSum(Collection<Row> rows) {
        long result = 0;
        if (rows == null || rows.isEmpty()) return result;
        for (Row r: rows) {
            result += r.getCount();
        }
        return result;
    }

    /**
     * Plain sum of the quantities; an empty collection gives 0.
     */
    public static long sum(Collection<Long> goodAmounts) {
        long result = 0;
        for (Long e: goodAmounts) result += e;
        return result;
    }

    /**
     * Merges rows that equalsSaveForCount reports as equal into one cloned row whose count is the
     * sum of theirs; null rows are skipped and null or empty input gives an empty list.
     */
    private static List<Row> getCollapsedRows(Collection<Row> rows) {
        if (rows == null || rows.isEmpty()) {
            log.error("getCollapsedRows: the argument is EMPTY!");
            return Collections.emptyList();
        }
        List<Row> result = new ArrayList<>(rows.size());//:1
        for (Row row: rows) {//:2a
            if (row == null) {
                log.error("getCollapsedRows: NULL element was detected in the argument!");
                continue;
            }
            boolean collapsed = false;
            for (Row r: result) {//:3a
                if (r.equalsSaveForCount(row)) {//:4a
                    r.setCount(r.getCount() + row.getCount());
                    collapsed = true;
                    break;
                }//:4b
            }//:3b
            if (!collapsed)  {
                result.add(row.clone());
            }//5b
        }//:2b
        return result;
    }

}
