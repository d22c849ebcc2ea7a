/*
 * Static helpers for the Taxcom exchange plugin. They delete month-old files under the EDO log
 * directory and build outgoing routing cards, either by swapping the parties of a received card or
 * from a sender id plus document participant data. They copy shipper and receiver details from a
 * card into a waybill and a document entity, and convert several sender shapes (participant or
 * correction ИдСв, ОтпрПол, card abonent) into the ОтпрДок sender block of an izvpol notice.
 * getWarrant wraps a parsed power of attorney and its signature file in a Warrant card; the only
 * shared members are the warrant object factory and the logger.
 */
package ru.cynelin.edo.taxcom;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.utils.BytesUtils;
import ru.cynelin.edo.AbstractEdoPlugin;
import ru.cynelin.edo.EdoContainer;
import ru.cynelin.edo.EdoMapper;
import ru.cynelin.edo.EdoReglament;
import ru.cynelin.edo.EdoTransaction;
import ru.cynelin.edo.EdoWayBill;
import ru.cynelin.edo.RawEdoDoc;
import ru.cynelin.edo.db.DocumentEntity;
import ru.cynelin.edo.documents.contacts.card.Card;
import ru.cynelin.edo.documents.contacts.card.Definition;
import ru.cynelin.edo.documents.contacts.card.Description;
import ru.cynelin.edo.documents.contacts.card.Participant;
import ru.cynelin.edo.documents.contacts.card.Signer;
import ru.cynelin.edo.documents.contacts.warrant.ObjectFactory;
import ru.cynelin.edo.documents.contacts.warrant.Warrant;
import ru.cynelin.edo.documents.contacts.warrant.Доверенность;
import ru.cynelin.edo.documents.service.correction.СвПродПокТип;
import ru.cynelin.edo.documents.service.pdotpr.ОтпрПол;
import ru.cynelin.edo.documents.service.v103.izvpol.СвИнУчЭДОНеУчТип;
import ru.cynelin.edo.documents.service.v103.izvpol.ФЛТип;
import ru.cynelin.edo.documents.service.v103.izvpol.ЮЛТип;
import ru.cynelin.edo.documents.СвИПТип;
import ru.cynelin.edo.documents.СвФЛТип;
import ru.cynelin.edo.documents.УчастникТип;
import ru.cynelin.edo.documents.ФИОТип;
import ru.cynelin.edo.documents.Файл;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;

public class TaxcomUtils {

    /**
     * Shared factory used only by getWarrant to create every node of the warrant tree.
     */
    private static final ObjectFactory WARRANT_FACTORY = new ObjectFactory();

    private static final Logger log = LoggerFactory.getLogger(TaxcomUtils.class);

    /**
     * Walks EDO_LOG_PATH recursively, since TrueFileFilter as the directory filter descends into
     * every subdirectory, and deletes files modified at or before a cutoff one month before the
     * current date (AgeFileFilter with acceptOlder=true). Any exception, such as a missing
     * directory, is caught and logged as a warning, so the method never throws to its caller.
     */
    static void deleteOldFiles() {
        try {
            // The formatter is used only for debug messages; a new one is created per call because
            // SimpleDateFormat is not thread-safe.
            final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            final Date cutoffDate = DateConverters.toDate(Now.localDate().minusMonths(1));
            log.debug("Cutoff date is {}", dateFormat.format(cutoffDate));
            final AgeFileFilter filter = new AgeFileFilter(cutoffDate, true);
            final Iterator<File> filesToDelete = FileUtils.iterateFiles(AbstractEdoPlugin.EDO_LOG_PATH.toFile(), filter, TrueFileFilter.TRUE);
            while (filesToDelete.hasNext()) {
                final File file = filesToDelete.next();
                final String fileAge = dateFormat.format(file.lastModified());
                // deleteQuietly does not throw when a file cannot be removed, so the following
                // debug line is logged even for files that remain on disk.
                FileUtils.deleteQuietly(file);
                log.debug("Old file {} modified at {} has deleted", file.getName(), fileAge);
            }
        } catch (Exception e) {
            log.warn("Can't delete old files in folder {}", AbstractEdoPlugin.EDO_LOG_PATH.toAbsolutePath());
        }
    }

    /**
     * The getter runs only when the current value is blank (null, empty or whitespace), so a
     * non-blank value is never overwritten and the getter's work is skipped in that case.
     */
    static void setIfBlank(Supplier<String> value, Consumer<String> setter, Supplier<String> getter) {
        if (StringUtils.isBlank(value.get())) {
            setter.accept(getter.get());
        }
    }

