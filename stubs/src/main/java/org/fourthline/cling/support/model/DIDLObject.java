// Stand-in for Cling's DIDLObject, on jUPnP's org.jupnp.support.model.DIDLObject (Class and Property are jUPnP's).
package org.fourthline.cling.support.model;

import java.util.List;

public abstract class DIDLObject extends org.jupnp.support.model.DIDLObject {

	/** A copy of an object that jUPnP made or parsed. */
	protected DIDLObject(org.jupnp.support.model.DIDLObject other) {
		super(other);
	}

	public DIDLObject setWriteStatus(WriteStatus writeStatus) {
		setWriteStatus(org.jupnp.support.model.WriteStatus.valueOf(writeStatus.name()));
		return this;
	}

	/** Raw, as the app iterates it with Iterator<DIDLObject.Property>. */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List getProperties() {
		return super.getProperties();
	}
}
