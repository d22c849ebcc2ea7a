/*
 * Holds one line of a discount offer: the product markings, groups and external id it targets, an
 * optional price condition, and the count, value, price or percent it carries. isValidPosition
 * tests a purchase position against those targets, using effective marking and group sets that
 * merge the single item and groupId with the lists. The comparisons build up from
 * equalsSaveForCountAndDiscountValue through equalsSaveForCount to equals, each adding fields, so
 * callers can match rows while ignoring count or discount value.
 */
package ru.garveza.setv6.discounts.plugins;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import ru.vallera.loyal.check.Position;
import ru.vallera.loyal.product.LoyalGroupEntity;
import ru.vallera.loyal.product.LoyalProductEntity;

/**
 * Строка с информацией по условиям и скидкам
 * 
 */
public class Row implements Serializable, Cloneable {

	private static final long serialVersionUID = -8861371386332924235L;

	/** ID строки */
	private long id = 1;

	/** Количество */
	private long count;
	/** Значение */
	private Long value;

	/** Товар (маркировка) */
	private String item;
	/** ИД группы товара (номенклатуры) */
	private String groupId;
	/** Внешний ИД товара, с которым связана строка */
	private String remoteId;

	/** Условие */
	private Condition condition = Condition.ANY;
	/** Цена оффера */
	private Long price;
	/** Процент оффера */
	private Integer percent;
	/** Признак "без скидки" */
	private boolean withoutDiscount;
	/** Описание */
	private String description;

	/** Маркировки */
	private List<String> markings;
	/** Группы */
	private List<String> groups;

	/**
	 * Built on first use and never rebuilt, so markings, groups, item and groupId should be set
	 * before the effective getters are first called; being transient, they are rebuilt on first
	 * use after deserialization.
	 */
	private transient Set<String> effectiveMarkings;
	private transient Set<String> effectiveGroups;

	public Row() {
		super();
	}

	/**
	 * Keeps the given list itself as markings rather than copying it.
	 */
	public Row(long count, Long value, List<String> items) {
		super();
		this.count = count;
		this.value = value;
		setMarkings(items);
	}

	public Row(long count, Long value, String item, boolean withoutDiscount, String groupId) {
		super();
		this.count = count;
		this.value = value;
		this.item = item;
		this.withoutDiscount = withoutDiscount;
		this.groupId = groupId;
	}

	public Row(long count, Long value, String item, boolean withoutDiscount, String groupId, Condition condition, Long price, Integer percent) {
		this(count, value, item, withoutDiscount, groupId);
		this.condition = condition;
		this.price = price;
		this.percent = percent;
	}

	@Override
	public Row clone() {
		// Markings and groups are added into the new row's own lists, so changing the clone's
		// lists leaves this row's lists unchanged.
		Row row = new Row();
		row.setCount(count);
		row.setValue(value);
		row.setItem(item);
		row.setGroupId(groupId);
		row.setWithoutDiscount(withoutDiscount);
		row.setDescription(description);
		row.getMarkings().addAll(getMarkings());
		row.getGroups().addAll(getGroups());
		row.setCondition(condition);
		row.setPrice(price);
		row.setPercent(percent);
		return row;
	}

	/**
	 * Compares item, groupId, condition, price, percent, description, markings and groups, leaving
	 * out count, value and withoutDiscount.
	 */
	boolean equalsSaveForCountAndDiscountValue(Row another) {
		if (another == null) {
			return false;
		}
		if (!StringUtils.equals(this.getItem(), another.getItem())) {
			return false;
		}
		if (!StringUtils.equals(this.getGroupId(), another.getGroupId())) {
			return false;
		}
		if (condition == null ? another.condition != null : !condition.equals(another.condition)) {
			return false;
		}
		if (price == null ? another.price != null : !price.equals(another.price)) {
			return false;
		}
		if (percent == null ? another.percent != null : !percent.equals(another.percent)) {
			return false;
		}
		if (!StringUtils.equals(this.getDescription(), another.getDescription())) {
			return false;
		}
		// Order is ignored but counts matter: [a, b] equals [b, a], [a, a] does not equal [a]; a
		// null list equals an empty one because the getter creates it.
		if (!CollectionUtils.isEqualCollection(this.getMarkings(), another.getMarkings())) {
			return false;
		}
		if (!CollectionUtils.isEqualCollection(this.getGroups(), another.getGroups())) {
			return false;
		}
		return true;
	}

	/**
	 * Adds value and withoutDiscount to the comparison; two null values count as equal.
	 */
	boolean equalsSaveForCount(Row another) {
		if (!equalsSaveForCountAndDiscountValue(another)) {
			return false;
		}

		if ((this.getValue() == null && another.getValue() == null) || (this.getValue() != null && this.getValue().equals(another.getValue()))) {
			if (this.isWithoutDiscount() == another.isWithoutDiscount()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Row)) {
			return false;
		}
		Row another = (Row) object;
		// Count is compared last, so rows differing only in count are equal under
		// equalsSaveForCount but not here.
		if (!equalsSaveForCount(another)) {
			return false;
		}

		// после вариантов обрезаем по количеству
		if (this.getCount() != null && this.getCount().equals(another.getCount())) {
			return true;
		}

		return false;
	}

