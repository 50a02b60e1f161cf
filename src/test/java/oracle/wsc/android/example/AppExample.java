/*
 * Plays through a full app session in one test. Two users connect to a local SignallingServer. The
 * caller starts a call with audio, video and a data channel, and the callee accepts it with the
 * config it received. Each user sends one line over the channel once it is OPEN, then the caller
 * sends a message, waits for its acceptance and ends the call. Every step is printed as "[name]
 * text", and each step is awaited through an Events instance per user before the next begins.
 */
package oracle.wsc.android.example;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import oracle.wsc.android.Events;
import oracle.wsc.android.call.Call;
import oracle.wsc.android.call.CallConfig;
import oracle.wsc.android.call.CallPackage;
import oracle.wsc.android.call.CallState;
import oracle.wsc.android.call.CallUpdateEvent;
import oracle.wsc.android.call.Cause;
import oracle.wsc.android.call.DataChannelConfig;
import oracle.wsc.android.call.DataChannelOption;
import oracle.wsc.android.call.DataTransfer;
import oracle.wsc.android.call.MediaDirection;
import oracle.wsc.android.call.MediaStreamEvent;
import oracle.wsc.android.constants.StatusCode;
import oracle.wsc.android.messaging.MessagingMessage;
import oracle.wsc.android.messaging.MessagingPackage;
import oracle.wsc.android.session.SessionState;
import oracle.wsc.android.session.WSCSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;

import stubs.signalling.SignallingServer;

