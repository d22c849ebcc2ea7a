/*
 * Holds one journal line built from a six-element query result row. Equality and hashing use only
 * alcCode and name, so records that differ only in date, barcode, volume or amount count as the
 * same in hash collections. Ordering uses name alone.
 */
package ru.vallera.pos.check.service.start;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.cynelin.utils.time.DateConverters;

public class AlcoholJournalRecord implements Serializable, Comparable<AlcoholJournalRecord> {

	private static final long serialVersionUID = 1L;
	public LocalDate time;
	public String barcode;
	public String name;
	public String alcCode;
	@Nullable
	public BigDecimal volume;
	public BigDecimal amount;

	public static AlcoholJournalRecord parse(Object[] objects) {
		AlcoholJournalRecord res = new AlcoholJournalRecord();
		// Any other array length returns a record whose fields are all null.
		if (objects.length == 6) {
			// Truncates to the start of the day first, so that every sale on the same date maps to
			// one LocalDate.
			res.time = DateConverters.toLocalDate(DateUtils.truncate((Date)objects[0], Calendar.DATE));
			/* 1 -> Штрихкод */
			res.barcode = (String) objects[1];
			/* 2 -> Наименование товара / Предмета расчета (NomenclatureName/ChargeName)*/
			res.name = (String) objects[2];
			/* 3 -> Код вида продукции (AlcoCode)*/
			res.alcCode = (String) objects[3];
			/* 4 -> Вместимость упаковки (AlcoVolume)*/
			res.volume = objects[4] != null ? BigDecimal.valueOf((double)objects[4]) : null;
			/* 5 -> Количество в упаковке "штуки" (Amount)*/
			if (objects[5] != null) {
				// The raw quantity is in thousandths and becomes units at scale 3 with HALF_UP
				// rounding, so 1500 gives 1.500 and 2 gives 0.002. A null value leaves amount
				// null.
				BigInteger amountB = (BigInteger)objects[5];
				res.amount = BigDecimal.valueOf(amountB.doubleValue()).divide(
						BigDecimal.valueOf(1000), 3, RoundingMode.HALF_UP);
			}
		}
		return res;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same two fields as equals, which keeps the two methods consistent.
		result = prime * result + ((alcCode == null) ? 0 : alcCode.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AlcoholJournalRecord other = (AlcoholJournalRecord) obj;
		if (alcCode == null) {
			if (other.alcCode != null) {
				return false;
			}
		} else if (!alcCode.equals(other.alcCode)) {
			return false;
		}
		if (name == null) {
			return other.name == null;
		} else return name.equals(other.name);
	}

	@Override
	public int compareTo(@NotNull AlcoholJournalRecord o) {
		// Two records with equal names compare as 0 even when their codes differ.
		return this.name.compareTo(o.name);
	}

	@Override
	public String toString() {
		return "AlcoholJournalRecord [time=" + time + ", barcode=" + barcode + ", name=" + name + ", alcCode=" + alcCode + ", volume=" + volume + ", amount="
				+ amount + "]";
	}

}
