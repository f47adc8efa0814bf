/*
 * Stand-in for the Seal library's OIOH3BSTSAMLAssertionBuilder (not to be had here): the bootstrap
 * assertion of an employee, with the professional's UUID, CVR and organization name.
 */
package dk.sosi.seal.model;

import standin.Dom;

public class OIOH3BSTSAMLAssertionBuilder extends BootstrapAssertionBuilder {

    public void setUuid(String uuid) {
        attributes.put(Dom.UUID_ATTRIBUTE, uuid);
    }

    public void setCvr(String cvr) {
        attributes.put(Dom.CVR, cvr);
    }

    public void setOrganizationName(String organizationName) {
        attributes.put(Dom.ORG_NAME, organizationName);
    }
}
