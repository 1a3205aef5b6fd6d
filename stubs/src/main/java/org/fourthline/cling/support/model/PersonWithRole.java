// Stand-in for Cling's PersonWithRole, handing the work on to jUPnP's org.jupnp.support.model.PersonWithRole.
package org.fourthline.cling.support.model;

public class PersonWithRole extends org.jupnp.support.model.PersonWithRole {

	public PersonWithRole(String name, String role) {
		super(name, role);
	}
}
