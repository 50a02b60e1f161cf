/*
 * Drives the register side of a WSCSession: the initial connect, a reconnect that reports sequence
 * positions, digest challenge replies, hibernation in both directions and ICE server enquiries.
 * The public send methods build a frame and hand it to the session, and onMessage routes each
 * incoming frame by control type. Responses are then interpreted against the session's current
 * SessionState. Reconnect headers and resends rely on the session's UnACKedMsgQueue, which in turn
 * calls isReconnect to keep reconnect frames out of it. A rejected connect can be retried with
 * credentials, but only up to three challenges.
 */
package oracle.wsc.android.session;

import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import oracle.wsc.android.constants.StatusCode;
import oracle.wsc.android.data.Action;
import oracle.wsc.android.data.Control;
import oracle.wsc.android.data.Frame;
import oracle.wsc.android.data.FrameFactory;
import oracle.wsc.android.data.Headers;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The RegisterPackage handles register/hibernate operations
 * for a given WSCSession
 */
final class RegisterPackage extends Package {
  
  /**
   * Used as the package type on every frame built here and as the only value written by toJSON.
   */
  public static final String PACKAGE_TYPE = "register";
  
  private static final Logger log = LoggerFactory.getLogger(RegisterPackage.class);
  
  RegisterPackage() {
    super(PACKAGE_TYPE);
  }
  
  @Override
  protected void onRehydration(Collection<SubSession> subSessions) {
    // no op
  }

  @Override
  protected void onMessage(Frame frame) {
    
    // Frames of any other control type fall through all four branches and are dropped without a
    // log entry.
    if (frame.getControl().getType() == Control.Type.RESPONSE) {
      handleResponse(frame);
    } else if (frame.getControl().getType() == Control.Type.ERROR) {
      handleError(frame);
    } else if (frame.getControl().getType() == Control.Type.REQUEST) {
      handleRequest(frame);
    } else if (frame.getControl().getType() == Control.Type.MESSAGE) {
      handleMessage(frame);
    }

  }
  
  @Override
  protected JSONObject toJSON() {
    // Only the package type is persisted, and onRehydration restores nothing, so no field here,
    // including challengeCount, survives rehydration.
    JSONObject jsonObject = new JSONObject();
    JSONHandler.set(jsonObject, PACKAGE_TYPE_STR, PACKAGE_TYPE);
    return jsonObject;
  }
  
  public void connect() {
    // Null authorization means the frame gets reconnect sequence headers whenever the session
    // already holds a session id.
    Frame message = createConnectMessage(null);
    getSession().sendMessage(message);
  }
  
  public void hibernate(HibernateParams params) {
    Frame message = createHibernateRequest(params);
    getSession().sendMessage(message);
  }
  
  public void doIceEnquiry(String subSessionId) { 
     Frame message = createIceEnquiryRequest(subSessionId);
     getSession().sendMessage(message);    
  }
  
  // returns true for a register connect frame sent on an existing session
  static boolean isReconnect(Frame message, int lastOutboundSeq) {
    return (PACKAGE_TYPE.equals(message.getControl().getPackageType()) &&
            Action.CONNECT.getValue().equals(message.getHeaders().getAction()) &&
            message.getControl().getSessionId() != null &&
            lastOutboundSeq > 1);
  }
  
  private Frame createConnectMessage(Map<String, String> authorization) {
    
    // A challenge reply always carries authorization, so it is never treated as a reconnect even
    // on an existing session.
    boolean isReconnect = getSession().getSessionId() != null && authorization == null;
    
    Frame msg = FrameFactory.createFrame(Control.Type.REQUEST,
                                         Action.CONNECT.getValue(),
                                         PACKAGE_TYPE,
                                         null,
                                         null,
                                         null);

    Headers headers = msg.getHeaders();
    
    // Initiator and target are both the user name and are left unset while it is null; onSuccess
    // later adopts the server's initiator as the user name.
    if (getSession().getUserName() != null) {
      headers.setInitiator(getSession().getUserName());
      headers.setTarget(getSession().getUserName());
    }

    // Example: last inbound 12 and queued frames 5..7 give Cslr 12, Cslw 5, Csuw 7; an empty queue
    // with upper 7 gives Cslw 8, Csuw 7.
    if (isReconnect) {
      headers.setConnectCslr(getSession().getLastInboundSeq());
      headers.setConnectCslw(getSession().getUnACKedMsgQueue()
                                         .getLowerSeq());
      headers.setConnectCsuw(getSession().getUnACKedMsgQueue()
                                         .getUpperSeq());
    } else if(authorization != null ){ //in case of challenge
      headers.setAuthorization(authorization);
    }

    if (getSession().getConnectExtHeaders() != null) {
      headers.setExtensionHeaders(getSession().getConnectExtHeaders());
    }

    // Capability and device token go on every connect frame, including reconnects and challenge
    // replies.
    msg.getPayload()
       .setCapability(getSession().getPlatformUtils().getClientCapability());

        
    msg.getPayload().setDeviceToken(getSession().getDeviceToken());

    return msg;
  }
  
