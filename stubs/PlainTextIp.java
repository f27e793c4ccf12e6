// Stand-in for plain-text-ip.com, which this machine can't reach: answers every HTTP GET
// with the caller's IP address as text/plain. The relay reaches it as its HTTP proxy:
//   java stubs/PlainTextIp.java 8080
//   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080 -jar ...
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class PlainTextIp
{
    public static void main(String[] args) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange ->
        {
            byte[] ip = exchange.getRemoteAddress().getAddress().getHostAddress().getBytes("US-ASCII");
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, ip.length);
            exchange.getResponseBody().write(ip);
            exchange.close();
        });
        server.start();
        System.out.println("plain-text-ip stand-in on 127.0.0.1:" + args[0] + "...");
    }
}
