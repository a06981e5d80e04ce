/*
 * Stand-in for the office's servers, which this machine lacks; started by hand or by the tests.
 * On 127.0.0.1 it serves the web service's serviceUtility.php over HTTPS (port from the first
 * argument, default 8080, key and certificate for 127.0.0.1 in <dir>/standin.p12, password
 * "standin"), answering from <dir>/serviceData.json, and the image FTP server on port 21
 * (Apache FtpServer), one read-only account whose home is <dir>/images. <dir> is the second
 * argument, default "stubs".
 */
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;

public class officeStandIn {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs");
        File dataFile = new File(dir, "serviceData.json");
        JsonObject ftpAccount = readJson(dataFile).getAsJsonObject("ftpAccount");

        char[] keyPassword = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(dir, "standin.p12"))) {
            keys.load(in, keyPassword);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, keyPassword);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer web = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        web.setHttpsConfigurator(new HttpsConfigurator(tls));
        web.createContext("/administrator/components/com_cpamanager/service/serviceUtility.php", exchange -> {
            String answer = answer(readJson(dataFile), query(exchange.getRequestURI().getRawQuery()));
            byte[] body = (answer + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        web.start();

        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName(ftpAccount.get("user").getAsString());
        user.setPassword(ftpAccount.get("pwd").getAsString());
        user.setHomeDirectory(new File(dir, "images").getAbsolutePath());
        // No write permission: the account is read-only.
        user.setAuthorities(Collections.singletonList(new ConcurrentLoginPermission(0, 0)));
        userManager.save(user);

        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        FtpServerFactory ftp = new FtpServerFactory();
        ftp.addListener("default", listener.createListener());
        ftp.setUserManager(userManager);
        ftp.createServer().start();
        System.out.println("web service on https://127.0.0.1:" + port + ", FTP on 127.0.0.1:21");
    }

    // One line of JSON: the stored return whose dmd.tax_social_number is the requested one, or an Error.
    private static String answer(JsonObject data, Map<String, String> query) {
        JsonObject account = data.getAsJsonObject("account");
        if (!account.get("user").getAsString().equals(query.get("user"))
                || !account.get("pwd").getAsString().equals(query.get("pwd"))) {
            return error("Invalid user name or password.");
        }
        for (JsonElement stored : data.getAsJsonArray("returns")) {
            JsonObject dmd = stored.getAsJsonObject().getAsJsonObject("dmd");
            if (dmd.get("tax_social_number").getAsString().equals(query.get("return"))) {
                return stored.toString();
            }
        }
        return error("No return found for " + query.get("return") + ".");
    }

    private static String error(String reason) {
        JsonObject dmd = new JsonObject();
        dmd.addProperty("Error", reason);
        JsonObject answer = new JsonObject();
        answer.add("dmd", dmd);
        return answer.toString();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static JsonObject readJson(File file) throws IOException {
        return JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
    }
}
