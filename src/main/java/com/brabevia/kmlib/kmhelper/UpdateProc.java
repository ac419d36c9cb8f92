/*
 * Upgrades printer firmware from .bin files bundled as app assets, running the whole exchange on a
 * background thread and reporting through an UpgradeCallback. RequestUpdatePrinterSys picks the
 * packet size for the connection type and asks RequestUpdatePrinterCheck for candidate files. It
 * lets the user choose one when several qualify and passes the chosen name to doUpdateApp.
 * doUpdateApp confirms with the user and answers the printer's upgrade code with a DES-encrypted
 * reply. It then sends a start command with the file length, the data in sized packets, and a stop
 * command carrying a CRC. Packet size, running CRC, callback and stop flag are static fields
 * shared by every call.
 */
package com.brabevia.kmlib.kmhelper;

import android.content.Context;

import app.crypto.Crc32;
import app.crypto.DesCipher;

import com.brabevia.kmlib.dialog.DialogPrompt;
import com.brabevia.kmlib.dialog.DialogSelect;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMAssets;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMTask;
import com.brabevia.kmlib.kmcommon.device.PrinterBLE;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmprintsdk.utils.AssetsReader;

import java.util.List;

public class UpdateProc {

    /**
     * Payload bytes per data packet; the 120 default is replaced on each RequestUpdatePrinterSys
     * call, by the BLE size minus 8 or by 256.
     */
    private static int DATA_PACKET_MAXSIZE = 120;	//单包大小
    /**
     * Pause between data packets, passed to KMTask.Sleep; only the BLE path takes it from
     * PrinterBLE.BLEPRINTDELAY, otherwise it is 0 and the pause is skipped.
     */
    private static int DATA_PACKET_DELAY;		//包间延时


    public static String assetVersion;
    /**
     * Printer version string from the last RequestUpdatePrinterCheck, compared against candidate
     * file names.
     */
    private static String curVersion;

    /**
     * Running CRC over the bytes sent by printer_update_loop; it is reset to 0xFFFFFFFF at the
     * start of each transfer and sent by printer_update_stop_boot.
     */
    private static long printer_update_crc32;
    /**
     * Bytes decoded from the file name's CRC text, set just before either stop command;
     * printer_update_stop sends its first four.
     */
    private static byte[] printer_update_crc32_bytes;

    /**
     * When true, older firmware files are also offered, and extra confirmation dialogs show the
     * key exchange and the end of the transfer.
     */
    private static boolean bDebug;

    /**
     * Set by RequestUpdateStop and cleared when an update starts; the worker checks it between
     * steps, and at some checks it returns without calling the callback.
     */
    private static boolean m_bStopUpdate;

    
    /**
     * Only raises the flag; a running update notices it at its next check, and printer_update_loop
     * does not check it between packets.
     */
    public static void RequestUpdateStop()
    {
    	m_bStopUpdate = true;
    }

    /**
     * Returns the asset .bin names that suit the connected printer. Names and the version are
     * split on '_' into six fields. A file is kept only when fields 0 and 3 match the printer's,
     * it differs from the version ignoring case, and, unless bDebug, it does not sort lower as
     * text. Example: version A_1_x_P_y_z keeps A_2_x_P_y_z.bin but drops B_2_x_P_y_z.bin.
     */
    public static List<String> RequestUpdatePrinterCheck()
    {
        curVersion = kmhelperGlobal.getPrintSync().m_printer.QueryVersionSync();
        String[] vs1 = curVersion.split("_");
        // If the version does not have six fields, every file fails the test and the list comes
        // back empty.
        final List<String> strs = KMAssets.getFiles("*.bin");

        for (int i = 0; i < strs.size(); i++)
        {
        	// Keeps the part before the first dot, so the .bin extension is left out of the
        	// comparison.
        	String s1 = strs.get(i).split("\\.")[0];
        	String[] vs2 = s1.split("_");
        	
        	if (    (vs2.length != 6)
        			|| (vs1.length != 6)
        			|| (!vs2[0].equals(vs1[0]) || !vs2[3].equals(vs1[3]))		//升级文件为不可用类型
        			|| (s1.compareToIgnoreCase(curVersion) == 0)				//升级文件版本号与原版本相同
        			|| (	!bDebug 
        					&& s1.compareToIgnoreCase(curVersion) < 0			//升级文件版本号比原版本旧
        			)
        	)
        	{
        		strs.remove(i);
        		// Steps back after removing, so the element shifted into slot i is examined next
        		// instead of skipped.
        		i--;
        	}
        }

        return strs;
    }
    
