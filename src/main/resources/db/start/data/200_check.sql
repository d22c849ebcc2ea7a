-- Check domain: shifts, sessions, checks (purchases) with their positions and payments, cash-in/out,
-- shift reports. Tables follow the Hibernate mappings of ru.vallera.pos.check.* and ru.vallera.pos.payments.*.
-- Documents are table-per-class; positions, payments and payment transactions are joined subclasses.
-- erp_sent/erp_try_count (sending to 1C / Kontur Market) are kept by SQL in CheckServiceImpl, not mapped.
-- Deleting a shift (old shifts clean-up, TRUNCATE ... CASCADE) takes its documents with it.

-- ids of all PKGenerated entities
CREATE SEQUENCE hibernate_sequence;

CREATE TABLE ch_user (
	id bigint,
	name varchar(255),
	tabnum varchar(255),
	inn varchar(255),
	PRIMARY KEY (id)
);

CREATE TABLE ch_session (
	id bigint,
	id_user bigint,
	datebegin timestamp,
	dateend timestamp,
	PRIMARY KEY (id)
);

CREATE TABLE ch_shift (
	id bigint,
	cashnum bigint,
	numshift bigint,
	fiscalnum varchar(64),
	eklznum varchar(64),
	shiftcreate timestamp,
	shiftopen timestamp,
	shiftclose timestamp,
	sumcashbegin bigint,
	id_sessionstart bigint,
	PRIMARY KEY (id)
);

CREATE TABLE ch_purchase (
	id bigint,
	erp_sent boolean NOT NULL DEFAULT false,
	erp_try_count integer NOT NULL DEFAULT 0,
	numberfield bigint,
	datecreate timestamp,
	datecommit timestamp,
	fiscaldocnum varchar(64),
	id_session bigint,
	fiscal_document_number bigint,
	fiscal_document_sign varchar(255),
	spnd bigint,
	id_shift bigint,
	hub_sent boolean,
	hub_try_count integer,
	checksumend bigint,
	checksumstart bigint,
	type integer,
	is_refund boolean,
	id_loyaltransaction bigint,
	discountvaluetotal bigint,
	checkstatus integer,
	id_salepurchase bigint,
	tax_mode integer,
	settlement_type integer,
	settlement_sum bigint,
	prepayment_sum bigint,
	legal_entity_inn varchar(255),
	legal_entity_name varchar(255),
	agent_id varchar(255),
	external boolean,
	remote_id varchar(255),
	PRIMARY KEY (id)
);

CREATE TABLE ch_measure (
	code varchar(32),
	name varchar(255),
	PRIMARY KEY (code)
);

CREATE TABLE ch_position (
	id bigint,
	goods_attribute integer,
	numberfield bigint,
	qnty bigint,
	precision double precision,
	pricestart bigint,
	priceend bigint,
	sumdiscount bigint,
	sumfield bigint,
	tax integer,
	inserttype integer,
	calculatediscount boolean,
	deleted boolean,
	datecommit timestamp,
	id_purchase bigint,
	producttype varchar(31),
	measure_code varchar(32),
	barcode varchar(30),
	article varchar(30),
	item varchar(30),
	product_type varchar(32),
	name varchar(255),
	number_in_original bigint,
	category_mask smallint,
	can_change_qnty boolean,
	group_name varchar(255),
	remote_id varchar(255),
	parent_id bigint,
	min_retail_price bigint,
	agent_id varchar(255),
	excise_barcode varchar(255),
	partial_content integer,
	tap integer,
	tare_expiration_date timestamp,
	expiration_duration varchar(64),
	PRIMARY KEY (id)
);

CREATE TABLE ch_positionspirits (
	id bigint,
	alcoholic_content double precision,
	volume double precision,
	alc_type_code varchar(255),
	alc_code varchar(255),
	PRIMARY KEY (id)
);

CREATE TABLE ch_positiontobacco (
	id bigint,
	max_retail_price bigint,
	PRIMARY KEY (id)
);

CREATE TABLE ch_positionshoes (
	id bigint,
	PRIMARY KEY (id)
);

CREATE TABLE ch_purchase_customers (
	id bigint,
	id_purchase bigint,
	phone_number varchar(255),
	email_address varchar(255),
	card_number varchar(255),
	send_purchase boolean,
	is_loyal boolean,
	discount bigint,
	discount_type integer,
	insert_type integer,
	PRIMARY KEY (id)
);

