package ru.cynelin.internet.objects.base;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The answer of the WebMoney POS service (w3s.response): the request number and the result, 0 when
 * the operation succeeded, with its description.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BaseResponse {

	@XmlElement(name = "reqn")
	private Long reqNumber;
	@XmlElement(name = "retval")
	private long result;
	@XmlElement(name = "retdesc")
	private String resultDescription;

	public Long getReqNumber() {
		return reqNumber;
	}

	public long getResult() {
		return result;
	}

	public String getResultDescription() {
		return resultDescription;
	}
}
