package oracle.wsc.android.call;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.DataChannel;

/**
 * DataTransfer class responsible for managing the sending and receiving of data on a WebRTC data channel.
 */
public class DataTransfer {

    private final static Logger log = LoggerFactory.getLogger(DataTransfer.class);

    private final Call call;

    /**
     * The WebRTC DataChannel.
     */
    private DataChannel dataChannel;

    /**
     * String published to the DataChannel to identify the message origin.
     */
    private String label;

    /**
     * Current state of the object.
     */
    private DataTransferState state = DataTransferState.NONE;

    /**
     * the dataSender object for this DataTransfer object.
     */
    private DataSender dataSender;

    /**
     * the dataReceiver object for this DataTransfer object.
     */
    private DataReceiver dataReceiver;

    /**
     * Observer class for receiving data or state update asynchronously.
     */
    private Observer dataTransferObserver;

    /**
     * States possible for a DataTransfer object.
     */
    public enum DataTransferState {

        /**
         * This is the initial state of a DataTransfer object.
         */
        NONE,

        /**
         * The DataTransfer object is initialized by the DataChannel. It is waiting for the DataChannel to connect.
         */
        STARTING,

        /**
         * The DataTransfer is ready for send and receive data.
         */
        OPEN,

        /**
         * The DataChannel of the DataTransfer object is closed. It can no longer be used for sending or receiving data.
         * It is safe to garbage collect the DataTransfer object.
         */
        CLOSED

    }

    // -------------------------------------------------------------------- //

    /**
     * Constructs a DataTransfer object.
     */
    public DataTransfer(Call call) {
        this.call = call;
    }

    // -------------------------------------------------------------------- //


    /**
     * Gets the DataTransfer state.
     * @return The DataTransfer state.
     */
    public DataTransferState getState() {
        return state;
    }

    // -------------------------------------------------------------------- //


    /**
     * Gets the dataSender object for this DataTransfer object.
     * @return The dataSender object for this DataTransfer object.
     */
    public DataSender getDataSender() {
        return dataSender;
    }

    public DataReceiver getDataReceiver() {
        return dataReceiver;
    }

    // -------------------------------------------------------------------- //

    /**
     * Initialize with a WebRTC DataChannel.
     * @param dataChannel The WebRTC DataChannel.
     */
    void initDataChannel(DataChannel dataChannel) {
        // Observers see STARTING, and OPEN when the channel is open: at once if it already is,
        // else on the channel's own change to OPEN.
        if(log.isDebugEnabled()) { log.debug("DataTransfer object initialized by the dataChannel."); }
        state = DataTransferState.STARTING;
        // dataChannel must be assigned before open(), which reads its state and label.
        this.dataChannel = dataChannel;

        if (dataTransferObserver != null) {
            dataTransferObserver.onStateChange(state);
        }

        if (this.dataChannel.state() == DataChannel.State.OPEN) {
            open();
        }

        // here, we register an observer to receive channel notifications:
        DataTransfer.MyObserver myObserver = new DataTransfer.MyObserver();
        // The channel observer is registered only after an open channel has been opened here. This
        // means dataReceiver already exists when the first onMessage arrives.
        this.dataChannel.registerObserver(myObserver);
    }

    // -------------------------------------------------------------------- //

    /**
     * Open the DataTransfer. State change to open.
     */
    private void open() {
        // A fresh sender and receiver are created on every open, replacing any earlier ones.
        dataSender = new DataTransfer.DataSender();
        if(log.isDebugEnabled()) { log.debug("Sender of DataTransfer created."); }
        dataReceiver = new DataTransfer.DataReceiver();
        if(log.isDebugEnabled()) { log.debug("Receiver of DataTransfer created."); }

        DataChannel.State channelReadyState = this.dataChannel.state();

        // The label is taken from the channel only if none is set yet, so the first channel's
        // label is kept.
        if(label == null) {
            label = this.dataChannel.label();
        }

        if(log.isDebugEnabled()) { log.debug("Data Channel \""+ this.dataChannel.label() +"\" is open; current readyState: " + channelReadyState); }

        // Reached only with the channel OPEN. Sends still check the channel's own state in
        // DataSender.
        state=DataTransferState.OPEN;
        if (dataTransferObserver != null) {
            dataTransferObserver.onStateChange(state);
        }
    }

    // -------------------------------------------------------------------- //

    /**
     * Close the DataTransfer. State change to closed. It is safe to garbage collect the DataTransfer object.
     */
    private void close() {
        // CLOSED is set and reported before the channel is queried. This is reached only through
        // MyObserver, which exists only after dataChannel was assigned.
        state=DataTransferState.CLOSED;
        if (dataTransferObserver != null) {
            dataTransferObserver.onStateChange(state);
        }

        DataChannel.State channelReadyState = this.dataChannel.state();

        if(label == null) {
            label = this.dataChannel.label();
        }

        if(log.isDebugEnabled()) {
            log.debug("Data Channel \"" +
                    this.dataChannel.label() +
                    "\" is closing; current readyState is: " + channelReadyState); }
    }