CREATE TABLE ch_purchasecards (
	id bigint,
	number varchar(64),
	id_purchase bigint,
	PRIMARY KEY (id)
);

CREATE TABLE ch_purchaseextdata (
	id bigint,
	id_purchase bigint,
	key varchar(64),
	value text,
	PRIMARY KEY (id)
);

CREATE TABLE ch_purchaseexcisebottle (
	id bigint,
	id_purchase bigint,
	item varchar(30),
	barcode varchar(30),
	excise_barcode varchar(255),
	price bigint,
	volume double precision,
	PRIMARY KEY (id)
);

CREATE TABLE ch_manualadvertisingaction (
	id bigint,
	dtype varchar(31),
	action_guid varchar(255),
	action_name varchar(255),
	id_position bigint,
	qnty bigint,
	id_purchase bigint,
	PRIMARY KEY (id)
);

CREATE TABLE ch_payment (
	id bigint,
	numberfield bigint,
	datecreate timestamp,
	sumpay bigint,
	id_purchase bigint,
	paymenttype varchar(40),
	PRIMARY KEY (id)
);

CREATE TABLE ch_cashpayment (
	id bigint,
	changecash bigint,
	PRIMARY KEY (id)
);

CREATE TABLE ch_bankcardpayment (
	id bigint,
	cardnumber varchar(255),
	cardhash varchar(255),
	cardtype varchar(255),
	amount bigint,
	cashtransdate timestamp,
	refnumber bigint,
	hosttransid bigint,
	cashtransid bigint,
	operationcode bigint,
	terminalid varchar(255),
	merchantid varchar(255),
	responsecode varchar(255),
	resultcode bigint,
	status boolean,
	authcode varchar(255),
	message varchar(255),
	bankid varchar(255),
	banktype integer,
	PRIMARY KEY (id)
);

CREATE TABLE ch_postpayment (
	id bigint,
	PRIMARY KEY (id)
);

CREATE TABLE ch_prepayment (
	id bigint,
	PRIMARY KEY (id)
);

CREATE TABLE ch_barterpayment (
	id bigint,
	PRIMARY KEY (id)
);

CREATE TABLE ch_payment_transaction (
	id bigint,
	createtime timestamp,
	cashguid bigint,
	sumpay bigint,
	numshift bigint,
	cashnum bigint,
	discriminator varchar(64),
	annulling boolean,
	id_payment bigint,
	id_purchase bigint,
	PRIMARY KEY (id)
);

CREATE TABLE ch_bankcardpayment_transaction (
	id bigint,
	authcode varchar(255),
	cardnumber varchar(255),
	cardhash varchar(255),
	cardtype varchar(255),
	cashtransid bigint,
	cashtransdate timestamp,
	hosttransid bigint,
	merchantid varchar(255),
	message varchar(255),
	operationcode bigint,
	refnumber bigint,
	responsecode varchar(255),
	currency varchar(32),
	resultcode bigint,
	status boolean,
	terminalid varchar(255),
	bankid varchar(255),
	banktype integer,
	PRIMARY KEY (id)
);

CREATE TABLE ch_payment_transaction_slip (
	id_transaction bigint,
	slip_number integer,
	text text,
	PRIMARY KEY (id_transaction, slip_number)
);

CREATE TABLE ch_introduction (
	id bigint,
	erp_sent boolean NOT NULL DEFAULT false,
	erp_try_count integer NOT NULL DEFAULT 0,
	numberfield bigint,
	datecreate timestamp,
	datecommit timestamp,
	fiscaldocnum varchar(64),
	id_session bigint,
	fiscal_document_number bigint,
	fiscal_document_sign varchar(255),
	spnd bigint,
	id_shift bigint,
	hub_sent boolean,
	hub_try_count integer,
	value bigint,
	PRIMARY KEY (id)
);

CREATE TABLE ch_withdrawal (
	id bigint,
	erp_sent boolean NOT NULL DEFAULT false,
	erp_try_count integer NOT NULL DEFAULT 0,
	numberfield bigint,
	datecreate timestamp,
	datecommit timestamp,
	fiscaldocnum varchar(64),
	id_session bigint,
	fiscal_document_number bigint,
	fiscal_document_sign varchar(255),
	spnd bigint,
	id_shift bigint,
	hub_sent boolean,
	hub_try_count integer,
	value bigint,
	sumcoins bigint,
	PRIMARY KEY (id)
);

CREATE TABLE ch_inventory (
	id bigint,
	banknotevalue bigint,
	count bigint,
	id_withdrawal bigint,
	PRIMARY KEY (id)
);

