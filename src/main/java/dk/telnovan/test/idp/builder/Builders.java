/*
 * Builds the test identity model with fluent builders. Each static factory returns a new mutable
 * builder, each setter stores one value and returns the same builder, and build() wraps the
 * builder in an anonymous model object. Those model objects hold no values of their own: each
 * getter reads the builder's field when it is called, so changing a builder after build() also
 * changes what earlier results return. Overloads that take a nested builder call its build() at
 * once, so the stored object stays tied to that nested builder in the same way. Fields never set
 * read as null.
 */
package dk.telnovan.test.idp.builder;

import dk.telnovan.test.idp.model.Citizen;
import dk.telnovan.test.idp.model.CitizenIdentity;
import dk.telnovan.test.idp.model.Employee;
import dk.telnovan.test.idp.model.EmployeeIdentity;
import dk.telnovan.test.idp.model.IdentityProvider;
import dk.telnovan.test.idp.model.Organization;
import dk.telnovan.test.idp.model.OrganizationIdentity;
import dk.telnovan.test.idp.model.SecurityTokenService;
import dk.telnovan.test.idp.model.ServiceConsumer;
import dk.telnovan.test.idp.model.ServiceProvider;
import dk.sosi.seal.vault.CredentialVault;

import java.net.URI;
import java.util.UUID;

/**
 * Static entry points plus one implementation class per builder interface; only builder instances
 * keep state, never this class.
 */
public class Builders {
	
	/**
	 * Each factory call creates a fresh builder, so calling employeeIdentity() twice gives two
	 * builders that share no fields.
	 */
	public static EmployeeIdentityBuilder employeeIdentity() {
		return new EmployeeIdentityBuilderImpl();
	}
	
	public static CitizenIdentityBuilder citizenIdentity() {
		return new CitizenIdentityBuilderImpl();
	}
	
	public static OrganizationIdentityBuilder organizationIdentity() {
		return new OrganizationIdentityBuilderImpl();
	}
	
	public static IdentityProviderBuilder identityProvider() {
		return new IdentityProviderBuilderImpl();
	}
	
	public static ServiceConsumerBuilder serviceConsumer() {
		return new ServiceConsumerBuilderImpl();
	}
	
	public static ServiceProviderBuilder serviceProvider() {
		return new ServiceProviderBuilderImpl();
	}
	
	/**
	 * Used either directly or as the argument to employedAt or representing, whose builder
	 * overloads build it on the spot.
	 */
	public static OrganizationBuilder organization() {
		return new OrganizationBuilderImpl();
	}
	
	public static EmployeeBuilder employee() {
		return new EmployeeBuilderImpl();
	}
	
	public static CitizenBuilder citizen() {
		return new CitizenBuilderImpl();
	}
	
	public static SecurityTokenServiceBuilder securityTokenService() {
		return new SecurityTokenServiceBuilderImpl();
	}
	
	/**
	 * Collects the six parts of an employee identity. Both overloads in each pair write the same
	 * field, so whichever call comes last wins.
	 */
	public static class EmployeeIdentityBuilderImpl implements EmployeeIdentityBuilder {

		private IdentityProvider identityProvider;
		private ServiceConsumer serviceConsumer;
		private ServiceProvider serviceProvider;
		private Organization organization;
		private Employee employee;
		private SecurityTokenService securityTokenService;
		
		/**
		 * Builds the nested provider now rather than at build(). A null argument throws
		 * NullPointerException here, while the object overload below stores null as given.
		 */
		@Override
		public EmployeeIdentityBuilder verifiedBy(IdentityProviderBuilder identityProvider) {
			this.identityProvider = identityProvider.build();
			return this;
		}

		@Override
		public EmployeeIdentityBuilder verifiedBy(IdentityProvider identityProvider) {
			this.identityProvider = identityProvider;
			return this;
		}
		