    /**
     * Returns at once while the work runs on a new thread; this path always upgrades type 0, the
     * application.
     */
    public static void RequestUpdatePrinterSys(final Context ctx, final UpgradeCallback callback)
    {
		m_callback = callback;
		m_bStopUpdate = false;
		
	    new Thread(new Runnable() 
	    {
	    	
	        @Override
	        public void run() 
	        {

				if (!kmhelperGlobal.getPrintSync().isPrinterOpen())
				{
					if (m_callback != null)
					{
						m_callback.onState(0, "未联接打印机");
					}
					return;
				}

				// Must run before printer_update_loop, which splits the file by these values.
				if (kmhelperGlobal.getInstance().getDevice().getAddressType() == AddressType.BLE)
				{
					DATA_PACKET_MAXSIZE = PrinterBLE.BLEPCKSIZEUSED - 8; // 最大传输长度 ( ble包长度 - 8）
					DATA_PACKET_DELAY = PrinterBLE.BLEPRINTDELAY;
				} else
				{
					DATA_PACKET_MAXSIZE = 256; // 最大传输长度
					DATA_PACKET_DELAY = 0; // 包间延时
				}
	    		
	        	String flName = null;
	        	
	   			final List<String> strs = RequestUpdatePrinterCheck();

	   			if (strs.size() > 0)
	   			{
		   			if (strs.size() > 1)
		   			{
			            String[] sitems = new String[strs.size()];
			            strs.toArray(sitems);
	
			            // A negative index means the user dismissed the list; it ends the update
			            // with status 0.
			            int idx = DialogSelect.Sync("选择升级文件", sitems, null, 0);
		                if (idx < 0)
		                {
		                	if (m_callback != null)
		                		m_callback.onState(0, "取消选择固件升级文件");
		                	return;
		                }

			            flName = sitems[idx];
		            	
		   			}
		   			else
		   			{
		   				flName = strs.get(0);
		   			}

	                // A stop request during file selection ends the thread without any callback.
	                if (m_bStopUpdate) return;
	                
                	doUpdateApp(ctx, flName, 0);
	   			}
	        	else
	   			{
	            	if (m_callback != null)
	            		m_callback.onState(0, "无需升级");
	   			}

	        }
	    }).start();
    	
    }
    
    /**
     * doUpdateApp passes the file length to onStartProgress as max and the cumulative bytes sent
     * to onProgress. onState gets status 0 for any failure or cancellation and 1 for completion.
     */
    public interface UpgradeCallback
    {
    	void onStartProgress(int max, String prompt);
    	void onProgress(int value, String prompt);
    	void onState(int status, String prompt);
    }
    
    private static UpgradeCallback m_callback;
    
