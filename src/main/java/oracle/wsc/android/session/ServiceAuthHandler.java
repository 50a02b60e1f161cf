package oracle.wsc.android.session;

/**
 * A service-authentication handler can handle an auth challenge
 */
public interface ServiceAuthHandler {
  
  public interface Challenge {
    public String getRealm();
    public void setUsernamePassword(String username, char[] password);
  }
  
  /**
   * Called synchronously. Unless setUsernamePassword is called before returning, the connect
   * fails.
   */
  public void handle(Challenge challenge);
  
}
