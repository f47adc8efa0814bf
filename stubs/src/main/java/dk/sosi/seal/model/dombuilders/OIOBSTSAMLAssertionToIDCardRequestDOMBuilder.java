/*
 * Stand-in for the Seal library's OIOBSTSAMLAssertionToIDCardRequestDOMBuilder (not to be had
 * here): the request that exchanges an employee's bootstrap assertion for a DGWS user ID card.
 */
package dk.sosi.seal.model.dombuilders;

import dk.sosi.seal.model.OIOBSTSAMLAssertion;
import standin.Dom;

public class OIOBSTSAMLAssertionToIDCardRequestDOMBuilder extends StsRequestDOMBuilder {

    public void setOIOBSTSAMLAssertion(OIOBSTSAMLAssertion assertion) {
        this.bootstrap = assertion;
    }

    public void setITSystemName(String itSystemName) {
        claims.put(Dom.IT_SYSTEM, itSystemName);
    }

    public void setSubjectNameID(String subjectNameID) {
        claims.put(Dom.SUBJECT_NAME_ID, subjectNameID);
    }

    public void setUserAuthorizationCode(String userAuthorizationCode) {
        claims.put(Dom.USER_AUTHORIZATION_CODE, userAuthorizationCode);
    }

    public void setUserRole(String userRole) {
        claims.put(Dom.USER_ROLE, userRole);
    }
}
