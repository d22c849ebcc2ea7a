/*
 * Kinds of payment transaction, sent as the Operation parameter of a Transaction request.
 */
package ru.cynelin.pos.bank.skypos.data;

public enum Operation {
    Purchase,
    ReversalLast,
    Cancel,
    Refund
}
