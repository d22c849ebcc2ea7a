package ru.cynelin.edo.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding for the XML type УчастникТип. With FIELD access JAXB reads and writes the annotated
 * fields directly, so getters and setters play no part in marshalling and any logic added to them
 * is bypassed. The propOrder list names Java fields, not XML names, and fixes the order of child
 * elements on output. Renaming a field means updating that list too, or building the JAXB context
 * fails.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "УчастникТип", propOrder = {
    "идСв",
    "адрес",
    "контакт",
    "банкРекв"
})
public class ParticipantType {

    // Marked required, but that flag only shapes a generated schema. Without schema validation, a
    // document lacking ИдСв still unmarshals and leaves this field null, so code reading it should
    // allow for that.
    @XmlElement(name = "ИдСв", required = true)
    protected ParticipantType.IdInfo идСв;
    // Address, contact and bank details are optional. Each is null when absent from the input, and
    // a null value is left out entirely when marshalling rather than written as an empty element.
    @XmlElement(name = "Адрес")
    protected AddressType адрес;
    @XmlElement(name = "Контакт")
    protected ContactType контакт;
    @XmlElement(name = "БанкРекв")
    protected ParticipantType.BankDetails банкРекв;
    // These four values travel as attributes of the participant element, not as child elements, so
    // propOrder does not govern them. A null attribute is omitted from the output.
    @XmlAttribute(name = "ОКПО")
    protected String окпо;
    @XmlAttribute(name = "СтруктПодр")
    protected String структПодр;
    @XmlAttribute(name = "ИнфДляУчаст")
    protected String инфДляУчаст;
    @XmlAttribute(name = "КраткНазв")
    protected String краткНазв;

    /**
     * Gets the value of the идСв property.
     * 
     * @return
     *     possible object is
     *     {@link ParticipantType.IdInfo }
     *     
     */
    public ParticipantType.IdInfo getИдСв() {
        // Returns the held object itself, so changes made through it alter this participant.
        return идСв;
    }

    /**
     * Sets the value of the идСв property.
     * 
     * @param value
     *     allowed object is
     *     {@link ParticipantType.IdInfo }
     *     
     */
    public void setИдСв(ParticipantType.IdInfo value) {
        // No check is made here. Setting null drops the required ИдСв element from the next
        // marshalled document.
        this.идСв = value;
    }

    /**
     * Gets the value of the адрес property.
     * 
     * @return
     *     possible object is
     *     {@link AddressType }
     *     
     */
    public AddressType getАдрес() {
        return адрес;
    }

    /**
     * Sets the value of the адрес property.
     * 
     * @param value
     *     allowed object is
     *     {@link AddressType }
     *     
     */
    public void setАдрес(AddressType value) {
        this.адрес = value;
    }

    /**
     * Gets the value of the контакт property.
     * 
     * @return
     *     possible object is
     *     {@link ContactType }
     *     
     */
    public ContactType getКонтакт() {
        return контакт;
    }

    /**
     * Sets the value of the контакт property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContactType }
     *     
     */
    public void setКонтакт(ContactType value) {
        this.контакт = value;
    }

    /**
     * Gets the value of the банкРекв property.
     * 
     * @return
     *     possible object is
     *     {@link ParticipantType.BankDetails }
     *     
     */
    public ParticipantType.BankDetails getБанкРекв() {
        return банкРекв;
    }

    /**
     * Sets the value of the банкРекв property.
     * 
     * @param value
     *     allowed object is
     *     {@link ParticipantType.BankDetails }
     *     
     */
    public void setБанкРекв(ParticipantType.BankDetails value) {
        this.банкРекв = value;
    }

