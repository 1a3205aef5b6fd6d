/*
 * Defines the constants of a small UDP control protocol and builds its packets. controlCommand
 * writes a nine-byte header, the parameter bytes and an XOR checksum into a buffer supplied by the
 * caller. The shared static sequence counter advances on every packet built.
 */
package cn.com.valrera.wifimusic.upgrade;

public class DLNAValreraProtocol 
{
	public static final int DEFAULT_PORT = 40088;	//默认端口号
	public static final int MAX_BUFFER = 256;		//Buffer大小
	/**
	 * Stored as a signed byte, so after 127 it wraps to -128 and the value sent cycles through all
	 * 256 byte values.
	 */
	public static byte sequence = 0;				//序列号
	
	public static final class DeviceType {
		public static final byte AM8230 = 1;
		public static final byte DM836 = 2;
		public static final byte DSP818 = 3;
		public static final byte I9 = 4;
		public static final byte TAI_SHAN_1 = 5;
	}
	
	public static final class CommandType {
		public static final byte QUERY_CMD = (byte) 0x80;			// [1000 0000] 查询数据命令
		public static final byte SET_CMD = (byte) 0x08;				// [0000 1000] 设置数据命令
	}
	
	public static final class ControlCommand {
		public static final int DEVICE_STATUS = 0x0006;						// 设备开关机状态			
		public static final int DEVICE_NAME = 0x000E;						// 设备名称
		public static final int SOFTWARE_VERSION = 0x0011;					// 设备软件版本
		public static final int FIRMWARE_UPGRADE = 0x0018;					// 软件升级
		public static final int TIMING_SETTINGS = 0x0017;					// 定时器设置
		public static final int TIMING_CANCEL = 0x001A;						// 取消定时器
		public static final int REQUEST_PAIR = 0x001D;						// 请求配对
		public static final int START_PAIR = 0x001F;						// 开始配对
		public static final int GET_ROUTER_NAME = 0x001E;					// 获取路由器名称
	}
	
	public static final class ResponseStatus {
		public static final byte SUCCESS = 0;								// 成功
		public static final byte INVALID_CMD = 1;							// 无效命令							
		public static final byte INVALID_PARAM = 2;							// 无效参数
		public static final byte ERROR_CHECKSUM = 3;						// 错误的校验码
		public static final byte INVALID_ID = 4;							// 无效ID
	}
	
	public static final class DeviceStatus {
		public static final byte DEVICE_OFF = 0;							// 设备关机状态
		public static final byte DEVICE_ON = 1;								// 设备开机状态
	}
	
	/**
	 * 获取校验码
	 * @param data 待校验数据
	 * @param len 待校验数据长度
	 * @return 返回校验码
	 */
	public static byte getChecksum(byte[] data, int len) {
		byte checksum = 0;
		if(len <= 0 || data == null)
			return checksum;
		
		// The result is the XOR of every byte, so {0x01, 0x02, 0x03} gives 0x00; a null array or a
		// non-positive length gives 0.
		checksum = data[0];
		for(int i=1; i<len; i++)
		{
			checksum = (byte) (data[i] ^ checksum);
		}
		
		return checksum;
	}
	
	/**
	 * 生成控制命令数据
	 * @param buf 保存命令数据的缓存
	 * @param cmd 控制命令
	 * @param cmdType 命令类型[查询/设置]
	 * @param deviceType 设备类型
	 * @param data 参数数据
	 * @param len 参数长度
	 * @return 返回控制命令数据长度
	 * <pre>
	 * 数据格式：
	 * 		位置		字节数				说明
	 * 		0x0000   	1(cmd/256)			命令高字节
	 * 		0x0001		1(cmd%256)			命令低字节
	 * 		0x0002		1					序列号
	 * 		0x0003		1(cmdType >> 4)		命令类型高4位
	 * 		0x0004		1					设备类型(高4位) | 命令类型低4位
	 * 		0x0005		1(0x00)				保留
	 * 		0x0006		1(0x00)				保留
	 * 		0x0007		1(0x00)				保留
	 * 		0x0008		1(len)				参数长度
	 * 		0x0009		n(参数长度)			参数内容
	 * 		0x0009+n	1					参数内容的校验码
	 * </pre>
	 */
	public static int controlCommand(byte[] buf, int cmd, int cmdType, byte deviceType, byte []data, byte len) {
		
		int index = 0;
		
		// Example: REQUEST_PAIR 0x001D with SET_CMD 0x08, device type 2 and two parameter bytes
		// gives 00 1D seq 00 28 00 00 00 02, then the two bytes and their XOR, 12 bytes in all.
		buf[index++] = (byte)(cmd/256);									//0x0000
		buf[index++] = (byte)(cmd%256);									//0x0001
		buf[index++] = sequence++;   									//0x0002
		buf[index++] = (byte)(cmdType >> 4);							//0x0003
		buf[index++] = (byte)((deviceType << 4) | (cmdType & 0x0F));	//0x0004
		buf[index++] = 0;												//0x0005
		buf[index++] = 0;												//0x0006
		buf[index++] = 0;												//0x0007
		buf[index++] = len;												//0x0008
		
		// With no parameters the packet is 10 bytes long and its checksum byte is 0; buf must hold
		// at least 10 plus len bytes.
		if(len > 0 && data != null)
		{
			System.arraycopy(data, 0, buf, index, len);
			index += len;
		}
		
		// The checksum covers only the parameter bytes, not the header.
		buf[index++] = getChecksum(data, len);
		
		return index;
	}
}
