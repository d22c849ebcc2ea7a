package ru.cynelin.start.server.esm.domain;

import ru.cynelin.start.server.crpt.domain.CodesCheckResponse;

/**
 * One code check answer relayed by the ESM: the marking service's answer (request identity and
 * the checked codes).
 */
public class CodeResponse extends CodesCheckResponse {
}
