// Stand-in for Cling's UnsignedIntegerFourBytes, handing the work on to jUPnP's (final) UnsignedIntegerFourBytes.
package org.fourthline.cling.model.types;

/**
 * Unlike Cling's, it has no getValue.
 */
public class UnsignedIntegerFourBytes {
	private final org.jupnp.model.types.UnsignedIntegerFourBytes value;

	public UnsignedIntegerFourBytes(long value) {
		this.value = new org.jupnp.model.types.UnsignedIntegerFourBytes(value);
	}

	public org.jupnp.model.types.UnsignedIntegerFourBytes unwrap() {
		return value;
	}

	@Override
	public String toString() {
		return value.toString();
	}
}
