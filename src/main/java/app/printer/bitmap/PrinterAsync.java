/*
 * Drives a Bluetooth SPP label printer from one message thread with two StateHandler machines. The
 * main machine takes a printer from disconnected through pending, bonding, connecting, parameter
 * setup, idle, checking, printing and parameter get/set states. The bond machine switches the
 * adapter on, bonds a device or runs discovery. Public calls such as selectPrinter,
 * requestConnect, select and cancelPrinting only post messages; handleMessage2 passes each one to
 * the main machine, whose dispatchMessage first offers it to the bond machine through
 * routeBondEvent. A handler that returns 2 parks a copy of the message in pendingMessages, and a
 * later state replays parked messages to the front of the queue. Packets go out through
 * writePacket, and PrinterReader replies are decoded by handleResponse into reportedParams,
 * printStatus or bufferBudget, which then wake the current state with event 268435456.
 */
package app.printer.bitmap;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import app.bluetooth.event.BluetoothEvent;
import app.bluetooth.printer.BluetoothUtils;
import app.bluetooth.printer.PrinterReader;
import app.loader.listener.Listener;
import app.print.barcode.ConnectionState;
import app.print.barcode.ConnectionType;
import app.print.barcode.PrintStep;
import app.print.barcode.PrinterModel;
import app.print.barcode.PrinterProperty;
import app.print.barcode.PrinterStatus2;
import app.util.HexUtils;
import app.util.KMApplication;
import app.util.Logger;
import app.util.MessageCopier;
import app.util.MessageWorkerThread;
import app.util.SignalGate;
import app.util.StateHandler;
import app.util.StringUtils;
import app.util.Stopwatch;
import com.brabevia.kmlib.kmcommon.view.MessageBroadcaster;
import printer.bluetooth.NfcPrinterInfo;
import printer.bluetooth.PrinterDevice;
import printer.bluetooth.PrinterParam;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Singleton built by getInstance. Fields shared with the connect thread, the reader callbacks and
 * the broadcast receivers are read and written under lock. Every progress callback logs,
 * broadcasts a text message and then forwards to the registered listener.
 */
public class PrinterAsync extends MessageWorkerThread implements AddressTypeMapper, Listener {
   public static final Logger LOG = Logger.getLogger("ASYNC", 1);
   private static PrinterAsync instance;
   // Waiting times in seconds between automatic reconnect attempts
   protected static long[] RETRY_DELAYS_SECONDS = {2L, 5L, 11L, 23L, 47L};
   /**
    * Armed by onPrepared, onProgress and onComplete each time one of those printer events is
    * reported.
    */
   protected final SignalGate eventGate = new SignalGate();
   /**
    * Copies of messages a handler answered with 2. They stay here until removeDeferredMessages
    * replays them or cancelMessagesByMask drops them, and the list is set back to null whenever it
    * empties.
    */
   private ArrayList<Message> pendingMessages;
   /**
    * Bits OR-ed in by cancelByMask. handleMessage2 cancels any arriving message whose what
    * intersects them, until the type-2 cancel message itself arrives, takes the bits into its arg1
    * and clears them.
    */
   private int deferredMask;
   /**
    * Last state reported through setConnectionState; compared there so that an unchanged state is
    * not reported again.
    */
   private ConnectionState connectionState = ConnectionState.Disconnected;
   private Context context;
   /**
    * Printer the main machine works with. The disconnected and pending states set it from a select
    * or reconnect, and the 2130706673 branch of the disconnected state clears it.
    */
   private PrinterDevice currentPrinter = null;
   /**
    * Last printer passed to selectPrinter; connectPendingPrinter re-sends it for automatic
    * reconnects.
    */
   private PrinterDevice pendingPrinter;
   /**
    * Parameters in force for currentPrinter; pushParams replaces the whole object and
    * handleCheckEvent resets it to the template when it belongs to another address.
    */
   public PrinterParam configParams;
   /**
    * Working copy that handleResponse fills from printer replies; pushParams publishes it only
    * when it differs from configParams.
    */
   private PrinterParam reportedParams;
   /**
    * Builds the packets of the current page; handlePreparePrintEvent picks the builder by model,
    * and the print state's 2130706674 branch drops it.
    */
   private BitmapPackageBuilder pagePrinter;
   /**
    * Next packet to send for the current copy, or null once nextPacket has nothing more.
    */
   private CommandBuffer currentBuffer;
   /**
    * Passed to prepare with each page and reset to 0 by the print state's 2130706674 branch.
    */
   private int jobSeq;
   /**
    * Bytes the printer last said it can accept (block count × 512), reduced by every packet
    * written; only T10 sends wait on it.
    */
   private int bufferBudget;
   /**
    * Bitmap of the page in progress; reportPrintFailure reports only when it is set.
    */
   private Bitmap pageBitmap;
   /**
    * Copies asked for through the PRINT_COPIES bundle key, never below 1.
    */
   private int copies;
   /**
    * Number of the copy being sent. A negative value -n means copy n is queued but not yet
    * announced with PrintCopyStart.
    */
   private int copyIndex;
   /**
    * Incremented for each page that enters print preparation, and reported with the page's start,
    * success and finish.
    */
   private int pageSeq;
   /**
    * Last status decoded from a 112 reply. sendStatusRequest sets it to KMIP_ENVNOTREADY, so the
    * print handlers keep polling until a fresh reply overwrites it.
    */
   private PrinterStatus2 printStatus;
   /**
    * Automatic reconnect attempts so far. The connected and disconnected states reset it, and the
    * pending state counts each scheduled retry.
    */
   private int retryCount;
   /**
    * First payload byte of the last 91 reply.
    */
   protected int lastResponseByte;
   protected Listener listener;
   /**
    * socket, inputStream, outputStream and reader are set together when a connection succeeds and
    * cleared together by closeConnection.
    */
   protected BluetoothSocket socket;
   protected InputStream inputStream;
   /**
    * Only callbacks from this exact instance are acted on; a replaced or cleared reader is ignored
    * through isCurrentReader.
    */
   protected PrinterReader reader;
   protected OutputStream outputStream;
   /**
    * Both machines are created in postInit and set to null by finish, so anything that uses them
    * needs postInit to have run.
    */
   protected StateHandler mainStateMachine;
   protected StateHandler bondStateMachine;
   /**
    * Registered only while the bond machine runs discovery.
    */
   protected BroadcastReceiver discoveryReceiver;
   /**
    * Adapter and bond receiver registered in postInit and unregistered in finish.
    */
   protected BroadcastReceiver stateReceiver;
   /**
    * Bond request the bond machine is serving; cleared by the bs_idle 2130706673 branch.
    */
   private ConnectRequest currentRequest;
   /**
    * Target given to select; onRemoved selects a discovered device whose name equals its string.
    */
   private TargetAddress pendingTarget;
   /**
    * Identity of the live connect thread. The thread keeps retrying, and posts its socket, only
    * while this field still points at it, so setting it to null abandons the attempt.
    */
   protected Thread connectThread;

   /**
    * Log label for a bond machine state; any unlisted value gets the fallback label.
    */
   private String bondStateName(int state) {
      String name;
      switch(state) {
         case 16777216:
            name = "bs_idle";
            break;
         case 33554432:
            name = "bs_enableAdapter";
            break;
         case 50331648:
            name = "bs_bonding";
            break;
         case 134217728:
            name = "bs_sppDiscovery";
            break;
         default:
            name = "未知";
      }

      return name;
   }

   /**
    * Log labels for main states. In hex the values nest: ms_____prt_send_data is 0x20111100,
    * ms___print is 0x20110000 and ms_connected is 0x20000000.
    */
   private String connStateName(int state) {
      String name;
      switch(state) {
         case 16777216:
            name = "ms_disconnected";
            break;
         case 33554432:
            name = "ms_pending";
            break;
         case 268435456:
            name = "ms_connecting";
            break;
         case 268500992:
            name = "ms___bonding";
            break;
         case 268632064:
            name = "ms___connecting";
            break;
         case 268697600:
            name = "ms___initparam";
            break;
         case 536870912:
            name = "ms_connected";
            break;
         case 536936448:
            name = "ms___idle";
            break;
         case 537919488:
            name = "ms___check";
            break;
         case 537919744:
            name = "ms_____checking";
            break;
         case 537920000:
            name = "msms_____check_ok_pending";
            break;
         case 537985024:
            name = "ms___print";
            break;
         case 537985280:
            name = "ms_____prt_prepare";
            break;
         case 537989376:
            name = "ms_____prt_send_data";
            break;
         case 537989632:
            name = "ms_____prt_waitbuffer";
            break;
         case 537993472:
            name = "ms_____prt_waitfinish";
            break;
         case 539033600:
            name = "ms___getparam";
            break;
         case 539099136:
            name = "ms___setparam";
            break;
         default:
            name = "未知";
      }

      return name;
   }

   /**
    * Asks the printer whether it can take more data. T10 gets the single 119 command, whose reply
    * handleResponse turns into bufferBudget; every other model gets the STATUS_QUERY payload under
    * command 0. Returns false when the packet cannot be built or written.
    */
   private boolean queryWritable() {
      CommandBuffer buffer = new CommandBuffer();
      boolean written = false;
      switch(this.currentPrinter.getModel()) {
         case T10:
            if (buffer.addCommand((byte)119)) {
               written = this.writePacket(buffer);
            }
            break;
         default:
            Logger.logPlain("询问打印机可写否");
            if (buffer.addCommandWithData((byte)0, PrintCommands.STATUS_QUERY)) {
               written = this.writePacket(buffer);
            }
      }

      return written;
   }

   /**
    * Private so that getInstance owns the only instance. Both parameter sets start as separate
    * clones of PRINTER_MODEL, so editing one never touches the template or the other. The machines
    * and receivers are created later, in postInit.
    */
   private PrinterAsync() {
      this.context = KMApplication.getAppContext();
      this.printStatus = PrinterStatus2.P_IsReady;
      this.bufferBudget = 0;
      this.deferredMask = 0;
      this.retryCount = 0;
      this.configParams = PrinterConstants.PRINTER_MODEL.clone();
      this.reportedParams = PrinterConstants.PRINTER_MODEL.clone();
   }

