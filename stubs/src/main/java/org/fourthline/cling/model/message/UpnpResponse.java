// Stand-in for Cling's UpnpResponse, a copy of the status of jUPnP's org.jupnp.model.message.UpnpResponse.
package org.fourthline.cling.model.message;

public class UpnpResponse extends org.jupnp.model.message.UpnpResponse {

	public UpnpResponse(int statusCode, String statusMessage) {
		super(statusCode, statusMessage);
	}

	public static UpnpResponse wrap(org.jupnp.model.message.UpnpResponse response) {
		return response == null ? null : new UpnpResponse(response.getStatusCode(), response.getStatusMessage());
	}
}
