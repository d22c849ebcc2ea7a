package ru.cynelin.edo.taxcom;

import ru.cynelin.start.server.DefaultServerMapper;

/**
 * JSON mapping of the Taxcom server's replies (error descriptions).
 */
public class TaxcomMapper extends DefaultServerMapper {
}
