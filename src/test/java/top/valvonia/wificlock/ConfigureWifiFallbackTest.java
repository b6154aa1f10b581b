package top.valvonia.wificlock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/**
 * AirKiss没有回复时（airkiss.host 指向无人监听的地址）：监听65535端口的广播，标志为1则配网成功，否则失败。
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConfigureWifiFallbackTest {

    static StubProcess clockDevice;
    static boolean configured, failed;

    @AfterClass
    public static void stopStub() throws Exception {
        if (clockDevice != null) clockDevice.close();
    }

    private static void configure() throws Exception {
        // Reset because both tests share these static flags.
        configured = failed = false;
        System.setProperty("airkiss.host", "127.0.0.3");
        WIFIclock_9856C clock = new WIFIclock_9856C();
        clock.setSuccessListener(() -> configured = true);
        clock.setFailListener((WIFIclock_9856C.FailConfigure) () -> failed = true);
        clock.configureWIFI("HomeNet", "secret12");
        // Advancing Robolectric time by 200 ms each round lets timed main-looper work such as
        // timeouts elapse faster than real time.
        StubProcess.idleUntil(() -> configured || failed, Duration.ofMillis(200), "an outcome");
    }

    @Test
    public void a_anAnnouncementWithFlagOneMeansConfigured() throws Exception {
        clockDevice = new StubProcess("stubs/ClockDevice.java");
        configure();
        assertTrue(configured);
    }

    @Test
    public void b_noClockAtAllMeansFailed() throws Exception {
        clockDevice.close();
        configure();
        assertTrue(failed);
        assertFalse(configured);
    }
}