    // -------------------------------------------------------------------- //

    /**
     * Implementation of the {@link DataChannel.Observer}
     */
    private class MyObserver implements DataChannel.Observer {

        /**
         * This is called when a data buffer is received. Just forward it to the default data receiver.
         * @param buffer the received buffer
         */
        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            if(log.isDebugEnabled()) { log.debug("DataTransfer: Received data:" + buffer.data.toString()); }

            if(dataReceiver != null) {
                // Forward the received data to the default data receiver.
                dataReceiver.onMessage(buffer.data);
            }
            else{
                DataTransfer.log.warn("The default data receiver is still initialized to receive data.");
            }
        }


        @Override
        public void onBufferedAmountChange(long bufferedAmount) {
            DataTransfer.log.warn("TODO: Not implemented!");
        }

        /**
         * This is triggered when the state of the data channel is changed, e.g. changed to OPEN or CLOSED.
         */
        @Override
        public void onStateChange() {
            // A transfer still STARTING opens when its channel does; CLOSED closes it. Other
            // channel states are ignored.
            DataChannel.State dataChannelState = dataChannel.state();
            if (dataChannelState == DataChannel.State.CLOSED) {
                close();
            } else if (dataChannelState == DataChannel.State.OPEN && state == DataTransferState.STARTING) {
                open();
            }
        }
    }

    // -------------------------------------------------------------------- //

    /**
     * DataTransfer sender class used to send data.
     */
    public class DataSender {

        /**
         * Send the data via the data channel.
         * @param data the data to send
         */
        private void send(DataChannel.Buffer data)
        {
            // When the channel is absent or not OPEN, the data is dropped with an error log and no
            // exception is thrown.
            if(DataTransfer.this.dataChannel != null && DataTransfer.this.dataChannel.state() == DataChannel.State.OPEN) {
                DataTransfer.this.dataChannel.send(data);
            }
            else {
                DataTransfer.log.error("Error when sending data. The dataChannel is not in a valid state.");
            }
        }

        /**
         * Send the data via the data channel.
         * @param data the data to send
         */
        public void send(ByteBuffer data) {
            // ByteBuffer and byte[] data are sent flagged as binary (true), while String data is
            // sent as text (false).
            send(new DataChannel.Buffer(data, true));
        }


        /**
         * Send the data via the data channel.
         * @param data the data to send
         */
        public void send(String data) {
            // The string is encoded as UTF-8, and a null string throws NullPointerException from
            // getBytes.
            send(new DataChannel.Buffer(ByteBuffer.wrap(data.getBytes(Charset.forName("UTF-8"))), false));
        }


        /**
         * Send the data via the data channel.
         * @param data the data to send
         */
        public void send(byte[] data) {
            // ByteBuffer.wrap shares the caller's array rather than copying it.
            send(new DataChannel.Buffer(ByteBuffer.wrap(data), true));
        }


    }

    // -------------------------------------------------------------------- //

    /**
     * DataTransfer receiver class used to receive data.
     */
    public class DataReceiver {

        /**
         * Copies the received data and forwards it to the observer.
         * @param buffer the received data
         */
        void onMessage(ByteBuffer buffer) {

            // The copy is the same kind of buffer (direct or heap) as the source, sized to its
            // capacity, so the remaining bytes always fit. For example, with capacity 16, position
            // 0 and limit 10, the copy has capacity 16, and after flip its position is 0 and its
            // limit is 10. put advances the source position to its limit, so the source is left
            // consumed.
            ByteBuffer dataReceiverBuffer = buffer.isDirect() ? ByteBuffer.allocateDirect(buffer.capacity()) : ByteBuffer.allocate(buffer.capacity());
            dataReceiverBuffer.put(buffer);
            dataReceiverBuffer.flip();

            // Without an observer, the copied buffer is simply discarded.
            if(dataTransferObserver != null) {
                dataTransferObserver.onMessage(dataReceiverBuffer);
            }
        }


    }

    /**
     * An observer set after initDataChannel misses the STARTING notification, and OPEN if the
     * channel was open then. Passing null stops further notifications.
     */
    public void setDataTransferObserver(Observer observer) {
        dataTransferObserver = observer;
    }

    /**
     * Observer class for receiving data or state update asynchronously. Implement and set an observer for receive
     * event notification.
     */
    public static interface Observer {

        /**
         * This is called when receiving a complete message.
         * @param buffer The received buffer
         */
        void onMessage(ByteBuffer buffer);

        /**
         * This is called when receiving a state change.
         * @param state The state changed to.
         */
        void onStateChange(DataTransferState state);

    }

}
