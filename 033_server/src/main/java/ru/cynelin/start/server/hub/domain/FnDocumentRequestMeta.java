/*
 * Task data naming a document by fdNumber and fnNumber. Both start null, setters return this for
 * chaining, and toString prints both values.
 */
package ru.cynelin.start.server.hub.domain;

import ru.cynelin.start.server.hub.task.BaseTaskData;

public class FnDocumentRequestMeta implements BaseTaskData {

    private static final long serialVersionUID = 5417683120767136832L;

    /**
     * A Long, so an unset number is null rather than 0.
     */
    private Long fdNumber;
    private String fnNumber;

    public Long getFdNumber() {
        return fdNumber;
    }

    public FnDocumentRequestMeta setFdNumber(Long fdNumber) {
        this.fdNumber = fdNumber;
        return this;
    }

    public String getFnNumber() {
        return fnNumber;
    }

    public FnDocumentRequestMeta setFnNumber(String fnNumber) {
        this.fnNumber = fnNumber;
        return this;
    }

    @Override
    public String toString() {
        return "FnDocumentRequestMeta{" + "fdNumber=" + fdNumber + ", fnNumber='" + fnNumber + '\'' + '}';
    }
}
