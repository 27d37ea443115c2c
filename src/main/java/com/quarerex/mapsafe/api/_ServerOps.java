/*
 * Sends the SDK's sync and account requests to a server as HTTP POSTs and turns the replies into
 * result objects or exceptions. Each request method builds a URL from the server type's base
 * address, the API key, a path and the query parameters from getBasicParams. It then adds the
 * common headers, makes sure the shared client exists through maybeCreateHttpClient, executes the
 * request and maps the status code. The client sits in a static field and is thrown away whenever
 * ServerSettings reports a proxy change, so the next request builds a new one. Its connection
 * operator either tunnels through a SOCKS proxy with a SOCKS4A handshake or connects directly,
 * then adds TLS for https. Until retrieveHaasToken succeeds or setHaasToken is called, the token
 * parameter that getBasicParams builds is null.
 */
package com.quarerex.mapsafe.api;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.quarerex.mapsafe.api.exception.NoCredentialsException;
import com.quarerex.mapsafe.api.exception.ServerCommunicationException;
import com.quarerex.mapsafe.api.exception.TokenRevokedException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

class _ServerOps {

    private static final String Tag = "MapsafeServerOps";
    /**
     * Number of retries after the first attempt. The loops rethrow once i reaches 5, so a request
     * is tried at most six times (i = 0 through 5).
     */
    private static final int RETRY_COUNTER = 5;
    private static final String HAAS_DEVICE_ID_PARAM = "deviceid";
    private static final String HAAS_USER_ID_PARAM = "userid";
    /**
     * The sync methods map these codes: 200 gives a result, 401 gives NoCredentialsException and
     * 407 gives TokenRevokedException. Any other code becomes ServerCommunicationException.
     */
    private static final int RESPONSE_OK = 200;
    private static final int RESPONSE_NO_TOKEN = 401;
    private static final int RESPONSE_TOKEN_EXPIRED = 407;
    /**
     * Used, in milliseconds, for the connect timeout, the socket read timeout and the wait for a
     * managed connection.
     */
    public static final int CONNECTION_TIMEOUT = 30 * 1000; // 30 seconds
    /**
     * Static, so one client and its single connection are shared by every _ServerOps instance. It
     * is built lazily and set back to null when the proxy changes.
     */
    private static MyHttpClient mHttpClient;
    private static final String PUSH_CONTEXT = "sync/push.json";
    private static final String FETCH_CONTEXT = "sync/fetch.json";
    private static final String PULL_CONTEXT = "sync/pull.json";
    private static final String PARAM_PROVIDER = "provider";
    private static final String PARAM_HAAS_TOKEN = "token";
    private static final String PARAM_ACCESS_TOKEN = "access_token";
    private static final String PARAM_NEW_PROVIDER = "new_provider";
    private static final String PARAM_NEW_ACCESS_TOKEN = "new_access_token";
    private static final String AUTH_CONTEXT = "user.json";

    private Context context;

    private String apiKey;

    private ServerSettings serverSettings = new ServerSettings();

    /**
     * Sent as the token query parameter on every request built through getBasicParams; null until
     * set.
     */
    private String haasToken;

    _ServerOps(Context context, String apiKey) {
        this.context = context;
        this.apiKey = apiKey;
        // This listener runs inside ServerSettings.setProxy. Shutting down the old manager closes
        // its connection, and nulling the field makes the next request build a fresh client
        // instead of reusing a connection opened under the old proxy.
        serverSettings.addProxyChangeListener(new ProxyChangeListener() {
            @Override
            void onProxyChange() {
                MyHttpClient oldClient = mHttpClient;
                if (oldClient != null) {
                    oldClient.getConnectionManager().shutdown();
                }
                mHttpClient = null;
            }
        });
    }