  private void handleRequest(Frame frame) {
    // Server-initiated hibernate: the session supplies params, the reply is sent first, and only
    // then is the local hibernation outcome applied using that reply frame.
    if (Action.HIBERNATE.getValue().equals(frame.getHeaders().getAction())) {
      HibernateParams params = getSession().onHibernationRequest();
      Frame respFrame = createHibernateResponse(params, frame);
      getSession().sendMessage(respFrame);    
      onHibernated(respFrame, true); 
      //Note: for server initiated case, this following flow  differs from hibernate req sent from client.
    } else {
      log.warn("Unhandled request {}", frame);
    }
  }

  private void handleMessage(Frame frame) {
    // The ICE enquiry runs with zero delay; the flag set first makes onIceServersReceived notify
    // every sub-session of the relay failure when the answer arrives.
    if (Action.RELAY_FAILED.getValue().equals(frame.getHeaders().getAction())) {
        log.debug("Sending ICE Enquiry");
        getSession().setUpdateOnIceResponse(true);
        getSession().getIceServerEnquirer().scheduleIceEnquiry(0L);
    }
    else
      log.warn("Unhandled message {}", frame);
  }
  
  private Frame createHibernateRequest(HibernateParams params) {

    WSCSession session = getSession();
    // The sub-session id is "s-register-" followed by the session id, and the request carries a
    // fresh correlation id from the session.
    Frame frame  = FrameFactory.createFrame(Control.Type.REQUEST,
                                            Action.HIBERNATE.getValue(),
                                            PACKAGE_TYPE,
                                            session.getSessionId(),
                                            "s-register-" + session.getSessionId(),
                                            session.generateCorrelationId());
    Headers headers = frame.getHeaders();

    if (session.getConnectExtHeaders() != null) {
        headers.setExtensionHeaders(session.getConnectExtHeaders());
    }
    // params is dereferenced here, so hibernate needs a non-null HibernateParams.
    frame.getHeaders().setHibernateTTL(params.getTimeToLive());
    return frame;
  }  

  private Frame createHibernateResponse(HibernateParams params,
                                      Frame requestFrame) {
     Frame frame;
     // When the session returns no params, the server gets an ERROR frame with FORBIDDEN and
     // reason "Not supported" instead of a TTL.
     if (params != null) {
       frame = FrameFactory.createFrame(requestFrame, Control.Type.RESPONSE);
       frame.getHeaders().setHibernateTTL(params.getTimeToLive());
     } else {
       frame = FrameFactory.createFrame(requestFrame, Control.Type.ERROR);
       frame.getHeaders().setErrorCode(StatusCode.FORBIDDEN.getCode());
       frame.getHeaders().setReason("Not supported");
     }
     return frame;
   }
  
  private Frame createIceEnquiryRequest(String subSessionId) { 

    WSCSession session = getSession();
    // Unlike the hibernate request, the sub-session id is the caller's, and it is placed on the
    // frame as given.
    Frame frame  = FrameFactory.createFrame(Control.Type.REQUEST,
                                            Action.ICE_ENQUIRY.getValue(),
                                            PACKAGE_TYPE,
                                            session.getSessionId(),
                                            subSessionId,
                                            session.generateCorrelationId());
    
    Headers headers = frame.getHeaders();

    if (session.getConnectExtHeaders() != null) {
        headers.setExtensionHeaders(session.getConnectExtHeaders());
    }
    return frame;
  }
  
  private void handleError(Frame message) {

    StatusCode errorCode = StatusCode.getStatusCode(message);
            
    // if UNAUTHORIZED or PROXYAUTH_REQUIRED
    if (StatusCode.UNAUTHORIZED == errorCode || StatusCode.PROXYAUTH_REQUIRED == errorCode) {
        doAuthChallenge(message, errorCode);
       
    } else if ( Action.HIBERNATE.getValue().equals(message.getHeaders().getAction()) ) {
        onHibernated(message, false);
    } else {
      onFailed(errorCode);
    }
  }
  
