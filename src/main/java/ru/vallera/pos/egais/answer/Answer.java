package ru.vallera.pos.egais.answer;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The UTM's answer (&lt;A&gt;): the addresses it gives (a reply id for a posted document, the list of
 * /opt/out, the check address of a registered cheque), the cheque signature and an error text.
 */
@XmlRootElement(name = "A")
@XmlAccessorType(XmlAccessType.FIELD)
public class Answer {

	@XmlElement(name = "url")
	private List<AnswerURL> url;

	@XmlElement(name = "sign")
	private String sign;

	@XmlElement(name = "ver")
	private String ver;

	@XmlElement(name = "error")
	private String error;

	public List<AnswerURL> getUrl() {
		if (url == null) {
			url = new ArrayList<>();
		}
		return url;
	}

	public void setUrl(AnswerURL value) {
		getUrl().clear();
		getUrl().add(value);
	}

	/** The text of the first address (a reply id, or the check address of a cheque), or null. */
	public String getFirstUrl() {
		return getUrl().isEmpty() ? null : getUrl().get(0).getUrl();
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getVer() {
		return ver;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