CREATE TABLE ch_reportshift (
	id bigint,
	erp_sent boolean NOT NULL DEFAULT false,
	erp_try_count integer NOT NULL DEFAULT 0,
	numberfield bigint,
	datecreate timestamp,
	datecommit timestamp,
	fiscaldocnum varchar(64),
	id_session bigint,
	fiscal_document_number bigint,
	fiscal_document_sign varchar(255),
	spnd bigint,
	id_shift bigint,
	hub_sent boolean,
	hub_try_count integer,
	report_shift_type integer,
	count_cash_in bigint,
	count_cash_out bigint,
	count_cash_purchase bigint,
	count_cash_return bigint,
	count_cashless_purchase bigint,
	count_cashless_return bigint,
	count_outflow bigint,
	count_outflow_return bigint,
	count_purchase bigint,
	count_purchase_cancel bigint,
	count_return bigint,
	outflow_sum_fiscal bigint,
	outflow_sum_return_fiscal bigint,
	sum_cash_begin bigint,
	sum_cash_end bigint,
	sum_cash_in bigint,
	sum_cash_out bigint,
	sum_cash_purchase bigint,
	sum_cash_return bigint,
	sum_cashless_purchase bigint,
	sum_cashless_return bigint,
	sum_purchase bigint,
	sum_purchase_cancel bigint,
	sum_return bigint,
	sum_purchase_fiscal bigint,
	sum_return_fiscal bigint,
	PRIMARY KEY (id)
);

CREATE TABLE ch_reportpaymenttype (
	id_report bigint,
	payment_type varchar(40),
	sale boolean,
	pcount integer,
	psumm bigint,
	PRIMARY KEY (id_report, payment_type, sale)
);

CREATE TABLE ch_shiftstatusdata (
	id bigint,
	shiftnum bigint,
	shiftopen boolean,
	regnum varchar(255),
	countannul bigint,
	countcashin bigint,
	countcashout bigint,
	countpurchases bigint,
	lastkpk bigint,
	spnd bigint,
	cashamount bigint,
	PRIMARY KEY (id)
);

-- Registration documents of the fiscal drive (RegistrationEntity); tax and work modes as lists of names.
CREATE TABLE ch_registration (
	id bigint,
	numberfield bigint,
	datecreate timestamp,
	datecommit timestamp,
	fiscaldocnum varchar(64),
	id_session bigint REFERENCES ch_session (id) ON DELETE CASCADE,
	fiscal_document_number bigint,
	fiscal_document_sign varchar(255),
	spnd bigint,
	id_shift bigint REFERENCES ch_shift (id) ON DELETE CASCADE,
	hub_sent boolean,
	hub_try_count integer,
	type varchar(32),
	error_code varchar(64),
	error_message text,
	date_registration timestamp,
	fn_number varchar(32),
	cashier_name varchar(255),
	cashier_inn varchar(12),
	legal_name varchar(255),
	shop_name varchar(255),
	address text,
	real_address text,
	inn varchar(12),
	kpp varchar(9),
	registry_number varchar(32),
	autonomic boolean NOT NULL DEFAULT false,
	tax_modes varchar(255),
	work_modes varchar(255),
	sender_email varchar(255),
	ofd_provider_name varchar(255),
	ofd_provider_inn varchar(12),
	ofd_provider_server_host varchar(255),
	ofd_provider_server_port integer,
	ofd_provider_check_url varchar(255),
	PRIMARY KEY (id)
);

CREATE TABLE ch_legalentity (
	inn varchar(255),
	kpp varchar(255),
	name varchar(255),
	address varchar(255),
	PRIMARY KEY (inn)
);