    /**
     * Reply card: sender and receiver are taken crosswise from the received container's card, so
     * the new card goes back to whoever sent the original.
     */
    @NotNull
    static Card getCardToSend(EdoReglament reglament, EdoTransaction transaction, EdoContainer<?> originalContainer) {
        final Card card = createCard(reglament, transaction);
        card.setSender(originalContainer.getCard().getReceiver());
        card.setReceiver(originalContainer.getCard().getSender());
        return card;
    }

    /**
     * Outgoing card whose sender is built from a plain id and whose receiver is built by EdoMapper
     * from the transaction and the document's participant block.
     */
    @NotNull
    static Card getCardToSend(EdoReglament reglament, EdoTransaction transaction, String senderId, Файл.СвУчДокОбор свУчДокОбор) {
        final Card card = createCard(reglament, transaction);
        card.setSender(EdoMapper.createParticipant(senderId));
        card.setReceiver(EdoMapper.createParticipant(transaction, свУчДокОбор));
        return card;
    }

    /**
     * Builds the parts common to both getCardToSend overloads: a type that needs no re-signing, a
     * description from EdoMapper and an empty identifiers block; sender and receiver are left for
     * the caller to set.
     */
    @NotNull
    private static Card createCard(EdoReglament reglament, EdoTransaction transaction) {
        final Card card = new Card();
        final Definition.Type type = new Definition.Type();
        type.setResignRequired(false);
        type.setName(getTypeName(reglament, transaction));
        card.setType(type);
        card.setDescription(EdoMapper.createCardDescription());
        card.setIdentifiers(new Definition.Identifiers());
        return card;
    }

    /**
     * A non-cancellation transaction under the Nonformalized reglament gets the fixed type
     * "Other". A Nonformalized cancellation falls out of the switch, as does every other
     * reglament, and uses the transaction's own type name.
     */
    private static String getTypeName(EdoReglament reglament, EdoTransaction transaction) {
        switch (reglament) {
            case Nonformalized:
                if (!transaction.isCancellation()) {
                    return "Other";
                }
        }
        return transaction.getTypeName();
    }

    /**
     * Name and INN come from the sender abonent, but if either is blank both are replaced from the
     * first signer's person, so a non-blank name is also overwritten. Without signers or a person
     * the abonent values, possibly blank, are kept. Id and KPP always come from the abonent; the
     * receiver KPP is copied exactly as fillReceiverInfo does.
     */
    static void fillShipperInfo(Card card, EdoWayBill wayBill, DocumentEntity document) {
        final Participant.Abonent abonent = card.getSender().getAbonent();
        String name = abonent.getName();
        String inn = abonent.getInn();
        if (StringUtils.isBlank(name) || StringUtils.isBlank(inn)) {
            // Substitutes an empty Signers object so that a card without signers skips the lookup
            // instead of failing.
            final Card.Signers signers = ObjectUtils.defaultIfNull(card.getSigners(), new Card.Signers());
            final List<Signer> signer = signers.getSigner();
            if (!signer.isEmpty()) {
                final Signer next = signer.iterator().next();
                final Signer.Person person = next.getPerson();
                if (person != null) {
                    // The name is assembled as last name, first name, patronymic by
                    // EdoMapper.concatName.
                    name = EdoMapper.concatName(person.getLastName(), person.getFirstName(), person.getPatronimic());
                    inn = person.getInn();
                }
            }
        }
        document.setShipper(name);
        wayBill.setShipperId(abonent.getId())
                .setShipperName(name)
                .setShipperInn(inn)
                .setShipperKpp(abonent.getKpp());

        final String receiverKpp = card.getReceiver().getAbonent().getKpp();
        wayBill.setReceiverKpp(receiverKpp);
        document.setReceiverKpp(receiverKpp);
    }

    /**
     * Copies only the receiver abonent's KPP, to both the waybill and the document entity.
     */
    static void fillReceiverInfo(Card card, EdoWayBill wayBill, DocumentEntity document) {
        final String receiverKpp = card.getReceiver().getAbonent().getKpp();
        wayBill.setReceiverKpp(receiverKpp);
        document.setReceiverKpp(receiverKpp);
    }

    /**
     * Looks for an additional parameter named "Номер", compared case-insensitively, and returns
     * the first match's value. If none matches, or the match has a null value (Optional.map then
     * yields empty), the raw document id is returned.
     */
    static String getNonformalizedNumber(RawEdoDoc rawEdoDoc, EdoContainer<Object> invoiceContainer) {
        final Card card = invoiceContainer.getCard();
        try {
            return card.getDescription().getAdditionalData().getAdditionalParameter().stream()
                    .filter(additionalParameter -> StringUtils.equalsIgnoreCase(additionalParameter.getName(), "Номер"))
                    .findFirst()
                    .map(Description.AdditionalData.AdditionalParameter::getValue)
                    .orElse(rawEdoDoc.getDocId());
        } catch (Exception ignored) {
            // Any failure along the getter chain, such as a card without description or additional
            // data, also falls back to the document id.
            return rawEdoDoc.getDocId();
        }
    }

