/*
 * Starts a ProxyService in Robolectric, binds a Messenger client to it and registers, then fakes a
 * phone connecting to the service's listening RFCOMM socket. Each test writes SmartConnect frames
 * into the phone socket's input feeder and reads the service's frames from its output sink.
 * Messages from the service to the client are collected on the main looper and picked out by what
 * and arg1. The tests cover a phone datagram reaching the client and being acknowledged, an
 * unsupported type being answered, a client push reaching the phone and its refusal being
 * reported, and a waiting push being answered when the phone leaves or Bluetooth turns off.
 */
package com.quanotra.btproxy.androidserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.quanotra.btproxy.BTProxyServiceBaseInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The Bluetooth proxy as the app runs it: BTProxyService takes a phone's RFCOMM connection through
 * BluetoothRfcommSocketFactory and SmartConnect, and passes datagrams between the phone and the
 * service's bound clients. The phone's side speaks SmartConnect frames on the socket.
 */
@RunWith(RobolectricTestRunner.class)
public class BTProxyServiceTest {

    /**
     * Concrete subclass with empty connection and server hooks, so the service can be built and
     * run on its own.
     */
    public static class ProxyService extends BTProxyService {
        @Override protected void onServerStopped() { }
        @Override protected void onServerStarted() { }
        @Override protected void onDeviceConnected(BluetoothDevice device) { }
        @Override protected void onDeviceDisconnected(BluetoothDevice device) { }
    }

    /**
     * Datagram type used by every frame and push, except in the one check for an unsupported type.
     */
    private static final String TYPE = BTProxyServiceBaseInfo.PUSH_LOCATION_DATAGRAM_TYPE;

