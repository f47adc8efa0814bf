/*
 * Builds three kinds of identity from two remote keystores, plus a citizen with an empty
 * identifier, and sends the same SOAP echo request as each of them through one NspSoapClient. The
 * first argument is the base URL the keystores are fetched from, and the second names the service.
 * Each identity gets its token from its own STS variant when the request is bound to it. Any
 * failure there, or in the call itself, is printed and the loop moves on to the next identity.
 */
import dk.telnovan.test.idp.NspSecurityTokenServices;
import dk.telnovan.test.idp.NspSoapClient;
import dk.telnovan.test.idp.builder.Builders;
import dk.telnovan.test.idp.model.Identity;
import dk.telnovan.test.idp.vault.RemoteCredentialVault;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Sends one request as an employee, a citizen acting for a child and an organization, and prints
 * each reply. See the README for the keystores, servers and system property it needs.
 *
 * Usage: Example <keystore base URL> <service URL>
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The file name is appended to args[0] as plain text, so the base URL must end with a
        // separator.
        var consumerVault = new RemoteCredentialVault(URI.create(args[0] + "NSP_Test_Service_Consumer_testorg.p12"), "Test1234".toCharArray(), true);
        var providerVault = new RemoteCredentialVault(URI.create(args[0] + "NSP_Test_Identity_Provider_testorg.p12"), "Test1234".toCharArray(), true);
        var consumer = Builders.serviceConsumer().identifiedBy(consumerVault).named("Example IT system");
        // This one provider and one consumer are shared by the employee and citizen identities
        // below.
        var provider = Builders.identityProvider().identifiedBy(providerVault).encryptedBy(providerVault)
                .named("https://idp.example").withAudience("https://bootstrap.sts.example");
        var organization = Builders.organization().identifiedBy("12345678").named("Example organization");

        var employee = Builders.employeeIdentity()
                .verifiedBy(provider).usedBy(consumer).employedAt(organization)
                .representing(Builders.employee().identifiedBy(UUID.randomUUID()).withNationalRole("Doctor").withAuthorization("ABC12"))
                .using(NspSecurityTokenServices.BST2SOSI.test1())
                .build();
        var citizen = Builders.citizenIdentity()
                .verifiedBy(provider).usedBy(consumer)
                .consumedBy(Builders.serviceProvider().withAudience("https://service.example"))
                .representing(Builders.citizen().identifiedBy("0101011234").parentOf("0101201234"))
                .using(NspSecurityTokenServices.BST2IDWS.test1())
                .build();
        var system = Builders.organizationIdentity()
                .usedBy(consumer).representing(organization)
                .using(NspSecurityTokenServices.STS.test1())
                .build();
        var nobody = Builders.citizenIdentity()
                .verifiedBy(provider).usedBy(consumer)
                .consumedBy(Builders.serviceProvider().withAudience("https://service.example"))
                .representing(Builders.citizen().identifiedBy(""))
                .using(NspSecurityTokenServices.BST2IDWS.test1())
                .build();

        // Closing the client also shuts down its HTTP client, as the client tests check.
        try (var client = new NspSoapClient()) {
            for (Identity identity : new Identity[] {employee, citizen, system, nobody}) {
                // Catching per identity keeps one failed STS exchange or call from skipping the
                // identities after it.
                try {
                    var response = client.request(URI.create(args[1]), "http://service.example/#Echo")
                            .as(identity)
                            .execute("<ping xmlns=\"http://service.example/\">hello</ping>");
                    // Status and body are printed whether or not the reply is a fault, and the
                    // body stream is decoded as UTF-8.
                    System.out.println(response.getStatus() + " " + new String(response.getResponse().readAllBytes(), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    System.out.println(e);
                }
            }
        }
    }
}