   @Override
   protected void postInit() {
      super.postInit();
      // Every main-machine message passes through routeBondEvent first. Only when that returns 0
      // does StateHandler's own dispatch run, reaching dispatchState through the handleState
      // override.
      this.mainStateMachine = new StateHandler() {
         @Override
         protected void onStateChanged(int oldState, int newState) {
            PrinterAsync.LOG.errorFormatted("Main onStateChange(%s, %s)", PrinterAsync.this.connStateName(oldState), PrinterAsync.this.connStateName(newState));
            super.onStateChanged(oldState, newState);
         }

         @Override
         public int handleState(int state, int what, int arg1, Object obj) {
            return PrinterAsync.this.dispatchState(state, what, arg1, obj);
         }

         @Override
         public int dispatchMessage(int what, int arg1, Object obj) {
            PrinterAsync.LOG.errorFormatted("Main treatEvent(%s, 0x%08X, %d, ..)", PrinterAsync.this.connStateName(this.getState()), what, arg1);
            int result = PrinterAsync.this.routeBondEvent(what, arg1, obj);
            if (result == 0) {
               result = super.dispatchMessage(what, arg1, obj);
            }

            return result;
         }
      };
      // filterBondEvent gets the first look at each bond-machine message; dispatchBondEvent then
      // routes it by bond state.
      this.bondStateMachine = new StateHandler() {
         @Override
         protected void onStateChanged(int oldState, int newState) {
            PrinterAsync.LOG.errorFormatted("Bond onStateChange(%s, %s)", PrinterAsync.this.bondStateName(oldState), PrinterAsync.this.bondStateName(newState));
            super.onStateChanged(oldState, newState);
         }

         @Override
         public int handleState(int state, int what, int arg1, Object obj) {
            return PrinterAsync.this.dispatchBondEvent(state, what, arg1, obj);
         }

         @Override
         public int dispatchMessage(int what, int arg1, Object obj) {
            PrinterAsync.LOG.errorFormatted("Bond treatEvent(%s, 0x%08X, %d, ..)", PrinterAsync.this.bondStateName(this.getState()), what, arg1);
            int result = PrinterAsync.this.filterBondEvent(what, arg1, obj);
            if (result == 0) {
               result = super.dispatchMessage(what, arg1, obj);
            }

            return result;
         }
      };
      // Both machines start in 16777216, which is labelled ms_disconnected for the main machine
      // and bs_idle for the bond machine.
      this.mainStateMachine.setState(16777216);
      this.bondStateMachine.setState(16777216);
      // Turns adapter power changes, bond changes and pairing requests for any device into
      // state-machine events.
      this.stateReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context receiverContext, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("android.bluetooth.adapter.action.STATE_CHANGED")) {
               int adapterState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
               switch(adapterState) {
                  // STATE_OFF is only logged here. Losing the adapter reaches the machines through
                  // STATE_TURNING_OFF.
                  case 10:
                     PrinterAsync.LOG.debug("BluetoothAdapter.STATE_OFF");
                     break;
                  case 11:
                     PrinterAsync.LOG.debug("BluetoothAdapter.STATE_TURNING_ON");
                     PrinterAsync.this.updateAdapterState(adapterState);
                     break;
                  case 12:
                     PrinterAsync.LOG.debug("BluetoothAdapter.STATE_ON");
                     PrinterAsync.this.updateAdapterState(adapterState);
                     break;
                  case 13:
                     PrinterAsync.LOG.debug("BluetoothAdapter.STATE_TURNING_OFF");
                     PrinterAsync.this.updateAdapterState(adapterState);
                     return;
                  default:
                     return;
               }
            } else if (intent.getAction().equalsIgnoreCase("android.bluetooth.device.action.BOND_STATE_CHANGED")) {
               BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
               int bondState = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", -1);
               switch(bondState) {
                  case 10:
                     PrinterAsync.LOG.debug("BluetoothDevice.BOND_NONE " + device.toString());
                     PrinterAsync.this.onBondStateChanged(device, bondState);
                     break;
                  case 11:
                     PrinterAsync.LOG.debug("BluetoothDevice.BOND_BONDING " + device.toString());
                     PrinterAsync.this.onBondStateChanged(device, bondState);
                     break;
                  case 12:
                     PrinterAsync.LOG.debug("BluetoothDevice.BOND_BONDED " + device.toString());
                     PrinterAsync.this.onBondStateChanged(device, bondState);
                     break;
                  default:
                     return;
               }
            } else if (intent.getAction().equalsIgnoreCase("android.bluetooth.device.action.PAIRING_REQUEST")) {
               BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
               PrinterAsync.LOG.debug("BluetoothDevice.ACTION_PAIRING_REQUEST " + device.toString());
               // 10000 marks a pairing request for onBondStateChanged and lies outside the bond
               // state values 10 to 12 handled above.
               PrinterAsync.this.onBondStateChanged(device, 10000);
            }

         }
      };
      IntentFilter filter = new IntentFilter();
      filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
      filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
      filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
      this.context.registerReceiver(this.stateReceiver, filter);
      // Seeds the machines with the adapter state at start, because the receiver only sees later
      // changes.
      this.updateAdapterState(BluetoothUtils.isBluetoothEnabled() ? 12 : 10);
   }

   /**
    * Creates the instance lazily under the class lock. The first call constructs it, and every
    * later call returns the same object.
    */
   public static AddressTypeMapper getInstance() {
      synchronized(PrinterAsync.class) {
         if (instance == null) {
            instance = new PrinterAsync();
            LOG.debug("KMPrinterAsync.getInstance() created.");
         }

         return instance;
      }
   }

   /**
    * Fills in a missing name from the Bluetooth stack by building a new PrinterDevice with the
    * same address and connection type. A null printer, or one that already has a name, comes back
    * as the same reference.
    */
   protected static PrinterDevice resolveDevice(PrinterDevice printer) {
      if (printer != null && printer.getName() == null) {
         printer = new PrinterDevice(
            BluetoothUtils.getDeviceName(printer.getAddress()),
            printer.getAddress(),
            printer.getConnectionType()
         );
      }

      return printer;
   }

   /**
    * True when what has bits only inside 0xF0000 (983040), as with 65536 bond requests and 131072
    * discovery requests; these belong to the bond machine. A what of 0 also passes.
    */
   private boolean isPhaseGroup(int what) {
      return (983040 & what) == what;
   }

   /**
    * Decodes one printer reply by command code. Parameter codes update reportedParams, passing the
    * current field value to the read*Or call. Only status (112) and buffer-size (119) replies post
    * 268435456 to wake the current state; parameter changes are published later by pushParams.
    */
   private void handleResponse(ResponsePacket packet) {
      switch(packet.code) {
         case 66: {
            PrinterParam params = this.reportedParams;
            // The byte is widened through HexUtils.toUnsigned, so a raw 0xFF is stored as 255
            // instead of -1.
            params.paperType = HexUtils.toUnsigned(packet.readByteOr((byte)params.paperType));
            break;
         }
         case 67: {
            PrinterParam params = this.reportedParams;
            params.printDensity = HexUtils.toUnsigned(packet.readByteOr((byte)params.printDensity));
            break;
         }
         case 68: {
            PrinterParam params = this.reportedParams;
            params.printSpeed = HexUtils.toUnsigned(packet.readByteOr((byte)params.printSpeed));
            break;
         }
         case 69: {
            PrinterParam params = this.reportedParams;
            params.gapLength = packet.readShortOr((short)params.gapLength);
            break;
         }
         case 70: {
            PrinterParam params = this.reportedParams;
            params.printQuality = HexUtils.toUnsigned(packet.readByteOr((byte)params.printQuality));
            break;
         }
         case 71: {
            PrinterParam params = this.reportedParams;
            params.motorMode = HexUtils.toUnsigned(packet.readByteOr((byte)params.motorMode));
            break;
         }
         case 72: {
            PrinterParam params = this.reportedParams;
            params.autoPowerOffMins = packet.readShortOr((short)params.autoPowerOffMins);
            break;
         }
         case 73: {
            PrinterParam params = this.reportedParams;
            params.language = HexUtils.toUnsigned(packet.readByteOr((byte)params.language));
            break;
         }
         case 82:
            this.reportedParams.setSupportedGapTypes(packet.readIntArray());
            break;
         case 87:
            this.reportedParams.setSupportedMotorModes(packet.readIntArray());
            break;
         case 89:
            this.reportedParams.setSupportedLanguages(packet.readIntArray());
            break;
         case 91: {
            // The printer's first payload byte is kept in lastResponseByte and passed as extra
            // with a PrintPageSuccess report.
            byte value = (byte)(this.lastResponseByte = packet.payload[0]);
            this.onImageLoaded(this.currentPrinter, this.pageBitmap, PrintStep.PrintPageSuccess, (int)value);
            break;
         }
         // T10 status bytes are decoded with fromCode and all other models' with fromSimpleCode.
         case 112: {
            PrinterModel model = this.currentPrinter.getModel();
            PrinterModel t10 = PrinterModel.T10;
            byte code = packet.readByte();
            PrinterStatus2 status;
            if (model == t10) {
               status = PrinterStatus2.fromCode(code);
            } else {
               status = PrinterStatus2.fromSimpleCode(code);
            }

            this.printStatus = status;
            this.sendWhat(268435456);
            break;
         }
         case 113: {
            PrinterParam params = this.reportedParams;
            params.printerDPI = packet.readIntOr((short)params.printerDPI);
            break;
         }
         case 114: {
            PrinterParam params = this.reportedParams;
            params.printerWidth = packet.readIntOr((short)params.printerWidth);
            break;
         }
         case 119:
            // Written under lock because the send path reduces the same counter. Example: a reply
            // of 4 blocks gives 4 × 512 = 2048 bytes.
            synchronized(lock) {
               this.bufferBudget = packet.readBlockCount() * 512;
            }
            // A nonzero second or third payload byte is only logged; the budget is used as read.
            if (LOG.isInfoEnabled() && (packet.payloadLength() >= 2 && packet.payload[1] != 0 || packet.payloadLength() >= 3 && packet.payload[2] != 0)) {
               LOG.info("CMD_BUFFER_SIZE with ERROR: " + Arrays.toString(packet.payload));
            }

            this.sendWhat(268435456);
            break;
         case 120: {
            PrinterParam params = this.reportedParams;
            params.deviceType = HexUtils.toUnsigned(packet.readByteOr((byte)params.deviceType));
            break;
         }
         case 121:
            this.reportedParams.deviceName = packet.readString();
            break;
         case 122: {
            // The first hex digit becomes the major part and the rest the minor part, so hex text
            // "12" becomes "1.2".
            String hex = HexUtils.toHexString(packet.readByte(), true);
            PrinterParam params = this.reportedParams;
            StringBuilder builder = new StringBuilder();
            params.deviceVersion = builder.append(hex.substring(0, 1)).append(".").append(hex.substring(1)).toString();
            break;
         }
         case 124:
            this.reportedParams.softwareVersion = packet.readString();
            break;
         case 125:
            // Payload byte 0 is the address type and the rest is the address. A one-byte payload
            // changes nothing, and an address of all zero bytes leaves deviceAddress as it was.
            if (packet.payload.length > 1) {
               this.reportedParams.deviceAddrType = HexUtils.toUnsigned(packet.payload[0]);

               boolean hasAddress = false;
               for(int index = 1; index < packet.payload.length; ++index) {
                  if (packet.payload[index] != 0) {
                     hasAddress = true;
                     break;
                  }
               }

               if (hasAddress) {
                  // Each byte's hex text is joined with colons, giving payload.length - 1 groups.
                  String address = HexUtils.toHexString(packet.payload[1], true);

                  for(int index = 2; index < packet.payload.length; ++index) {
                     address = address + ":" + HexUtils.toHexString(packet.payload[index], true);
                  }

                  this.reportedParams.deviceAddress = address;
               }
            }
            break;
         default:
            break;
      }
   }

   /**
    * Handler for ms___connecting. Its 2130706676 branch starts a background RFCOMM connect, and
    * the first timer ends the wait after 10 s. The 8388608 message carrying the result either
    * installs the socket and moves to ms___initparam, or falls back to ms_pending.
    */
   protected int handleConnectingEvent(int state, int what, int arg1, Object obj) {
      if (what != 8388608) {
         switch (what) {
            case 2130706673:
               // Starts the connect almost at once through the second timer.
               this.mainStateMachine.sendDelayedSecond(10L);
               break;
            case 2130706674:
               this.mainStateMachine.cancelFirst();
               this.mainStateMachine.cancelSecond();
               // Clearing connectThread makes a still-running connect thread stop retrying, and
               // close any socket it opens instead of posting it.
               synchronized(lock) {
                  this.connectThread = null;
               }
               break;
            case 2130706675:
               // The 2130706675 branch gives up and returns to ms_pending, whose retry schedule
               // takes over from there.
               this.mainStateMachine.setState(33554432);
               return 1;
            case 2130706676: {
               Thread thread = new Thread(
                  () -> {
                     BluetoothSocket connected = null;
                     String address = null;
                     synchronized(lock) {
                        if (this.currentPrinter != null) {
                           address = this.currentPrinter.getAddress();
                        }
                     }

                     BluetoothDevice device = null;
                     if (address != null) {
                        device = BluetoothUtils.getRemoteDevice(address);
                     }

                     if (device != null) {
                        int attempts = 0;

                        while(attempts < 10) {
                           Stopwatch.sleep(attempts == 0 ? 10L : 200L);
                           synchronized(lock) {
                              // Stops as soon as this thread is no longer the registered
                              // connectThread.
                              if (this.connectThread != Thread.currentThread()) {
                                 break;
                              }
                           }

                           BluetoothSocket candidate = null;
                           try {
                              candidate = device.createRfcommSocketToServiceRecord(BluetoothUtils.SPP_UUID);
                              candidate.connect();
                              connected = candidate;
                              break;
                           } catch (IOException e) {
                              // A failed attempt closes its half-made socket before the next try.
                              BluetoothUtils.closeSocket(candidate);
                              ++attempts;
                           }
                        }
                     }

                     // Posts 8388608 with the socket, or with null if every attempt failed. A
                     // thread that lost its registration closes its socket instead of posting it.
                     synchronized(lock) {
                        if (this.connectThread == Thread.currentThread()) {
                           this.sendWithObj(8388608, connected);
                        } else if (connected != null) {
                           BluetoothUtils.closeSocket(connected);
                        }
                     }
                  }
               );
               synchronized(lock) {
                  this.connectThread = thread;
               }

               thread.start();
               // If the result arrives after the state has moved on, no handler accepts 8388608,
               // and handleMessage2 closes the socket.
               this.mainStateMachine.sendDelayedFirst(10000L);
               return 1;
            }
            default:
               break;
         }

         return 0;
      }

      // A null result, meaning all attempts failed, sends the machine back to ms_pending.
      if (!(obj instanceof BluetoothSocket)) {
         this.mainStateMachine.setState(33554432);
         return 1;
      }

      BluetoothSocket socket = (BluetoothSocket)obj;
      InputStream input = null;
      OutputStream output = null;

      // A stream error is only logged. It leaves a stream null, which sends the machine back to
      // ms_pending below.
      try {
         input = socket.getInputStream();
         output = socket.getOutputStream();
      } catch (IOException e) {
         e.printStackTrace();
      }

      if (input != null && output != null) {
         this.socket = socket;
         this.inputStream = input;
         this.outputStream = output;
         // The printer's buffer size is unknown on a fresh connection until a 119 reply arrives.
         this.bufferBudget = 0;
         synchronized(lock) {
            // The reader's callbacks go through the onReader* methods, which act only while this
            // instance is still this.reader.
            this.reader = new PrinterReader(this.inputStream) {
               @Override
               protected void onClosed() {
                  PrinterAsync.this.onReaderClosed(this);
               }

               @Override
               protected void onLine(String line) {
                  PrinterAsync.this.onReaderLine(this, line);
               }

               @Override
               protected void onPacket(ResponsePacket packet) {
                  PrinterAsync.this.onReaderPacket(this, packet);
               }
            };
         }

         this.mainStateMachine.setState(268697600);
         return 1;
      }

      this.mainStateMachine.setState(33554432);
      return 1;
   }

   /**
    * Handler for ms___getparam. It sends the full parameter packet, waits up to 3 s for a reply,
    * publishes any changes with pushParams and returns to ms___idle.
    */
   protected int handleGetParamEvent(int state, int what, int arg1, Object obj) {
      switch (what) {
         case 2:
            // A cancel without bit 512 (0x200) is not meant for this state and is left unhandled.
            if ((arg1 & 512) == 0) {
               return 0;
            }
            break;
         case 268435456:
            this.pushParams();
            break;
         case 2130706673:
            synchronized(lock) {
               // Restarts the working copy from the live settings, so that fields the printer does
               // not report keep their configured values.
               this.reportedParams = this.configParams.clone();
            }

            // If the packet cannot be written, the machine goes straight back to idle and does not
            // wait.
            if (!this.sendPrintParams()) {
               this.mainStateMachine.setState(536936448);
               return 0;
            }

            this.mainStateMachine.sendDelayedFirst(3000L);
            return 0;
         case 2130706674:
            this.mainStateMachine.cancelFirst();
            return 0;
         case 2130706675:
            break;
         default:
            return 0;
      }

      this.mainStateMachine.setState(536936448);
      return 1;
   }

   // Returns true when the status request could not be sent.
   protected boolean sendStatusRequest(boolean flag) {
      // Marks the status as not ready before sending, so the state handlers treat the printer as
      // still busy until a 112 reply overwrites it.
      this.printStatus = PrinterStatus2.KMIP_ENVNOTREADY;
      CommandBuffer buffer = new CommandBuffer();
      switch(this.currentPrinter.getModel()) {
         case T10:
            // T10 gets a 112 status request carrying flag as 1 or 0, followed by a 119 buffer
            // query in the same packet.
            if (!buffer.addCommandWithByte((byte)112, (byte)(flag ? 1 : 0))) {
               return true;
            }

            if (!buffer.addCommand((byte)119)) {
               return true;
            }

            return !this.writePacket(buffer);
         default:
            if (!buffer.addCommandWithData((byte)0, PrintCommands.STATUS_QUERY)) {
               return true;
            }

            return !this.writePacket(buffer);
      }
   }

   /**
    * Handler for ms___idle. A select of the connected printer starts a status check with arg 4,
    * while a different printer drops to ms_disconnected and returns 2, so the select is parked and
    * replayed there. Job messages with bits only in 0xFF00 (print 256, get 512, set 1024) also
    * enter ms_____checking with their what as the arg, and are parked to run after the check.
    */
   protected int handleIdleEvent(int state, int what, int arg1, Object obj) {
      switch (what) {
         case 4:
            if (obj instanceof PrinterDevice) {
               PrinterDevice printer = this.getCurrentPrinter();
               if (printer != null) {
                  if (printer.equals((PrinterDevice)obj)) {
                     this.mainStateMachine.setStateWithArg(537919744, what);
                     return 3;
                  }

                  this.mainStateMachine.setState(16777216);
                  return 2;
               }
            }

            return 4;
         case 268435456:
            // A status reply that arrives while idle is passed to the listener through onComplete.
            this.onComplete(this.currentPrinter, this.printStatus, null);
            return 1;
         case 2130706676:
            // Replays every parked message whose what has a bit in 0xFFFF; the 2130706673 branch
            // schedules this 10 ms ahead.
            this.removeDeferredMessages(65535);
            return 1;
         case 2130706673:
            this.mainStateMachine.sendDelayedSecond(10L);
            return 0;
         case 2130706674:
            this.mainStateMachine.cancelSecond();
            return 0;
         default:
            if ((65280 & what) == what) {
               this.mainStateMachine.setStateWithArg(537919744, what);
               return 2;
            }

            return 0;
      }
   }

   /**
    * Encodes the full parameter set with the model's codec (T10ParamCodec for T10, PrintCommands
    * for the rest) and writes it. Returns false if encoding or writing fails.
    */
   protected boolean sendPrintParams() {
      CommandBuffer buffer = new CommandBuffer();
      switch(this.currentPrinter.getModel()) {
         case T10:
            LOG.error("发T10打印参数");
            if (!T10ParamCodec.encodeParams(buffer)) {
               return false;
            }
            break;
         default:
            LOG.error("发T20打印参数");
            if (!PrintCommands.encodeParams(buffer)) {
               return false;
            }
      }

      return this.writePacket(buffer);
   }

   /**
    * Handler for ms___initparam, the first state after the socket opens. It sends the parameter
    * packet 10 ms in and waits up to 3 s for any status or buffer reply, then publishes parameter
    * changes and moves to ms___idle. No reply, or a failed write, returns to ms_disconnected.
    */
   protected int handleInitParamEvent(int state, int what, int arg1, Object obj) {
      switch (what) {
         case 268435456:
            Logger.logPlain("收到打印机应答->转Ready");
            this.pushParams();
            this.mainStateMachine.setState(536936448);
            return 1;
         case 2130706673:
            synchronized(lock) {
               this.reportedParams = this.configParams.clone();
            }

            this.mainStateMachine.sendDelayedFirst(3000L);
            this.mainStateMachine.sendDelayedSecond(10L);
            return 0;
         case 2130706674:
            this.mainStateMachine.cancelFirst();
            this.mainStateMachine.cancelSecond();
            return 0;
         case 2130706675:
            Logger.logPlain("超时，未收到应答");
            this.mainStateMachine.setState(16777216);
            return 1;
         case 2130706676:
            Logger.logPlain("发送打印机初始化指令：询问状态，及其他");
            if (!this.sendPrintParams()) {
               this.mainStateMachine.setState(16777216);
            }

            return 1;
         default:
            return 0;
      }
   }

   /**
    * Closes and forgets the socket, streams and reader under lock, then posts 9437184 with the
    * printer for that socket; states compare it with currentPrinter before reacting. With no
    * socket open it does nothing, so repeated calls post only once.
    */
   protected void closeConnection() {
      synchronized(lock) {
         if (this.socket != null) {
            LOG.error("要求关闭打印机");
            // The printer is looked up while the socket is still set, since getRemoteDevice is
            // read from it.
            PrinterDevice printerDevice = this.findPrinter(this.socket.getRemoteDevice().getAddress());
            BluetoothUtils.closeSocket(this.socket);
            this.socket = null;
            this.inputStream = null;
            this.outputStream = null;
            this.reader = null;
            this.sendWithObj(9437184, printerDevice);
         }

      }
   }

   /**
    * Handler for ms___print, covering every way the current page can be aborted. A cancel with bit
    * 256, cancelPrinting (8) or the adapter turning off (3145728) fails the page as Cancelled.
    * Losing this printer's socket fails it as Other. reportPrintFailure then moves to ms___idle,
    * and the 2130706674 branch drops all page state and resets jobSeq.
    */
   protected int handlePrintEvent(int state, int what, int arg1, Object obj) {
      switch(what) {
         case 2:
            if ((arg1 & 256) != 0) {
               this.reportPrintFailure(StopReason.Cancelled);
               return 1;
            }
            return 0;
         case 8:
         case 3145728:
            this.reportPrintFailure(StopReason.Cancelled);
            return 0;
         case 9437184:
            if (!this.isCurrentPrinter(obj)) {
               return 0;
            }

            this.reportPrintFailure(StopReason.Other);
            return 0;
         case 2130706674:
            this.pageBitmap = null;
            this.pagePrinter = null;
            this.currentBuffer = null;
            this.jobSeq = 0;
            return 0;
         default:
            return 0;
      }
   }

   /**
    * Handler for ms___setparam. The entering message's Bundle is encoded and written, then
    * reported as Start. A reply within 3 s counts as Success and moves to ms___getparam so the
    * printer's values are read back. A failed write reports Failed and returns to idle, and a
    * missing Bundle returns to idle without a report.
    */
   protected int handleSetParamEvent(int state, int what, int arg1, Object obj) {
      switch (what) {
         case 2:
            if ((arg1 & 1024) != 0) {
               this.onError(this.currentPrinter, ProgressEvent.Cancelled);
               return 1;
            }
            return 0;
         case 8:
         case 3145728:
            this.onError(this.currentPrinter, ProgressEvent.Cancelled);
            return 0;
         case 9437184:
            if (!this.isCurrentPrinter(obj)) {
               return 0;
            }

            this.onError(this.currentPrinter, ProgressEvent.Failed);
            return 0;
         case 268435456:
            this.onError(this.currentPrinter, ProgressEvent.Success);
            this.mainStateMachine.setState(539033600);
            return 1;
         case 2130706673:
            if (obj instanceof Bundle) {
               if (this.checkParamsBundle((Bundle)obj)) {
                  this.onError(this.currentPrinter, ProgressEvent.Start);
                  this.mainStateMachine.sendDelayedFirst(3000L);
                  return 0;
               }

               this.onError(this.currentPrinter, ProgressEvent.Failed);
            }

            this.mainStateMachine.setState(536936448);
            return 0;
         case 2130706674:
            this.mainStateMachine.cancelFirst();
            return 0;
         case 2130706675:
            this.onError(this.currentPrinter, ProgressEvent.Timeout);
            this.mainStateMachine.setState(536936448);
            return 1;
         default:
            return 0;
      }
   }

   /**
    * ORs bits into deferredMask under lock; they stay set until handleMessage2 handles the next
    * type-2 message.
    */
   protected void deferMessages(int mask) {
      synchronized(lock) {
         this.deferredMask |= mask;
      }
   }

   /**
    * Handler for ms_connected. The 2130706673 branch reports Connected and resets the retry
    * counter, and the 2130706674 branch closes the connection. A reconnect request (16) drops to
    * ms_disconnected and returns 2, so it is replayed there. This printer's socket loss (9437184)
    * goes to ms_pending, and job messages are parked.
    */
   protected int handleConnectedEvent(int state, int what, int arg1, Object obj) {
      switch(what) {
         case 4:
            return 1;
         case 8:
         case 3145728:
            this.mainStateMachine.setState(16777216);
            return 1;
         case 16:
            this.mainStateMachine.setState(16777216);
            return 2;
         case 9437184:
            if (this.isCurrentPrinter(obj)) {
               this.mainStateMachine.setState(33554432);
               return 1;
            }

            return 0;
         case 2130706673:
            this.setConnectionState(ConnectionState.Connected);
            this.retryCount = 0;
            return 0;
         case 2130706674:
            this.closeConnection();
            return 0;
         default:
            if ((65280 & what) == what) {
               return 2;
            }

            return 0;
      }
   }

   /**
    * Drops every parked message whose what intersects mask and reports each one through
    * cancelMessage. It walks the list from the end so that removing by index skips nothing.
    * Example: parked whats [4, 256] with mask 256 drop only the print job.
    */
   protected void cancelMessagesByMask(int mask) {
      ArrayList<Message> messages = this.pendingMessages;
      if (messages != null) {
         for(int index = messages.size() - 1; index >= 0; --index) {
            Message message = this.pendingMessages.get(index);
            if ((message.what & mask) != 0) {
               this.pendingMessages.remove(index);
               this.cancelMessage(message);
            }
         }

         if (this.pendingMessages.size() <= 0) {
            this.pendingMessages = null;
         }

      }
   }

   /**
    * Handler for ms_connecting (268435456). The 2130706673 branch resets configParams to the
    * template when it holds another address's settings, and reports Connecting unless arg1 is 1,
    * the value used for silent reconnects. A select of the same printer is absorbed, while another
    * printer moves to ms_pending and is parked. Cancels with bit 4 or 16 (mask 20), cancelPrinting
    * and the adapter turning off all end in ms_disconnected.
    */
   protected int handleCheckEvent(int state, int what, int arg1, Object obj) {
      switch (what) {
         case 2:
            if ((arg1 & 20) != 0) {
               this.mainStateMachine.setState(16777216);
            }

            return 1;
         case 4:
            if (obj instanceof PrinterDevice) {
               synchronized(lock) {
                  if (this.currentPrinter.equals((PrinterDevice)obj)) {
                     return 3;
                  }
               }

               this.mainStateMachine.setState(33554432);
               return 2;
            }

            return 4;
         case 8:
         case 3145728:
            this.closeConnection();
            this.mainStateMachine.setState(16777216);
            return 1;
         case 9437184:
            if (this.isCurrentPrinter(obj)) {
               this.mainStateMachine.setState(33554432);
               return 1;
            }

            return 0;
         case 2130706673:
            synchronized(lock) {
               if (!this.currentPrinter.matchesAddress(this.configParams.deviceAddress)) {
                  this.configParams = PrinterConstants.PRINTER_MODEL.clone();
                  this.configParams.deviceAddress = this.currentPrinter.getAddress();
                  this.configParams.deviceAddrType = this.currentPrinter.getConnectionType().ordinal();
                  this.configParams.deviceName = this.currentPrinter.getName();
               }
            }

            if (arg1 != 1) {
               this.setConnectionState(ConnectionState.Connecting);
            }

            return 0;
         default:
            if ((65280 & what) == what) {
               return 2;
            }

            return 0;
      }
   }

   /**
    * Handler for ms_disconnected. A select (4) or reconnect (16) carrying a PrinterDevice becomes
    * currentPrinter with its name filled in, and starts bonding with arg 1 only for a silent
    * reconnect. Print and set-param requests fail at once. The 2130706673 branch reports
    * Disconnected, forgets the printer and resets the retry count, and 10 ms later the 2130706676
    * branch replays parked messages.
    */
   protected int handleDisconnectedEvent(int state, int what, int arg1, Object obj) {
      switch(what) {
         case 4:
         case 16:
            if (!(obj instanceof PrinterDevice)) {
               return 4;
            }

            synchronized(lock) {
               this.currentPrinter = resolveDevice((PrinterDevice)obj);
               this.configParams = PrinterConstants.PRINTER_MODEL.clone();
            }

            this.mainStateMachine.setStateWithArg(268500992, what == 16 && arg1 != 0 ? 1 : 0);
            return 3;
         case 256: {
            PrinterDevice printer = this.currentPrinter;
            if (printer != null && obj instanceof PrintJob) {
               this.onImageLoaded(printer, ((PrintJob)obj).bitmap, PrintStep.PrintPageFail, StopReason.Disconnected);
            }

            return 4;
         }
         case 1024: {
            PrinterDevice printer = this.currentPrinter;
            if (printer != null) {
               this.onError(printer, ProgressEvent.Failed);
            }

            return 4;
         }
         case 2130706676:
            this.removeDeferredMessages(65535);
            return 1;
         case 2130706673:
            this.setConnectionState(ConnectionState.Disconnected);
            this.currentPrinter = null;
            this.retryCount = 0;
            this.mainStateMachine.sendDelayedSecond(10L);
            return 0;
         case 2130706674:
            this.mainStateMachine.cancelSecond();
            return 0;
         default:
            return 0;
      }
   }

   /**
    * Handler for ms_pending, where the machine waits after a failed or lost connection while a
    * printer is still wanted. Its timers re-send pendingPrinter as a silent reconnect, and a
    * select or reconnect carrying a device starts bonding directly.
    */
   protected int handleOpeningEvent(int state, int what, int arg1, Object obj) {
      switch(what) {
         case 2:
            if ((arg1 & 20) == 0) {
               return 0;
            }

            this.mainStateMachine.setState(16777216);
            return 3;
         case 4:
         case 16:
            if (!(obj instanceof PrinterDevice)) {
               return 4;
            }

            synchronized(lock) {
               this.currentPrinter = resolveDevice((PrinterDevice)obj);
               this.configParams = PrinterConstants.PRINTER_MODEL.clone();
            }

            this.mainStateMachine.setStateWithArg(268500992, what == 16 && arg1 != 0 ? 1 : 0);
            return 3;
         case 8:
         case 3145728:
            this.mainStateMachine.setState(16777216);
            return 3;
         case 2130706676:
            // While discovery runs the reconnect is put off by a second; otherwise the pending
            // printer is re-sent as a silent 16 message.
            if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
               this.mainStateMachine.sendDelayedSecond(1000L);
            } else {
               this.connectPendingPrinter(true);
            }

            return 1;
         case 2130706673:
            this.setConnectionState(ConnectionState.Disconnected);
            if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
               this.mainStateMachine.sendDelayedSecond(1000L);
               return 0;
            }

            // With parked job messages (0xFF00) the machine retries every second, and after 3
            // attempts it cancels those jobs and starts a fresh count. Without them it waits
            // RETRY_DELAYS_SECONDS[retryCount]: 2 s on the first entry, 47 s on the fifth, and
            // nothing after that.
            if (this.hasPendingMask(65280)) {
               if (this.retryCount >= 3) {
                  this.cancelMessagesByMask(65280);
                  this.mainStateMachine.sendDelayedSecond(1000L);
                  this.retryCount = 0;
                  return 0;
               }

               this.mainStateMachine.sendDelayedSecond(1000L);
            } else {
               int attempt = this.retryCount;
               long[] delays = RETRY_DELAYS_SECONDS;
               if (attempt >= delays.length) {
                  return 0;
               }

               this.mainStateMachine.sendDelayedSecond(delays[attempt] * 1000L);
            }

            ++this.retryCount;
            return 0;
         case 2130706674:
            this.mainStateMachine.cancelSecond();
            return 0;
         default:
            // Job messages trigger a reconnect to pendingPrinter and are parked until connected.
            // With nothing to reconnect, print and set-param requests fail and the message is
            // consumed.
            if ((65280 & what) == what) {
               synchronized(lock) {
                  if (this.pendingPrinter != null && this.connectPending()) {
                     return 2;
                  }
               }

               PrinterDevice printer = this.getCurrentPrinter();
               if (printer != null) {
                  if (what != 256) {
                     if (what == 1024) {
                        this.onError(printer, ProgressEvent.Failed);
                     }
                  } else if (obj instanceof PrintJob) {
                     this.onImageLoaded(printer, ((PrintJob)obj).bitmap, PrintStep.PrintPageFail, StopReason.Disconnected);
                  }
               }

               return 4;
            }

            return 0;
      }
   }

   // Fails the current page for a printer status that blocks printing; returns false if the status allows printing.
   protected boolean reportStatusError(PrinterStatus2 status) {
      // Only statuses ordered after KMIP_ENVNOTREADY count as errors. Ordinals 3 to 9 map to
      // specific reasons and any other to Other.
      if (status.ordinal() <= PrinterStatus2.KMIP_ENVNOTREADY.ordinal()) {
         return false;
      }

      StopReason reason;
      switch(status.ordinal()) {
         case 3:
            reason = StopReason.NoPaper;
            break;
         case 4:
            reason = StopReason.VolTooLow;
            break;
         case 5:
            reason = StopReason.VolTooHigh;
            break;
         case 6:
            reason = StopReason.TphNotFound;
            break;
         case 7:
            reason = StopReason.TphTooHot;
            break;
         case 8:
            reason = StopReason.CoverOpened;
            break;
         case 9:
            reason = StopReason.TphOpened;
            break;
         default:
            reason = StopReason.Other;
            break;
      }

      if (reason == null) {
         return false;
      }

      this.reportPrintFailure(reason);
      return true;
   }

   /**
    * Bonds with the PIN 0000 through requestConnect.
    */
   public void connectWithDefaultPin(String address) {
      this.requestConnect(address, "0000");
   }

   /**
    * First stop for every main-machine message. A cancel (2) drops matching parked messages,
    * reaches the bond machine when its mask has bits in 0xF0000, and still returns 0 so the main
    * state sees it too. Bond-group messages go to the bond machine, and a nonzero result there
    * keeps them from the main state.
    */
   protected int routeBondEvent(int what, int arg1, Object obj) {
      int result = 0;
      switch(what) {
         case 2:
            this.cancelMessagesByMask(arg1);
            if ((983040 & arg1) != 0) {
               this.bondStateMachine.dispatchMessage(what, arg1, obj);
            }

            return result;
         default:
            if (this.isPhaseGroup(what)) {
               result = this.bondStateMachine.dispatchMessage(what, arg1, obj);
            }

            return result;
      }
   }

   /**
    * Posts a 65536 ConnectRequest for the bond machine. An empty address is ignored, and so is any
    * call while isAdapterReady is false.
    */
   public void requestConnect(String address, String pin) {
      if (!TextUtils.isEmpty(address)) {
         if (this.isAdapterReady()) {
            this.sendWithObj(65536, new ConnectRequest(address, pin));
         }

      }
   }

   /**
    * Reports the current page as failed when there is one, and always returns to ms___idle, where
    * parked messages are replayed.
    */
   protected void reportPrintFailure(StopReason reason) {
      Bitmap bitmap = this.pageBitmap;
      if (bitmap != null) {
         this.onImageLoaded(this.currentPrinter, bitmap, PrintStep.PrintPageFail, reason);
      }

      this.mainStateMachine.setState(536936448);
   }

   /**
    * Sets the deferred bits and then posts the cancel, both under lock. Messages already queued
    * ahead of the cancel are dropped as they arrive, and the cancel reaches the machines with the
    * full mask in arg1.
    */
   public void cancelByMask(int mask) {
      synchronized(lock) {
         if (this.isAdapterReady()) {
            this.deferMessages(mask);
            this.sendArgs(2, mask);
         }

      }
   }

   /**
    * Moves matching parked messages back to the front of the queue and returns how many moved.
    * Walking from the end and pushing each one to the front keeps their order: parked [A, B] puts
    * B at the front, then A ahead of it.
    */
   protected int removeDeferredMessages(int mask) {
      ArrayList<Message> messages = this.pendingMessages;
      int count = 0;
      if (messages == null) {
         return 0;
      }

      for(int index = messages.size() - 1; index >= 0; --index) {
         Message message = this.pendingMessages.get(index);
         if ((message.what & mask) != 0) {
            this.pendingMessages.remove(index);
            this.sendMessageAtFront(message);
            ++count;
         }
      }

      if (this.pendingMessages.size() <= 0) {
         this.pendingMessages = null;
      }

      return count;
   }

   /**
    * Non-silent form: sends 16 with arg1 0, so the connect states report Connecting.
    */
   public boolean connectPending() {
      return this.connectPendingPrinter(false);
   }

   /**
    * Parks a copy at the back of pendingMessages.
    */
   protected void postDeferredMessage(Message message) {
      this.enqueueMessage(message, false);
   }

   /**
    * Re-sends the last selected printer as message 16, with arg1 1 when silent. Returns false if
    * not ready, if nothing was selected, or if the send fails.
    */
   public boolean connectPendingPrinter(boolean silent) {
      if (!this.isAdapterReady()) {
         return false;
      }

      PrinterDevice printer;
      synchronized(lock) {
         if (this.pendingPrinter == null) {
            return false;
         }

         printer = this.pendingPrinter;
      }

      return this.sendArgsWithObj(16, silent ? 1 : 0, printer);
   }

   /**
    * Stores a copy made by MessageCopier instead of the handled Message, creating the list on
    * first use. With front set, the copy goes ahead of the existing entries; a null copy is not
    * stored.
    */
   protected void enqueueMessage(Message message, boolean front) {
      Message copy = MessageCopier.copyMessage(message);
      if (copy != null) {
         if (this.pendingMessages == null) {
            this.pendingMessages = new ArrayList<>();
         }

         if (front && this.pendingMessages.size() > 0) {
            ArrayList<Message> existing = this.pendingMessages;
            this.pendingMessages = new ArrayList<>();
            this.pendingMessages.add(copy);
            this.pendingMessages.addAll(existing);
         } else {
            this.pendingMessages.add(copy);
         }

      }
   }

   /**
    * Returns null once finish has cleared the context, so callbacks stop forwarding after
    * shutdown.
    */
   protected Listener getListener() {
      synchronized(lock) {
         return this.isAdapterReady() ? this.listener : null;
      }
   }

   /**
    * Encodes the Bundle's settings with the model's codec and writes them; returns false if
    * encoding or writing fails.
    */
   protected boolean checkParamsBundle(Bundle bundle) {
      CommandBuffer buffer = new CommandBuffer();
      switch(this.currentPrinter.getModel()) {
         case T10:
            if (!T10ParamCodec.encodeFromBundle(bundle, buffer)) {
               return false;
            }
            break;
         default:
            if (!PrintCommands.encodeFromBundle(bundle, buffer)) {
               return false;
            }
      }

      return this.writePacket(buffer);
   }

   protected PrinterDevice getCurrentPrinter() {
      synchronized (lock) {
         return currentPrinter;
      }
   }

   /**
    * Reports to listeners only when the state changes. The exception is Connected2, which stores
    * Connected and reports it even when already connected. Example: Connected then Connected gives
    * no report, while Connected then Connected2 gives one Connected report.
    */
   protected void setConnectionState(ConnectionState connectionState) {
      PrinterDevice printerDevice;
      synchronized (lock) {
         if (connectionState == ConnectionState.Connected2) {
            this.connectionState = ConnectionState.Connected;
            printerDevice = this.currentPrinter;
         } else if (this.connectionState == connectionState) {
            printerDevice = null;
         } else {
            this.connectionState = connectionState;
            printerDevice = this.currentPrinter;
         }
      }

      if (printerDevice != null) {
         this.onProgress(printerDevice, connectionState == ConnectionState.Connected2 ? ConnectionState.Connected : connectionState, "用户设置");
      }
   }

   /**
    * Writes the buffer's used bytes and flushes. The stream is read under lock but written outside
    * it. A null stream, meaning no connection, or an IOException gives false.
    */
   protected boolean writePacket(CommandBuffer buffer) {
      try {
         if (LOG.isErrorEnabled()) {
            LOG.error("写包开始[" + buffer.length() + "]:" + StringUtils.bytesToHexSpaced(buffer.data, 20));
         }

         OutputStream output;
         synchronized(lock) {
            output = this.outputStream;
         }

         if (output == null) {
            return false;
         }

         output.write(buffer.data, 0, buffer.length());
         output.flush();
         return true;
      } catch (IOException e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Defaults the name to null and the type to SPP.
    */
   protected PrinterDevice findPrinter(String address) {
      return this.findPrinterByName(null, address);
   }

   protected PrinterDevice findPrinterByName(String name, String address) {
      return this.findPrinterByType(name, address, ConnectionType.SPP);
   }

   /**
    * Returns the existing currentPrinter or pendingPrinter object when the address matches, so
    * listeners keep seeing the same instance. Otherwise it returns a new device whose name is
    * resolved from Bluetooth.
    */
   protected PrinterDevice findPrinterByType(String name, String address, ConnectionType type) {
      synchronized(lock) {
         if (this.currentPrinter != null && this.currentPrinter.matchesAddress(address)) {
            return this.currentPrinter;
         }

         if (this.pendingPrinter != null && this.pendingPrinter.getAddress().equals(address)) {
            return this.pendingPrinter;
         }
      }

      return resolveDevice(new PrinterDevice(name, address, type));
   }

   /**
    * True if any parked message's what intersects mask; false when nothing is parked.
    */
   protected boolean hasPendingMask(int mask) {
      ArrayList<Message> messages = this.pendingMessages;
      if (messages == null) {
         return false;
      }

      for(int index = messages.size() - 1; index >= 0; --index) {
         if ((this.pendingMessages.get(index).what & mask) != 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * False for anything that is not a PrinterDevice; otherwise tests equality with currentPrinter,
    * so socket-loss events for other printers are ignored.
    */
   protected boolean isCurrentPrinter(Object obj) {
      return !(obj instanceof PrinterDevice) ? false : ((PrinterDevice)obj).equals(this.getCurrentPrinter());
   }

   /**
    * True when the bond machine's request targets currentPrinter.
    */
   protected boolean isActivePrinter() {
      synchronized(lock) {
         if (this.currentPrinter == null) {
            return false;
         }

         return this.currentRequest != null && this.currentPrinter.equals(this.currentRequest.printer);
      }
   }

   /**
    * Like the other listener callbacks below: log, broadcast a text message, then forward if a
    * listener is registered and the adapter is ready.
    */
   @Override
   public void onPrepared(PrinterDevice printer, PrinterProperty property, Object extra) {
      LOG.errorFormatted("onPrinterRespond(%s, %s)", new Object[]{printer, String.valueOf(property)});
      this.eventGate.arm();
      MessageBroadcaster.sendMessage("STATECHANGE:" + property);
      Listener target = this.getListener();
      if (target != null) {
         target.onPrepared(printer, property, extra);
      }

   }

   protected boolean isCurrentReader(PrinterReader printerReader) {
      synchronized(lock) {
         return printerReader == this.reader;
      }
   }

   /**
    * Needs a printer with an address. It remembers the printer as pendingPrinter for later
    * reconnects and posts 4, which the main states turn into a connect or a status check.
    */
   @Override
   public boolean selectPrinter(PrinterDevice printer) {
      if (printer != null && printer.hasAddress()) {
         if (!this.isAdapterReady()) {
            return false;
         }

         synchronized(lock) {
            this.pendingPrinter = printer;
         }

         return this.sendWithObj(4, printer);
      }

      return false;
   }

   /**
    * True while the context is set and the worker handler exists; public entry points check it
    * before posting.
    */
   public boolean isAdapterReady() {
      synchronized(lock) {
         return this.context != null && this.handler != null;
      }
   }

   @Override
   public void onError(PrinterDevice printer, ProgressEvent progressEvent) {
      LOG.errorFormatted("onSetParamProgress(%s, %s)", new Object[]{printer, progressEvent});
      MessageBroadcaster.sendMessage("SETPARAMPROGRESS:");
      Listener target = this.getListener();
      if (target != null) {
         target.onError(printer, progressEvent);
      }

   }

   @Override
   public void onImageLoaded(PrinterDevice printer, Bitmap bitmap, PrintStep step, Object extra) {
      LOG.errorFormatted("onPrintProgress(%s, %s, %s, %s)", new Object[]{printer, bitmap, step, extra});
      MessageBroadcaster.sendMessage("PRINTPROGRESS");
      Listener target = this.getListener();
      if (target != null) {
         target.onImageLoaded(printer, bitmap, step, extra);
      }

   }

   // Publishes the parameters reported by the printer when they differ from the current ones.
   protected boolean pushParams() {
      PrinterParam previous;
      PrinterParam current;
      synchronized(lock) {
         if (this.currentPrinter == null) {
            return false;
         }

         if (this.reportedParams == null) {
            return false;
         }

         if (this.configParams.equals(this.reportedParams)) {
            return false;
         }

         previous = this.configParams;
         current = this.reportedParams;
         // The reported set becomes the live one, and a fresh clone becomes the next working copy,
         // so later replies never edit the object just handed to listeners.
         this.configParams = current;
         this.reportedParams = current.clone();
      }

      // The listener is called outside the lock.
      this.onChanged(this.currentPrinter, previous, current);
      return true;
   }

   @Override
   public void onCancelled(PrinterDevice printer, NfcPrinterInfo info) {
      LOG.errorFormatted("onPrinterDiscovery(%s, %s)", new Object[]{printer, info});
      MessageBroadcaster.sendMessage("PRINTDISCOVERY");
      Listener target = this.getListener();
      if (target != null) {
         target.onCancelled(printer, info);
      }

   }

   // Forwards a Bluetooth adapter state (10 off, 11 turning on, 12 on, 13 turning off) to both state machines.
   protected void updateAdapterState(int adapterState) {
      boolean handledByMain = false;
      boolean handled = true;
      BluetoothEvent event;
      Boolean value;
      switch(adapterState) {
         case 10:
            event = BluetoothEvent.AdapterDisabled;
            value = Boolean.FALSE;
            break;
         case 11:
            // The reported value is true when either machine handled the event. STATE_OFF (10) is
            // never dispatched and always reports false.
            if (this.mainStateMachine.dispatchEvent(1048576) != 0) {
               handledByMain = true;
            }

            if (this.bondStateMachine.dispatchEvent(1048576) == 0) {
               handled = handledByMain;
            }

            event = BluetoothEvent.AdapterEnabling;
            value = handled;
            break;
         case 12:
            if (this.mainStateMachine.dispatchEvent(2097152) != 0) {
               handledByMain = true;
            }

            if (this.bondStateMachine.dispatchEvent(2097152) == 0) {
               handled = handledByMain;
            }

            event = BluetoothEvent.AdapterEnabled;
            value = handled;
            break;
         case 13:
            if (this.mainStateMachine.dispatchEvent(3145728) != 0) {
               handledByMain = true;
            }

            if (this.bondStateMachine.dispatchEvent(3145728) == 0) {
               handled = handledByMain;
            }

            event = BluetoothEvent.AdapterDisabled;
            value = handled;
            break;
         default:
            return;
      }

      this.onDetached(event, value);
   }

   @Override
   public void onOnError(PrinterDevice printer, ProgressEvent progressEvent) {
      LOG.errorFormatted("onBondProgress(%s, %s)", new Object[]{printer, progressEvent});
      MessageBroadcaster.sendMessage("BONDPROGRESS");
      Listener target = this.getListener();
      if (target != null) {
         target.onOnError(printer, progressEvent);
      }

   }

   /**
    * Routes by bond state: bs_idle to handleRequestEvent, bs_enableAdapter to handleAdapterEvent,
    * bs_bonding to handleBondEvent and bs_sppDiscovery to handleDiscoveryEvent. Any other state
    * handles nothing.
    */
   protected int dispatchBondEvent(int state, int what, int arg1, Object obj) {
      switch(state) {
         case 16777216:
            return this.handleRequestEvent(state, what, arg1, obj);
         case 33554432:
            return this.handleAdapterEvent(state, what, arg1, obj);
         case 50331648:
            return this.handleBondEvent(state, what, arg1, obj);
         case 134217728:
            return this.handleDiscoveryEvent(state, what, arg1, obj);
         default:
            return 0;
      }
   }

   @Override
   public void onChanged(PrinterDevice printer, PrinterParam previous, PrinterParam current) {
      LOG.errorFormatted("onPrinterParamChanged(%s, %s, %s)", new Object[]{printer, previous, current});
      MessageBroadcaster.sendMessage("PARAMCHAGED:");
      Listener target = this.getListener();
      if (target != null) {
         target.onChanged(printer, previous, current);
      }

   }

   /**
    * Handler for bs_bonding. Bond broadcasts are matched against currentRequest by address, so
    * events for other devices return 0 and pass through. Each outcome goes back to bs_idle with a
    * ProgressEvent and an arg of 1 for success or 0 otherwise.
    */
   protected int handleBondEvent(int state, int what, int arg1, Object obj) {
      switch(what) {
         case 2:
            if ((arg1 & 65536) != 0) {
               this.bondStateMachine.changeState(16777216, 0, ProgressEvent.Cancelled);
               return 1;
            }

            return 0;
         case 65536:
            if (!(obj instanceof ConnectRequest)) {
               return 4;
            }

            // A repeat request for the same printer is absorbed. A request for another printer
            // falls through, cancels this bond and is parked to run from bs_idle.
            if (((ConnectRequest)obj).printer.equals(this.currentRequest.printer)) {
               return 1;
            }
            break;
         case 1048576:
            return 1;
         case 3145728:
            this.bondStateMachine.changeState(16777216, 0, ProgressEvent.Cancelled);
            return 1;
         case 4194304: {
            if (obj instanceof BluetoothDevice) {
               BluetoothDevice device = (BluetoothDevice)obj;
               if (this.currentRequest.printer.matchesAddress(device.getAddress())) {
                  return 1;
               }
            }

            return 0;
         }
         case 5242880: {
            if (obj instanceof BluetoothDevice) {
               BluetoothDevice device = (BluetoothDevice)obj;
               if (this.currentRequest.printer.matchesAddress(device.getAddress())) {
                  // Success is reported 100 ms after BOND_BONDED, with arg 1, which
                  // handleBondingEvent reads as the go-ahead to connect.
                  this.postDelayed(new Runnable() {
                     @Override
                     public void run() {
                        PrinterAsync.this.bondStateMachine.changeState(16777216, 1, ProgressEvent.Success);
                     }
                  }, 100L);
                  return 1;
               }
            }

            return 0;
         }
         case 6291456: {
            if (obj instanceof BluetoothDevice) {
               BluetoothDevice device = (BluetoothDevice)obj;
               if (this.currentRequest.printer.matchesAddress(device.getAddress())) {
                  this.bondStateMachine.changeState(16777216, 0, ProgressEvent.Failed);
                  return 1;
               }
            }

            return 0;
         }
         case 7340032: {
            if (obj instanceof BluetoothDevice) {
               BluetoothDevice device = (BluetoothDevice)obj;
               if (this.currentRequest.printer.matchesAddress(device.getAddress())) {
                  // The PIN from the request is applied 100 ms after the pairing request arrives.
                  this.postDelayed(new Runnable() {
                     @Override
                     public void run() {
                        BluetoothUtils.setPairingPin(device, PrinterAsync.this.currentRequest.pin);
                     }
                  }, 100L);
                  return 1;
               }
            }

            return 0;
         }
         case 2130706673:
            this.bondStateMachine.sendDelayedSecond(10L);
            return 0;
         case 2130706674:
            this.bondStateMachine.cancelFirst();
            this.bondStateMachine.cancelSecond();
            // When obj carries the outcome passed to changeState, it is reported to the listener
            // and forwarded to the main machine as 5242880 with the same arg1.
            if (obj instanceof ProgressEvent) {
               ProgressEvent event = (ProgressEvent)obj;
               this.onOnError(this.currentRequest.printer, event);
               this.mainStateMachine.sendMessage(5242880, arg1, obj);
            }

            return 0;
         case 2130706675:
            this.bondStateMachine.changeState(16777216, 0, ProgressEvent.Timeout);
            return 1;
         case 2130706676: {
            if (BluetoothAdapter.getDefaultAdapter() == null) {
               this.bondStateMachine.changeState(16777216, 0, ProgressEvent.Failed);
               return 1;
            }

            BluetoothDevice device = BluetoothUtils.getRemoteDevice(this.currentRequest.printer.getAddress());
            if (device == null) {
               this.bondStateMachine.changeState(16777216, 0, ProgressEvent.Failed);
               return 1;
            }

            // 11 = bonding in progress, 12 = already bonded
            int bondState = device.getBondState();
            if (bondState != 11) {
               if (bondState == 12) {
                  this.bondStateMachine.changeState(16777216, 1, ProgressEvent.Success2);
                  return 1;
               }

               // A device that is not bonded starts bonding here and reports Start; one already
               // bonding is simply waited for. Both cases are limited to 60 s.
               if (!BluetoothUtils.createBond(device)) {
                  this.bondStateMachine.changeState(16777216, 0, ProgressEvent.Failed);
                  return 1;
               }

               this.onOnError(this.currentRequest.printer, ProgressEvent.Start);
            }

            this.bondStateMachine.sendDelayedFirst(60000L);
            return 1;
         }
         default:
            if (this.isPhaseGroup(what)) {
               break;
            }

            return 0;
      }

      // Other bond-group messages, such as a discovery request, cancel the bond and are parked
      // (return 2) to run from bs_idle.
      this.bondStateMachine.changeState(16777216, 0, ProgressEvent.Cancelled);
      return 2;
   }

   /**
    * Stamps the state on the printer object before forwarding. The listener receives a fixed extra
    * string instead of the one passed in.
    */
   @Override
   public void onProgress(PrinterDevice printer, ConnectionState state, Object extra) {
      LOG.errorFormatted("onStateChange(%s, %s)", new Object[]{printer, state});
      this.eventGate.arm();
      if (printer != null) {
         printer.setState(state);
      }
      MessageBroadcaster.sendMessage("CONNCHANGE:" + state);
      Listener target = this.getListener();
      if (target != null) {
         target.onProgress(printer, state, "打印机报告");
      }

   }

   /**
    * Handler for bs_enableAdapter, the step before bonding or discovery. The target state arrives
    * as arg1 and is kept in bond.mode. If the adapter is on, the 2130706676 branch stops any
    * discovery and moves straight to the target; otherwise it switches the adapter on and waits up
    * to 15 s for 2097152. Cancels and bond-group messages are passed to the target state's handler
    * as if it were already current.
    */
   protected int handleAdapterEvent(int state, int what, int nextState, Object obj) {
      switch (what) {
         case 2:
            break;
         case 2097152: {
            StateHandler bond = this.bondStateMachine;
            bond.setState(bond.mode);
            return 1;
         }
         case 2130706673: {
            StateHandler bond = this.bondStateMachine;
            bond.mode = nextState;
            bond.sendDelayedSecond(10L);
            return 0;
         }
         case 2130706674:
            this.bondStateMachine.cancelFirst();
            this.bondStateMachine.cancelSecond();
            if (obj instanceof ProgressEvent) {
               // Lets the target state's handler report the outcome and notify the main machine.
               this.dispatchBondEvent(this.bondStateMachine.mode, 2130706674, nextState, obj);
            }

            return 0;
         case 2130706675:
            this.bondStateMachine.changeState(16777216, 0, ProgressEvent.Timeout);
            return 1;
         case 2130706676: {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
               this.bondStateMachine.changeState(16777216, 0, ProgressEvent.Failed);
               return 1;
            }

            BluetoothUtils.stopDiscovery();
            if (adapter.isEnabled()) {
               StateHandler bond = this.bondStateMachine;
               bond.setState(bond.mode);
            } else if (!adapter.enable()) {
               this.bondStateMachine.changeState(16777216, 0, ProgressEvent.Failed);
            } else {
               this.bondStateMachine.sendDelayedFirst(15000L);
            }

            return 1;
         }
         default:
            if (this.isPhaseGroup(what)) {
               break;
            }

            return 0;
      }

      return this.dispatchBondEvent(this.bondStateMachine.mode, what, nextState, obj);
   }

   @Override
   public void onDetached(BluetoothEvent eventType, Object value) {
      LOG.errorFormatted("onAdapterProgress(%s, %s)", new Object[]{eventType, value});
      MessageBroadcaster.sendMessage("ADAPTERPROGRESS");
      Listener target = this.getListener();
      if (target != null) {
         target.onDetached(eventType, value);
      }

   }

   /**
    * Handler for bs_idle. A ConnectRequest goes through bs_enableAdapter to bs_bonding, and a
    * discovery request goes through it to bs_sppDiscovery. A discovery message without a
    * TargetAddress keeps the previous target.
    */
   protected int handleRequestEvent(int state, int what, int arg1, Object obj) {
      switch(what) {
         case 65536:
            if (obj instanceof ConnectRequest) {
               this.currentRequest = (ConnectRequest)obj;
               this.bondStateMachine.setStateWithArg(33554432, 50331648);
               return 1;
            }

            return 4;
         case 131072:
            if (obj instanceof TargetAddress) {
               this.pendingTarget = (TargetAddress)obj;
            }

            this.bondStateMachine.setStateWithArg(33554432, 134217728);
            return 1;
         case 2130706673:
            this.currentRequest = null;
            this.bondStateMachine.sendDelayedSecond(10L);
            return 0;
         case 2130706674:
            this.bondStateMachine.cancelSecond();
            return 0;
         case 2130706676:
            // Replays parked bond-group messages (0xF0000), 10 ms after the 2130706673 branch
            // schedules it.
            this.removeDeferredMessages(983040);
            return 1;
         default:
            return 0;
      }
   }

   /**
    * Besides forwarding, selects a discovered printer whose name equals the string given to
    * select.
    */
   @Override
   public void onRemoved(ProgressEvent event, Object extra) {
      LOG.errorFormatted("onDeviceDiscovery(%s, %s)", new Object[]{event, extra});
      Listener target = this.getListener();
      if (target != null) {
         target.onRemoved(event, extra);
      }

      if (event == ProgressEvent.Info && extra != null && this.pendingTarget != null) {
         PrinterDevice device = (PrinterDevice)extra;
         if (device.getName() != null && device.getName().equals(this.pendingTarget.address)) {
            MessageBroadcaster.sendMessage("DEVICEDISCOVER:");
            this.selectPrinter(device);
         }
      }
   }

   /**
    * Handler for bs_sppDiscovery. It registers a receiver, starts discovery and allows 30 s;
    * finishing, failing, timing out or being cancelled all return to bs_idle with the outcome.
    */
   protected int handleDiscoveryEvent(int state, int what, int arg1, Object obj) {
      switch(what) {
         case 2:
            if ((arg1 & 131072) == 0) {
               return 0;
            }
            break;
         case 131072:
            return 1;
         case 3145728:
            break;
         case 2130706673:
            this.bondStateMachine.sendDelayedSecond(10L);
            return 0;
         case 2130706674:
            this.bondStateMachine.cancelFirst();
            this.bondStateMachine.cancelSecond();
            // Unregisters the discovery receiver and stops discovery whatever ended it, then
            // reports the outcome passed in.
            BroadcastReceiver receiver = this.discoveryReceiver;
            if (receiver != null) {
               this.context.unregisterReceiver(receiver);
               this.discoveryReceiver = null;
            }

            BluetoothUtils.stopDiscovery();
            if (obj instanceof ProgressEvent) {
               this.onRemoved((ProgressEvent)obj, null);
            }

            return 0;
         case 2130706675:
            this.bondStateMachine.changeState(16777216, 0, ProgressEvent.Timeout);
            return 1;
         case 2130706676: {
            // Found devices that BluetoothUtils.isPrinter accepts are reported as Info;
            // DISCOVERY_FINISHED ends discovery with Success.
            this.discoveryReceiver = new BroadcastReceiver() {
               @Override
               public void onReceive(Context receiverContext, Intent intent) {
                  String action = intent.getAction();
                  if (action.equalsIgnoreCase("android.bluetooth.device.action.FOUND")) {
                     BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                     if (device != null && BluetoothUtils.isPrinter(device)) {
                        PrinterAsync.this.onRemoved(ProgressEvent.Info, PrinterAsync.this.findPrinterByName(device.getName(), device.getAddress()));
                     }
                  } else if (action.equalsIgnoreCase("android.bluetooth.adapter.action.DISCOVERY_FINISHED")) {
                     PrinterAsync.this.bondStateMachine.changeState(16777216, 0, ProgressEvent.Success);
                  }

               }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.bluetooth.device.action.FOUND");
            filter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
            this.context.registerReceiver(this.discoveryReceiver, filter);
            // If discovery cannot start, bs_idle is entered with Failed and the 30 s timer is
            // never armed.
            if (!BluetoothAdapter.getDefaultAdapter().startDiscovery()) {
               this.bondStateMachine.changeState(16777216, 0, ProgressEvent.Failed);
               return 1;
            }

            this.onRemoved(ProgressEvent.Start, null);
            this.bondStateMachine.sendDelayedFirst(30000L);
            return 1;
         }
         default:
            if ((983040 & what) == what) {
               this.bondStateMachine.changeState(16777216, 0, ProgressEvent.Cancelled);
               return 2;
            }

            return 0;
      }

      this.bondStateMachine.changeState(16777216, 0, ProgressEvent.Cancelled);
      return 1;
   }

   /**
    * Only SPP starts a discovery; other connection types are ignored.
    */
   @Override
   public void select(ConnectionType type, String address) {
      synchronized(lock) {
         if (!this.isAdapterReady()) {
            return;
         }
      }

      switch(type) {
         case SPP:
            this.sendWithObj(131072, new TargetAddress(address));
            return;
         default:
            return;
      }
   }

   /**
    * Returns 0, so every bond-machine message reaches its state handler; a subclass may override
    * it to intercept.
    */
   protected int filterBondEvent(int what, int arg1, Object obj) {
      return 0;
   }

   /**
    * Cancels with mask 65300 (0xFF14), which covers the job messages in 0xFF00 plus select (4) and
    * reconnect (16). It then posts 8 so the current state can abort its page or its connection
    * attempt.
    */
   @Override
   public void cancelPrinting() {
      if (this.isAdapterReady()) {
         this.cancelByMask(65300);
         this.sendWhat(8);
      }
   }

   /**
    * Tells the listener that a dropped message will not run. Selects and reconnects are reported
    * as Disconnected, print jobs as a Cancelled page failure and set-param as Cancelled. Bond
    * requests are reported as a Cancelled bond and discovery requests as a Cancelled discovery;
    * other whats are only logged.
    */
   protected void cancelMessage(Message message) {
      if (LOG.isErrorEnabled()) {
         LOG.errorFormatted("KMPrinterAsync.onCancelMessage(%s)", message.toString());
      }

      PrinterDevice printer;
      switch (message.what) {
         case 4:
         case 16:
            if (message.obj instanceof PrinterDevice) {
               onProgress(resolveDevice((PrinterDevice)message.obj), ConnectionState.Disconnected, "");
            }
            return;
         case 256:
            printer = currentPrinter;
            if (printer != null && message.obj instanceof PrintJob) {
               onImageLoaded(printer, ((PrintJob)message.obj).bitmap, PrintStep.PrintPageFail, StopReason.Cancelled);
            }
            return;
         case 1024:
            printer = currentPrinter;
            if (printer != null) {
               onError(printer, ProgressEvent.Cancelled);
            }
            break;
         case 65536:
            if (message.obj instanceof ConnectRequest) {
               onOnError(((ConnectRequest) message.obj).printer, ProgressEvent.Cancelled);
            }
            return;
         case 131072:
            onRemoved(ProgressEvent.Cancelled, null);
      }
   }

   @Override
   public void onComplete(PrinterDevice printer, PrinterStatus2 status, Object extra) {
      LOG.errorFormatted("onPrinterConnStatusChange(%s, %s)", new Object[]{printer, String.valueOf(status)});
      this.eventGate.arm();
      MessageBroadcaster.sendMessage("STATECHANGE:" + status);
      Listener target = this.getListener();
      if (target != null) {
         target.onComplete(printer, status, extra);
      }

   }

   // bondState is a BluetoothDevice bond state, or 10000 for a pairing request.
   protected void onBondStateChanged(BluetoothDevice device, int bondState) {
      if (bondState != 10000) {
         BluetoothEvent event;
         switch(bondState) {
            case 10: {
               // BOND_NONE is offered to both machines and reported if either handles it.
               // BOND_BONDING and BOND_BONDED go only to the bond machine and are reported only
               // when it handled them, that is, when they concern the device being bonded.
               boolean handledByMain = this.mainStateMachine.dispatchMessage(6291456, 0, device) != 0;
               boolean handledByBond = this.bondStateMachine.dispatchMessage(6291456, 0, device) != 0;
               if (handledByBond || handledByMain) {
                  event = BluetoothEvent.DeviceUnbonded;
                  break;
               }

               return;
            }
            case 11:
               if (this.bondStateMachine.dispatchMessage(4194304, 0, device) != 0) {
                  event = BluetoothEvent.DeviceBonding;
                  break;
               }

               return;
            case 12:
               if (this.bondStateMachine.dispatchMessage(5242880, 0, device) != 0) {
                  event = BluetoothEvent.DeviceBonded;
                  break;
               }

               return;
            default:
               return;
         }

         // The device is mapped to the known PrinterDevice instance where the address matches.
         this.onDetached(event, this.findPrinterByName(device.getName(), device.getAddress()));
      } else {
         this.bondStateMachine.dispatchMessage(7340032, 0, device);
      }
   }

   /**
    * Stops both machines by setting state 0 and unregisters the adapter receiver. It then clears
    * context and listener under lock, which makes isAdapterReady false so public calls stop
    * posting, and finally lets the base class finish.
    */
   @Override
   protected void finish() {
      StateHandler bond = this.bondStateMachine;
      if (bond != null) {
         bond.setState(0);
         this.bondStateMachine = null;
      }

      StateHandler main = this.mainStateMachine;
      if (main != null) {
         main.setState(0);
         this.mainStateMachine = null;
      }

      BroadcastReceiver receiver = this.stateReceiver;
      if (receiver != null) {
         this.context.unregisterReceiver(receiver);
         this.stateReceiver = null;
      }

      synchronized(lock) {
         this.connectionState = ConnectionState.Disconnected;
         this.context = null;
         this.listener = null;
      }

      super.finish();
   }

   /**
    * Passes text lines from the current reader to onLineReceived.
    */
   protected void onReaderLine(PrinterReader printerReader, String line) {
      if (this.isCurrentReader(printerReader)) {
         this.onLineReceived(line);
      }

   }

   /**
    * Entry point for every posted message, run before the main machine sees it.
    */
   @Override
   protected boolean handleMessage2(Message message) {
      if (LOG.isErrorEnabled()) {
         LOG.errorFormatted("handleMessage(0x%08X, %s)", message.what, message.toString());
      }

      int what = message.what;
      if (what == 2) {
         synchronized(lock) {
            // The pending deferred bits ride on the cancel message and are cleared in the same
            // step, so later messages are no longer filtered by them.
            message.arg1 |= this.deferredMask;
            this.deferredMask = 0;
         }
      } else if (what == 32) {
         Object obj = message.obj;
         if (obj instanceof Intent) {
            // An NFC intent with a device type from 1 to 63 is reported 600 ms later; the message
            // never reaches the machines.
            NfcPrinterInfo info = NfcPrinterInfo.fromIntent((Intent)obj);
            if (info != null) {
               int deviceType = info.deviceType;
               if (deviceType > 0 && deviceType <= 63) {
                  this.postDelayed(new Runnable() {
                     @Override
                     public void run() {
                        PrinterAsync.this.onCancelled(PrinterAsync.resolveDevice(info.toPrinterDevice()), info);
                     }
                  }, 600L);
               }
            }
         }

         return true;
      } else {
         boolean deferred;
         synchronized(lock) {
            // Any other message covered by a pending cancel is reported as cancelled and dropped.
            deferred = (this.deferredMask & message.what) != 0;
         }

         if (deferred) {
            this.cancelMessage(message);
            return true;
         }
      }

      int result = this.mainStateMachine.dispatchMessage(message.what, message.arg1, message.obj);
      if (result != 0) {
         // Result 2 parks the message for replay; 1, 3 and 4 consume it.
         if (result == 2) {
            this.postDeferredMessage(message);
         }
      } else if (message.what == 8388608) {
         Object obj = message.obj;
         if (obj instanceof BluetoothSocket) {
            BluetoothUtils.closeSocket((BluetoothSocket)obj);
         }
      }

      return true;
   }

   /**
    * Hook for text lines from the reader; does nothing here.
    */
   protected void onLineReceived(String line) {
   }

   /**
    * When the current reader closes, the connection is closed, which posts 9437184 to the states.
    */
   protected void onReaderClosed(PrinterReader printerReader) {
      if (this.isCurrentReader(printerReader)) {
         this.closeConnection();
      }

   }

   protected void onReaderPacket(PrinterReader printerReader, ResponsePacket packet) {
      if (this.isCurrentReader(printerReader)) {
         this.handleResponse(packet);
      }

   }

   // Routes an event to the handler of the current main state.
   protected int dispatchState(int state, int what, int arg1, Object obj) {
      // Keys are the values connStateName labels. 268435456 (ms_connecting) goes to
      // handleCheckEvent and 537919744 (ms_____checking) to handleCheckingEvent, while 537919488
      // (ms___check) has no case and handles nothing.
      switch(state) {
         case 16777216:
            return this.handleDisconnectedEvent(state, what, arg1, obj);
         case 33554432:
            return this.handleOpeningEvent(state, what, arg1, obj);
         case 268435456:
            return this.handleCheckEvent(state, what, arg1, obj);
         case 268500992:
            return this.handleBondingEvent(state, what, arg1, obj);
         case 268632064:
            return this.handleConnectingEvent(state, what, arg1, obj);
         case 268697600:
            return this.handleInitParamEvent(state, what, arg1, obj);
         case 536870912:
            return this.handleConnectedEvent(state, what, arg1, obj);
         case 536936448:
            return this.handleIdleEvent(state, what, arg1, obj);
         case 537919744:
            return this.handleCheckingEvent(state, what, arg1, obj);
         case 537920000:
            return this.handleCheckOkEvent(state, what, arg1, obj);
         case 537985024:
            return this.handlePrintEvent(state, what, arg1, obj);
         case 537985280:
            return this.handlePreparePrintEvent(state, what, arg1, obj);
         case 537989376:
            return this.handleSendDataEvent(state, what, arg1, obj);
         case 537989632:
            return this.handleWaitBufferEvent(state, what, arg1, obj);
         case 537993472:
            return this.handleWaitFinishEvent(state, what, arg1, obj);
         case 539033600:
            return this.handleGetParamEvent(state, what, arg1, obj);
         case 539099136:
            return this.handleSetParamEvent(state, what, arg1, obj);
         default:
            return 0;
      }
   }

   /**
    * Handler for the check_ok_pending state, entered after a check that replayed parked jobs to
    * the front of the queue. The first job of type 256, 512 or 1024 picks the print-prepare,
    * get-param or set-param state, passing on its arg1 and obj. If no job arrives within 100 ms,
    * the machine goes idle.
    */
   protected int handleCheckOkEvent(int state, int what, int arg1, Object obj) {
      switch(what) {
         case 256:
            this.mainStateMachine.changeState(537985280, arg1, obj);
            return 1;
         case 512:
            this.mainStateMachine.changeState(539033600, arg1, obj);
            return 1;
         case 1024:
            this.mainStateMachine.changeState(539099136, arg1, obj);
            return 1;
         case 2130706673:
            this.mainStateMachine.sendDelayedFirst(100L);
            return 0;
         case 2130706674:
            this.mainStateMachine.cancelFirst();
            return 0;
         case 2130706675:
            this.mainStateMachine.setState(536936448);
            return 1;
         default:
            return 0;
      }
   }

   /**
    * Handler for ms_____checking. arg1 on entry is the what that triggered the check, kept in
    * mode. T10 printers are asked for their buffer size with a 3 s limit, while other models
    * answer at once through a self-posted 268435456. A failed query or a timeout goes to
    * ms_pending.
    */
   protected int handleCheckingEvent(int state, int what, int trigger, Object obj) {
      switch(what) {
         case 268435456:
            // A check started by select (mode 4) reports Connected even if nothing changed.
            // Otherwise parked messages are replayed, and if any were, the machine waits in
            // check_ok_pending for them.
            if (this.mainStateMachine.mode == 4) {
               this.setConnectionState(ConnectionState.Connected2);
            } else if (this.removeDeferredMessages(65535) > 0) {
               this.mainStateMachine.setState(537920000);
               return 1;
            }

            this.mainStateMachine.setState(536936448);
            return 1;
         case 2130706673:
            this.mainStateMachine.mode = trigger;
            if (this.currentPrinter.getModel() == PrinterModel.T10) {
               if (this.queryWritable()) {
                  this.mainStateMachine.sendDelayedFirst(3000L);
               } else {
                  this.mainStateMachine.setState(33554432);
               }
            } else {
               this.sendWhat(268435456);
            }

            return 0;
         case 2130706674:
            this.mainStateMachine.cancelFirst();
            return 0;
         case 2130706675:
            this.mainStateMachine.setState(33554432);
            return 1;
         default:
            if ((65280 & what) == what) {
               return 2;
            }

            return 0;
      }
   }

   protected int handlePreparePrintEvent(int state, int what, int arg1, Object obj) {
      switch(what) {
         case 268435456:
            // KMIP_ENVNOTREADY, P_VOLTOOLOW and P_TPHTOOHOT are polled again after each reply with
            // a 3 s timer, inside a 5 s second timer that is set only once. Any other error status
            // fails the page, and a usable status moves to ms_____prt_waitbuffer.
            switch(this.printStatus) {
               case KMIP_ENVNOTREADY:
               case P_VOLTOOLOW:
               case P_TPHTOOHOT:
                  if (this.sendStatusRequest(false)) {
                     this.reportPrintFailure(StopReason.Other);
                     break;
                  }

                  this.mainStateMachine.sendDelayedFirst(3000L);
                  if (!this.mainStateMachine.isSecondPending()) {
                     this.mainStateMachine.sendDelayedSecond(5000L);
                  }
                  break;
               default:
                  if (!this.reportStatusError(this.printStatus)) {
                     this.mainStateMachine.setState(537989632);
                  }
                  break;
            }

            return 1;
         // Sets up a page from the PrintJob. Copies come from PRINT_COPIES (default 1, raised to 1
         // if lower), copyIndex is set to -1 so the first send announces copy 1, pageSeq moves on,
         // and a T10 or T20 builder is made from configParams. Non-T10 models continue at once
         // through a self-posted 268435456, while T10 sends a status request and waits up to 3 s.
         // A missing job fails as ErrorJob and any other setup failure as Other.
         case 2130706673: {
            StopReason reason;
            if (!(obj instanceof PrintJob)) {
               reason = StopReason.ErrorJob;
            } else {
               PrintJob job = (PrintJob)obj;
               this.pageBitmap = job.bitmap;
               Bundle params = job.params;
               int requestedCopies;
               if (params == null) {
                  requestedCopies = 1;
               } else {
                  requestedCopies = params.getInt("PRINT_COPIES", 1);
               }

               this.copies = requestedCopies;
               if (requestedCopies < 1) {
                  this.copies = 1;
               }

               this.copyIndex = -1;
               int seq = ++this.pageSeq;
               this.onImageLoaded(this.currentPrinter, this.pageBitmap, PrintStep.PrintPageStart, seq);
               this.pagePrinter = this.currentPrinter.getModel() == PrinterModel.T10 ? new T10PackageBuilder(this.configParams) : new T20PackageBuilder(this.configParams);
               if (this.pagePrinter.prepare(this.pageBitmap, params, this.pageSeq, this.jobSeq) && (this.currentBuffer = this.pagePrinter.firstPacket()) != null) {
                  if (this.currentPrinter.getModel() != PrinterModel.T10) {
                     this.sendWhat(268435456);
                     return 0;
                  }

                  if (!this.sendStatusRequest(false)) {
                     this.mainStateMachine.sendDelayedFirst(3000L);
                     return 0;
                  }
               }

               reason = StopReason.Other;
            }

            this.reportPrintFailure(reason);
            return 0;
         }
         case 2130706674:
            this.mainStateMachine.cancelFirst();
            this.mainStateMachine.cancelSecond();
            return 0;
         case 2130706675:
            this.reportPrintFailure(StopReason.Timeout);
            return 1;
         case 2130706676:
            // The 2130706676 branch fails the page with the latest status if it is an error, and
            // as Other if it is not.
            if (!this.reportStatusError(this.printStatus)) {
               this.reportPrintFailure(StopReason.Other);
            }

            return 1;
         default:
            return 0;
      }
   }

   /**
    * Handler for ms_____prt_send_data, a loop that writes one packet per pass and re-posts itself
    * through sendDelayedSecond(0). A T10 packet larger than bufferBudget sends the machine to
    * ms_____prt_waitbuffer. When the builder has no more packets, the machine moves to
    * ms_____prt_waitfinish. A failed write fails the page.
    */
   protected int handleSendDataEvent(int state, int what, int arg1, Object obj) {
      switch(what) {
         case 2130706673:
         case 2130706676: {
            if (this.currentBuffer == null) {
               this.mainStateMachine.setState(537993472);
               break;
            }

            switch(this.currentPrinter.getModel()) {
               case T10:
                  if (this.currentBuffer.length() > this.bufferBudget) {
                     this.mainStateMachine.setState(537989632);
                     return 0;
                  }
                  break;
               default:
                  break;
            }

            int index = this.copyIndex;
            if (index < 0) {
               // A copyIndex of -n becomes n and copy n is announced once; for example, -1 becomes
               // 1 on the first pass of a page.
               int copy = this.copyIndex = -index;
               this.onImageLoaded(this.currentPrinter, this.pageBitmap, PrintStep.PrintCopyStart, copy);
            }

            if (!this.writePacket(this.currentBuffer)) {
               this.reportPrintFailure(StopReason.Other);
               break;
            }

            synchronized(lock) {
               // Example: a budget of 2048 minus a 1500-byte packet leaves 548, so a following
               // 600-byte T10 packet waits for a new 119 reply.
               this.bufferBudget -= this.currentBuffer.length();
            }
            this.currentBuffer = this.pagePrinter.nextPacket(this.currentBuffer);
            this.mainStateMachine.sendDelayedSecond(0L);
            break;
         }
         case 2130706674:
            this.mainStateMachine.cancelSecond();
            break;
         default:
            break;
      }

      return 0;
   }

   /**
    * Handler for ms_____prt_waitbuffer. Sending resumes once the status is P_IsReady and, on T10,
    * bufferBudget covers the next packet. Otherwise a 10 ms second timer re-queries T10 printers
    * with a 3 s limit, and when that limit runs out the page fails as Timeout.
    */
   protected int handleWaitBufferEvent(int state, int what, int arg1, Object obj) {
      switch(what) {
         case 268435456:
         case 2130706673:
            if (this.printStatus == PrinterStatus2.P_IsReady && (this.currentPrinter.getModel() != PrinterModel.T10 || this.bufferBudget >= this.currentBuffer.length())) {
               this.mainStateMachine.setState(537989376);
            } else {
               this.mainStateMachine.sendDelayedSecond(10L);
            }

            return 0;
         case 2130706674:
            this.mainStateMachine.cancelFirst();
            this.mainStateMachine.cancelSecond();
            return 0;
         case 2130706675:
            this.reportPrintFailure(StopReason.Timeout);
            return 1;
         case 2130706676:
            if (this.currentPrinter.getModel() == PrinterModel.T10) {
               if (this.queryWritable()) {
                  this.mainStateMachine.sendDelayedFirst(3000L);
               } else {
                  this.reportPrintFailure(StopReason.Other);
               }
            }

            return 1;
         default:
            return 0;
      }
   }

   /**
    * Handler for ms_____prt_waitfinish, which polls the status after the last packet of a copy
    * until the copy is done, then either starts the next copy or finishes the page.
    */
   protected int handleWaitFinishEvent(int state, int what, int arg1, Object obj) {
      switch(what) {
         case 268435456:
            // While the status is KMIP_ENVNOTREADY, P_VOLTOOLOW or P_TPHTOOHOT, the status is
            // polled again every 200 ms and a 10 s third timer is armed once. P_IsPrinting and
            // P_IsRotating keep the 200 ms polling but cancel that timer.
            switch(this.printStatus) {
               case KMIP_ENVNOTREADY:
               case P_VOLTOOLOW:
               case P_TPHTOOHOT:
                  this.mainStateMachine.cancelFirst();
                  this.mainStateMachine.sendDelayedSecond(200L);
                  if (!this.mainStateMachine.isThirdPending()) {
                     this.mainStateMachine.sendDelayedThird(10000L);
                  }
                  break;
               case P_IsPrinting:
               case P_IsRotating:
                  this.mainStateMachine.cancelFirst();
                  this.mainStateMachine.sendDelayedSecond(200L);
                  this.mainStateMachine.cancelThird();
                  break;
               default:
                  // A usable status ends the copy. T10 reports page success here, then either the
                  // page finishes and the machine goes idle, or the builder restarts for the next
                  // copy.
                  if (!this.reportStatusError(this.printStatus)) {
                     if (this.currentPrinter.getModel() == PrinterModel.T10) {
                        this.onImageLoaded(this.currentPrinter, this.pageBitmap, PrintStep.PrintPageSuccess, this.pageSeq);
                     }

                     // Example: with copies 2, a copyIndex of 1 sets up the next copy, while a
                     // copyIndex of 2 finishes the page.
                     if (this.copyIndex >= this.copies) {
                        this.onImageLoaded(this.currentPrinter, this.pageBitmap, PrintStep.PrintPageFinish, this.pageSeq);
                        this.mainStateMachine.setState(536936448);
                        break;
                     }

                     if ((this.currentBuffer = this.pagePrinter.firstPacket()) == null) {
                        this.reportPrintFailure(StopReason.Other);
                        break;
                     }

                     // A negative index marks a copy that has not been announced yet.
                     this.copyIndex = -(this.copyIndex + 1);
                     this.mainStateMachine.setState(537989632);
                  }
                  break;
            }

            return 1;
         case 2130706673:
            this.mainStateMachine.sendDelayedSecond(10L);
            return 0;
         case 2130706674:
            this.mainStateMachine.cancelFirst();
            this.mainStateMachine.cancelSecond();
            this.mainStateMachine.cancelThird();
            return 0;
         case 2130706675:
            this.reportPrintFailure(StopReason.Timeout);
            return 1;
         case 2130706676:
            // T10 printers are asked for their status with a 3 s limit. Other models get a
            // self-posted 268435456 and are judged on the last known status.
            if (this.currentPrinter.getModel() == PrinterModel.T10) {
               if (this.sendStatusRequest(false)) {
                  this.reportPrintFailure(StopReason.Other);
               } else {
                  this.mainStateMachine.sendDelayedFirst(3000L);
               }
            } else {
               this.sendWhat(268435456);
            }

            return 1;
         case 2130706677:
            // The 2130706677 branch treats a page whose copies have all been sent as finished.
            // Otherwise it fails the page with the current error status, or with Other.
            if (this.copyIndex >= this.copies) {
               this.onImageLoaded(this.currentPrinter, this.pageBitmap, PrintStep.PrintPageFinish, this.pageSeq);
               this.mainStateMachine.setState(536936448);
            } else if (!this.reportStatusError(this.printStatus)) {
               this.reportPrintFailure(StopReason.Other);
            }

            return 1;
         default:
            return 0;
      }
   }

   /**
    * Handler for ms___bonding, the first step of a connection. It asks the bond machine to bond
    * currentPrinter with PIN 0000 and waits up to 65 s for the 5242880 result, whose arg1 is
    * nonzero on success. Success moves to ms___connecting, while failure or timeout moves to
    * ms_pending. The 2130706674 branch resets the bond machine to bs_idle if it is still serving a
    * request for this printer.
    */
   protected int handleBondingEvent(int state, int what, int arg1, Object obj) {
      switch(what) {
         case 5242880:
            if (arg1 != 0) {
               this.mainStateMachine.setState(268632064);
            } else {
               this.mainStateMachine.setState(33554432);
            }

            return 1;
         case 2130706673:
            this.connectWithDefaultPin(this.currentPrinter.getAddress());
            this.mainStateMachine.sendDelayedFirst(65000L);
            return 0;
         case 2130706674:
            this.mainStateMachine.cancelFirst();
            if (this.isActivePrinter()) {
               this.bondStateMachine.setState(16777216);
            }

            return 0;
         case 2130706675:
            this.mainStateMachine.setState(33554432);
            return 1;
         default:
            return 0;
      }
   }

   /**
    * Payload of a 256 print message: the page bitmap and optional settings, of which PRINT_COPIES
    * is read here.
    */
   protected class PrintJob {
      public Bitmap bitmap;
      public Bundle params;
   }

   /**
    * Payload of a 131072 discovery message.
    */
   protected class TargetAddress {
      public final String address;

      public TargetAddress(String address) {
         this.address = address;
      }
   }

   /**
    * Payload of a 65536 bond request. An empty or null PIN becomes 0000, and the address-only form
    * builds an SPP PrinterDevice.
    */
   protected class ConnectRequest {
      public final PrinterDevice printer;
      public final String pin;

      public ConnectRequest(PrinterDevice printer, String pin) {
         String value = TextUtils.isEmpty(pin) ? "0000" : pin;
         this.printer = printer;
         this.pin = value;
      }

      public ConnectRequest(String address, String pin) {
         this(new PrinterDevice(address, ConnectionType.SPP), pin);
      }
   }
}
