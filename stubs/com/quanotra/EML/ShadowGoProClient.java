package com.quanotra.EML;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native engine's GoPro camera client behind GoProClient, and the GoProStatus it
 * hands back (libEML, not in this repository): it asks the camera's web server at the host it was
 * made for (port 8080 where none is named): /gp/status (lines name=value: recording, battery,
 * minutes), /gp/record?on=1 or 0 to start or stop recording, /gp/preview?on=1 or 0 to start or
 * stop the live stream, which is at /gp/live. A command the camera does not answer gives -1.
 */
@Implements(GoProClient.class)
public class ShadowGoProClient {
    /** Each client's camera host, each status's values. */
    private static final Map<Object, Object> sMade = new WeakHashMap<Object, Object>();

    @RealObject
    private GoProClient mReal;

    /** A client of the camera at the host (the engine's getGoProHero3Client and getGoProHero4Client). */
    public static GoProClient client(String host) {
        GoProClient client = ShadowEngine.face(GoProClient.class);
        sMade.put(client, host.contains(":") ? host : host + ":8080");
        return client;
    }

    private String ask(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + sMade.get(mReal) + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private int command(String path) {
        try {
            ask(path);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected GoProStatusAndError getStatus() {
        try {
            Constructor<GoProStatusAndError> made = GoProStatusAndError.class.getDeclaredConstructor(Void.class, int.class);
            made.setAccessible(true);
            GoProStatusAndError result = made.newInstance(null, 1);
            try {
                Map<String, Integer> values = new HashMap<String, Integer>();
                for (String line : ask("/gp/status").split("\n")) {
                    String[] pair = line.split("=", 2);
                    if (pair.length == 2) {
                        values.put(pair[0].trim(), Integer.valueOf(pair[1].trim()));
                    }
                }
                result.value = ShadowEngine.face(GoProStatus.class);
                sMade.put(result.value, values);
            } catch (IOException | NumberFormatException e) {
                result.errorCode = -1;
            }
            return result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected int startVideoRecording() {
        return command("/gp/record?on=1");
    }

    @Implementation
    protected int stopVideoRecording() {
        return command("/gp/record?on=0");
    }

    @Implementation
    protected int startPreviewStreaming() {
        return command("/gp/preview?on=1");
    }

    @Implementation
    protected int stopPreviewStreaming() {
        return command("/gp/preview?on=0");
    }

    @Implementation
    protected String getPreviewStreamUrl() {
        return "http://" + sMade.get(mReal) + "/gp/live";
    }

    /** A status the camera gave. */
    @Implements(GoProStatus.class)
    public static class ShadowGoProStatus {
        @RealObject
        private GoProStatus mReal;

        @SuppressWarnings("unchecked")
        private int value(String name) {
            Integer value = ((Map<String, Integer>) sMade.get(mReal)).get(name);
            return value == null ? 0 : value;
        }

        @Implementation
        protected boolean isRecording() {
            return value("recording") == 1;
        }

        @Implementation
        protected int getBatteryLevel() {
            return value("battery");
        }

        @Implementation
        protected int getVideoMinutesAvailable() {
            return value("minutes");
        }
    }
}
