// Stand-in for Cling's RenderingControlVariable: wrappers of jUPnP's RenderingControlVariable.Mute and .Volume.
package org.fourthline.cling.support.renderingcontrol.lastchange;

import org.jupnp.support.renderingcontrol.lastchange.ChannelMute;
import org.jupnp.support.renderingcontrol.lastchange.ChannelVolume;

public class RenderingControlVariable {

	public static class Mute {
		private final ChannelMute value;

		public Mute(org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable.Mute variable) {
			value = variable.getValue();
		}

		public ChannelMute getValue() {
			return value;
		}
	}

	public static class Volume {
		private final ChannelVolume value;

		public Volume(org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable.Volume variable) {
			value = variable.getValue();
		}

		public ChannelVolume getValue() {
			return value;
		}
	}
}
