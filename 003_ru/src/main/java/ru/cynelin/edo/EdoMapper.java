/*
 * Turns parsed EDO invoice XML (Файл) into EdoWayBill objects with numbered positions and
 * barcodes, and builds container description entries, participant cards, file ids and file names.
 * All members are static, and the private constructor prevents instances. mapEdoWayBill drives the
 * inbound path: it calls mapEdoWayBillPosition once per goods row with one shared counter, so
 * position ids run 1, 2, 3 in row order. The id, file name and card helpers are independent of it.
 * The sign and document file names are both built from one id string from generateIdFile.
 */
package ru.cynelin.edo;

import static ru.cynelin.edo.BarcodeDataType.CIS;
import static ru.cynelin.edo.BarcodeDataType.TRANSPORT;
import static ru.cynelin.edo.EdoTransaction.CorrectionNotice;
import static ru.cynelin.edo.EdoTransaction.CustomerInformation;
import static ru.cynelin.edo.EdoTransaction.CustomerInformationExpInvoice;
import static ru.cynelin.edo.EdoTransaction.ReceiveNotice;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.edo.documents.contacts.card.Description;
import ru.cynelin.edo.documents.contacts.card.Participant;
import ru.cynelin.edo.documents.contacts.card.Participant.Abonent;
import ru.cynelin.edo.documents.contacts.card.Participant.Organization;
import ru.cynelin.edo.documents.contacts.contacts.Contacts.Contact;
import ru.cynelin.edo.documents.contacts.contacts.Contacts.Contact.State;
import ru.cynelin.edo.documents.contacts.meta.ContainerDescription.DocFlow.Documents.Document;
import ru.cynelin.edo.documents.contacts.meta.ContainerDescription.DocFlow.Documents.Document.Files;
import ru.cynelin.edo.documents.contacts.meta.FileInfo;
import ru.cynelin.edo.documents.ParticipantType;
import ru.cynelin.edo.documents.ФИОТип;
import ru.cynelin.edo.documents.Файл;
import ru.cynelin.edo.documents.Файл.Документ.ТаблСчФакт.СведТов;
import ru.cynelin.start.catalog.Tax;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

public class EdoMapper {
	private static final Logger log = LoggerFactory.getLogger(EdoMapper.class);

	/**
	 * Suffixes appended to one id string so the XML and its signature share a base name, e.g. id
	 * "A" gives "A.xml" and "A.sign.p7s".
	 */
	private static final String SIGN_FILE_SUFFIX = ".sign.p7s";
	private static final String DOCUMENT_FILE_SUFFIX = ".xml";

	private EdoMapper() {
	}

	public static Document createDocument(String reglamentCode, String transactionCode) {
		Document document = new Document();
		document.setReglamentCode(reglamentCode);
		document.setTransactionCode(transactionCode);
		return document;
	}

	/**
	 * Fills a Files entry with the main image path, exactly one signature path and an external
	 * card path fixed to "card.xml". Each is wrapped in a FileInfo that holds only that path.
	 */
	public static Files createFiles(String documentPath, String signaturePath) {
		Files files = new Files();
		files.setMainImage(createFileInfo(documentPath));
		files.getMainImageSignature().add(createFileInfo(signaturePath));
		files.setExternalCard(createFileInfo("card.xml"));
		return files;
	}

	private static FileInfo createFileInfo(String path) {
		FileInfo result = new FileInfo();
		result.setPath(path);
		return result;
	}

	/**
	 * Builds one position from a goods row and asks identity exactly once, so the caller decides
	 * the numbering. Quantity follows the codes when there are any, and otherwise the row's stated
	 * quantity or zero.
	 */
	@NotNull
	private static EdoWayBillPosition mapEdoWayBillPosition(
			СведТов pos, Supplier<Integer> identity) {
		List<String> exciseBarcodes = Collections.emptyList();
		List<String> transportBarcodes = Collections.emptyList();
		// Structured identification data takes priority. For each entry its КИЗ list is used, or
		// its НомУпак list when КИЗ is empty. The non-blank ИдентТрансУпак values form the
		// transport list.
		if (pos.getДопСведТов() != null) {
			exciseBarcodes = pos.getДопСведТов().getНомСредИдентТов()
					.stream()
					.flatMap(item -> (item.getКИЗ().isEmpty() ? item.getНомУпак() : item.getКИЗ()).stream())
					.collect(Collectors.toList());
			transportBarcodes = pos.getДопСведТов().getНомСредИдентТов()
					.stream()
					.map(СведТов.ДопСведТов.НомСредИдентТов::getИдентТрансУпак)
					.filter(StringUtils::isNoneBlank)
					.collect(Collectors.toList());
		} else if (!pos.getИнфПолФХЖ2().isEmpty()) {
			// Fallback when there is no structured data: each ИнфПолФХЖ2 value is split on single
			// spaces, and only tokens that ParsedExciseBarcode reports as valid are kept.
			// Transport codes stay empty on this path.
			exciseBarcodes = pos.getИнфПолФХЖ2()
					.stream()
					.flatMap(item -> Arrays.stream(item.getЗначен().split(" ")))
					.filter(code -> ParsedExciseBarcode.of(code).isValid())
					.collect(Collectors.toList());
		}

		// Worked quantity: 3 excise and 1 transport code give 3; 0 excise and 2 transport give 2;
		// no codes at all give КолТов, or zero when that is null. Barcodes are tagged CIS or
		// TRANSPORT and collected into a set.
		return new EdoWayBillPosition()
				.setIdentity(String.valueOf(identity.get()))
				.setProductName(pos.getНаимТов())
				.setQuantity((exciseBarcodes.isEmpty() && transportBarcodes.isEmpty()) ?
						ObjectUtils.defaultIfNull(pos.getКолТов(), BigDecimal.ZERO) :
						BigDecimal.valueOf(exciseBarcodes.isEmpty() ? transportBarcodes.size() : exciseBarcodes.size())
				)
				.setBarcodes(
						Stream.concat(
								exciseBarcodes.stream()
										.map(barcode -> new EdoBarcodeData(barcode, CIS)),
								transportBarcodes.stream()
										.map(barcode -> new EdoBarcodeData(barcode, TRANSPORT))
						).collect(Collectors.toSet())
				)
				.setCost(ObjectUtils.defaultIfNull(pos.getСтТовУчНал(), BigDecimal.ZERO))
				.setTax(Tax.getByEdo(pos.getНалСт()));
	}

