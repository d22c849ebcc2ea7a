package ru.vallera.pos.fiscalprinter.pirit.models;

/**
 * A Pirit-K that is not fiscalized yet: its EKLZ is not in use, so the base defaults hold.
 */
public class StartNonFiscalizedPiritK extends AbstractStartPirit {
}
