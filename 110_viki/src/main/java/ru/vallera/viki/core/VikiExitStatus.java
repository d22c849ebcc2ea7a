/*
 * Lists the ways the application can end. Each constant ties a platform exit status to a localized
 * message, a log text and two flags, needWaitOFD and needWaitKabinet.
 */
package ru.vallera.viki.core;

import ru.vallera.pos.ExitStatus;
import ru.vallera.viki.lang.V;

public enum VikiExitStatus
{
  SHUTDOWN(ExitStatus.SHUTDOWN,
           V.L("Common.Spinners.Shutdown"),
           true, true),
  /**
   * The only constant whose log text differs from its localized message; it waits for neither.
   */
  RESTART(ExitStatus.SHUTDOWN_AND_RESTART,
          V.L("Common.Spinners.Restarting"),
          "Полная перезагрузка",
          false, false),
  SOFT_RESTART(ExitStatus.RESTART,
               V.L("Common.Spinners.SoftRestarting"),
               false, false),
  /**
   * SERVICE_MODE and EXIT share the same platform status and flags and differ only in their
   * message.
   */
  SERVICE_MODE(ExitStatus.SYSTEM_CONSOLE,
               V.L("Common.Spinners.ServiceMode"),
               false, true),
  EXIT(ExitStatus.SYSTEM_CONSOLE,
       V.L("Common.Spinners.Exit"),
       false, true),
  ;

  private final ExitStatus exitStatus;
  private final String message;
  private final boolean needWaitOFD;
  private final boolean needWaitKabinet;
  private final String logMessage;

  VikiExitStatus(ExitStatus exitStatus, String message, String logMessage, boolean needWaitOFD, boolean needWaitKabinet)
  {
    this.logMessage = logMessage;
    this.exitStatus = exitStatus;
    this.message = message;
    this.needWaitOFD = needWaitOFD;
    this.needWaitKabinet = needWaitKabinet;
  }

  /**
   * Uses the message as the log text as well.
   */
  VikiExitStatus(ExitStatus exitStatus, String message, boolean needWaitOFD, boolean needWaitKabinet)
  {
    this(exitStatus, message, message, needWaitOFD, needWaitKabinet);
  }


  public ExitStatus getExitStatus()
  {
    return exitStatus;
  }

  public String getMessage()
  {
    return message;
  }

  @Override
  public String toString()
  {
    // Gives the log text first, then the constant name and the platform status.
    return logMessage + " (VikiExitStatus." + name() + ", " + exitStatus + ")";
  }

  public boolean isNeedWaitOFD()
  {
    return needWaitOFD;
  }

  public boolean isNeedWaitKabinet()
  {
    return needWaitKabinet;
  }

}
