/*
 * Runs the webcam HTTP service under Robolectric and checks its static state: a screenshot of an
 * activity is captured into gImageData, with gImageIndex bumped, only once the service has been
 * created, and a loopback client on port 8080 receives the current frame as a multipart JPEG
 * stream. The service fields are static and shared between tests, so tearDown destroys any service
 * a test created and checks that the server flag has dropped.
 */
package com.melvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MobileWebCamHttpServiceTest {

    private ServiceController<MobileWebCamHttpService> mService;

    /**
     * Runs after each test; even a test that never created the service checks that no server is
     * left flagged as started.
     */
    @After
    public void tearDown() {
        if (mService != null) {
            mService.destroy();
        }
        assertFalse(MobileWebCamHttpService.bStartedServer);
    }

    @Test
    public void screenshotsAreTakenOnlyWhileTheServerRuns() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        TextView text = new TextView(activity);
        text.setText("frame");
        activity.setContentView(text);
        // Idling the main looper runs the pending layout, so the view has a size before it is
        // captured.
        shadowOf(Looper.getMainLooper()).idle();
        int index = MobileWebCamHttpService.gImageIndex;

        // No service yet, so this call must leave the index unchanged.
        MobileWebCamHttpService.GetScreenshot(activity);
        assertEquals(index, MobileWebCamHttpService.gImageIndex);

        mService = Robolectric.buildService(MobileWebCamHttpService.class).create();
        MobileWebCamHttpService.GetScreenshot(activity);
        assertEquals(index + 1, MobileWebCamHttpService.gImageIndex);
        // a JPEG: starts with the SOI marker
        assertEquals((byte) 0xFF, MobileWebCamHttpService.gImageData[0]);
        assertEquals((byte) 0xD8, MobileWebCamHttpService.gImageData[1]);
    }

    @Test
    public void aClientOnTheLoopbackPortGetsTheFramesAsAnMjpegStream() throws Exception {
        mService = Robolectric.buildService(MobileWebCamHttpService.class).create();
        assertTrue(MobileWebCamHttpService.bStartedServer);
        // The frame and the index change together under the lock, as one step; the three bytes 7,
        // 8, 9 are why the header below reads Content-Length 3.
        synchronized (MobileWebCamHttpService.gImageDataLock) {
            MobileWebCamHttpService.gImageData = new byte[] { 7, 8, 9 };
            MobileWebCamHttpService.gImageIndex++;
        }

        Socket socket = new Socket("127.0.0.1", 8080);
        try {
            // A five-second read timeout makes a silent server fail the test instead of hanging
            // it.
            socket.setSoTimeout(5000);
            socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            String text = "";
            // Reads one byte at a time until the last header, Content-Length 3, and its blank
            // line, so the next three bytes on the stream are exactly the frame body; ISO-8859-1
            // maps each byte to one char.
            while (!text.contains("Content-Length: 3\r\n\r\n")) {
                received.write(in.read());
                text = received.toString("ISO-8859-1");
            }
            assertTrue(text.startsWith("HTTP/1.0 200 OK\r\n"));
            assertTrue(text.contains("Content-Type: multipart/x-mixed-replace; boundary=MobileWebCamFrame\r\n"));
            assertTrue(text.contains("--MobileWebCamFrame\r\nContent-Type: image/jpeg\r\n"));
            assertEquals(7, in.read());
            assertEquals(8, in.read());
            assertEquals(9, in.read());
        } finally {
            socket.close();
        }
    }
}
