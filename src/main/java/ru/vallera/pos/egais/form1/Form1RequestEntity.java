/*
 * JPA row tracking one form 1 request; its state is read from which fields are filled. With no
 * replyId and no answer, the request is still to be sent. With a replyId but no answer, it is
 * waiting. With replyData or errorMessage set, it is answered, and hubSent then records delivery
 * to the hub. Setters return this so updates can be chained.
 */
package ru.vallera.pos.egais.form1;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A form 1 (excise rests) request that the cloud hub asked for: sent to EGAIS, answered with a
 * ReplyForm1 (kept as JSON) or an error, then delivered back to the hub.
 */
@Entity
@Table(name = "vs_egais_form1_requests")
public class Form1RequestEntity {

	/**
	 * Assigned by the persistence provider on save; null until then.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id")
	private Long id;

	@Column(name = "task_type")
	private String taskType;

	/**
	 * A primitive, so it reads 0 rather than null on a row built with the no-argument constructor.
	 */
	@Column(name = "task_id")
	private long taskId;

	@Column(name = "form1_number")
	private String form1Number;

	@Column(name = "reply_id")
	private String replyId;

	@Column(name = "request_time")
	private Date requestTime;

	@Column(name = "reply_data")
	private String replyData;

	@Column(name = "error_message")
	private String errorMessage;

	@Column(name = "hub_sent")
	private boolean hubSent;

	public Form1RequestEntity() {
	}

	/**
	 * Leaves replyId, replyData and errorMessage null, so a new request is need-to-request and not
	 * yet requested.
	 */
	public Form1RequestEntity(String taskType, long taskId, String form1Number) {
		this.taskType = taskType;
		this.taskId = taskId;
		this.form1Number = form1Number;
	}

	/**
	 * Not answered yet.
	 */
	public boolean isNeedToRequest() {
		// An error alone also ends the request: errorMessage "x" with no replyData gives false.
		return replyData == null && errorMessage == null;
	}

	/**
	 * Sent to EGAIS and waiting for the reply.
	 */
	public boolean isRequested() {
		// For example, replyId "abc" with no reply and no error gives true; once replyData is set,
		// this becomes false.
		return replyId != null && isNeedToRequest();
	}

	public boolean isNeedToWait() {
		return isRequested();
	}

	public Long getId() {
		return id;
	}

	public String getTaskType() {
		return taskType;
	}

	public long getTaskId() {
		return taskId;
	}

	public String getForm1Number() {
		return form1Number;
	}

	public String getReplyId() {
		return replyId;
	}

	public Form1RequestEntity setReplyId(String replyId) {
		this.replyId = replyId;
		return this;
	}

	public Date getRequestTime() {
		return requestTime;
	}

	public Form1RequestEntity setRequestTime(Date requestTime) {
		this.requestTime = requestTime;
		return this;
	}

	public String getReplyData() {
		return replyData;
	}

	public Form1RequestEntity setReplyData(String replyData) {
		this.replyData = replyData;
		return this;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public Form1RequestEntity setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
		return this;
	}

	public boolean isHubSent() {
		return hubSent;
	}

	public Form1RequestEntity setHubSent(boolean hubSent) {
		this.hubSent = hubSent;
		return this;
	}
}
