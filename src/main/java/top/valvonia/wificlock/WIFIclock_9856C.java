/*
 * Finds a clock device by listening for UDP broadcasts, opens a TCP connection to it, sends AT+P
 * command frames and turns its replies into comma-separated strings for the caller. Control passes
 * from the broadcast thread started by run() to discoverHandler, which starts a TCP_reconnect
 * thread. That thread posts connect, line and failure events to socketHandler, which updates state
 * and fires the registered listeners. The flags connected, retries and heartbeatDue and the socket
 * streams are shared between these threads and the handler's thread. Register listeners before
 * run(), and build the object on a thread with a Looper, because both Handlers bind to it when the
 * fields initialise.
 */
package top.valvonia.wificlock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Each instance holds one set of socket fields, so it tracks one device connection at a time;
 * targetMac decides which broadcasting device it accepts.
 */
@SuppressLint("ALL")
public class WIFIclock_9856C extends Activity {

    /**
     * 控制自动连接的标志位
     */
    private int retries = 0;

    /**
     * 定义连接状态
     */
    private boolean connected = false;

    /**
     * 缓存尚未解析完的设备数据
     */
    private String pendingResponse = "";

    /**
     * 轮询标志位，用来控制心跳机制
     */
    private boolean heartbeatDue = true;


    /**
     * 一个广播空闲搜索后连接相关的线程
     */
    private Thread connectThread;

    /**
     * 自定义状态回调事件
     */
    private SuccessListener successListener = null;

    /**
     * Fired by socketHandler when the read loop reports end of stream or a read error, not when
     * connect attempts fail.
     */
    private FailListener failListener = null;

    /**
     * Shared by parsed device replies, plain replies and downloaded area data.
     */
    private ReturnListener returnListener = null;

    /**
     * Fired 10 s after AirKiss reports success, or 20 s after a failed run if the UDP listener saw
     * a matching packet in that time.
     */
    private SuccessConfigure configSuccessListener = null;

    /**
     * Fired 20 s after a failed AirKiss run when no matching packet arrived.
     */
    private FailConfigure configFailListener = null;

    /**
     * 注册回调
     */
    public void setSuccessListener(SuccessListener listener){
        successListener = listener;
    }

    public void setFailListener(FailListener listener){
        failListener = listener;
    }

    public void setReturnListener(ReturnListener listener){ returnListener = listener; }

    /**
     * This overload and the one below reuse the connection setter names and are chosen by argument
     * type. FailListener and FailConfigure both declare a no-argument Fail(), so a lambda passed
     * to setFailListener is ambiguous and will not compile; pass a typed instance.
     */
    public void setSuccessListener(SuccessConfigure listener){ configSuccessListener = listener;}

    public void setFailListener(FailConfigure listener){configFailListener = listener; }

    /**
     * 设备ip，来自广播
     */
    private String deviceIp = "";

    /**
     * 设备MAC地址
     */
    private String deviceMac;

    /**
     * 指定嗅探mac，用以，搜索多个设备时
     */
    private String targetMac;

    /**
     * TCP port used for every connection attempt; only the IP comes from the broadcast.
     */
    private int port = 1029;

    /**
     * TCP数据流控制相关
     */
    private Socket socket;
    /**
     * outputStream carries binary command frames and writer carries the heartbeat line, and both
     * wrap the same socket output stream. These fields are set by TCP_reconnect and read by
     * Channel and the heartbeat thread; only a failed connect sets them back to null.
     */
    private DataOutputStream outputStream;
    private PrintWriter writer;
    /**
     * Read line by line in TCP_reconnect; each line becomes one socketHandler message.
     */
    private BufferedReader reader;

    /**
     *  AirKiss配网控制相关
     */
    private AirKissTask airKissTask;
    /**
     * Set by the UDP listener that starts after an AirKiss failure, and read and reset by the 20 s
     * timer.
     */
    private boolean airKissSucceeded = false;


    /**
     * An empty targetMac makes the discovery loop accept the first device it hears.
     */
    public WIFIclock_9856C(){
        targetMac = "";
    }

    /**
     * Only a broadcast whose rebuilt MAC equals this string exactly, colons and letter case
     * included, is accepted, e.g. "A1:B2:C3:D4:E5:F6".
     */
    public WIFIclock_9856C(String Mac){
        targetMac = Mac;
    }