ALTER TABLE ch_positionspirits ADD FOREIGN KEY (id) REFERENCES ch_position (id) ON DELETE CASCADE;
ALTER TABLE ch_positionshoes ADD FOREIGN KEY (id) REFERENCES ch_position (id) ON DELETE CASCADE;
ALTER TABLE ch_positiontobacco ADD FOREIGN KEY (id) REFERENCES ch_position (id) ON DELETE CASCADE;
ALTER TABLE ch_barterpayment ADD FOREIGN KEY (id) REFERENCES ch_payment (id) ON DELETE CASCADE;
ALTER TABLE ch_cashpayment ADD FOREIGN KEY (id) REFERENCES ch_payment (id) ON DELETE CASCADE;
ALTER TABLE ch_bankcardpayment_transaction ADD FOREIGN KEY (id) REFERENCES ch_payment_transaction (id) ON DELETE CASCADE;
ALTER TABLE ch_bankcardpayment ADD FOREIGN KEY (id) REFERENCES ch_payment (id) ON DELETE CASCADE;
ALTER TABLE ch_postpayment ADD FOREIGN KEY (id) REFERENCES ch_payment (id) ON DELETE CASCADE;
ALTER TABLE ch_prepayment ADD FOREIGN KEY (id) REFERENCES ch_payment (id) ON DELETE CASCADE;
ALTER TABLE ch_withdrawal ADD FOREIGN KEY (id_session) REFERENCES ch_session (id) ON DELETE CASCADE;
ALTER TABLE ch_withdrawal ADD FOREIGN KEY (id_shift) REFERENCES ch_shift (id) ON DELETE CASCADE;
ALTER TABLE ch_purchase ADD FOREIGN KEY (id_session) REFERENCES ch_session (id) ON DELETE CASCADE;
ALTER TABLE ch_purchase ADD FOREIGN KEY (id_shift) REFERENCES ch_shift (id) ON DELETE CASCADE;
ALTER TABLE ch_purchase ADD FOREIGN KEY (id_salepurchase) REFERENCES ch_purchase (id) ON DELETE CASCADE;
ALTER TABLE ch_introduction ADD FOREIGN KEY (id_session) REFERENCES ch_session (id) ON DELETE CASCADE;
ALTER TABLE ch_introduction ADD FOREIGN KEY (id_shift) REFERENCES ch_shift (id) ON DELETE CASCADE;
ALTER TABLE ch_purchase_customers ADD FOREIGN KEY (id_purchase) REFERENCES ch_purchase (id) ON DELETE CASCADE;
ALTER TABLE ch_position ADD FOREIGN KEY (id_purchase) REFERENCES ch_purchase (id) ON DELETE CASCADE;
ALTER TABLE ch_payment ADD FOREIGN KEY (id_purchase) REFERENCES ch_purchase (id) ON DELETE CASCADE;
ALTER TABLE ch_reportshift ADD FOREIGN KEY (id_session) REFERENCES ch_session (id) ON DELETE CASCADE;
ALTER TABLE ch_reportshift ADD FOREIGN KEY (id_shift) REFERENCES ch_shift (id) ON DELETE CASCADE;
ALTER TABLE ch_inventory ADD FOREIGN KEY (id_withdrawal) REFERENCES ch_withdrawal (id) ON DELETE CASCADE;
ALTER TABLE ch_purchaseexcisebottle ADD FOREIGN KEY (id_purchase) REFERENCES ch_purchase (id) ON DELETE CASCADE;
ALTER TABLE ch_purchaseextdata ADD FOREIGN KEY (id_purchase) REFERENCES ch_purchase (id) ON DELETE CASCADE;
ALTER TABLE ch_shift ADD FOREIGN KEY (id_sessionstart) REFERENCES ch_session (id) ON DELETE CASCADE;
ALTER TABLE ch_manualadvertisingaction ADD FOREIGN KEY (id_position) REFERENCES ch_position (id) ON DELETE CASCADE;
ALTER TABLE ch_manualadvertisingaction ADD FOREIGN KEY (id_purchase) REFERENCES ch_purchase (id) ON DELETE CASCADE;
ALTER TABLE ch_purchasecards ADD FOREIGN KEY (id_purchase) REFERENCES ch_purchase (id) ON DELETE CASCADE;
ALTER TABLE ch_payment_transaction ADD FOREIGN KEY (id_payment) REFERENCES ch_payment (id) ON DELETE CASCADE;
ALTER TABLE ch_payment_transaction ADD FOREIGN KEY (id_purchase) REFERENCES ch_purchase (id) ON DELETE CASCADE;
ALTER TABLE ch_session ADD FOREIGN KEY (id_user) REFERENCES ch_user (id) ON DELETE CASCADE;
ALTER TABLE ch_position ADD FOREIGN KEY (measure_code) REFERENCES ch_measure (code) ON DELETE CASCADE;
ALTER TABLE ch_reportpaymenttype ADD FOREIGN KEY (id_report) REFERENCES ch_reportshift (id) ON DELETE CASCADE;
ALTER TABLE ch_payment_transaction_slip ADD FOREIGN KEY (id_transaction) REFERENCES ch_payment_transaction (id) ON DELETE CASCADE;
