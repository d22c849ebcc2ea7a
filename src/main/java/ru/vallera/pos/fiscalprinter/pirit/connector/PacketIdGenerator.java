package ru.vallera.pos.fiscalprinter.pirit.connector;

/**
 * Ids of the packets sent to a Pirit: one printable character, 0x20 to 0xF0, in a cycle, so a reply
 * can be matched to its request.
 */
class PacketIdGenerator {

	private static final int FIRST_ID = 0x20;
	private static final int LAST_ID = 0xF0;

	private int id = LAST_ID;

	synchronized int getNext() {
		id = id >= LAST_ID ? FIRST_ID : id + 1;
		return id;
	}
}