    /**
     * Synchronous pulling.
     *
     * @param authToken  authorisation token
     * @param provider   authorisation provider
     * @param pullData   pull request
     * @return pull response.
     * @throws ServerCommunicationException
     * @throws TokenRevokedException
     * @throws NoCredentialsException
     *
     */
    _SyncAdapter.PushSyncEntity.PullResponse pull(
            String authToken,
            String provider,
            _SyncAdapter.PushSyncEntity.PullRequest pullData
    ) throws ServerCommunicationException, TokenRevokedException, NoCredentialsException {

        // The JSON string is wrapped in a StringEntity, which can be sent again, so the same
        // HttpPost is reused on every retry.
        try {
            StringEntity entity = new StringEntity(pullData.getJSONString());
            Log.v(Tag, pullData.getJSONString());

            HttpPost post = new HttpPost(getURL(PULL_CONTEXT, apiKey, getBasicParams(provider, authToken)));
            addCommonHeaders(post);
            post.setEntity(entity);
            maybeCreateHttpClient(context);

            HttpResponse resp;
            // Only an IOException triggers a retry; any reply, even one with an error status, ends
            // the loop. Example: five failures and then a success return on the sixth attempt,
            // while a sixth failure (i = 5) is rethrown.
            for (int i = 0; ; i++) {
                try {
                    resp = mHttpClient.execute(post);
                    break;
                } catch (IOException ex) {
                    if (i >= RETRY_COUNTER) {
                        throw ex;
                    }
                }
            }
            // The body is read before the status check so that the error exceptions carry the
            // server's text.
            String s = EntityUtils.toString(resp.getEntity(), HTTP.UTF_8);
            Log.v(Tag, s);

            switch (resp.getStatusLine().getStatusCode()) {
                case RESPONSE_OK:
                    return new _SyncAdapter.PushSyncEntity.PullResponse(s);
                case RESPONSE_NO_TOKEN:
                    throw new NoCredentialsException(s);
                case RESPONSE_TOKEN_EXPIRED:
                    throw new TokenRevokedException(s);
                default:
                    throw new ServerCommunicationException(s);
            }
        } catch (IOException e) {
            throw new ServerCommunicationException(e);
        } catch (JSONException e) {
            throw new ServerCommunicationException(e);
        }
    }

    /**
     * Synchronous fetching.
     *
     * @param authToken  authorisation token
     * @param provider   authorisation provider
     * @param fetchData  fetch request
     * @return fetch response.
     * @throws ServerCommunicationException
     * @throws TokenRevokedException
     * @throws NoCredentialsException
     *
     */
    _SyncAdapter.PushSyncEntity.FetchResponse fetch(
            String authToken,
            String provider,
            _SyncAdapter.PushSyncEntity.FetchRequest fetchData
    ) throws ServerCommunicationException, TokenRevokedException, NoCredentialsException {

        try {
            StringEntity entity = new StringEntity(fetchData.getJSONString());
            Log.v(Tag, fetchData.getJSONString());

            // Same flow as pull, sent to the fetch path, and a 200 reply yields a FetchResponse.
            HttpPost post = new HttpPost(getURL(FETCH_CONTEXT, apiKey, getBasicParams(provider, authToken)));
            addCommonHeaders(post);
            post.setEntity(entity);
            maybeCreateHttpClient(context);

            HttpResponse resp;
            for (int i = 0; ; i++) {
                try {
                    resp = mHttpClient.execute(post);
                    break;
                } catch (IOException ex) {
                    if (i >= RETRY_COUNTER) {
                        throw ex;
                    }
                }
            }
            String s = EntityUtils.toString(resp.getEntity(), HTTP.UTF_8);
            Log.v(Tag, s);

            switch (resp.getStatusLine().getStatusCode()) {
                case RESPONSE_OK:
                    return new _SyncAdapter.PushSyncEntity.FetchResponse(s);
                case RESPONSE_NO_TOKEN:
                    throw new NoCredentialsException(s);
                case RESPONSE_TOKEN_EXPIRED:
                    throw new TokenRevokedException(s);
                default:
                    throw new ServerCommunicationException(s);
            }
        } catch (IOException e) {
            throw new ServerCommunicationException(e);
        }
        catch (JSONException e) {
            throw new ServerCommunicationException(e);
        }
    }

