/*
 * Describes a container in both directions. A parsed listing is read through isIsLast, the two
 * timestamps and the DocFlow list, and an outgoing one is built by adding DocFlow entries and
 * filling each Document's codes and Files. The tree nests DocFlow, Documents, Document and Files,
 * with Definition reused from the card package. Lists start null and are created by their getters,
 * which are the only way to add entries.
 */
package ru.cynelin.edo.documents.contacts.meta;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import ru.cynelin.edo.documents.contacts.card.Definition;

/**
 * The description of a container (meta.xml): its document flow and, for each document, its files.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"docFlow"})
@XmlRootElement(name = "ContainerDescription")
public class ContainerDescription {
	// Repeated DocFlow elements map to this list. propOrder names only docFlow because the other
	// members are attributes.
	@XmlElement(name = "DocFlow")
	protected List<ContainerDescription.DocFlow> docFlow;
	// Because the field is primitive, a missing IsLast attribute reads as false. With no setter, a
	// description built in code always writes IsLast as false.
	@XmlAttribute(name = "IsLast")
	protected boolean isLast;
	@XmlAttribute(name = "RequestDateTime")
	protected String requestDateTime;
	@XmlAttribute(name = "LastRecordDateTime")
	protected String lastRecordDateTime;

	public boolean isIsLast() {
		return isLast;
	}

	public String getRequestDateTime() {
		return requestDateTime;
	}

	public String getLastRecordDateTime() {
		return lastRecordDateTime;
	}

	// Returns the live list and creates an empty one on the first call. Adding to this list is how
	// DocFlow entries get into a built description.
	public List<ContainerDescription.DocFlow> getDocFlow() {
		if (docFlow == null) {
			docFlow = new ArrayList<>();
		}
		return docFlow;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"documents"})
	public static class DocFlow {
		@XmlElement(name = "Documents")
		protected ContainerDescription.DocFlow.Documents documents;
		@XmlAttribute(name = "Id")
		protected String id;

		public ContainerDescription.DocFlow.Documents getDocuments() {
			return documents;
		}

		public String getId() {
			return id;
		}

		public void setId(String value) {
			this.id = value;
		}

		public void setDocuments(ContainerDescription.DocFlow.Documents value) {
			this.documents = value;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = {"document"})
		public static class Documents {
			@XmlElement(name = "Document")
			protected List<ContainerDescription.DocFlow.Documents.Document> document;

			// This getter follows the same lazy pattern, so a Documents element with no Document
			// children yields an empty list, never null.
			public List<ContainerDescription.DocFlow.Documents.Document> getDocument() {
				if (document == null) {
					document = new ArrayList<>();
				}
				return document;
			}

			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = {"definition", "files"})
			public static class Document {
				// Document has no setter for Definition, so this child comes from parsed XML and
				// stays null, and therefore unwritten, in a document built in code.
				@XmlElement(name = "Definition")
				protected Definition definition;
				@XmlElement(name = "Files")
				protected ContainerDescription.DocFlow.Documents.Document.Files files;
				// Both codes are attributes with getters and setters, so they serve reading and
				// building alike.
				@XmlAttribute(name = "ReglamentCode")
				protected String reglamentCode;
				@XmlAttribute(name = "TransactionCode")
				protected String transactionCode;

				public void setFiles(ContainerDescription.DocFlow.Documents.Document.Files value) {
					this.files = value;
				}

				public Definition getDefinition() {
					return definition;
				}

				public String getReglamentCode() {
					return reglamentCode;
				}

				public String getTransactionCode() {
					return transactionCode;
				}

				public void setReglamentCode(String value) {
					this.reglamentCode = value;
				}

				public void setTransactionCode(String value) {
					this.transactionCode = value;
				}

				@XmlAccessorType(XmlAccessType.FIELD)
				@XmlType(name = "", propOrder = {"mainImage", "mainImageSignature", "externalCard"})
				public static class Files {
					@XmlElement(name = "MainImage")
					protected FileInfo mainImage;
					// A document may carry several signature files, hence the list, while
					// MainImage and ExternalCard are single. propOrder writes MainImage, then the
					// signatures, then ExternalCard.
					@XmlElement(name = "MainImageSignature")
					protected List<FileInfo> mainImageSignature;
					@XmlElement(name = "ExternalCard")
					protected FileInfo externalCard;

					public void setMainImage(FileInfo value) {
						this.mainImage = value;
					}

					public List<FileInfo> getMainImageSignature() {
						if (mainImageSignature == null) {
							mainImageSignature = new ArrayList<>();
						}
						return mainImageSignature;
					}

					public void setExternalCard(FileInfo value) {
						this.externalCard = value;
					}
				}
			}
		}
	}
}
