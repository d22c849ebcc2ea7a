/*
 * Maps a cash withdrawal to table CH_Withdrawal on top of the MoneyEntity columns, adding a
 * nullable coin total and its list of inventory rows.
 */
package ru.vallera.pos.check;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "CH_Withdrawal")
public class WithdrawalEntity extends MoneyEntity {

	private static final long serialVersionUID = -7629601835939782796L;

	/**
	 * Inverse side of the link, owned by InventoryEntity.withdrawal; the rows load together with
	 * the withdrawal, and every persist, merge or remove of it cascades to them.
	 */
	@OneToMany(mappedBy = "withdrawal", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	private List<InventoryEntity> inventories;

	@Column(name = "sumCoins")
    private Long sumCoins;

	public void setInventories(List<InventoryEntity> inventories) {
		this.inventories = inventories;
	}

	public List<InventoryEntity> getInventories() {
		return inventories;
	}

	public void setSumCoins(Long sumCoins) {
        this.sumCoins = sumCoins;
    }

	public Long getSumCoins() {
        return sumCoins;
    }

}