    /**
     * Synchronous pushing of a file to the server.
     *
     * @param authToken  authorisation token
     * @param provider   authorisation provider
     * @param fileName   for pushing
     * @throws ServerCommunicationException
     *
     */
    void push(
            String authToken,
            String provider,
            String fileName
    ) throws ServerCommunicationException,
            TokenRevokedException,
            NoCredentialsException {
        try {
            HttpEntity resEntity;
            HttpResponse resp = null;
            // Unlike pull and fetch, the body is streamed from the file, and a stream entity
            // cannot be replayed. Each attempt therefore opens the file again and builds a new
            // entity and post.
            maybeCreateHttpClient(context);
            InputStreamEntity entity = null;
            try {
                for (int i = 0; ; i++) {
                    try {
                        Log.v(Tag, "Trying push. Attempt:" + i);
                        // A length of -1 marks the size as unknown, and chunked transfer sends the
                        // file without its length. A missing file raises FileNotFoundException,
                        // which is an IOException, so it is retried like a network failure.
                        entity = new InputStreamEntity(new FileInputStream(fileName), -1);
                        entity.setChunked(true);

                        HttpPost post = new HttpPost(getURL(PUSH_CONTEXT, apiKey, getBasicParams(provider, authToken)));
                        addCommonHeaders(post);
                        post.setEntity(entity);

                        resp = mHttpClient.execute(post);
                        break;

                    } catch (IOException ex) {
                        Log.v(Tag, "Failed push attempt:" + i);
                        ex.printStackTrace();
                        if (i >= RETRY_COUNTER) {
                            throw ex;
                        }
                        // Closes the stream of the failed attempt before the next attempt opens a
                        // new one.
                        if (entity != null && entity.getContent() != null) {
                            entity.getContent().close();
                        }
                    }
                }
            } finally {
                // Closes the stream of the last entity, whether the push succeeded or the final
                // failure is being rethrown.
                if (entity != null && entity.getContent() != null) {
                    entity.getContent().close();
                }
            }

            // resp is not null here, because the loop only exits by break after execute returns or
            // by throwing.
            resEntity = resp.getEntity();

            String s = EntityUtils.toString(resEntity, HTTP.UTF_8);
            Log.v(Tag, s);

            // A 200 reply returns nothing; a normal return is the caller's sign that the push was
            // accepted.
            switch (resp.getStatusLine().getStatusCode()) {
                case RESPONSE_OK:
                    break;
                case RESPONSE_NO_TOKEN:
                    throw new NoCredentialsException(s);
                case RESPONSE_TOKEN_EXPIRED:
                    throw new TokenRevokedException(s);
                default:
                    throw new ServerCommunicationException(s);
            }
        } catch (IOException e) {
            throw new ServerCommunicationException(e);
        }
    }

    /**
     * Synchronous call for the user.
     *
     * @param authToken  authorisation token
     * @param provider   authorisation provider
     * @return user with name and id
     * @throws ServerCommunicationException in case the request fails
     *
     */
    MapsafeUser getUserId(
            String authToken,
            String provider
    ) throws ServerCommunicationException {
        try {
            // Sent once with no retry, and only 200 is checked, so 401 and 407 are not told apart
            // from other errors here.
            HttpPost post = new HttpPost(getURL(AUTH_CONTEXT, apiKey, getBasicParams(provider, authToken)));
            addCommonHeaders(post);
            maybeCreateHttpClient(context);

            HttpResponse resp = mHttpClient.execute(post);
            String res = EntityUtils.toString(resp.getEntity());
            if (resp.getStatusLine().getStatusCode() == RESPONSE_OK) {
                // Expects a body such as {"user":{"id":"u1","name":"n1"}}, which yields
                // MapsafeUser("n1", "u1"). A missing key makes the JSON library throw
                // JSONException, which is wrapped below.
                JSONObject jo = new JSONObject(res);
                JSONObject joUser = jo.getJSONObject("user");
                if (joUser == null) {
                    throw new ServerCommunicationException("Invalid response from the server. " + res);
                } else {
                    String userId = joUser.getString("id");
                    String userName = joUser.getString("name");
                    return new MapsafeUser(userName, userId);
                }
            } else {
                throw new ServerCommunicationException(res);
            }

        } catch (IOException e) {
            throw new ServerCommunicationException(e);
        } catch (JSONException e) {
            throw new ServerCommunicationException(e);
        }
    }

