/*
 * Stand-in for the Seal library's Request (not to be had here): a DGWS SOAP request with the ID
 * card in the security header, a header with the message and flow ids, the other headers and the
 * body.
 */
package dk.sosi.seal.model;

import standin.Dom;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Request {
    private final boolean requireNonRepudiationReceipt;
    private final String flowID;
    private final List<Element> nonSOSIHeaders = new ArrayList<>();
    private String messageID;
    private IDCard idCard;
    private Element body;

    public Request(boolean requireNonRepudiationReceipt, String flowID) {
        this.requireNonRepudiationReceipt = requireNonRepudiationReceipt;
        this.flowID = flowID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public void setIDCard(IDCard idCard) {
        this.idCard = idCard;
    }

    public void setBody(Element body) {
        this.body = body;
    }

    public void addNonSOSIHeader(Element header) {
        nonSOSIHeaders.add(header);
    }

    public Document serialize2DOMDocument() {
        Document doc = Dom.envelope();
        Element header = Dom.first(doc, Dom.SOAP, "Header");
        Element security = Dom.add(header, Dom.WSSE, "wsse:Security", null);
        Dom.timestamp(security);
        if (idCard != null) {
            security.appendChild(doc.importNode(idCard.assertion, true));
        }
        Element medcom = Dom.add(header, Dom.MEDCOM, "medcom:Header", null);
        Element linking = Dom.add(medcom, Dom.MEDCOM, "medcom:Linking", null);
        Dom.add(linking, Dom.MEDCOM, "medcom:FlowID", flowID);
        Dom.add(linking, Dom.MEDCOM, "medcom:MessageID", messageID);
        Dom.add(medcom, Dom.MEDCOM, "medcom:RequireNonRepudiationReceipt", requireNonRepudiationReceipt ? "yes" : "no");
        for (Element nonSOSIHeader : nonSOSIHeaders) {
            header.appendChild(doc.importNode(nonSOSIHeader, true));
        }
        if (body != null) {
            Dom.first(doc, Dom.SOAP, "Body").appendChild(doc.importNode(body, true));
        }
        return doc;
    }
}
