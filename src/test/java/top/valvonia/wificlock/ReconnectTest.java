package top.valvonia.wificlock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

    static boolean connected, lost;

    /** 一次广播，前两次连接被拒绝，第二次重连（约2秒后）时时钟已在监听；之后时钟重置连接 */
    @Test
    public void aFailedConnectIsRetriedTwiceAndAResetConnectionIsReportedLost() throws Exception {
        WIFIclock_9856C clock = new WIFIclock_9856C();
        clock.setSuccessListener((ip, mac, channel) -> connected = true);
        clock.setFailListener((WIFIclock_9856C.FailListener) () -> lost = true);
        clock.run();
        Thread.sleep(500);
        try (DatagramSocket socket = new DatagramSocket(); ServerSocket server = new ServerSocket()) {
            byte[] announcement = "{\"127.0.0.3\",\"AA:BB:CC:DD:EE:03\",1}".getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(announcement, announcement.length, InetAddress.getByName("127.0.0.1"), 65535));
            // Binding at 1.5 seconds, between the expected retry times, is what makes the second
            // retry the one that succeeds.
            long listenAt = System.currentTimeMillis() + 1500;
            StubProcess.await(() -> System.currentTimeMillis() > listenAt, "the first retry");
            server.bind(new InetSocketAddress("127.0.0.3", 1029));
            // Awaiting connected before accept works because a connection queued in the listen
            // backlog is already complete on the client side.
            StubProcess.await(() -> connected, "connection");
            Socket accepted = server.accept();
            new BufferedReader(new InputStreamReader(accepted.getInputStream())).readLine();//连接时的心跳
            // A zero linger timeout makes close send a TCP RST instead of FIN, so the client sees
            // a reset rather than an orderly end.
            accepted.setSoLinger(true, 0);
            accepted.close();
            StubProcess.await(() -> lost, "lost connection");
        }
    }
}