/**
 * The SDK as an app uses it, against the signalling-server stand-in that it starts itself: two
 * users connect, one calls the other with audio, video and a data channel, each sends a line over
 * the channel, then a message, the end of the call and the close of both sessions. Every printed
 * step comes from an SDK callback.
 *
 * Run: mvn -B -q test -Dtest=AppExample -Dorg.slf4j.simpleLogger.defaultLogLevel=off
 * Input: -Dexample.caller, -Dexample.callee, -Dexample.text, -Dexample.message
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    /**
     * Names and texts come from system properties, with defaults when they are not set.
     */
    private static final String CALLER = System.getProperty("example.caller", "alice");
    private static final String CALLEE = System.getProperty("example.callee", "bob");
    private static final String TEXT = System.getProperty("example.text", "Hello over the data channel");
    private static final String MESSAGE = System.getProperty("example.message", "See you tomorrow");
    private static final String LABEL = "chat";

    /**
     * A single factory supplies both users' streams and peer connections.
     */
    private final PeerConnectionFactory factory = new PeerConnectionFactory();

    /** One user of the app: a session with a call and a messaging package. */
    private final class User {
        final String name;
        /**
         * Serves as the connection callback and as the list of milestones the test waits for.
         */
        final Events done = new Events();
        final CallPackage calls = new CallPackage();
        final MessagingPackage messaging = new MessagingPackage();
        final MediaStream camera;
        WSCSession session;
        Call call;
        DataTransfer transfer;
        /**
         * Guarded by sendLine's lock so the line goes out once.
         */
        boolean sent;

        User(String name) {
            this.name = name;
            camera = factory.createLocalMediaStream(name + "-camera");
            calls.setObserver(new CallPackage.Observer() {
                @Override
                public void callArrived(Call arrived, CallConfig config, Map<String, ?> extHeaders) {
                    // The callee answers with the config it was handed, so it accepts every
                    // offered direction and the data channel.
                    say("call from " + arrived.getCaller() + " arrives (" + config + "), accepting");
                    watch(arrived);
                    arrived.accept(config, camera);
                }

                @Override
                public void callResurrected(Call resurrected) {
                }
            });
            messaging.setObserver(new MessagingPackage.Observer() {
                @Override
                public void onNewMessage(MessagingMessage message, Map<String, ?> extHeaders) {
                    say("message from " + message.getInitiator() + ": \"" + message.getContent() + "\", accepting");
                    // The message is accepted with no extension headers.
                    messaging.accept(message, null);
                }

                @Override
                public void onSuccessResponse(MessagingMessage response, Map<String, ?> extHeaders) {
                    say("message \"" + response.getContent() + "\" accepted by " + response.getTarget());
                    // Only the sender gets this, and it is what the run waits for after sending.
                    done.add("delivered");
                }

                @Override
                public void onErrorResponse(MessagingMessage response, StatusCode errorCode, String reason,
                        Map<String, ?> extHeaders) {
                    say("message refused: " + errorCode + " " + reason);
                }
            });
        }

        void say(String text) {
            System.out.println("[" + name + "] " + text);
        }

        void connect(SignallingServer server) {
            // Both packages go on the same session, so call and message frames share one
            // connection.
            session = WSCSession.Builder.create(server.getUri()).withUserName(name)
                    .withContext(RuntimeEnvironment.getApplication())
                    .withPackage(calls).withPackage(messaging)
                    .withConnectionCallback(done)
                    .withObserver(new WSCSession.Observer() {
                        @Override
                        public void stateChanged(SessionState newState) {
                            say("session " + newState);
                            done.add("session:" + newState);
                        }
                    }).build();
        }

        void watch(Call watched) {
            call = watched;
            // The factory is set as soon as a call is watched, for both the created and the
            // arrived call, before start or accept.
            call.setPeerConnectionFactory(factory);
            call.setObserver(new Call.Observer() {
                @Override
                public void stateChanged(CallState callState, Cause cause, Map<String, ?> extHeaders) {
                    say("call " + callState + " (" + cause.getStatusCode() + ")");
                    done.add("call:" + callState);
                }

                @Override
                public void mediaStateChanged(MediaStreamEvent eventType, MediaStream mediaStream) {
                    say("media " + eventType + " " + mediaStream.label());
                }

                @Override
                public void callUpdated(CallUpdateEvent callUpdateType, CallConfig config, Cause cause,
                        Map<String, ?> extHeaders) {
                }

                @Override
                public void onDataTransfer(DataTransfer dataTransfer) {
                    say("data channel '" + LABEL + "' " + dataTransfer.getState());
                    // Kept so sendLine can reach the channel from either callback.
                    transfer = dataTransfer;
                    dataTransfer.setDataTransferObserver(new DataTransfer.Observer() {
                        @Override
                        public void onMessage(ByteBuffer buffer) {
                            say("data channel says: " + StandardCharsets.UTF_8.decode(buffer));
                            done.add("data");
                        }

                        @Override
                        public void onStateChange(DataTransfer.DataTransferState state) {
                            say("data channel '" + LABEL + "' " + state);
                            // sendLine is tried on every state change and also once the channel is
                            // handed over. Whichever try first sees OPEN sends, and the sent flag
                            // stops any repeat.
                            sendLine();
                        }
                    });
                    sendLine();
                }
            });
        }

        /** Once the data channel is open, say the line. */
        synchronized void sendLine() {
            if (transfer != null && transfer.getState() == DataTransfer.DataTransferState.OPEN && !sent) {
                sent = true;
                say("sends over the data channel: " + TEXT);
                transfer.getDataSender().send(TEXT + " (from " + name + ")");
            }
        }
    }

    @Test
    public void run() throws Exception {
        SignallingServer server = new SignallingServer(0);
        server.start();
        User caller = new User(CALLER);
        User callee = new User(CALLEE);
        try {
            caller.connect(server);
            callee.connect(server);
            // Both sessions must be CONNECTED before the callee can be reached.
            caller.done.await("session:CONNECTED");
            callee.done.await("session:CONNECTED");

            caller.say("calls " + CALLEE + " with audio, video and a data channel");
            // Watching before start makes sure no state change of the new call goes unreported.
            caller.watch(caller.calls.createCall(CALLEE));
            caller.call.start(new CallConfig(MediaDirection.SEND_RECV, MediaDirection.SEND_RECV,
                    new DataChannelConfig(LABEL, new DataChannelOption())), caller.camera);
            // "data" is recorded when a user receives the other's line, so both awaits mean both
            // lines crossed the channel.
            caller.done.await("data");
            callee.done.await("data");

            caller.say("sends a message: " + MESSAGE);
            caller.messaging.send(MESSAGE, CALLEE, null);
            // "delivered" is added by onSuccessResponse when the callee accepts the message.
            caller.done.await("delivered");

            caller.say("ends the call");
            caller.call.end();
            // The call counts as over once the callee reports ENDED.
            callee.done.await("call:ENDED");
        } finally {
            // Sessions and the server are closed even when a wait fails.
            caller.session.close();
            callee.session.close();
            server.stop();
        }
    }
}
