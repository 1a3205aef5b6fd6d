// Stand-in for Cling's SortCriterion, handing the work on to jUPnP's org.jupnp.support.model.SortCriterion.
package org.fourthline.cling.support.model;

public class SortCriterion extends org.jupnp.support.model.SortCriterion {

	public SortCriterion(boolean ascending, String propertyName) {
		super(ascending, propertyName);
	}
}