	@Override
	public int hashCode() {
		int result = 0;
		if (this.item != null) {
			result = item.hashCode();
		}
		if (this.remoteId != null) {
			result = 31 * result + remoteId.hashCode();
		}
		result = (int) (result ^ id);
		return result;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Long getCount() {
		return count;
	}

	public void setCount(Long count) {
		this.count = count;
	}

	public Long getValue() {
		return value;
	}

	public void setValue(Long value) {
		this.value = value;
	}

	public String getItem() {
		return item;
	}

	public void setItem(String item) {
		this.item = item;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public Condition getCondition() {
		return condition;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	public Long getPrice() {
		return price;
	}

	public void setPrice(Long price) {
		this.price = price;
	}

	public Integer getPercent() {
		return percent;
	}

	public void setPercent(Integer percent) {
		this.percent = percent;
	}

	public boolean isWithoutDiscount() {
		return withoutDiscount;
	}

	public void setWithoutDiscount(boolean withoutDiscount) {
		this.withoutDiscount = withoutDiscount;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Creates and stores an empty list on first access, so the result is never null and callers
	 * can add to it.
	 */
	public List<String> getMarkings() {
		if (markings == null) {
			markings = new ArrayList<String>();
		}
		return markings;
	}

	public void setMarkings(List<String> markings) {
		this.markings = markings;
	}

	public List<String> getGroups() {
		if (groups == null) {
			groups = new ArrayList<String>();
		}
		return groups;
	}

	public void setGroups(List<String> groups) {
		this.groups = groups;
	}

	/**
	 * Boxed twin of isWithoutDiscount returning the same flag.
	 */
	public Boolean getWithoutDiscount() {
		return withoutDiscount;
	}

	public String getRemoteId() {
		return remoteId;
	}

	/**
	 * Returns this so the call can be chained after construction.
	 */
	public Row setRemoteId(String remoteId) {
		this.remoteId = remoteId;
		return this;
	}

	/**
	 * Lists only set, non-empty fields: a row with count 2, value 100 and a null condition prints
	 * Row [count: 2; value: 100].
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		String separator = "; ";
		if (!StringUtils.isEmpty(getDescription())) {
			sb.append("description: ").append(getDescription()).append(separator);
		}
		if (getCount() != null) {
			sb.append("count: ").append(getCount()).append(separator);
		}
		if (getValue() != null) {
			sb.append("value: ").append(getValue()).append(separator);
		}
		if (!StringUtils.isEmpty(getItem())) {
			sb.append("item: ").append(getItem()).append(separator);
		}
		if (!StringUtils.isEmpty(getGroupId())) {
			sb.append("group-id: ").append(getGroupId()).append(separator);
		}
		if (!getMarkings().isEmpty()) {
			sb.append("markings: ").append(getMarkings()).append(separator);
		}
		if (!getGroups().isEmpty()) {
			sb.append("groups: ").append(getGroups()).append(separator);
		}
		if (getCondition() != null) {
			sb.append("condition: ").append(getCondition()).append(separator);
		}
		if (getPrice() != null) {
			sb.append("price: ").append(getPrice()).append(separator);
		}
		if (getPercent() != null) {
			sb.append("percent: ").append(getPercent()).append(separator);
		}

		if (sb.length() != 0) {
			// Drops the trailing separator; the guard keeps an empty builder from being given a
			// negative length.
			sb.setLength(sb.length() - separator.length()); // убираем последний разделитель
		}
		sb.insert(0, "Row [").append(']');
		return sb.toString();
	}

	/**
	 * Union of the markings list and a non-empty item; markings [a, b] with item c give {a, b, c}.
	 */
	public Set<String> getEffectiveMarkings() {
		if (effectiveMarkings == null) {
			effectiveMarkings = new HashSet<>(getMarkings());
			if (!StringUtils.isEmpty(getItem())) {
				effectiveMarkings.add(getItem());
			}
		}
		return effectiveMarkings;
	}

	public Set<String> getEffectiveGroups() {
		if (effectiveGroups == null) {
			effectiveGroups = new HashSet<>(getGroups());
			if (!StringUtils.isEmpty(getGroupId())) {
				effectiveGroups.add(getGroupId());
			}
		}
		return effectiveGroups;
	}

	/**
	 * Проверяет, что товар позиции соответствует текущей Row (маркировки, внешний ИД, группы и условие на цену).
	 */
	public boolean isValidPosition(Position position) {
		if (position.getGoods() == null) {
			return false;
		}

		LoyalProductEntity goods = position.getGoods();
		if (!getEffectiveMarkings().isEmpty() && !getEffectiveMarkings().contains(goods.getMarkingOfTheGood())) {
			return false;
		}
		if (getRemoteId() != null && !getRemoteId().equals(goods.getRemoteId())) {
			return false;
		}
		if (!getEffectiveGroups().isEmpty()) {
			// When groups are required, a good with no group, or a group without a code, cannot
			// match.
			if (goods.getGroup() == null || goods.getGroup().getCode() == null) {
				return false;
			}
			// Делаем список групп, в который попадает текущая группа и все родительские группы вплоть до корневой.
			Set<String> groupCodes = new HashSet<>();
			groupCodes.add(goods.getGroup().getCode());
			LoyalGroupEntity group = goods.getGroup().getSuperGroup();
			// The walk stops at a null parent, a parent without a code, or a code already seen, so
			// a looping chain ends. Example: group C under B under A gives {C, B, A}, and a row
			// with groups {A} then matches.
			while (group != null && group.getCode() != null && !groupCodes.contains(group.getCode())) {
				groupCodes.add(group.getCode());
				group = group.getSuperGroup();
			}

			// Оставляем все коды групп, которые указаны в условиях
			groupCodes.retainAll(getEffectiveGroups());
			if (groupCodes.isEmpty()) {
				return false;
			}
		}
		// The price test runs only when a price is set and the condition is not ANY; it then
		// decides the result by comparing the position cost with the price through the row's
		// condition.
		if (getPrice() != null && !Condition.ANY.equals(getCondition())) {
			return getCondition().compare(position.getCost(), getPrice());
		}
		return true;
	}
}
