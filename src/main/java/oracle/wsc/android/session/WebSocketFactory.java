/*
 * Builds the WebSocket client used by a WSCSession, configured once with the webrtc subprotocol,
 * optional TLS from the HttpContext and a handshake timeout. connect opens a connection to the
 * fixed URI with that configuration. The inner configurator joins the HttpContext headers and
 * stored cookies into each handshake request. It records cookies from each handshake response, and
 * getCookies exposes the latest Set-Cookie set so a later factory can be seeded with it.
 */
package oracle.wsc.android.session;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.HandshakeResponse;
import javax.websocket.Session;

import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.tyrus.client.ClientManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for creating WebSocket used internally by
 * the WSCSession.
 */
final class WebSocketFactory {
  
  private static final Logger log = LoggerFactory.getLogger(WebSocketFactory.class);
  
  /**
   * Offered as the only preferred subprotocol during the handshake.
   */
  private static final String WEBRTC_SUBPROTOCOL = "webrtc.oracle.com";

  private final HttpContext httpContext;
  private final URI uri;
  private final ClientEndpointConfig clientEndpointConfig;
  private final ClientManager client;
  private final ClientConfigurator clientConfigurator;
  
  WebSocketFactory(HttpContext httpContext, URI uri, int handshakeTimeout, Map<String, List<String>> cookies) {
    this.httpContext = httpContext;
    this.uri = uri;
    // uri must already be assigned here because the configurator's constructor seeds its cookie
    // store with it.
    this.clientConfigurator = new ClientConfigurator(cookies);
    this.clientEndpointConfig = ClientEndpointConfig.Builder.create()
                                .configurator(clientConfigurator)
                                .preferredSubprotocols(Arrays.asList(WEBRTC_SUBPROTOCOL))
                                .build();
    
    this.client = ClientManager.createClient();
    if (log.isTraceEnabled()) {
      //enable logging using below property
      client.getProperties().put("org.glassfish.tyrus.client.http.logUpgrade", true);
    }

    if( httpContext != null &&
        httpContext.getSslContext() != null) {
      // The flags create a client-mode engine that neither requires nor requests client
      // certificates; with no SSL context, TLS settings are left to the Tyrus defaults.
      SSLEngineConfigurator sslEngineConfigurator = new SSLEngineConfigurator(httpContext.getSslContext(), true, false, false);
      log.debug("sslconfigurator: {}",sslEngineConfigurator);
      client.getProperties().put("org.glassfish.tyrus.client.sslEngineConfigurator", sslEngineConfigurator);
    }
    
    log.debug("Setting Handshake Timeout : {}", handshakeTimeout);
    // The handshake timeout value is passed unchanged to Tyrus as its container timeout.
    client.getProperties().put("org.glassfish.tyrus.client.ClientManager.ContainerTimeout", handshakeTimeout );
  }
  
  public URI getUri() {
    return uri;
  }
  
  /**
   * Every call uses the same client and configuration, so each connection sends the current header
   * and cookie state.
   */
  public Session connect(Endpoint clientEndpoint) throws IOException, DeploymentException {
    return client.connectToServer(clientEndpoint, clientEndpointConfig, uri);
  }
  
  /**
   * Set-Cookie headers of the last handshake response that had any, or the constructor's cookies
   * if none has arrived yet. This form can be passed to a later factory's constructor.
   */
  Map<String, List<String>> getCookies() {
    return clientConfigurator.getCookies();
  }
  
  private class ClientConfigurator extends ClientEndpointConfig.Configurator {
    
    /**
     * Shared by every handshake through this factory, so cookies from one response go out with
     * later requests.
     */
    private final CookieManager cookieManager = new CookieManager();
    /**
     * Starts as the constructor's cookies and is replaced only by a response that carries
     * Set-Cookie headers.
     */
    private Map<String, List<String>> localCookies;
    
