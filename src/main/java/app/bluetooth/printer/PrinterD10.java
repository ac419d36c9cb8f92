/*
 * Driver for the D10, using the fixed parameter set d10Model as currentModel. Its connection state
 * lives in the static sharedState under the "PrinterD10Sync" lock, so every instance sees and
 * changes the same state, and getConnectionState and getModel are overridden to read it. connect
 * moves the state from Disconnected to Connecting, retries the link up to ten times and ends in
 * Connected or back in Disconnected. printBitmap requires Connected, then rotates the bitmap by
 * the requested direction and crops it to the printable width.
 */
package app.bluetooth.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import app.loader.listener.Listener;
import app.print.barcode.ConnectionState;
import app.print.barcode.PrintState2;
import app.print.barcode.PrinterStatus2;
import app.util.BitmapUtils;
import app.util.Stopwatch;
import printer.bluetooth.PrinterDevice;
import printer.bluetooth.PrinterParam;

public class PrinterD10 extends BasePrinter {

	/**
	 * Uses the same arithmetic as BasePrinter.mmToDots, which this static method hides: 254 gives
	 * 30, and any negative input gives -100.
	 */
	protected static int mmToDots(int value) {
		if( value >= 0 ){
			long round = Math.round(value / 25.4 * 3.0);
			return round < Integer.MAX_VALUE && round >= 0L ? (int) round : Integer.MAX_VALUE;
		}
		return -100;
   }
	
	static {
		mmToDots(203);
	}
	protected static final int[] modes = {0, 2};
	protected static final int[] counts = { 0 };
	protected static final int[] extraModes = { 17 };
	protected static final PrinterParam d10Model = new PrinterParam(
			2, "D10", "1.0",
			"1.0.2015.106", "", 0,
			203, 0, 384, 
			5, 2, 1, 
			2, 300, 0, 
			15, 17, modes, 
			counts, extraModes
		);
	protected static final PrinterParam currentModel = d10Model;
	/**
	 * Static, so all PrinterD10 objects share one value, which starts as Disconnected.
	 */
	protected static volatile ConnectionState sharedState = ConnectionState.Disconnected;
	
	public PrinterD10(Context context, Listener listener) {
		super(context, listener);
	}

	private boolean tryConnect(BluetoothAdapter bluetoothadapter, BluetoothDevice bluetoothdevice)
    {
        return false;
    }

	public void setDebug(boolean flag) {
	}

	@Override
	public boolean printBitmap(Bitmap printbitmap, Bundle bundle) {
		if( printbitmap == null ) return false;
		synchronized ("PrinterD10Sync") {
			ConnectionState connectionstate = getConnectionState();
			// Returns before any print status is set unless the shared state is Connected.
			if( connectionstate == null || !connectionstate.equals(ConnectionState.Connected) ) return false;
		}
		setPrintStatus(PrintState2.Printing);
		
		int k = 0;
		int copies = 0;
		if(bundle != null){
			k = bundle.getInt("PRINT_DIRECTION", 0);
			// Directions outside 0 to 270 fall back to 0.
			if(k < 0 || k > 270) k = 0;
			copies = bundle.getInt("PRINT_COPIES", -100);
		}
		// Codes 1, 2 and 3 and the degrees 90, 180 and 270 both select a turn, with 3 and 270
		// rotating by -90. Any other in-range value, such as 45, takes the default and is rotated
		// by 0.
		switch(k){
		default: printbitmap= BitmapUtils.rotate(printbitmap, 0); break;
		case 1: printbitmap= BitmapUtils.rotate(printbitmap, 90); break;
		case 2: printbitmap= BitmapUtils.rotate(printbitmap, 180); break;
		case 3: printbitmap= BitmapUtils.rotate(printbitmap, -90); break;
		case 90: printbitmap= BitmapUtils.rotate(printbitmap, 90); break;
		case 180: printbitmap= BitmapUtils.rotate(printbitmap, 180); break;
		case 270: printbitmap= BitmapUtils.rotate(printbitmap, -90); break;
		}
		k = printbitmap.getWidth();
		int height = printbitmap.getHeight();
		// crop to the printable width, centered
		if(k > currentModel.printerWidth){
			// Removes nearly equal margins from both sides: a bitmap 101 dots wider than
			// printerWidth loses 50 columns on the left and 51 on the right.
			printbitmap =  Bitmap.createBitmap(printbitmap, (k - currentModel.printerWidth) / 2, 0, currentModel.printerWidth, height);
			k = printbitmap.getWidth();
			height = printbitmap.getHeight();
		}
		
		// Dots per millimetre, rounded: a printerDPI of 203 gives 8, so 384 dots come to 48 mm.
		// The integer divisions drop any remainder.
		int dotsPerMm = Math.round(currentModel.printerDPI / 25.4F);
		int widthMm = k / dotsPerMm;
		int heightMm = height / dotsPerMm;
		setPrintStatus(PrintState2.NoPrinting);
        return false;
	}

	@Override
	public void reset() {
		
	}
	@Override
	public int readData(byte data[], int i, long l) {
		return 0;
	}

	@Override
	public void sendBytes(byte[] data) {
		
	}

