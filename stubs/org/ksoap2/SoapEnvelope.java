// Stand-in for the ksoap2-android library (not served by Maven Central): a SOAP 1.1 envelope.
// It writes the body object as XML and reads the body of an answer back into a SoapObject.
package org.ksoap2;

import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class SoapEnvelope {

    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** The body of the answer: a SoapObject, or a SoapFault when the server answered a fault. */
    public Object bodyIn;
    /** The body of the request. */
    public Object bodyOut;
    public final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    /** Writes the request envelope. */
    public byte[] write() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element envelope = doc.createElementNS(ENV, "v:Envelope");
        doc.appendChild(envelope);
        envelope.appendChild(doc.createElementNS(ENV, "v:Header"));
        Element body = doc.createElementNS(ENV, "v:Body");
        envelope.appendChild(body);
        if (bodyOut instanceof SoapObject) {
            SoapObject request = (SoapObject) bodyOut;
            Element element = doc.createElementNS(request.getNamespace(), "n0:" + request.getName());
            for (Map.Entry<String, Object> attribute : request.getAttributes().entrySet()) {
                element.setAttribute(attribute.getKey(), String.valueOf(attribute.getValue()));
            }
            body.appendChild(element);
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    /** Reads the answer envelope: the first element of its Body becomes bodyIn. */
    public void parse(java.io.InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(in);
        Node body = doc.getElementsByTagNameNS(ENV, "Body").item(0);
        if (body == null) {
            throw new java.io.IOException("No SOAP Body in the answer");
        }
        for (Node node = body.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (ENV.equals(node.getNamespaceURI()) && "Fault".equals(node.getLocalName())) {
                Node faultString = ((Element) node).getElementsByTagName("faultstring").item(0);
                // Only the faultstring is kept, as the exception message, whereas the library's
                // SoapFault also reads the faultcode, faultactor and detail of the fault.
                bodyIn = new SoapFault(faultString == null ? "SOAP fault" : faultString.getTextContent());
                return;
            }
            // Only the attributes of the answer element are read here, and its child elements and
            // text are dropped, whereas ksoap2 reads them into properties of the SoapObject.
            SoapObject answer = new SoapObject(node.getNamespaceURI(), node.getLocalName());
            NamedNodeMap attributes = node.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                if (!"xmlns".equals(attribute.getPrefix()) && !"xmlns".equals(attribute.getNodeName())) {
                    answer.addAttribute(attribute.getLocalName() != null ? attribute.getLocalName() : attribute.getNodeName(), attribute.getNodeValue());
                }
            }
            bodyIn = answer;
            return;
        }
        bodyIn = null;
    }
}