    // 升级类型：0 ：应用  1 ：系统
    private static void doUpdateApp(final Context ctx, final String fl, int upgradeType)
    {
	   	// Every failing step reports status 0 and returns. Data reaches the printer only after the
	   	// user confirms, the key check passes and the printer is still open.
	   	Clog.v("使用文件 %s 升级  %d", fl, upgradeType);

	   	if (upgradeType < 0 || upgradeType > 1) 
		{
			if (m_callback != null)
				m_callback.onState(0, "升级类型错误");
    		return ;
		}
		
    	// The whole file is held in memory; its length becomes both the start command's size field
    	// and the progress maximum.
    	byte[] bytes = AssetsReader.loadFile(ctx, fl);
    	if (bytes == null)
    	{
    		if (m_callback != null)
    			m_callback.onState(0, "读固件升级文件错误");
	   			Clog.v("读文件 %s 错误", fl);
	   			return;
    	}
    	
   		int updateLength = bytes.length;
		Clog.v("文件长度为=%d", updateLength);
		
		if (m_bStopUpdate) return;

	   	// The file name must contain "_CRC_" followed by at least eight hex characters, or the
	   	// update is refused. For example, "A_B_C_D_CRC_1234ABCD" gives ver "A_B_C_D" and crc "1234ABCD",
	   	// which also makes the six underscore fields the check requires.
	   	String[] vc = fl.split("_CRC_");
	   	if (vc.length < 2 || vc[1].length() < 8)
	   	{
	   		if (m_callback != null)
	   			m_callback.onState(0, "固件升级文件名错误");
	   		return;
	   	}
	   	
	   	String ver = vc[0];
	   	// Only the first eight characters count, so a trailing extension such as .bin is dropped.
	   	String crc = vc[1].substring(0, 8);

	   	String info = "将升级"+ upgradeTypeName(upgradeType) + "为版本："+ver+",CRC=" + crc;
		String msg = info + "\n继续吗？";
		// DialogPrompt.YesNo returning -1 is taken as consent and any other value cancels; the
		// same test is used at each later prompt.
		if (DialogPrompt.YesNo(msg) != -1)
		{
			if (m_callback != null)
				m_callback.onState(0, "取消升级");
			return;
		}
		
		if (m_bStopUpdate || !kmhelperGlobal.getPrintSync().isPrinterOpen()) 
		{
			if (m_callback != null)
				m_callback.onState(0, "打印机已关闭，不能继续升级");
			return;
		}

		// The printer supplies a random code and receives it back encrypted by DesCipher after
		// initTables. A getACK result of 0 within the 3000 timeout is taken as acceptance.
		byte[] randomKey = kmhelperGlobal.getPrintSync().m_printer.QueryUpgradeCodeSync();

		DesCipher.initTables();
		byte[] verifyCode = DesCipher.encrypt(randomKey);
	    kmhelperGlobal.getPrintSync().m_printer.sendUpgrade(verifyCode);

	    int resultVerify = kmhelperGlobal.getPrintSync().m_printer.getACK(3000);
	    
	    if (m_bStopUpdate) return;
        
	    if (bDebug)
	    {
	    	msg = "随机数为：" + KMString.bytesToHexStr(randomKey) + "\n"
	    			+ "验证码为：" + KMString.bytesToHexStr(verifyCode) + "\n"
	    			+ "验证结果为：" + String.valueOf(resultVerify) + "\n"
	    			+ "继续吗？";
			// Declining in debug mode returns without calling the callback.
			if (DialogPrompt.YesNo(msg) != -1)
			{
				return;
			}
	    }
	    
		if (resultVerify != 0)
		{
			if (m_callback != null)
				m_callback.onState(0, "升级密钥验证错误");
			return ;
		}

		if (m_bStopUpdate || !kmhelperGlobal.getPrintSync().isPrinterOpen()) 
		{
			if (m_callback != null)
				m_callback.onState(0, "打印机已关闭，不能继续升级");
			return;
		}

		// Its write result is not checked, so a failed clear does not stop the update.
		clear_printer_status();
        
        //开始升级
	    if (printer_update_start(updateLength) < 0)
	    {
			if (m_callback != null)
				m_callback.onState(0, "打印机升级初始错误 !!!!");
	    		return ;
	    }
	    else
	    {
			if (m_callback != null)
				m_callback.onStartProgress(updateLength, "开始传输");
	    }

	    if (printer_update_loop(bytes, updateLength) < 0)
	    {
			if (m_callback != null)
				m_callback.onState(0, "打印机升级文件传输错误 !!!!");
	    		return ;
	    }
	    else
	    {
	    	Clog.v("打印机升级文件传输 OK!");
	    	
	    	if (bDebug)
	    	{
	    		msg = "升级内容传输完毕" + "\n"
    				+ "继续吗？";
	    		if (DialogPrompt.YesNo(msg) != -1)
	    		{
	    			if (m_callback != null)
		    			m_callback.onState(0, "取消激活 !!!!");
	    			return;
	    		}
	    	}

	    	if (!kmhelperGlobal.getPrintSync().isPrinterOpen()) 
    		{
	    		if (m_callback != null)
	    			m_callback.onState(0, "打印机已关闭，不能继续升级");
    			return;
    		}
	    }
	    
	    // Type 0 ends with printer_update_stop and type 1 with printer_update_stop_boot; both run
	    // only after the transfer succeeded.
	    if (upgradeType == 0)
	    {
	        printer_update_crc32_bytes = KMString.decodeHex(crc);

	    	if (printer_update_stop() < 0)
	    	{
	  			if (m_callback != null)
	    		m_callback.onState(0, "完成升级动作错误 !!!!");
	    		return ;
	    	}
	    	else
	    	{
	    		if (m_callback != null)
	    			m_callback.onState(1, "升级动作完成OK! 打印机已关闭，需要重启动!!");
	    	}
	    }
	    else if (upgradeType == 1)
	    {
	        printer_update_crc32_bytes = KMString.decodeHex(crc);
	        
			if (printer_update_stop_boot() < 0)
			{
	  			if (m_callback != null)
		    		m_callback.onState(0, "完成升级动作错误 !!!!");
	    		return ;
			}
	    	else
	    	{
	    		if (m_callback != null)
	    			m_callback.onState(1, "升级动作完成OK! 打印机已关闭，需要重启动!!");
	    	}
	    }

    }
    
