/*
 * Binds a mark-info block in the ProductRef namespace on three nested levels. The outer type holds
 * a Type string and a Ranges wrapper, Ranges holds a list of Range entries, and each Range holds
 * Identity, Rank, Start and Last strings. Here propOrder fixes the output order of the elements.
 * To build one, set Type, create and set a Ranges, then add Range objects to the list from
 * getRange.
 */
package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MarkInfoType",  namespace = "http://fsrar.ru/WEGAIS/ProductRef",  propOrder = {
        "type",
        "ranges"
})
public class MarkInfoType {

    @XmlElement(name = "Type",  namespace = "http://fsrar.ru/WEGAIS/ProductRef", required = true)
    protected String type;
    @XmlElement(name = "Ranges", namespace = "http://fsrar.ru/WEGAIS/ProductRef", required = true)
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

    // Anonymous local type that is reached only through the outer Ranges element. The ranges field
    // stays null until setRanges is called, because nothing here creates it.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "range"
    })
    public static class Ranges {

        @XmlElement(name = "Range", namespace = "http://fsrar.ru/WEGAIS/ProductRef", required = true)
        protected List<Range> range;

        // Creates the list on the first call and hands back the field itself. A null or empty list
        // writes no Range elements.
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

            // Identity is the only optional element of a Range. The others are marked required,
            // though nothing here checks them for null.
            @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ProductRef")
            protected String identity;
            @XmlElement(name = "Rank", namespace = "http://fsrar.ru/WEGAIS/ProductRef", required = true)
            protected String rank;
            // Start and Last are held as strings, so numeric work needs parsing first: compared as
            // text, "10" sorts before "9".
            @XmlElement(name = "Start", namespace = "http://fsrar.ru/WEGAIS/ProductRef", required = true)
            protected String start;
            @XmlElement(name = "Last", namespace = "http://fsrar.ru/WEGAIS/ProductRef", required = true)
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
