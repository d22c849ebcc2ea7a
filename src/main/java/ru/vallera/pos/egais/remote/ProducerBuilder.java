/*
 * Builds one invented Russian legal-entity producer from random values drawn once per instance, so
 * buildForWayBill and buildForRests describe the same organization. make() is the only way to get
 * an instance. Each build method fills a new factory object with these values.
 */
package ru.vallera.pos.egais.remote;

import static ru.vallera.pos.egais.remote.BuilderUtils.EGAIS_BUILDER_FACTORY;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.egais.documents.OrgAddressTypeULFL;
import ru.vallera.pos.egais.documents.OrgAddressTypeULFLReply;
import ru.vallera.pos.egais.documents.OrgInfoReplyV2;
import ru.vallera.pos.egais.documents.OrgInfoV2;
import ru.vallera.pos.egais.documents.ULReplyType;
import ru.vallera.pos.egais.documents.ULType;

/**
 * Builds the producer (a Russian legal entity) of a product in a waybill or a rests reply.
 */
public class ProducerBuilder implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Random values: a 12-digit reg id, a 10-digit INN, a 9-digit KPP, a name of three words and
	 * an address of four words.
	 */
	private final String clientRegId = BuilderUtils.getRandom(12);
	private final String inn = BuilderUtils.getRandomInn();
	private final String kpp = BuilderUtils.getRandom(9);
	private final String fullName = BuilderUtils.getRandomWords(3, 10);
	private final String address = BuilderUtils.getRandomWords(4, 10);

	private ProducerBuilder() {
	}

	public static ProducerBuilder make() {
		return new ProducerBuilder();
	}

	OrgInfoV2 buildForWayBill() {
		ULType ul = EGAIS_BUILDER_FACTORY.createULType();
		ul.setClientRegId(clientRegId);
		ul.setFullName(fullName);
		// Each word has 3 to 10 letters, so the full name is at most 32 characters and this cut to
		// 64 never changes it.
		ul.setShortName(StringUtils.left(fullName, 64));
		ul.setINN(inn);
		ul.setKPP(kpp);
		OrgAddressTypeULFL orgAddress = EGAIS_BUILDER_FACTORY.createOrgAddressTypeULFL();
		// "643" is the Russia country code that EgaisProducerType also uses.
		orgAddress.setCountry("643");
		// getRandomInn starts with a number from 10 to 99, so the first two characters always
		// exist and become the region, e.g. INN 7712345678 gives region "77".
		orgAddress.setRegionCode(inn.substring(0, 2));
		orgAddress.setDescription(address);
		ul.setAddress(orgAddress);
		OrgInfoV2 result = EGAIS_BUILDER_FACTORY.createOrgInfoV2();
		result.setUL(ul);
		return result;
	}

	/**
	 * The same values placed into the reply-side types, so the rests reply and the waybill agree
	 * on the producer.
	 */
	OrgInfoReplyV2 buildForRests() {
		ULReplyType ul = EGAIS_BUILDER_FACTORY.createULReplyType();
		ul.setClientRegId(clientRegId);
		ul.setFullName(fullName);
		ul.setShortName(StringUtils.left(fullName, 64));
		ul.setINN(inn);
		ul.setKPP(kpp);
		OrgAddressTypeULFLReply orgAddress = EGAIS_BUILDER_FACTORY.createOrgAddressTypeULFLReply();
		orgAddress.setCountry("643");
		orgAddress.setRegionCode(inn.substring(0, 2));
		orgAddress.setDescription(address);
		ul.setAddress(orgAddress);
		OrgInfoReplyV2 result = EGAIS_BUILDER_FACTORY.createOrgInfoReplyV2();
		result.setUL(ul);
		return result;
	}
}
