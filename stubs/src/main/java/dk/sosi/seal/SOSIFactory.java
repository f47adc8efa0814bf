/*
 * Stand-in for the Seal library's SOSIFactory (not to be had here): makes DGWS ID cards, requests
 * and security token requests, and reads security token responses.
 */
package dk.sosi.seal;

import dk.sosi.seal.model.AuthenticationLevel;
import dk.sosi.seal.model.CareProvider;
import dk.sosi.seal.model.Request;
import dk.sosi.seal.model.SecurityTokenRequest;
import dk.sosi.seal.model.SecurityTokenResponse;
import dk.sosi.seal.model.SystemIDCard;
import dk.sosi.seal.pki.SOSITestFederation;
import dk.sosi.seal.vault.CredentialVault;
import dk.sosi.seal.xml.XmlUtil;

import java.security.cert.X509Certificate;
import java.util.Properties;

public class SOSIFactory {
    private final CredentialVault credentialVault;

    public SOSIFactory(SOSITestFederation federation, CredentialVault credentialVault, Properties properties) {
        this.credentialVault = credentialVault;
    }

    public SOSIFactory(SOSITestFederation federation, Properties properties) {
        this(federation, null, properties);
    }

    /**
     * A system ID card for the IT system acting for the care provider. The user name and password
     * belong to other authentication levels than this stand-in knows, and are not used.
     */
    public SystemIDCard createNewSystemIDCard(String itSystemName, CareProvider careProvider,
                                              AuthenticationLevel authenticationLevel, String username,
                                              String password, X509Certificate certificate,
                                              String alternativeIdentifier) {
        return new SystemIDCard(itSystemName, careProvider, authenticationLevel, alternativeIdentifier, certificate);
    }

    /** A token request, whose ID card is signed with this factory's vault when it has one. */
    public SecurityTokenRequest createNewSecurityTokenRequest() {
        return new SecurityTokenRequest(credentialVault);
    }

    public Request createNewRequest(boolean requireNonRepudiationReceipt, String flowID) {
        return new Request(requireNonRepudiationReceipt, flowID);
    }

    public SecurityTokenResponse deserializeSecurityTokenResponse(String xml) {
        return new SecurityTokenResponse(XmlUtil.readXml(new Properties(), xml, false));
    }
}
