-- Discount card categories (a category per discount action guid) and their card number ranges (058_cards CardsDAO).

CREATE TABLE card_cardtype (
	id bigserial PRIMARY KEY,
	guid varchar(64) NOT NULL UNIQUE
);

CREATE TABLE card_cardrange (
	id bigserial PRIMARY KEY,
	countfield bigint NOT NULL,
	startfield varchar(64) NOT NULL,
	cardtype_id bigint NOT NULL REFERENCES card_cardtype (id) ON DELETE CASCADE
);