    /**
     * Synchronous adding of new credential to the authorization user
     * @param oldToken     current authorisation token
     * @param oldProvider  current authorisation provider
     * @param newToken     authorisation token to add
     * @param newProvider  authorisation provider to add
     * @return true if success
     * @throws ServerCommunicationException in case the request fails
     */
    boolean addCredential(String oldToken, String oldProvider,
            String newToken, String newProvider) throws ServerCommunicationException {
        try {
            // The current token and provider authenticate the call. The credential to add travels
            // in the extra new_* parameters on the same user.json path that getUserId uses.
            Map<String, String> params = getBasicParams(oldProvider, oldToken);
            params.put(PARAM_NEW_ACCESS_TOKEN, newToken);
            params.put(PARAM_NEW_PROVIDER, newProvider.toLowerCase());
            HttpPost post = new HttpPost(getURL(AUTH_CONTEXT, apiKey, params));
            addCommonHeaders(post);
            maybeCreateHttpClient(context);

            HttpResponse resp = mHttpClient.execute(post);
            String res = EntityUtils.toString(resp.getEntity());
            // Returns true on 200 and throws otherwise, so false is never returned.
            if (resp.getStatusLine().getStatusCode() == RESPONSE_OK) {
                return true;
            } else {
                throw new ServerCommunicationException(res);
            }

        } catch (IOException e) {
            throw new ServerCommunicationException(e);
        }
    }

