package oracle.wsc.android.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

public final class HttpContext {
    public static final String AUTHORIZATION_HEADER = "Authorization";
    public static final String SET_COOKIE_HEADER = "Set-Cookie";
    public static final String COOKIE_HEADER = "Cookie";
    private final SSLContext sslContext;
    private final Map<String, List<String>> headersMap;
    private HttpContext(Builder builder){
        this.sslContext = builder.sslContext;
        // The builder's map is copied, so later calls on the same builder leave contexts already
        // built unchanged.
        this.headersMap = new HashMap<>(builder.headersMap);
    }

    public static class Builder{
        private SSLContext sslContext;
        private final Map<String, List<String>> headersMap = new HashMap<>();

        public static Builder create(){
            return new Builder();
        }

        public final Builder withSslContext(SSLContext sslContext){
            this.sslContext = sslContext;
            return this;
        }

        /**
         * Adds header name and value to the HttpContext.
         * If header already exists then the provided value is appended to its values.
         */
        public final Builder withHeader(String headerName, String headerValue){
            if(!this.headersMap.containsKey(headerName)){
                List<String> headerValues = new ArrayList<>();
                headerValues.add(headerValue);
                this.headersMap.put(headerName, headerValues);
            } else {
                // Appends to a copy of the stored list, so neither a list the caller passed to the
                // list overload or withHeaders nor a context already built is changed.
                List<String> headerValues = new ArrayList<>(this.headersMap.get(headerName));
                headerValues.add(headerValue);
                this.headersMap.put(headerName, headerValues);
            }
            return this;
        }

        /**
         * Adds header name and values to the HttpContext.
         * If header already exists then it will be replaced by new headerValue.
         */
        public final Builder withHeader(String headerName, List<String> headerValue){
            // The caller's list is stored as is; later single-value appends go to a copy.
            this.headersMap.put(headerName, headerValue);
            return this;
        }

        /**
         * Adds multiple headers to the HttpContext.
         * If headers already exists then it will be replaced by provided headers.
         */
        public final Builder withHeaders(Map<String, List<String>> headersMap){
            // Keys already present get the new list outright; their old values are not merged.
            this.headersMap.putAll(headersMap);
            return this;
        }

        public final HttpContext build(){
            return new HttpContext(this);
        }
    }

    public SSLContext getSslContext() {
        return sslContext;
    }

    public List<String> getHeader(String headerName){
        // Null when the header was never added.
        return headersMap.get(headerName);
    }

    public Map<String, List<String>> getHeaders(){
        // The live map is returned, so changes through it show up in this context.
        return headersMap;
    }
}
