/*
 * Builds SOAP request envelopes for five remote key-management operations, posts each one to a
 * single fixed HTTPS endpoint, and turns the XML reply into lists of MsrKey or MsrCommand objects.
 * Every public call follows the same path. It escapes the caller's strings into a hand-written
 * envelope and sends it through CallWebService with the operation's SOAP action. It then passes
 * the reply text to parseKey or parseCommand, which load it with getXMLFromString and walk the DOM
 * by child position. The class holds no mutable state, and each call creates and shuts down its
 * own HTTP client. Every layer catches its own exceptions, so callers see an empty list or null
 * rather than an exception.
 */
package com.jalmetro.eloKeyInjection.webservice;

import android.util.Log;

import com.jalmetro.eloKeyInjection.dataType.MsrCommand;
import com.jalmetro.eloKeyInjection.dataType.MsrKey;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Instances have no instance fields, so one object can serve many calls, or a new one can be made
 * per call.
 */
public class SyviviaWebserviceAPI {

    /**
     * Every operation posts to this one endpoint; the soapaction header, not the URL, names the
     * operation the envelope carries.
     */
    private static final String URL = "https://rsgw.magensa.net/SCRAv2.svc";

    /**
     * Requests the key list. Every caller value is escaped before insertion, so characters such as
     * < or & in a password cannot break the envelope's structure. A network or parse failure
     * normally yields an empty list, because CallWebService returns an empty string and parseKey
     * catches its own errors. Null comes back only if an exception escapes those inner handlers.
     */
    public ArrayList<MsrKey> getKeyListCall(String username, String password, String customerCode,
                                            String billingLabel, String customerTransactionID) {
        String resultData;
        ArrayList<MsrKey> resultList = null;
        try {
            // Inside Authentication and request, elements are kept in ordinal alphabetical order
            // of name, matching the default member order of the DataContract namespace used here;
            // in the other calls this puts KSN before KeyID because uppercase S sorts before
            // lowercase e.
            String soap_request_envelope = "<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "<Body>\n" +
                    "<GetKeyList xmlns=\"http://www.magensa.net/RemoteServices/v2/\">\n" +
                    "<!-- Optional -->\n" +
                    "<request>\n" +
                    "<Authentication xmlns=\"http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core\">\n" +
                    "<CustomerCode>" + escapeXml(customerCode) + "</CustomerCode>\n" +
                    "<Password>" + escapeXml(password) + "</Password>\n" +
                    "<Username>" + escapeXml(username) + "</Username>\n" +
                    "</Authentication>\n" +
                    "<BillingLabel xmlns=\"http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core\">" + escapeXml(billingLabel) + "</BillingLabel>\n" +
                    "<CustomerTransactionID xmlns=\"http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core\">" + escapeXml(customerTransactionID) + "</CustomerTransactionID>\n" +
                    "</request>\n" +
                    "</GetKeyList>\n" +
                    "</Body>\n" +
                    "</Envelope>";
            // The SOAP action URI ends with the same name as the body's operation element, here
            // GetKeyList, so adding an operation means changing both together.
            resultData = CallWebService(URL, "http://www.magensa.net/RemoteServices/v2/ISCRAv2/GetKeyList", soap_request_envelope).toString();
            resultList = parseKey(resultData);
        } catch (Exception e) {
        }
        return resultList;

    }

    /**
     * Works like getKeyListCall but adds ExecutionType, passed through as free text. The reply
     * goes to parseCommand, which also serves the three other command calls, so all four replies
     * are read with the same nesting depth and child order.
     */
    public ArrayList<MsrCommand> getCommandListCall(String username, String password, String customerCode,
                                                    String executionType, String billingLabel, String customerTransactionID) {
        String resultData;
        ArrayList<MsrCommand> resultList = null;

        try {
            String soap_request_envelope = "<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "    <Body>\n" +
                    "        <GetCommandList xmlns=\"http://www.magensa.net/RemoteServices/v2/\">\n" +
                    "            <!-- Optional -->\n" +
                    "            <request>\n" +
                    "                <Authentication xmlns=\"http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core\">\n" +
                    "                    <CustomerCode>" + escapeXml(customerCode) + "</CustomerCode>\n" +
                    "                    <Password>" + escapeXml(password) + "</Password>\n" +
                    "                    <Username>" + escapeXml(username) + "</Username>\n" +
                    "                </Authentication>\n" +
                    "<BillingLabel xmlns=\"http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core\">" + escapeXml(billingLabel) + "</BillingLabel>\n" +
                    "<CustomerTransactionID xmlns=\"http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core\">" + escapeXml(customerTransactionID) + "</CustomerTransactionID>\n" +
                    "                <ExecutionType xmlns=\"http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core\">" + escapeXml(executionType) + "</ExecutionType>\n" +
                    "            </request>\n" +
                    "        </GetCommandList>\n" +
                    "    </Body>\n" +
                    "</Envelope>";
            resultData = CallWebService(URL, "http://www.magensa.net/RemoteServices/v2/ISCRAv2/GetCommandList", soap_request_envelope);
            resultList = parseCommand(resultData);

        } catch (Exception e) {
        }

        return resultList;
    }