		@Override
		public EmployeeIdentityBuilder usedBy(ServiceConsumerBuilder serviceConsumer) {
			this.serviceConsumer = serviceConsumer.build();
			return this;
		}
		
		@Override
		public EmployeeIdentityBuilder usedBy(ServiceConsumer serviceConsumer) {
			this.serviceConsumer = serviceConsumer;
			return this;
		}
		
		@Override
		public EmployeeIdentityBuilder consumedBy(ServiceProviderBuilder serviceProvider) {
			this.serviceProvider = serviceProvider.build();
			return this;
		}
		
		@Override
		public EmployeeIdentityBuilder consumedBy(ServiceProvider serviceProvider) {
			this.serviceProvider = serviceProvider;
			return this;
		}
		
		/**
		 * employedAt and representing fill different fields: the organization the person works at,
		 * and the Employee with its UUID, role and authorization.
		 */
		@Override
		public EmployeeIdentityBuilder employedAt(OrganizationBuilder organization) {
			this.organization = organization.build();
			return this;
		}
		
		/**
		 * The parameter name differs from the builder overload, but both overloads write the
		 * organization field.
		 */
		@Override
		public EmployeeIdentityBuilder employedAt(Organization employer) {
			this.organization = employer;
			return this;
		}
		
		@Override
		public EmployeeIdentityBuilder representing(EmployeeBuilder employee) {
			this.employee = employee.build();
			return this;
		}
		
		@Override
		public EmployeeIdentityBuilder representing(Employee employee) {
			this.employee = employee;
			return this;
		}
		
		/**
		 * The token service builder is built immediately, yet its result still reads that builder,
		 * so a later at(uri) on it changes this identity's service too.
		 */
		@Override
		public EmployeeIdentityBuilder using(SecurityTokenServiceBuilder securityTokenService) {
			this.securityTokenService = securityTokenService.build();
			return this;
		}

		@Override
		public EmployeeIdentityBuilder using(SecurityTokenService securityTokenService) {
			this.securityTokenService = securityTokenService;
			return this;
		}
		
		/**
		 * Returns a view over this builder, not a copy: calling representing(otherEmployee)
		 * afterwards makes getEmployee() on this result return otherEmployee. Repeated build()
		 * calls give distinct objects that all read the same fields.
		 */
		@Override
		public EmployeeIdentity build() {
			return new EmployeeIdentity() {
				
				@Override
				public IdentityProvider getIdentityProvider() {
					return identityProvider;
				}
				
				@Override
				public ServiceConsumer getServiceConsumer() {
					return serviceConsumer;
				}
				
				@Override
				public ServiceProvider getServiceProvider() {
					return serviceProvider;
				}
				
				@Override
				public Organization getOrganization() {
					return organization;
				}
				
				@Override
				public Employee getEmployee() {
					return employee;
				}
				
				@Override
				public SecurityTokenService getSecurityTokenService() {
					return securityTokenService;
				}
			};
		}
	}

	/**
	 * Same scheme as the employee builder without the organization; the represented person is a
	 * Citizen, whose on-behalf-of data is set on its own builder.
	 */
	public static class CitizenIdentityBuilderImpl implements CitizenIdentityBuilder {
		
		private IdentityProvider identityProvider;
		private ServiceConsumer serviceConsumer;
		private ServiceProvider serviceProvider;
		private Citizen citizen;
		private SecurityTokenService securityTokenService;
		
		/**
		 * As in the employee builder, the nested builder's build() runs here, so a null builder
		 * fails at this call rather than at build().
		 */
		@Override
		public CitizenIdentityBuilder verifiedBy(IdentityProviderBuilder identityProvider) {
			this.identityProvider = identityProvider.build();
			return this;
		}

		@Override
		public CitizenIdentityBuilder verifiedBy(IdentityProvider identityProvider) {
			this.identityProvider = identityProvider;
			return this;
		}
		
		@Override
		public CitizenIdentityBuilder usedBy(ServiceConsumerBuilder serviceConsumer) {
			this.serviceConsumer = serviceConsumer.build();
			return this;
		}
		