    /**
     * Добавляет информацию об участнике документооборота (отправителе, получателе)
     */
    @NotNull
    static Файл.СвУчДокОбор createParticipantInfo(EdoContainer<?> container) {
        final Card card = container.getCard();
        final Participant.Abonent sender = card.getSender().getAbonent();
        final Participant.Abonent receiver = card.getReceiver().getAbonent();
        // Both routing ids come from the abonent ids. Only the sender gets a СвОЭДОтпр block, and
        // its INN is stored as ИННЮЛ whatever kind of party the sender is.
        final Файл.СвУчДокОбор participantInfo = new Файл.СвУчДокОбор();
        participantInfo.setИдОтпр(sender.getId());
        participantInfo.setИдПол(receiver.getId());
        final Файл.СвУчДокОбор.СвОЭДОтпр senderInfo = new Файл.СвУчДокОбор.СвОЭДОтпр();
        senderInfo.setИдЭДО(sender.getId());
        senderInfo.setИННЮЛ(sender.getInn());
        senderInfo.setНаимОрг(sender.getName());
        participantInfo.setСвОЭДОтпр(senderInfo);
        return participantInfo;
    }

    /**
     * The participant sender takes precedence over the correction sender, and within each a legal
     * entity is checked first. When both are null, or neither has a recognised subtype, only
     * ИдУчастЭДО is set from id.
     */
    static ru.cynelin.edo.documents.service.v103.izvpol.Файл.Документ.ОтпрДок getSender(УчастникТип.ИдСв participantSender,
                                                                                СвПродПокТип.ИдСв correctionSender,
                                                                                String id) {
        final ru.cynelin.edo.documents.service.v103.izvpol.Файл.Документ.ОтпрДок senderDoc = new ru.cynelin.edo.documents.service.v103.izvpol.Файл.Документ.ОтпрДок();
        senderDoc.setИдУчастЭДО(id);
        if (participantSender != null) {
            final УчастникТип.ИдСв.СвЮЛУч senderUL = participantSender.getСвЮЛУч();
            final СвФЛТип senderFL = participantSender.getСвФЛУчастФХЖ();
            final СвИПТип senderIP = participantSender.getСвИП();
            if (senderUL != null) {
                final ЮЛТип user = new ЮЛТип();
                user.setИННЮЛ(senderUL.getИННЮЛ());
                user.setКПП(senderUL.getКПП());
                user.setНаимОрг(senderUL.getНаимОрг());
                senderDoc.setЮЛ(user);
            } else if (senderFL != null || senderIP != null) {
                if (senderFL != null) {
                    final ФИОТип fio = senderFL.getФИО();
                    // Arguments follow fillSender's order: INN, first name, patronymic, surname.
                    senderDoc.setФЛ(fillSender(senderFL.getИННФЛ(), fio.getИмя(), fio.getОтчество(), fio.getФамилия()));
                } else {
                    final ФИОТип fio = senderIP.getФИО();
                    senderDoc.setИП(fillSender(senderIP.getИННФЛ(), fio.getИмя(), fio.getОтчество(), fio.getФамилия()));
                }
            }
        } else if (correctionSender != null) {
            // Correction senders can be a foreign party not registered in EDO, an entrepreneur or
            // a legal entity; there is no plain individual variant here.
            final СвПродПокТип.ИдСв.СвИнНеУч свИнНеУч = correctionSender.getСвИнНеУч();
            final ru.cynelin.edo.documents.service.correction.СвИПТип свИП = correctionSender.getСвИП();
            final СвПродПокТип.ИдСв.СвЮЛУч свЮЛУч = correctionSender.getСвЮЛУч();
            if (свЮЛУч != null) {
                final ЮЛТип user = new ЮЛТип();
                user.setИННЮЛ(свЮЛУч.getИННЮЛ());
                user.setКПП(свЮЛУч.getКПП());
                user.setНаимОрг(свЮЛУч.getНаимОрг());
                senderDoc.setЮЛ(user);
            } else if (свИнНеУч != null || свИП != null) {
                if (свИнНеУч != null) {
                    // A foreign non-registered party carries only a name and free-form other
                    // details, no INN or KPP.
                    final СвИнУчЭДОНеУчТип свИнУчастНеУч = new СвИнУчЭДОНеУчТип();
                    свИнУчастНеУч.setНаим(свИнНеУч.getНаимОрг());
                    свИнУчастНеУч.setИныеСвед(свИнНеУч.getИныеСвед());
                    senderDoc.setСвИнУчастНеУч(свИнУчастНеУч);
                } else {
                    final ФИОТип fio = свИП.getФИО();
                    senderDoc.setИП(fillSender(свИП.getИННФЛ(), fio.getИмя(), fio.getОтчество(), fio.getФамилия()));
                }
            }
        }
        return senderDoc;
    }