  /**
   * Each byte becomes exactly two lowercase hex digits, e.g. 0xA3 gives "a3" and 0x05 gives "05";
   * null input returns null.
   */
  private static String bytesToHex(byte[] data) {
    if(data == null)
       return null;
    
    StringBuilder sb = new StringBuilder();
    for(byte aData : data) {
      // Masking before the shift keeps a negative byte's sign extension out, e.g. (byte)0xF0
      // yields hi 15, not a negative value.
      int low=(aData&0x0f);
      int hi=(aData&0xf0) >> 4;
      sb.append(Integer.toHexString(hi)).append(Integer.toHexString(low));
    }
    return sb.toString();
  }
  
  /**
   * Computes MD5 over user, ":", realm, ":" and password, each encoded with the given charset; the
   * UnsupportedOperationException is a RuntimeException and so is caught by doAuthChallenge.
   */
  private static byte[] calcHa1(String user, String realm, char[] password, Charset charset) {
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("MD5");
    } catch(NoSuchAlgorithmException e) {
      throw new UnsupportedOperationException("MD5 not supported", e);
    }
    
    md.update(user.getBytes(charset));
    md.update(":".getBytes(charset));
    md.update(realm.getBytes(charset));
    md.update(":".getBytes(charset));
    // The password is encoded straight from its char array, so it is never turned into a String.
    md.update(charset.encode(CharBuffer.wrap(password)));
    return md.digest();
  }
  
  /**
   * Handed to the ServiceAuthHandler to collect credentials; it keeps only the user name and the
   * computed hash, not the password.
   */
  private class DigestChallenge implements ServiceAuthHandler.Challenge {
    
    final String realm;
    final Charset charset;
    String username;
    byte[] ha1;

    public DigestChallenge(String realm, String charset) {
     if(realm == null)
        throw new IllegalArgumentException("Missing realm");
      this.realm = realm;
      // A missing or unsupported charset falls back to ISO-8859-1; an illegal charset name makes
      // isSupported throw, which doAuthChallenge catches.
      if(charset != null && Charset.isSupported(charset)) {
        this.charset = Charset.forName(charset);
      } else {
        this.charset = StandardCharsets.ISO_8859_1;
      }
    }
    
    @Override
    public String getRealm() {
      return realm;
    }
    
    @Override
    public void setUsernamePassword(String username, char[] password) { //i.e. ha1
      // The hash uses this challenge's realm and charset, so the reply matches the realm the
      // server asked for.
      this.ha1 = RegisterPackage.calcHa1(username, realm, password, charset);
      this.username = username;
    }
    
    public String getUsername() {
      return username;
    }

    public byte[] getHA1() {
      return ha1;
    }

  }

  /**
   * Counts challenges handled by this package instance; it is only incremented.
   */
  private int challengeCount;
  
  private void doAuthChallenge(Frame message, StatusCode errorCode) {
      
      log.warn("Unauthorized: {}", errorCode);
      try {
        Map<String,String> challenge = message.getHeaders().getAuthenticate();
        
        // The count rises before any other check, so the fourth challenge fails the session
        // whatever it contains.
        challengeCount++;
        if(challengeCount > 3) {
            log.warn("Too many challenge responses, will stop trying");
            onFailed(errorCode);
            return;
        }
       
        if(getSession().getServiceAuthHandler() == null) {
            log.warn("Missing service auth handler");
            onFailed(errorCode);
            return;
        }
       
        // Only MD5 is answered; a missing algorithm entry gives null, which fails the
        // equalsIgnoreCase check and fails the session.
        String algorithm = challenge.get("algorithm");
        if("MD5".equalsIgnoreCase(algorithm)) {
          DigestChallenge digestChallenge = new DigestChallenge(challenge.get("realm"), challenge.get("charset"));
          // handle is expected to call setUsernamePassword before it returns; otherwise getHA1
          // stays null and the session fails below.
          getSession().getServiceAuthHandler().handle(digestChallenge);
          
          String ha1 = bytesToHex(digestChallenge.getHA1());
          if(ha1 != null) {
            // The server's challenge map itself is extended with ha1 and username and sent back as
            // the authorization header of a new connect.
            challenge.put("ha1", ha1);
            challenge.put("username", digestChallenge.getUsername());
            getSession().sendMessage(createConnectMessage(challenge));
          } else {
             log.warn("ServiceAuthHandler did not provide any response to challenge");
             onFailed(errorCode);
          }
        } else {
          log.warn("Unsupported auth challenge algorithm {}", algorithm);
          onFailed(errorCode);
        }
      } catch(RuntimeException e) {
          // Covers a missing realm, a null authenticate map and MD5 being unavailable, all of
          // which end in onFailed.
          log.error("Runtime error", e);
          onFailed(errorCode);
      }
  }
  
  private void handleResponse(Frame frame) {

    SessionState oldSessionState = getSession().getSessionState();
    log.debug("Handling response in state {}", oldSessionState);
    
    // The state captured before handling decides the meaning of the response: NONE means a first
    // connect, RECONNECTING and RELOADING mean a resumed session.
    switch(oldSessionState) {
      case NONE:
        // first connect
        onSuccess(frame);
        return;
      case RECONNECTING:
      case RELOADING:
        // nothing to do except verify session id
        String oldSessionId = getSession().getSessionId();
        // A different id from the server means the old session was not resumed; with no old id the
        // response is treated as a resume.
        if (oldSessionId != null &&
            !oldSessionId.equals(frame.getControl().getSessionId())) {
          // re-hydration failed, the session is cleared and started anew
          log.warn("Re-hydration failed session will be cleared");
          getSession().clear();
          onSuccess(frame);
        } else {
          onReconnected(frame);
        }
        return;
      default:
        // In any other state only hibernate and ICE enquiry responses are accepted; anything else
        // is just logged.
        if ((frame.getHeaders() != null) && (Action.HIBERNATE.getValue().equals(frame.getHeaders().getAction()))) {
          onHibernated(frame, false);  
        } else if ((frame.getHeaders() != null) && (Action.ICE_ENQUIRY.getValue().equals(frame.getHeaders().getAction()))) {
          onIceServersReceived(frame);
        } else {
          log.warn("Invalid response for state: {}",oldSessionState);
        }
        return;
    }
  }
  
  private void onIceServersReceived(Frame frame) {
    
    List<IceServerConfig.IceServer> iceServers = frame.getPayload().getIceServers();
    // The smallest lifetime among the received servers is passed to the session with the list.
    long minLifetimeRcvd = IceServerEnquirer.getMinLifetime(iceServers);
    
    getSession().handleIceEnquiryResponse(iceServers, minLifetimeRcvd);
    
    // The flag is cleared before sub-sessions are notified, so only the first response after a
    // relay failure triggers handleRelayFailed.
    if (getSession().isUpdateOnIceResponse()) {
    
      log.debug("Update on ICE Response");
      getSession().setUpdateOnIceResponse(false);
      
      Collection<SubSession> subSessions = getSession().getSubSessions();
      for (SubSession sess : subSessions) {
          sess.handleRelayFailed();
      }
    }
  }
  
  private void onReconnected(Frame frame) {
    // trim ack'd messages send un-acked messages
    getSession().getUnACKedMsgQueue().ack(frame.getHeaders().getConnectSslr());
    // Example: the server reports 6 received and the queue holds 5..8; 5 and 6 are dropped and 7
    // then 8 are resent in queue order.
    List<Frame> unacked = getSession().getUnACKedMsgQueue().getUnacked();
    for (Frame f : unacked) {
      getSession().reSendMessage(f);
    }
    onSuccess(frame);
  }
  
  private void onSuccess(Frame frame) {
    
    // A null initiator keeps the current user name.
    String initiator = frame.getHeaders().getInitiator();
    log.debug("Got Initiator as {}",initiator);
    if (initiator != null) {
      getSession().setUserName(initiator);
    }

    getSession().setSessionId(frame.getControl().getSessionId());
    getSession().onConnectionSuccess();
    getSession().onSessionStateChange(SessionState.CONNECTED);
    // The ICE enquirer takes the sub-session id from the connect response for later enquiries.
    getSession().getIceServerEnquirer().setSubSessionId(frame.getControl().getSubSessionId());
  }
  
  private void onFailed(StatusCode errorCode) {
    // The error is reported before the session is closed in FAILED state.
    getSession().onConnectionError(errorCode);
    getSession().close(SessionState.FAILED);
  }
  
  private void onHibernated(Frame frame, boolean isServerInitiated) {
    
    StatusCode statusCode = StatusCode.getStatusCode(frame);

    // The session closes as HIBERNATED only for a null or success status; the hibernation callback
    // runs in every case.
    if (statusCode == null || statusCode.isSuccess()) {
      log.debug("Got success hibernate response...Closing websocket: {}",frame.getControl().getSessionId());
      getSession().close(SessionState.HIBERNATED);
    }
    getSession().onHibernationResponse(statusCode, isServerInitiated);
  }

}
