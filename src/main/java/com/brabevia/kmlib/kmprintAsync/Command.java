/*
 * Holds the shared integer codes for this print library: rotation directions, printer status
 * values, page-control and device-type codes, gap types, motor modes and languages. It also holds
 * default settings with their allowed ranges, and address types. The Default_ values are assembled
 * into a single PrinterParam that serves as a ready-made default device description.
 */
package com.brabevia.kmlib.kmprintAsync;

import com.brabevia.kmlib.kmcommon.device.PrinterParam;

public class Command {

	/**
	 * Directions come in two sets, indices 0 to 3 and angles 90, 180 and 270. Direction.valueOf
	 * accepts either set and reduces angles modulo 360, so 0 and 360 both mean the unrotated
	 * direction.
	 */
	public static final int DIR_HORIZONTAL = 0;// 横向输出
	public static final int DIR_ROTATERIGHT90 = 1;// 向右旋转90°
	public static final int DIR_ROTATE180 = 2;// 旋转180°
	public static final int DIR_ROTATELEFT90 = 3;// 向左旋转90°
	
	public static final int DIR_ROTATERIGHT90_ANGLE = 90;// 向右旋转90°
	public static final int DIR_ROTATE180_ANGLE = 180;// 旋转180°
	public static final int DIR_ROTATELEFT90_ANGLE = 270;// 向左旋转90°
    
	/**
	 * Status codes are grouped by tens. 0 to 2 are working states, 10 and 11 concern the job and
	 * page, and 20 the environment. 30 to 36 cover power, head, cover and paper conditions.
	 */
	public static final byte KMIP_PRINTABLE = (byte)0x0;//正常状态 Normal status
	public static final byte KMIP_ISPRINTING = (byte)0x1;//正在打印中	Is Printing
	public static final byte KMIP_ISROTATING = (byte)0x2;//正在落纸 Rotating
	public static final byte KMIP_NOJOB = (byte)10;//没有打印任务 No job
	public static final byte KMIP_PAGENOTREADY = (byte)11;//页面未就绪 Page is not ready
	public static final byte KMIP_ENVNOTREADY = (byte)20;//环境未就绪 Environment is not ready
	public static final byte KMIP_VOLTOOLOW = (byte)30;//电压过低 Voltage too low
	public static final byte KMIP_VOLTOOHIGH = (byte)31;//电压过高 Voltage too high
	public static final byte KMIP_TPHNOTFOUND = (byte)32;	//没有检测到热敏头 Heat sensor not found
	public static final byte KMIP_TPHTOOHOT	= (byte)33;	//热敏头过热；Heat sensor is too hot
	public static final byte KMIP_COVEROPENED =(byte)34;	//打印机盖板被打开 Printer cover opened
	public static final byte KMIP_NOPAPER = (byte)35;//没有检测到打印纸张 Paper is empty
	public static final byte KMIP_TPHOPENED = (byte)36;//热敏头打开 Heat sensor opened
	
	//打印页面控制
	public static final byte PAGE_CONTROL_GO_TO_NEXT_GAP = (byte)0x01;	//到下一个碟纸点 transfer to next position of carton
	public final static byte PAGE_CONTROL_STOP_PRINT_AND_MOTOR = (byte)0x02;	//停止打印并关闭打印电机 stop printing and close motor
	
	public static final int DEVICE_TYPE_INVALID_VALUE = 0;
	public static final int DEVICE_TYPE_HEAT_TRANSFER = 0x01;// 热转印
	public static final int DEVICE_TYPE_HEAT_SENSITIVE = 0x02;// 热敏
	public static final int DEVICE_TYPE_PRINTER_MAX = 63;// 打印机最大值
	public static final int DEVICE_TYPE_CONSUMABLE_WRITER = 240;// 写碳带器
	public static final int DEVICE_TYPE_OTHER_DEVICE = 255;// 未知设备

	public static final int GAP_NONE = 0; // 连续送纸
	public static final int GAP_HOLE = 1; // 竖孔
	public static final int GAP_GAP = 2;// 横缝隙
	public static final int GAP_BLACK = 3;// 黑标
	public static final int GAP_UNSET = 4;// 未设定

	/**
	 * Motor mode codes are not consecutive. Default_CapMotorMode lists 0, 22 and 12, that is auto,
	 * maximum power and economical, and leaves out 116.
	 */
	public static final int MOTOR_MODE_AUTO = 0; // 自动模式
	public static final int MOTOR_MODE_MAX_POWER = 22; // 电机输出最大力量
	public static final int MOTOR_MODE_MIN_SOUND = 116; // 电机转动动作声音最小
	public static final int MOTOR_MODE_ECONOMICAL = 12; // 电机节能

	public static final int LANGUAGE_CHINESE = 17; // 中文
	public static final int LANGUAGE_ENGLISH = 1; // 英文
	
