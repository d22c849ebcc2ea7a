/*
 * Carries the display data for one document on the documents screen, and its main text comes from
 * TextInfo. Each setter stores its value and returns this, so a builder can chain the calls. The
 * chain's static type is EgaisDocumentInfo even on a subclass, and the inherited setText returns
 * TextInfo, so setText belongs last in a chain. The document kind defaults to ACCEPTANCE;
 * subclasses fix their kind through the protected constructor, and setType can still change it
 * afterwards.
 */
package ru.vallera.viki.gwt.core.client.dto;

/**
 * Info of a document (waybill, act...) shown on the documents screen: its title, shipper, status,
 * receipts note, kind, style, captions and flags.
 */
public class EgaisDocumentInfo extends TextInfo {

	private String title;
	private String shipper;
	private String status;
	/**
	 * Left null until setTicket is called, because no constructor assigns it.
	 */
	private EgaisTicketInfo ticket;
	/**
	 * The public no-argument constructor keeps this default, and the protected one overwrites it.
	 */
	private EgaisDocumentType type = EgaisDocumentType.ACCEPTANCE;
	private String style;
	private String emptyHint;
	private String amountCaption;
	private String documentAmountCaption;
	private String barcodeTitle;
	private String excisesTitle;
	private boolean additionalBarcodeVisible;
	private boolean usePaginator;
	/**
	 * Independent of the ticket's alert flag, because nothing here derives one from the other.
	 */
	private boolean failed;

	public EgaisDocumentInfo() {
	}

	/**
	 * Lets subclasses such as the waybill, EDO waybill and rests act infos fix the kind at
	 * construction.
	 */
	protected EgaisDocumentInfo(EgaisDocumentType type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public EgaisDocumentInfo setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getShipper() {
		return shipper;
	}

	public EgaisDocumentInfo setShipper(String shipper) {
		this.shipper = shipper;
		return this;
	}

	public String getStatus() {
		return status;
	}

	public EgaisDocumentInfo setStatus(String status) {
		this.status = status;
		return this;
	}

	public EgaisTicketInfo getTicket() {
		return ticket;
	}

	public EgaisDocumentInfo setTicket(EgaisTicketInfo ticket) {
		this.ticket = ticket;
		return this;
	}

	public EgaisDocumentType getType() {
		return type;
	}

	/**
	 * Replaces whatever kind a subclass constructor set, so a subclass instance can end up
	 * carrying another kind.
	 */
	public EgaisDocumentInfo setType(EgaisDocumentType type) {
		this.type = type;
		return this;
	}

	public String getStyle() {
		return style;
	}

	public EgaisDocumentInfo setStyle(String style) {
		this.style = style;
		return this;
	}

	public String getEmptyHint() {
		return emptyHint;
	}

	public EgaisDocumentInfo setEmptyHint(String emptyHint) {
		this.emptyHint = emptyHint;
		return this;
	}

	public String getAmountCaption() {
		return amountCaption;
	}

	public EgaisDocumentInfo setAmountCaption(String amountCaption) {
		this.amountCaption = amountCaption;
		return this;
	}

	public String getDocumentAmountCaption() {
		return documentAmountCaption;
	}

	public EgaisDocumentInfo setDocumentAmountCaption(String documentAmountCaption) {
		this.documentAmountCaption = documentAmountCaption;
		return this;
	}

	public String getBarcodeTitle() {
		return barcodeTitle;
	}

	public EgaisDocumentInfo setBarcodeTitle(String barcodeTitle) {
		this.barcodeTitle = barcodeTitle;
		return this;
	}

	public String getExcisesTitle() {
		return excisesTitle;
	}

	public EgaisDocumentInfo setExcisesTitle(String excisesTitle) {
		this.excisesTitle = excisesTitle;
		return this;
	}

	public boolean isAdditionalBarcodeVisible() {
		return additionalBarcodeVisible;
	}

	public EgaisDocumentInfo setAdditionalBarcodeVisible(boolean additionalBarcodeVisible) {
		this.additionalBarcodeVisible = additionalBarcodeVisible;
		return this;
	}

	public boolean isUsePaginator() {
		return usePaginator;
	}

	public EgaisDocumentInfo setUsePaginator(boolean usePaginator) {
		this.usePaginator = usePaginator;
		return this;
	}

	public boolean isFailed() {
		return failed;
	}

	public EgaisDocumentInfo setFailed(boolean failed) {
		this.failed = failed;
		return this;
	}
}