    /**
     * Builds only while the field is null, so the three timeouts are applied once, when the client
     * is created.
     */
    private void maybeCreateHttpClient(Context context) throws IOException {
        if (mHttpClient == null) {
            mHttpClient = new MyHttpClient();
            HttpParams params = mHttpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT);
            ConnManagerParams.setTimeout(params, CONNECTION_TIMEOUT);
        }
    }

    private String getURL(String context, String apiKey, Map<String,String>params){
        // Joins the server type's base URL, the API key, a slash and the path, then appends each
        // map entry as an encoded query parameter. Example: base B, key k and context
        // sync/pull.json give Bk/sync/pull.json?provider=...; no separator is added between base
        // and key, and HashMap iteration leaves the parameter order unspecified.
        Uri.Builder builder = Uri.parse(getServerSettings().getServerType().getMapsafeURL() + apiKey + "/" + context).buildUpon();
        for(Map.Entry<String,String>e:params.entrySet()){
            builder.appendQueryParameter(e.getKey(), e.getValue());
        }
        return builder.build().toString();
    }

    private Map<String, String> getBasicParams(String provider, String accessToken) {
        Map<String, String> params = new HashMap<String, String>();
        // Lowercases the provider, so a null provider throws NullPointerException. The access
        // token and the stored token go in unchanged.
        params.put(PARAM_PROVIDER, provider.toLowerCase());
        params.put(PARAM_ACCESS_TOKEN, accessToken);
        params.put(PARAM_HAAS_TOKEN, getHaastoken());
        return params;
    }

    public ServerSettings getServerSettings() {
        return serverSettings;
    }

    public String retrieveHaasToken() throws ServerCommunicationException {
        try {
            // Posts the device ID as query parameters to the server type's token URL, with the
            // same retries as pull but without the common headers. On 200 the raw body becomes the
            // stored token and is returned; any other status throws with the body.
            Uri.Builder builder = Uri.parse(getServerSettings().getServerType().getHaasURL() + apiKey).buildUpon();
            builder.appendQueryParameter(HAAS_DEVICE_ID_PARAM, getServerSettings().getDeviceID());
            builder.appendQueryParameter(HAAS_USER_ID_PARAM, getServerSettings().getDeviceID());
            HttpPost post = new HttpPost(builder.build().toString());
            maybeCreateHttpClient(context);
            HttpResponse resp;
            for (int i = 0; ; i++) {
                try {
                    resp = mHttpClient.execute(post);
                    break;
                } catch (IOException ex) {
                    if (i >= RETRY_COUNTER) {
                        throw ex;
                    }
                }
            }
            String s = EntityUtils.toString(resp.getEntity(), HTTP.UTF_8);

            switch (resp.getStatusLine().getStatusCode()) {
                case RESPONSE_OK:
                    setHaasToken(s);
                    break;
                default:
                    throw new ServerCommunicationException(s);
            }
            return s;
        } catch (IOException e) {
            throw new ServerCommunicationException(e);
        }
    }

    public String getHaastoken() {
        return haasToken;
    }

    public void setHaasToken(String haasToken) {
        this.haasToken = haasToken;
    }

    /**
     * Replaces the default connection manager with a single-connection manager for http on port 80
     * and https on port 443, whose operator is the SOCKS-aware one below. As an inner class, it
     * reads the serverSettings of the _ServerOps instance that created it.
     */
    private class MyHttpClient extends DefaultHttpClient {
        @Override
        protected ClientConnectionManager createClientConnectionManager() {
            SchemeRegistry registry = new SchemeRegistry();
            registry.register
                    (new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register
                    (new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            return new SingleClientConnManager(getParams(), registry) {
                @Override
                protected ClientConnectionOperator createConnectionOperator(SchemeRegistry schreg) {
                    return new SocksProxyClientConnOperator(schreg);
                }
            };
        }
    }

    /**
     * Opens the socket for each new connection and chooses, at connect time, between a SOCKS
     * tunnel and a direct connection based on the current proxy setting.
     */
    private class SocksProxyClientConnOperator extends DefaultClientConnectionOperator {

        public SocksProxyClientConnOperator(SchemeRegistry schemes) {
            super(schemes);
        }

        @Override
        public void openConnection(
                OperatedClientConnection conn,
                HttpHost target,
                InetAddress local,
                HttpContext context,
                HttpParams params
        ) throws IOException {
            LayeredSocketFactory layered_sf = null;
            Socket layeredSocket = null;
            Socket socket = null;
            try {
                Log.d("Opening Connection to: " + target.getHostName(), "Start of routine");
                if (conn == null) {
                    throw new IllegalArgumentException("Connection must not be null.");
                }
                if (target == null) {
                    throw new IllegalArgumentException("Target host must not be null.");
                }
                // local address may be null
                if (params == null) {
                    throw new IllegalArgumentException("Parameters must not be null.");
                }
                if (conn.isOpen()) {
                    throw new IllegalArgumentException("Connection must not be open.");
                }

                // The target's scheme supplies the socket factory and the port. resolvePort
                // substitutes the scheme default (80 or 443) when the target has no explicit port.
                Scheme schm = schemeRegistry.getScheme(target.getSchemeName());
                SocketFactory sf = schm.getSocketFactory();
                int port = schm.resolvePort(target.getPort());
                // Only the https factory is layered; its socket is wrapped in TLS after the plain
                // connection is made.
                if (sf instanceof LayeredSocketFactory) {
                    layered_sf = (LayeredSocketFactory) sf;
                }
                // One plain socket serves both paths. TLS, if any, is added on top of it later, so
                // the SOCKS tunnel carries the encrypted stream.
                socket = new Socket();
                // Any proxy type other than SOCKS, including an HTTP proxy, takes the direct
                // branch.
                if (serverSettings.getProxy().type() == Proxy.Type.SOCKS) {
                    Log.d("Opening Connection to: " + target.getHostName(), "Before connecting proxy socket. Proxy= " +
                            serverSettings.getProxy().toString() + ";ServerType=" + serverSettings.getServerType().name());
                    // Connects to the proxy rather than to the target, bounded by the configured
                    // connection timeout.
                    socket.connect(serverSettings.getProxy().address(), HttpConnectionParams.getConnectionTimeout(params));
                    socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
                    Log.d("Opening Connection to: " + target.getHostName(), "After connecting proxy socket");
                    OutputStream out = new BufferedOutputStream(socket.getOutputStream());
                    InputStream in = new BufferedInputStream(socket.getInputStream());
                    ByteBuffer outBuf = ByteBuffer.allocate(1024);
                    // The port is sent high byte first: for 443 (0x01BB), port2 is 1 and port1 is
                    // 187, cast to a signed byte.
                    byte port1 = (byte) (port & 0xFF);
                    byte port2 = (byte) (port >> 8);
                    // SOCKS4A connect request: version, command, port, dummy IP 0.0.0.1, empty user id
                    outBuf.put(new byte[]{4, 1, port2, port1, 0, 0, 0, 1, 0});
                    Charset cset = Charset.forName("US-ASCII");
                    // The target's host name, not a resolved address, is sent so that the proxy
                    // resolves it. It is encoded as ASCII and ended by a zero byte.
                    outBuf.put(target.getHostName().getBytes(cset));
                    outBuf.put((byte) 0);

                    //write
                    outBuf.flip();
                    // After flip, the buffer spans from 0 to the end of the written bytes, so
                    // exactly the request is sent.
                    out.write(outBuf.array(), outBuf.arrayOffset() + outBuf.position(),
                            outBuf.remaining());
                    out.flush();

                    //read
                    outBuf.clear();
                    // The 8-byte reply is read in full, even when it arrives over several reads.
                    // The reply is version, status, then 6 bytes that are not read.
                    int n = 0;
                    while (n < 8) {
                        int r = in.read(outBuf.array(), outBuf.arrayOffset() + outBuf.position() + n, 8 - n);
                        if (r == -1) throw new IOException("EOF before SOCKS response");
                        n += r;
                    }
                    // Limits reads to the n bytes received, starting at position 0 after clear.
                    outBuf.limit(outBuf.position() + n);
                    // Verify the reply version byte
                    if (n != 8 || outBuf.get() != 0) throw new IOException("Invalid SOCKS " +
                            "response");
                    // read request status: 0x5a means granted
                    byte status = outBuf.get();
                    Log.d("Opening Connection to: " +
                            target.getHostName(), "After establishing SOCKS4A connection. Status:" + status);
                    // Any status other than 90 aborts with an IOException, and the outer catch
                    // then closes the socket.
                    if (status != 90) throw new IOException("Request not granted: " + status);
                } else {
                    Log.d("Opening Connection to: " + target.getHostName(), "Before direct connecting server socket");
                    // Connects without a timeout argument, so this path is not bounded by the
                    // connection timeout set on the client.
                    socket.connect(new InetSocketAddress(target.getHostName(), port));
                    Log.d("Opening Connection to: " + target.getHostName(), "After direct connecting server socket");
                }
                // Hands the plain socket to the connection first. prepareSocket then applies the
                // socket parameters from params.
                conn.opening(socket, target);
                try {
                    prepareSocket(socket, context, params);
                    if (layered_sf != null) {
                        Log.d("Opening Connection to: " + target.getHostName(), "Before establishing SSL over existing socket");
                        // autoClose is true, so closing the TLS socket also closes the socket
                        // beneath it. The port is resolved again in the same way as above.
                        layeredSocket = layered_sf.createSocket(
                                socket,
                                target.getHostName(),
                                schm.resolvePort(target.getPort()),
                                true
                        );
                        // When the factory returns a new socket, the connection is pointed at it
                        // so that requests go through TLS.
                        if (layeredSocket != socket) {
                            conn.opening(layeredSocket, target);
                        }
                        // isSecure is asked about the socket actually in use, which marks the
                        // connection as secure for https.
                        conn.openCompleted(sf.isSecure(layeredSocket), params);
                    } else {
                        conn.openCompleted(sf.isSecure(socket), params);
                    }
                } catch (ConnectException ex) {
                    // A refused connection is rethrown as an HttpHostConnectException that names
                    // the target, while a connect timeout passes through unchanged.
                    throw new HttpHostConnectException(target, ex);

                } catch (ConnectTimeoutException ex) {
                    throw ex;
                } finally {
                    Log.d("Opening Connection to: " + target.getHostName(), "Exiting routine. ");
                }
            } catch (IOException ex) {
                // Any IOException from either path closes whichever sockets are still open before
                // the exception propagates, so no half-open tunnel is left behind.
                Log.e("Exception caught", ex.getMessage());
                if (socket != null && !socket.isClosed()) {
                    Log.e("socket open, closing...", "subj");
                    socket.close();
                    Log.e("socket open, closed", "subj");
                } else {
                    Log.e("socket was not open.", "subj");
                }
                // the exception is rethrown after any open layered socket is closed
                if (layeredSocket != null && !layeredSocket.isClosed()) {
                    Log.e("layeredSocket open, closing...", "subj");
                    layeredSocket.close();
                    Log.e("layeredSocket open, closed", "subj");
                } else {
                    Log.e("layeredSocket was not open.", "subj");
                }
                throw ex;
            }
        }
    }

    /**
     * Callback that ServerSettings runs once per registration after the proxy value changes.
     */
    private abstract static class ProxyChangeListener {
        abstract void onProxyChange();
    }

    /**
     * Holds the server type, proxy and device ID that are read when URLs are built and connections
     * are opened. Setting the proxy is the only change that notifies listeners.
     */
    static class ServerSettings {
        private List<ProxyChangeListener> proxyChangeListeners = new ArrayList<ProxyChangeListener>();

        /**
         * Starts as a direct connection, so the operator connects straight to the target until
         * setProxy is called.
         */
        private Proxy proxy = Proxy.NO_PROXY;
        /**
         * Null until setServerType is called, yet getURL and retrieveHaasToken dereference it.
         */
        private ServerType serverType;
        private String deviceID = "";


        public Proxy getProxy() {
            return proxy;
        }

        /**
         * A DIRECT type ignores the address and port; other types build the address from the host
         * name and port. Listeners run after the field is updated, in registration order.
         */
        public void setProxy(String proxyAddress, int proxyPort, Proxy.Type proxyType) {
            if (proxyType == Proxy.Type.DIRECT) {
                proxy = Proxy.NO_PROXY;
            } else {
                proxy = new Proxy(proxyType, new InetSocketAddress(proxyAddress, proxyPort));
            }
            for (ProxyChangeListener listener : proxyChangeListeners) {
                listener.onProxyChange();
            }

        }


        public ServerType getServerType() {
            return serverType;
        }

        public void setServerType(ServerType serverType) {
            this.serverType = serverType;
        }

        public void addProxyChangeListener(ProxyChangeListener listener) {
            proxyChangeListeners.add(listener);
        }

        public void removeProxyChangeListener(ProxyChangeListener listener) {
            proxyChangeListeners.remove(listener);
        }

        public String getDeviceID() {
            return deviceID;
        }

        public void setDeviceID(String deviceID) {
            this.deviceID = deviceID;
        }
    }

    private static void addCommonHeaders(AbstractHttpMessage message) {
        // Each header is set rather than added, so calling this twice leaves one value per name.
        // The push request's streamed file is also labelled as JSON.
        message.setHeader("Content-Type", "application/json");
        message.setHeader("Mapsafe-DB_ID", _SDKMetadata.databaseId);
        message.setHeader("Mapsafe-SDK_NAME", "Android SDK");
        message.setHeader("Mapsafe-SDK_VERSION", "4.3.12");
    }
}