    /**
     * Asks for the commands that load a key for the device given by KSN and KeyID, with the
     * updatedToken argument sent as UpdateToken. Unlike getCommandListCall, it logs the raw reply
     * and the parsed list at error level.
     */
    public ArrayList<MsrCommand> getKeyLoadCommandCall(String username, String password,
                                                       String customerCode, String KSN, String keyID, String updatedToken, String billingLabel, String customerTransactionID) {


        ArrayList<MsrCommand> resultList;
        try {
            String soap_request_envelope = "<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "    <Body>\n" +
                    "        <GetKeyLoadCommand xmlns=\"http://www.magensa.net/RemoteServices/v2/\">\n" +
                    "            <!-- Optional -->\n" +
                    "            <request>\n" +
                    "                <Authentication xmlns=\"http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core\">\n" +
                    "                    <CustomerCode>" + escapeXml(customerCode) + "</CustomerCode>\n" +
                    "                    <Password>" + escapeXml(password) + "</Password>\n" +
                    "                    <Username>" + escapeXml(username) + "</Username>\n" +
                    "                </Authentication>\n" +
                    "<BillingLabel xmlns=\"http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core\">" + escapeXml(billingLabel) + "</BillingLabel>\n" +
                    "<CustomerTransactionID xmlns=\"http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core\">" + escapeXml(customerTransactionID) + "</CustomerTransactionID>\n" +
                    "                <KSN xmlns=\"http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core\">" + escapeXml(KSN) + "</KSN>\n" +
                    "                <KeyID xmlns=\"http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core\">" + escapeXml(keyID) + "</KeyID>\n" +
                    "                <UpdateToken xmlns=\"http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core\">" + escapeXml(updatedToken) + "</UpdateToken>\n" +
                    "            </request>\n" +
                    "        </GetKeyLoadCommand>\n" +
                    "    </Body>\n" +
                    "</Envelope>";
            String resultData = CallWebService(URL, "http://www.magensa.net/RemoteServices/v2/ISCRAv2/GetKeyLoadCommand", soap_request_envelope);
            // Concatenating an empty string turns a null into the text null, so the message
            // argument passed to Log.e is never null.
            Log.e("resultData for getKeyLoadCommandCall", resultData + "");
            resultList = parseCommand(resultData);
            // ArrayList.toString prints each element through MsrCommand's own toString.
            Log.e("resultList for getKeyLoadCommandCall", resultList + "");
        } catch (Exception e) {
            // resultList is declared without an initial value, so this assignment is what lets the
            // return below compile after an exception.
            resultList = null;
        }

        return resultList;
    }