	/**
	 * Returns null when the invoice section is absent or when no position was mapped. Otherwise it
	 * returns a waybill whose sellerTitle is the file id and whose shipper and own ids come from
	 * the header, when there is one.
	 */
	@Nullable
	public static EdoWayBill mapEdoWayBill(Файл document) {
		EdoWayBill result = new EdoWayBill();

		result.setSellerTitle(document.getИдФайл());

		Файл.Документ.СвСчФакт docInfo = document.getДокумент().getСвСчФакт();
		if (docInfo == null) return null;
		String docDate = docInfo.getДатаСчФ();

		Файл.СвУчДокОбор header = document.getСвУчДокОбор();
		if (header != null) {
			result.setShipperId(header.getИдОтпр());
			result.setOwnId(header.getИдПол());
		}

		if (docDate != null) {
			// The date is parsed with the DDMMYYYY_dots formatter and set to midnight. It stays
			// null when the invoice carries no date.
			result.setDate(LocalDate.from(Pattern.DDMMYYYY_dots.formatter().parse(docDate)).atTime(0, 0));
		}
		result.setNumber(docInfo.getНомерСчФ());
		// Only the first seller entry is read. The first present detail variant, in this order,
		// supplies the shipper: НаимОрг with ИННЮЛ and КПП; НаимОрг alone; or one of the two
		// person variants, whose name joins the three ФИО parts with spaces and whose INN is
		// ИННФЛ.
		if (docInfo.getСвПрод() != null && docInfo.getСвПрод().size() > 0)  {
			ParticipantType.IdInfo data = docInfo.getСвПрод().get(0).getИдСв();
			if (data != null) {
				if (data.getСвЮЛУч() != null) {
					result.setShipperName(data.getСвЮЛУч().getНаимОрг());
					result.setShipperInn(data.getСвЮЛУч().getИННЮЛ());
					result.setShipperKpp(data.getСвЮЛУч().getКПП());
				} else if (data.getСвИнНеУч() != null) {
					result.setShipperName(data.getСвИнНеУч().getНаимОрг());
				} else if (data.getСвИП() != null && data.getСвИП().getФИО() != null) {
					ФИОТип name = data.getСвИП().getФИО();
					result.setShipperName(name.getФамилия() + " " + name.getИмя() + " " + name.getОтчество());
					result.setShipperInn(data.getСвИП().getИННФЛ());
				} else if (data.getСвФЛУчастФХЖ() != null && data.getСвФЛУчастФХЖ().getФИО() != null) {
					ФИОТип name = data.getСвФЛУчастФХЖ().getФИО();
					result.setShipperName(name.getФамилия() + " " + name.getИмя() + " " + name.getОтчество());
					result.setShipperInn(data.getСвФЛУчастФХЖ().getИННФЛ());
				}
			}
		}

		List<String> logStr = new ArrayList<>();
		// Counter shared by every call of mapEdoWayBillPosition, so position keys are "1", "2" and
		// so on in row order, and the toMap keys stay unique.
		AtomicInteger identity = new AtomicInteger();
		if (document.getДокумент() != null && document.getДокумент().getТаблСчФакт() != null && document.getДокумент().getТаблСчФакт().getСведТов() != null) {
			result.getPositions().putAll(document.getДокумент().getТаблСчФакт().getСведТов().stream()
					.map(pos -> mapEdoWayBillPosition(pos, identity::incrementAndGet))
					.peek(pos -> {
						// Positions with zero or negative quantity are still put in the map; peek
						// only records a line about them for the warning below.
						if (pos.getQuantity().compareTo(BigDecimal.ZERO) <= 0) {
							logStr.add(String.format("%s. '%s'  — кол-во: %s (КиЗ-ов: %d)",
									pos.getIdentity(), pos.getProductName(),
									pos.getQuantity(), pos.getExciseBarcodes().size()));
						}
					})
					.collect(Collectors.toMap(EdoWayBillPosition::getIdentity, p -> p)));
		}
		// A waybill with an empty position map is logged with its number, date and shipper, and
		// then dropped by returning null.
		if (result.getPositions().isEmpty()) {
			log.warn("Накладная №'{}' от '{}'. Отправитель: '{}' не содержит позиций не будет отображена.\n\t\tСкорее всего из-за того, что в позициях не указано кол-во и пустой список кодов маркировки\n\t\tПозиции с неуказанным кол-вом:\n\t\t\t{}",
					result.getNumber(),
					result.getDate() == null ? null : result.getDate().format(Pattern.DDMMYYYY_dots.formatter()),
					result.getShipperName(),
					String.join("\n\t\t\t", logStr)
					);
			return null;
		}
		return result;
	}

