/*
 * Holds the default ESM base URL, a local HTTPS port, which ESMSettings falls back to when no
 * base_url is configured.
 */
package ru.cynelin.start.server.esm;

public class ESMConst {

	public final static String URL = "https://localhost:51401";

}
