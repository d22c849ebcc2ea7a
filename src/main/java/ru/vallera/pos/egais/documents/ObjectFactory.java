/*
 * Holds one no-argument factory method per bound class and per nested class, plus six element
 * declarations that wrap a String or Boolean value in a JAXBElement for elements scoped to
 * particular types. A JAXBContext created for this package, or from this class, learns its classes
 * from the return types of these methods and its scoped elements from the annotated ones. The
 * factory keeps no state, and each call returns a new, independent object.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Creates the EGAIS document classes of this package (JAXB registry).
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Every no-argument create method here only calls the class's no-argument constructor. The
	 * result therefore has all fields at their defaults (null references) and nothing filled in,
	 * so required elements must still be set before marshalling.
	 */
	public AMCforDocType createAMCforDocType() {
		return new AMCforDocType();
	}

	/**
	 * The return types of these methods are how a JAXBContext built for the package finds its
	 * classes. A class reached neither here nor through another bound class's fields would be
	 * unknown to that context, so removing a method can break unmarshalling of that type.
	 */
	public ActChargeOnPositionType2 createActChargeOnPositionType2() {
		return new ActChargeOnPositionType2();
	}

	/**
	 * Writing new Outer.Inner() without an outer instance compiles only because the nested class
	 * is static. The method name joins the outer and inner class names, the pattern used for every
	 * nested class in this factory.
	 */
	public ActChargeOnPositionType2.InformF1F2 createActChargeOnPositionType2InformF1F2() {
		return new ActChargeOnPositionType2.InformF1F2();
	}

	public ActChargeOnShopPositionType createActChargeOnShopPositionType() {
		return new ActChargeOnShopPositionType();
	}

	/**
	 * ActChargeOnTypeV2 is a class of its own, not a setting of another charge-on class. It gets
	 * its own method and its own Header and Content methods below.
	 */
	public ActChargeOnTypeV2 createActChargeOnTypeV2() {
		return new ActChargeOnTypeV2();
	}

	/**
	 * Documents split into Header and Content nested classes get one factory method per part. The
	 * two parts are separate objects that the caller creates independently of the outer document.
	 */
	public ActChargeOnTypeV2.Content createActChargeOnTypeV2Content() {
		return new ActChargeOnTypeV2.Content();
	}

	public ActChargeOnTypeV2.Header createActChargeOnTypeV2Header() {
		return new ActChargeOnTypeV2.Header();
	}

	public ActFixBarCode createActFixBarCode() {
		return new ActFixBarCode();
	}

	/**
	 * ActFixBarCode has no Type suffix, yet it has the same Header and Content pair. Method names
	 * follow the exact class names, so they cannot be built from a suffix rule.
	 */
	public ActFixBarCode.Content createActFixBarCodeContent() {
		return new ActFixBarCode.Content();
	}

	public ActFixBarCode.Header createActFixBarCodeHeader() {
		return new ActFixBarCode.Header();
	}

	public ActFixBarCodePositionType createActFixBarCodePositionType() {
		return new ActFixBarCodePositionType();
	}

	/**
	 * Two inventory registration documents exist side by side, one for form B content and one for
	 * F2 content. Each has its own Content and Header classes, and these are distinct Java types,
	 * so parts from one cannot be used in the other.
	 */
	public ActInventoryInformBReg createActInventoryInformBReg() {
		return new ActInventoryInformBReg();
	}

	public ActInventoryInformBReg.Content createActInventoryInformBRegContent() {
		return new ActInventoryInformBReg.Content();
	}

	public ActInventoryInformBReg.Header createActInventoryInformBRegHeader() {
		return new ActInventoryInformBReg.Header();
	}

	public ActInventoryInformF2Reg createActInventoryInformF2Reg() {
		return new ActInventoryInformF2Reg();
	}

	public ActInventoryInformF2Reg.Content createActInventoryInformF2RegContent() {
		return new ActInventoryInformF2Reg.Content();
	}

	public ActInventoryInformF2Reg.Header createActInventoryInformF2RegHeader() {
		return new ActInventoryInformF2Reg.Header();
	}

	public ActWriteOffPositionType createActWriteOffPositionType() {
		return new ActWriteOffPositionType();
	}

	public ActWriteOffPositionType2 createActWriteOffPositionType2() {
		return new ActWriteOffPositionType2();
	}

	public ActWriteOffPositionType3 createActWriteOffPositionType3() {
		return new ActWriteOffPositionType3();
	}

	/**
	 * ActWriteOffType, ActWriteOffTypeV2 and ActWriteOffTypeV3 each bring their own Content and
	 * Header classes. A Header built for one version is a different type from the Header of
	 * another.
	 */
	public ActWriteOffType createActWriteOffType() {
		return new ActWriteOffType();
	}

	public ActWriteOffType.Content createActWriteOffTypeContent() {
		return new ActWriteOffType.Content();
	}

	public ActWriteOffType.Header createActWriteOffTypeHeader() {
		return new ActWriteOffType.Header();
	}

	public ActWriteOffTypeV2 createActWriteOffTypeV2() {
		return new ActWriteOffTypeV2();
	}

	public ActWriteOffTypeV2.Content createActWriteOffTypeV2Content() {
		return new ActWriteOffTypeV2.Content();
	}

	public ActWriteOffTypeV2.Header createActWriteOffTypeV2Header() {
		return new ActWriteOffTypeV2.Header();
	}

	public ActWriteOffTypeV3 createActWriteOffTypeV3() {
		return new ActWriteOffTypeV3();
	}

	public ActWriteOffTypeV3.Content createActWriteOffTypeV3Content() {
		return new ActWriteOffTypeV3.Content();
	}

	public ActWriteOffTypeV3.Header createActWriteOffTypeV3Header() {
		return new ActWriteOffTypeV3.Header();
	}

	public AddFOType createAddFOType() {
		return new AddFOType();
	}

	public AddTSType createAddTSType() {
		return new AddTSType();
	}

	/**
	 * AscpNav has nested DataLevelGauge and Sensor classes. Asiiu and AsiiuTime each have their
	 * own Sensor and Data classes too, so these share simple names but are distinct Java types
	 * that must be qualified by their outer class.
	 */
	public AscpNav createAscpNav() {
		return new AscpNav();
	}

	public AscpNav.DataLevelGauge createAscpNavDataLevelGauge() {
		return new AscpNav.DataLevelGauge();
	}

	public AscpNav.Sensor createAscpNavSensor() {
		return new AscpNav.Sensor();
	}

	public Asiiu createAsiiu() {
		return new Asiiu();
	}

	public Asiiu.Data createAsiiuData() {
		return new Asiiu.Data();
	}

	public Asiiu.Sensor createAsiiuSensor() {
		return new Asiiu.Sensor();
	}

	public AsiiuTime createAsiiuTime() {
		return new AsiiuTime();
	}

	public AsiiuTime.Data createAsiiuTimeData() {
		return new AsiiuTime.Data();
	}

	public AsiiuTime.Sensor createAsiiuTimeSensor() {
		return new AsiiuTime.Sensor();
	}

	public BarcodeType createBarcodeType() {
		return new BarcodeType();
	}

	public Bktype createBktype() {
		return new Bktype();
	}

	public BoxamcType createBoxamcType() {
		return new BoxamcType();
	}

	public Boxtype createBoxtype() {
		return new Boxtype();
	}

	public ConfirmRepealWB createConfirmRepealWB() {
		return new ConfirmRepealWB();
	}

	public ConfirmRepealWB.Header createConfirmRepealWBHeader() {
		return new ConfirmRepealWB.Header();
	}

	/**
	 * DataType, DataType2 and DataType3 are unrelated classes as far as this factory is concerned.
	 * Each is created empty through its own method.
	 */
	public DataType createDataType() {
		return new DataType();
	}

	public DataType2 createDataType2() {
		return new DataType2();
	}

	public DataType3 createDataType3() {
		return new DataType3();
	}

	public DocBody createDocBody() {
		return new DocBody();
	}

	public DocDataType createDocDataType() {
		return new DocDataType();
	}

	public Documents createDocuments() {
		return new Documents();
	}

	public Documents.Owner createDocumentsOwner() {
		return new Documents.Owner();
	}

	public FLReplyType createFLReplyType() {
		return new FLReplyType();
	}

	public FLType createFLType() {
		return new FLType();
	}

	public FOType createFOType() {
		return new FOType();
	}

	public InfoVersionTTN createInfoVersionTTN() {
		return new InfoVersionTTN();
	}

	public InformABKeyType createInformABKeyType() {
		return new InformABKeyType();
	}

	public InformABRegType createInformABRegType() {
		return new InformABRegType();
	}

	public InformARegType createInformARegType() {
		return new InformARegType();
	}

	public InformAType createInformAType() {
		return new InformAType();
	}

	public InformBPositionType createInformBPositionType() {
		return new InformBPositionType();
	}

	public InformBType createInformBType() {
		return new InformBType();
	}

	public InformBTypeItem createInformBTypeItem() {
		return new InformBTypeItem();
	}

	/**
	 * InformF1F2 is a top-level class, separate from the nested
	 * ActChargeOnPositionType2.InformF1F2 created earlier and from InformF1F22. The same simple
	 * name refers to different types depending on how it is qualified.
	 */
	public InformF1F2 createInformF1F2() {
		return new InformF1F2();
	}

	public InformF1F22 createInformF1F22() {
		return new InformF1F22();
	}

	public InformF1F2RegType createInformF1F2RegType() {
		return new InformF1F2RegType();
	}

	public InformF1PositionType createInformF1PositionType() {
		return new InformF1PositionType();
	}

	public InformF1RegType createInformF1RegType() {
		return new InformF1RegType();
	}

	public InformF1Type createInformF1Type() {
		return new InformF1Type();
	}

	public InformF2PositionType createInformF2PositionType() {
		return new InformF2PositionType();
	}

	/**
	 * The returned wrapper has a null InformF2Item. An InformF2TypeItem, created by the next
	 * method, has to be set on it before marshalling, or the element is left out.
	 */
	public InformF2Type createInformF2Type() {
		return new InformF2Type();
	}

	public InformF2TypeItem createInformF2TypeItem() {
		return new InformF2TypeItem();
	}

	public InformF2TypeItemBC createInformF2TypeItemBC() {
		return new InformF2TypeItemBC();
	}

	public InformInvBRegItem createInformInvBRegItem() {
		return new InformInvBRegItem();
	}

	public InformInvF2RegItem createInformInvF2RegItem() {
		return new InformInvF2RegItem();
	}

	/**
	 * InformInvPositionType and InformInvPositionType2 bind XML types with the same local name in
	 * different namespaces. The factory treats them as two unrelated classes with separate
	 * methods.
	 */
	public InformInvPositionType createInformInvPositionType() {
		return new InformInvPositionType();
	}

	public InformInvPositionType2 createInformInvPositionType2() {
		return new InformInvPositionType2();
	}

	public InformParentF2Type createInformParentF2Type() {
		return new InformParentF2Type();
	}

	public InformParentF2Type.HistF2 createInformParentF2TypeHistF2() {
		return new InformParentF2Type.HistF2();
	}

	public MarkCodeInfoType createMarkCodeInfoType() {
		return new MarkCodeInfoType();
	}

	public MarkCodeInfoType2 createMarkCodeInfoType2() {
		return new MarkCodeInfoType2();
	}

	public MarkInfoType createMarkInfoType() {
		return new MarkInfoType();
	}

	public MarkInfoType.Ranges createMarkInfoTypeRanges() {
		return new MarkInfoType.Ranges();
	}

	/**
	 * For a class nested two levels deep, the method name carries the full path: outer, middle and
	 * inner class names joined together.
	 */
	public MarkInfoType.Ranges.Range createMarkInfoTypeRangesRange() {
		return new MarkInfoType.Ranges.Range();
	}

	public MarkInfoType2 createMarkInfoType2() {
		return new MarkInfoType2();
	}

	public MarkInfoType2.Ranges createMarkInfoType2Ranges() {
		return new MarkInfoType2.Ranges();
	}

	/**
	 * MarkInfoType2 repeats the Ranges.Range nesting of MarkInfoType. The two Range classes are
	 * still distinct Java types, so code handling both versions must create each one through its
	 * own method.
	 */
	public MarkInfoType2.Ranges.Range createMarkInfoType2RangesRange() {
		return new MarkInfoType2.Ranges.Range();
	}

	public MarkInfoTypeBC createMarkInfoTypeBC() {
		return new MarkInfoTypeBC();
	}

	public MarkType createMarkType() {
		return new MarkType();
	}

	public NoAnswerTTN createNoAnswerTTN() {
		return new NoAnswerTTN();
	}

	public NoAnswerTTN.Ttnlist createNoAnswerTTNTtnlist() {
		return new NoAnswerTTN.Ttnlist();
	}

	/**
	 * NoAnswerType starts with every field null. Its date field takes an XMLGregorianCalendar,
	 * which no method in this factory creates.
	 */
	public NoAnswerType createNoAnswerType() {
		return new NoAnswerType();
	}

	public OperationBType createOperationBType() {
		return new OperationBType();
	}

	public OperationBType2 createOperationBType2() {
		return new OperationBType2();
	}

	public OperationResultType createOperationResultType() {
		return new OperationResultType();
	}

	public OrgAddressType createOrgAddressType() {
		return new OrgAddressType();
	}

	public OrgAddressType2 createOrgAddressType2() {
		return new OrgAddressType2();
	}

	public OrgAddressTypeFOTS createOrgAddressTypeFOTS() {
		return new OrgAddressTypeFOTS();
	}

	/**
	 * Several address classes sit side by side here (OrgAddressType, OrgAddressType2, and the
	 * FOTS, ULFL and ULFLReply forms). Each binds its own XML type, so the class chosen determines
	 * the element names and namespace written.
	 */
	public OrgAddressTypeULFL createOrgAddressTypeULFL() {
		return new OrgAddressTypeULFL();
	}

	public OrgAddressTypeULFLReply createOrgAddressTypeULFLReply() {
		return new OrgAddressTypeULFLReply();
	}

	public OrgInfo createOrgInfo() {
		return new OrgInfo();
	}

	public OrgInfoEx createOrgInfoEx() {
		return new OrgInfoEx();
	}

	public OrgInfoExV2 createOrgInfoExV2() {
		return new OrgInfoExV2();
	}

	public OrgInfoExV2.Addresslist createOrgInfoExV2Addresslist() {
		return new OrgInfoExV2.Addresslist();
	}

	public OrgInfoForeignAddType createOrgInfoForeignAddType() {
		return new OrgInfoForeignAddType();
	}

	public OrgInfoForeignReplyV2 createOrgInfoForeignReplyV2() {
		return new OrgInfoForeignReplyV2();
	}

	public OrgInfoForeignV2 createOrgInfoForeignV2() {
		return new OrgInfoForeignV2();
	}

	public OrgInfoReplyV2 createOrgInfoReplyV2() {
		return new OrgInfoReplyV2();
	}

	public OrgInfoRusReplyV2 createOrgInfoRusReplyV2() {
		return new OrgInfoRusReplyV2();
	}

	public OrgInfoRusV2 createOrgInfoRusV2() {
		return new OrgInfoRusV2();
	}

	public OrgInfoV2 createOrgInfoV2() {
		return new OrgInfoV2();
	}

	public OrgItemType createOrgItemType() {
		return new OrgItemType();
	}

	public OrgItemType2 createOrgItemType2() {
		return new OrgItemType2();
	}

	public OrgLicenseType createOrgLicenseType() {
		return new OrgLicenseType();
	}

	public OrganizationsType createOrganizationsType() {
		return new OrganizationsType();
	}

	public OrganizationsType2 createOrganizationsType2() {
		return new OrganizationsType2();
	}

	public Parameter createParameter() {
		return new Parameter();
	}

	public PositionType createPositionType() {
		return new PositionType();
	}

	public PositionType2 createPositionType2() {
		return new PositionType2();
	}

	public PositionType3 createPositionType3() {
		return new PositionType3();
	}

	public PositionType5 createPositionType5() {
		return new PositionType5();
	}

	public PositionType6 createPositionType6() {
		return new PositionType6();
	}

	public PositionType7 createPositionType7() {
		return new PositionType7();
	}

	/**
	 * BoxInfo is nested inside PositionType7 only. The other numbered position types do not share
	 * it, since it is reached solely as PositionType7.BoxInfo.
	 */
	public PositionType7.BoxInfo createPositionType7BoxInfo() {
		return new PositionType7.BoxInfo();
	}

	public PositionType8 createPositionType8() {
		return new PositionType8();
	}

	public PositionType9 createPositionType9() {
		return new PositionType9();
	}

	public ProductContractType createProductContractType() {
		return new ProductContractType();
	}

	public ProductInfo createProductInfo() {
		return new ProductInfo();
	}

	public ProductInfoAsiiuV2 createProductInfoAsiiuV2() {
		return new ProductInfoAsiiuV2();
	}

	public ProductInfoForeignV2 createProductInfoForeignV2() {
		return new ProductInfoForeignV2();
	}

	public ProductInfoReplyV2 createProductInfoReplyV2() {
		return new ProductInfoReplyV2();
	}

	public ProductInfoRusV2 createProductInfoRusV2() {
		return new ProductInfoRusV2();
	}

	public ProductInfoTestV2 createProductInfoTestV2() {
		return new ProductInfoTestV2();
	}

	public ProductInfoV2 createProductInfoV2() {
		return new ProductInfoV2();
	}

	public ProductsType createProductsType() {
		return new ProductsType();
	}

	public ProductsTypeV2 createProductsTypeV2() {
		return new ProductsTypeV2();
	}

	public QueryBarcode createQueryBarcode() {
		return new QueryBarcode();
	}

	/**
	 * QueryBarcode.Marks and ReplyBarcode.Marks share a simple name but belong to different outer
	 * documents. References to them have to be qualified by the outer class.
	 */
	public QueryBarcode.Marks createQueryBarcodeMarks() {
		return new QueryBarcode.Marks();
	}

	public QueryFormAB createQueryFormAB() {
		return new QueryFormAB();
	}

	public QueryFormF1F2 createQueryFormF1F2() {
		return new QueryFormF1F2();
	}

	public QueryParameters createQueryParameters() {
		return new QueryParameters();
	}

	public QueryParameters.Parameters createQueryParametersParameters() {
		return new QueryParameters.Parameters();
	}

	public QueryRejectRepImported createQueryRejectRepImported() {
		return new QueryRejectRepImported();
	}

	public ReplyAP createReplyAP() {
		return new ReplyAP();
	}

	/**
	 * Many reply documents, such as ReplyAP, ReplyRests, ReplySSP and ReplySpirit and their V2
	 * forms, nest a class named Products. Each one is a separate type, reached only through its
	 * outer class name.
	 */
	public ReplyAP.Products createReplyAPProducts() {
		return new ReplyAP.Products();
	}

	public ReplyAPV2 createReplyAPV2() {
		return new ReplyAPV2();
	}

	public ReplyAPV2.Products createReplyAPV2Products() {
		return new ReplyAPV2.Products();
	}

	public ReplyBarcode createReplyBarcode() {
		return new ReplyBarcode();
	}

	public ReplyBarcode.Marks createReplyBarcodeMarks() {
		return new ReplyBarcode.Marks();
	}

	public ReplyClient createReplyClient() {
		return new ReplyClient();
	}

	public ReplyClient.Clients createReplyClientClients() {
		return new ReplyClient.Clients();
	}

	public ReplyClientV2 createReplyClientV2() {
		return new ReplyClientV2();
	}

	public ReplyClientV2.Clients createReplyClientV2Clients() {
		return new ReplyClientV2.Clients();
	}

	public ReplyClientVersion createReplyClientVersion() {
		return new ReplyClientVersion();
	}

	public ReplyForm1 createReplyForm1() {
		return new ReplyForm1();
	}

	public ReplyForm2 createReplyForm2() {
		return new ReplyForm2();
	}

	public ReplyFormA createReplyFormA() {
		return new ReplyFormA();
	}

	public ReplyFormB createReplyFormB() {
		return new ReplyFormB();
	}

	public ReplyHistForm2 createReplyHistForm2() {
		return new ReplyHistForm2();
	}

	public ReplyHistForm2.HistoryF2 createReplyHistForm2HistoryF2() {
		return new ReplyHistForm2.HistoryF2();
	}

	public ReplyHistoryTransferShop createReplyHistoryTransferShop() {
		return new ReplyHistoryTransferShop();
	}

	public ReplyHistoryTransferShop.History createReplyHistoryTransferShopHistory() {
		return new ReplyHistoryTransferShop.History();
	}

	public ReplyParentHistForm2 createReplyParentHistForm2() {
		return new ReplyParentHistForm2();
	}

	/**
	 * Nested history classes such as ReplyHistForm2.HistoryF2 and ReplyParentHistForm2.ParentHist
	 * are created apart from their documents. An empty outer object made here does not contain
	 * them.
	 */
	public ReplyParentHistForm2.ParentHist createReplyParentHistForm2ParentHist() {
		return new ReplyParentHistForm2.ParentHist();
	}

	public ReplyRestBCode createReplyRestBCode() {
		return new ReplyRestBCode();
	}

	public ReplyRests createReplyRests() {
		return new ReplyRests();
	}

	public ReplyRests.Products createReplyRestsProducts() {
		return new ReplyRests.Products();
	}

	public ReplyRestsMini createReplyRestsMini() {
		return new ReplyRestsMini();
	}

	public ReplyRestsMini.Products createReplyRestsMiniProducts() {
		return new ReplyRestsMini.Products();
	}

	public ReplyRestsShopMini createReplyRestsShopMini() {
		return new ReplyRestsShopMini();
	}

	public ReplyRestsShopMini.Products createReplyRestsShopMiniProducts() {
		return new ReplyRestsShopMini.Products();
	}

	public ReplyRestsShopV2 createReplyRestsShopV2() {
		return new ReplyRestsShopV2();
	}

	public ReplyRestsShopV2.Products createReplyRestsShopV2Products() {
		return new ReplyRestsShopV2.Products();
	}

	public ReplyRestsV2 createReplyRestsV2() {
		return new ReplyRestsV2();
	}

	public ReplyRestsV2.Products createReplyRestsV2Products() {
		return new ReplyRestsV2.Products();
	}

	public ReplySSP createReplySSP() {
		return new ReplySSP();
	}

	public ReplySSP.Products createReplySSPProducts() {
		return new ReplySSP.Products();
	}

	public ReplySSPV2 createReplySSPV2() {
		return new ReplySSPV2();
	}

	public ReplySSPV2.Products createReplySSPV2Products() {
		return new ReplySSPV2.Products();
	}

	public ReplySpirit createReplySpirit() {
		return new ReplySpirit();
	}

	public ReplySpirit.Products createReplySpiritProducts() {
		return new ReplySpirit.Products();
	}

	public ReplySpiritV2 createReplySpiritV2() {
		return new ReplySpiritV2();
	}

	public ReplySpiritV2.Products createReplySpiritV2Products() {
		return new ReplySpiritV2.Products();
	}

	public ReplyWOCheque createReplyWOCheque() {
		return new ReplyWOCheque();
	}

	public RequestAddFProducer createRequestAddFProducer() {
		return new RequestAddFProducer();
	}

	public RequestAddProducts createRequestAddProducts() {
		return new RequestAddProducts();
	}

	public RequestAddSSPPositionType createRequestAddSSPPositionType() {
		return new RequestAddSSPPositionType();
	}

	public RequestRepealAWO createRequestRepealAWO() {
		return new RequestRepealAWO();
	}

	public SenderInfo createSenderInfo() {
		return new SenderInfo();
	}

	public ShopPositionType createShopPositionType() {
		return new ShopPositionType();
	}

	public ShopPositionType2 createShopPositionType2() {
		return new ShopPositionType2();
	}

	public StepBType createStepBType() {
		return new StepBType();
	}

	public StepType createStepType() {
		return new StepType();
	}

	public StockPositionType createStockPositionType() {
		return new StockPositionType();
	}

	public StockPositionType2 createStockPositionType2() {
		return new StockPositionType2();
	}

	public StockPositionType3 createStockPositionType3() {
		return new StockPositionType3();
	}

	public TSReplyType createTSReplyType() {
		return new TSReplyType();
	}

	public TSType createTSType() {
		return new TSType();
	}

	public TTNHistoryF2Reg createTTNHistoryF2Reg() {
		return new TTNHistoryF2Reg();
	}

	public TTNHistoryF2Reg.Content createTTNHistoryF2RegContent() {
		return new TTNHistoryF2Reg.Content();
	}

	public TTNHistoryF2Reg.Header createTTNHistoryF2RegHeader() {
		return new TTNHistoryF2Reg.Header();
	}

	public TicketResultType createTicketResultType() {
		return new TicketResultType();
	}

	public TicketType createTicketType() {
		return new TicketType();
	}

	public TransferFromShopPositionType createTransferFromShopPositionType() {
		return new TransferFromShopPositionType();
	}

	public TransferFromShopType createTransferFromShopType() {
		return new TransferFromShopType();
	}

	public TransferFromShopType.Content createTransferFromShopTypeContent() {
		return new TransferFromShopType.Content();
	}

	public TransferFromShopType.Header createTransferFromShopTypeHeader() {
		return new TransferFromShopType.Header();
	}

	public TransferToShopPositionType createTransferToShopPositionType() {
		return new TransferToShopPositionType();
	}

	/**
	 * TransportType, TransportType2 and TransportType3 are separate classes. Choosing one fixes
	 * the XML type written for transport data.
	 */
	public TransportType createTransportType() {
		return new TransportType();
	}

	public TransportType2 createTransportType2() {
		return new TransportType2();
	}

	public TransportType3 createTransportType3() {
		return new TransportType3();
	}

	public ULReplyType createULReplyType() {
		return new ULReplyType();
	}

	public ULType createULType() {
		return new ULType();
	}

	public UsedResourceType createUsedResourceType() {
		return new UsedResourceType();
	}

	public UsedResourceType2 createUsedResourceType2() {
		return new UsedResourceType2();
	}

	public WayBillActType createWayBillActType() {
		return new WayBillActType();
	}

	public WayBillActType.Content createWayBillActTypeContent() {
		return new WayBillActType.Content();
	}

	public WayBillActType.Header createWayBillActTypeHeader() {
		return new WayBillActType.Header();
	}

	public WayBillActTypeV2 createWayBillActTypeV2() {
		return new WayBillActTypeV2();
	}

	public WayBillActTypeV2.Content createWayBillActTypeV2Content() {
		return new WayBillActTypeV2.Content();
	}

	public WayBillActTypeV2.Header createWayBillActTypeV2Header() {
		return new WayBillActTypeV2.Header();
	}

	public WayBillActTypeV3 createWayBillActTypeV3() {
		return new WayBillActTypeV3();
	}

	public WayBillActTypeV3.Content createWayBillActTypeV3Content() {
		return new WayBillActTypeV3.Content();
	}

	public WayBillActTypeV3.Header createWayBillActTypeV3Header() {
		return new WayBillActTypeV3.Header();
	}

	public WayBillInformBRegType createWayBillInformBRegType() {
		return new WayBillInformBRegType();
	}

	public WayBillInformBRegType.Content createWayBillInformBRegTypeContent() {
		return new WayBillInformBRegType.Content();
	}

	public WayBillInformBRegType.Header createWayBillInformBRegTypeHeader() {
		return new WayBillInformBRegType.Header();
	}

	public WayBillInformF2RegType createWayBillInformF2RegType() {
		return new WayBillInformF2RegType();
	}

	/**
	 * Here the Header method comes before Content, unlike elsewhere. The order of methods in a
	 * registry has no effect on the XML JAXB writes, which follows each class's propOrder.
	 */
	public WayBillInformF2RegType.Header createWayBillInformF2RegTypeHeader() {
		return new WayBillInformF2RegType.Header();
	}

	public WayBillInformF2RegType.Content createWayBillInformF2RegTypeContent() {
		return new WayBillInformF2RegType.Content();
	}

	public WayBillTypeV2 createWayBillTypeV2() {
		return new WayBillTypeV2();
	}

	public WayBillTypeV2.Header createWayBillTypeV2Header() {
		return new WayBillTypeV2.Header();
	}

	public WayBillTypeV2.Content createWayBillTypeV2Content() {
		return new WayBillTypeV2.Content();
	}

	public WayBillTypeV3 createWayBillTypeV3() {
		return new WayBillTypeV3();
	}

	public WayBillTypeV3.Header createWayBillTypeV3Header() {
		return new WayBillTypeV3.Header();
	}

	/**
	 * This is the last of the no-argument factories. From here on, each method takes a value and
	 * wraps it instead of building an empty object.
	 */
	public WayBillTypeV3.Content createWayBillTypeV3Content() {
		return new WayBillTypeV3.Content();
	}

	@XmlElementDecl(namespace = "http://fsrar.ru/WEGAIS/RequestAddFProducer", name = "TSNUM", scope = AddTSType.class)
	public JAXBElement<String> createAddTSTypeTSNUM(String value) {
		// JAXBElement takes the qualified name, the declared value type, the scope class and the
		// value. A null value makes isNil() return true, so the element is written with xsi:nil
		// instead of being omitted.
		return new JAXBElement<>(new QName("http://fsrar.ru/WEGAIS/RequestAddFProducer", "TSNUM"), String.class, AddTSType.class, value);
	}

	/**
	 * State and VersionWB share the OrgInfoExV2 scope and the v2 client reference namespace, and
	 * differ only by local name. A wrong name string would bind the value to a different element.
	 */
	@XmlElementDecl(namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", name = "State", scope = OrgInfoExV2.class)
	public JAXBElement<String> createOrgInfoExV2State(String value) {
		return new JAXBElement<>(new QName("http://fsrar.ru/WEGAIS/ClientRef_v2", "State"), String.class, OrgInfoExV2.class, value);
	}

	@XmlElementDecl(namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", name = "VersionWB", scope = OrgInfoExV2.class)
	public JAXBElement<String> createOrgInfoExV2VersionWB(String value) {
		return new JAXBElement<>(new QName("http://fsrar.ru/WEGAIS/ClientRef_v2", "VersionWB"), String.class, OrgInfoExV2.class, value);
	}

	/**
	 * isLicense takes a boxed Boolean, so null is allowed and becomes a nil element as described
	 * above. Non-null values are written as true or false.
	 */
	@XmlElementDecl(namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", name = "isLicense", scope = OrgInfoExV2.class)
	public JAXBElement<Boolean> createOrgInfoExV2IsLicense(Boolean value) {
		return new JAXBElement<>(new QName("http://fsrar.ru/WEGAIS/ClientRef_v2", "isLicense"), Boolean.class, OrgInfoExV2.class, value);
	}

	/**
	 * TSNUM is declared three times. One declaration is in the producer request namespace, scoped
	 * to AddTSType. The other two are in the v2 client reference namespace, scoped to TSReplyType
	 * and TSType. Only the scope keeps these last two apart, since their qualified names are
	 * identical.
	 */
	@XmlElementDecl(namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", name = "TSNUM", scope = TSReplyType.class)
	public JAXBElement<String> createTSReplyTypeTSNUM(String value) {
		return new JAXBElement<>(new QName("http://fsrar.ru/WEGAIS/ClientRef_v2", "TSNUM"), String.class, TSReplyType.class, value);
	}

	/**
	 * For example, passing "A123" here gives a TSNUM element with text A123 in the v2 client
	 * reference namespace. It is valid only inside TSType content, not inside TSReplyType.
	 */
	@XmlElementDecl(namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", name = "TSNUM", scope = TSType.class)
	public JAXBElement<String> createTSTypeTSNUM(String value) {
		return new JAXBElement<>(new QName("http://fsrar.ru/WEGAIS/ClientRef_v2", "TSNUM"), String.class, TSType.class, value);
	}
}
