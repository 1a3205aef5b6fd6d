// Stand-in for Cling's AndroidUpnpService: what AndroidUpnpServiceImpl's binder hands out, backed by jUPnP.
package org.fourthline.cling.android;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

/**
 * Cling's interface also has get() and getConfiguration(); this stub offers only these two.
 */
public interface AndroidUpnpService {

	Registry getRegistry();

	ControlPoint getControlPoint();
}
