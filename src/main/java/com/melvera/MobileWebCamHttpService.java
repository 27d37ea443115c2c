package com.melvera;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Developer MJPEG stream of the app's screen (the "TURN ON MJPEG STREAM" item of the developer
 * menu). While the service runs, resumed activities hand their screen to GetScreenshot every 50 ms;
 * MirrorView draws it into a JPEG frame (gImageData, under gImageDataLock) and every HTTP client of
 * the service gets the frames as a multipart/x-mixed-replace stream. The server listens on the
 * device's loopback address only (reach it with "adb forward tcp:8080 tcp:8080").
 */
public class MobileWebCamHttpService extends Service {
    private static final String LOG_TAG = "MobileWebCamHttpService";

    private static final int PORT = 8080;
    private static final String BOUNDARY = "MobileWebCamFrame";
    /** Wait between two checks for a new frame, as the screenshot interval */
    private static final int FRAME_POLL_MS = 50;

    /** Guards the four frame fields, which MirrorView writes together */
    public static final Object gImageDataLock = new Object();
    public static byte[] gImageData = null;
    public static int gImageWidth = 0;
    public static int gImageHeight = 0;
    /** Grows by one for each frame published */
    public static int gImageIndex = 0;

    /** True while the server accepts clients */
    public static volatile boolean bStartedServer = false;

    private ServerSocket mServerSocket = null;

    public static void start(Context context) {
        context.startService(new Intent(context, MobileWebCamHttpService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, MobileWebCamHttpService.class));
    }

    /**
     * Draws the activity's screen as the next frame while the server runs. The mirror surface is
     * half the size of the activity's window, taken on the first frame.
     */
    public static void GetScreenshot(Activity activity) {
        if (!bStartedServer) {
            return;
        }
        MirrorView mirror = MirrorView.instance;
        if (!mirror.isActive()) {
            View decor = activity.getWindow().getDecorView();
            if (decor.getWidth() < 2 || decor.getHeight() < 2) {
                return;
            }
            mirror.init(activity, null, decor.getWidth() / 2, decor.getHeight() / 2, -1);
        }
        mirror.renderFrame(activity);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            mServerSocket = new ServerSocket(PORT, 4, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            Log.e(LOG_TAG, "Cannot open the stream port " + PORT, e);
            stopSelf();
            return;
        }
        bStartedServer = true;
        final ServerSocket serverSocket = mServerSocket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                acceptClients(serverSocket);
            }
        }, "MJPEG server").start();
    }

    @Override
    public void onDestroy() {
        bStartedServer = false;
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
            }
            mServerSocket = null;
        }
        MirrorView.instance.terminate();
        super.onDestroy();
    }

    /**
     * Runs until the server socket is closed; each client is served on its own thread.
     */
    private static void acceptClients(ServerSocket serverSocket) {
        while (bStartedServer) {
            final Socket client;
            try {
                client = serverSocket.accept();
            } catch (IOException e) {
                break;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    serveClient(client);
                }
            }, "MJPEG client").start();
        }
    }

    /**
     * Reads the request head, then sends every new frame until the server stops or the client goes.
     */
    private static void serveClient(Socket client) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "US-ASCII"));
            String line;
            while ((line = reader.readLine()) != null && line.length() > 0) {
                // The request itself does not matter: every path gets the stream.
            }
            OutputStream out = client.getOutputStream();
            out.write(("HTTP/1.0 200 OK\r\n"
                    + "Cache-Control: no-cache\r\n"
                    + "Connection: close\r\n"
                    + "Content-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY + "\r\n\r\n").getBytes("US-ASCII"));
            int lastIndex = -1;
            while (bStartedServer) {
                byte[] frame = null;
                synchronized (gImageDataLock) {
                    if (gImageIndex != lastIndex && gImageData != null) {
                        frame = gImageData;
                        lastIndex = gImageIndex;
                    }
                }
                if (frame == null) {
                    Thread.sleep(FRAME_POLL_MS);
                    continue;
                }
                out.write(("--" + BOUNDARY + "\r\n"
                        + "Content-Type: image/jpeg\r\n"
                        + "Content-Length: " + frame.length + "\r\n\r\n").getBytes("US-ASCII"));
                out.write(frame);
                out.write("\r\n".getBytes("US-ASCII"));
                out.flush();
            }
        } catch (IOException e) {
            // The client went away
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            try {
                client.close();
            } catch (IOException e) {
            }
        }
    }
}
