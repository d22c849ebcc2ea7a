package ru.cynelin.start.configuration;

/** The same as {@link ru.cynelin.utils.DebugUtils}, under the name some callers import. */
public class DebugUtils extends ru.cynelin.utils.DebugUtils {
}
