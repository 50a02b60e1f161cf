package oracle.wsc.android.session;

import java.util.Collection;

import oracle.wsc.android.data.Frame;

import org.json.JSONObject;

/**
 * Represents a packageType (like register, agent etc.).
 * Every packageType would have a class Sub{packageType}, which would extend SubSession.
 * <p/>
 * The intent is to extend this class and bring in appropriate behaviour to package.
 * A package must have only have functionality specific to it. Common functionality in management of subsessions/packages
 * is managed by {@link oracle.wsc.android.session.WSCSession}
 */
public abstract class Package {
    private final String packageType;
    private WSCSession session;
    public static final String PACKAGE_TYPE_STR = "packageType";
    /**
     * Constructs package, with the given package type.
     *
     * @param packageType package type.
     */
    protected Package(String packageType) {
        this.packageType = packageType;
    }

    /**
     * Returns package type.
     *
     * @return packageType
     */
    public final String getPackageType() {
        return packageType;
    }

    /**
     * Returns wsc session associated with this package.
     *
     * @return wsc session.
     */
    public final WSCSession getSession() {
        // Throws until setSession has run, so a package can be used only after it is attached.
        if(this.session == null){
            throw new IllegalStateException("Session is not yet created");
        }
        return this.session;
    }

    void setSession(WSCSession session){
        // A package can be attached once; a second call throws even with the same session.
        if(this.session != null){
            throw new IllegalStateException("Package '" + packageType + "' already associated with a session");
        }
        this.session = session;
    }
    
    /**
     * When a packageType is handled, a SubSession would be created and disposed as appropriate.
     * This byproduct needs to be added to WSCSession so that the SubSession can be effectively managed by WSCSession.
     *
     * @param subSession
     */
    protected final void putSubSession(SubSession subSession){
        // Reads the field directly, so calling before setSession fails with NullPointerException
        // rather than the IllegalStateException from getSession.
        this.session.putSubSession(subSession);
    }

    /**
     * Removes the subsession with given id from WSCSession.
     *
     * @param id subsession id.
     */
    protected final void removeSubSession(String id){
        this.session.removeSubSession(id);
    }

    /**
     * Returns subsessions belonging to this packageType.
     *
     * @return subsessions
     */
    protected final Collection<SubSession> getSubSessions() {
        // Only subsessions whose package type matches this package are returned.
        return this.session.getSubSessionsByPackage(this.getPackageType());
    }

    /**
     * Returns subsession with given identifier.
     *
     * @param id subsession id.
     * @return subsession.
     */
    protected final SubSession getSubSession(String id) {
        // Looks up any subsession in the session by id, not only those of this package type.
        return this.session.getSubSession(id);
    }

    /**
     * When oracle service sends data frame relevant to this packageType, this method gets called.
     *
     * @param frame Frame recieved from the oracle service.
     */
    protected abstract void onMessage(Frame frame);

    /**
     * When subsessions matching packageType are rehydrated, this call back would be invoked.
     *
     * @param subSessions
     */
    protected abstract void onRehydration(Collection<SubSession> subSessions);

    /**
     * Returns current state of the package in JSON format.
     *
     * @return package JSON data
     */
    protected abstract JSONObject toJSON();
}
