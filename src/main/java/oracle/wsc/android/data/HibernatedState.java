/*
 * Holds what a hibernated session keeps between offline periods: session id, cookies, two sequence
 * numbers, user id and time to live. Setters return this, so a state can be built in one chained
 * expression. equals and hashCode compare all six fields, so two states with the same values
 * behave as the same key in hash-based collections.
 */
package oracle.wsc.android.data;

import java.util.List;
import java.util.Map;

/**
 * It represents the Hibernates state to be persisted across different Offline session.
 */
public final class HibernatedState {
    /**
     * Must be non-null, because equals and hashCode call methods on it directly.
     */
    private String sessionId;
    /**
     * Holds the caller's map without copying it, so later changes to that map show through here
     * and in equals.
     */
    private Map<String, List<String>> cookies;

    /**
     * Both counters are 0 until set.
     */
    private int unAckedUpperSeq;
    private int lastInboundSeq;

    private String userId;
    private int timeToLive;
    
    /**
     * @param sessionId id of the hibernated session
     */
    public HibernatedState(String sessionId){
        // The other fields keep their defaults: cookies and userId are null, and both counters and
        // the time to live are zero.
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Returns this, so new HibernatedState(id).setUserId(u).setTimeToLive(60) builds a state in
     * one expression.
     */
    public HibernatedState setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public Map<String, List<String>> getCookies() {
        return cookies;
    }

    public HibernatedState setCookies(Map<String, List<String>> cookies) {
        this.cookies = cookies;
        return this;
    }

    public int getUnAckedUpperSeq() {
        return unAckedUpperSeq;
    }

    public HibernatedState setUnAckedUpperSeq(int unAckedUpperSeq) {
        this.unAckedUpperSeq = unAckedUpperSeq;
        return this;
    }

    public int getLastInboundSeq() {
        return lastInboundSeq;
    }

    public HibernatedState setLastInboundSeq(int lastInboundSeq) {
        this.lastInboundSeq = lastInboundSeq;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public HibernatedState setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public int getTimeToLive() {
        return timeToLive;
    }

    public HibernatedState setTimeToLive(int timeToLive) {
        this.timeToLive = timeToLive;
        return this;
    }

    /**
     * All six fields take part, matching hashCode. cookies and userId may be null on both sides
     * and still compare equal.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HibernatedState that = (HibernatedState) o;

        if (lastInboundSeq != that.lastInboundSeq) return false;
        if (timeToLive != that.timeToLive) return false;
        if (unAckedUpperSeq != that.unAckedUpperSeq) return false;
        if (cookies != null ? !cookies.equals(that.cookies) : that.cookies != null) return false;
        if (!sessionId.equals(that.sessionId)) return false;
        if (userId != null ? !userId.equals(that.userId) : that.userId != null) return false;

        return true;
    }

    @Override public int hashCode() {
        // Starts from sessionId and folds in each further field with the usual multiply-by-31
        // step, in a fixed order. A null cookies or userId counts as 0, which keeps the hash
        // consistent with equals.
        int result = sessionId.hashCode();
        result = 31 * result + (cookies != null ? cookies.hashCode() : 0);
        result = 31 * result + unAckedUpperSeq;
        result = 31 * result + lastInboundSeq;
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + timeToLive;
        return result;
    }

    @Override public String toString() {
        // Prints every field, cookies included, for example HibernatedState{sessionId='s1',
        // cookies=null, unAckedUpperSeq=0, ...}.
        final StringBuilder sb = new StringBuilder("HibernatedState{");
        sb.append("sessionId='").append(sessionId).append('\'');
        sb.append(", cookies=").append(cookies);
        sb.append(", unAckedUpperSeq=").append(unAckedUpperSeq);
        sb.append(", lastInboundSeq=").append(lastInboundSeq);
        sb.append(", userId='").append(userId).append('\'');
        sb.append(", timeToLive=").append(timeToLive);
        sb.append('}');
        return sb.toString();
    }
}
