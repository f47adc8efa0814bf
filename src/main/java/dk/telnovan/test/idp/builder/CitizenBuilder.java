/*
 * Fluent setters for a Citizen; in Builders' implementation the three relation setters overwrite
 * one shared on-behalf-of slot.
 */
package dk.telnovan.test.idp.builder;

import dk.telnovan.test.idp.model.Citizen;

public interface CitizenBuilder {

	CitizenBuilder identifiedBy(String identifier);
	CitizenBuilder actingOnBehalfOf(String onBehalfOf);
	CitizenBuilder parentOf(String childIdentifier);
	CitizenBuilder guardianOf(String wardIdentifier);
	
	Citizen build();
}