    /**
     * Fetches the command chosen by CommandID for a device identified by KSN and KeyID. The result
     * is a list even when the reply holds a single Command, which parseCommand detects by local
     * name. Logging and failure handling match getKeyLoadCommandCall.
     */
    public ArrayList<MsrCommand> getCommandByKSNCall(String username, String password, String customerCode,
                                                     String KSN, String commandID, String keyID, String billingLabel, String customerTransactionID) {

        ArrayList<MsrCommand> resultList;
        try {
            String soap_request_envelope = "<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "    <Body>\n" +
                    "        <GetCommandByKSN xmlns=\"http://www.magensa.net/RemoteServices/v2/\">\n" +
                    "            <!-- Optional -->\n" +
                    "            <request>\n" +
                    "                <Authentication xmlns=\"http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core\">\n" +
                    "                    <CustomerCode>" + escapeXml(customerCode) + "</CustomerCode>\n" +
                    "                    <Password>" + escapeXml(password) + "</Password>\n" +
                    "                    <Username>" + escapeXml(username) + "</Username>\n" +
                    "                </Authentication>\n" +
                    "<BillingLabel xmlns=\"http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core\">" + escapeXml(billingLabel) + "</BillingLabel>\n" +
                    "<CustomerTransactionID xmlns=\"http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core\">" + escapeXml(customerTransactionID) + "</CustomerTransactionID>\n" +
                    "                <CommandID xmlns=\"http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core\">" + escapeXml(commandID) + "</CommandID>\n" +
                    "                <KSN xmlns=\"http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core\">" + escapeXml(KSN) + "</KSN>\n" +
                    "                <KeyID xmlns=\"http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core\">" + escapeXml(keyID) + "</KeyID>\n" +
                    "            </request>\n" +
                    "        </GetCommandByKSN>\n" +
                    "    </Body>\n" +
                    "</Envelope>";
            String resultData = CallWebService(URL, "http://www.magensa.net/RemoteServices/v2/ISCRAv2/GetCommandByKSN", soap_request_envelope);
            Log.e("resultData for GetCommandByKSN", resultData + "");
            resultList = parseCommand(resultData);
            Log.e("resultList for GetCommandByKSN", resultList + "");
        } catch (Exception e) {
            resultList = null;
        }
        return resultList;
    }

    /**
     * Works like getCommandByKSNCall but identifies the device by KSN plus UpdateToken instead of
     * KeyID, and it does not log. resultList starts as null, so an escaped exception returns null,
     * while transport and parse failures still give an empty list.
     */
    public ArrayList<MsrCommand> getCommandByMUTCall(String username, String password, String customerCode,
                                                     String commandID, String KSN, String updateToken, String billingLabel, String customerTransactionID) {

        String resultData;
        ArrayList<MsrCommand> resultList = null;

        try {
            String soap_request_envelope = "<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "    <Body>\n" +
                    "        <GetCommandByMUT xmlns=\"http://www.magensa.net/RemoteServices/v2/\">\n" +
                    "            <!-- Optional -->\n" +
                    "            <request>\n" +
                    "                <Authentication xmlns=\"http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core\">\n" +
                    "                    <CustomerCode>" + escapeXml(customerCode) + "</CustomerCode>\n" +
                    "                    <Password>" + escapeXml(password) + "</Password>\n" +
                    "                    <Username>" + escapeXml(username) + "</Username>\n" +
                    "                </Authentication>\n" +
                    "<BillingLabel xmlns=\"http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core\">" + escapeXml(billingLabel) + "</BillingLabel>\n" +
                    "<CustomerTransactionID xmlns=\"http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core\">" + escapeXml(customerTransactionID) + "</CustomerTransactionID>\n" +
                    "                <CommandID xmlns=\"http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core\">" + escapeXml(commandID) + "</CommandID>\n" +
                    "                <KSN xmlns=\"http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core\">" + escapeXml(KSN) + "</KSN>\n" +
                    "                <UpdateToken xmlns=\"http://schemas.datacontract.org/2004/07/RemoteServicesv2.Core\">" + escapeXml(updateToken) + "</UpdateToken>\n" +
                    "            </request>\n" +
                    "        </GetCommandByMUT>\n" +
                    "    </Body>\n" +
                    "</Envelope>";
            resultData = CallWebService(URL, "http://www.magensa.net/RemoteServices/v2/ISCRAv2/GetCommandByMUT", soap_request_envelope);
            resultList = parseCommand(resultData);
        } catch (Exception e) {
        }

        return resultList;
    }

