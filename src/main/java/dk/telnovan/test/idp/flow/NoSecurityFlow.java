/*
 * Wraps a caller-supplied body and header elements in a bare SOAP envelope that has no ID card or
 * signature, then logs and returns the XML text. No token is fetched, so initializeFlow does
 * nothing and requests can be built at once.
 */
package dk.telnovan.test.idp.flow;

import dk.telnovan.test.idp.model.Identity;
import dk.sosi.seal.model.constants.SOAPTags;
import dk.sosi.seal.xml.XmlUtil;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NoSecurityFlow extends IdentityFlow<Identity> {

   public NoSecurityFlow(Consumer<String> logger) {
      // The identity, message-ID supplier and caller are passed as null, so nothing in this class
      // may use them.
      super(null, logger, null, null);
   }

   @Override
   public void initializeFlow() throws IOException {

   }

   @Override
   public String buildRequest(Element body, List<Element> headers) {
      Document doc = XmlUtil.createEmptyDocument();
      Element envelope = doc.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", SOAPTags.ENVELOPE_PREFIXED);
      doc.appendChild(envelope);
      // Declares the soapenv prefix binding on the envelope itself, so the serialized text carries
      // it.
      envelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
      Element soapHeader = doc.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", SOAPTags.HEADER_PREFIXED);
      envelope.appendChild(soapHeader);
      Element soapBody = doc.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", SOAPTags.BODY_PREFIXED);
      envelope.appendChild(soapBody);
      for (Element header : headers) {
         // importNode with deep set to true copies each header and its subtree into this document,
         // leaving the caller's elements in their own document. With an empty list the Header
         // element stays empty.
         soapHeader.appendChild(doc.importNode(header, true));
      }
      soapBody.appendChild(doc.importNode(body, true));
      String xml = XmlUtil.node2String(doc, false, true);
      logger.accept(xml);
      return xml;
   }
}