    private final List<Message> mReceived = new ArrayList<>();
    private final Messenger mClient = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The message is copied because the looper recycles the original once handleMessage
            // returns.
            mReceived.add(Message.obtain(msg));
        }
    });
    private ServiceController<ProxyService> mController;
    private Messenger mService;
    private BluetoothSocket mPhone;

    /**
     * Registration with what 1 and replyTo set makes the service send state messages to mClient.
     * The test waits for DEVICE_DISCONNECTED before the phone connects and for DEVICE_CONNECTED
     * after.
     */
    @Before
    public void phoneConnects() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        mController = Robolectric.buildService(ProxyService.class).create();
        ProxyService service = mController.get();
        mService = new Messenger(service.onBind(new Intent()));
        Message register = Message.obtain(null, 1);
        register.replyTo = mClient;
        mService.send(register);
        awaitState(BTProxyServiceInfo.ProxyServiceState.DEVICE_DISCONNECTED);

        // Robolectric keeps no handle on a listening socket: it is taken from the service's factory
        Object factory = ReflectionHelpers.getField(service, "mFactoryInstalledOnProxyServer");
        // The server socket is read by reflection from the factory field, and the shadow's
        // deviceConnected returns the socket whose streams play the phone's side.
        BluetoothServerSocket serverSocket = ReflectionHelpers.getField(factory, "mServerSocket");
        mPhone = shadowOf(serverSocket).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
        awaitState(BTProxyServiceInfo.ProxyServiceState.DEVICE_CONNECTED);
    }

    @After
    public void stopService() {
        mController.destroy();
    }

    @Test
    public void phoneDatagramReachesTheClientsAndIsAcknowledged() throws Exception {
        // The phone sends kind 1, flags 0 with payload {7,8}; the expected answer is kind 2, flags
        // 1 with payload {1}.
        shadowOf(mPhone).getInputStreamFeeder().write(frame(1, 0, TYPE, new byte[] {7, 8}));

        assertArrayEquals(frame(2, 1, TYPE, new byte[] {1}), readFromApp(frame(2, 1, TYPE, new byte[] {1}).length));
        // The client receives the datagram as a message with what 4 whose bundle holds the type
        // and the payload.
        Message incoming = await(m -> m.what == 4);
        assertEquals(TYPE, incoming.getData().getString(BTProxyServiceBaseInfo.MSG_DATAGRAM_TYPE_KEY));
        assertArrayEquals(new byte[] {7, 8}, incoming.getData().getByteArray(BTProxyServiceBaseInfo.MSG_DATAGRAM_PAYLOAD_KEY));

        // a type the app does not handle is answered as unsupported
        shadowOf(mPhone).getInputStreamFeeder().write(frame(1, 0, "Other", null));
        // For a type the service does not handle, the answer is kind 2, flags 0, with no payload,
        // so its length field is -1.
        assertArrayEquals(frame(2, 0, "Other", null), readFromApp(frame(2, 0, "Other", null).length));
    }

    @Test
    public void clientPushGoesToThePhoneAndItsRefusalIsReported() throws Exception {
        // A push with payload {5} from the client must reach the phone as a kind 1, flags 0 frame.
        push(new byte[] {5});
        assertArrayEquals(frame(1, 0, TYPE, new byte[] {5}), readFromApp(frame(1, 0, TYPE, new byte[] {5}).length));

        // The phone answers kind 2, flags 1 with payload {0}, and the client gets what 5 with arg1
        // set to REJECTED.
        shadowOf(mPhone).getInputStreamFeeder().write(frame(2, 1, TYPE, new byte[] {0}));
        assertEquals(BTProxyServiceBaseInfo.DatagramEvent.REJECTED.ordinal(), await(m -> m.what == 5).arg1);
    }

    @Test
    public void phoneLeavingRejectsTheWaitingPushAndDisconnects() throws Exception {
        push(new byte[] {5});
        // The pushed frame is drained so that the push is waiting for an answer when the phone's
        // stream closes.
        readFromApp(frame(1, 0, TYPE, new byte[] {5}).length);

        // Closing the input feeder ends the phone's stream; the waiting push is rejected and the
        // state returns to DEVICE_DISCONNECTED.
        shadowOf(mPhone).getInputStreamFeeder().close();
        assertEquals(BTProxyServiceBaseInfo.DatagramEvent.REJECTED.ordinal(), await(m -> m.what == 5).arg1);
        awaitState(BTProxyServiceInfo.ProxyServiceState.DEVICE_DISCONNECTED);
    }

    @Test
    public void bluetoothTurnedOffAnswersTheWaitingPush() throws Exception {
        push(new byte[] {5});
        readFromApp(frame(1, 0, TYPE, new byte[] {5}).length);

        // An adapter state broadcast with STATE_OFF answers the waiting push with
        // NO_BLUETOOTH_AVAILABLE.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals(BTProxyServiceBaseInfo.DatagramEvent.NO_BLUETOOTH_AVAILABLE.ordinal(), await(m -> m.what == 5).arg1);
    }

    /**
     * Sends what 3 with the type and payload in the bundle and replyTo set, so the service knows
     * which client gets the outcome. Idling the main looper lets the service take the message
     * before the test reads the phone's side.
     */
    private void push(byte[] payload) throws Exception {
        Message push = Message.obtain(null, 3);
        Bundle data = new Bundle();
        data.putString(BTProxyServiceBaseInfo.MSG_DATAGRAM_TYPE_KEY, TYPE);
        data.putByteArray(BTProxyServiceBaseInfo.MSG_DATAGRAM_PAYLOAD_KEY, payload);
        push.setData(data);
        push.replyTo = mClient;
        mService.send(push);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * readFully blocks until exactly length bytes have reached the sink, so the length must match
     * the frame the service writes.
     */
    private byte[] readFromApp(int length) throws Exception {
        byte[] bytes = new byte[length];
        new DataInputStream(shadowOf(mPhone).getOutputStreamSink()).readFully(bytes);
        return bytes;
    }

    /**
     * Builds a little-endian frame: kind, flags and name length as ints, the UTF-8 type name, then
     * the payload length as an int (-1 for null) and the payload. The four ints take 16 bytes, so
     * frame(2, 0, "Other", null) is 16 + 5 = 21 bytes.
     */
    private static byte[] frame(int kind, int flags, String type, byte[] payload) {
        byte[] name = type.getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(16 + name.length + (payload == null ? 0 : payload.length))
                .order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(kind).putInt(flags).putInt(name.length).put(name).putInt(payload == null ? -1 : payload.length);
        if (payload != null) {
            frame.put(payload);
        }
        return frame.array();
    }

    private void awaitState(BTProxyServiceInfo.ProxyServiceState state) throws Exception {
        await(m -> m.what == 8 && m.arg1 == state.ordinal());
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 10 ms between rounds (about five
     * seconds in all), so work on the service's own threads has time to post. The first match is
     * removed so a later await cannot return it again; returning right after the removal keeps the
     * loop from touching the changed list.
     */
    private Message await(Predicate<Message> wanted) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : mReceived) {
                if (wanted.test(m)) {
                    mReceived.remove(m);
                    return m;
                }
            }
            Thread.sleep(10);
        }
        // The unmatched messages are included to show what did arrive.
        throw new AssertionError("no such message; got " + mReceived);
    }
}
