/*
 * Stand-in for the Seal library's OIO3BSTCitizenSAMLAssertionBuilder (not to be had here): the
 * bootstrap assertion of a citizen, with the CPR number.
 */
package dk.sosi.seal.model;

import standin.Dom;

public class OIO3BSTCitizenSAMLAssertionBuilder extends BootstrapAssertionBuilder {

    public void setCpr(String cpr) {
        attributes.put(Dom.CPR, cpr);
    }
}