    private static String upgradeTypeName(int ut)
    {
    	if (ut == 0)
    		return "应用程序";
    	else
    		return "ROOT程序";
    }

    /********************************************************************************
     Function:		清除打印机状态 
     Description:		清除打印机状态	可能残留的数据
     Input:			无
     Output:			无
     Return:		无
     Other:			无
     ********************************************************************************/
	private static void clear_printer_status()
	{
	    byte[] buf = new byte[64];
	
		for	(int i = 0; i < 64; i++)
		{
			buf[i] = 0;
		}
	    Clog.v("clear printer status");
		printer_usb_write(buf, 64, 2000L);
	}
    
    
    /********************************************************************************
    Function:		发送升级开始命令 
    Description:		发送升级开始命令
    Input:			文件长度
    Output:			无
    Return:		0 成功，-1 失败
    Other:			无
    ********************************************************************************/
   private static int printer_update_start(int flsize)
   {
       final byte[] up_start_cmd = {0x1d, 0x69, 0x50};
       byte[] up_buf= new byte[12]; 
       
       for (int i = 0; i < up_start_cmd.length; i++) 
       {
           up_buf[i] = up_start_cmd[i];
       }
       
       // The length goes low byte first. Example: 70000 is 0x00011170, sent as 70 11 01 00, so 7
       // of the 12 buffer bytes are written.
       up_buf[3] = (byte)(flsize & 0xFF);
       up_buf[4] = (byte)((flsize>>8) & 0xFF);
       up_buf[5] = (byte)((flsize>>16) & 0xFF);
       up_buf[6] = (byte)((flsize>>24) & 0xFF);

       printer_usb_write(up_buf, up_start_cmd.length+4, 2000L);

       //返回信息
       int ret = kmhelperGlobal.getPrintSync().m_printer.getACK(3000);
       // Only an ACK of 0 counts as success.
       if(ret != 0) 
	   {
           Clog.v("printer_update_start data error\r\n");
           return -1;
       }
       else 
	   {
           return 0;

       }
   }

	
   /********************************************************************************
    Function:		CRC校验码
    Description:		CRC校验算法
    Input:			数据
    Output:			CRC结果
    Return:		无
    Other:			无
    ********************************************************************************/

	private static void printer_update_crc32_helper(byte[] dt, int len)
	{
	    // Feeds each byte to Crc32.update, carrying the value across packets in the static field.
	    for (int i = 0; i < len; i++) 
		{
	        printer_update_crc32 = Crc32.update(printer_update_crc32, dt[i]);
	    }
	}
	
