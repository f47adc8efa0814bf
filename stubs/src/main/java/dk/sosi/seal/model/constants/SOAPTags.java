/*
 * Stand-in for the Seal library's SOAPTags (not to be had here): the qualified SOAP 1.1 names with
 * the soapenv prefix that the callers declare.
 */
package dk.sosi.seal.model.constants;

public class SOAPTags {
    public static final String ENVELOPE_PREFIXED = "soapenv:Envelope";
    public static final String HEADER_PREFIXED = "soapenv:Header";
    public static final String BODY_PREFIXED = "soapenv:Body";
}
