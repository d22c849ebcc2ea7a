/*
 * Holds one Form B document as a Document: its fixed URL and full head, plus a registration id, a
 * position map and a set of linked URLs filled in later through setters or through the returned
 * set. Instances are ordered by registration id, which lets mostRecent choose one of two.
 */
package ru.vallera.pos.egais;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EgaisFormBInfo implements Serializable, Comparable<EgaisFormBInfo>, Document {
    private static final long serialVersionUID = 1L;

    private final FullEgaisHead fullEgaisHead;
    private final DocId url;
    private String wbRegId;
    private Map<String, String> positions;
    /**
     * Starts empty and is handed out directly by getLinkedUrls, so callers add links to this same
     * set.
     */
    private Set<DocId> linkedUrls = new HashSet<>();

    public EgaisFormBInfo(DocId url, FullEgaisHead fullEgaisHead) {
        this.url = url;
        this.fullEgaisHead = fullEgaisHead;
    }

   /**
    * Both objects must have a registration id set first, or getWBRegId().length() throws
    * NullPointerException; for example "A12" sorts after "B9" because it is longer.
    */
   @Override public int compareTo(EgaisFormBInfo other) {
    	//longer registration ids come later; equal lengths are compared ignoring case
    	int byLength = Integer.compare(getWBRegId().length(), other.getWBRegId().length());
    	if (byLength != 0)
    		return byLength;
    	return getWBRegId().compareToIgnoreCase(other.getWBRegId());
   }

    /**
     * When compareTo returns 0, formb2 is returned.
     */
    public static EgaisFormBInfo mostRecent(EgaisFormBInfo formb1, EgaisFormBInfo formb2) {
    	return (formb1.compareTo(formb2) > 0) ? formb1 : formb2;
    }

    public EgaisHead getHead() {
        return getFullEgaisHead().getHead();
    }

    public void setWBRegId(String WBRegId) {
        this.wbRegId = WBRegId;
    }

    public String getWBRegId() {
        return wbRegId;
    }

    @Override
    public LocalDate getDocumentDate() {
        return fullEgaisHead.getHead().getTTNDate();
    }

    @Override
    public DocId getUrl() {
        return url;
    }

    public FullEgaisHead getFullEgaisHead() {
        return fullEgaisHead;
    }

    public void setPositions(Map<String, String> positions) {
        this.positions = positions;
    }

    public Map<String, String> getPositions() {
        return positions;
    }

    @Override
    public String toString() {
        return "FormB{" +
                 wbRegId + " " +
                 fullEgaisHead +
                ", url=" + url +
                '}';
    }

    @Override
    public Set<DocId> getLinkedUrls() {
        return linkedUrls;
    }
}
