/*
 * Lists three customer contact kinds: phone, email and card.
 */
package ru.vallera.pos.check;

public enum CustomerInsertType {
	PHONE, EMAIL, CARD
}
