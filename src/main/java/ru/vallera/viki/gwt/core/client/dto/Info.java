package ru.vallera.viki.gwt.core.client.dto;

import java.io.Serializable;

/**
 * Base of the data an entity sends to the browser with its task.
 */
public class Info implements Serializable {
}
