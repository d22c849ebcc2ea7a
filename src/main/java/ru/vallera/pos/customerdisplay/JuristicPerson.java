package ru.vallera.pos.customerdisplay;

/**
 * The shop and its legal entity as the welcome and service screens show them.
 */
public class JuristicPerson {

	private String shopName;
	private String inn;
	private String juristicPersonName;
	private String telephoneNumber;

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getINN() {
		return inn;
	}

	public void setINN(String inn) {
		this.inn = inn;
	}

	public String getJuristicPersonName() {
		return juristicPersonName;
	}

	public void setJuristicPersonName(String juristicPersonName) {
		this.juristicPersonName = juristicPersonName;
	}

	public String getTelephoneNumber() {
		return telephoneNumber;
	}
}