		@Override
		public CitizenIdentityBuilder usedBy(ServiceConsumer serviceConsumer) {
			this.serviceConsumer = serviceConsumer;
			return this;
		}
		
		@Override
		public CitizenIdentityBuilder consumedBy(ServiceProviderBuilder serviceProvider) {
			this.serviceProvider = serviceProvider.build();
			return this;
		}
		
		@Override
		public CitizenIdentityBuilder consumedBy(ServiceProvider serviceProvider) {
			this.serviceProvider = serviceProvider;
			return this;
		}
		
		@Override
		public CitizenIdentityBuilder representing(CitizenBuilder citizen) {
			this.citizen = citizen.build();
			return this;
		}
		
		@Override
		public CitizenIdentityBuilder representing(Citizen citizen) {
			this.citizen = citizen;
			return this;
		}
		
		@Override
		public CitizenIdentityBuilder using(SecurityTokenServiceBuilder securityTokenService) {
			this.securityTokenService = securityTokenService.build();
			return this;
		}

		@Override
		public CitizenIdentityBuilder using(SecurityTokenService securityTokenService) {
			this.securityTokenService = securityTokenService;
			return this;
		}
		
		/**
		 * As with the employee identity, each getter reads this builder's current field, and unset
		 * parts come back null.
		 */
		@Override
		public CitizenIdentity build() {
			return new CitizenIdentity() {
				
				@Override
				public IdentityProvider getIdentityProvider() {
					return identityProvider;
				}
				
				@Override
				public ServiceConsumer getServiceConsumer() {
					return serviceConsumer;
				}
				
				@Override
				public ServiceProvider getServiceProvider() {
					return serviceProvider;
				}
				
				@Override
				public Citizen getCitizen() {
					return citizen;
				}
				
				@Override
				public SecurityTokenService getSecurityTokenService() {
					return securityTokenService;
				}
			};
		}
	}
	
	/**
	 * Has no verifiedBy setter, so it keeps no identity provider field.
	 */
	public static class OrganizationIdentityBuilderImpl implements OrganizationIdentityBuilder {
		
		private ServiceConsumer serviceConsumer;
		private ServiceProvider serviceProvider;
		private Organization organization;
		private SecurityTokenService securityTokenService;
		
		@Override
		public OrganizationIdentityBuilder usedBy(ServiceConsumerBuilder serviceConsumer) {
			this.serviceConsumer = serviceConsumer.build();
			return this;
		}
		
		@Override
		public OrganizationIdentityBuilder usedBy(ServiceConsumer serviceConsumer) {
			this.serviceConsumer = serviceConsumer;
			return this;
		}
		
		@Override
		public OrganizationIdentityBuilder consumedBy(ServiceProviderBuilder serviceProvider) {
			this.serviceProvider = serviceProvider.build();
			return this;
		}
		
		@Override
		public OrganizationIdentityBuilder consumedBy(ServiceProvider serviceProvider) {
			this.serviceProvider = serviceProvider;
			return this;
		}
		
		/**
		 * representing sets the organization itself here, whereas the employee builder takes its
		 * organization from employedAt.
		 */
		@Override
		public OrganizationIdentityBuilder representing(OrganizationBuilder organization) {
			this.organization = organization.build();
			return this;
		}
		
		@Override
		public OrganizationIdentityBuilder representing(Organization organization) {
			this.organization = organization;
			return this;
		}
		
		@Override
		public OrganizationIdentityBuilder using(SecurityTokenServiceBuilder securityTokenService) {
			this.securityTokenService = securityTokenService.build();
			return this;
		}

		@Override
		public OrganizationIdentityBuilder using(SecurityTokenService securityTokenService) {
			this.securityTokenService = securityTokenService;
			return this;
		}
		
