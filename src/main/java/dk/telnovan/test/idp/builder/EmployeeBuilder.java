/*
 * Fluent setters for an Employee's UUID, national role and authorization code, finished by
 * build().
 */
package dk.telnovan.test.idp.builder;

import dk.telnovan.test.idp.model.Employee;

import java.util.UUID;

public interface EmployeeBuilder {

	EmployeeBuilder identifiedBy(UUID uuid);
	EmployeeBuilder withNationalRole(String nationalRole);
	EmployeeBuilder withAuthorization(String authorizationCode);
	
	Employee build();
}