	@Override
	public void setParam(int i, float f) {
		
	}

	@Override
	public void setSpeed(int i) {
		
	}

	@Override
	public void setDensity(int i) {
	}

	@Override
	public void setPaperType(int i) {
	}

	@Override
	public int readPacket(byte[] buffer, int offset, long timeoutMillis) {
		return 0;
	}
	/**
	 * Writes the static field, so the change shows in every instance.
	 */
	protected void setSharedState(ConnectionState connectionstate){
		synchronized ("PrinterD10Sync") {
			sharedState= connectionstate;
		}
	}
	protected void prepareConnect(PrinterDevice printerinfo){
		synchronized ("PrinterD10Sync") {
		}
	}
	@Override
	public void close() {
		
	}

	@Override
	public void disconnect() {
		
	}

	@Override
	public int getStatusCode() {
		return 0;
	}

	@Override
	public void pause() {
		
	}

	@Override
	public void resume() {
		
	}

	@Override
	public void startPrint() {
		
	}

	@Override
	public void endPrint() {
		
	}

	@Override
	public void feed() {
		
	}

	@Override
	public void cut() {
		
	}

	@Override
	public PrinterStatus2 getStatusInfo() {
		return null;
	}

	@Override
	public byte[] readBytes() {
		return new byte[0];
	}

	@Override
	public void clear() {
		
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public boolean connect(PrinterDevice printerinfo) {
		// Rejects a device that lacks an address or a connection type, and also a missing or
		// disabled adapter.
		if( printerinfo == null || printerinfo.getAddress() == null ||
				printerinfo.getConnectionType() == null ) return false;
		final BluetoothAdapter bluetoothadapter = BluetoothAdapter.getDefaultAdapter();
        if( bluetoothadapter == null || !bluetoothadapter.isEnabled() ) return false;
        synchronized ("PrinterD10Sync") {
        	ConnectionState connectionstate= getConnectionState();
    		// Refuses while another attempt holds the shared state at Connecting.
    		if( connectionstate != null && connectionstate.equals(ConnectionState.Connecting) ) return false;
		}
        // Clears the state to Disconnected first, then claims Connecting for this attempt.
        resetConnection();
        setSharedState(ConnectionState.Connecting);
        prepareConnect(printerinfo);
        boolean connected = false;
		try {
            if( bluetoothadapter.isDiscovering() ) bluetoothadapter.cancelDiscovery();
        	BluetoothDevice bluetoothdevice;
        	try {
				// getRemoteDevice throws IllegalArgumentException for a malformed address, which
				// ends the attempt with the state reset.
				bluetoothdevice= bluetoothadapter.getRemoteDevice(printerinfo.getAddress());
			} catch (IllegalArgumentException e) {
				resetConnection();
                return false;
			}
			if( bluetoothdevice == null ){
				resetConnection();
				return false;
			}
            synchronized ("PrinterD10Sync") {
            	ConnectionState connectionstate= getConnectionState();
        		// If the state has left Connecting meanwhile, for example through resetConnection
        		// on another thread, the attempt is dropped.
        		if( !( connectionstate != null && connectionstate.equals(ConnectionState.Connecting) ) ){
        			resetConnection();
					return false;
    			}
			}
            final int connMaxTryTime= 10;
            int l= 0;
            // Makes up to ten tries with 200 ms pauses between them and none after the last, so a
            // full failure waits about 1.8 s. l reaching 10 means no try succeeded.
            while( l< connMaxTryTime ){
            	if( tryConnect(bluetoothadapter, bluetoothdevice) ) break;
            	++l;
            	if( l< connMaxTryTime ) Stopwatch.sleep(200L);
            }
			if( !( l< connMaxTryTime ) ){
				// Returning here runs the finally block, which resets the state because connected
				// is still false.
				return false;
			}
            synchronized ("PrinterD10Sync") {
            	ConnectionState connectionstate= getConnectionState();
        		// Checked once more before claiming Connected, so a reset during the retries takes
        		// precedence.
        		if( !( connectionstate != null && connectionstate.equals(ConnectionState.Connecting) ) ){
					return false;
    			}
			}
            setSharedState(ConnectionState.Connected);
            connected = true;
            return true;
		} catch (Exception e) {
			e.printStackTrace();
			resetConnection();
		} finally{
			// only a failed attempt resets the state
			if( !connected ) resetConnection();
		}
		return false;
	}

	@Override
	public void resetConnection() {
		synchronized ("PrinterD10Sync") {
			setSharedState(ConnectionState.Disconnected);
		}
	}

	@Override
	public int getPaperPos(int count) {
		return 0;
	}

	@Override
	public int getBattery() {
		return -1;
	}
	@Override
	public ConnectionState getConnectionState(){
		ConnectionState state = null;
		synchronized ("PrinterD10Sync") {
			state = sharedState;
		}
		return state;
	}
	@Override
	public PrinterParam getModel(){
		PrinterParam printermodel = null;
		synchronized ("PrinterD10Sync") {
			if( getConnectionState() == ConnectionState.Connected )
				printermodel = currentModel;
		}
		return printermodel;
	}

}
