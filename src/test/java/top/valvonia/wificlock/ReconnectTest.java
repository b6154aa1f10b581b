package top.valvonia.wificlock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

    static boolean connected;

    /** 一次广播，前两次连接被拒绝，第二次重连（约2秒后）时时钟已在监听 */
    @Test
    public void aFailedConnectIsRetriedTwice() throws Exception {
        WIFIclock_9856C clock = new WIFIclock_9856C();
        clock.setSuccessListener((ip, mac, channel) -> connected = true);
        clock.run();
        Thread.sleep(500);
        try (DatagramSocket socket = new DatagramSocket(); ServerSocket server = new ServerSocket()) {
            byte[] announcement = "{\"127.0.0.3\",\"AA:BB:CC:DD:EE:03\",1}".getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(announcement, announcement.length, InetAddress.getByName("127.0.0.1"), 65535));
            long listenAt = System.currentTimeMillis() + 1500;
            StubProcess.await(() -> System.currentTimeMillis() > listenAt, "the first retry");
            server.bind(new InetSocketAddress("127.0.0.3", 1029));
            StubProcess.await(() -> connected, "connection");
            server.accept().close();
        }
    }
}
