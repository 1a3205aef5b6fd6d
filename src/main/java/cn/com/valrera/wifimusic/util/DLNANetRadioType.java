/*
 * Holds one group name and the stations under it. The list starts empty rather than null, and
 * getRadioList hands out the live list, so adding to it changes the group.
 */
package cn.com.valrera.wifimusic.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of the station list (a type or region name) with its stations.
 */
public class DLNANetRadioType {
	private String type = null;
	private List<DLNANetRadio> radioList = new ArrayList<DLNANetRadio>();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<DLNANetRadio> getRadioList() {
		return radioList;
	}

	public void setRadioList(List<DLNANetRadio> radioList) {
		this.radioList = radioList;
	}
}