		/**
		 * The result reflects later setter calls on this builder, as the other identity builders'
		 * results do.
		 */
		@Override
		public OrganizationIdentity build() {
			return new OrganizationIdentity() {

				@Override
				public ServiceProvider getServiceProvider() {
					return serviceProvider;
				}

				@Override
				public ServiceConsumer getServiceConsumer() {
					return serviceConsumer;
				}
				
				@Override
				public SecurityTokenService getSecurityTokenService() {
					return securityTokenService;
				}
				
				// Always null, because this builder has no setter for a provider.
				@Override
				public IdentityProvider getIdentityProvider() {
					return null;
				}
				
				@Override
				public Organization getOrganization() {
					return organization;
				}
			};
		}
	}
	
	/**
	 * Holds two separate vaults, one from identifiedBy and one from encryptedBy. Nothing checks
	 * that they differ or that either is set.
	 */
	public static class IdentityProviderBuilderImpl implements IdentityProviderBuilder {

		private CredentialVault credentialVault;
		private CredentialVault encryptionVault;
		private String name;
		private String audience;
		
		@Override
		public IdentityProviderBuilder identifiedBy(CredentialVault credentialVault) {
			this.credentialVault = credentialVault;
			return this;
		}

		@Override
		public IdentityProviderBuilder encryptedBy(CredentialVault encryptionVault) {
			this.encryptionVault = encryptionVault;
			return this;
		}

		@Override
		public IdentityProviderBuilder named(String name) {
			this.name = name;
			return this;
		}

		@Override
		public IdentityProviderBuilder withAudience(String audience) {
			this.audience = audience;
			return this;
		}

		/**
		 * The returned provider reads all four fields live, so renaming the builder later renames
		 * every provider already built from it.
		 */
		@Override
		public IdentityProvider build() {
			return new IdentityProvider() {
				
				@Override
				public CredentialVault getCredentialVault() {
					return credentialVault;
				}
				
				@Override
				public CredentialVault getEncryptionVault() {
					return encryptionVault;
				}
				
				@Override
				public String getName() {
					return name;
				}
				
				@Override
				public String getAudience() {
					return audience;
				}
			};
		}
	}
	
	/**
	 * Only a vault and a name; both getters return null until set.
	 */
	public static class ServiceConsumerBuilderImpl implements ServiceConsumerBuilder {

		private CredentialVault credentialVault;
		private String name;
		
		@Override
		public ServiceConsumerBuilder identifiedBy(CredentialVault credentialVault) {
			this.credentialVault = credentialVault;
			return this;
		}

		@Override
		public ServiceConsumerBuilder named(String name) {
			this.name = name;
			return this;
		}

		@Override
		public ServiceConsumer build() {
			return new ServiceConsumer() {
				
				@Override
				public CredentialVault getCredentialVault() {
					return credentialVault;
				}
				
				@Override
				public String getName() {
					return name;
				}
			};
		}
	}
	
	/**
	 * Single-field builder: build() on an unset builder yields a provider whose audience is null.
	 */
	public static class ServiceProviderBuilderImpl implements ServiceProviderBuilder {

		private String audience;
		
		@Override
		public ServiceProviderBuilder withAudience(String audience) {
			this.audience = audience;
			return this;
		}

		@Override
		public ServiceProvider build() {
			return new ServiceProvider() {
				
				@Override
				public String getAudience() {
					return audience;
				}
			};
		}
	}
	
	/**
	 * Name and identifier are kept as the strings given, with no format check.
	 */
	public static class OrganizationBuilderImpl implements OrganizationBuilder {
		
		private String name;
		private String identifier;
		
		@Override
		public OrganizationBuilder named(String name) {
			this.name = name;
			return this;
		}
		
		@Override
		public OrganizationBuilder identifiedBy(String identifier) {
			this.identifier = identifier;
			return this;
		}
		
		@Override
		public Organization build() {
			return new Organization() {
				
				@Override
				public String getName() {
					return name;
				}
				
				@Override
				public String getIdentifier() {
					return identifier;
				}
			};
		}
	}
	
