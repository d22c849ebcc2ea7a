/*
 * Binds the ProductRef_v2 mark-info block. It shares the XML type name MarkInfoType with
 * MarkInfoType, so only the namespace tells them apart. The structure is the same: a Type string,
 * a Ranges wrapper, and Range entries of Identity, Rank, Start and Last, written in propOrder
 * sequence. Range is nested inside this class's Ranges, which makes it a separate Java type from
 * MarkInfoType.Ranges.Range, and one cannot be assigned where the other is expected.
 */
package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MarkInfoType", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", propOrder = {
        "type",
        "ranges"
})
public class MarkInfoType2 {

    @XmlElement(name = "Type", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
    protected String type;
    // Null until setRanges receives one, so a Ranges must be built and set before any range can be
    // added.
    @XmlElement(name = "Ranges", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
    protected Ranges ranges;

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public Ranges getRanges() {
        return ranges;
    }

    public void setRanges(Ranges value) {
        this.ranges = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "range"
    })
    public static class Ranges {

        @XmlElement(name = "Range", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
        protected List<Range> range;

        // Lazily creates and returns the live list, so callers append Range objects to it rather
        // than replace it.
        public List<Range> getRange() {
            if (range == null) {
                range = new ArrayList<Range>();
            }
            return this.range;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
                "identity",
                "rank",
                "start",
                "last"
        })
        public static class Range {

            // Optional element. Rank, Start and Last are required by the binding but may still be
            // null in Java.
            @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
            protected String identity;
            @XmlElement(name = "Rank", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
            protected String rank;
            // These are text, not numbers: comparing "10" and "9" as strings puts "10" first, so
            // parse them before checking Start against Last.
            @XmlElement(name = "Start", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
            protected String start;
            @XmlElement(name = "Last", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", required = true)
            protected String last;

            public String getIdentity() {
                return identity;
            }

            public void setIdentity(String value) {
                this.identity = value;
            }

            public String getRank() {
                return rank;
            }

            public void setRank(String value) {
                this.rank = value;
            }

            public String getStart() {
                return start;
            }

            public void setStart(String value) {
                this.start = value;
            }

            public String getLast() {
                return last;
            }

            public void setLast(String value) {
                this.last = value;
            }

        }

    }

}
