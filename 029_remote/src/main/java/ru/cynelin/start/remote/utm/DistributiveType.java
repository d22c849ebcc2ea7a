/*
 * Marks each distributive as either actual or deprecated; the enum has exactly two constants.
 */
package ru.cynelin.start.remote.utm;

public enum DistributiveType {
  ACTUAL,
  DEPRECATED;
}
