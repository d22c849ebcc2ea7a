package ru.cynelin.internet.objects.base;

import java.nio.charset.StandardCharsets;

import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * A signed request of the cash to the WebMoney POS service (w3s.request): request number, WMID and
 * the sign, the SHA-256 (hex) of the request's own data for signing, made when it is sent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class BaseRequest {

	@XmlElement(name = "reqn")
	private Long reqNumber;
	@XmlElement(name = "wmid")
	private String wmId;
	@XmlElement(name = "sign")
	private String sign;

	/**
	 * The address of the operation under the service's base address.
	 */
	public abstract String getUrl(String baseUrl);

	/**
	 * The fields the sign covers, joined in the operation's order.
	 */
	protected abstract String getDataForSign();

	/**
	 * The sign is made again from the current data when the request is next sent.
	 */
	protected void resetSign() {
		sign = null;
	}

	@SuppressWarnings("unused")
	private void beforeMarshal(Marshaller marshaller) {
		if (sign == null) {
			sign = DigestUtils.sha256Hex(getDataForSign().getBytes(StandardCharsets.UTF_8));
		}
	}

	public Long getReqNumber() {
		return reqNumber;
	}

	public void setReqNumber(Long reqNumber) {
		this.reqNumber = reqNumber;
	}

	public String getWmId() {
		return wmId;
	}

	public void setWmId(String wmId) {
		this.wmId = wmId;
	}
}