    /**
     * Parameter order is INN, first name, patronymic, surname, which differs from the usual
     * written order of a Russian full name; callers pass Имя, Отчество, Фамилия in that sequence.
     */
    private static ФЛТип fillSender(String id, String name, String patronymic, String surname) {
        final ФЛТип result = new ФЛТип();
        result.setИННФЛ(id);
        final ru.cynelin.edo.documents.service.v103.izvpol.ФИОТип fio = new ru.cynelin.edo.documents.service.v103.izvpol.ФИОТип();
        fio.setИмя(name);
        fio.setОтчество(patronymic);
        fio.setФамилия(surname);
        result.setФИО(fio);
        return result;
    }

    /**
     * Copies ИдУчастЭДО directly; a legal entity takes precedence over an entrepreneur, and if
     * neither is present the block carries only the id. The entrepreneur's name is copied field by
     * field because the source and target ФИОТип are different classes.
     */
    static ru.cynelin.edo.documents.service.v103.izvpol.Файл.Документ.ОтпрДок getSender(ОтпрПол sender) {
        final ru.cynelin.edo.documents.service.v103.izvpol.Файл.Документ.ОтпрДок senderDoc = new ru.cynelin.edo.documents.service.v103.izvpol.Файл.Документ.ОтпрДок();
        senderDoc.setИдУчастЭДО(sender.getИдУчастЭДО());
        final ОтпрПол.ОтпрЮЛ senderUL = sender.getОтпрЮЛ();
        final ОтпрПол.ОтпрИП senderIP = sender.getОтпрИП();
        if (senderUL != null) {
            final ЮЛТип ul = new ЮЛТип();
            ul.setИННЮЛ(senderUL.getИННЮЛ());
            ul.setКПП(senderUL.getКПП());
            ul.setНаимОрг(senderUL.getНаимОрг());
            senderDoc.setЮЛ(ul);
        } else if (senderIP != null) {
            final ФЛТип ip = new ФЛТип();
            ip.setИННФЛ(senderIP.getИННФЛ());
            final ru.cynelin.edo.documents.service.v103.izvpol.ФИОТип fio = new ru.cynelin.edo.documents.service.v103.izvpol.ФИОТип();
            final ФИОТип fioType = senderIP.getФИО();
            fio.setИмя(fioType.getИмя());
            fio.setОтчество(fioType.getОтчество());
            fio.setФамилия(fioType.getФамилия());
            ip.setФИО(fio);
            senderDoc.setИП(ip);
        }
        return senderDoc;
    }

    /**
     * Whether the abonent has a KPP decides the party kind. A blank KPP is treated as an
     * entrepreneur with the name split into parts by parseFIO; otherwise it is a legal entity with
     * INN, KPP and the name kept whole.
     */
    static ru.cynelin.edo.documents.service.v103.izvpol.Файл.Документ.ОтпрДок getSender(Participant.Abonent sender) {
        final ru.cynelin.edo.documents.service.v103.izvpol.Файл.Документ.ОтпрДок senderDoc = new ru.cynelin.edo.documents.service.v103.izvpol.Файл.Документ.ОтпрДок();
        senderDoc.setИдУчастЭДО(sender.getId());
        if (StringUtils.isBlank(sender.getKpp())) {
            final ФЛТип ip = new ФЛТип();
            ip.setИННФЛ(sender.getInn());
            ip.setФИО(parseFIO(sender.getName()));
            senderDoc.setИП(ip);
        } else {
            final ЮЛТип ul = new ЮЛТип();
            ul.setИННЮЛ(sender.getInn());
            ul.setКПП(sender.getKpp());
            ul.setНаимОрг(sender.getName());
            senderDoc.setЮЛ(ul);
        }
        return senderDoc;
    }

