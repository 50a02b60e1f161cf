/*
 * Holds outbound frames in send order until the server confirms them, so a reconnect can report
 * the range still pending and resend it. add records each sequenced frame and moves upperSeq to
 * its number, ack drops confirmed frames from the head, and getUnacked takes a copy for resending.
 * getLowerSeq and getUpperSeq feed the reconnect headers built by RegisterPackage. Queue access is
 * synchronized on msgQueue; upperSeq is read and restored outside that lock.
 */
package oracle.wsc.android.session;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import oracle.wsc.android.data.Control;
import oracle.wsc.android.data.Frame;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queue of sent frames not yet acknowledged by the server.
 */
final class UnACKedMsgQueue {
  
  private static final Logger log = LoggerFactory.getLogger(UnACKedMsgQueue.class); 
  
  /**
   * Sequence of the last frame queued, or the starting value given to the constructor or restored
   * from JSON.
   */
  private Integer upperSeq; 
  private final Queue<Frame> msgQueue = new LinkedList<Frame>();
  
  private static final String LOWER_SEQ = "lowerSeq";
  private static final String UPPER_SEQ = "upperSeq";
  private static final String MSG_QUEUE = "msgQueue";
  private static final String ARRAY = "array";
  
  /** 
   * @param pUpperSequence - last outbound sequence
   */
  public UnACKedMsgQueue(int pUpperSequence) {
    upperSeq = pUpperSequence;
  }
  
  /**
   * @param frame
   */
  public void add(Frame frame) {
    // Reconnect connect frames and acknowledgements are never stored, so a reconnect does not
    // resend itself or stale acks.
    if(RegisterPackage.isReconnect(frame, upperSeq) || frame.getControl().getType() == Control.Type.ACKNOWLEDGEMENT){
      return;
    }
    
    Integer seq = frame.getControl().getSequence();
    // Frames without a sequence are neither stored nor counted in upperSeq.
    if (seq != null) {  
      synchronized (msgQueue) {
        upperSeq = seq;
        msgQueue.add(frame);
        log.debug("Added: {}",frame.getControl());
      }
    }
  }
  /**
   * 
   * @param ackSeq - From "connect-sslr", the last sequence received by the server
   */
  public void ack(int ackSeq) {
    log.debug("Acked {}",ackSeq);
    boolean removed = true;
    synchronized (msgQueue) {
      while(removed) {
        Frame frame = msgQueue.peek();
        // Removal stops at the first frame above ackSeq; e.g. queued 5,6,7 with ack(6) leaves only
        // 7.
        if(frame!=null && frame.getControl().getSequence().intValue()<=ackSeq){
          msgQueue.remove();
          log.debug("Removed: {}",frame.getControl());
        } else {
          removed=false;
        }
      }
    }
  }
  
  public List<Frame> getUnacked() {
    synchronized(msgQueue) {
      // A copy is returned, so the caller can resend frames without holding the lock.
      return new ArrayList<Frame>(msgQueue);
    } 
  } 
  
  /**
   * Example: an empty queue with upper 7 returns 8; a queue headed by 5 returns 5.
   */
  public Integer getLowerSeq() {
    synchronized (msgQueue) {
      // emptyQueue ? ( upper + 1 ) : ( lower )
      return (msgQueue.isEmpty()) ? 
             (getUpperSeq().intValue() + 1) :
             (msgQueue.peek().getControl().getSequence().intValue());
    }
  }
  
  public Integer getUpperSeq() {
    return upperSeq;
  }
  
  protected void onRehydration(JSONObject json) throws JSONException {
    
    if (json == null) {
      return;
    }
    
    // Only the upper sequence and frames are read back; the lowerSeq written by toJSON is derived
    // again from the queue.
    this.upperSeq = JSONHandler.getInteger(json, UPPER_SEQ);
    
    JSONObject queueObject = JSONHandler.getJSONObject(json, MSG_QUEUE);

    String[] msgs = JSONHandler.getStringArray(queueObject, ARRAY);
    synchronized (msgQueue) {
      for (String msg : msgs) {
        msgQueue.add(new Frame(msg));
      }
    }
  }  
  
  protected JSONObject toJSON() throws JSONException {
    JSONObject jsonObject = new JSONObject();
    
    // lowerSeq and upperSeq are read before the frames are copied, so a concurrent add can make
    // them disagree with the saved array.
    JSONHandler.set(jsonObject, LOWER_SEQ, getLowerSeq());
    JSONHandler.set(jsonObject, UPPER_SEQ, getUpperSeq());
    JSONObject[] msgArray = null;
    synchronized(msgQueue){
      msgArray = new JSONObject[msgQueue.size()];
      int index=0;
      for (Iterator<Frame> msgQueueIt = msgQueue.iterator(); msgQueueIt.hasNext();) {
        msgArray[index] = msgQueueIt.next().getJson();
        index++;
      }
    }

    JSONArray jsonArray = JSONHandler.getJSONArrayFromArray(msgArray);
    
    JSONObject jsonArrayObject = new JSONObject();
    JSONHandler.set(jsonArrayObject, ARRAY, jsonArray);
    JSONHandler.set(jsonObject, MSG_QUEUE, jsonArrayObject);
    
    return jsonObject;
  }
  
}
