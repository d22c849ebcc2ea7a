package ru.vallera.pos.egais.answer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * One &lt;url&gt; of a UTM answer: the text is the address, replyId the id of the request it answers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AnswerURL {

	@XmlValue
	private String url;

	@XmlAttribute(name = "replyId")
	private String replyId;

	public AnswerURL() {
	}

	public AnswerURL(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public String getReplyId() {
		return replyId;
	}
}