    /**
     * Gets the value of the окпо property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getОКПО() {
        return окпо;
    }

    /**
     * Sets the value of the окпо property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setОКПО(String value) {
        this.окпо = value;
    }

    /**
     * Gets the value of the структПодр property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getСтруктПодр() {
        return структПодр;
    }

    /**
     * Sets the value of the структПодр property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setСтруктПодр(String value) {
        this.структПодр = value;
    }

    /**
     * Gets the value of the инфДляУчаст property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getИнфДляУчаст() {
        return инфДляУчаст;
    }

    /**
     * Sets the value of the инфДляУчаст property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setИнфДляУчаст(String value) {
        this.инфДляУчаст = value;
    }

    /**
     * Gets the value of the краткНазв property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getКраткНазв() {
        return краткНазв;
    }

    /**
     * Sets the value of the краткНазв property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setКраткНазв(String value) {
        this.краткНазв = value;
    }


    // Anonymous nested type (empty name), reachable only through банкРекв. The account number is
    // an attribute of this element, while the bank's own data sits in a child element.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "свБанк"
    })
    public static class BankDetails {

        // Optional; null when the input has no СвБанк element.
        @XmlElement(name = "СвБанк")
        protected ParticipantType.BankDetails.BankInfo свБанк;
        // Kept as a String, so leading zeros survive and no digit check is made.
        @XmlAttribute(name = "НомерСчета")
        protected String номерСчета;

        /**
         * Gets the value of the свБанк property.
         * 
         * @return
         *     possible object is
         *     {@link ParticipantType.BankDetails.BankInfo }
         *     
         */
        public ParticipantType.BankDetails.BankInfo getСвБанк() {
            return свБанк;
        }

        /**
         * Sets the value of the свБанк property.
         * 
         * @param value
         *     allowed object is
         *     {@link ParticipantType.BankDetails.BankInfo }
         *     
         */
        public void setСвБанк(ParticipantType.BankDetails.BankInfo value) {
            this.свБанк = value;
        }

        /**
         * Gets the value of the номерСчета property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getНомерСчета() {
            return номерСчета;
        }

        /**
         * Sets the value of the номерСчета property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setНомерСчета(String value) {
            this.номерСчета = value;
        }


        // Holds attributes only, which is why it declares no propOrder. Every attribute is
        // optional and comes back null when missing.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class BankInfo {

            @XmlAttribute(name = "НаимБанк")
            protected String наимБанк;
            /**
             * БИК and КорСчет are strings as well; no format is checked here.
             */
            @XmlAttribute(name = "БИК")
            protected String бик;
            @XmlAttribute(name = "КорСчет")
            protected String корСчет;

            /**
             * Gets the value of the наимБанк property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getНаимБанк() {
                return наимБанк;
            }

            /**
             * Sets the value of the наимБанк property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setНаимБанк(String value) {
                this.наимБанк = value;
            }

            /**
             * Gets the value of the бик property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getБИК() {
                return бик;
            }

            /**
             * Sets the value of the бик property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setБИК(String value) {
                this.бик = value;
            }

            /**
             * Gets the value of the корСчет property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getКорСчет() {
                return корСчет;
            }

            /**
             * Sets the value of the корСчет property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setКорСчет(String value) {
                this.корСчет = value;
            }

        }

    }


    // Anonymous nested type with four alternative identification blocks, written in the order
    // given by propOrder. Nothing in this class ensures that exactly one is set. Unmarshalling
    // fills whichever are present and leaves the rest null, so callers should check each one.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "свИП",
        "свЮЛУч",
        "свИнНеУч",
        "свФЛУчастФХЖ"
    })
    public static class IdInfo {

        // СвИП and СвФЛУчастФХЖ use types declared outside this class. The other two use nested
        // types that exist only here.
        @XmlElement(name = "СвИП")
        protected IndividualEntrepreneurInfo свИП;
        @XmlElement(name = "СвЮЛУч")
        protected ParticipantType.IdInfo.LegalEntityInfo свЮЛУч;
        @XmlElement(name = "СвИнНеУч")
        protected ParticipantType.IdInfo.OtherParticipantInfo свИнНеУч;
        @XmlElement(name = "СвФЛУчастФХЖ")
        protected IndividualParticipantInfo свФЛУчастФХЖ;

        /**
         * Gets the value of the свИП property.
         * 
         * @return
         *     possible object is
         *     {@link IndividualEntrepreneurInfo }
         *     
         */
        public IndividualEntrepreneurInfo getСвИП() {
            return свИП;
        }

        /**
         * Sets the value of the свИП property.
         * 
         * @param value
         *     allowed object is
         *     {@link IndividualEntrepreneurInfo }
         *     
         */
        public void setСвИП(IndividualEntrepreneurInfo value) {
            this.свИП = value;
        }

        /**
         * Gets the value of the свЮЛУч property.
         * 
         * @return
         *     possible object is
         *     {@link ParticipantType.IdInfo.LegalEntityInfo }
         *     
         */
        public ParticipantType.IdInfo.LegalEntityInfo getСвЮЛУч() {
            return свЮЛУч;
        }