    /**
     * Starts a thread that listens on UDP port 65535 with no exit. Each packet is parsed for an IP
     * and a MAC, and an accepted device is handed to discoverHandler. If the port is already
     * bound, as on a second call, the SocketException is printed and that thread ends.
     */
    public void run() {
        new Thread() {
            @Override
            public void run() {
                Log.i("==>> ", "==>> 开始广播");
                byte[] receMsg = new byte[1024];
                DatagramSocket ds = null;
                try {
                    ds = new DatagramSocket(65535);
                    DatagramPacket dp = new DatagramPacket(receMsg, receMsg.length);
                    while (true) {
                        try {
                            ds.receive(dp);
                            // The text is built from the whole 1024-byte buffer and split on
                            // double quotes. Part 1 is taken as the IP and part 3 as the MAC, so a
                            // packet with fewer than three quotes is skipped.
                            String msgRece = new String(dp.getData());
                            String[] result = msgRece.split("\"");
                            if (result.length < 4) continue;
                            String IP = result[1];
                            String MAC = result[3].replace("\\","").replaceAll("\\\\","").replaceAll("/","").replaceAll(" ","");
                            String[] mac = MAC.split(":");
                            if (mac.length < 6 || mac[0].length() < 2 || mac[5].length() < 2) continue;
                            // head keeps the last two characters of the first group and tail keeps
                            // the first two of the sixth, which trims text stuck to the MAC. For
                            // example, "mac=A1:B2:C3:D4:E5:F6}" splits into "mac=A1" … "F6}" and
                            // is rebuilt as "A1:B2:C3:D4:E5:F6". The middle groups are kept as
                            // they are.
                            String head = mac[0].substring(mac[0].length()-2,mac[0].length());
                            String tail = mac[5].substring(0,2);

                            MAC = head+":"+mac[1]+":"+mac[2]+":"+mac[3]+":"+mac[4]+":"+tail;

                            if (!connected && retries == 0) {//已连接或正在重连时忽略广播
                                if (targetMac.equals("") || targetMac.equals(MAC)) {
                                    // A non-zero retries also makes the check above ignore further
                                    // broadcasts while this device is handled. It allows two
                                    // attempts after the first, three in total. After the third
                                    // failure retries is back at 0, so the next broadcast starts
                                    // over.
                                    retries = 2;//重连次数。
                                    deviceIp = IP.replace("/", "");
                                    deviceMac = MAC;
                                    Message msg = new Message();
                                    msg.what = 1;
                                    discoverHandler.sendMessage(msg);
                                }
                            }
                        } catch (IOException e) {
                            // A failed receive is only printed, and the loop keeps listening.
                            e.printStackTrace();
                        }
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                }

            }
        }.start();
    }


    /**
     * 收到广播后启动TCP连接线程。
     */
    private Handler discoverHandler = new Handler() {
        // Runs on the constructing thread's Looper. what 1 comes both from discovery and from the
        // retry path in TCP_reconnect.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                if (!connected) {//防止已经收到广播情况下，反复重连。
                    if (connectThread != null) {
                        // interrupt() only affects the old thread's sleep calls. A thread blocked
                        // in a socket connect or read is not woken by it.
                        connectThread.interrupt();
                        connectThread = null;
                    }
                    connectThread = new TCP_reconnect();
                    connectThread.start();
                }
            }
        }
    };




    /**
     * 独立线程，用于重连
     */
    private class TCP_reconnect extends Thread {
        /**
         * Opens one TCP connection to deviceIp:port and reports it with what 1, then forwards each
         * received line as what 2 until the stream ends or fails. If the connect throws, it
         * reports what 3 and closes and clears the stream fields. While retries remain, it waits 1
         * s and asks discoverHandler to start a fresh thread.
         */
        @Override
        public void run() {



            try {

                // The Socket constructor blocks until it connects or throws. Any IOException here
                // or in the stream setup goes to the failure branch below.
                socket = new Socket(deviceIp, port);
                outputStream = new DataOutputStream(socket.getOutputStream());
                writer = new PrintWriter(socket.getOutputStream());
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                Message msg = new Message();
                msg.what = 1;//正常情况下socket是连接上时发送1给回调接口。
                socketHandler.sendMessage(msg);

                String respond = "";
                // The loop ends when readLine returns null because the peer closed, or when a read
                // throws. In both cases a what 2 message with a null obj tells socketHandler the
                // link is gone.
                while (respond != null) {
                    try {
                        if (reader != null)
                            respond = reader.readLine();
                        else
                            respond = null;
                        Message msg2 = new Message();
                        msg2.what = 2;
                        if (respond != null)
                            msg2.obj = respond.replace("\\", "").replaceAll("\\\\", "").replaceAll("/", "").replaceAll(" ", "");
                        else
                            msg2.obj = respond;
                        socketHandler.sendMessage(msg2);
                        sleep(100);
                    } catch (IOException e) {//读取出错（如连接被重置）时按连接断开处理
                        e.printStackTrace();
                        respond = null;
                        socketHandler.sendEmptyMessage(2);
                    } catch (InterruptedException e) {
                        // The interrupt is swallowed and reading continues, so interrupting this
                        // thread does not stop the loop.
                        e.printStackTrace();
                    }

                }

            } catch (IOException e) {
                Message msg = new Message();
                msg.what = 3;
                socketHandler.sendMessage(msg);//socket没有正常连接情况下发送3给回调，更新状态。

                // Each close sits in its own try, so a field that is still null or a failing close
                // does not skip the rest; all four fields end as null.
                try {
                    socket.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                } finally {
                    socket = null;
                }
                try {
                    outputStream.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                } finally {
                    outputStream = null;
                }
                try {
                    writer.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                } finally {
                    writer = null;
                }
                try {
                    reader.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                } finally {
                    reader = null;
                }
                if (!connected && retries > 0) {// 没有连接上且还有重连次数时重试。
                    retries--;
                    try {
                        sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();

                    }
                    // The retry goes through discoverHandler, which checks connected again and
                    // replaces connectThread.
                    Message message = new Message();
                    message.what = 1;
                    discoverHandler.sendMessage(message);//重连
                }
            }
        }
    }





    /**
     * tcpSocket回调实现
     */
    private Handler socketHandler = new Handler() {
        // what 1 means the link is up, what 2 carries one received line (a null obj means the link
        // closed or failed), and what 3 means a connect attempt failed. Listener callbacks
        // therefore arrive on this handler's Looper thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                connected = true;
                if(successListener!=null){
                    // Each successful connect hands out a new Channel. All Channels write through
                    // the current outputStream, so an older Channel still reaches a newer
                    // connection.
                    successListener.Success(deviceIp,deviceMac,new Channel());
                }

                // Heartbeat thread. Every 60 s it sends "HEARTBEAR" unless a command was sent
                // since the last check: each send clears heartbeatDue, and this loop sets it back
                // after deciding. The first beat goes out at once, and connected is checked only
                // once per 60 s cycle.
                new Thread(){
                    @Override
                    public void run() {
                        while(connected){
                            if (connected && heartbeatDue && writer != null) {
                                writer.println("HEARTBEAR");
                                writer.flush();
                            }
                            heartbeatDue = true;
                            try {
                                sleep(60 * 1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }.start();

            }
            if (msg.what == 2) {
                        if (msg.obj == null) {
                            // Clearing retries lets the discovery loop accept the device's next
                            // broadcast, which is how a dropped link gets reconnected.
                            retries = 0;
                            connected = false;
                            if (connectThread != null) {
                                connectThread.interrupt();
                                connectThread = null;
                            }
                            if(failListener!=null){
                                failListener.Fail();
                            }
                        }
                        else {
                            // An earlier incomplete reply is joined in front of this line.
                            // pendingResponse is only emptied after a successful parse, or after a
                            // reply that reached eleven commas but failed the checks, so a short
                            // reply keeps gathering lines.
                            if(!pendingResponse.equals("")){
                                msg.obj = pendingResponse+msg.obj.toString().trim();
                            }
                            // Only lines that contain "AT+P4" and are longer than 30 characters
                            // are parsed as device data. Every other line, including a short AT+P4
                            // line, is answered with "success" below.
                            if(msg.obj.toString().trim().contains("AT+P4")&&msg.obj.toString().trim().length()>30){
                                String onlineData = "";
                                // The text is buffered before parsing, so the early return for
                                // fewer than three comma fields leaves it pending for the next
                                // line.
                                pendingResponse = msg.obj.toString().trim();
                                onlineData+=msg.obj.toString().trim();
                                String[] simpleArr = onlineData.split(",");
                                if(simpleArr.length<3) return;
                                // Fields 1 and 2 keep only letters and spaces and become the first
                                // two output fields; "AT+P4,ab12,cd,…" gives "ab,cd,".
                                simpleArr[1] = simpleArr[1].replaceAll("[^a-zA-Z ]","");
                                simpleArr[2] = simpleArr[2].replaceAll("[^a-zA-Z ]","");
                                onlineData = "";
                                onlineData+=simpleArr[1]+",";
                                onlineData+=simpleArr[2]+",";

                                // The rest is read from the Java serialized form of the string.
                                // ObjectOutputStream writes strings in modified UTF-8, where a
                                // zero char becomes the pair 0xC0 0x80. This loop folds each such
                                // pair back into a single 0, so a zero value takes one position
                                // like other bytes.
                                byte[] tmp1 = serialize(msg.obj);
                                ByteArrayOutputStream decoded = new ByteArrayOutputStream();
                                int count = 0;
                                for(int i=0;i<tmp1.length;i++){
                                    if(i<tmp1.length-1){
                                        if(tmp1[i]==(byte) 0xc0&&tmp1[i+1]==(byte)0x80){
                                            i++;
                                            decoded.write(0);
                                        }
                                        else decoded.write(tmp1[i]);
                                    }
                                    else{
                                        decoded.write(tmp1[i]);
                                    }
                                }
                                tmp1 = decoded.toByteArray();
                                decoded.reset();

                                // commaIndexN holds the byte position of the Nth comma, and 0
                                // means that comma was not seen. commaIndex11 != 0 below therefore
                                // means at least eleven commas arrived; commas past the twelfth
                                // are counted but not recorded.
                                int commaIndex3 = 0;
                                int commaIndex4 = 0;
                                int commaIndex5 = 0;
                                int commaIndex6 = 0;
                                int commaIndex7 = 0;
                                int commaIndex8 = 0;
                                int commaIndex9 = 0;
                                int commaIndex10 = 0;
                                int commaIndex11 = 0;
                                int commaIndex12 = 0;
                                for(int i=7;i<tmp1.length;i++){//跳过序列化头（流头4字节、类型1字节、长度2字节）
                                    if(tmp1[i] == ",".getBytes()[0]){
                                        count++;
                                        if(count==3){
                                            commaIndex3 = i;
                                        }
                                        if(count==4){
                                            commaIndex4 = i;
                                        }
                                        if(count==5){
                                            commaIndex5 = i;
                                        }
                                        if(count==6){
                                            commaIndex6 = i;
                                        }
                                        if(count==7){
                                            commaIndex7 = i;
                                        }
                                        if(count==8){
                                            commaIndex8 = i;
                                        }
                                        if(count==9){
                                            commaIndex9 = i;
                                        }
                                        if(count==10){
                                            commaIndex10 = i;
                                        }
                                        if(count==11){
                                            commaIndex11 = i;
                                        }
                                        if(count==12){
                                            commaIndex12 = i;
                                        }
                                    }
                                }
                                // Before slicing, the runs between commas 3–4, 6–7, 7–8, 8–9 and
                                // 10–11 must be non-empty. The run between commas 9–10 must not be
                                // exactly two bytes, and at least two bytes must follow comma 11.
                                // The runs between commas 4–5 and 5–6 are checked by length below
                                // instead.
                                if(commaIndex11!=0
                                        && commaIndex4-commaIndex3>1
                                        && commaIndex7-commaIndex6>1
                                        && commaIndex8-commaIndex7>1
                                        && commaIndex9-commaIndex8>1
                                        && commaIndex10-commaIndex9!=3
                                        && commaIndex11-commaIndex10>1
                                        && tmp1.length-commaIndex11>=2){
                                    byte[] ret1_2 = new byte[commaIndex4-commaIndex3-1];
                                    System.arraycopy(tmp1,commaIndex3+1,ret1_2,0,commaIndex4-commaIndex3-1);
                                    // Single-byte fields add their first byte as a signed decimal,
                                    // so a byte of 200 appears as -56.
                                    onlineData += ret1_2[0]+",";

                                    // The run between commas 4–5 is decoded only when it is
                                    // exactly three bytes: two values as two-digit decimals, then
                                    // seven bits from toBits, lowest bit first, with the top bit
                                    // dropped. Bytes 7, 30, 0x05 give "0730" + "1010000". Any
                                    // other length adds only the comma. setDeviceAlarm writes a
                                    // three-byte group of the same shape.
                                    byte[] ret1 = new byte[commaIndex5-commaIndex4-1];
                                    if(ret1.length==3){
                                        System.arraycopy(tmp1,commaIndex4+1,ret1,0,commaIndex5-commaIndex4-1);
                                        if(ret1.length==1){

                                            byte[] ret = {ret1[0],0,0};
                                            ret1 = ret;
                                        }
                                        onlineData+=String.format("%02d",ret1[0]);
                                        onlineData+=String.format("%02d",ret1[1]);

                                        if(toBits(ret1[2]).length==8){
                                            if(toBits(ret1[2])[7]==1) onlineData+="1";
                                            else onlineData+="0";
                                            if(toBits(ret1[2])[6]==1) onlineData+="1";
                                            else onlineData+="0";
                                            if(toBits(ret1[2])[5]==1) onlineData+="1";
                                            else onlineData+="0";
                                            if(toBits(ret1[2])[4]==1) onlineData+="1";
                                            else onlineData+="0";
                                            if(toBits(ret1[2])[3]==1) onlineData+="1";
                                            else onlineData+="0";
                                            if(toBits(ret1[2])[2]==1) onlineData+="1";
                                            else onlineData+="0";
                                            if(toBits(ret1[2])[1]==1) onlineData+="1";
                                            else onlineData+="0";
                                        }

                                    }
                                    onlineData+=",";

                                    // Same three-byte layout as the previous field, for the bytes
                                    // between commas 5 and 6.
                                    byte[] ret2 = new byte[commaIndex6-commaIndex5-1];
                                    if(ret2.length==3){
                                        System.arraycopy(tmp1,commaIndex5+1,ret2,0,commaIndex6-commaIndex5-1);
                                        if(ret2.length==1){

                                            byte[] ret = {ret2[0],0,0};
                                            ret2 = ret;
                                        }
                                        onlineData+=String.format("%02d",ret2[0]);
                                        onlineData+=String.format("%02d",ret2[1]);

                                        if(toBits(ret2[2]).length==8){
                                            if(toBits(ret2[2])[7]==1) onlineData+="1";
                                            else onlineData+="0";
                                            if(toBits(ret2[2])[6]==1) onlineData+="1";
                                            else onlineData+="0";
                                            if(toBits(ret2[2])[5]==1) onlineData+="1";
                                            else onlineData+="0";
                                            if(toBits(ret2[2])[4]==1) onlineData+="1";
                                            else onlineData+="0";
                                            if(toBits(ret2[2])[3]==1) onlineData+="1";
                                            else onlineData+="0";
                                            if(toBits(ret2[2])[2]==1) onlineData+="1";
                                            else onlineData+="0";
                                            if(toBits(ret2[2])[1]==1) onlineData+="1";
                                            else onlineData+="0";
                                        }

                                    }
                                    onlineData+=",";

                                    // The runs between commas 6–7, 7–8 and 8–9 each give their
                                    // first byte; the check above guarantees each one has at least
                                    // one byte.
                                    byte[] ret3 = new byte[commaIndex7-commaIndex6-1];
                                    System.arraycopy(tmp1,commaIndex6+1,ret3,0,commaIndex7-commaIndex6-1);
                                    onlineData+=ret3[0]+",";

                                    byte[] ret4 = new byte[commaIndex8-commaIndex7-1];
                                    System.arraycopy(tmp1,commaIndex7+1,ret4,0,commaIndex8-commaIndex7-1);
                                    onlineData+=ret4[0]+",";

                                    byte[] ret5 = new byte[commaIndex9-commaIndex8-1];
                                    System.arraycopy(tmp1,commaIndex8+1,ret5,0,commaIndex9-commaIndex8-1);
                                    onlineData+=ret5[0]+",";

                                    // A run of fewer than two bytes between commas 9 and 10 is
                                    // padded with 7 and 18, so an empty run prints "0", "07", "18"
                                    // = "00718". Three or more bytes use the first three.
                                    byte[] ret6 = new byte[commaIndex10-commaIndex9-1];
                                    System.arraycopy(tmp1,commaIndex9+1,ret6,0,commaIndex10-commaIndex9-1);
                                    if(ret6.length==0) ret6 = new byte[]{0,7,18};
                                    if(ret6.length==1) ret6 = new byte[]{ret6[0],7,18};

                                    onlineData+=ret6[0];
                                    onlineData+=String.format("%02d",ret6[1]);
                                    onlineData+=String.format("%02d",ret6[2]);
                                    onlineData+=",";

                                    byte[] ret7 = new byte[commaIndex11-commaIndex10-1];
                                    System.arraycopy(tmp1,commaIndex10+1,ret7,0,commaIndex11-commaIndex10-1);
                                    onlineData+=ret7[0]+",";

                                    // ret8 takes the bytes after comma 11 but leaves out the
                                    // buffer's last byte, and only its first byte is used. With
                                    // exactly two bytes after the comma, say 9 and x, it gives 9.
                                    // When the copy length is 0, the default array reports 0.
                                    byte[] ret8 = new byte[1];
                                    if(tmp1.length-commaIndex11-2>0)ret8 = new byte[tmp1.length-commaIndex11-2];
                                    System.arraycopy(tmp1,commaIndex11+1,ret8,0,tmp1.length-commaIndex11-2);
                                    onlineData+=ret8[0]+",";

                                    byte[] ret9 = new byte[1];
                                    if(commaIndex12!=0){//没有第12个逗号时最后一项为0
                                        if(tmp1.length-commaIndex12-1>0)ret9 = new byte[tmp1.length-commaIndex12-1];
                                        // Bytes from after comma 12 to the end; if none follow,
                                        // the default array keeps 0.
                                        System.arraycopy(tmp1,commaIndex12+1,ret9,0,tmp1.length-commaIndex12-1);
                                    }
                                    onlineData+=ret9[0]+",";

                                    // A full parse clears the buffer and reports twelve
                                    // comma-terminated fields in one string.
                                    pendingResponse = "";
                                    if(returnListener!=null) returnListener.Return(onlineData);
                                }
                                else if(commaIndex11!=0) pendingResponse = "";//数据行已完整却解析不了，丢弃，不再拼到之后的回复前




                            }
                            else if(returnListener!=null) returnListener.Return("success");
                        }
                    }
                    // A failed connect only clears connected. Retrying is left to TCP_reconnect,
                    // and FailListener is not called from here.
                    if(msg.what ==3)
                    {
                        connected = false;
                }
        }
    };


    /**
     * 序列化
     */
    private byte[] serialize(Object obj) {
        // Returns the ObjectOutputStream bytes for obj, or null if writing throws. The bytes are
        // taken after flush, so nothing buffered is left out.
        ObjectOutputStream objOut;
        byte[] bytes = null;
        ByteArrayOutputStream byteOut;
        byteOut = new ByteArrayOutputStream();
        try {
            objOut = new ObjectOutputStream(byteOut);
            objOut.writeObject(obj);
            objOut.flush();
            bytes = byteOut.toByteArray();
            objOut.close();
            byteOut.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return bytes;
    }


    /**
     * 把一个字节拆成8位，高位在前
     */
    private static byte[] toBits(byte value){
        // Fills the array from the end, taking the lowest bit each time, so 0x05 becomes
        // 0,0,0,0,0,1,0,1. The sign-extending shift does not matter because only the low bit is
        // read.
        int count = 8;
        byte[] ret = new byte[count];
        for(int i=count-1;i>=0;i--){
            ret[i] = (byte)(value & 0x1);
            value >>= 1;
        }
        return ret;
    }





    /**
     * ############################ AirKiss配网相关函数。 ############################
     */
    public void configureWIFI(String SSID, String Password){
        // When connected, an AT+P4 frame with the integer 53 as its code byte is first sent
        // through a new Channel. The AirKiss run starts either way, and the listeners attached
        // after execute() both cancel the task when called.
        if(connected){
            try {
                ByteArrayOutputStream theByteArrayOutputStream = new ByteArrayOutputStream();
                String Head = "AT+P4,";
                theByteArrayOutputStream.write(Head.getBytes());
                int key = 53;
                theByteArrayOutputStream.write(key);
                String separator = ",";
                theByteArrayOutputStream.write(separator.getBytes());
                new Channel().send(theByteArrayOutputStream);
            }catch (IOException e) {
                e.printStackTrace();
            }
        }


        airKissTask = new AirKissTask(WIFIclock_9856C.this, new AirKissEncoder(SSID, Password));

        airKissTask.execute();

        airKissTask.setAirKissSuccessListener(new AirKissTask.AirKissSuccessListener() {

            @Override
            public void AirKissSuccess() {
                // The configure-success callback fires 10 s later, through a Handler bound to the
                // Looper of the thread running this callback.
                airKissTask.cancel(true);

                Handler timeHandler = new Handler();
                timeHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(configSuccessListener!=null)configSuccessListener.Success();
                    }
                }, 10 * 1000);
            }
        });

        airKissTask.setAirKissFailListener(new AirKissTask.AirKissFailListener() {
            @Override
            public void AirKissFail() {
                airKissTask.cancel(true);
                airKissSucceeded = false;
                // After a failure, this thread listens on UDP port 65535. It sets airKissSucceeded
                // when the fifth quote-separated part has "1" as its second character, and it
                // stops listening once the flag is true.
                new Thread() {
                    @Override
                    public void run() {
                        Log.i("==>> ", "==>> 开始广播");
                        byte[] receMsg = new byte[1024];
                        DatagramSocket ds;
                        try {
                            ds = new DatagramSocket(65535);
                            DatagramPacket dp = new DatagramPacket(receMsg, receMsg.length);
                            while (!airKissSucceeded) {
                                try {
                                    ds.receive(dp);
                                    String msgRece = new String(dp.getData());
                                    String[] result = msgRece.split("\"");
                                    if (result.length < 5 || result[4].length() < 2) continue;
                                    if(result[4].substring(1,2).equals("1"))airKissSucceeded =true;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (SocketException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();

                // 20 s after the failure, the flag decides which configure callback fires, and
                // then it is reset for the next run.
                Handler timeHandler = new Handler();
                timeHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (airKissSucceeded) {
                            if(configSuccessListener!=null)configSuccessListener.Success();
                        }
                        else if(configFailListener!=null){
                            //失败，检查网络，密码
                            configFailListener.Fail();
                        }
                        airKissSucceeded = false;
                    }
                }, 20 * 1000);
            }
        });
    }

    public interface SuccessConfigure{
        void Success();
    }

    public interface FailConfigure{
        void Fail();
    }




    /**
     * Channel keeps no state of its own. Every method writes through the enclosing object's
     * current outputStream, so any instance, including the short-lived one in configureWIFI,
     * targets whichever connection is open. Each write runs on its own thread, so two calls made
     * back to back are not guaranteed to reach the socket in call order.
     */
    public class Channel{
        /**
         * 获取天气地区信息
         */
        public void getAreaInfo(){
            // Runs on the AsyncTask thread pool; the result reaches returnListener, the same
            // callback that receives device replies.
            new AreaDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"http://clock.example/weather.php?way=download"});
        }

        /**
         * Does nothing while no stream is open. Clearing heartbeatDue first makes the heartbeat
         * loop skip its next beat. The caller's buffer is read later on the new thread, so it
         * should not be changed after the call.
         */
        public void send(ByteArrayOutputStream theByteArrayOutputStream){
            new Thread(){
                @Override
                public void run() {
                    if (outputStream != null) {
                        heartbeatDue = false;
                        try {
                            outputStream.write(theByteArrayOutputStream.toByteArray());
                            outputStream.flush();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }

        /**
         * 获取时钟详细信息。
         */
        public void getDeviceData(){
            // Unlike setMuteAlarm and setLazyAlarm, this checks connected first; all three also
            // depend on send's outputStream check.
            if(connected){
                try {

                    ByteArrayOutputStream theByteArrayOutputStream = new ByteArrayOutputStream();
                    String Head = "AT+P4,";
                    theByteArrayOutputStream.write(Head.getBytes());
                    int key = 52;
                    theByteArrayOutputStream.write(key);
                    String separator = ",";
                    theByteArrayOutputStream.write(separator.getBytes());
                    send(theByteArrayOutputStream);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * 禁用闹铃
         */
        public void setMuteAlarm(){
            try {
                ByteArrayOutputStream theByteArrayOutputStream = new ByteArrayOutputStream();
                String Head = "AT+P4,";
                theByteArrayOutputStream.write(Head.getBytes());
                int key = 48;
                theByteArrayOutputStream.write(key);
                String separator = ",";
                theByteArrayOutputStream.write(separator.getBytes());
                send(theByteArrayOutputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * 贪睡
         */
        public void setLazyAlarm(){
            try {
                ByteArrayOutputStream theByteArrayOutputStream = new ByteArrayOutputStream();
                String Head = "AT+P4,";
                theByteArrayOutputStream.write(Head.getBytes());
                int key = 49;
                theByteArrayOutputStream.write(key);
                String separator = ",";
                theByteArrayOutputStream.write(separator.getBytes());
                send(theByteArrayOutputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * 修改天气地区
         * @param District_ID 地区ID号。
         * @param Relation_Id 关联ID号码。
         */
        public void setDeviceArea(String District_ID,String Relation_Id){

            // Writes the text frame directly rather than through send, clearing heartbeatDue the
            // same way; ("101", "7") gives "AT+P1,101,7,".
            new Thread(){
                @Override
                public void run() {
                    if (outputStream != null) {
                        heartbeatDue = false;
                        try {
                            ByteArrayOutputStream theByteArrayOutputStream = new ByteArrayOutputStream();
                            String Head = "AT+P1," + District_ID + "," + Relation_Id + ",";
                            theByteArrayOutputStream.write(Head.getBytes());
                            outputStream.write(theByteArrayOutputStream.toByteArray());
                            outputStream.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }

        /**
         * 修改闹钟
         * @param Alarm_ID 闹钟序号。
         * @param HOUR 小时。
         * @param MINUTE 分钟。
         * @param Week 二进制字符串，按位表示星期。
         * @param ModeChangeH 二进制字符串。
         */
        public void setDeviceAlarm(String Alarm_ID,String HOUR,String MINUTE, String Week,String Mode, String ModeChange, String ModeChangeH, String ModeChangeM){


            // Frame: "AT+P2," then the id byte, ",", hour, minute and week-bit bytes, ",", Mode,
            // ModeChange and ModeChangeH-bit bytes, ",", the ModeChangeM byte, ",", and then
            // "AT+P2," again. Week and ModeChangeH are parsed as binary, so "1000001" gives 65.
            // Every value keeps only its low 8 bits when cast to a byte.
            new Thread(){
                @Override
                public void run() {
                    if (outputStream != null) {
                        heartbeatDue = false;
                        try {
                            ByteArrayOutputStream theByteArrayOutputStream = new ByteArrayOutputStream();
                            String Head = "AT+P2,";
                            theByteArrayOutputStream.write(Head.getBytes());
                            // Integer.valueOf throws NumberFormatException on non-numeric input,
                            // and only IOException is caught. Such input therefore ends this
                            // thread before anything is written.
                            int key = Integer.valueOf(Alarm_ID);
                            theByteArrayOutputStream.write(new byte[]{(byte)key});
                            theByteArrayOutputStream.write(",".getBytes());

                            key = Integer.valueOf(HOUR);
                            int key2 = Integer.valueOf(MINUTE);
                            int key3 = Integer.valueOf(Week,2);
                            theByteArrayOutputStream.write(new byte[]{(byte)key,(byte)key2,(byte)key3});
                            theByteArrayOutputStream.write(",".getBytes());
                            int tmp1 = Integer.valueOf(Mode);
                            int tmp2 = Integer.valueOf(ModeChange);
                            int tmp3 = Integer.valueOf(ModeChangeH,2);
                            theByteArrayOutputStream.write(new byte[]{(byte)tmp1,(byte)tmp2,(byte)tmp3});
                            theByteArrayOutputStream.write(",".getBytes());
                            int tmp4 = Integer.valueOf(ModeChangeM);
                            theByteArrayOutputStream.write(new byte[]{(byte)tmp4});
                            theByteArrayOutputStream.write(",".getBytes());

                            theByteArrayOutputStream.write(Head.getBytes());
                            outputStream.write(theByteArrayOutputStream.toByteArray());
                            outputStream.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }

        /**
         * 修改时钟的全局变量
         */
        public void setDeviceParam(String TIME_HH,String TIME_MM,String TIME_SS, String THE_YEAR, String THE_MONTH, String THE_DAY,String TEMPERATURE, String Hour24){

            // Frame: "AT+P3," then hour, minute and second bytes each followed by a comma, then
            // year, month and day as one three-byte group, then temperature and Hour24, each group
            // ending in a comma. Each value is cast to a byte, so only the low 8 bits survive: 24
            // is sent as 24, while 300 becomes 44.
            new Thread(){
                @Override
                public void run() {
                    if (outputStream != null) {
                        heartbeatDue = false;
                        try {
                            ByteArrayOutputStream theByteArrayOutputStream = new ByteArrayOutputStream();
                            String Head = "AT+P3,";
                            theByteArrayOutputStream.write(Head.getBytes());
                            int key = Integer.valueOf(TIME_HH);
                            theByteArrayOutputStream.write(new byte[]{(byte) key});
                            theByteArrayOutputStream.write(",".getBytes());
                            key = Integer.valueOf(TIME_MM);
                            theByteArrayOutputStream.write(new byte[]{(byte) key});
                            theByteArrayOutputStream.write(",".getBytes());
                            key = Integer.valueOf(TIME_SS);
                            theByteArrayOutputStream.write(new byte[]{(byte) key});
                            theByteArrayOutputStream.write(",".getBytes());
                            int key2 = Integer.valueOf(THE_YEAR);
                            int key3 = Integer.valueOf(THE_MONTH);
                            key = Integer.valueOf(THE_DAY);
                            theByteArrayOutputStream.write(new byte[]{(byte) key2, (byte) key3, (byte) key});
                            theByteArrayOutputStream.write(",".getBytes());
                            key = Integer.valueOf(TEMPERATURE);
                            theByteArrayOutputStream.write(new byte[]{(byte) key});
                            theByteArrayOutputStream.write(",".getBytes());
                            key = Integer.valueOf(Hour24);
                            theByteArrayOutputStream.write(new byte[]{(byte) key});
                            theByteArrayOutputStream.write(",".getBytes());
                            outputStream.write(theByteArrayOutputStream.toByteArray());
                            outputStream.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }


    /**
     * 更新天气信息
     */
    private class AreaDownloadTask extends AsyncTask<String, Void, String> {

        /**
         * Returns "" when the request throws, and onPostExecute then reports nothing.
         */
        protected String doInBackground(String... urls) {
            String ret = "";
            try {
                ret = HttpService.request(urls[0],new String[]{"achieve:data"});
            } catch (IOException e) {
                e.printStackTrace();
            }
            return ret;
        }
        protected void onPostExecute(String results) {
            super.onPostExecute(results);
            if (results != "" ) {
                // Runs on the main thread after the download. The text is split on a fixed
                // delimiter of "||", a run of asterisks and "||", and the middle part is reported
                // only when there are exactly three parts.
                String[] segment = results.split("\\|\\|\\*\\*\\*\\*\\*\\*\\*\\*\\*\\*\\|\\|");
                if(segment.length==3) {
                    if (returnListener != null) returnListener.Return(segment[1]);
                }
            }
        }
    }



    /**
     * Called from socketHandler once the TCP link is up, with the device IP, its rebuilt MAC and a
     * Channel for sending commands.
     */
    public interface SuccessListener{
        void Success(String IPNumber,String DNumber,Channel theChannel);
    }

    public interface FailListener{
        void Fail();
    }

    /**
     * Receives parsed AT+P4 replies, the literal "success" for any other line, and the middle
     * segment of area data, so implementations tell these apart by their content.
     */
    public interface ReturnListener{
        void Return(String returnString);
    }


}