    /**
     * Posts the envelope to url with the given SOAP action and returns the response body as text.
     * If building the request, connecting or reading fails, the catch leaves responseString at its
     * empty initial value. A fresh DefaultHttpClient is made and shut down on each call, so no
     * connections are pooled between calls.
     */
    private String CallWebService(String url, String SOAPAction, String envelope) {
        DefaultHttpClient httpclient = new DefaultHttpClient();
        // request parameters
        HttpParams params = httpclient.getParams();
        // Both timeouts are in milliseconds: up to 20 s to open the connection, then 25 s of
        // silence on the socket before a read fails. Either failure lands in the catch below and
        // yields an empty string.
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 25000);
        // set parameter
        HttpProtocolParams.setUseExpectContinue(httpclient.getParams(), true);
        // POST the envelope
        HttpPost httppost = new HttpPost(url);
        // add headers
        httppost.setHeader("soapaction", SOAPAction);
        httppost.setHeader("Content-Type", "text/xml; charset=utf-8");
        // Stays empty if execute throws; the parsers then reject it as non-XML, and the public
        // call returns an empty list.
        String responseString = "";
        try {
            // the entity holds the request
            HttpEntity entity = new StringEntity(envelope);
            httppost.setEntity(entity);
            // Response handler
            ResponseHandler<String> rh = new ResponseHandler<String>() {
                // invoke when request completed
                @Override
                public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                    // The handler reads the body whatever the HTTP status, so a SOAP fault sent
                    // with an error status still reaches the parser. A response with no entity
                    // makes toByteArray throw, which the outer catch turns into an empty string.
                    HttpEntity entity = response.getEntity();
                    StringBuffer out = new StringBuffer();
                    byte[] b = EntityUtils.toByteArray(entity);
                    // The bytes are decoded with the platform default charset, which is UTF-8 on
                    // Android.
                    out.append(new String(b, 0, b.length));
                    return out.toString();
                }
            };
            // execute runs the handler and releases the entity's stream once the handler returns,
            // so the handler must read the whole body before returning.
            responseString = httpclient.execute(httppost, rh);
        } catch (Exception e) {
            Log.v("exception", e.toString());
        }
        String xml = responseString.toString();
        // Prints the whole reply to standard output on every call, including an empty reply.
        System.out.println("xml file ------" + xml);
        // close the connection
        httpclient.getConnectionManager().shutdown();
        return responseString;
    }

    /**
     * Reads MsrCommand objects out of a reply by fixed child positions. The path is the envelope,
     * its first child (Body), that node's first child (the operation response), that node's first
     * child (the result), and finally the result's third child, which holds the commands.
     * Positions count every DOM node, including whitespace text, so the indices land on elements
     * only when the reply has no whitespace between tags. A missing node or a null local name
     * throws into the catch, which returns whatever was collected so far.
     */
    private ArrayList<MsrCommand> parseCommand(String resultData) {
        ArrayList<MsrCommand> resultList = new ArrayList<>();
        try {
             /* Extract Values From Soap Result */
            Document doc = getXMLFromString(resultData);//Convert String to XML Document
            Element sEnvelope = doc.getDocumentElement();//Get root element
            Node sBody = sEnvelope.getChildNodes().item(0);//Get root node i.e Body
            Node getCommandListResponse = sBody.getChildNodes().item(0);//Get the first node i.e CommandResponse
            Node GetCommandListResult = getCommandListResponse.getChildNodes().item(0);//Get first node i.e CommandListResult
            Node aCommands = GetCommandListResult.getChildNodes().item(2);//Get third node i.e CommandList

            String localname = aCommands.getLocalName();
            // If the node at position 2 is itself a Command element, it is read as the only
            // command; otherwise each of its children is read as one Command. getLocalName yields
            // a name here only because the factory is namespace aware.
            if (localname.equals("Command")) { // If Commands has single command
                NodeList commandData = aCommands.getChildNodes();//Gettting all childnodes
                // The first five children are read in a fixed order: description, execution type,
                // id, name, value. Each field is the value of its element's first child.
                // String.valueOf turns a null node value into the text null, while an element with
                // no children throws.
                String commandDescription = String.valueOf(commandData.item(0).getChildNodes().item(0).getNodeValue());
                String commandExecutionTypeEnum = String.valueOf(commandData.item(1).getChildNodes().item(0).getNodeValue());
                String commandId = String.valueOf(commandData.item(2).getChildNodes().item(0).getNodeValue());
                String commandName = String.valueOf(commandData.item(3).getChildNodes().item(0).getNodeValue());
                String commandValue = String.valueOf(commandData.item(4).getChildNodes().item(0).getNodeValue());
                MsrCommand msrCommand = new MsrCommand(commandDescription, commandExecutionTypeEnum, commandId, commandName, commandValue);
                resultList.add(msrCommand);

            } else {
                // Every child counts. A whitespace text node between Command elements has no
                // children, so reading it throws and ends the loop through the catch, keeping only
                // the commands read before it.
                for (int i = 0; i < aCommands.getChildNodes().getLength(); i++) {
                    Node aCommand = aCommands.getChildNodes().item(i); //Command
                    NodeList commandData = aCommand.getChildNodes();//Gettting all childnodes

                    String commandDescription = String.valueOf(commandData.item(0).getChildNodes().item(0).getNodeValue());
                    String commandExecutionTypeEnum = String.valueOf(commandData.item(1).getChildNodes().item(0).getNodeValue());
                    String commandId = String.valueOf(commandData.item(2).getChildNodes().item(0).getNodeValue());
                    String commandName = String.valueOf(commandData.item(3).getChildNodes().item(0).getNodeValue());
                    String commandValue = String.valueOf(commandData.item(4).getChildNodes().item(0).getNodeValue());
                    MsrCommand msrCommand = new MsrCommand(commandDescription, commandExecutionTypeEnum, commandId, commandName, commandValue);
                    resultList.add(msrCommand);
                }
            }
        } catch (Exception e) {
            Log.d("MSR-ParseCommand", e.toString());
        }
        return resultList;
    }

    /**
     * Follows the same positional walk as parseCommand down to the result's third child, but
     * always treats that node as a container whose children are each read as a key, with no
     * single-item branch. Errors are logged under the same tag parseCommand uses.
     */
    private ArrayList<MsrKey> parseKey(String resultData) {
        ArrayList<MsrKey> resultList = new ArrayList<>();
        try {
             /* Extract Values From Soap Result */
            Document doc = getXMLFromString(resultData);//Convert String to XML Document
            Element sEnvelope = doc.getDocumentElement();//Get root element
            Node sBody = sEnvelope.getChildNodes().item(0);//Get root node i.e Body
            Node getKeyListResponse = sBody.getChildNodes().item(0);//Get the first node i.e KeyListResponse
            Node getKeyListResult = getKeyListResponse.getChildNodes().item(0);//Get first node i.e KeyListResult
            Node aKeys = getKeyListResult.getChildNodes().item(2);//Get third node i.e KeyList

            for (int i = 0; i < aKeys.getChildNodes().getLength(); i++) {
                Node aKey = aKeys.getChildNodes().item(i); //Key
                NodeList keyValue = aKey.getChildNodes();//Gettting all childnodes

                // Key fields are taken by position: description, id, ksi, name, slot-name prefix.
                // If the reply reordered its elements, these values would be swapped with no
                // error.
                String keyDescription = String.valueOf(keyValue.item(0).getChildNodes().item(0).getNodeValue());
                String keyId = String.valueOf(keyValue.item(1).getChildNodes().item(0).getNodeValue());
                String ksi = String.valueOf(keyValue.item(2).getChildNodes().item(0).getNodeValue());
                String keyName = String.valueOf(keyValue.item(3).getChildNodes().item(0).getNodeValue());
                String keySlotNamePrefix = String.valueOf(keyValue.item(4).getChildNodes().item(0).getNodeValue());
                MsrKey msrKey = new MsrKey(keyDescription, keyId, ksi, keyName, keySlotNamePrefix);
                resultList.add(msrKey);
            }
        } catch (Exception e) {
            Log.d("MSR-ParseCommand", e.toString());
        }
        return resultList;
    }

    /**
     * Replaces the five characters XML reserves with entity references, so any caller string can
     * be placed as element text in the envelopes above.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            // A null argument is written as the literal four-letter text null, so the service
            // receives that word rather than an empty element.
            return "null";
        }
        // Each character is replaced on its own, so an ampersand is never escaped twice. For
        // example, "a<b&c" becomes "a&lt;b&amp;c".
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                // Every other character, including control characters, is copied unchanged.
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Parses the text into a DOM Document; an empty or non-XML string makes parse throw, and the
     * caller's catch absorbs that.
     */
    private static Document getXMLFromString(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getLocalName to return element names such as Command.
        // Without it, DOM returns null there, and parseCommand's name check would throw.
        factory.setNamespaceAware(true);
        try {
            // reject DOCTYPE declarations so the response cannot pull in external entities
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // parser does not know this feature; keep its defaults
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(new InputSource(new StringReader(xml)));
        return doc;
    }


    /**
     * Lists five execution modes. getCommandListCall takes its mode as a String rather than this
     * type, so the two are linked only by whatever text a caller passes.
     */
    public enum ExecutionType {
        ALL,
        KSN,
        MUT,
        KSNAndMUT,
        EMV

    }


}
