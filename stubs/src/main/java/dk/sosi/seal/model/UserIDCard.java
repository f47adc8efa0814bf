/*
 * Stand-in for the Seal library's UserIDCard (not to be had here): an ID card issued for a user.
 */
package dk.sosi.seal.model;

import org.w3c.dom.Element;

public class UserIDCard extends IDCard {

    UserIDCard(Element assertion) {
        super(assertion);
    }
}