	public static Participant createParticipant(String id) {
		Participant result = new Participant();
		Abonent abonent = new Abonent();
		abonent.setId(id);
		result.setAbonent(abonent);
		return result;
	}

	/**
	 * For the four notice and information transactions, the receiver is addressed as an abonent by
	 * the header's ИдОтпр. Every other transaction names the organisation from СвОЭДОтпр with type
	 * "SpecOperator".
	 */
	public static Participant createParticipant(EdoTransaction transaction, Файл.СвУчДокОбор receiver) {
		Participant result = new Participant();
		if (transaction == ReceiveNotice || transaction == CustomerInformation || transaction == CustomerInformationExpInvoice || transaction == CorrectionNotice) {
			Abonent abonent = new Abonent();
			abonent.setId(receiver.getИдОтпр());
			result.setAbonent(abonent);
		} else {
			Organization organization = new Organization();
			organization.setName(receiver.getСвОЭДОтпр().getНаимОрг());
			organization.setType("SpecOperator");
			result.setOrganization(organization);
		}
		return result;
	}

	/**
	 * Unique per call. It joins the prefix, receiver, sender, today's date in the YYYYMMDD pattern
	 * and a random UUID with underscores. For example, prefix "P", receiver "R" and sender "S"
	 * give "P_R_S_<date>_<uuid>"; the receiver comes before the sender.
	 */
	public static String generateIdFile(EdoTransaction transaction, String senderId, String receiverId) {
		return transaction.getFilePrefix()
				+ '_'
				+ receiverId
				+ '_'
				+ senderId
				+ "_"
				+ Now.localDate().format(Pattern.YYYYMMDD.formatter())
				+ "_"
				+ UUID.randomUUID();
	}

	/**
	 * Deterministic variant without a date or UUID, so equal inputs give equal ids. hasMarkCodes
	 * appends "MARK" directly to the prefix, e.g. "PMARK_R_S".
	 */
	public static String generateIdFile(EdoTransaction transaction, String senderId, String receiverId, boolean hasMarkCodes) {
		return transaction.getFilePrefix() + (hasMarkCodes ? "MARK" : "") + '_' + receiverId + '_' + senderId;
	}

	public static String generateSignFileName(String idFile) {
		return idFile + SIGN_FILE_SUFFIX;
	}

	public static String generateDocumentFileName(String idFile) {
		return idFile + DOCUMENT_FILE_SUFFIX;
	}

	/**
	 * Copies the contact's plain fields. Description, status and error are set only when a State
	 * is present, so a contact without one leaves them unset.
	 */
	public static EdoContact mapToEdoContact(Contact contact) {
		EdoContact result = new EdoContact()
				.setId(contact.getEDXClientId())
				.setName(contact.getName())
				.setEmail(contact.getEmail())
				.setInn(contact.getInn())
				.setKpp(contact.getKpp())
				.setComment(contact.getComment());
		final State state = contact.getState();
		if (state != null) {
			result.setDescription(state.getValue());
			result.setStatus(EdoContactStatus.getByStatusString(state.getCode()));
			result.setError(state.getErrorCode());
		}
		return result;
	}

	/**
	 * Card description dated today in the YYYYMMDD_dash pattern, carrying one additional
	 * parameter: TracingRequired set to True.
	 */
	public static Description createCardDescription() {
		final Description.AdditionalData.AdditionalParameter additionalParameter = new Description.AdditionalData.AdditionalParameter();
		additionalParameter.setName("TracingRequired");
		additionalParameter.setValue("True");

		final Description description = new Description();
		description.setDate(Now.localDate().format(Pattern.YYYYMMDD_dash.formatter()));
		description.setAdditionalData(new Description.AdditionalData());
		description.getAdditionalData().getAdditionalParameter().add(additionalParameter);
		return description;
	}

}