    /**
     * Splits on single spaces and fills from the end: the last three tokens become surname, first
     * name and patronymic, so for "X A B C" the surname is A and X is dropped. Two tokens give
     * surname and first name, one gives surname only, and null gives an empty object. Consecutive
     * spaces yield empty tokens: "A  B" splits into A, "" and B, giving an empty first name and
     * patronymic B.
     */
    private static ru.cynelin.edo.documents.service.v103.izvpol.ФИОТип parseFIO(String value) {
        final ru.cynelin.edo.documents.service.v103.izvpol.ФИОТип result = new ru.cynelin.edo.documents.service.v103.izvpol.ФИОТип();
        if (value == null) {
            return result;
        }
        final String[] name = value.split(" ");
        if (name.length > 2) {
            result.setОтчество(name[name.length - 1]);
            result.setИмя(name[name.length - 2]);
            result.setФамилия(name[name.length - 3]);
        } else if (name.length > 1) {
            result.setИмя(name[name.length - 1]);
            result.setФамилия(name[name.length - 2]);
        } else if (name.length > 0) {
            result.setФамилия(name[name.length - 1]);
        }
        return result;
    }

    /**
     * Reads the warrant file and parses it with the supplied function; a null result means no
     * warrant and null is returned. Otherwise it builds one warrant card listing the warrant
     * image, one signature file and one file to sign, plus two additional parameters with the
     * attorney's issue date and validity term. The bare braces only scope the local variables of
     * each subtree.
     */
    public static Warrant getWarrant(String signFileName,
                                     @NotNull Path warrantFile,
                                     @NotNull Path warrantSignature,
                                     Function<byte[], Доверенность> function) {
        final Доверенность attorney = function.apply(BytesUtils.readAllBytes(warrantFile));
        if (attorney == null) {
            return null;
        }
        final Warrant warrant = WARRANT_FACTORY.createWarrant();
        final Warrant.WarrantCard warrantCard = WARRANT_FACTORY.createWarrantWarrantCard();
        {
            final Warrant.WarrantCard.Description description = WARRANT_FACTORY.createWarrantWarrantCardDescription();
            {
                final Warrant.WarrantCard.Description.Files files = WARRANT_FACTORY.createWarrantWarrantCardDescriptionFiles();
                final Warrant.WarrantCard.Description.Files.WarrantImage image = WARRANT_FACTORY.createWarrantWarrantCardDescriptionFilesWarrantImage();
                // Only the last path element is stored, so the card names files without their
                // directories.
                image.setPath(warrantFile.getFileName().toString());
                files.setWarrantImage(image);
                final Warrant.WarrantCard.Description.Files.WarrantSignature signature = WARRANT_FACTORY.createWarrantWarrantCardDescriptionFilesWarrantSignature();
                signature.setPath(warrantSignature.getFileName().toString());
                // The signature list can hold several entries; exactly one is added here.
                files.getWarrantSignature().add(signature);
                description.setFiles(files);
            }
            warrantCard.setDescription(description);
            final Warrant.WarrantCard.ToSign toSign = WARRANT_FACTORY.createWarrantWarrantCardToSign();
            {
                final Warrant.WarrantCard.ToSign.DocSign docSign = WARRANT_FACTORY.createWarrantWarrantCardToSignDocSign();
                docSign.setFile(signFileName);
                toSign.getDocSign().add(docSign);
            }
            warrantCard.setToSign(toSign);
            final Warrant.WarrantCard.AdditionalData additionalData = WARRANT_FACTORY.createWarrantWarrantCardAdditionalData();
            {
                final Warrant.WarrantCard.AdditionalData.AdditionalParameter parameter = WARRANT_FACTORY.createWarrantWarrantCardAdditionalDataAdditionalParameter();
                // Issue date of the power of attorney, read from its СвДов section; the chain
                // assumes Документ, Довер and СвДов are all present.
                parameter.setName("МЧДДействительнаС");
                parameter.setValue(attorney.getДокумент().getДовер().getСвДов().getДатаВыдДовер());
                additionalData.getAdditionalParameter().add(parameter);
            }
            {
                final Warrant.WarrantCard.AdditionalData.AdditionalParameter parameter = WARRANT_FACTORY.createWarrantWarrantCardAdditionalDataAdditionalParameter();
                // Validity term from the same СвДов section, stored under the closing-date
                // parameter name.
                parameter.setName("МЧДДействительнаПо");
                parameter.setValue(attorney.getДокумент().getДовер().getСвДов().getСрокДейст());
                additionalData.getAdditionalParameter().add(parameter);
            }
            warrantCard.setAdditionalData(additionalData);
        }
        warrant.getWarrantCard().add(warrantCard);
        return warrant;
    }

    /**
     * Returns an empty array on any failure, such as a missing or unreadable file, so callers
     * cannot tell a failed read from an empty file.
     */
    public static byte[] readAllBytes(Path path) {
        try {
            return Files.readAllBytes(path);
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