    ClientConfigurator(Map<String, List<String>> cookies) {
      this.localCookies = cookies;
      if (this.localCookies != null) {
          try {
              // If seeding the store fails, the cookies are still kept in localCookies and
              // returned by getCookies.
              cookieManager.put(WebSocketFactory.this.uri, this.localCookies);
          }
          catch (IOException e) {
              // Do nothing
          }
      }
    }
    
    @Override
    public void beforeRequest(Map<String, List<String>> headers) {

      // Add any headers from httpContext to the headers from tyrus
      if (httpContext != null && httpContext.getHeaders() != null) {
        // putAll replaces any Tyrus header of the same name with the HttpContext values.
        headers.putAll(httpContext.getHeaders());
      }

      try {
        // Cookies stored for this URI are appended after any Cookie values already on the request,
        // so both sets are sent.
        Map<String, List<String>> cookies = cookieManager.get(uri, headers);
        if (cookies.get(HttpContext.COOKIE_HEADER) != null && !cookies.get(HttpContext.COOKIE_HEADER).isEmpty()) {
          // Request has Cookie headers
          if (headers.get(HttpContext.COOKIE_HEADER) != null) {
              // Request already has Cookie headers, combine the second set with 
              // first ones.
              List<String> values = new ArrayList<>(headers.get(HttpContext.COOKIE_HEADER));
              values.addAll(cookies.get(HttpContext.COOKIE_HEADER));
              headers.put(HttpContext.COOKIE_HEADER, values);
          } else {
              // Request doesn't already have Cookie headers, just add
              headers.put(HttpContext.COOKIE_HEADER, cookies.get(HttpContext.COOKIE_HEADER));
          }
        }
      }
      catch (IOException e) {
          log.error("IO error processing request headers", e);
      }

      /*
       * Join the Cookie header values into a single value
       * separated by semicolons.
       */
      List<String> cookieHeaderValues = headers.get(HttpContext.COOKIE_HEADER);
      // All Cookie values are joined into one value separated by "; ", e.g. ["a=1", "b=2"] becomes
      // ["a=1; b=2"].
      if (cookieHeaderValues != null) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String cookieVal: cookieHeaderValues) {
          if (stringBuilder.length() > 0) {
            stringBuilder.append("; ");
          }
          stringBuilder.append(cookieVal);
        }

        headers.put(HttpContext.COOKIE_HEADER, Arrays.asList(stringBuilder.toString()));
      }
      log.debug("Sending headers: {}", headers);
    }
    
    @Override
    public void afterResponse(HandshakeResponse hr) {
      log.debug("Received headers: {}", hr.getHeaders());
      try {
          // Cookies are stored for later requests. localCookies is replaced with this response's
          // Set-Cookie headers, unless it has none.
          cookieManager.put(uri, hr.getHeaders());
          // A response with no Set-Cookie or Set-Cookie2 headers leaves the previous localCookies
          // in place.
          Map<String, List<String>> received = extractCookieHeaders(hr.getHeaders());
          if (!received.isEmpty()) {
            this.localCookies = received;
          }
      }
      catch (IOException e) {
          log.error("IO error processing response headers", e);
      }
      // The default Configurator behavior still runs after the cookies are recorded.
      super.afterResponse(hr);
    }
    
    Map<String, List<String>> getCookies() {
      return this.localCookies;
    }
    
    private Map<String, List<String>> extractCookieHeaders(
    Map<String, List<String>> headers) {
        Map<String, List<String>> cookieHeaders = new HashMap<>();
        // Keys are matched case-insensitively, and a null key is skipped.
        for (String key : headers.keySet()) {
            if (key != null
            && (key.equalsIgnoreCase("Set-Cookie2")
            || key.equalsIgnoreCase(HttpContext.SET_COOKIE_HEADER))) {
                cookieHeaders.put(key, headers.get(key));
            }
        }
        
        return cookieHeaders;
    }
  }
}
