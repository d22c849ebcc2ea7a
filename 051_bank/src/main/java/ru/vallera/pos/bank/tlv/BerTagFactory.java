/*
 * Declares one method that builds a BerTag from tag bytes and two byte counts.
 */
package ru.vallera.pos.bank.tlv;

public interface BerTagFactory {

    public BerTag createTag(byte[] tagByteArray, int numTagBytesFound, int numLenBytesFound);
}
