package oracle.wsc.android.session;

/**
 * Represents the life-cycle of the WSCSession
 */
public enum SessionState {
  /**
   * Waiting for connection to be requested
   */
  NONE,
  /**
   * Initial connect complete.
   */
  CONNECTED, 
  /**
   * After a reconnect is requested. Sub-sessions may be re-hydrated if any
   */
  RECONNECTING,
  /**
   * After a reload is requested. Sub-sessions may be re-hydrated if any
   */
  RELOADING,
  /**
   * After OVERTIME callback while doing reconnect.
   */
  SUSPENDED,
  /**
   * After a connection error.
   */
  FAILED,
  /**
   * After close.
   */
  CLOSED,
  /**
   * After a successful hibernation.
   */
  HIBERNATED
}