   private static int printer_update_loop(byte[] fldata, int fllen )
   {    
       byte UpdateCmd[] = {0x1d, 0x69, 0x51};  //发送数据命令
       byte udt_buf[] = new byte[1024]; //发送缓冲区
       byte cmd_buf[] = new byte[1024]; //发送缓冲区
       int remoteSize;             //获取一包数据的大小
       int offset;                 //偏移量  
       
       // Reset so the CRC covers only this transfer's bytes.
       printer_update_crc32 = 0xFFFFFFFFL;
       
       offset = 0;
       for (int i = 0; i < UpdateCmd.length; i++) 
	   {
           udt_buf[i] = UpdateCmd[i];
       }
              
       // Packet count for logging only. For example, 600 bytes in 256-byte packets gives
       // ceil(2.34) = 3, logged as 2, 1, 0.
       int packRemainingCnt = (int) Math.ceil((float)fllen/(float)DATA_PACKET_MAXSIZE); //剩余包数
       
       while( fllen > 0 )
       {	//一包数据的大小
           // Packets are full size until the last one; for 600 bytes at 256 that is 256, 256, 88.
           remoteSize = fllen > DATA_PACKET_MAXSIZE?DATA_PACKET_MAXSIZE:fllen;
           // The length field is two little-endian bytes after the 1D 69 51 command, so data
           // starts at index 5 and each write sends 5 + remoteSize bytes. remoteSize must stay
           // within the 1019 bytes left in the 1024-byte buffer.
           udt_buf[3] = (byte)(remoteSize & 0xFF);
           udt_buf[4] = (byte)((remoteSize>>8) & 0xFF);  //准备数据包长度
           
           // The CRC is taken from this copy before it is placed behind the header.
           System.arraycopy(fldata, offset, cmd_buf, 0, remoteSize);  //cmd_buf = fldata
           printer_update_crc32_helper(cmd_buf, remoteSize);
           
           System.arraycopy(cmd_buf, 0, udt_buf, 5, remoteSize);  //udt_buf[5] = cmd_buf
   
           int ret = printer_usb_write(udt_buf, UpdateCmd.length+2+remoteSize, 5000L);

           Clog.v("WRITE [%d]= %d字节", --packRemainingCnt, remoteSize);
           
           // A short write aborts the whole transfer with -1; packets already sent are not resent.
           if(ret != 0)
           {
               return -1;
           }

           if (DATA_PACKET_DELAY > 0)
           {
   			KMTask.Sleep(DATA_PACKET_DELAY);
           }
           
           // Adding and then subtracting 8 leaves fllen and offset moved by exactly the payload
           // size.
           remoteSize += 8;
           fllen -= (remoteSize - 8);    //剩余文件长度
           offset += (remoteSize - 8);   //文件数据偏移
           
           if (m_callback != null)
           {
        	   // offset is the total bytes sent, so it reaches the file length given to
        	   // onStartProgress.
        	   m_callback.onProgress(offset, "");		//发包后显示进度
           }
       }
       
       return 0;
   }

	   
   /********************************************************************************
    Function:		发送升级结束命令
    Description:		发送升级结束命令
    Input:			无
    Output:			无
    Return:		0 成功，-1 失败
    Other:			无
    ********************************************************************************/
   private static int printer_update_stop()
   {
       // Stop command 1D 69 52 with a four-byte CRC field, acknowledged by getACK returning 0.
       final byte[] up_start_cmd = {0x1d, 0x69, 0x52};
       byte[] up_buf= new byte[12];
       
       for (int i = 0; i < up_start_cmd.length; i++) 
       {
           up_buf[i] = up_start_cmd[i];
       }
       
       up_buf[3] = (byte)(printer_update_crc32 & 0xFF);
       up_buf[4] = (byte)((printer_update_crc32>>8) & 0xFF);
       up_buf[5] = (byte)((printer_update_crc32>>16) & 0xFF);
       up_buf[6] = (byte)((printer_update_crc32>>24) & 0xFF);

       // These assignments replace the computed CRC bytes written just above, so the value sent is
       // the first four bytes decoded from the file name's CRC, in that order.
       up_buf[3] = (byte)(printer_update_crc32_bytes[0] & 0xFF);
       up_buf[4] = (byte)((printer_update_crc32_bytes[1]) & 0xFF);
       up_buf[5] = (byte)((printer_update_crc32_bytes[2]) & 0xFF);
       up_buf[6] = (byte)((printer_update_crc32_bytes[3]) & 0xFF);
 
       
       printer_usb_write(up_buf, up_start_cmd.length+4, 2000L);
       
       //返回信息
       int ret = kmhelperGlobal.getPrintSync().m_printer.getACK(3000);
       if(ret != 0) 
	   {
           Clog.v("printer_update_stop error");
           return -1;
       } 
	   else 
	   {
           Clog.v("printer_update_stop OK\r\n");
       }
       return 0;
   }    
   
