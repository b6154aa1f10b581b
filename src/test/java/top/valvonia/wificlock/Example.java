/*
 * Walks through the public API in the order a caller uses it. It sets the connect, connection-lost
 * and reply listeners, calls run, and waits for a Channel. It then issues a read, an alarm change,
 * a second read and the area-list request. Each step waits for one more reply before the next by
 * idling the main looper until the reply count reaches the step number.
 */
package top.valvonia.wificlock;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 示例：调用方如何使用本库。Robolectric承载，先启动两个替身：
 *   java stubs/ClockDevice.java &  java stubs/WeatherServer.java &
 *   mvn -q test -Dtest=Example -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    static WIFIclock_9856C.Channel channel;
    static int answers;

    @Test
    public void run() throws Exception {
        WIFIclock_9856C clock = new WIFIclock_9856C();
        clock.setSuccessListener((ip, mac, theChannel) -> {
            System.out.println("connected to " + ip + " " + mac);
            channel = theChannel;
        });
        clock.setFailListener((WIFIclock_9856C.FailListener) () -> System.out.println("connection lost"));
        clock.setReturnListener(answer -> {
            System.out.println("clock says: " + answer);
            answers++;
        });
        clock.run();
        // Count 0 waits only for the connection, since channel starts null.
        idleUntil(0);

        channel.getDeviceData();
        idleUntil(1);
        channel.setDeviceAlarm("1", "6", "45", "1111100", "1", "2", "0", "0");
        idleUntil(2);
        channel.getDeviceData();
        idleUntil(3);
        channel.getAreaInfo();
        idleUntil(4);
    }

    /** 空转主线程Looper，直到连接上并收到 count 个回复 */
    private static void idleUntil(int count) throws InterruptedException {
        // There is no timeout, so this loops forever if the two child programs named above are not
        // running.
        while (channel == null || answers < count) {
            // Runs the work already due on the main looper without advancing Robolectric time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
