package oracle.wsc.android.session;

import java.util.List;

/**
 * ICE servers given by the application to {@link WSCSession.Builder#withIceServerConfig}. They are
 * used in front of the servers received from the signalling server.
 */
public final class IceServerConfig {
    private final List<IceServer> iceServers;

    public IceServerConfig(List<IceServer> iceServers) {
        this.iceServers = iceServers;
    }

    /**
     * @return the configured servers, may be null
     */
    public List<IceServer> getIceServers() {
        return iceServers;
    }

    /**
     * One STUN or TURN url with its credentials. A lifetime of 0 or less means it does not expire.
     */
    public static class IceServer {
        private final String url;
        private final String username;
        private final String password;
        private final long lifetime;

        public IceServer(String url, String username, String password, long lifetime) {
            this.url = url;
            this.username = username;
            this.password = password;
            this.lifetime = lifetime;
        }

        public String getUrl() {
            return url;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public long getLifetime() {
            return lifetime;
        }

        /**
         * The password is left out, as the result is logged.
         */
        @Override
        public String toString() {
            return "IceServer{url=" + url + ", username=" + username + ", lifetime=" + lifetime + "}";
        }
    }
}
