package top.valvonia.wificlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/**
 * 各项功能：两台时钟替身（127.0.0.1 与 127.0.0.2）和天气服务器替身，一个连接贯穿各测试，按名称顺序执行。
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClockJobsTest {

    static final String MAC_B = "AA:BB:CC:DD:EE:02";
    /**
     * Expected first read, matching ClockDevice's starting state.
     */
    static final String DEFAULT_DATA = "WIFIclock,ON,1,07301111100,08150000011,9,41,20,261216,21,1,2,";

    static StubProcess clockA, clockB, weather;
    static WIFIclock_9856C clock;
    static WIFIclock_9856C.Channel channel;
    static String connectedIp, connectedMac;
    static boolean lost, configured;
    static final List<String> returns = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void clearReturns() {
        // Cleared before each test, so every check sees only replies to its own commands.
        returns.clear();
    }

    @AfterClass
    public static void stopStubs() throws Exception {
        for (StubProcess stub : new StubProcess[]{clockA, clockB, weather}) {
            if (stub != null) stub.close();
        }
    }

    @Test
    public void a_connectsToTheClockWithTheGivenMacIgnoringMalformedAnnouncements() throws Exception {
        clock = new WIFIclock_9856C(MAC_B);
        clock.setSuccessListener((ip, mac, theChannel) -> {
            connectedIp = ip;
            connectedMac = mac;
            channel = theChannel;
        });
        // The cast picks the connection-lost listener type; ConfigureWifiFallbackTest casts to
        // FailConfigure instead.
        clock.setFailListener((WIFIclock_9856C.FailListener) () -> lost = true);
        clock.setReturnListener(returns::add);
        clock.run();
        // The pause lets the clock start listening before the malformed announcements are sent.
        Thread.sleep(500);
        try (DatagramSocket socket = new DatagramSocket()) {
            // One announcement has only an address and the other a short MAC; the later assertions
            // require that neither leads to a connection to 127.0.0.3.
            for (String malformed : new String[]{"{\"127.0.0.3\"}", "{\"127.0.0.3\",\"AA:BB\",1}"}) {
                byte[] bytes = malformed.getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), 65535));
            }
        }
        // StubProcess blocks until each child is ready, so clock A, with the other MAC, is
        // announcing before clock B starts.
        clockA = new StubProcess("stubs/ClockDevice.java", "127.0.0.1", "AA:BB:CC:DD:EE:01");
        clockB = new StubProcess("stubs/ClockDevice.java", "127.0.0.2", MAC_B);
        StubProcess.await(() -> channel != null, "connection");
        assertEquals("127.0.0.2", connectedIp);
        assertEquals(MAC_B, connectedMac);
        // The clock is expected to send a heartbeat line on connecting; ClockDevice prints the
        // lines it receives that start with H.
        StubProcess.await(() -> clockB.printed("HEARTBEAR"), "HEARTBEAR at connect");
    }

    @Test
    public void b_readsTheClock() throws Exception {
        channel.getDeviceData();
        StubProcess.await(() -> !returns.isEmpty(), "data");
        assertEquals(DEFAULT_DATA, returns.get(0));
    }

    /** 发送命令，等待 success，再读取时钟 */
    private static String applyAndRead(Runnable command) throws Exception {
        command.run();
        StubProcess.await(() -> returns.contains("success"), "success");
        // Clearing after success makes returns.get(0) the data line instead of the earlier
        // success.
        returns.clear();
        channel.getDeviceData();
        StubProcess.await(() -> !returns.isEmpty(), "data");
        return returns.get(0);
    }

    @Test
    public void c_setsAnAlarmThatTheNextReadShows() throws Exception {
        String data = applyAndRead(() -> channel.setDeviceAlarm("1", "6", "45", "1000001", "2", "3", "0", "0"));
        // Alarm 1 moves from 0730 with pattern 1111100 to 0645 with pattern 1000001, and the last
        // two fields move from 1,2 to 2,3; the second alarm is unchanged.
        assertEquals("WIFIclock,ON,1,06451000001,08150000011,9,41,20,261216,21,2,3,", data);
    }

    @Test
    public void d_setsTimeDateTemperatureAndHourMode() throws Exception {
        String data = applyAndRead(() -> channel.setDeviceParam("11", "5", "30", "27", "1", "2", "18", "0"));
        // The arguments give hour, minute, second, year, month, day, temperature and the 24-hour
        // flag; the read shows 11,5,30, date 270102, temperature 18 and flag 0, while test c's
        // alarm stays.
        assertEquals("WIFIclock,ON,0,06451000001,08150000011,11,5,30,270102,18,2,3,", data);
    }

    /** 分钟为32（空格）的数据行解析不了，之后的回复照常处理 */
    @Test
    public void da_keepsAnsweringAfterADataLineThatFailsToParse() throws Exception {
        channel.setDeviceParam("11", "32", "30", "27", "1", "2", "18", "0");
        StubProcess.await(() -> returns.contains("success"), "success");
        returns.clear();
        // Recording the output size makes the wait below match only an AT+P4 4 printed after this
        // request.
        int printed = clockB.output.size();
        channel.getDeviceData();
        // Waits on the clock's own log rather than on returns, to know the read request was
        // handled before going on.
        StubProcess.await(() -> clockB.output.lastIndexOf("AT+P4 4") >= printed, "AT+P4 4");
        // Restores minute 5 and shows that the channel still answers; the expected line equals
        // test d's.
        String data = applyAndRead(() -> channel.setDeviceParam("11", "5", "30", "27", "1", "2", "18", "0"));
        assertEquals("WIFIclock,ON,0,06451000001,08150000011,11,5,30,270102,18,2,3,", data);
    }

    @Test
    public void e_setsTheWeatherArea() throws Exception {
        channel.setDeviceArea("101020100", "2");
        StubProcess.await(() -> returns.contains("success"), "success");
        assertTrue(clockB.printed("AT+P1 area 101020100 2"));
    }

    @Test
    public void f_mutesTheAlarm() throws Exception {
        // MUTE appears in the status field only after setMuteAlarm; test g expects LAZY there
        // after setLazyAlarm.
        assertTrue(applyAndRead(channel::setMuteAlarm).startsWith("WIFIclock,MUTE,"));
    }

    @Test
    public void g_snoozes() throws Exception {
        assertTrue(applyAndRead(channel::setLazyAlarm).startsWith("WIFIclock,LAZY,"));
    }

    @Test
    public void h_fetchesTheWeatherAreaList() throws Exception {
        weather = new StubProcess("stubs/WeatherServer.java", "8080");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8080");
        channel.getAreaInfo();
        StubProcess.await(() -> !returns.isEmpty(), "area list");
        // The list is expected as the lines of stubs/areas.txt joined with semicolons.
        assertEquals(String.join(";", Files.readAllLines(Path.of("stubs", "areas.txt"))), returns.get(0));
    }

    @Test
    public void i_configuresWifiThroughAirKiss() throws Exception {
        // The lambda with no parameters selects the configuration-success listener and replaces
        // test a's connection listener.
        clock.setSuccessListener(() -> configured = true);
        clock.configureWIFI("HomeNet", "secret12");
        // The connected clock B should receive AT+P4 5 and answer success, while clock A is
        // expected to decode the AirKiss packets.
        StubProcess.await(() -> clockB.printed("AT+P4 5") && returns.contains("success"), "AT+P4 5");
        // Each round advances Robolectric time by 100 ms, so timed main-looper work can run.
        StubProcess.idleUntil(() -> configured, Duration.ofMillis(100), "configured");
        assertTrue(clockA.printed("AirKiss network HomeNet password secret12"));
    }

    @Test
    public void j_reportsALostConnection() throws Exception {
        // Killing clock B's process closes its socket, which should fire the connection-lost
        // listener registered in test a.
        clockB.close();
        StubProcess.await(() -> lost, "lost connection");
    }
}
