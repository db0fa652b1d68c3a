// Stand-in for the native engine behind tunnel.Tunnel, whose JNI library can't be had here: a
// Robolectric shadow, listed in robolectric.properties. start() reads the config that
// ConfigBuilder builds and listens as a SOCKS5 proxy (no auth, CONNECT) on the socks-in inbound's
// listen address and port. For each request it dials the proxy outbound's server, refusing the
// request when that fails, then relays to the requested destination directly, counting bytes for
// traffic(). startTunnel() stands for tun2socks: it takes over the TUN descriptor and needs the
// SOCKS listener at address:port. Natives not written here stay Robolectric's no-ops.
package tunnel;

import android.os.ParcelFileDescriptor;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Tunnel.class)
public class ShadowTunnel {
    private static final Set<Socket> SOCKETS = ConcurrentHashMap.newKeySet();
    private static final AtomicLong UP = new AtomicLong(), DOWN = new AtomicLong();
    private static volatile ServerSocket listener;
    private static volatile InetSocketAddress server;
    private static volatile int tunFd = -1;

    @Implementation
    protected static synchronized void start(String config) throws Exception {
        if (listener != null) throw new IOException("engine already running");
        JSONObject root = new JSONObject(config);
        JSONObject inbound = null;
        JSONArray inbounds = root.getJSONArray("inbounds");
        for (int i = 0; i < inbounds.length(); i++)
            if ("socks-in".equals(inbounds.getJSONObject(i).optString("tag"))) inbound = inbounds.getJSONObject(i);
        if (inbound == null) throw new IOException("no socks-in inbound");
        server = endpoint(root.getJSONArray("outbounds"));
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(inbound.getString("listen")), inbound.getInt("port")));
        UP.set(0);
        DOWN.set(0);
        listener = socket;
        background(() -> accept(socket));
    }

    /** The first outbound that names a server: vnext or servers for most protocols, the settings for hysteria. */
    private static InetSocketAddress endpoint(JSONArray outbounds) throws Exception {
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject settings = outbounds.getJSONObject(i).optJSONObject("settings");
            if (settings == null) continue;
            JSONArray list = settings.has("vnext") ? settings.getJSONArray("vnext") : settings.optJSONArray("servers");
            JSONObject entry = list != null && list.length() > 0 ? list.getJSONObject(0) : settings;
            if (entry.has("address")) return InetSocketAddress.createUnresolved(entry.getString("address"), entry.getInt("port"));
        }
        throw new IOException("no proxy outbound");
    }

    private static void accept(ServerSocket socket) {
        try {
            while (!socket.isClosed()) {
                Socket client = socket.accept();
                SOCKETS.add(client);
                background(() -> serve(client));
            }
        } catch (IOException closed) {
            // stop() closed the listener.
        }
    }

    private static void serve(Socket client) {
        Socket target = new Socket();
        SOCKETS.add(target);
        try (Socket ignored = client; Socket remote = target) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.readUnsignedByte() != 5) return;
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            boolean noAuth = false;
            for (byte method : methods) noAuth |= method == 0;
            out.write(new byte[]{5, (byte) (noAuth ? 0 : 0xFF)});
            if (!noAuth || in.readUnsignedByte() != 5) return;
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            String host;
            int type = in.readUnsignedByte();
            if (type == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, StandardCharsets.US_ASCII);
            } else if (type == 1 || type == 4) {
                byte[] address = new byte[type == 1 ? 4 : 16];
                in.readFully(address);
                host = InetAddress.getByAddress(address).getHostAddress();
            } else {
                reply(out, 8);
                return;
            }
            int port = in.readUnsignedShort();
            if (command != 1) {
                reply(out, 7);
                return;
            }
            try (Socket proxy = new Socket()) {
                InetSocketAddress address = server;
                proxy.connect(new InetSocketAddress(address.getHostString(), address.getPort()), 5000);
            } catch (IOException unreachable) {
                reply(out, 5);
                return;
            }
            try {
                remote.connect(new InetSocketAddress(host, port), 5000);
            } catch (IOException unreachable) {
                reply(out, 4);
                return;
            }
            reply(out, 0);
            background(() -> pump(remote, client, DOWN));
            pump(client, remote, UP);
        } catch (IOException closed) {
            // The client went away or stop() closed the sockets.
        } finally {
            SOCKETS.remove(client);
            SOCKETS.remove(target);
        }
    }

    private static void reply(OutputStream out, int code) throws IOException {
        out.write(new byte[]{5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    private static void pump(Socket from, Socket to, AtomicLong counter) {
        byte[] buffer = new byte[16 * 1024];
        try {
            InputStream input = from.getInputStream();
            OutputStream output = to.getOutputStream();
            for (int read; (read = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
                counter.addAndGet(read);
            }
            to.shutdownOutput();
        } catch (IOException closed) {
            // Either side closed.
        }
    }

    private static void background(Runnable task) {
        Thread thread = new Thread(task, "engine-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    @Implementation
    protected static synchronized void stop() {
        ServerSocket socket = listener;
        listener = null;
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        for (Socket open : SOCKETS)
            try {
                open.close();
            } catch (IOException ignored) {
            }
        SOCKETS.clear();
    }

    @Implementation
    protected static boolean isRunning() {
        return listener != null;
    }

    @Implementation
    protected static synchronized void startTunnel(long fd, String address, long mtu, long port) throws Exception {
        if (fd < 0 || !new File("/proc/self/fd/" + fd).exists()) throw new IOException("invalid TUN descriptor " + fd);
        try (Socket probe = new Socket()) {
            probe.connect(new InetSocketAddress(address, (int) port), 2000);
        } catch (IOException | IllegalArgumentException missing) {
            throw new IOException("no SOCKS listener at " + address + ":" + port);
        }
        tunFd = (int) fd;
    }

    /** Closes the TUN descriptor that startTunnel took over, as tun2socks does. */
    @Implementation
    protected static synchronized void stopTunnel() {
        if (tunFd < 0) return;
        try {
            ParcelFileDescriptor.adoptFd(tunFd).close();
        } catch (IOException ignored) {
        }
        tunFd = -1;
    }

    @Implementation
    protected static boolean isTunnelRunning() {
        return tunFd >= 0;
    }

    @Implementation
    protected static String traffic() {
        return "{\"up\":" + UP.get() + ",\"down\":" + DOWN.get() + "}";
    }
}
