/*
 * Runs TunnelRunner on the rules Configurator loads from a stubbed VPN API, rather than on
 * hand-written ones. The test starts the API server, records an active entitlement for a fixed
 * device id set as ANDROID_ID, runs Configurator startup and waits for the streaming rule to
 * appear. It then drives the tunnel through FIFOs and a loopback responder, reusing
 * TunnelLoopTest's helpers. tearDown stops the tunnel, resets TunnelLoop.upstream, stops the
 * server and clears the Configurator and AppPreferences singletons, so later tests build their
 * own.
 */
package app.tunnel;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.config.ApiHosts;
import app.config.AppPreferences;
import app.config.Configurator;
import stubs.vpnapi.VpnApiServer;

/** The tunnel the service runs, on the rules Configurator builds from the served config. */
@RunWith(RobolectricTestRunner.class)
public class TunnelRunnerTest {
    /**
     * Used both as the device's ANDROID_ID and as the id the entitlement is recorded under.
     */
    private static final String DEVICE = "tunnel-runner-test-device";
    private VpnApiServer server;
    private DatagramSocket responder;
    private TunnelRunner tunnel;

    @After
    public void tearDown() {
        if (tunnel != null) tunnel.stop();
        if (responder != null) responder.close();
        TunnelLoop.upstream = null;
        server.stop();
        Configurator.Companion.setInstance(null);
        // AppPreferences' static instance field is cleared by reflection.
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
    }

    @Test(timeout = 60000)
    public void aServicesDomainIsAnsweredFromItsRuleAndAnotherFromUpstream() throws Exception {
        server = new VpnApiServer(VpnApiServer.DEFAULT_CONFIG, "US");
        // Port 0 takes any free port, and the base address returned becomes the API host.
        ApiHosts.base = server.start(0);
        // Active until 30 days from now, in epoch seconds.
        server.recordEntitlement(DEVICE, "ACTIVE", System.currentTimeMillis() / 1000 + 30 * 86400);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        Configurator config = Configurator.getOrCreate(RuntimeEnvironment.getApplication());
        config.startup(false);
        // Waits up to 500 × 20 ms, about ten seconds, idling the main looper, for the served
        // config to yield the rule; it doesn't assert, so a missing rule shows up as a wrong
        // answer below.
        for (int i = 0; i < 500 && config.getFixedAddresses("video.streamone.test") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        responder = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        responder.setSoTimeout(10000);
        TunnelLoop.upstream = new InetSocketAddress(InetAddress.getLoopbackAddress(), responder.getLocalPort());
        File dir = Files.createTempDirectory("tun").toFile();
        File in = TunnelLoopTest.fifo(dir, "in");
        File out = TunnelLoopTest.fifo(dir, "out");
        // The protect callback always reports success.
        tunnel = new TunnelRunner(socket -> true, new FileInputStream(new RandomAccessFile(in, "rw").getFD()),
                new FileOutputStream(new RandomAccessFile(out, "rw").getFD()));
        new Thread(tunnel::run).start();
        FileOutputStream toTunnel = new FileOutputStream(in);
        DataInputStream fromTunnel = new DataInputStream(Channels.newInputStream(new FileInputStream(out).getChannel()));
        InetAddress app = InetAddress.getByName("10.111.0.2");
        InetAddress resolver = InetAddress.getByName("10.111.0.1");

        toTunnel.write(Ipv4Packet.udp(app, 40000, resolver, 53, TunnelLoopTest.query(7, "video.streamone.test", 1)));
        byte[] ruled = read(fromTunnel);
        assertArrayEquals(InetAddress.getByName("127.0.0.11").getAddress(), Arrays.copyOfRange(ruled, ruled.length - 4, ruled.length));

        byte[] query = TunnelLoopTest.query(8, "other.example", 1);
        toTunnel.write(Ipv4Packet.udp(app, 40001, resolver, 53, query));
        DatagramPacket received = new DatagramPacket(new byte[1500], 1500);
        responder.receive(received);
        assertArrayEquals(query, Arrays.copyOf(received.getData(), received.getLength()));
        byte[] answer = query.clone();
        // Setting the QR bit marks the echoed query as a response, which the tunnel must relay
        // byte for byte.
        answer[2] |= (byte) 0x80;
        responder.send(new DatagramPacket(answer, answer.length, received.getSocketAddress()));
        assertArrayEquals(answer, read(fromTunnel));
    }

    /** The UDP payload of the next packet the tunnel writes. */
    private static byte[] read(DataInputStream fromTunnel) throws Exception {
        byte[] head = new byte[4];
        fromTunnel.readFully(head);
        byte[] packet = Arrays.copyOf(head, TunnelLoopTest.u16(head, 2));
        fromTunnel.readFully(packet, 4, packet.length - 4);
        return Arrays.copyOfRange(packet, 28, packet.length);
    }
}
