/*
 * Holds one recorded step of a CRPT exchange. The kind and body are fixed at construction; method,
 * URL, headers, status and duration are filled in afterwards by chained setters that return this.
 */
package ru.cynelin.server.crpt;

import com.mashape.unirest.http.HttpMethod;

import java.time.Duration;

import ru.cynelin.server.exceptions.CRPTException;

/**
 * One request, response or error of a CRPT exchange, kept in a {@link CRPTReportData}.
 */
public class HistoryData {
	private final HistoryType type;
	private final String body;
	private HttpMethod method;
	private String url;
	private String headers;
	/**
	 * Boxed so it stays null until set; only setHttpStatus or the exception constructor fill it.
	 */
	private Integer httpStatus;
	private Duration duration;

	public HistoryData(HistoryType type, String body) {
		this.type = type;
		this.body = body;
	}

	public HistoryData(CRPTException exception) {
		// The error's message becomes the body and its HTTP status is copied, with the kind fixed
		// to ERROR.
		this(HistoryType.ERROR, exception.getMessage());
		this.httpStatus = exception.getHttpStatus();
	}

	public HistoryData setMethod(HttpMethod method) {
		this.method = method;
		return this;
	}

	public HistoryData setUrl(String url) {
		this.url = url;
		return this;
	}

	public HistoryData setHeaders(String headers) {
		this.headers = headers;
		return this;
	}

	public HistoryData setHttpStatus(int httpStatus) {
		this.httpStatus = httpStatus;
		return this;
	}

	public HistoryData setDuration(Duration duration) {
		this.duration = duration;
		return this;
	}

	public HistoryType getType() {
		return type;
	}

	public String getBody() {
		return body;
	}

	public HttpMethod getMethod() {
		return method;
	}

	public String getUrl() {
		return url;
	}

	public String getHeaders() {
		return headers;
	}

	public Integer getHttpStatus() {
		return httpStatus;
	}

	public Duration getDuration() {
		return duration;
	}
}