   /********************************************************************************
    Function:		发送升级结束命令
    Description:	发送ROOT程序升级结束命令
    Input:			无
    Output:			无
    Return:			0 成功，-1 失败
    Other:			无
   ********************************************************************************/
   private static int printer_update_stop_boot()
   {
       // Boot stop command 1D 69 53 carries the CRC computed during the transfer, low byte first.
       // The reply is read directly rather than through getACK.
       final byte[] up_start_cmd = {0x1d, 0x69, 0x53};
       byte[] up_buf= new byte[12];
       byte[] up_get_buf= new byte[12];
       
       for (int i = 0; i < up_start_cmd.length; i++) 
       {
           up_buf[i] = up_start_cmd[i];
       }
       
       up_buf[3] = (byte)(printer_update_crc32 & 0xFF);
       up_buf[4] = (byte)((printer_update_crc32>>8) & 0xFF);
       up_buf[5] = (byte)((printer_update_crc32>>16) & 0xFF);
       up_buf[6] = (byte)((printer_update_crc32>>24) & 0xFF);
       
       //发送停止信息
       printer_usb_write(up_buf, up_start_cmd.length+4, 2000);
       
       //返回信息

       int ret = printer_usb_read(up_get_buf, 3, 8000);
       // printer_usb_read returns the length only on a full read, so any value other than 3 means
       // a short or failed read.
       if(ret != 3)   //读取命令 发送crc返回状态
	   {
           Clog.v("printer_update_start len error");
           return -1;
       }
       //分析返回信息
       if( (up_get_buf[0] != 0x1e) || (up_get_buf[1] != 0x20) ) 
	   {
           Clog.v("printer_update_start data error\r\n");
           return -1;   
       } 
	   // The reply must be 1E 20 followed by status 0x00 for success; any other status byte is
	   // failure.
	   if(up_get_buf[2] == 0x00) 
	   {
           return 0;
       }
       else 
	   {

           return -1;
       }
   }
   
   /**
    * Writes a fixed command sequence and returns 0 without reading any reply or checking the
    * write.
    */
   private int getRandomKey() 
	{
       byte[] verInStartCmd = {0x10, 0x1b, 0x10, 0x1b, 0x20,
               0x16, (byte) 0x09, 0x30,
               0x02,
               0x10,0x58}; 

        printer_usb_write(verInStartCmd, verInStartCmd.length, 2000L);

        return 0;
	}
     
	@SuppressWarnings("unused")
	private void dump_printer_ver() 
	{
       // Expects a 34-byte reply, the header 1E 0A followed by 32 bytes that are copied into
       // tempBuf for the log line.
       byte[] verInStartCmd = {0x10, 0x07, 0x03}; 
       byte[] up_get_buf = new byte[64];
       byte[] tempBuf = new byte[64];
       int ret;

       printer_usb_write(verInStartCmd, verInStartCmd.length, 2000L);

       ret = printer_usb_read(up_get_buf, 32 + 2, 3000L);
       if (ret != 32 + 2)
       {
           Clog.v("dump_printer_ver len error\r\n");
           return;
       }
       //分析返回信息
       if ((up_get_buf[0] != 0x1e) || (up_get_buf[1] != 0x0a))
       {
           Clog.v("dump_printer_ver data error\r\n");
           return;
       } else 
		{
           System.arraycopy(up_get_buf, 2, tempBuf, 0, ret - 2);
           Clog.v("ver dump " + tempBuf.toString().toString());
       }

   }
	
   /********************************************************************************
    Function:		向打印机写数据
    Description:	写入指定长度的数据
    Input:			数据，长度，超时
    Output:			无
    Return:			0 成功，-1 失败
    Other:			无
   ********************************************************************************/
   private static int printer_usb_write(byte[] buf ,int len , long timeout )
   {
       // Returns 0 only when writedata reports exactly len bytes; a partial write and an error
       // both give -1.
       int ret = 0;

		ret = kmhelperGlobal.getPrintSync().m_printer.writedata( buf, len, timeout);
       if(ret != len)
	   {
           Clog.v("zzl_printer_write error %d(%d)", 2, ret);
           return -1;
       }

       return 0;
   }
   
   private static int printer_usb_read(byte[] buf ,int len , long timeout )
   {
       // Returns len on a full read and -1 otherwise, so callers compare the result with the
       // length they asked for.
       int ret = 0;

	   ret = kmhelperGlobal.getPrintSync().m_printer.readdata( buf, len, timeout);
       if(ret != len) 
	   {
           Clog.v("zzl_printer_write error %d", 2);
           return -1;
       }
       return len;
   }
   
}
