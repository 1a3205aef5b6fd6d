// Stand-in for Cling's SeekMode, mapped by name to jUPnP's org.jupnp.support.model.SeekMode.
package org.fourthline.cling.support.model;

public enum SeekMode {
	TRACK_NR, ABS_TIME, REL_TIME, ABS_COUNT, REL_COUNT, CHANNEL_FREQ, TAPE_INDEX, FRAME
}