	/**
	 * These DEFAULT_ values match the Default_ constants below (density 5, speed 2, quality 1, gap
	 * type 2, gap length 300). They are separate constants, so changing one does not change the
	 * other.
	 */
	public static final int DEFAULT_PRINT_DIRECTION = 0;
	public static final int DEFAULT_PRINT_DENSITY = 5;
	public static final int DEFAULT_PRINT_SPEED = 2;
	public static final int DEFAULT_PRINT_QUALITY = 1;
	public static final int DEFAULT_GAP_TYPE = 2;
	public static final int DEFAULT_GAP_LEN = 300;
	public static final int DEFAULT_AUTO_POWEROFF = 15;
	public static final int DEFAULT_MOTOR_MODE = MOTOR_MODE_AUTO;
	public static final int DEFAULT_LANGUAGE = LANGUAGE_CHINESE;
	
	public static final int PRINT_QUALITY_LOW = 0;
	public static final int PRINT_QUALITY_MID = 1;
	public static final int PRINT_QUALITY_HIGH = 2;
	
	/**
	 * Allowed ranges for the settings. BitmapPackageT20.start checks its Bundle values only
	 * against 0 to 255, not against these limits.
	 */
	public static final int MIN_PRINT_DIRECTION = 0;
	public static final int MAX_PRINT_DIRECTION = 270;
	public static final int MIN_PRINT_DENSITY = 0;
	public static final int MAX_PRINT_DENSITY = 19;
	public static final int MIN_PRINT_SPEED = 0;
	public static final int MAX_PRINT_SPEED = 4;
	public static final int MIN_PRINT_QUALITY = 0;
	public static final int MAX_PRINT_QUALITY = 2;
	public static final int MIN_GAP_TYPE = 0;
	public static final int MAX_GAP_TYPE = 4;
	public static final int MIN_GAP_LEN = 0;
	public static final int MIN_AUTO_POWEROFF = 0;
	public static final int MIN_MOTOR_MODE = 0;
	public static final int MIN_LANGUAGE = 0;
	
	public static final int DEVICE_ADDRTYPE_UNKNOWN = 0;
	/** Bolu 2.0 设备 */
	public static final int DEVICE_ADDRTYPE_BOLU_2_0 = 16;
	/** Bolu BLE 模式 */
	public static final int DEVICE_ADDRTYPE_BOLU_BLE = 20;
	/** WIFI 设备 */
	public static final int DEVICE_ADDRTYPE_WIFI_TYPE = 0xf0;
	public static final int DEVICE_ADDRTYPE_WIFI_MASK = 0xf0;
	
	public static final int Default_Language = 17;
	public static final String Default_DeviceVersion = "1.0";
	public static final int Default_GapLen = 300;
	public static final String Default_DeviceAddress = "";
	public static final int Default_MotorMode = 0;
	/**
	 * At 203 dpi, 384 dots is about 48 mm of print width, or 48 bytes per row. 384 is also the row
	 * cap in BitmapPackageT20.
	 */
	public static final int Default_PrinterWidth = 384;
	public static final int Default_PrintCPCL = 0;
	public static final String Default_DeviceName = "IDXXX-XXXXXXXX";
	public static final String Default_SoftwareVersion = "1.0.2015.108";
	public static final int Default_PrintSpeed = 2;
	public static final int Default_PrintDensity = 5;
	/**
	 * Gap types 0 and 2 are continuous feed and horizontal gap; the language list below holds 17
	 * and 1, Chinese and English.
	 */
	public static final int[] Default_CapGapType = new int[] { 0, 2 };
	public static final int Default_AutoPowerOff = 15;
	public static final int Default_DeviceType = 2;
	public static final int Default_DeviceAddrType = 0;
	public static final int Default_PrintQuality = 1;
	public static final int Default_PrinterDPI = 203;
	public static final int[] Default_CapLanguage = new int[] { 17, 1 };
	public static final int[] Default_CapMotorMode = new int[] { 0, 22, 12 };
	
	public static final int Default_GapType = 2;
	
	/**
	 * Built once when the class loads, so every reader of this field gets the same PrinterParam
	 * instance. The twenty arguments are passed by position, so their order must match the
	 * PrinterParam constructor.
	 */
	public static final PrinterParam Default_PrinterParam = new PrinterParam(Default_DeviceType, 
			Default_DeviceName, Default_DeviceVersion, Default_SoftwareVersion,
			Default_DeviceAddress, Default_DeviceAddrType, Default_PrinterDPI, Default_PrintCPCL, 
			Default_PrinterWidth, Default_PrintDensity, Default_PrintSpeed, Default_PrintQuality, 
			Default_GapType, Default_GapLen, Default_MotorMode, Default_AutoPowerOff, Default_Language, 
			Default_CapGapType, Default_CapMotorMode, Default_CapLanguage);
}
