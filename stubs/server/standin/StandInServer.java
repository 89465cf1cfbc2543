/*
 * Stand-in for the courier web sites and the storage host of CourierStatus, which these machines
 * cannot reach. One server answers for every host in stubs/hosts (plain HTTP on 80, HTTPS on 443,
 * and any other port a courier URL names), builds each answer from the shipment store in
 * stubs/data and hands it to the courier's pages in standin.pages.
 * Start it on its own with: mvn -q test-compile exec:java (see README).
 */
package standin;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    private static Store store;

    private StandInServer() {
    }

    /**
     * Starts the server once per process and returns its store.
     */
    public static synchronized Store start() throws Exception {
        if (store != null) {
            return store;
        }
        Store loaded = Store.load(new File(System.getProperty("standin.data", "stubs/data")));
        Map<String, Pages> pagesByHost = new HashMap<>();
        TreeSet<Integer> ports = new TreeSet<>();
        File pagesDir = new File(StandInServer.class.getResource("pages").toURI());
        for (String name : new TreeSet<>(java.util.Arrays.asList(pagesDir.list()))) {
            if (name.endsWith(".class") && !name.contains("$")) {
                Pages pages = (Pages) Class.forName("standin.pages." + name.replace(".class", "")).getDeclaredConstructor().newInstance();
                pages.store = loaded;
                for (String host : pages.hosts()) {
                    String[] hostAndPort = host.split(":");
                    pagesByHost.put(hostAndPort[0].toLowerCase(), pages);
                    if (hostAndPort.length > 1) {
                        ports.add(Integer.valueOf(hostAndPort[1]));
                    }
                }
            }
        }
        InetAddress address = InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1"));
        Dispatcher dispatcher = new Dispatcher(pagesByHost);
        ports.add(80);
        for (int port : ports) {
            HttpServer http = HttpServer.create(new InetSocketAddress(address, port), 50);
            http.createContext("/", dispatcher);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", dispatcher);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        store = loaded;
        return store;
    }

    /**
     * The keystore that the build makes with keytool, the same file the app's JVM trusts.
     */
    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/standin.jks"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Courier stand-in listening on " + System.getProperty("standin.address", "127.0.0.1") + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }
}
