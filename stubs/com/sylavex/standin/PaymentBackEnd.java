// Stand-in for the Sylavex payment server ("NepWEB"), which can't be had: a small HTTPS server on
// 127.0.0.1 that answers the mPOS library's SOAP calls. Each call carries one XPDE request (XML, in
// Base64, in the xmlRequest attribute of XmlRequest) and gets one XPDE response back (in the
// xmlResponse attribute of XmlResponse). It does the payment server's work for real: accounts and
// login tokens, the AID, key and currency tables, the card checks (Luhn, expiry, currency, ceiling),
// the authorization, and the receipt copies that the completion asks for, in the asked width.
// Run: java -cp target/classes com.sylavex.standin.PaymentBackEnd [port] [user:password:merchant ...]
// It prints the trust store that holds its certificate (give it to the client JVM with
// -Djavax.net.ssl.trustStore=... -Djavax.net.ssl.trustStorePassword=...).
package com.sylavex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PaymentBackEnd {

    public static final String PATH = "/nepweb/XmlService";
    public static final String STORE_PASSWORD = "standin";
    /** Amounts above this, in minor units, are refused at authorization. */
    public static final long CEILING = 150000;
    /** From this amount, in minor units, the customer signs a handwritten copy. */
    public static final long SIGNATURE_FLOOR = 10000;

    static final String AID = "A0000000421010";
    static final String AID_NAME = "CB";
    static final int CUSTOMER = 2;
    static final int CUSTOMER_HANDWRITTEN = 5;

    private static File store;

    private final HttpsServer server;
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    /** A logged-in terminal and its transaction in progress. */
    static final class Session {
        String user;
        String merchant;
        String terminal;
        int sequence;
        String type;
        long amount;
        int fraction;
        String currency;
        String pan;
        String label;
        String aid;
        List<String[]> lastReceipts = new ArrayList<>();
    }

    /** Port 0 takes a free one. */
    public PaymentBackEnd(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(trustStore())) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PATH, this::handle);
    }

    /**
     * The PKCS12 store with this server's key and self-signed certificate for 127.0.0.1 and
     * localhost, made once by the JDK's keytool in the temporary folder. Clients trust it as their
     * trust store.
     */
    public static synchronized String trustStore() throws Exception {
        if (store == null) {
            File file = File.createTempFile("payment-back-end", ".p12");
            file.delete();
            file.deleteOnExit();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
                    "-alias", "server", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                    "-validity", "3650", "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD).redirectErrorStream(true).start();
            process.getInputStream().readAllBytes();
            if (process.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            store = file;
        }
        return store.getPath();
    }

    public void addAccount(String user, String password, String merchant) {
        accounts.put(user, new String[]{password, merchant});
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        PaymentBackEnd backEnd = new PaymentBackEnd(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        if (args.length < 2) {
            backEnd.addAccount("demo", "demo", "MAGASIN DEMO");
        }
        for (int i = 1; i < args.length; i++) {
            String[] account = args[i].split(":", 3);
            backEnd.addAccount(account[0], account[1], account.length > 2 ? account[2] : account[0]);
        }
        backEnd.start();
        System.out.println("Payment back end on https://127.0.0.1:" + backEnd.getPort() + PATH);
        System.out.println("Trust store: " + trustStore() + " (password " + STORE_PASSWORD + ")");
    }

    private void handle(HttpExchange exchange) {
        try {
            byte[] answer;
            int status = 200;
            try {
                Document envelope = parse(exchange.getRequestBody().readAllBytes());
                Element call = first(envelope.getDocumentElement(), "XmlRequest");
                if (call == null) {
                    throw new IllegalArgumentException("no XmlRequest in the SOAP body");
                }
                byte[] xpde = Base64.getDecoder().decode(call.getAttribute("xmlRequest"));
                String response = respond(parse(xpde).getDocumentElement());
                answer = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                        + "<soap:Body><XmlResponse xmlns=\"" + call.getNamespaceURI() + "\" xmlResponse=\""
                        + Base64.getEncoder().encodeToString(response.getBytes(StandardCharsets.UTF_8))
                        + "\"/></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                status = 500;
                answer = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                        + "<soap:Body><soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e))
                        + "</faultstring></soap:Fault></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } catch (Exception e) {
            exchange.close();
        }
    }

    /** The XPDE response to one XPDE request. */
    String respond(Element request) {
        Element header = first(request, "messageHeader");
        String type = header.getAttribute("messageType");
        String subType = header.getAttribute("subMessageType");
        Element data = first(first(request, "requestBody"), "transactionDataList");
        Element user = data == null ? null : first(data, "user");
        Reply reply = new Reply(type, header.getAttribute("serviceSequenceNumber"));
        if ("Login".equals(type)) {
            login(data, user, reply);
            return reply.toString();
        }
        Session session = user == null ? null : sessions.get(user.getAttribute("token"));
        if (session == null) {
            return reply.refuse(62).toString(); // SESSION_TIMEOUT
        }
        reply.merchant = session.merchant;
        reply.token = user.getAttribute("token");
        List<Tlv> tags = Tlv.parse(data.getAttribute("appTags"));
        if ("ReprintLastTrs".equals(type)) {
            if (session.lastReceipts.isEmpty()) {
                return reply.refuse(27).toString(); // TrsToReverseNotFound
            }
            for (String[] receipt : session.lastReceipts) {
                reply.receipt(Integer.parseInt(receipt[0]), receipt[1]);
            }
            return reply.status("Success").toString();
        }
        if ("Report".equals(type)) {
            return reply.status("Success").toString();
        }
        switch (subType) {
            case "OpenTransaction":
            case "OpenTransactionAndTRM":
                return open(session, type, data, tags, reply).toString();
            case "TerminalRiskManagement":
                return reply.status("Intermediate").toString();
            case "Authorization":
                if (session.amount > CEILING) {
                    reply.tag(0xDFE18103, new byte[]{0});
                    return reply.refuse(25).toString(); // AMOUNT_TOO_HIGH
                }
                reply.tag(0xDFE18103, new byte[]{1});
                return reply.status("Intermediate").toString();
            case "Completion":
                return complete(session, data, tags, reply).toString();
            default:
                return reply.refuse(7).toString(); // SYS_BAD_REQUEST
        }
    }

    private void login(Element data, Element user, Reply reply) {
        String[] account = user == null ? null : accounts.get(user.getAttribute("uid"));
        if (account == null) {
            reply.refuse(64); // UNKNOWN_ACCOUNT
            return;
        }
        if (!account[0].equals(user.getAttribute("passwd"))) {
            reply.refuse(60); // INCORRECT_PASSWORD
            return;
        }
        Session session = new Session();
        session.user = user.getAttribute("uid");
        session.merchant = account[1];
        // The terminal's identifier, in the nested 0xFFE358 list of the application tags.
        Tlv versions = Tlv.find(Tlv.parse(data.getAttribute("appTags")), 0xFFE358);
        Tlv terminal = versions == null ? null : Tlv.find(Tlv.parse(versions.value), 0xDFE360);
        session.terminal = terminal == null ? "" : new String(terminal.value, StandardCharsets.ISO_8859_1);
        String token = UUID.randomUUID().toString();
        sessions.put(token, session);
        reply.merchant = account[1];
        reply.token = token;
        reply.tag(0xFFE358, Tlv.encode(0xFFE353, Tlv.encode(0xDFE27A, new byte[]{(byte) session.sequence})));
        reply.table("EMV_ICC_AID_PosMate", Tlv.hex(Tlv.encode(0xDFE375, Tlv.fromHex(AID)),
                Tlv.encode(0xDFE376, AID_NAME.getBytes(StandardCharsets.ISO_8859_1)), Tlv.encode(0xDFE27A, new byte[]{1})));
        reply.table("EMV_ICC_Key_PosMate", Tlv.hex(Tlv.encode(0xDFE375, Tlv.fromHex("A000000042")),
                Tlv.encode(0xDFE376, "CB-KEY".getBytes(StandardCharsets.ISO_8859_1)), Tlv.encode(0xDFE27A, new byte[]{2})));
        reply.table("Currency", Tlv.hex(Tlv.encode(0xDFE34B, "EUR".getBytes(StandardCharsets.ISO_8859_1)),
                Tlv.encode(0xDFE24A, new byte[]{0x03, (byte) 0xD2}), Tlv.encode(0xDFE229, new byte[]{2})));
        reply.status("Success");
    }

    private Reply open(Session session, String type, Element data, List<Tlv> tags, Reply reply) {
        Element amount = first(data, "transactionAmount");
        Tlv card = Tlv.find(tags, 0xDFE375);
        Element adf = first(data, "adf");
        session.type = type;
        session.amount = Long.parseLong(amount.getAttribute("amount"));
        session.fraction = Integer.parseInt(amount.getAttribute("currencyFraction"));
        session.currency = amount.getAttribute("currencyAlpha");
        session.label = adf == null ? "" : adf.getAttribute("label");
        session.aid = adf == null ? "" : adf.getAttribute("aid");
        Tlv counter = Tlv.find(tags, 0xDFE28104);
        if (counter != null) {
            session.sequence = Integer.parseInt(Tlv.hex(counter.value)) + 1;
        }
        if (!"EUR".equals(session.currency)) {
            return reply.refuse(12); // CurrencyNotManaged
        }
        if (!AID.equals(session.aid)) {
            return reply.refuse(14); // TransactionNotAllowed
        }
        String track2 = card == null ? "" : new String(card.value, StandardCharsets.ISO_8859_1);
        int separator = track2.indexOf('D');
        session.pan = separator < 0 ? track2 : track2.substring(0, separator);
        if (session.pan.length() < 12 || session.pan.length() > 19) {
            return reply.refuse(15); // PanLengthIncorrect
        }
        if (!luhn(session.pan)) {
            return reply.refuse(16); // LuhnKeyIncorrect
        }
        String expiry = separator < 0 || track2.length() < separator + 5 ? "0000" : track2.substring(separator + 1, separator + 5);
        if (YearMonth.of(2000 + Integer.parseInt(expiry.substring(0, 2)), Math.max(1, Integer.parseInt(expiry.substring(2)))).isBefore(YearMonth.now())) {
            return reply.refuse(17); // EndOfValidityError
        }
        reply.tag(0xDFE18105, new byte[]{1});
        return reply.status("Intermediate");
    }

    private Reply complete(Session session, Element data, List<Tlv> tags, Reply reply) {
        Tlv print = Tlv.find(tags, 0xFFE36D);
        List<Tlv> settings = print == null ? new ArrayList<>() : Tlv.parse(print.value);
        Tlv widthTag = Tlv.find(settings, 0xDFE270);
        Tlv copiesTag = Tlv.find(settings, 0xDFE271);
        // Numbers come as decimal digits packed two a byte.
        int width = widthTag == null ? 24 : Integer.parseInt(Tlv.hex(widthTag.value));
        long copies = copiesTag == null ? 1L << (CUSTOMER - 1) : Long.parseLong(Tlv.hex(copiesTag.value));
        Element ids = first(first(data, "transactionIdentifierData"), "merchantTransactionIdentifier");
        String transaction = ids == null ? "" : ids.getAttribute("transactionIdentifier");
        session.lastReceipts.clear();
        for (int copy : new int[]{CUSTOMER, CUSTOMER_HANDWRITTEN}) {
            boolean asked = (copies & (1L << (copy - 1))) != 0;
            if (asked && (copy == CUSTOMER || session.amount >= SIGNATURE_FLOOR)) {
                String text = receipt(session, transaction, copy, width);
                session.lastReceipts.add(new String[]{Integer.toString(copy), text});
                reply.receipt(copy, text);
            }
        }
        return reply.status("Success");
    }

    private static String receipt(Session session, String transaction, int copy, int width) {
        String kind = "Refund".equals(session.type) ? "CREDIT" : "Reversal".equals(session.type) ? "ANNULATION" : "DEBIT";
        String units = Long.toString(session.amount);
        while (units.length() <= session.fraction) {
            units = "0" + units;
        }
        String amount = units.substring(0, units.length() - session.fraction)
                + (session.fraction > 0 ? "," + units.substring(units.length() - session.fraction) : "") + " " + session.currency;
        StringBuilder text = new StringBuilder();
        line(text, session.merchant, "", width);
        line(text, "TERMINAL", session.terminal, width);
        line(text, session.label, session.aid, width);
        line(text, "", "************" + session.pan.substring(session.pan.length() - 4), width);
        line(text, kind, "", width);
        line(text, "MONTANT", amount, width);
        line(text, "TRANSACTION", transaction, width);
        line(text, copy == CUSTOMER ? "TICKET CLIENT" : "SIGNATURE CLIENT", "", width);
        return text.toString();
    }

    /** One line of the given width: left text, spaces, right text; cut when too long. */
    private static void line(StringBuilder text, String left, String right, int width) {
        StringBuilder line = new StringBuilder(left);
        while (line.length() + right.length() < width) {
            line.append(' ');
        }
        line.append(right);
        text.append(line.length() > width ? line.substring(0, width) : line).append('\n');
    }

    static boolean luhn(String pan) {
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int digit = pan.charAt(pan.length() - 1 - i) - '0';
            if (digit < 0 || digit > 9) {
                return false;
            }
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml));
    }

    /** The first child element with that local name, anywhere below; null for a null parent. */
    private static Element first(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        NodeList nodes = parent.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** An XPDE response being written. */
    static final class Reply {
        final String type;
        final String sequence;
        String merchant;
        String token;
        String status = "Success";
        List<Integer> results = new ArrayList<>();
        ByteArrayOutputStream appTags = new ByteArrayOutputStream();
        StringBuilder tables = new StringBuilder();

        Reply(String type, String sequence) {
            this.type = type;
            this.sequence = sequence;
        }

        Reply status(String status) {
            this.status = status;
            return this;
        }

        Reply refuse(int extendedResult) {
            status = "Refused";
            results.add(extendedResult);
            return this;
        }

        void tag(int tag, byte[] value) {
            appTags.writeBytes(Tlv.encode(tag, value));
        }

        void receipt(int copy, String text) {
            tag(0xFFE36C, concat(Tlv.encode(0xDFE36A, new byte[]{(byte) copy}),
                    Tlv.encode(0xDFE36B, text.getBytes(StandardCharsets.ISO_8859_1))));
        }

        void table(String name, String entry) {
            tables.append("<parameterFileList><headerParameterFile tableName=\"").append(name)
                    .append("\" creationTimestamp=\"20261201000000\" checksum=\"").append(Integer.toHexString(entry.hashCode()))
                    .append("\"/><appTagsList>").append(entry).append("</appTagsList></parameterFileList>");
        }

        @Override
        public String toString() {
            StringBuilder xml = new StringBuilder("<XPDEResponse><messageHeader messageType=\"").append(escape(type))
                    .append("\" protocolVersion=\"1\" serviceSequenceNumber=\"").append(escape(sequence)).append('"');
            if (merchant != null) {
                xml.append(" merchantIdentifier=\"").append(escape(merchant)).append('"');
            }
            xml.append("/><responseBody><globalStatus result=\"").append(status).append("\">");
            for (int result : results) {
                xml.append("<extendedResultList>").append(result).append("</extendedResultList>");
            }
            xml.append("</globalStatus><transactionDataList");
            if (appTags.size() > 0) {
                xml.append(" appTags=\"").append(Tlv.hex(appTags.toByteArray())).append('"');
            }
            xml.append('>');
            if (token != null) {
                xml.append("<user token=\"").append(token).append("\"/>");
            }
            xml.append(tables).append("</transactionDataList></responseBody></XPDEResponse>");
            return xml.toString();
        }
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /** One BER-TLV element: tags of one to four bytes, lengths short or long form. */
    static final class Tlv {
        final int tag;
        final byte[] value;

        Tlv(int tag, byte[] value) {
            this.tag = tag;
            this.value = value;
        }

        static List<Tlv> parse(String hex) {
            return hex == null || hex.isEmpty() ? new ArrayList<>() : parse(fromHex(hex));
        }

        static List<Tlv> parse(byte[] bytes) {
            List<Tlv> list = new ArrayList<>();
            int i = 0;
            while (i < bytes.length) {
                int tag = bytes[i++] & 0xFF;
                if ((tag & 0x1F) == 0x1F) {
                    do {
                        tag = (tag << 8) | (bytes[i++] & 0xFF);
                    } while ((tag & 0x80) != 0);
                }
                int length = bytes[i++] & 0xFF;
                if (length > 0x80) {
                    int count = length & 0x7F;
                    length = 0;
                    while (count-- > 0) {
                        length = (length << 8) | (bytes[i++] & 0xFF);
                    }
                }
                byte[] value = new byte[length];
                System.arraycopy(bytes, i, value, 0, length);
                i += length;
                list.add(new Tlv(tag, value));
            }
            return list;
        }

        static Tlv find(List<Tlv> list, int tag) {
            for (Tlv tlv : list) {
                if (tlv.tag == tag) {
                    return tlv;
                }
            }
            return null;
        }

        static byte[] encode(int tag, byte[] value) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int shift = 24; shift >= 0; shift -= 8) {
                int b = (tag >>> shift) & 0xFF;
                if (b != 0 || out.size() > 0 || shift == 0) {
                    out.write(b);
                }
            }
            if (value.length < 0x80) {
                out.write(value.length);
            } else if (value.length < 0x100) {
                out.write(0x81);
                out.write(value.length);
            } else {
                out.write(0x82);
                out.write(value.length >> 8);
                out.write(value.length);
            }
            out.writeBytes(value);
            return out.toByteArray();
        }

        static String hex(byte[]... parts) {
            StringBuilder hex = new StringBuilder();
            for (byte b : concat(parts)) {
                hex.append(String.format("%02X", b & 0xFF));
            }
            return hex.toString();
        }

        static byte[] fromHex(String hex) {
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return bytes;
        }
    }
}