	/**
	 * The UUID is stored as passed and none is generated, so getUuid() returns null if
	 * identifiedBy is never called.
	 */
	public static class EmployeeBuilderImpl implements EmployeeBuilder {
		
		private UUID uuid;
		private String nationalRole;
		private String authorizationCode;
		
		@Override
		public EmployeeBuilder identifiedBy(UUID uuid) {
			this.uuid = uuid;
			return this;
		}
		
		@Override
		public EmployeeBuilder withNationalRole(String nationalRole) {
			this.nationalRole = nationalRole;
			return this;
		}
		
		@Override
		public EmployeeBuilder withAuthorization(String authorizationCode) {
			this.authorizationCode = authorizationCode;
			return this;
		}
		
		@Override
		public Employee build() {
			return new Employee() {
				
				@Override
				public UUID getUuid() {
					return uuid;
				}
				
				@Override
				public String getNationalRole() {
					return nationalRole;
				}
				
				@Override
				public String getAuthorizationCode() {
					return authorizationCode;
				}
			};
		}
	}
	
	/**
	 * Three setters share the onBehalfOf and onBehalfOfType pair, so only the latest one counts:
	 * parentOf("A") then guardianOf("B") leaves "B" with GuardianCustody, and "A" is lost.
	 */
	public static class CitizenBuilderImpl implements CitizenBuilder {
		
		private String identifier;
		private String onBehalfOf;
		/**
		 * Stays null along with onBehalfOf until a relation setter runs; each of those setters
		 * writes both fields in one call, so the pair always matches.
		 */
		private Citizen.OnBehalfOfType onBehalfOfType;
		
		@Override
		public CitizenBuilder identifiedBy(String identifier) {
			this.identifier = identifier;
			return this;
		}
		
		/**
		 * Tags the relation as PowerOfAttorney.
		 */
		@Override
		public CitizenBuilder actingOnBehalfOf(String onBehalfOf) {
			this.onBehalfOf = onBehalfOf;
			this.onBehalfOfType = Citizen.OnBehalfOfType.PowerOfAttorney;
			return this;
		}
		
		/**
		 * Same storage as actingOnBehalfOf, tagged ParentalCustody.
		 */
		@Override
		public CitizenBuilder parentOf(String childIdentifier) {
			this.onBehalfOf = childIdentifier;
			this.onBehalfOfType = Citizen.OnBehalfOfType.ParentalCustody;
			return this;
		}
		
		/**
		 * Same storage again, tagged GuardianCustody. A later identifiedBy leaves the relation
		 * intact, since it writes only identifier.
		 */
		@Override
		public CitizenBuilder guardianOf(String wardIdentifier) {
			this.onBehalfOf = wardIdentifier;
			this.onBehalfOfType = Citizen.OnBehalfOfType.GuardianCustody;
			return this;
		}
		
		/**
		 * Both on-behalf-of getters read live, so a later relation setter also updates a citizen
		 * that was already built.
		 */
		@Override
		public Citizen build() {
			return new Citizen() {

				@Override
				public String getIdentifier() {
					return identifier;
				}

				@Override
				public String getOnBehalfOfIdentifier() {
					return onBehalfOf;
				}

				@Override
				public Citizen.OnBehalfOfType getOnBehalfOfType() {
					return onBehalfOfType;
				}
			};
		}
	}
	
	/**
	 * Holds only a URI, stored as given and neither resolved nor validated here.
	 */
	public static class SecurityTokenServiceBuilderImpl implements SecurityTokenServiceBuilder {
		
		private URI uri;
		
		@Override
		public SecurityTokenServiceBuilder at(URI uri) {
			this.uri = uri;
			return this;
		}
		
		/**
		 * An unset builder gives a service whose getUri() returns null.
		 */
		@Override
		public SecurityTokenService build() {
			return new SecurityTokenService() {
				
				@Override
				public URI getUri() {
					return uri;
				}
			};
		}
	}
}
