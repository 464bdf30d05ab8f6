/*
 * Stand-in for the HVAC interface server, the .NET asmx SOAP service the app talks to
 * (WebserviceThread): POST /HVACInterface/Interface.asmx with a SOAP 1.1 envelope whose Body holds
 * the method element and its parameters; the answer is
 * <{M}Response xmlns="http://tempuri.org/"><{M}Result>JSON text</{M}Result></{M}Response>.
 * An unknown method or a malformed request gets HTTP 500 with a soap:Fault. The state is in
 * memory (Store, loaded from /seed.json) and a simulated meter feed (MeterFeed) runs with it.
 */
package hvacserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class HvacServer {

    public static final String PATH = "/HVACInterface/Interface.asmx";
    static final String NAMESPACE = "http://tempuri.org/";
    static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private final HttpServer http;
    private final ExecutorService workers;
    private final Store store;
    private final MeterFeed feed;
    private final Api api;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private HvacServer(HttpServer http, ExecutorService workers, Store store, MeterFeed feed) {
        this.http = http;
        this.workers = workers;
        this.store = store;
        this.feed = feed;
        this.api = new Api(store, feed);
    }

    /** Loads the seed, starts the meter feed and listens on 127.0.0.1:port (0 = a free port). */
    public static HvacServer start(int port) throws IOException {
        Store store = Store.load();
        MeterFeed feed = new MeterFeed(store);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService workers = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "hvac-server");
            t.setDaemon(true);
            return t;
        });
        HvacServer server = new HvacServer(http, workers, store, feed);
        http.createContext(PATH, server::handle);
        http.setExecutor(workers);
        feed.start();
        http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + getPort() + PATH;
    }

    /** The in-memory state, for tests. */
    public Store store() {
        return store;
    }

    public void stop() {
        http.stop(0);
        feed.stop();
        workers.shutdownNow();
    }

    /** Port from args[0], else the system property hvac.port, else 8090; runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("hvac.port", "8090"));
        HvacServer server = start(port);
        System.out.println(server.endpoint());
        new CountDownLatch(1).await();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", "POST");
                send(ex, 405, "text/plain; charset=utf-8", "POST a SOAP 1.1 request");
                return;
            }
            Request request;
            try (InputStream in = ex.getRequestBody()) {
                request = parse(readAll(in));
            }
            JsonObject answer = api.call(request);
            String m = request.method;
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\"><soap:Body>"
                    + "<" + m + "Response xmlns=\"" + NAMESPACE + "\"><" + m + "Result>"
                    + escape(gson.toJson(answer))
                    + "</" + m + "Result></" + m + "Response>"
                    + "</soap:Body></soap:Envelope>";
            send(ex, 200, "text/xml; charset=utf-8", xml);
        } catch (Fault f) {
            sendFault(ex, f.code, f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendFault(ex, "soap:Server", "Server was unable to process request. " + e);
        } finally {
            ex.close();
        }
    }

    private void sendFault(HttpExchange ex, String code, String text) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\"><soap:Body><soap:Fault>"
                + "<faultcode>" + code + "</faultcode>"
                + "<faultstring>" + escape(text) + "</faultstring>"
                + "<detail/></soap:Fault></soap:Body></soap:Envelope>";
        send(ex, 500, "text/xml; charset=utf-8", xml);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- SOAP request ----

    /** Envelope -> Body -> first element = the method; its child elements = the parameters. */
    static Request parse(byte[] body) throws Fault {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignored) {
                // a parser without that feature still reads a plain envelope
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new ErrorHandler() {
                @Override
                public void warning(SAXParseException e) {
                }

                @Override
                public void error(SAXParseException e) throws SAXException {
                    throw e;
                }

                @Override
                public void fatalError(SAXParseException e) throws SAXException {
                    throw e;
                }
            });
            doc = builder.parse(new InputSource(new ByteArrayInputStream(body)));
        } catch (Exception e) {
            throw new Fault("soap:Client", "Malformed SOAP request: " + e.getMessage());
        }
        Element envelope = doc.getDocumentElement();
        if (envelope == null || !"Envelope".equals(local(envelope))) {
            throw new Fault("soap:Client", "Malformed SOAP request: no Envelope");
        }
        Element soapBody = null;
        for (Element e : children(envelope)) {
            if ("Body".equals(local(e))) {
                soapBody = e;
            }
        }
        List<Element> inBody = soapBody == null ? new ArrayList<Element>() : children(soapBody);
        if (inBody.isEmpty()) {
            throw new Fault("soap:Client", "Malformed SOAP request: no method in Body");
        }
        // The method comes from the first element in the Body, and the SOAPAction header is never
        // read. An ASP.NET asmx service, by default, picks the method from the SOAPAction header
        // instead, and faults when that header names no known method.
        Element method = inBody.get(0);
        Request r = new Request(local(method));
        for (Element p : children(method)) {
            String name = local(p);
            if ("meterids".equals(name)) {
                for (Element item : children(p)) {
                    if (!isNil(item)) {
                        r.meterids.add(item.getTextContent());
                    }
                }
            } else {
                r.params.put(name, isNil(p) ? null : p.getTextContent());
            }
        }
        return r;
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static String local(Node n) {
        String name = n.getLocalName();
        if (name == null) {
            name = n.getNodeName();
            int colon = name.indexOf(':');
            if (colon >= 0) {
                name = name.substring(colon + 1);
            }
        }
        return name.trim();
    }

    /** xsi:nil="true" (any prefix). */
    private static boolean isNil(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            if ("nil".equals(local(a)) && "true".equalsIgnoreCase(a.getNodeValue().trim())) {
                return true;
            }
        }
        return false;
    }

    /** A parsed call: the method name, its parameters by local name, and the meterids list. */
    static class Request {
        final String method;
        final Map<String, String> params = new HashMap<>();
        final List<String> meterids = new ArrayList<>();

        Request(String method) {
            this.method = method;
        }

        String str(String name) {
            return params.get(name);
        }

        boolean bool(String name) throws Fault {
            String v = params.get(name) == null ? "" : params.get(name).trim();
            if ("true".equalsIgnoreCase(v) || "1".equals(v)) {
                return true;
            }
            if ("false".equalsIgnoreCase(v) || "0".equals(v)) {
                return false;
            }
            throw new Fault("soap:Client", "Parameter " + name + " is not a boolean: " + params.get(name));
        }

        float num(String name) throws Fault {
            return (float) dbl(name);
        }

        double dbl(String name) throws Fault {
            try {
                return Double.parseDouble(params.get(name).trim());
            } catch (RuntimeException e) {
                throw new Fault("soap:Client", "Parameter " + name + " is not a number: " + params.get(name));
            }
        }
    }

    /** Answered as HTTP 500 with a soap:Fault. */
    static class Fault extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
