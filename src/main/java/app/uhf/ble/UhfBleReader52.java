/*
 * Drives a UHF reader over a Transport: single inventory, version and data reads are synchronous
 * request and reply, while continuous inventory is streamed. startInventoryTag sends the start
 * command and then starts two worker threads. The transport's data listener pushes every incoming
 * byte into byteQueue and through feedFrame. ParseThread rebuilds frames from byteQueue, puts
 * parsed tag lists on tagQueue, and records gaps in tag sequence numbers in retransmitSeqs.
 * SendThread keeps requesting sequence numbers, re-requesting recorded gaps first, while
 * readTagFromBufferList drains tagQueue. stopInventory sends the stop command until feedFrame sees
 * the acknowledgement or about two seconds pass, then stopThreads clears running, which ends both
 * loops.
 */
package app.uhf.ble;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import app.uhf.log.LogUtil;
import com.rscja.team.qcom.deviceapi.BleProtocol;
import com.rscja.team.qcom.deviceapi.DefaultProtocol;
import com.rscja.team.qcom.deviceapi.ProtocolProvider;
import reader.ReaderCore;
import api.Callback;
import api.ConnectionState;
import api.ExtendedReader;
import api.ProtocolCodec;
import api.ScanCallback2;
import api.Transport;
import model.TagData;
import util.HexUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UhfBleReader52 extends ReaderCore implements ExtendedReader, Callback {

	private static UhfBleReader52 instance = null;
	protected ProtocolCodec protocol = null;
	/**
	 * getInstance sets this to 1 before it constructs the instance, so the constructor always
	 * picks BleProtocol when reached through getInstance.
	 */
	public static int deviceModel = 1;
	private Transport sender = null;
	/**
	 * Ring of sequence numbers still to be re-requested. Zero marks an empty slot, because valid
	 * sequence numbers run from 1 to maxSeq. ParseThread writes it and SendThread scans it.
	 */
	private int retransmitSeqs[] = new int[100];
	private volatile boolean running = false;
	private ParseThread parseThread =null;
	private SendThread sendThread =null;
	/**
	 * Unit of every SendThread sleep; the waits below are multiples of these 5 ms.
	 */
	private int sendIntervalMs = 5;
	/**
	 * Bounded to 10240 batches; ParseThread uses offer, so a batch is dropped silently when the
	 * queue is full.
	 */
	private LinkedBlockingQueue<List<TagData>> tagQueue=new LinkedBlockingQueue<List<TagData>>(1024 * 10);
	/**
	 * Created fresh by each startInventory and set to null by stopThreads; ParseThread keeps its
	 * own reference taken at construction.
	 */
	private LinkedBlockingQueue<Byte> byteQueue;
	
	public void setSender(Transport conn) {
		sender = conn;
	}

	protected byte[] transceive(byte[] bs, int timeout) {
		if (sender != null) {
			return sender.encodeFrame(bs, timeout);
		} else {
			return null;
		}

	}
	
	public static synchronized UhfBleReader52 getInstance() {
		deviceModel = 1;
		if (instance == null) {

			synchronized (UhfBleReader52.class) {
				if (instance == null) {
					instance = new UhfBleReader52();
				}
			}
		}
		return instance;

	}

	private UhfBleReader52() 
	{
		if (deviceModel == 1) {
			protocol = BleProtocol.getInstance();
		}
		else {
			protocol = DefaultProtocol.getInstance();
		}
	}

	@Override
	public void connect(String tag, Callback<Object> callback) {

	}

	@Override
	public boolean init(Context context) {
		return false;
	}

	/**
	 * True only when the transport reports a version whose first entry is at least 2 and whose
	 * second is at least 20, checked separately: {2,20} and {3,25} pass, but {3,5} fails. The
	 * array must hold at least two entries.
	 */
	private boolean isSupportedChannels() {
	    if (sender != null) {
	        int[] version = sender.getSupportedChannels();
	        if (version != null) {
	            if (version[0] >= 2 && version[1] >= 20) {
	                return true;
	            } else {
	                return false;
	            }
	        } else {
	            return false;
	        }
	    } else {
	        return false;
	    }
	    
    }

	@Override
	public boolean startInventoryTag() {
		LogUtil.debug("RFIDWithUHFBLEN52", "startInventoryTag being");

		byte[] frame = protocol.buildStartInventoryCmd();
		// Fails early without starting any thread when the transport does not accept the start
		// frame.
		if (!sendBytes(frame)) {
			return false;
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Runs after a 100 ms pause, so the worker threads and the listener are set up only after
		// the start command has gone out.
		startInventory();
		return true;
	}

	@Override
	public boolean isSupported() {
		return false;
	}

	@Override
	public boolean isInventorying() {
		return running;
	}

	@Override
	public synchronized boolean stopInventory() {
		// Nothing is sent when inventory is not running, and the call still reports success.
		if (!running) {
			LogUtil.warn("RFIDWithUHFBLEN52", "stopInventory() isRuning=false");
			return true;
		}

		LogUtil.debug("RFIDWithUHFBLEN52", "stopInventory");

		// Reset before sending, so an acknowledgement seen in an earlier stop cannot end this wait
		// early.
		stopAck = false;

		byte[] stopCmd = protocol.buildStopInventoryCmd();
		sendBytes(stopCmd);
		
		//最多等待2秒，收到停止应答则提前结束
		int count = 0; 
		int faileCount = 1;
		// Up to 100 rounds of 20 ms, about 2 s. The command is resent at counts 0, 25, 50 and 75,
		// so it goes out up to five times counting the first send. The loop ends as soon as the
		// listener thread sets stopAck through feedFrame.
		while (count < 100 && !stopAck) {
			if(count % 25 == 0){
				LogUtil.debug("RFIDWithUHFBLEN52", "发送停止命令!==========>"+faileCount);
				sendBytes(stopCmd);
				faileCount++;
			}
			count++;
			SystemClock.sleep(20);
		}
		// This pause runs whether or not the acknowledgement arrived, before the worker loops are
		// told to end.
		SystemClock.sleep(300);
		
		LogUtil.debug("RFIDWithUHFBLEN52", "stopInventory 准备停止线程!");
		
		stopThreads();
		return true;
	}

	@Override
	public void disconnect() {

	}

	@Override
	public void release() {

	}

	@Override
	public synchronized List<TagData> readTagFromBufferList() {
		try {
			// Waits at most 1 ms. Each call returns one parsed batch, or null when nothing is
			// queued or the wait is interrupted.
			List<TagData> list = tagQueue.poll(1, TimeUnit.MILLISECONDS);
			return list;
		} catch (InterruptedException e) {
			return null;
		}
	}

	@Override
	public TagData inventorySingleTag() {
		byte[] frame = protocol.buildSingleInventoryCmd();
		byte[] resp = transceive(frame, 1000);
		if (resp != null && resp.length > 0) {
			return protocol.parseSingleTag(resp);
		} else {
			return null;
		}
	
	}

	@Override
	public String readData(String power, int mem,
            int wordAddr, int cnt) {
		return readDataWithFilter(power, 0, 0, 0, "00", mem, wordAddr, cnt);
	}

	@Override
	public String getVersion() {
		byte[] frame = protocol.buildVersionCmd();
		byte[] resp = transceive(frame, 1000);
		if (resp != null && resp.length > 0) {
			return protocol.parseVersion(resp);
		} else {
			return null;
		}

	}

	@Override
	public void setScanCallback(ScanCallback2 callback) {

	}

	@Override
	public String readDataWithFilter(String accessPwd, int mem, int wordAddr, 
	        int cnt, String data, int maskMem, int maskAddr, int maskLen) {
		byte[] frame = protocol.buildReadDataCmd(accessPwd, mem, wordAddr, cnt,
			 data, maskMem, maskAddr, maskLen);
		byte[] value = transceive(frame, 1000);
		if (value != null && value.length > 0) {
			return protocol.parseReadData(value);
		} else {
			return null;
		}
	

	}

	@Override
	public void onStateChanged(ConnectionState state, Object extra) {
		LogUtil.debug("RFIDWithUHFBLEN52", "getStatus  status=" + state);
		if(state==ConnectionState.DISCONNECTED){
			stopThreads();
		}
	}

	@Override
	public ConnectionState getConnectStatus() {
		
		return null;
	}
	
	@Override
	public int getErrorCode() {
		
		return 0;
	}
	
	/**
	 * Nine-byte sliding window over the incoming stream, used only to spot the stop
	 * acknowledgement. frameLen persists between calls, so a frame split across two notifications
	 * is still matched.
	 */
	private byte[] frameBuffer = new byte[9];
	private int frameLen = 0;
	private volatile boolean stopAck = false;
	
	/**
	 * Appends each byte and, once nine are held, compares the window with a fixed nine-byte
	 * pattern. It then shifts the window left by one, so every later byte tests a new nine-byte
	 * position in the stream.
	 */
	private void feedFrame(byte[] data) {
		if (data!=null && data.length > 0) {
			for (int i = 0; i < data.length; i++) {
				frameBuffer[frameLen++] = data[i];
				if (frameLen >= frameBuffer.length) {
					// Drops the count back to 8, so after the shift the next byte lands in the
					// last slot.
					frameLen -= 1;
					if (((frameBuffer[0] & 0xFF) == 0xA5)//判断包头
							&& ((frameBuffer[1] & 0xFF) == 0x5A)
							&& ((frameBuffer[2] & 0xFF) == 0x00)//判断长度
							&& ((frameBuffer[3] & 0xFF) == 0x09)
							&& ((frameBuffer[4] & 0xFF) == 0x8D)//判断响应命令码
							&& ((frameBuffer[5] & 0xFF) == 0x01)//判断stopAck
							&& ((frameBuffer[6] & 0xFF) == 0x85)//判断stopAck
							&& ((frameBuffer[7] & 0xFF) == 0x0D)//判断包尾
							&& ((frameBuffer[8] & 0xFF) == 0x0A))
					{
						stopAck = true;
					}
					
					for (int j = 0; j < frameBuffer.length - 1; j++) { //把后面的数据往前移一位，后面会被丢弃
						frameBuffer[j] = frameBuffer[j + 1];
					}
				}
			}
		}
	}
	
	public void startInventory() {
        // Setup runs only when no parse thread exists, that is on the first start or after
        // stopThreads. The listener below is installed again on every call. byteQueue has to be
        // created before ParseThread is constructed, because ParseThread copies the field when it
        // is built.
        if (parseThread == null) {
            LogUtil.debug("RFIDWithUHFBLEN52", "startInventoryThread");
            // 重置补发队列
            Arrays.fill(retransmitSeqs, 0);
            byteQueue = new LinkedBlockingQueue<Byte>(1024 * 10);
            tagQueue.clear();
            // Set before the threads start; both loops check this flag and would exit at once if
            // it were false.
            running = true;
            receivedBytes = 0;
            parseThread = new ParseThread();
            parseThread.start();
            sendThread = new SendThread();
            sendThread.start();
        }
        sender.setDataListener(new Transport.DataListener() {
            @Override
            public void onData(byte[] data) {
                if (data != null) {
                	// Every chunk is checked for the stop acknowledgement, even when byteQueue is
                	// null.
                	feedFrame(data);
                    receivedBytes += data.length;
                    // Local copy, so stopThreads setting the field to null during the loop cannot
                    // cause a null dereference; bytes that arrive after a stop are dropped. add
                    // throws IllegalStateException once 10240 bytes are waiting.
                    LinkedBlockingQueue<Byte> queue = byteQueue;
                    if (queue != null) {
                        for (int i = 0; i < data.length; i++) {
                            queue.add(data[i]);
                        }
                        if (LogUtil.isDebug()) {
                            LogUtil.debug("RFIDWithUHFBLEN52", "queueReceive.size=" + queue.size());
                        }
                    }
                }
            }
        });

    }

    /**
     * Only clears running and drops the references, so the next startInventory builds new threads
     * and a new queue. It does not wait for the old threads to finish their current loop.
     */
    public void stopThreads() {

        running = false;
        if (parseThread != null | sendThread != null) {
            if (sendThread != null) {
            	sendThread = null;
            }
            if (parseThread != null) {
            	parseThread = null;
            }
            byteQueue = null;
        }
    }
    
    /**
     * Reports the result of the transport's verify call, or false when no transport is set.
     */
    public boolean sendBytes(byte[] bytes) {
        if (sender != null) {
            return sender.verify(bytes);
        }
        return false;
    }

    /**
     * First waits up to 60 × 5 ms = 300 ms. Each loop after that sleeps 25 ms and then requests
     * the next sequence number. When more than 80 ms have passed since the last scan, it first
     * re-requests one recorded gap. The scan does not clear the slot it re-requests; ParseThread
     * clears it when that sequence arrives.
     */
    private class SendThread extends Thread {
    	
        @Override
        public void run() {
        	long current = SystemClock.uptimeMillis();
        	//延时300毫秒以后再发
        	for (int i = 0; i < 60; i++) {
				SystemClock.sleep(sendIntervalMs);
				if(!running) {
					break;
				}
			}
            int repeatCount = 0;
            while (running) {
                try {
                	for (int i = 0; i < 5; i++) {
                		Thread.sleep(sendIntervalMs);
                		if(!running) {
    						break;
    					}
					}
                    
                    //如果有需要补发的包，先把丢失的包发出去
                    //每隔80毫秒检查一次补发队列
                    if (SystemClock.uptimeMillis() - current > 80) { 
                        current = SystemClock.uptimeMillis();
                        for (int j = 0; j < retransmitSeqs.length; j++) {
                            if (retransmitSeqs[j] != 0) {
                                // 补发包
                                LogUtil.debug("RFIDWithUHFBLEN52", "补发 sendThread  index =" + retransmitSeqs[j]);
                                byte[] bytes = ProtocolProvider.getBleProtocol().buildSequenceCmd(retransmitSeqs[j]);
                                sendBytes(bytes);

                                for (int i = 0; i < 5; i++) {
        							Thread.sleep(sendIntervalMs);
        							if(!running) {
            							break;
            						}
        						}
                                // Only the first non-empty slot is re-requested per scan, so other
                                // recorded gaps wait for later scans.
                                break;
                            } else {
                                // Reached for each empty slot, so a stop during the scan ends the
                                // thread directly.
                                if(!running) {
                                	LogUtil.debug("RFIDWithUHFBLEN52", "跳出发送线程222");
                                    return;
                                }
                            }
                        }
                    }
                    //按顺序发送下一个包
                    repeatCount++;
                    // Cycles 1 to maxSeq: after 10000 the next request is 1, and the check also
                    // covers a wrapped negative count.
                    if (repeatCount <= 0 || repeatCount > maxSeq) {
                        repeatCount = 1;
                    }
                    byte[] binData = ProtocolProvider.getBleProtocol().buildSequenceCmd(repeatCount);
                    sendBytes(binData);
                } catch (InterruptedException e) {
                    if (LogUtil.isDebug()) {
                        LogUtil.warn("RFIDWithUHFBLEN52", "sendThread  InterruptedException =" + e.toString());
                    }
                }
            }
            LogUtil.debug("RFIDWithUHFBLEN52", "跳出发送线程111");
        }
    }

    /**
     * Two states: searching for a frame header while receiveStart is false, then collecting bytes
     * until the buffer ends with 0x0D 0x0A and reaches the declared length.
     */
    private class ParseThread extends Thread {
    
        List<Byte> buffer = new ArrayList<Byte>();
    
        int lastSeq = 0;
    
        int retransmitPos = 0;
        /**
         * Captured at construction, so this thread keeps reading the queue it was started with
         * even after stopThreads sets the field to null.
         */
        LinkedBlockingQueue<Byte> queue = byteQueue;
        StringBuilder log = new StringBuilder();
    
        @Override
        public void run() {
            buffer.clear();
            boolean receiveStart = false;
            int invalidLength = 0;
            int validLength = 0;
            while (running) {
                try {
                    // The 10 ms timeout lets the loop recheck running even when no data arrives.
                    Byte tmpByte = queue.poll(10, TimeUnit.MILLISECONDS);
                    if (tmpByte != null) {
                        buffer.add(tmpByte);
                    }
                    // More than five bytes are needed because the header check reads index 4.
                    if (buffer.size() > 5) {
                        if (!receiveStart) {
                            // If the two header bytes match and byte 4 is 0xE1, collection starts.
                            // If the header matches but the code differs, the whole buffer is
                            // discarded. Otherwise one leading byte is dropped and the search
                            // retries.
                            if (((buffer.get(0) & 0xFF) == 0xA5) && ((buffer.get(1) & 0xFF) == 0x5A)) {
                                if ((buffer.get(4) & 0xFF) == 0xE1) {
                                    receiveStart = true;
                                    continue;
                                } 
                                buffer.clear();
                            } else {
                                buffer.remove(0);
                            }
                            continue;
                        } else {
                            //检查是否完整包
                            if (((buffer.get(buffer.size() - 2)) == 0x0D) && ((buffer.get(buffer.size() - 1)) == 0x0A)) {
                                
                                // Big-endian length from bytes 2 and 3. With 0x00 0x20 the length
                                // is 32, so a 0x0D 0x0A pair seen before 32 bytes is treated as
                                // payload and collection continues.
                                int commandLengh = ((buffer.get(2) & 0xFF) << 8) | (buffer.get(3) & 0xFF);
                                
                                if (buffer.size() < commandLengh) {//数据还未接收完
                                    continue;
                                } 
                                
                                //解析包
                                List<TagData> list = null;
                                // The parser is chosen per frame from the transport's reported
                                // version.
                                if (isSupportedChannels()) {
                                    list = ProtocolProvider.getBleProtocol().parseTagListWithChannels(toBytes(buffer, buffer.size()));
                                } else {
                                    list = ProtocolProvider.getBleProtocol().parseTagList(toBytes(buffer, buffer.size()));
                                }
                                if (list != null && list.size() > 0) {
                                    if (!TextUtils.isEmpty(list.get(0).getEpc())) {
    									// Only the first tag's EPC is checked, but the whole list
    									// is queued.
    									tagQueue.offer(list);
    								}
                                    validLength += buffer.size();
                                    if (LogUtil.isDebug()) {
                                        log = new StringBuilder();
                                        log.append("接收的数据长度:" + receivedBytes);
                                        log.append("解析总长度:" + (validLength + invalidLength));
                                        log.append(", 有效长度:" + validLength);
                                        log.append(", 无效的长度:" + invalidLength);
                                        log.append(",  解析数据成功,接收到的原始数据:");
                                        log.append(HexUtil.bytesToHex(toBytes(buffer, buffer.size()), buffer.size()));
                                        log.append("   ===>");
                                        log.append("标签数量:" + list.size());
                                        log.append(", 标签信息:");
                                    }
                                    for (int i = 0; i < list.size(); i++) {
                                        TagData tag = list.get(i);
                                        int seq=tag.getIndex();
                                        if (seq - lastSeq > 1) {
                                            Log.i("RFIDWithUHFBLEN52", "receive seq:" + seq + ",last seq:" + lastSeq);
                                        }
                                        // The first tag after a start only sets lastSeq.
                                        if (lastSeq != 0) {
                                            // 序号在10000处回绕
                                            int gap;
                                            // Sequence numbers wrap at 10000. With lastSeq 9998
                                            // and seq 2 the gap is 2 + 10000 - 9998 = 4, so 9999,
                                            // 10000 and 1 are recorded as missing.
                                            if (seq > lastSeq) {
                                                gap = seq - lastSeq;
                                            } else {
                                                gap = seq + 10000 - lastSeq;
                                            }
                                            // A repeated number, or one 50 or more ahead, such as
                                            // an older seq after wrapping (lastSeq 100, seq 90
                                            // gives 9990), counts as a resent packet. Its slots
                                            // are cleared and lastSeq is left unchanged. A gap of
                                            // 1 records nothing and just advances lastSeq.
                                            if (gap <= 0 || gap >= 50) {
                                                // 补包回来了，则从补发队列删除
                                                for (int j = 0; j < retransmitSeqs.length; j++) {
                                                    if (seq == retransmitSeqs[j]) {
                                                        retransmitSeqs[j] = 0;
                                                    }
                                                }
                                            } else {
                                                // 有缺包，需要记录补发
                                                for (int j = 1; j < gap; j++) {
                                                    LogUtil.debug("RFIDWithUHFBLEN52", "补发*****************add package:" + (lastSeq + j));
                                                    retransmitSeqs[retransmitPos++] = (lastSeq + j - 1) % 10000 + 1;
                                                    // The write position wraps at 100, so new gaps
                                                    // overwrite the oldest entries.
                                                    if (retransmitPos >= retransmitSeqs.length) {
                                                        retransmitPos = 0;
                                                    }
                                                }
                                                lastSeq = seq;
                                            }
                                        } else {
                                            lastSeq = seq;
                                        }

                                        if (LogUtil.isDebug()) {
                                            log.append(" 索引:");
                                            log.append(tag.getIndex());
                                            log.append(" epc:");
                                            log.append(tag.getEpc());
                                            log.append(", ");
                                        }
                                    }
                                    
                                    if (LogUtil.isDebug()) {
                                        LogUtil.debug("RFIDWithUHFBLEN52", log.toString());
                                    }
                                    
                                } else {
                                    // Frames that parse to no tags are counted as invalid and
                                    // logged, except for one fixed frame string.
                                    invalidLength += buffer.size();
                                    String errorStr = HexUtil.bytesToHex(toBytes(buffer, buffer.size()), buffer.size());
                                    if (!"A55A000AE10000EB0D0A".equals(errorStr)) {
                                        LogUtil.debug("RFIDWithUHFBLEN52", "解析错误，接收到的原始数据：" + errorStr);
                                    }
                                }
                                // After each complete frame the buffer is emptied and header
                                // search resumes.
                                buffer.clear();
                                receiveStart = false;
                            } else if (buffer.size() > 1024 * 10) { //数据丢失，解析有问题，缓存满了，需要重新开始解析
                                invalidLength += buffer.size();
                                if (LogUtil.isDebug()) {
                                    LogUtil.debug("RFIDWithUHFBLEN52", "接收到的原始数据 ParseTagRunnable  list.size()>1024  clear()");
                                }
                                buffer.clear();
                                receiveStart = false;
                            }

                        }

                    }
                } catch (InterruptedException e) {
                    if (LogUtil.isDebug()) {
                        LogUtil.debug("RFIDWithUHFBLEN52", "ParseTagRunnable  InterruptedException =" + e.toString());
                    }
                }
            }
        }
    }
    
    /**
     * Copies the first maxLen bytes, or returns null when the list holds fewer.
     */
    private byte[] toBytes(List<Byte> buffers, int maxLen) {
        if (buffers == null || buffers.size() < maxLen) {
            return null;
        }
        byte[] data = new byte[maxLen];
        for (int i = 0; i < maxLen; i++) {
            data[i] = buffers.get(i);
        }
        return data;
    }
    
    /**
     * Written by the listener thread and read only for the debug log line.
     */
    private long receivedBytes = 0;
    private int maxSeq = 10000;

}
