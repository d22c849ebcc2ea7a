/*
 * Wraps a NoAnswerTTN reply as a Document: the id and the reply date are kept, and every no-answer
 * entry is converted once into an EgaisReplyNATTNPosition at construction.
 */
package ru.vallera.pos.egais;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.pos.egais.documents.NoAnswerTTN;
import ru.cynelin.utils.time.DateConverters;

public class EgaisReplyNATTN implements Serializable, Document {

    private final DocId docId;

    private final LocalDate replyDate;

    private final List<EgaisReplyNATTNPosition> positions;

    public EgaisReplyNATTN(DocId docId, NoAnswerTTN replyNoAnswerTTN) {
        this.docId = docId;
        // The reply date is turned into a LocalDateTime and its time of day dropped, so
        // getDocumentDate holds only the day.
        this.replyDate = DateConverters.toLocalDateTime(replyNoAnswerTTN.getReplyDate()).toLocalDate();
        this.positions = replyNoAnswerTTN.getTtnlist().getNoAnswer().stream()
                .map(EgaisReplyNATTNPosition::new)
                .collect(Collectors.toList());
    }

    public List<EgaisReplyNATTNPosition> getPositions() {
        return positions;
    }

    @Override
    public DocId getUrl() {
        return docId;
    }

    @Override
    public LocalDate getDocumentDate() {
        return replyDate;
    }
}
