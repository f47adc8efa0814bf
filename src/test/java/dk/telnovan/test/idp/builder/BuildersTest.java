/*
 * Checks that the builders copy what they are given into the built identities and that a repeated
 * setter replaces the earlier value. It also checks that unset parts stay null. Finally, it checks
 * that a citizen's on-behalf-of relations share one identifier and type pair, so the last relation
 * set wins.
 */
package dk.telnovan.test.idp.builder;

import dk.telnovan.test.idp.model.Citizen;

import java.net.URI;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class BuildersTest {

    @Test
    void identityCarriesWhatWasSetAndTheLastCallWins() {
        var sts = URI.create("http://localhost:1/sts");
        // verifiedBy takes either a built provider or a builder, and the second call replaces the
        // first.
        var employee = Builders.employeeIdentity()
                .verifiedBy(Builders.identityProvider().named("first").build())
                .verifiedBy(Builders.identityProvider().named("second"))
                .usedBy(Builders.serviceConsumer().named("consumer"))
                .employedAt(Builders.organization().identifiedBy("12345678").named("Org"))
                .representing(Builders.employee().withNationalRole("Doctor"))
                .using(Builders.securityTokenService().at(sts))
                .build();
        assertEquals("second", employee.getIdentityProvider().getName());
        assertEquals("consumer", employee.getServiceConsumer().getName());
        assertEquals("12345678", employee.getOrganization().getIdentifier());
        assertEquals("Doctor", employee.getEmployee().getNationalRole());
        // No UUID is generated when identifiedBy is not called.
        assertNull(employee.getEmployee().getUuid());
        assertNull(employee.getServiceProvider());
        assertEquals(sts, employee.getSecurityTokenService().getUri());

        // Build requires nothing: an identity with only its organization set still builds, leaving
        // the rest null.
        var organization = Builders.organizationIdentity().representing(Builders.organization().named("Org")).build();
        assertEquals("Org", organization.getOrganization().getName());
        assertNull(organization.getIdentityProvider());
    }

    @Test
    void onBehalfOfRelationsShareOneField() {
        var citizen = Builders.citizen().identifiedBy("0101011234");
        assertNull(citizen.build().getOnBehalfOfType());

        // guardianOf overwrites both the identifier and the type set by parentOf.
        var guardian = citizen.parentOf("child").guardianOf("ward").build();
        assertEquals("ward", guardian.getOnBehalfOfIdentifier());
        assertEquals(Citizen.OnBehalfOfType.GuardianCustody, guardian.getOnBehalfOfType());

        var attorney = Builders.citizen().guardianOf("ward").actingOnBehalfOf("principal").build();
        assertEquals("principal", attorney.getOnBehalfOfIdentifier());
        assertEquals(Citizen.OnBehalfOfType.PowerOfAttorney, attorney.getOnBehalfOfType());

        // The same rule holds in the other order, so parentOf after actingOnBehalfOf leaves
        // ParentalCustody.
        var parent = Builders.citizen().actingOnBehalfOf("principal").parentOf("child").build();
        assertEquals("child", parent.getOnBehalfOfIdentifier());
        assertEquals(Citizen.OnBehalfOfType.ParentalCustody, parent.getOnBehalfOfType());
    }
}
