/*
 * Runs AirKiss provisioning on a background thread. It cycles through the encoder's values,
 * sending one broadcast UDP packet whose length is each value, and after every send waits briefly
 * for a reply on port 10000. The result is true when a one-byte reply equals the encoder's random
 * byte. It is false after 30 seconds or on an I/O error. onPostExecute then calls whichever
 * matching listener is set.
 */
package top.valvonia.wificlock;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * AirKiss配网任务：把编码后的数值作为UDP包长度反复发送，直到设备回复随机字节、任务取消或超过30秒。
 */
public class AirKissTask extends AsyncTask<Void, Void, Boolean> {

    private static final int SEND_PORT = 10001;
    private static final int REPLY_PORT = 10000;
    /**
     * Checked against SystemClock.elapsedRealtime, so changes to the wall clock neither shorten
     * nor stretch the limit.
     */
    private static final long TIMEOUT = 30 * 1000;

    private final AirKissEncoder encoder;
    private AirKissSuccessListener successListener;
    private AirKissFailListener failListener;

    public AirKissTask(Context context, AirKissEncoder encoder) {
        this.encoder = encoder;
    }

    public void setAirKissSuccessListener(AirKissSuccessListener listener) {
        successListener = listener;
    }

    public void setAirKissFailListener(AirKissFailListener listener) {
        failListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The receiver binds the fixed port 10000; if that port is taken the constructor throws,
        // and the task returns false without sending anything.
        try (DatagramSocket sender = new DatagramSocket(); DatagramSocket receiver = new DatagramSocket(REPLY_PORT)) {
            sender.setBroadcast(true);
            receiver.setSoTimeout(5);//等待回复的时间，也是两包之间的间隔
            // Defaults to the limited broadcast address; the airkiss.host system property
            // overrides it, as ConfigureWifiFallbackTest does.
            InetAddress host = InetAddress.getByName(System.getProperty("airkiss.host", "255.255.255.255"));
            int[] data = encoder.getEncodedData();
            // One zero-filled buffer serves every packet and only the length argument varies,
            // which works because every encoded value is below 0x200.
            byte[] payload = new byte[0x200];
            DatagramPacket reply = new DatagramPacket(new byte[16], 16);
            long end = SystemClock.elapsedRealtime() + TIMEOUT;
            // The index wraps, so the whole sequence repeats until a matching reply, cancellation
            // or the deadline.
            for (int i = 0; !isCancelled() && SystemClock.elapsedRealtime() < end; i = (i + 1) % data.length) {
                sender.send(new DatagramPacket(payload, data[i], host, SEND_PORT));
                try {
                    receiver.receive(reply);
                    // Any other reply, such as a longer packet or a different byte, is ignored and
                    // sending resumes.
                    if (reply.getLength() == 1 && reply.getData()[0] == encoder.getRandomChar()) return true;
                } catch (SocketTimeoutException e) {
                    //尚未收到回复，继续发送
                }
            }
        } catch (IOException e) {
            // Errors fall through to return false, so the fail listener runs.
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // After cancel, AsyncTask calls onCancelled instead of this method, so a cancelled task
        // notifies neither listener.
        if (success) {
            if (successListener != null) successListener.AirKissSuccess();
        } else if (failListener != null) {
            failListener.AirKissFail();
        }
    }

    public interface AirKissSuccessListener {
        void AirKissSuccess();
    }

    public interface AirKissFailListener {
        void AirKissFail();
    }
}
