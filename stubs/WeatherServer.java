/*
 * 替身：天气服务器（本机没有的外部服务），只监听 127.0.0.1，供示例和测试使用。
 *
 *   java stubs/WeatherServer.java [port]      默认 8080，在项目根目录下运行
 *
 * 库里的地址 http://clock.example/weather.php 不变，运行时用JVM自带的
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080 把请求指向这里。
 * way=download 且 achieve=data 时回复
 *   download||**********||<地区>||**********||<地区数>
 * 地区取自 stubs/areas.txt（每行：地区ID,关联ID,名称），以 ; 连接；其他请求回复HTTP错误。
 */

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        List<String> areas = Files.readAllLines(Path.of("stubs", "areas.txt"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/weather.php", exchange -> {
            String form = exchange.getRequestURI().getRawQuery() + "&"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = new HashMap<>();
            for (String pair : form.split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (nameValue.length == 2) params.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + params);
            if (!"download".equals(params.get("way")) || !"data".equals(params.get("achieve"))) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            byte[] body = ("download||**********||" + String.join(";", areas) + "||**********||" + areas.size())
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("WeatherServer 127.0.0.1:" + port + " ready");
    }
}
