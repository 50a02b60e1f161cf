package oracle.wsc.android.session;

import oracle.wsc.android.data.Frame;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base class for all Sub-Sessions like Call, Chat etc.
 * <p>
 * Subsessions are a sort-of 'session-within-the-session'.
 * <p>
 * Each subclass should setup its corresponding Package in it's constructor. Which in turn then invokes the
 * following 2 methods at the appropriate times:
 * <p> 
 * onMessage(Frame): to handle all messages
 * <p> 
 * onRehydration(JSONObject): to re-hydrate a Sub-Session from its persisted content.
 * <p> 
 * The Package is available via getPackage()
 * <p> 
 * Mechanisms are also provided for Sub-Sessions to send messages.
 */
public abstract class SubSession {

   private final Package pack;
   private final String id;

   /**
    * Time of disposal in epoch milliseconds; -1 means not yet disposed.
    */
   private long tod = -1;

   protected SubSession(Package pPackage) {
      // The package must already have a session, which supplies the new id.
      this(pPackage, pPackage.getSession().generateSubSessionId());
   }

   protected SubSession(Package pPackage, String id) {
      this.pack = pPackage;
      this.id = id;
   }

   public Package getPackage() {
      return pack;
   }

   public final String getId() {
      return id;
   }

   protected final void sendMessage(Frame frame) {
      pack.getSession().sendMessage(frame);
   }

   /**
    * Called when the subSession needs to be re-hydrated
    *
    * @param subSessionJSON
    * @throws JSONException
    */
   protected abstract void onRehydration(JSONObject subSessionJSON) throws JSONException;

   /**
    * For serializing subSession to JSONObject for persistence
    *
    * @return JSONObject
    * @throws JSONException
    */
   protected abstract JSONObject toJSON() throws JSONException;

   /**
    * Handles a RelayFailed event
    */
   protected abstract void handleRelayFailed();

   /**
    * Performs actual clean up of resources such as observers etc
    */
   protected abstract void dispose();

   /**
    * Should handle messages received by the subSession
    *
    * @param frame
    */
   protected abstract void onMessage(Frame frame);

   /**
    * Runs dispose at most once. tod is set before dispose, so a doDispose call made from inside
    * dispose returns at once.
    */
   final void doDispose() {
      if (!isDisposed()) {
         tod = System.currentTimeMillis();
         dispose();
      }
   }

   final boolean isDisposed() {
      return tod > 0;
   }

   final long getTod() {
      return tod;
   }

}