        /**
         * Sets the value of the свЮЛУч property.
         * 
         * @param value
         *     allowed object is
         *     {@link ParticipantType.IdInfo.LegalEntityInfo }
         *     
         */
        public void setСвЮЛУч(ParticipantType.IdInfo.LegalEntityInfo value) {
            this.свЮЛУч = value;
        }

        /**
         * Gets the value of the свИнНеУч property.
         * 
         * @return
         *     possible object is
         *     {@link ParticipantType.IdInfo.OtherParticipantInfo }
         *     
         */
        public ParticipantType.IdInfo.OtherParticipantInfo getСвИнНеУч() {
            return свИнНеУч;
        }

        /**
         * Sets the value of the свИнНеУч property.
         * 
         * @param value
         *     allowed object is
         *     {@link ParticipantType.IdInfo.OtherParticipantInfo }
         *     
         */
        public void setСвИнНеУч(ParticipantType.IdInfo.OtherParticipantInfo value) {
            this.свИнНеУч = value;
        }

        /**
         * Gets the value of the свФЛУчастФХЖ property.
         * 
         * @return
         *     possible object is
         *     {@link IndividualParticipantInfo }
         *     
         */
        public IndividualParticipantInfo getСвФЛУчастФХЖ() {
            return свФЛУчастФХЖ;
        }

        /**
         * Sets the value of the свФЛУчастФХЖ property.
         * 
         * @param value
         *     allowed object is
         *     {@link IndividualParticipantInfo }
         *     
         */
        public void setСвФЛУчастФХЖ(IndividualParticipantInfo value) {
            this.свФЛУчастФХЖ = value;
        }


        // Only НаимОрг is required. Идентиф and ИныеСвед are optional attributes and come back
        // null when missing.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class OtherParticipantInfo {

            /**
             * As with ИдСв, required here only affects a generated schema. An unmarshalled element
             * lacking this attribute leaves the field null.
             */
            @XmlAttribute(name = "НаимОрг", required = true)
            protected String наимОрг;
            @XmlAttribute(name = "Идентиф")
            protected String идентиф;
            @XmlAttribute(name = "ИныеСвед")
            protected String иныеСвед;

            /**
             * Gets the value of the наимОрг property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getНаимОрг() {
                return наимОрг;
            }

            /**
             * Sets the value of the наимОрг property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setНаимОрг(String value) {
                this.наимОрг = value;
            }

            /**
             * Gets the value of the идентиф property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getИдентиф() {
                return идентиф;
            }

            /**
             * Sets the value of the идентиф property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setИдентиф(String value) {
                this.идентиф = value;
            }

            /**
             * Gets the value of the иныеСвед property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getИныеСвед() {
                return иныеСвед;
            }

            /**
             * Sets the value of the иныеСвед property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setИныеСвед(String value) {
                this.иныеСвед = value;
            }

        }


        // НаимОрг is required. ИННЮЛ, ДефИННЮЛ and КПП are all optional, and nothing here demands
        // that either ИННЮЛ or ДефИННЮЛ be present or that only one of them be set.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class LegalEntityInfo {

            @XmlAttribute(name = "НаимОрг", required = true)
            protected String наимОрг;
            /**
             * Stored as a string, so leading zeros are kept; length and check digits are not
             * verified here.
             */
            @XmlAttribute(name = "ИННЮЛ")
            protected String иннюл;
            @XmlAttribute(name = "ДефИННЮЛ")
            protected String дефИННЮЛ;
            @XmlAttribute(name = "КПП")
            protected String кпп;

            /**
             * Gets the value of the наимОрг property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getНаимОрг() {
                return наимОрг;
            }

            /**
             * Sets the value of the наимОрг property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setНаимОрг(String value) {
                this.наимОрг = value;
            }

            /**
             * Gets the value of the иннюл property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getИННЮЛ() {
                return иннюл;
            }

            /**
             * Sets the value of the иннюл property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setИННЮЛ(String value) {
                this.иннюл = value;
            }

            /**
             * Gets the value of the дефИННЮЛ property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getДефИННЮЛ() {
                return дефИННЮЛ;
            }

            /**
             * Sets the value of the дефИННЮЛ property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setДефИННЮЛ(String value) {
                this.дефИННЮЛ = value;
            }

            /**
             * Gets the value of the кпп property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getКПП() {
                return кпп;
            }

            /**
             * Sets the value of the кпп property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setКПП(String value) {
                this.кпп = value;
            }

        }

    }

}
