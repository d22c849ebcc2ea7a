/*
 * Carries the registration details of a fiscal document: its number and fiscal sign, the shop's
 * names, addresses and tax ids, and the cash register's registration info. For a CLOSE_FN entity
 * only the document and shop fields are filled, and the register info stays an empty object.
 * Chainable setters allow filling it by hand.
 */
package ru.cynelin.start.server.hub.domain.documents.registration;

import java.util.Objects;

import ru.vallera.pos.ofd.OfdProvider;
import ru.vallera.pos.registration.RegistrationEntity;
import ru.vallera.pos.registration.RegistrationType;
import ru.cynelin.domain.BaseRequestData;
import ru.cynelin.start.server.hub.domain.cash_info.HubAgent;
import ru.cynelin.start.server.hub.domain.cash_info.HubWorkMode;
import ru.cynelin.start.server.hub.domain.cash_info.KKTRegistrationInfo;
import ru.cynelin.start.server.hub.domain.cash_info.ShopInfo;

public class RegistrationData implements BaseRequestData {

	private static final long serialVersionUID = -1944116223647130985L;

	private String numberFd;
	private String fiscalSign;
	private ShopInfo shopInfo;
	private KKTRegistrationInfo kktRegistrationInfo;

	public RegistrationData(RegistrationEntity entity) {
		// Objects.toString with a null default keeps a missing document number as null instead of
		// the string "null".
		this.numberFd = Objects.toString(entity.getFiscalDocumentNumber(), null);
		this.fiscalSign = entity.getFiscalDocumentSign();

		this.shopInfo = new ShopInfo()
				.setLegalName(entity.getLegalName())
				.setShopName(entity.getShopName())
				.setAddress(entity.getAddress())
				.setRealAddress(entity.getRealAddress())
				.setInn(entity.getInn())
				.setKpp(entity.getKpp())
		;

		this.kktRegistrationInfo = new KKTRegistrationInfo();

		// Register details are copied only for types other than CLOSE_FN. The INN for autonomous
		// mode is set only when the register is autonomous. The OFD port is unboxed with intValue,
		// so it must be non-null here.
		if (entity.getType() != RegistrationType.CLOSE_FN) {
			this.kktRegistrationInfo
					.setRegistryNumber(entity.getRegistryNumber())
					.setAutonomic(entity.isAutonomic())
					.setAutonomicInn(entity.isAutonomic() ? entity.getOfdProviderInn() : null)
					.setTaxModes(entity.getTaxModes())
					.setSenderEmail(entity.getSenderEmail())
					.setWorkMode(HubWorkMode.fromWorkModes(entity.getWorkModes()))
					.setAgents(HubAgent.fromWorkModes(entity.getWorkModes()))
					.setOfdProvider(new OfdProvider(
							null, entity.getOfdProviderName(), entity.getOfdProviderInn(),
							entity.getOfdProviderServerHost(), entity.getOfdProviderServerPort().intValue(),
							entity.getOfdProviderCheckURL()));
		}
	}

	/**
	 * All fields stay null until the setters are called.
	 */
	public RegistrationData() {
	}

	@SuppressWarnings("unused")
	public RegistrationData setNumberFd(String numberFd) {
		this.numberFd = numberFd;
		return this;
	}

	@SuppressWarnings("unused")
	public RegistrationData setFiscalSign(String fiscalSign) {
		this.fiscalSign = fiscalSign;
		return this;
	}

	@SuppressWarnings("unused")
	public RegistrationData setShopInfo(ShopInfo shopInfo) {
		this.shopInfo = shopInfo;
		return this;
	}

	@SuppressWarnings("unused")
	public KKTRegistrationInfo getKktRegistrationInfo() {
		return kktRegistrationInfo;
	}

	public RegistrationData setKktRegistrationInfo(KKTRegistrationInfo kktRegistrationInfo) {
		this.kktRegistrationInfo = kktRegistrationInfo;
		return this;
	}

}
