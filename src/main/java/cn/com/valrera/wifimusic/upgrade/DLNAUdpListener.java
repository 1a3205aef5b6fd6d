/*
 * DLNAUdp delivers each received datagram through this callback; only the first length bytes of
 * receiveData are valid.
 */
package cn.com.valrera.wifimusic.upgrade;

public interface DLNAUdpListener {
	/**
	 * UDP数据监听
	 * @param receiveData 接收到的数据
	 * @param length 数据长度
	 * @param deviceIP 源设备的IP
	 */
	public void onUdpReceiveData(byte [] receiveData, int length, String deviceIP);
}
