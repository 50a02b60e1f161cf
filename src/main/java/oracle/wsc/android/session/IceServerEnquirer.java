/*
 * Schedules one-shot ICE server enquiries on a shared scheduler. Each run gets the register
 * package from the session and asks it to enquire for the stored sub-session id. Because that id
 * is read when the task fires, setSubSessionId should be called before scheduling. Scheduling
 * again cancels the pending run and replaces it, and stop cancels the current run with
 * interruption.
 */
package oracle.wsc.android.session;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class IceServerEnquirer {
    private String subSessionId;
    private List<IceServerConfig.IceServer> iceServerList = new ArrayList<>();

    private static final Logger log = LoggerFactory.getLogger(IceServerEnquirer.class);

    private final WSCSession wscSession;
    private final ScheduledExecutorService scheduler;
    private Future<?> future;

    IceServerEnquirer(WSCSession session, ScheduledExecutorService scheduler) {
        this.wscSession = session;
        this.scheduler = scheduler;
    }

    public void setSubSessionId(String subSessionId) {
        this.subSessionId = subSessionId;
    }

    public List<IceServerConfig.IceServer> getIceServerList() {
        return iceServerList;
    }

    public void setIceServerList(List<IceServerConfig.IceServer> iceServerList) {
        this.iceServerList = iceServerList;
    }

    public void stop() {
        if (future != null) {
            log.debug("Stopping Ice server enquirer...");
            future.cancel(true);
            future = null;
        }
    }

    private void enquire() {
        log.debug("Enquiring....");
        RegisterPackage registerPackage = (RegisterPackage)wscSession.getPackage(RegisterPackage.PACKAGE_TYPE);
        registerPackage.doIceEnquiry(subSessionId);
    }
    /**
     * nextEnquiry is in seconds. Each call schedules a single run rather than a repeating one.
     */
    public void scheduleIceEnquiry(long nextEnquiry) {
        Runnable enquirer = new Runnable() {
            @Override
            public void run() {
                enquire();
            }};

        if (log.isDebugEnabled()) {
            log.debug("Scheduling iceEnquiry in: " + nextEnquiry + " seconds.");
        }
        // A pending enquiry is cancelled first, so only one chain runs and stop ends it.
        if (this.future != null) {
            this.future.cancel(false);
        }
        this.future = this.scheduler.schedule(enquirer, nextEnquiry, TimeUnit.SECONDS);
    }

    /**
     * Returns the smallest positive lifetime, or -1 when the list is empty or no lifetime is
     * positive. For example, lifetimes 0, 600, 300 give 300.
     */
    public static long getMinLifetime(List<IceServerConfig.IceServer> iceServers) {
        long minLifetime = -1;
        for (IceServerConfig.IceServer iceServer : iceServers) {
            long lifetime = iceServer.getLifetime();
            // Lifetimes of zero or less are ignored. A positive lifetime is taken either when
            // nothing has been taken yet (minLifetime is still -1) or when it is smaller than the
            // current minimum.
            if (lifetime > 0 && ( (minLifetime > 0 && lifetime < minLifetime) || minLifetime < 0 )){
                minLifetime = lifetime;
            }
        }
        return minLifetime;
    }

}
