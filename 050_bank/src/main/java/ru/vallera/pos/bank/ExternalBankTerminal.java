/*
 * Card terminal outside cash register control: always external, provider key "external", for
 * payments made separately.
 */
package ru.vallera.pos.bank;

import ru.vallera.viki.lang.V;

public class ExternalBankTerminal implements BankTerminal {

  @Override
  public boolean isExternal() {
    return true;
  }

  public String getReadableName() {
    return V.L("Settings.BankTerminal.EXTERNAL");
  }

  @Override
  public String getProvider() {
    return "external";
  }
}
