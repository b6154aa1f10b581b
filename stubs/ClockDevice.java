/*
 * 替身：Wi-Fi时钟（本机没有的设备），只在回环地址上运行，供示例和测试使用。
 *
 *   java stubs/ClockDevice.java [ip] [mac]      默认 127.0.0.1 与 AA:BB:CC:DD:EE:01
 *
 * - 每秒向 127.0.0.1:65535 广播 {"<ip>","<mac>",1}；
 * - 在 TCP <ip>:1029 上接收命令，保存命令设置的状态，打印执行的每条命令：
 *     AT+P1,<地区ID>,<关联ID>,                       回复 OK
 *     AT+P2,<闹钟序号>,<时 分 星期>,<模式 模式切换 ModeChangeH>,<ModeChangeM>,AT+P2,   回复 OK
 *     AT+P3,<时>,<分>,<秒>,<年-2000 月 日>,<温度>,<24小时制>,    回复 OK
 *     AT+P4,'0', 禁用闹铃  AT+P4,'1', 贪睡  AT+P4,'5', 准备配网   回复 OK
 *     AT+P4,'4', 回复数据行（每个值一个原始字节，"时 分 星期" 为三个字节）：
 *       AT+P4,WIFIclock,<ON|MUTE|LAZY>,<24小时制>,<闹钟1 时 分 星期>,<闹钟2 时 分 星期>,<时>,<分>,<秒>,<年-2000 月 日>,<温度>,<模式>,<模式切换>,
 *     HEARTBEAR 不回复。
 *   解析方按逗号计数并去掉空格、'/'和'\'，所以默认状态里没有 10、13、32、44、47、92 这些字节。
 * - 在 UDP <ip>:10001 上读取AirKiss数据包的长度，按 ../shared/airkiss.md 解码（回环上包长就是数值本身，
 *   不需要前导域算偏移），打印网络名称和密码，并把随机字节 r 多次发回发送方的 10000 端口。
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ClockDevice {

    static String status = "ON";
    static int hour24 = 1;
    static int[][] alarms = {{7, 30, 31}, {8, 15, 96}};
    static int hour = 9, minute = 41, second = 20, year = 26, month = 12, day = 16, temperature = 21;
    static int mode = 1, modeChange = 2, modeChangeH = 0, modeChangeM = 0;
    static String district = "", relation = "";

    public static void main(String[] args) throws Exception {
        String ip = args.length > 0 ? args[0] : "127.0.0.1";
        String mac = args.length > 1 ? args[1] : "AA:BB:CC:DD:EE:01";
        InetAddress address = InetAddress.getByName(ip);
        ServerSocket server = new ServerSocket(1029, 5, address);
        DatagramSocket airKiss = new DatagramSocket(10001, address);
        new Thread(() -> airKiss(airKiss)).start();
        new Thread(() -> {
            byte[] announcement = ("{\"" + ip + "\",\"" + mac + "\",1}").getBytes(StandardCharsets.UTF_8);
            try (DatagramSocket socket = new DatagramSocket(0, address)) {
                while (true) {
                    socket.send(new DatagramPacket(announcement, announcement.length, InetAddress.getByName("127.0.0.1"), 65535));
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        System.out.println("ClockDevice " + ip + " " + mac + " ready");
        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client)).start();
        }
    }

    static void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            for (int first; (first = in.read()) != -1; ) {
                if (first == 'H') {
                    StringBuilder line = new StringBuilder("H");
                    for (int c; (c = in.read()) != -1 && c != '\n'; ) line.append((char) c);
                    System.out.println(line.toString().trim());
                    continue;
                }
                if (first != 'A') continue;
                byte[] head = new byte[5];
                in.readFully(head);
                switch (head[3]) {
                    case '1':
                        district = field(in);
                        relation = field(in);
                        System.out.println("AT+P1 area " + district + " " + relation);
                        break;
                    case '2': {
                        byte[] b = read(in, 18);
                        alarms[b[0] == 2 ? 1 : 0] = new int[]{b[2], b[3], b[4]};
                        mode = b[6];
                        modeChange = b[7];
                        modeChangeH = b[8];
                        modeChangeM = b[10];
                        status = "ON";
                        System.out.println("AT+P2 alarm " + b[0] + " " + b[2] + ":" + b[3] + " week " + b[4]
                                + " mode " + mode + " " + modeChange + " " + modeChangeH + " " + modeChangeM);
                        break;
                    }
                    case '3': {
                        byte[] b = read(in, 14);
                        hour = b[0];
                        minute = b[2];
                        second = b[4];
                        year = b[6];
                        month = b[7];
                        day = b[8];
                        temperature = b[10];
                        hour24 = b[12];
                        System.out.println("AT+P3 time " + hour + ":" + minute + ":" + second + " date " + year + "-" + month
                                + "-" + day + " temperature " + temperature + " 24h " + hour24);
                        break;
                    }
                    case '4': {
                        int key = read(in, 2)[0];
                        System.out.println("AT+P4 " + (char) key);
                        if (key == '4') {
                            out.write(dataLine());
                            out.flush();
                            continue;
                        }
                        if (key == '0') status = "MUTE";
                        if (key == '1') status = "LAZY";
                        break;
                    }
                    default:
                        continue;
                }
                out.write("OK\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static byte[] read(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    static String field(DataInputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int c; (c = in.readUnsignedByte()) != ','; ) text.append((char) c);
        return text.toString();
    }

    static byte[] dataLine() {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        line.writeBytes(("AT+P4,WIFIclock," + status + ",").getBytes(StandardCharsets.UTF_8));
        int[][] values = {{hour24}, alarms[0], alarms[1], {hour}, {minute}, {second}, {year, month, day}, {temperature}, {mode}, {modeChange}};
        for (int[] value : values) {
            for (int b : value) line.write(b);
            line.write(',');
        }
        line.write('\n');
        return line.toByteArray();
    }

    static void airKiss(DatagramSocket socket) {
        int[] nibbles = new int[8];
        Map<Integer, byte[]> blocks = new HashMap<>();
        int header = -1, crc = 0, index = 0;
        ByteArrayOutputStream block = null;
        byte[] buffer = new byte[0x200];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                int value = packet.getLength();
                int length = nibbles[0] << 4 | nibbles[1];
                if (value < 0x80) {
                    nibbles[value >> 4] = value & 0xF;
                    header = -1;
                } else if (value < 0x100) {
                    if (header >= 0) {
                        crc = header & 0x7F;
                        index = value & 0x7F;
                        block = new ByteArrayOutputStream();
                        header = -1;
                    } else {
                        header = value;
                        block = null;
                    }
                } else if (block != null) {
                    header = -1;
                    block.write(value & 0xFF);
                    if (block.size() == Math.min(4, length - index * 4)) {
                        byte[] bytes = block.toByteArray();
                        ByteArrayOutputStream checked = new ByteArrayOutputStream();
                        checked.write(index);
                        checked.writeBytes(bytes);
                        if ((crc8(checked.toByteArray()) & 0x7F) == crc) blocks.put(index, bytes);
                        block = null;
                    }
                }
                if (length == 0 || blocks.size() < (length + 3) / 4) continue;
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (int i = 0; i < (length + 3) / 4 && blocks.containsKey(i); i++) all.writeBytes(blocks.get(i));
                byte[] data = all.toByteArray();
                int pwdLength = nibbles[4] << 4 | nibbles[5];
                if (data.length != length || pwdLength >= length) continue;
                byte[] ssid = Arrays.copyOfRange(data, pwdLength + 1, length);
                if (crc8(ssid) != (nibbles[2] << 4 | nibbles[3])) continue;
                System.out.println("AirKiss network " + new String(ssid, StandardCharsets.UTF_8)
                        + " password " + new String(data, 0, pwdLength, StandardCharsets.UTF_8));
                blocks.clear();
                for (int i = 0; i < 5; i++) {
                    socket.send(new DatagramPacket(new byte[]{data[pwdLength]}, 1, packet.getAddress(), 10000));
                    Thread.sleep(20);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static int crc8(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
        }
        return crc;
    }
}
