/*
 * Identity for an employee, adding the employee and their organization.
 */
package dk.telnovan.test.idp.model;

public interface EmployeeIdentity extends Identity {

    Organization getOrganization();

    Employee getEmployee();
}
