/*
 * Shows one hardware sensor, chosen by page parameters, as a fan dial, thermometer, voltage or
 * current gauge, or switch picture, or drives a status image on the host page. init reads the
 * parameters, connects by TCP to the host the applet came from, fetches a substitution table that
 * later requests pass through, reads the limits and a first value, adds the matching panel and
 * starts a thread on run. Requests are length-prefixed packets that end in a 16-bit byte sum. run
 * repeats the reads every Interval milliseconds, reconnecting when the socket was dropped, and
 * writes results straight into the panel's fields before repainting it.
 */
package AlreNex;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;

import netscape.javascript.JSObject;

/**
 * Acts both as the applet and as the Runnable for its polling thread, so the thread's body is run
 * below. All sensor state lives in plain instance fields that the inner panel classes read
 * directly. At most one panel is added, picked by ItemCat in initSensorPanel.
 */
public class j3 extends Applet implements Runnable {
   /**
    * Bus codes compared against BusType, which is parsed as a decimal page parameter and also sent
    * as the bus byte of four-argument requests. Only BUS_TYPE_ISAIO makes init read the IndexReg
    * and DataReg parameters, and several chip code 39 branches choose their request by whether the
    * bus is SMBus or I/O port.
    */
   final byte BUS_TYPE_SMBUS   = 0x01;
   final byte BUS_TYPE_ISAIO   = 0x02;
   final byte BUS_TYPE_IOPORT  = 0x04;
   
   /**
    * Gates almost every diagnostic print. parseReading's failure message and the stack trace in
    * the four-argument getValue are printed whether or not it is set.
    */
   boolean DEBUG = false;  //Global Debug Switch

   /**
    * Cleared when the code base, the host name, the fan divisor or the voltage low limit cannot be
    * obtained. init checks it only once, to decide whether to start the polling thread.
    */
   boolean OktoRun = true;
   /**
    * Shared by every panel class: the first paint hides the panel, draws, then shows it and clears
    * the flag, so later paints skip the hide and show. One flag serves all panels because init
    * adds at most one.
    */
   boolean firstDraw = true;
   /**
    * Only the panel matching ItemCat is created and the others stay null; run touches only the one
    * its switch selects, so ItemCat must not change after init.
    */
   JFanMeter fanMeter = null;
   JTempMeter tempMeter = null;
   JVolMeter voltMeter = null;
   JCurMeter curMeter = null;
   JStatusMeter statusMeter = null;
   JSystemStatus systemStatus = null;
   /**
    * Resolved from the code base's host; every new Socket attempt connects to this address on
    * Port.
    */
   InetAddress address;
   InetAddress otherAddress; //Other system's address
   /**
    * Single connection shared by init, the polling thread and panel paint code. It is set to null
    * after a socket error on a non-local connection, and run treats null as the signal to
    * reconnect and fetch the substitution table again.
    */
   Socket oneSocket = null;
   /**
    * Set true just before the polling thread starts and false in destroy. run checks it once per
    * cycle, so a cycle already in progress finishes before the thread exits.
    */
   boolean bRunning = false;
   /**
    * Background drawn at 0,0 by the fan, temperature, voltage and current panels; loaded relative
    * to the code base in initSensorPanel.
    */
   Image imgMeter;
   /**
    * Pictures for the switch panel's Bad and Good states, chosen by keywords in Comp_Name; they
    * stay null when the name holds none of the recognised words.
    */
   Image imgFailed;
   Image imgOk;
   /**
    * Used as the key in self.document.images[...] by ChangeSystemStautsImage, so it must match the
    * name of an image on the host page.
    */
   String ImgName;      //Name of the page image showing the system status

   /**
    * Stays -1 unless the Item_Cat parameter exactly matches an entry of Items, so an unknown
    * category runs in system status mode. Values 4, 5 and 6 get no panel and no per-cycle panel
    * update in run.
    */
   int ItemCat=-1;
   /**
    * Parsed as decimal from the BusType parameter and compared with the BUS_TYPE_ constants.
    */
   int BusType;
   /**
    * TCP port of the server, parsed as decimal from the Port parameter.
    */
   int Port;
   
   int ISlave;      //Reading slave
   int IOffset;     //Reading offset

   //Divisor
   int DSlave;
   /**
    * Divisor register location and bit mask: hex parameters read only for fan sensors whose chip
    * code is not in getRequireAttr's exclusion list.
    */
   int DOffset;
   int DMask;

   //High limit
   int HSlave;      
   /**
    * Where the high limit is read; parsed from HSlave and HOffset for every category except
    * switch.
    */
   int HOffset;

   //ISA DataReg, IndexReg
   int BIndexReg;
   /**
    * ISA index and data register addresses: hex parameters read only on the ISA bus and zero
    * otherwise. They go out as the slave and offset fields of the function 0 request sent after
    * each connect.
    */
   int BDataReg;

   //Low Limit
   int LSlave;      
   /**
    * Low limit location, parsed only for voltage sensors in getRequireAttr.
    */
   int LOffset;

   //Switch
   int Activate;
   /**
    * Switch interpretation: Mask selects the status bits, and Activate says whether a set bit
    * means Bad (nonzero) or Good (zero). Both are narrowed to a byte before SWITCHConver uses
    * them.
    */
   int Mask;     

   //Clear
   int CSlave;      
   /**
    * Location and mask of the clear-event register; copied into the status panel for its Clear
    * button.
    */
   int COffset;
   int CMask;
   
   /**
    * The Comp_Name parameter. It is sent verbatim as the sensor name in named-sensor requests, and
    * searched for keywords that pick the switch images and the intrusion handling.
    */
   String CompName;
   //mutex
   boolean bMutex = true;
   //one request and its reply at a time on oneSocket: the polling thread and the UI's Clear and repaint share it
   final Object socketLock = new Object();

   /**
    * Index into Vol_Func of the VOL_FUNC parameter. It selects the formula in VOLTAGEConver and is
    * sent as a request byte for chip code 39.
    */
   byte volFunc;
   /**
    * Index into Cur_Func of the CUR_FUNC parameter, selecting the step size in CURRENTConver.
    */
   byte  curFunc;   //CUR
   /**
    * Parsed as hex and cast to byte, so codes above 0x7F become negative. It is compared
    * throughout against decimal and hex literals; for example the hex text 27 gives 39.
    */
   byte ChipCode;
   /**
    * Latest raw reading, written by getSensorReading. For chip code 39 named sensors it holds the
    * value multiplied by READING_FACTOR.
    */
   int nValue;
   /**
    * Fan clock divisor from DIVISORConver, left at 1 for chips that skip the divisor read; only
    * FANConver's default formula uses it.
    */
   int nDivisor;
   /**
    * Latest high limit, in the same units as nValue.
    */
   int HLimit;
   /**
    * Latest low limit; a failed read in getLowLimit leaves the previous value here.
    */
   int LLimit;
   /**
    * Poll period in milliseconds, from the hex Pooling parameter. run sleeps this long between
    * cycles and between reconnect attempts, and GetSystemStatus sends it as two bytes; for example
    * 3E8 gives 1000.
    */
   int Interval;
   /**
    * Substitution table: each outgoing request byte b is replaced by EncryTable[b & 0xFF].
    * GetEncryTable fills it, and init waits for that before sending any other request.
    */
   byte []EncryTable = new byte[256];

   /**
    * Created, but not started, either during init's code base retry loop or just before the start
    * at the end of init.
    */
   private Thread clock = null;
   /**
    * True only when both ends of the socket report 127.0.0.1. In that case socket errors leave the
    * connection open instead of dropping it for run to rebuild.
    */
   boolean bIsLocalMachine = false;
   String ConnectionInetAddress;
   /**
    * Read only in system status mode; GetSystemStatus resolves it on every call until a resolution
    * fails.
    */
   String OtherSystemIP;      //IP of the system whose status is shown


   /**
    * An entry's position in this list is its ItemCat value; the trailing null ends the lookup loop
    * in init.
    */
   String [] Items = {"FAN", "TEMP", "VOLTAGE", "SWITCH", "DRIVE", "MEMORY", "DIVISOR", "CURRENT", null};
   /**
    * An entry's position is the volFunc value tested in VOLTAGEConver's inner switches; for
    * example VCCP is 4 and VBAT is 7. The null ends getRequireAttr's search.
    */
   String [] Vol_Func = {"P12V", "P5V", "P33V", "P25V", 
                        "VCCP", "N5V", "N12V", "VBAT", 
                        "P5VSB", "N12VSPC", "VCCP_1D24", null};
   //CUR
   String [] Cur_Func = {"D1", "D2", "D4", "D8", 
                        "D16", "D32", null};
   //IPMI                        
   private boolean mSupportIPMI = false;
   
   // Voltage, Fan, and Temperature reading factor
   private final double READING_FACTOR = 1000.0;
   /**
    * Chip code 39 register addresses from hex parameters, 0 when a parameter is absent. Each is
    * sent as four big-endian bytes in function 38 requests: mDataAddress for readings, the H and L
    * ones for limits, always together with mRatioAddress.
    */
   private long mDataAddress = 0;
   private long mHDataAddress = 0;
   private long mLDataAddress = 0;
   private long mRatioAddress = 0;
   
   /**
    * Only ordinal() is used: READING is 0, HIGH_LIMIT 1 and LOW_LIMIT 2, sent as the reading type
    * byte of named-sensor requests.
    */
   enum READING_TYPE {READING, HIGH_LIMIT, LOW_LIMIT};
   
   /**
    * Set from the function 19 reply in init. When it is 1, getHighLimit pins some CPU temperature
    * limits to 0x7f, which TEMPConver shows as N/A.
    */
   int TextCPUTemp= 0;    //CPU use TEXT format temperature or not?

   /*
      -1: system status
      otherwise the index of the item in Items
   */
   private void initSensorPanel() {
      // Called once from init, after the first limit and reading requests. It builds the panel for
      // ItemCat, adds it to the BorderLayout centre (no constraint is given), seeds it with the
      // raw values and their text forms, and loads the background images from the code base.
      // Categories 4, 5 and 6 fall to default and add nothing.
      switch ( ItemCat ) {
          case -1 : {   // SYSTEM STATUS
             if (DEBUG)
              System.out.println("It's System stauts." );
              if ( DEBUG ) System.out.println( "getCodeBase() for SystemStatus=" + getCodeBase() );
              systemStatus = new JSystemStatus();
              add( systemStatus );
              // nValue here comes from GetSystemStatus: a status byte from the server, -2 for
              // unsupported, or -1 after a failed exchange.
              systemStatus.setValue( nValue );
              break;
          }   
          case 0 : {  // FAN
              imgMeter = getImage( getCodeBase(), "AlreNex/fanmeter.gif" );
              fanMeter = new JFanMeter();
              add( fanMeter );
              
              fanMeter.setValue( nValue, HLimit );
              // Limit and reading go through the same converter with the same divisor, so both
              // strings use the same scale for chips that have a conversion formula.
              fanMeter.setString( FANConver(nValue, ChipCode, nDivisor), FANConver(HLimit, ChipCode, nDivisor) );
              break;
          }
          case 1 : {  // TEMP   
              imgMeter = getImage( getCodeBase(), "AlreNex/thermometer.gif" );
              tempMeter = new JTempMeter();
              add( tempMeter );

              tempMeter.setValue( nValue, HLimit );
              tempMeter.setString( TEMPConver(nValue), TEMPConver(HLimit) );         
              break;
          }
          case 2 : {  // VOLTAGE
              imgMeter = getImage( getCodeBase(), "AlreNex/voltmeter.gif" );
              voltMeter = new JVolMeter();
              add( voltMeter );

              // Forces the pointer to zero in the cases where VOLTAGEConver also zeroes a small
              // raw value, so needle and text agree. For example ChipCode 17, volFunc 4 and nValue
              // 40 (not above 48) draw the pointer at 0 and show 0.0. The limits are narrowed to a
              // byte because the gauge only uses their low 8 bits.
              if ( (ChipCode == 9 || ChipCode == 14) && nValue <= 16 && volFunc == 4 ) {
                  voltMeter.setValue( 0, (byte)HLimit, (byte)LLimit );
              }
              else if ( ChipCode==17 && nValue <= 48 && volFunc==4 ) {
                  voltMeter.setValue( 0, (byte)HLimit, (byte)LLimit );
              }
              else if ( ChipCode==17 && nValue <= 24 && volFunc==2 ) {
                  voltMeter.setValue( 0, (byte)HLimit, (byte)LLimit );
              }
              else if ( (ChipCode==1 || ChipCode==2) && nValue <= 16 && (volFunc==2 || volFunc==4 || volFunc==7) ) {
                  voltMeter.setValue( 0, (byte)HLimit, (byte)LLimit );
              }
              else {
                  voltMeter.setValue( nValue, HLimit, LLimit );
              }
              // Reading, high limit and low limit all use volFunc and ChipCode; a combination
              // VOLTAGEConver does not list yields an empty string.
              voltMeter.setString( VOLTAGEConver(nValue, volFunc, ChipCode), VOLTAGEConver(HLimit, volFunc, ChipCode), VOLTAGEConver(LLimit, volFunc, ChipCode) );         
              break;
          }
          case 3 : {  // SWITCH       	
              // Images are chosen by the first keyword found in Comp_Name, in any case: INTRU,
              // then POWER, then DIMM.
              if(CompName.toUpperCase().contains( "INTRU" ) ) {
                  imgOk = getImage( getCodeBase(), "AlreNex/chassisok.gif" );
                  imgFailed = getImage( getCodeBase(), "AlreNex/chassisopen.gif" );
              }
              else if(CompName.toUpperCase().indexOf( "POWER" ) >= 0 ) {
                  imgOk = getImage( getCodeBase(), "AlreNex/powersupplyok.gif" );
                  imgFailed = getImage( getCodeBase(), "AlreNex/powersupplyfailed.gif" );
              }
              else if(CompName.toUpperCase().indexOf( "DIMM" ) >= 0 ) {
                  imgOk = getImage( getCodeBase(), "AlreNex/DIMMok.gif" );
                  imgFailed = getImage( getCodeBase(), "AlreNex/DIMMoverheat.gif" );
              }
              if(DEBUG) {
                if(imgOk==null) System.out.println("imgOk == null");
                else System.out.println("imgOk != null");
              }


              statusMeter = new JStatusMeter();
              add( statusMeter );
              statusMeter.setValue( nValue );
              // Mask and Activate are narrowed to bytes before the bit test, so only their low 8
              // bits count.
              statusMeter.setString(  SWITCHConver( nValue, (byte)(Mask), (byte)Activate, ChipCode) );
              //CLR
              statusMeter.m_ChipCode = ChipCode;
              statusMeter.m_Bus = BusType;
              statusMeter.m_Slave = CSlave;
              statusMeter.m_Offset = COffset;
              statusMeter.m_Mask = CMask;
              break;
         }
         case 7 : {  // CURRENT
             imgMeter = getImage( getCodeBase(), "AlreNex/currentmeter.gif" );
             curMeter = new JCurMeter();
             add( curMeter );
             // The current gauge stores bytes, so only the low 8 bits of reading and limit are
             // drawn and converted; 0x1234 would show as 0x34.
             curMeter.setValue( (byte)nValue, (byte)HLimit );
             curMeter.setString( CURRENTConver( (byte) nValue, curFunc, ChipCode), CURRENTConver( (byte) HLimit, curFunc, ChipCode) );         
             break;
          }
          default:
             break;
      }  // switch ( ItemCat )   	
   }
   
   /**
    * True only for switch sensors (category 3) whose name contains CHASSIS or INTR in any case.
    * For example Chassis Intrusion with ItemCat 3 gives true, but the same name with ItemCat 1
    * gives false.
    */
   private boolean isIntrusionSensor(String aCompName, int aItemCat) {
      String name = aCompName.toUpperCase();
      return (name.contains("CHASSIS") || name.contains("INTR")) && (aItemCat == 3);
   }
   
   /**
    * Fetches one reading into nValue. The branches are tested in order and the first match wins,
    * so a chip-specific branch takes precedence over the generic function 2 request at the end.
    * init and each run cycle call it.
    */
   private void getSensorReading() {
      int retValue = 0;
      // Fan chips with 16-bit counts: two function 2 requests read the low byte at IOffset and the
      // high byte at IOffset+1. Low 0x34 and high 0x12 give 0x1234. A failed request returns
      // 0xFFFF, masked to 0xFF in both halves, so the result is 0xFFFF, which FANConver shows as
      // N/A for chip 3.
      if ( ItemCat == 0 && (ChipCode == 3 || ChipCode == 9 || ChipCode == 14 || ChipCode == 16 ) ) //reading with 2 bytes
      {
              retValue = getValue(2, BusType, ISlave, IOffset);
              nValue = retValue & 0xff; //Get Low byte first
              retValue = getValue(2, BusType, ISlave, IOffset+1);
              retValue = retValue & 0xff;
              nValue += retValue * 256;
      } 
      else if ( ItemCat == 0 && (ChipCode == 17 || ChipCode == 28 || ChipCode == 33) )
      {
              // The chip code rides in the high byte of the slave field: ChipCode 17 and ISlave
              // 0x2D send 0x11, 0x2D. The two reply bytes arrive swapped, so 0x3412 becomes
              // 0x1234.
              retValue = getValue(17, BusType, ChipCode*256+ISlave, IOffset);
              //Get Fan reading
              nValue = (retValue & 0xff)*256;
              nValue += ( (retValue & 0xff00) >> 8 );
      }
      else if ( ChipCode==0x1E || ChipCode==0x20 )
      {
              // Chip codes 0x1E and 0x20 take this branch for every category, because the earlier
              // fan branches do not list them. Fans use function 27 with the same byte swap; every
              // other category uses function 26 and keeps only the low byte.
              if ( ItemCat == 0 )
              {
                 //Get Fan reading
                 retValue = getValue(27, BusType, ChipCode*256+ISlave, 0+IOffset);
                 nValue = (retValue & 0xff)*256;
                 nValue += ( (retValue & 0xff00) >> 8 );
              }
              else if ( ItemCat == 3 )
              {
                 retValue = getValue(26, BusType, ChipCode*256+ISlave, 0+IOffset);
                 nValue = retValue & 0xff;
              }
              else
              {
                 retValue = getValue(26, BusType, ChipCode*256+ISlave, 0+IOffset);
                 nValue = retValue & 0xff;
              }
      }
      else if ( ItemCat == 0 && ChipCode == 25 )
      {
              // Stored without masking, so a failed request leaves 0xFFFF, which FANConver reports
              // as N/A for chip 25.
              nValue = getValue( 20, BusType, ISlave, IOffset );
      }
      else if ( ItemCat == 0 && ChipCode == 8 )
      {
              // The four-argument getValue's fields are reused here: ISlave goes in the bus byte,
              // and IOffset+15 and IOffset+18 in the slave and offset fields.
              nValue = getValue( 9, ISlave, IOffset+15, IOffset+18 );
              if (DEBUG)
                  System.out.println("nValue = GetValue( 9, " + ISlave + ", " + (IOffset+15) + ", " + (IOffset+18) + ")" + "=" + nValue);
      }
      else if ( ItemCat == 1 && ( ChipCode == 26 || ChipCode == 35 ) )
      {
              nValue = getValue( 22, BusType, ISlave, IOffset );
      }
      else if ( ItemCat == 1 && ( ChipCode == 34 ) )
      {
              nValue = getValue( 32, BusType, ISlave, IOffset );
      }
      else if ( ItemCat == 2 && ChipCode == 29 )
      {
              nValue = getValue( 24, BusType, ISlave, IOffset );
      }
      else if ( ItemCat == -1 ) {    // System status
              // Status mode sends no sensor request; GetSystemStatus returns its own codes.
              nValue = GetSystemStatus();
      } // IPMI sensors
      else if ( BusType == BUS_TYPE_IOPORT && ( (ChipCode==39 && mSupportIPMI) ) ) {
              // Named request: the sensor is identified by CompName, and the decimal text in the
              // reply is stored multiplied by 1000.
              nValue = getValue( 36, CompName, READING_TYPE.READING.ordinal() );
      }
      else if ( BusType == BUS_TYPE_IOPORT && ChipCode == 39 && !mSupportIPMI && !isIntrusionSensor(CompName, ItemCat) ) {
              // Without IPMI, chip code 39 readings are requested by category, voltage function,
              // name and the parameter addresses.
              nValue = getValue( 38, ItemCat, volFunc, READING_TYPE.READING.ordinal(), CompName, mDataAddress, mRatioAddress );
      } // Intrusion
      else if ( BusType == BUS_TYPE_IOPORT && ChipCode == 39 && !mSupportIPMI && isIntrusionSensor(CompName, ItemCat) ) {
              // Intrusion switches on this path use the fixed function 0x27 request instead.
              nValue = getIntrusionReadingForAST1400();
      }
      else if ( BusType == BUS_TYPE_SMBUS && (ChipCode==39) ) {
              // SMBus chip code 39 uses function 40 with the bus byte fixed at 1, the same value
              // as BUS_TYPE_SMBUS, and keeps only the low byte.
              retValue = getValue( 40, 1, ISlave, IOffset );
              nValue = retValue & 0xff;
      }
      else
      {
         // Generic one-byte register read. The high byte, which getRequireAttr and getLowLimit
         // treat as an error code, is discarded here.
         retValue = getValue(2, BusType, ISlave, IOffset);
         nValue = retValue & 0xff;
         if (ItemCat == 3 && CompName.compareToIgnoreCase("INTRU")==0 )
         {
             if (DEBUG)
             {
                 if (nValue > 0) 
                   System.out.println("Chassis intrusion status:Failed.");
                 else
                   System.out.println("Chassis intrusion status:OK.");
             }
         }     
      }
   } // private void getSensorReading()

	/**
	 * Reads the per-category parameters and registers that init needs before building the panel:
	 * the fan divisor, the voltage low limit and function, the switch mask and clear location, or
	 * the current function. System status has none of these.
	 */
	private void getRequireAttr() {
		if ( ItemCat == -1 )
			return;
		
		String TmpString = "";
		int ii;
      switch  ( ItemCat ) //Because we need get divisor after get System temperture
		{
         case 0 : 
            //FAN dividor
            nDivisor = 1;
            // These chip codes compute speed without a divisor register and keep nDivisor at 1.
            if ( ChipCode != 39 && ChipCode != 6 && ChipCode != 8 && ChipCode != 17 && ChipCode != 25
                        && ChipCode != 28 && ChipCode != 33 && ChipCode != 30 && ChipCode != 0x20)
            {
               DSlave = (int)Long.parseLong(getParameter("DSlave"), 16);
               DOffset = (int)Long.parseLong(getParameter("DOffset"), 16);
               DMask = (int)Long.parseLong(getParameter("DMask"), 16);
               int retValue = getValue( 2, BusType, DSlave, DOffset );
               // A nonzero high byte in the reply marks a failed read. A failed exchange returns
               // 0xFFFF, whose high byte 0xFF stops startup here with nDivisor still 1.
               if ( (byte) ((retValue >> 8) & 0xff) != 0  )//Get Low byte first
               {   
                  if (DEBUG)
                     System.out.println( "Error get Divisor value " + ((retValue >> 8) & 0xff) );
                  OktoRun = false;
                  return;
               }
               // DMask picks which two-bit field of the register holds this fan's divisor.
               nDivisor = DIVISORConver(retValue, ChipCode, DMask);
            }
            break;            
         case 2 : //Low Limt
            // Parsed before getLowLimit runs, because that method reads LSlave and LOffset.
            LSlave = (int)Long.parseLong(getParameter("LSlave"), 16);
            LOffset = (int)Long.parseLong(getParameter("LOffset"), 16);
            getLowLimit();
            // Exact, case-sensitive match; an unknown name leaves volFunc at its earlier value,
            // which is 0 on first use.
            TmpString = getParameter("VOL_FUNC");            
            for ( ii = 0; Vol_Func[ii] != null; ii++ )
            {
               if ( TmpString.compareTo( Vol_Func[ii] ) == 0 )
               {
                  volFunc = (byte)ii;
                  break;         
               }         
            }
            break;            
         case 3 :       //SWITCH
            //Get arguments:
            CompName = getParameter("Comp_Name");
            Activate = (int)Long.parseLong(getParameter("Activate"), 16);
            Mask = (int)Long.parseLong(getParameter("Mask"), 16);
            //Clear event
            CSlave = (int)Long.parseLong(getParameter("ClearSlave"), 16);
            COffset = (int)Long.parseLong(getParameter("ClearOffset"), 16);
            CMask = (int)Long.parseLong(getParameter("ClearMask"), 16);
            break;
         case 7 : //CURRENT
            // Exact match as for VOL_FUNC; an unknown name leaves curFunc unchanged.
            TmpString = getParameter("CUR_FUNC");            
            for ( ii = 0; Cur_Func[ii] != null; ii++ )
            {
               if ( TmpString.compareTo( Cur_Func[ii] ) == 0 )
               {
                  curFunc = (byte)ii;
                  break;         
               }         
            }
       break;            
    }  //switch ( ItemCat )   
   } //private void getRequireAttr() {
   
   /**
    * Fetches the voltage low limit into LLimit and returns at once for other categories. The
    * request choice mirrors getHighLimit; for chips 0x1E and 0x20 the offset gains 0x100, so
    * LOffset 0x2B goes out as 0x01, 0x2B.
    */
   private void getLowLimit() {
      if ( ItemCat != 2 )
         return;
      
      int retValue;
      if ( ChipCode == 29 )
         retValue = getValue( 24, BusType, LSlave, LOffset );
      else if ( ChipCode == 0x1E || ChipCode == 0x20 )
         retValue = getValue( 26, BusType, ChipCode*256+LSlave, 0x100+LOffset );
      else if ( BusType == BUS_TYPE_IOPORT && ( (ChipCode==39 && mSupportIPMI)) ) {
         retValue = getValue( 36, CompName, READING_TYPE.LOW_LIMIT.ordinal() );
      }
      else if ( BusType == BUS_TYPE_IOPORT && ChipCode == 39 && !mSupportIPMI ) {
         retValue = getValue( 38, ItemCat, volFunc, READING_TYPE.LOW_LIMIT.ordinal(), CompName, mLDataAddress, mRatioAddress );
      }
      else if ( BusType == BUS_TYPE_SMBUS && (ChipCode==39) ) {
         retValue = getValue( 40, 1, LSlave, LOffset );
      }
      else
         retValue = getValue( 2, BusType, LSlave, LOffset );
      
      // The high-byte error test is skipped for chip code 39, whose results are scaled by 1000 and
      // carry data above the low byte: 3.3 becomes 3300, which is 0x0CE4. For other chips a failed
      // read clears OktoRun and keeps the old LLimit.
      if ( ChipCode != 39 && (byte) ((retValue >> 8) & 0xff) != 0  )//Get Low byte first
      {   
         if (DEBUG)
            System.out.println( "Error get Voltage Low Limit " + ((retValue >> 8) & 0xff) );
         OktoRun = false;
         return;
      }
      
      LLimit = retValue;
   } //private void getLowLimit() 
	
   /**
    * Fetches the high limit into HLimit; switches and system status have none. As in
    * getSensorReading the first matching branch wins, so the order of these tests decides which
    * request a chip gets.
    */
   private void getHighLimit() {		
		//get Threshold value
		if ( ItemCat == 3 || ItemCat == -1 ) //Switch or System Status
			return;

		int retValue;
		if ( ItemCat == 0 && (ChipCode == 3 || ChipCode == 9 || ChipCode == 14 || ChipCode == 16 ) ) //reading with 2 bytes
		{
			// Same two-request 16-bit read as the fan reading, but at HSlave and HOffset.
			retValue = getValue( 2, BusType, HSlave, HOffset );
			HLimit = retValue & 0xff; //Get Low byte first
			retValue = getValue( 2, BusType, HSlave, HOffset+1 );
			retValue = retValue & 0xff;
			HLimit += retValue * 256;
		}
		else if ( ItemCat == 0 && (ChipCode == 17 || ChipCode == 28 || ChipCode == 33) )
		{
			retValue = getValue(17, BusType, ChipCode*256+HSlave, HOffset);
			//Get Fan reading
			HLimit = (retValue & 0xff)*256;
			HLimit += ( (retValue & 0xff00) >> 8 );
		}
		else if ( ChipCode==0x1E || ChipCode==0x20 )
		{
			if ( ItemCat == 0 )
			{
				// The 0x100 added to the offset is what sets this limit request apart from the
				// reading request, which sends the plain offset.
				retValue = getValue( 27, BusType, ChipCode*256+HSlave, 0x100+HOffset );
				HLimit = (retValue & 0xff)*256;
				HLimit += ( (retValue & 0xff00) >> 8 );
			}
			else if ( ItemCat == 1 && TextCPUTemp == 1 && (HOffset==0x90 || HOffset==0x94 || HOffset==0x98 || HOffset==0x9C || HOffset==0xA0 || HOffset==0xA4 || HOffset==0xA8 || HOffset==0xAC) )
			{
				// Text-format CPU temperatures at these offsets get no limit register read; 0x7f
				// is used instead, which TEMPConver displays as N/A.
				HLimit = 0x7f;
			}
			else
			{
				HLimit = getValue( 26, BusType, ChipCode*256+HSlave, 0x100+HOffset );
			}
		}
		else if ( ItemCat == 0 && ChipCode == 25 )
		{
			HLimit = getValue( 20, BusType, HSlave, HOffset );
		}
		else if ( ItemCat == 1 && TextCPUTemp == 1 && ((ChipCode==17 && (HOffset==0x78 || HOffset==0x7c || HOffset==0x80 || HOffset==0x84)) || ((ChipCode==19 || ChipCode==22 || ChipCode==24) && getParameter("Comp_Name").toUpperCase().indexOf("CPU")>=0 && HOffset==0x55) || ((ChipCode==28 || ChipCode==33) && getParameter("Comp_Name").toUpperCase().indexOf("CPU")>=0 && HSlave==0xff && HOffset==0x00) || (ChipCode==23 && HOffset==0xB2) || (ChipCode==25 && HOffset==0x44)) ) //CPU with TEXT format temperature
		{
			HLimit = 0x7f;
		}
		else if ( ItemCat == 1 && TextCPUTemp== 0 && (ChipCode == 28 || ChipCode == 33) && getParameter("Comp_Name").toUpperCase().indexOf("CPU")>=0 && HSlave==0xff && HOffset==0x00 ) 
		{
			// The limit is two less than the function 34 reply: a reply of 100 gives HLimit 98.
			retValue = getValue( 34, 0, ChipCode*256+0, 0 );
			HLimit = retValue  - 2;
		} 
		else if ( ItemCat == 0 && ChipCode == 8 )
		{
			// Uses ISlave and IOffset rather than HSlave and HOffset, with function 10 and
			// IOffset+20 where the reading used IOffset+18.
			HLimit = getValue( 10, ISlave, IOffset+15, IOffset+20 );
			if ( DEBUG )
			   System.out.println( "HLimit = GetValue( 9, " + ISlave + ", " + (IOffset+15) + ", " + (IOffset+20) + ")" + "=" + HLimit );
		}
		else if ( ItemCat == 1 && ( ChipCode == 26 || ChipCode == 35 ) )
		{
		   HLimit = getValue( 22, BusType, HSlave, HOffset );      	
		}	
		else if ( ItemCat == 1 && ( ChipCode == 34 ) )
		{
		   HLimit = getValue( 32, BusType, HSlave, HOffset );      	
		}	
		else if ( ItemCat == 2 && ChipCode == 29 )
		{
		   HLimit = getValue( 24, BusType, HSlave, HOffset );      	
		}
		else if ( BusType == BUS_TYPE_IOPORT && ( (ChipCode==39 && mSupportIPMI) ) ) {
		   // For fans the sensor's low threshold is requested and stored in HLimit, so the fan
		   // dial's limit mark shows a minimum speed.
		   HLimit = getValue( 36, CompName, 
		                    (ItemCat == 0) ? READING_TYPE.LOW_LIMIT.ordinal() : READING_TYPE.HIGH_LIMIT.ordinal() );
		}
		else if ( BusType == BUS_TYPE_IOPORT && ChipCode == 39 && !mSupportIPMI ) {
		   HLimit = getValue( 38, ItemCat, volFunc, READING_TYPE.HIGH_LIMIT.ordinal(), CompName, mHDataAddress, mRatioAddress );
		}
		else if ( BusType == BUS_TYPE_SMBUS && (ChipCode==39) ) {
		   // As with the SMBus reading, only the low byte is kept.
		   retValue = getValue( 40, 1, HSlave, HOffset );
		   HLimit = retValue & 0xff;
		}
		else {
			retValue = getValue( 2, BusType, HSlave, HOffset );
			HLimit = retValue & 0xff;
		}
	} // private void getHighLimit()
	      
   /**
    * Runs the startup sequence once: wait for the code base, read the parameters, connect, fetch
    * the substitution table, send the function 0, 19 and 35 requests, read the first limits and
    * reading, build the panel and start the thread. Any early return leaves the applet with no
    * panel and no polling thread.
    */
   public void init() {
      URL url = null;
      // Up to 2000 tries 50 ms apart, about 100 seconds, while getCodeBase returns null or throws
      // NullPointerException.
      int xcount = 2000;
      while(url==null&&xcount>0) {
         if ( DEBUG )
            System.out.println("try to get url" );
         try{
          url = getCodeBase();
         } catch (NullPointerException ne) {
            ;
	      }
	      --xcount;
	      if (url==null&&xcount>0) {
	         if ( clock == null )
			       clock = new Thread(this);
		       try {
	            Thread.sleep(50);
	            if ( DEBUG )
			         System.out.println("clock.sleep(50);" );
            }		   
		      catch (InterruptedException e) { }
	      }
      }
	   if ( DEBUG ) {          
          if (xcount>0)
             System.out.println("got url" );
          else
             System.out.println("cound not get url" );
      }
      if (url==null) { 
         OktoRun = false;
         if ( DEBUG ) System.out.println( "url == null" );
         return;
      }

	// A value not found in Items leaves ItemCat at -1, which is system status mode.
	String TmpString = getParameter("Item_Cat"); 
	for ( int i = 0; Items[i] != null; i++ )
	{
		if ( TmpString.compareTo( Items[i] ) == 0 )
		{
			ItemCat = i;
			break;			
		}		
	}
	
   // The connection goes to the host the applet was loaded from.
   String HostName = url.getHost();
   
   // System status needs image name and IP
   if (ItemCat == -1) {
      OtherSystemIP = getParameter("IP");   
      ImgName = getParameter("ImgName");                       
   }

	//Get Connection Host Ip Address from Server
      try
      {
         address = InetAddress.getByName( HostName );
         if ( DEBUG ) System.out.println( "HostName=" + HostName );
      }
      catch (UnknownHostException e)
      {
         OktoRun = false;
         if ( DEBUG ) System.out.println( e.toString() );
         return;
      }
      
	if ( DEBUG ) System.out.println( "ItemCat:" + ItemCat );

	if ( DEBUG ) System.out.println( "Prepare to get port and pooling...." );
	// Port is decimal but Pooling is hex: 3E8 means a 1000 ms interval.
	Port = Integer.parseInt(getParameter("Port"));
	Interval = (int)Long.parseLong(getParameter("Pooling"), 16);
   
	if ( ItemCat != -1 ) { 
   	//Get the sensor parameters
   	BusType = Integer.parseInt(getParameter("BusType"));
   	// A missing ChipCode parameter defaults to 0.
   	ChipCode = (byte) Integer.parseInt(getParameter("ChipCode") == null ? "0" : getParameter("ChipCode"), 16);
   
   	//ISA DataReg, IndexReg
   	if ( BusType == BUS_TYPE_ISAIO )
   	{
   	   BIndexReg = (int)Long.parseLong( getParameter("IndexReg"), 16 );
   	   BDataReg = (int)Long.parseLong( getParameter("DataReg"), 16 );
   	}
   	else
   	{
          BIndexReg =  0;
          BDataReg = 0; 
      }
	
   	// All register locations are hex parameters.
   	ISlave = (int)Long.parseLong(getParameter("Slave"), 16);
   	IOffset = (int)Long.parseLong(getParameter("Offset"), 16);
   	// Switch sensors have no high limit, so HSlave and HOffset are not read for them.
   	if ( ItemCat != 3 ) //Not Status
   	{
   		HSlave = (int)Long.parseLong(getParameter("HSlave"), 16);
   		HOffset = (int)Long.parseLong(getParameter("HOffset"), 16);
   	}
   	CompName = getParameter("Comp_Name");
	}
   
	if ( DEBUG )
	{
	}

   // Up to 100 attempts, with a 75 ms pause after each failure.
   getSocket(100);
   
   // Without a connection init stops here: no panel is added and the polling thread is not
   // started.
   if(oneSocket==null) {
      if ( DEBUG )
         System.out.println("oneSocket == null");
      return;
   }

      // The connection counts as local only when the server address equals the client address and
      // that address is 127.0.0.1.
      if (oneSocket.getInetAddress().getHostAddress().equals( oneSocket.getLocalAddress().getHostAddress()) &&
         (oneSocket.getLocalAddress().getHostAddress().equals("127.0.0.1")) ) //Client local Ip is the same as Server Remote Ip.
    {
        bIsLocalMachine = true;
        if ( DEBUG )
            System.out.println("bIsLocalMachine = true");
    }
    else
    {
        bIsLocalMachine = false;
        if ( DEBUG )
            System.out.println("bIsLocalMachine = false");
    }

   boolean bEncryTable = false;
   // No retry limit: init blocks until a full 257-byte table arrives, pausing 100 ms after every
   // attempt. A failed send inside GetEncryTable makes one new connection attempt before returning
   // false.
   while( !bEncryTable )
   {
       bEncryTable = GetEncryTable();
       
       try
       {
           Thread.sleep(100);
       }
       catch (InterruptedException e)
       {
        //ignore
       }

      if ( DEBUG )
         if (bEncryTable)
            System.out.println("GetEncryTable() returns TRUE");
         else
            System.out.println("GetEncryTable() returns FALSE");
    }

   // Sent after every connect, here and in run, before any sensor request; its reply is ignored.
   // On the ISA bus it carries the index and data register addresses.
   getValue(0, BusType, BIndexReg, BDataReg);
   // Asked for every category, including system status.
   TextCPUTemp = getValue(19, 0, 0, 0);
   // Only sensors query IPMI support. A reply of exactly 1 enables it, while a failed exchange
   // (0xFFFF) leaves it off.
   if ( ItemCat != -1 )
      mSupportIPMI = getValue(35, 1, 0, 0) == 1;
   
   // Only chip code 39 on the I/O port bus uses these addresses.
   if ( BusType == BUS_TYPE_IOPORT && ( (ChipCode==39) ) ) {
      mDataAddress = (getParameter("DataAddress") != null) ? Long.parseLong(getParameter("DataAddress"), 16) : 0;
      mHDataAddress = (getParameter("HDataAddress") != null) ? Long.parseLong(getParameter("HDataAddress"), 16) : 0;
      mLDataAddress = (getParameter("LDataAddress") != null) ? Long.parseLong(getParameter("LDataAddress"), 16) : 0;
      mRatioAddress = (getParameter("RatioAddress") != null) ? Long.parseLong(getParameter("RatioAddress"), 16) : 0;
   }
   // High limit comes first and the reading last; initSensorPanel below depends on all three
   // having run.
   getHighLimit();
	getRequireAttr();
  	getSensorReading();		


   //UI Initialize
   setLayout( new BorderLayout() );

   initSensorPanel();
   
   // Starts polling only if no step above cleared OktoRun; otherwise the panel shows the first
   // values and is never updated.
   if ( OktoRun )
   {
       if ( clock == null )
       {
            clock = new Thread(this);
       }
       //set flag for timer
       bRunning = true;
       if ( DEBUG ) System.out.println( "Prepare to call clock.start()." );

       clock.start();// start timer
   }
 
 } // init()

   /**
    * Tries up to nRetry connections to address and Port, stopping at the first attempt that leaves
    * oneSocket non-null. Errors are swallowed (printed only in debug) and each failed attempt
    * sleeps 75 ms, so nRetry 100 waits at most 7.5 seconds plus connect time.
    */
   public void getSocket(int nRetry)
   {
    int RetryConnectServerTimes = nRetry;
    int nTry = 0;
    
      for(nTry=0; (nTry<RetryConnectServerTimes); nTry++)
      {
       try
       {
        if ( DEBUG )
            System.out.println("Prepare to call new Socket(" + address +", " + Port + ")");
        oneSocket = new Socket( address, Port);
        if ( DEBUG )
            System.out.println("Connected with server "+oneSocket.getInetAddress() +
                ":"+oneSocket.getPort());
       }
       catch (UnknownHostException e)
       {
        if (DEBUG)
        {
           System.out.println(e);
           System.out.println("UnknownHostException in oneSocket = new Socket( address, Port)");
        }
       }
      catch (Exception e)
       {
          if (DEBUG)
          {
            System.out.println(e);
            System.out.println("Exception in oneSocket = new Socket( address, Port)");
          }
       }
      
      if ( oneSocket == null )
      {
        if ( DEBUG )
            System.out.println("Try " + nTry + " time ==> oneSocket == null");
        try
           {
            Thread.sleep(75);
           }
      catch (InterruptedException e)
           {
           //ignore
           }
      }
      else
      {
        if ( DEBUG )
            System.out.println("Try " + nTry + " time ==> oneSocket != null");
        break;
      }
    }   
   
   }


   /**
    * Stops the polling loop after its current cycle and closes the socket, which makes a read
    * blocked in the polling thread fail.
    */
   public void destroy() {
      super.destroy();
      bRunning = false;

       // Close the socket
       try
       {
        if(oneSocket != null) oneSocket.close();
       }
       catch (IOException ie)
       {
        if (DEBUG)
          System.out.println(ie);
       }
   }

   /**
    * Skips update's default clear-to-background step and paints over the old frame, which avoids
    * flicker.
    */
   public void update(Graphics g) {
       // ignore the background
       paint(g);
    }
    
    /**
     * Sum of the unsigned bytes at indices 0 through aEndIndex inclusive; callers store its low 16
     * bits big-endian after the data. For bytes 0x04 and 0x27 the sum is 0x2B, sent as 0x00, 0x2B.
     */
    private int calChecksum(byte[] aData, int aEndIndex) {
       int chksum = 0;
       
       for (int i = 0; i <= aEndIndex; i++) {
          chksum += (aData[i] & 0xFF);
       }
       
       return chksum;
    }
    
    /**
     * Rewrites the buffer in place, so a buffer must be mapped exactly once; every caller builds a
     * fresh buffer for each request.
     */
    private void mapEncryCode(byte[] aData) {
       for (int i = 0; i < aData.length; i++) {
          aData[i] = EncryTable[aData[i] & 0xFF];
       }
    }
    
    /**
     * Clears the reference even when close fails, so run's reconnect loop always sees null
     * afterwards.
     */
    private void closeSocket() {
       try {
          oneSocket.close();
       } catch (IOException ioe) {
          if (DEBUG) System.out.println( "Can not close oneSocket !!!" );
       } finally {
          oneSocket = null;
       }
    }
    
    /**
     * Maps the request through the substitution table, then writes it and does one read of up to
     * aRecvLen bytes while holding socketLock. A single read may return fewer bytes than asked
     * for, and the rest of aRecvBuf keeps its zeros. Socket errors drop the connection unless it
     * is local and are rethrown; callers turn any exception into their error value.
     */
    private void sendAndGetValue(byte[] aSendBuf, byte[] aRecvBuf, int aRecvLen) throws Exception {      
       if (DEBUG) {
             System.out.print("sendBuf=");
          for ( int i = 0; i < aSendBuf.length; i++ ) {
             System.out.print(aSendBuf[i] + " ");
          }
          System.out.println("");
       }       
       
       // aSendBuf is changed in place: the first debug print shows it before mapping and the
       // second after.
       mapEncryCode(aSendBuf);
   
       if ( DEBUG ) {
          System.out.print("sendBuf=");
          for (int i =0; i<aSendBuf.length; i++) {
           System.out.print(aSendBuf[i] + " ");
          }
          System.out.println("");
       }     

       /********** Send command to send buf & receive buf ***********/               
       synchronized (socketLock) {
       try {
          if ( DEBUG )
            System.out.println("Applet about to send packet to address " + address + " at port " + Port );
          OutputStream os = oneSocket.getOutputStream();
          // The buffer is sized to the request, and flush pushes the whole request out at once.
          BufferedOutputStream out = new BufferedOutputStream(os, aSendBuf.length);
          out.write(aSendBuf, 0, aSendBuf.length);
          out.flush();               
          if ( DEBUG )
            System.out.println( "Bytes Sent" );
       } 
       catch (SocketException se)
       {
          if (DEBUG)
             System.out.println("se.getMessage()=" + se.getMessage());

          // Dropping the connection makes run reconnect and fetch the table again on its next
          // cycle; a local connection is kept open.
          if (!bIsLocalMachine)
             closeSocket();
          // throws the exception to process if need to retry
          throw se;
       }
       catch (Exception e)
       {
          if(DEBUG) {
             System.out.println("GetValue:Applet oneSocket.send failed:");
             e.printStackTrace();
          }
          // throws the exception to process if need to retry
          throw e;
       }    

       /********** Get arg from server ***********/          
       try {
          if ( DEBUG )
             System.out.println( "Applet about to call oneSocket.receive()." );
          
          InputStream is = oneSocket.getInputStream(); 
          BufferedInputStream in = new BufferedInputStream(is, aRecvLen);                    

          // read returns -1 at end of stream. That is turned into a SocketException, so the
          // connection is dropped as for any other socket error.
          if (in.read(aRecvBuf, 0, aRecvLen) > 0 ) {               
             if ( DEBUG )
                System.out.println("Applet oneSocket.receive successful." );
          } else {
             throw new SocketException("Connection closed by the server");
          }
       } 
       catch (SocketException se)
       {
          if (DEBUG)
             System.out.println("se.getMessage()=" + se.getMessage());

          if (!bIsLocalMachine)
             closeSocket();

          // throws the exception to process if need to retry
          throw se;
       }
       catch (Exception e)
       {
          if(DEBUG) {
             System.out.println("Applet oneSocket.receive failed:");
             e.printStackTrace();
          }
          // throws the exception to process if need to retry
          throw e;
       }
       }
    }
    
    /**
     * Sends the fixed 4-byte request: length 4, function 0x27 and checksum 0x00, 0x2B. A first
     * reply byte of 0x01, or any exchange failure, yields 0xFFFF. Otherwise the second byte, taken
     * as signed, is multiplied by READING_FACTOR, so 1 gives 1000, matching the other chip code 39
     * readings.
     */
    private int getIntrusionReadingForAST1400() {
       byte[] sendBuf = new byte[4];
       byte[] receBuf = new byte[512];
       final int errReturn = 0xFFFF;
       
       sendBuf[0] = (byte)0x04;
       sendBuf[1] = (byte)0x27;
       int chksum = calChecksum(sendBuf, 1);
       sendBuf[2] = (byte)(chksum >> 8);
       sendBuf[3] = (byte)(chksum);
       
       try {
          sendAndGetValue(sendBuf, receBuf, 512);
       } catch (Exception e) {
          return errReturn;
       }
       
       if (receBuf[0] == 0x01) {
          return errReturn;
       }
       
       // Intrusion needs to be multiplied by a factor manually
       return (int)(receBuf[1] * READING_FACTOR);
    }
    
   /**
    * Builds the long named-sensor request. Byte 0 is the total length (15 plus name length), then
    * come function, category, voltage function, reading type, the data and ratio addresses as four
    * big-endian bytes each, the name, and the checksum. A 5-character name gives a 20-byte packet
    * summed over bytes 0 to 17. The length must fit in one byte.
    */
   private int getValue(int aFunc, int aItemCat, int aVolFun, int aReadingType, String aCompName, long aDataAddress, long aRatioAddress) {
      int compLen = aCompName.length();
      int packLen = 15 + compLen;
      byte[] sendBuf = new byte[packLen];
      byte[] receBuf = new byte[512];
      final int errReturn = 0xFFFF;
      
      sendBuf[0] = (byte)packLen;
      sendBuf[1] = (byte)(aFunc & 0xFF);
      sendBuf[2] = (byte)(aItemCat & 0xFF);
      sendBuf[3] = (byte)(aVolFun & 0xFF);
      sendBuf[4] = (byte)(aReadingType & 0xFF);
      sendBuf[5] = (byte)(aDataAddress >> 24 & 0xFF);
      sendBuf[6] = (byte)(aDataAddress >> 16 & 0xFF);
      sendBuf[7] = (byte)(aDataAddress >> 8 & 0xFF);
      sendBuf[8] = (byte)((int)aDataAddress & 0xFF);
      sendBuf[9] = (byte)(aRatioAddress >> 24 & 0xFF);
      sendBuf[10] = (byte)(aRatioAddress >> 16 & 0xFF);
      sendBuf[11] = (byte)(aRatioAddress >> 8 & 0xFF);
      sendBuf[12] = (byte)((int)aRatioAddress & 0xFF);
      System.arraycopy(aCompName.getBytes(), 0, sendBuf, 13, compLen);
      int chksum = calChecksum(sendBuf, 12 + compLen);
      sendBuf[13 + compLen] = (byte)(chksum >> 8);
      sendBuf[14 + compLen] = (byte)(chksum);

      try {
         sendAndGetValue(sendBuf, receBuf, 512);
      } catch (Exception e) {
         return errReturn;
      }

      // The reply's first byte counts itself plus the text, so 0 or 1 means no text, reported as a
      // reading of 0.
      if ((receBuf[0] & 0xFF) <= 0x01) {
          return 0;
      }
      
      // Reply bytes 6, '1', '2', '.', '2', '5' give the text 12.25.
      String retStr = new String(receBuf, 1, (receBuf[0] & 0xFF) - 1);
      double retValue = parseReading(retStr);
      
      // The cast truncates toward zero: 12.25 gives 12250 and -2.5 gives -2500.
      return (int) (retValue * READING_FACTOR); 
   }
   
   /**
    * Removes every space, not only those at the ends, before parsing, so " 12 . 25 " reads as
    * 12.25. Unparseable text is reported on standard error regardless of DEBUG and gives 0, so a
    * bad reply reads the same as an empty one.
    */
   private double parseReading(String aReadingStr) {
      // remove the space string in aReadingStr if spaces exist
      aReadingStr = aReadingStr.trim();
      aReadingStr = aReadingStr.replace(" ", "");
      
      double retValue = 0;
      try {
         retValue = Double.parseDouble(aReadingStr);
      } catch (Exception e) {
         System.err.println("Parse reading failed: CompName=" + CompName + ", ReadingStr=" + aReadingStr);
         retValue = 0;
      }

      return retValue;      
   }

   /**
    * Short named-sensor request: length (5 plus name length), function, reading type, name and
    * checksum. FAN1 gives a 9-byte packet summed over bytes 0 to 6. The reply is decoded as in the
    * seven-argument form.
    */
   private int getValue(int aFunc, String aCompName, int aReadingType) {
       int compLen = aCompName.length();
       int packLen = 5 + aCompName.length();
       byte[] sendBuf = new byte[packLen];
       byte[] receBuf = new byte[512];
       final int errReturn = 0xFFFF;
       
       sendBuf[0] = (byte)packLen;
       sendBuf[1] = (byte)(aFunc & 0xFF);
       sendBuf[2] = (byte)(aReadingType & 0xFF);
       System.arraycopy(aCompName.getBytes(), 0, sendBuf, 3, aCompName.length());
       int chksum = calChecksum(sendBuf, 2 + compLen);
       sendBuf[3 + compLen] = (byte)(chksum >> 8);
       sendBuf[4 + compLen] = (byte)(chksum);

       try {
          sendAndGetValue(sendBuf, receBuf, 512);
       } catch (Exception e) {
          return errReturn;
       }

       if ((receBuf[0] & 0xFF) <= 0x01) {
           return 0;
       }
       
       String retStr = new String(receBuf, 1, (receBuf[0] & 0xFF) - 1);
       double retValue = parseReading(retStr);
       
       return (int) (retValue * READING_FACTOR); 
    }
	
   /**
    * Fixed 9-byte register request: length 9, function, bus, slave and offset as big-endian 16-bit
    * values, then the checksum. Only the low 16 bits of Slave and Offset are sent, which is what
    * lets callers pack the chip code into Slave's high byte. Up to 3 reply bytes are read; a
    * failure returns 0xFFFF and prints a stack trace.
    */
   private int getValue(int nFunc, int BusType, int Slave, int Offset)
   {
       byte[] sendBuf = new byte[9];  
       byte[] receBuf = new byte[7];
       final int errReturn = 0xFFFF;

       if (DEBUG)
         System.out.println("Call GetValue(nFunc="+nFunc+", BusType="+BusType+", Slave="+Slave+", Offset="+Offset+")");
      
      sendBuf[0] = 0x09;
      sendBuf[1] = (byte)((nFunc) & 0xFF);
      sendBuf[2] = (byte)( (BusType) & 0xFF);
      sendBuf[3] = (byte)(Slave >> 8 & 0xFF);
      sendBuf[4] = (byte)(Slave & 0xFF);
      sendBuf[5] = (byte)(Offset >> 8 & 0xFF);
      sendBuf[6] = (byte)(Offset & 0xFF);
      int chksum = calChecksum(sendBuf, 6);
      sendBuf[7] = (byte)(chksum >> 8);
      sendBuf[8] =(byte)(chksum);
      
      try {
          sendAndGetValue(sendBuf, receBuf, 3);
       } catch (Exception e) {
          e.printStackTrace();
          return errReturn;
       }   
      
      if ( DEBUG )
      	System.out.println( "Return: " + receBuf[0] + " " + receBuf[1] + " " + receBuf[2] );
       	
      if ( receBuf.length == 0 )
      {
         return errReturn;
      }
      else if ( receBuf[0] == 2)
      {
         // A first reply byte of 2 means one data byte: a reply of 2, 0x5A gives 90.
         return receBuf[1] & 0xFF;  //One Byte
      }
      else
      {
              // Any other first byte means two data bytes, high byte first: 0x12, 0x34 gives 4660.
              // Callers that test the high byte treat a nonzero one as an error code.
              return (receBuf[1] & 0xFF)*256 + (receBuf[2] & 0xFF); //Two Bytes
      }
   }

   /**
    * Sends a 10-byte write request carrying one data byte and reports whether bytes 1 and 2 of the
    * reply are nonzero. It maps and writes the request itself, without taking socketLock, and any
    * socket or I/O error returns false.
    */
   private boolean SetValue(int nFunc, int BusType, int Slave, int Offset, byte SetData)
   {
       byte[] sendBuf = new byte[10];  
       byte[] receBuf = new byte[7];
       boolean bRet = false;

      int chksum = 0;     
      int i;

      sendBuf[0] = 0x0A;
      sendBuf[1] = (byte)((nFunc) & 0xFF);
      sendBuf[2] = (byte)( (BusType) & 0xFF);
      sendBuf[3] = (byte)(Slave >> 8 & 0xFF);
      sendBuf[4] = (byte)(Slave & 0xFF);
      sendBuf[5] = (byte)(Offset >> 8 & 0xFF);
      sendBuf[6] = (byte)(Offset & 0xFF);
      sendBuf[7] = (byte)(SetData & 0xFF);
      
      // Same sum as calChecksum over bytes 0 to 7.
      for( i =0; i < 8; i++)
      {
              chksum+= (sendBuf[i] & 0xFF);
      }


      sendBuf[8] = (byte)(chksum >> 8);
      sendBuf[9] = (byte)(chksum);

     	if ( DEBUG )
     		System.out.println(sendBuf[0]+ " "+ 
        		sendBuf[1]+ " "+ sendBuf[2]+ " "+ sendBuf[3]+ " "+ 
        		sendBuf[4]+ " "+ sendBuf[5]+ " "+ sendBuf[6]+ " "+ 
        		sendBuf[7]+ " "+ sendBuf[8]+ " "+ sendBuf[9]);
      
   // Same in-place substitution as mapEncryCode.
   for ( i = 0; i < 10; i++)
   {
       sendBuf[i] = EncryTable[sendBuf[i]&0xFF];
   }
     	if ( DEBUG )
     		System.out.println(sendBuf[0]+ " "+ 
        		sendBuf[1]+ " "+ sendBuf[2]+ " "+ sendBuf[3]+ " "+ 
        		sendBuf[4]+ " "+ sendBuf[5]+ " "+ sendBuf[6]+ " "+ 
        		sendBuf[7]+ " "+ sendBuf[8]+ " "+ sendBuf[9]);


      /********** Send command to send buf & receive buf ***********/               
           try
           {
            if ( DEBUG )
                System.out.println("Applet about to send packet to address " + address + " at port " + Port );
             OutputStream os = oneSocket.getOutputStream();
             BufferedOutputStream out = new BufferedOutputStream(os, 10);
                 out.write(sendBuf, 0, 10);
                 out.flush();               
                 if ( DEBUG )
                     System.out.println( "Bytes Sent" );

           } 
           catch (SocketException se)
           {
                   if (DEBUG)
                     System.out.println("se.getMessage()=" + se.getMessage());

                   if (!bIsLocalMachine)
                   {
                     try{oneSocket.close();}
                     catch (IOException ioe)
                     {
                          if (DEBUG) System.out.println( "Can not close oneSocket !!!" );
                       }
                       oneSocket = null;
                   }              
                     
                   return bRet;   
           }
           catch (IOException e)
           {
              if(DEBUG) 
              {
                 System.out.println("SetValue:Applet oneSocket.send failed:");
                 e.printStackTrace();
              }
              return bRet;
           }    

           /********** Get arg from server ***********/          
           try
           {
            if ( DEBUG )
                System.out.println( "Applet about to call oneSocket.receive()." );
            
             InputStream is = oneSocket.getInputStream(); 
             BufferedInputStream in = new BufferedInputStream(is, 3);                    

             // A read that returns nothing leaves receBuf zeroed, so the result computed below is
             // false.
             if (in.read(receBuf, 0, 3) > 0 )
             {               
                if ( DEBUG )
                    System.out.println("Applet oneSocket.receive successful." );
             }
           }
          catch (SocketException se)
           {
                   if (DEBUG)
                     System.out.println("se.getMessage()=" + se.getMessage());

                   if (!bIsLocalMachine)
                   {
                     try{oneSocket.close();}
                     catch (IOException ioe)
                     {
               if (DEBUG) System.out.println( "Can not close oneSocket !!!");
                     }
                     oneSocket = null;
                   }              
                     
                   return bRet;   
           }
           catch (IOException ie)
           {
             if(DEBUG)
             {
               System.out.println("Applet oneSocket.receive failed:");
               ie.printStackTrace();
             }
               
             return bRet;
           }
   
      if ( DEBUG )
      System.out.println( "Return: " + receBuf[0] + " " + receBuf[1] + " " + receBuf[2] );
         
      int retValue = (receBuf[1] & 0xFF)*256 + (receBuf[2] & 0xFF); 
      if(retValue == 0)
         return false;
        else
         return true;

   } // private boolean SetValue(int nFunc, int BusType, int Slave, int Offset, byte SetData)

   /**
    * Asks for the status of the monitored system with a 10-byte function 8 request that carries
    * its IPv4 address and the poll interval. It returns the third reply byte as a signed value, -2
    * when that byte is 0xFE, and -1 for any send or receive failure, including end of stream.
    */
   private int GetSystemStatus()
   {
       byte[] sendBuf = new byte[10];  
       byte[] receBuf = new byte[3];
       final int errReturn = -1;

       if (DEBUG)
         System.out.println("Enter GetSystemStatus()...");

      int chksum = 0;     
      int i;

      sendBuf[0] = 0x0A;
      sendBuf[1] = 0x08;
      
      //Check if got other system's IP address
      if(OtherSystemIP != null)
      {
            //Because got other system's IP, so use it into the byte array...
          try {
             otherAddress = InetAddress.getByName(OtherSystemIP);
             // Only the first four address bytes are sent, so the address must be IPv4.
             byte[] addressInBytes = otherAddress.getAddress();
             
              sendBuf[2] = addressInBytes[0];
              sendBuf[3] = addressInBytes[1];
              sendBuf[4] = addressInBytes[2];
              sendBuf[5] = addressInBytes[3];   
          }
          catch (UnknownHostException e)
          {
            OtherSystemIP = null;   //Can't translate the string from web page, so need use oringin method            
          }
      }
      
      if(OtherSystemIP == null)
      {
             //Can't got other system's IP, so just fill 127.0.0.1 
              sendBuf[2] = 0x7F;
              sendBuf[3] = 0x00;
              sendBuf[4] = 0x00;
              sendBuf[5] = 0x01;   
      }
      
      // Interval travels big-endian: 1000 ms goes out as 0x03, 0xE8.
      sendBuf[6] = (byte)(Interval >> 8 & 0xFF);
      sendBuf[7] = (byte)(Interval & 0xFF);
      
      for( i =0; i < 8; i++)
      {
              chksum+= (sendBuf[i] & 0xFF);
      }


      sendBuf[8] = (byte)(chksum >> 8);
      sendBuf[9] = (byte)(chksum);

     	if ( DEBUG )
     		System.out.println(sendBuf[0]+ " "+ 
        		sendBuf[1]+ " "+ sendBuf[2]+ " "+ sendBuf[3]+ " "+ 
        		sendBuf[4]+ " "+ sendBuf[5]+ " "+ sendBuf[6]+ " "+ 
        		sendBuf[7]+ " "+ sendBuf[8]+ " "+ sendBuf[9]);

      for ( i = 0; i < 10; i++)
      {
              sendBuf[i] = EncryTable[sendBuf[i]&0xFF];
      }
     	if ( DEBUG )
     		System.out.println(sendBuf[0]+ " "+ 
        		sendBuf[1]+ " "+ sendBuf[2]+ " "+ sendBuf[3]+ " "+ 
        		sendBuf[4]+ " "+ sendBuf[5]+ " "+ sendBuf[6]+ " "+ 
        		sendBuf[7]+ " "+ sendBuf[8]+ " "+ sendBuf[9]);


      /********** Send command to send buf & receive buf ***********/               
           try
           {
            if ( DEBUG )
                System.out.println("Applet about to send packet to address " + address + " at port " + Port );
            OutputStream os = oneSocket.getOutputStream();
            BufferedOutputStream out = new BufferedOutputStream(os, 10);
            out.write(sendBuf, 0, 10);
            out.flush(); 
            
            if ( DEBUG )
                System.out.println( "Bytes Sent" );            
           } 
           catch (SocketException se)
           {
                   if (DEBUG)
                     System.out.println("se.getMessage()=" + se.getMessage());

                   if (!bIsLocalMachine)
                   {
                        try{oneSocket.close();}
                        catch (IOException ioe)
                        {
                          if (DEBUG) System.out.println( "Can not close oneSocket !!!" );
                        }
                        oneSocket = null;
                   }              
                     
                   return errReturn;   
           }
           catch (Exception e)
           {
           	if(DEBUG) 
              {
                 System.out.println("GetSystemStatus:Applet oneSocket.send failed:");
                 e.printStackTrace();
           	
              }         
            return errReturn;
           }    

           /********** Get arg from server ***********/          
           try
           {
            if ( DEBUG )
                System.out.println( "Applet about to call oneSocket.receive()." );
            
             InputStream is = oneSocket.getInputStream(); 
             BufferedInputStream in = new BufferedInputStream(is, 3);                    

             if (in.read(receBuf, 0, 3) > 0 )
             {               
                if ( DEBUG )
                    System.out.println("Applet oneSocket.receive successful." );
             }
             else
                throw new SocketException("Connection closed by the server");
           }
           catch (SocketException se)
           {
                   if (DEBUG)
                     System.out.println("se.getMessage()=" + se.getMessage());
   
                   if (!bIsLocalMachine)
                   {
                        try{oneSocket.close();}
                        catch (IOException ioe)
                        {
                          if (DEBUG) System.out.println( "Can not close oneSocket !!!" );
                        }
                        oneSocket = null;
                   }              
                     
                   return errReturn;   
           }
           catch (Exception e)
           {
           	if(DEBUG) 
              {
                 System.out.println("Applet oneSocket.receive failed:");
                 e.printStackTrace();
              }
              return errReturn;
           }
   
      if ( DEBUG )
      System.out.println( "Return: " + receBuf[0] + " " + receBuf[1] + " " + receBuf[2] );
      
      // Other bytes are sign-extended: 0x01 gives 1 and 0xFD gives -3, values that JSystemStatus
      // maps to page images.
      if(receBuf[2] == (byte)0xfe)   //-2 0xfe ==> Non supported
        {
         if ( DEBUG )
             System.out.println("Exit GetSystemStatus(-2)...");
          return -2;
        }          //Return result is 1 byte
        else
        {
      int retValue = receBuf[2];
      if ( DEBUG )
              System.out.println("Exit GetSystemStatus(" + retValue + ")...");
      return retValue;
      }

   }//private int GetSystemStatus()    

   /**
    * Requests the substitution table with function 7. This request is sent unmapped, since the
    * table is what it fetches. The 257-byte reply holds a start position, then 256 entries stored
    * rotated so that entry i lands at (i + start) % 256. Returns false and leaves the table
    * unchanged on any error or short reply.
    */
   private boolean GetEncryTable()
   {
       byte[] sendBuf = new byte[4];  
       byte[] receBuf = new byte[257];
       int revLen = 0;
                
      sendBuf[0] = 0x04;
      sendBuf[1] = 0x07;

      int chksum = 0;
      int i;

      // Summed as signed bytes, which for 0x04 and 0x07 equals calChecksum's unsigned sum, 0x0B.
      for (i = 0; i < 2; i++)
      {
              chksum += sendBuf[i];
      }
      sendBuf[2] = (byte)(chksum >> 8);
      sendBuf[3] =(byte)(chksum);

     	if ( DEBUG )
     		System.out.println(sendBuf[0]+ " "+ 
        		sendBuf[1]+ " "+ sendBuf[2]+ " "+ sendBuf[3]);

      /********** Send command to send buf & receive buf ***********/               
           try
           {
            if ( DEBUG )
                System.out.println("Applet about to send packet to address " + address + " at port " + Port );
            OutputStream os = oneSocket.getOutputStream();
            BufferedOutputStream out = new BufferedOutputStream(os, 4);
            out.write(sendBuf, 0, 4);
            out.flush();  
            if ( DEBUG )
                System.out.println( "Bytes Sent" );            
           } 
           catch (IOException e)
           {
           	if(DEBUG) 
              {
                 System.out.println("GetEncryTable:Applet oneSocket.send failed:");
                 e.printStackTrace();
           	
              }     
            // Reconnect so that a new encryption table can be fetched
            try{oneSocket.close();}
            catch (IOException ce) {}
            // Makes one new connection attempt, so that the caller's next try has a socket to
            // write to.
            getSocket(1);
      
            return false;
           }    

           /********** Get arg from server ***********/          
           try
           {
            if ( DEBUG )
                System.out.println( "Applet about to call oneSocket.receive()." );
            
             InputStream is = oneSocket.getInputStream(); 
             BufferedInputStream in = new BufferedInputStream(is, 257);                    

             int n;
             // Keeps reading until all 257 bytes arrive or the stream ends, since a single read
             // may return only part of the table.
             while (revLen < 257 && (n = in.read(receBuf, revLen, 257 - revLen)) > 0)
                revLen += n;
             
             if (revLen > 0 )
             {               
                if ( DEBUG )
                    System.out.println("Applet oneSocket.receive successful." );
             }
           }
           catch (IOException ie)
           {
             if(DEBUG)
             {
               System.out.println("Applet oneSocket.receive failed:");
               ie.printStackTrace();
             }
               
             return false;
           }
   
      if ( DEBUG )
        System.out.println( "Return: " + receBuf[0] + " " + receBuf[1] + " " + receBuf[2] );
   
      if ( revLen == 257)
      {      	
      	int startPos = receBuf[0]&0xFF;
         for ( i = 0; i < 256; i++)
         {
         	// With start 5, receBuf[1] goes to EncryTable[5] and receBuf[256] to EncryTable[4].
         	EncryTable[(i+startPos)%256] = receBuf[i+1];
         }
      }
      else
         return false;

      return true;

   }//private boolean GetEncryTable()
   /**
    * Fan dial on a 100 by 100 panel. Angles run from 215 degrees at the lower left, the zero end,
    * down to -35 at the lower right, a 250 degree sweep, with a red band up to the limit mark and
    * a needle for the reading. initSensorPanel replaces the field defaults through setValue and
    * setString, and run then updates the fields directly.
    */
   private class JFanMeter extends Panel {
      int  value; 
      int  m_HighLimit           = 1328;
      int  m_FanReading          = -48;
      String   m_ShowString      = "4800";
      String   m_HighString      = "1777";   
      /**
       * Full-scale speed choices for count-based chips. range_index picks the smallest one above
       * the current speed and is shared between the two angle methods.
       */
      int []range =  {2500, 5000, 10000, 20000, 40000}; 
      int  range_index = 0;
   	
      public JFanMeter() { 
         super.setSize( new Dimension(100,100) );     
      }
      
      public void setValue(int value, int high) {
         m_FanReading = value;
         m_HighLimit = high;
      }
      
      public void setString(String valueString, String HighString) {
         m_ShowString = valueString;
         m_HighString = HighString;
      }

      /**
       * Converts the high limit to a dial angle. For count-based chips it also sets range_index
       * from the current reading, which getReadingAngle then reuses, so paint must call this
       * method first.
       */
      private int getHLimitAngle(int aHighLimit, int aFanReading) {
          if ( (BusType == BUS_TYPE_IOPORT) && (ChipCode == 39) )
          {
              // Chip code 39 values are speed times 1000; turning them into a count with 1350000 /
              // speed lets the count formulas below apply. 2700000 becomes 2700 and then a count
              // of 500, and a zero reading becomes count 1.
              aFanReading = (int) (aFanReading / READING_FACTOR);
              if ( aFanReading != 0 )
                  aFanReading=1350000/aFanReading; 
              else
                  aFanReading = 1;
              aHighLimit = (int) (aHighLimit / READING_FACTOR);
              if ( aHighLimit != 0 )
                  aHighLimit=1350000/aHighLimit; 
              else
                  aHighLimit = 1350000;
          }

          int HLimitAngle = 0;
          // Raw-byte dial: the angle falls linearly with the register value; 127 gives -35 + 250 *
          // 128 / 256 = 90 degrees, straight up.
          if ( ChipCode == 6 || ( (BusType == BUS_TYPE_SMBUS)&&(ChipCode == 39) ))
              HLimitAngle = -35+(int)(250.0 * (255-(aHighLimit&0xFF))/256);
          else if ( ChipCode == 3 || ChipCode == 8 || ChipCode == 9 ||  ChipCode == 14|| ChipCode == 16) {
              // Picks the first of the first four ranges whose full scale exceeds the current
              // speed; if none does, range_index keeps its previous value.
              for (int r=0; r < ( Array.getLength(range)- 1) ; ++r)
              {
                 if( (5400000/(double)aFanReading)/range[r]<1 ) {
                     range_index = r;
                     break;
                 }
              }
              
              // Example for chip 3: a reading count of 1350 is 4000, so range_index is 1 (5000); a
              // limit count of 2700 is 2000 and gives 215 - 2000 * 250 / 5000 = 115 degrees.
              HLimitAngle = 215-(int)(5400000/aHighLimit*250.0/range[range_index]);
              if (DEBUG) {
                 System.out.println("range_index="+range_index);
                 System.out.println("m_HighLimit="+aHighLimit);
                 System.out.println("HLimitAngle="+HLimitAngle);
              }   
          }
          else if ( ChipCode == 17 ) {
              // Chip 17 counts are divided by a further 4 after 1350000 / count.
              for (int r=0; r < ( Array.getLength(range)- 1) ; ++r)
              {
                 if( ((1350000/(double)aFanReading)/4)/range[r]<1 ) {
                     range_index = r;
                     break;
                 }
              }
              
              HLimitAngle = 215-(int)(1350000/aHighLimit/4*250.0/range[range_index]);
              if (DEBUG) {
                 System.out.println("range_index="+range_index);
                 System.out.println("m_HighLimit="+aHighLimit);
                 System.out.println("HLimitAngle="+HLimitAngle);
              }   
          }
          else if ( ChipCode == 23 ) {
              // Chip 23 divides by 64 instead of 4.
              for (int r=0; r < ( Array.getLength(range)- 1) ; ++r)
              {
                 if( ((1350000/(double)aFanReading)/64)/range[r]<1 ) {
                     range_index = r;
                     break;
                 }
              }
              
              HLimitAngle = 215-(int)(1350000/aHighLimit/64*250.0/range[range_index]);
              if (DEBUG) {
                 System.out.println("range_index="+range_index);
                 System.out.println("m_HighLimit="+aHighLimit);
                 System.out.println("HLimitAngle="+HLimitAngle);
              }            
          }
          else if ( ChipCode == 25 ) {
              // Chip 25 uses a 675000 constant.
              for (int r=0; r < ( Array.getLength(range)- 1) ; ++r)
              {
                 if( (675000/(double)aFanReading)/range[r]<1 ) {
                     range_index = r;
                     break;
                 }
              }
              
              HLimitAngle = 215-(int)(675000/aHighLimit*250.0d/range[range_index]);
              if (DEBUG) {
                 System.out.println("range_index="+range_index);
                 System.out.println("m_HighLimit="+aHighLimit);
                 System.out.println("HLimitAngle="+HLimitAngle);
              }
          }
          else if (ChipCode == 28|| ChipCode == 33 || ChipCode == 30 || ChipCode == 0x20 ||
                  ( (BusType == BUS_TYPE_IOPORT)&&(ChipCode == 39) )) {              
              // Chips 28, 33, 0x1E and 0x20, and chip code 39 on the I/O port, share the plain
              // 1350000 / count conversion.
              for (int r=0; r < ( Array.getLength(range)- 1) ; ++r) {
                  if( (1350000/(double)(aFanReading))/range[r]<1 ) {
                      range_index = r;
                      break;
                  }
              }
              
              HLimitAngle = 215-(int)(1350000/aHighLimit*250.0d/range[range_index]);
              if (DEBUG) {
                 System.out.println("range_index="+range_index);
                 System.out.println("m_HighLimit="+aHighLimit);
                 System.out.println("HLimitAngle="+HLimitAngle);
              }            
          }
          else
              HLimitAngle = -35+(int)(250.0 * ((aHighLimit&0xFF))/256);

          return HLimitAngle;
      }
      
      /**
       * Converts the reading to the needle angle with the same per-chip formulas as getHLimitAngle
       * and the range_index that method left; a speed of 4000 in the 5000 range gives 215 - 200 =
       * 15 degrees.
       */
      private int getReadingAngle(int aFanReading) {  
          if ( (BusType == BUS_TYPE_IOPORT) && (ChipCode == 39) ) {
              aFanReading = (int) (aFanReading / READING_FACTOR);
              if ( aFanReading != 0 )
                  aFanReading=1350000/aFanReading; 
              else
                  aFanReading = 1;            
         }
         
         int angle = 0;
         // Raw byte 0 points at 215 degrees and 255 at about -34.
         if ( ( ChipCode == 6 ) || ( (BusType == BUS_TYPE_SMBUS)&&(ChipCode == 39) ) )
            angle = (int)(215 - (double)((aFanReading&0xFF))/256 * 250);
         else if ( ChipCode == 3 || ChipCode == 8 || ChipCode == 9 ||  ChipCode == 14|| ChipCode == 16) {
            angle = 215-(int)(5400000/aFanReading*250.0/range[range_index]);
            if (DEBUG) {
               System.out.println("range_index="+range_index);
               System.out.println("m_FanReading="+aFanReading);
               System.out.println("angle="+angle);
            }            
        }
         else if ( ChipCode == 17 ) {
            angle = 215-(int)(1350000/aFanReading/4*250.0/range[range_index]);
            if (DEBUG) {
               System.out.println("range_index="+range_index);
               System.out.println("m_FanReading="+aFanReading);
               System.out.println("angle="+angle);
            }            
        }
         else if ( ChipCode == 23 ) {
            angle = 215-(int)(1350000/aFanReading/64*250.0/range[range_index]);
            if (DEBUG) {
               System.out.println("range_index="+range_index);
               System.out.println("m_FanReading="+aFanReading);
               System.out.println("angle="+angle);
            }            
         }
         else if ( ChipCode == 25 ) {
            angle = 215-(int)(675000/aFanReading*250.0d/range[range_index]);
            if (DEBUG) {
               System.out.println("range_index="+range_index);
               System.out.println("m_FanReading="+aFanReading);
               System.out.println("angle="+angle);
            }
        }
        else if ( ChipCode == 28 || ChipCode == 33 || ChipCode == 30 || ChipCode == 0x20 || 
                 ( (BusType == BUS_TYPE_IOPORT)&&(ChipCode == 39) ) ) {
            angle = 215-(int)(1350000/aFanReading*250.0d/range[range_index]);
            if (DEBUG) {
               System.out.println("range_index="+range_index);
               System.out.println("m_FanReading="+aFanReading);
               System.out.println("angle="+angle);
            }                      
        }
        else
            angle =(int) (215 - (double)((255-(aFanReading&0xFF)))/256 * 250);

        return angle;
      }
      
      public void paint(Graphics g) {
      
           // Room for 180 polygon points; while the limit angle stays within the dial, the band
           // needs two per 5 degrees across the 250 degree sweep, 102 in all.
           int []cPointx = new int[180]; 
           int []cPointy = new int[180]; 
            // fix meter flicker &  for better image quality.
            super.paint(g);
            if (firstDraw) setVisible(false);
            g.drawImage( imgMeter,0,0, Color.white,this );
         
           
            // Geometry is fixed at 100 by 100, giving radius 50 and centre (50, 50), rather than
            // taken from the panel's size.
            Dimension rcBounds = new Dimension(100,100);
            int m_Radius = ( rcBounds.height > rcBounds.width )?rcBounds.width: rcBounds.height;
            m_Radius = m_Radius/2;
            int centerx=(int)(rcBounds.width/2.0);
            int centery=(int)(rcBounds.height/2.0);
            int i=0, angle=0;
            
            //draw HighLimit's angle
            g.setColor(Color.red);
            i = 0;
            int HLimitAngle = getHLimitAngle(m_HighLimit,m_FanReading);
            // Outer edge of the band at 0.85 radius, walking from 215 degrees down to the limit
            // angle in 5 degree steps.
            for( angle=215; angle >= HLimitAngle; angle-=5 ) {
                cPointx[i] = centerx+(int)( m_Radius*0.85 * Math.cos ( ((double)angle/180)*3.141596 ) ); 
                cPointy[i] = centery-(int)( m_Radius*0.85 * Math.sin ( ((double)angle/180)*3.141596 ) ); 
                i++;            
         }    
            // Adding 5 undoes the step that ended the first loop; the inner edge at 0.65 radius
            // then walks back to 215 to close the band.
            for( angle=angle+5; angle<=215; angle+=5 ) {
              
                cPointx[i] = centerx+( int ) ( m_Radius*0.65  * Math.cos ( ((double)angle/180)*3.141596 ) ); 
                cPointy[i] = centery-( int ) ( m_Radius*0.65  * Math.sin ( ((double)angle/180)*3.141596 ) ); 
                i++;
            }
            g.fillPolygon(cPointx, cPointy, i);
            
            //write HighLimit string
            g.setColor(Color.red);
            Font mFont = new Font("New Times Roman", Font.PLAIN, 10 );
             FontMetrics fm = g.getFontMetrics(mFont);
             int fwidth = fm.stringWidth( m_HighString );
             // The limit text is centred 10 pixels above the dial centre.
             g.drawString( m_HighString,centerx-(int)(fwidth/2.0),centery-10);
            
            
            //draw Fan
            g.setColor( new Color(196, 203, 187) );
            // The needle is two 4-point polygons: a main beam from 0.9 radius at the reading angle
            // to a base 0.15 radius out at plus and minus 20 degrees, and a short tail pointing
            // the opposite way.
            angle = getReadingAngle(m_FanReading);
       
            //main beam
            cPointx[0] = centerx + (int)( (m_Radius*0.9)   * Math.cos( (double)(angle)/180*3.141596 ) ); 
            cPointy[0] = centery -(int)( (m_Radius*0.9)   * Math.sin( (double)(angle)/180*3.141596 ) ); 
            cPointx[1] = centerx + (int)( (m_Radius*0.15) * Math.cos( (double)(20+angle)/180*3.141596 ) );
            cPointy[1] = centery -(int)( (m_Radius*0.15) * Math.sin( (double)(20+angle)/180*3.141596 ) );
            cPointx[2] = centerx + (int)( (m_Radius*0.15) * Math.cos( (double)(angle)/180*3.141596 ) );
            cPointy[2] = centery -(int)( (m_Radius*0.15) * Math.sin( (double)(angle)/180*3.141596 ) );
            cPointx[3] = centerx + (int)( (m_Radius*0.15) * Math.cos( (double)(340+angle)/180*3.141596 ) ); 
            cPointy[3] = centery -(int)( (m_Radius*0.15) * Math.sin( (double)(340+angle)/180*3.141596 ) ); 
            
            g.fillPolygon(cPointx, cPointy, 4 );
         
            //minor beam
            cPointx[0] = centerx + (int)( (m_Radius*0.3) * Math.cos( (double)(180+angle)/180*3.141596 ) ); 
            cPointy[0] = centery -(int)( (m_Radius*0.3)  * Math.sin( (double)(180+angle)/180*3.141596 ) ); 
            cPointx[1] = centerx + (int)( (m_Radius*0.15) * Math.cos( (double)(160+angle)/180*3.141596 ) );
            cPointy[1] = centery -(int)( (m_Radius*0.15) * Math.sin( (double)(160+angle)/180*3.141596 ) );
            cPointx[2] = centerx + (int)( (m_Radius*0.15) * Math.cos( (double)(180+angle)/180*3.141596 ) );
            cPointy[2] = centery -(int)( (m_Radius*0.15)  * Math.sin( (double)(180+angle)/180*3.141596 ) );
            cPointx[3] = centerx + (int)( (m_Radius*0.15) * Math.cos( (double)(205+angle)/180*3.141596 ) ); 
            cPointy[3] = centery -(int)( (m_Radius*0.15)  * Math.sin( (double)(205+angle)/180*3.141596 ) ); 
       
            g.fillPolygon(cPointx, cPointy, 4 );
            

            //write FanSpeed
            g.setColor(Color.yellow);
             mFont = new Font("New Times Roman", Font.PLAIN, 12 );
             fm = g.getFontMetrics(mFont);
             fwidth = fm.stringWidth( m_ShowString );
             // The reading text is centred near the bottom edge, 3 pixels inside the radius.
             g.drawString( m_ShowString,centerx-(int)(fwidth/2.0),centery+m_Radius-3);
             if (firstDraw) {
                setVisible(true);
                firstDraw = false;
             }
        }
  } //private class JFanMeter extends Panel {

  /**
   * Thermometer on a 100 by 200 panel. The mercury column and the red limit ticks share one scale
   * on which 127 units span 100 pixels upward from y = 140.
   */
  private class JTempMeter extends Panel {
      int  value; 
      int  m_HighLimit           = -128;
      int  m_TempReading         = -48;
      String   m_ShowString      = "33";
      String   m_HighString      = "75";   
   	
      public JTempMeter() { 
        super.setSize( new Dimension(100,200) );     
      }
      
      public void setValue(int value, int high) {
         m_TempReading = value;
         m_HighLimit = high;
      }
      
      public void setString(String valueString, String HighString) {
         m_ShowString = valueString;
         m_HighString = HighString;
      }
      
      public void paint(Graphics g) {
         // get the reading and limit temperature
          int tempReading = 0;
          int highLimit = 0;
          // Chip code 39 values on the I/O port are in thousandths and are brought back to whole
          // units before drawing.
          if ( (ChipCode == 39) && (BusType == BUS_TYPE_IOPORT) )
          {
              tempReading = (int)(m_TempReading / READING_FACTOR);
              highLimit = (int)(m_HighLimit / READING_FACTOR);
          }
          else
          {
              tempReading = m_TempReading;
              highLimit = m_HighLimit;
          }
          
          super.paint(g);     
            if (firstDraw) setVisible(false);
            g.drawImage( imgMeter,0,0, Color.white,this );
            
            Dimension rcBounds = new Dimension(100,200); 
            int xbottom = rcBounds.height - 2;
            int centerx=53; 

            //mercury column
            g.setColor(new Color(145,0,0));
            // A value of 127, or one with the sign bit set, means no valid reading, and only a
            // 9-pixel stub is drawn. Otherwise 50 draws from y = 140 - 5000 / 127 = 101 with
            // height 9 + 39 = 48, down to 149.
            if ( ((tempReading&0xFF)==127) || ((tempReading&0xFF)&0x80) > 0 )
               g.fillRect(centerx-2, 140, 2, 9);                 
            else
               g.fillRect(centerx-2, 140-(tempReading*100/127), 2, 9+(tempReading*100/127));      

            
            g.setColor(Color.red);
            // The limit ticks sit left and right of the column on the same scale; limit 75 lands
            // at y = 140 - 59 = 81.
            g.fillRect(centerx-11, 140-(highLimit*100/127), 7, 1);
            g.fillRect(centerx+2, 140-(highLimit*100/127), 7, 1);
            
            g.setColor(Color.blue);
             Font mFont = new Font("New Times Roman", Font.PLAIN, 12 );
             FontMetrics fm = g.getFontMetrics(mFont);
             // Replaces the text in the field itself, so it stays N/A until run writes a new
             // string.
             if ( ((tempReading&0xFF)==127) || ((tempReading&0xFF)&0x80) > 0 )
                m_ShowString = "N/A";
             int fwidth = fm.stringWidth( m_ShowString );
             g.drawString( m_ShowString,centerx-(fwidth/2),xbottom-1);         
             
            g.setColor(Color.red);
             mFont = new Font("New Times Roman", Font.PLAIN, 10 );
             fm = g.getFontMetrics(mFont);

            // The reference comparison works because TEMPConver returns the same N/A literal.
            // Otherwise the text is split at C followed by two spaces: 75C  167F puts 75C left of
            // the tick and 167F right of it.
            if( m_HighString!="N/A" )
            {      
                 int ip = m_HighString.indexOf("C  ");        
               
                     fwidth = fm.stringWidth( m_HighString.substring(0,ip+1) );
                     g.drawString( m_HighString.substring(0,ip+1),centerx-28-fwidth,140-(highLimit*100/127)+6 );
                     fwidth = fm.stringWidth( m_HighString.substring(ip+3) );
                     g.drawString( m_HighString.substring(ip+3),centerx+25,140-(highLimit*100/127)+6 );

            }
            if (firstDraw) {
               setVisible(true);
               firstDraw = false;
            }
      }
  } //  private class JTempMeter

  /**
   * Voltage gauge on a 120 by 100 panel with centre (60, 72) and radius 60. It draws the raw 8-bit
   * scale on a 96 degree arc from 138 degrees (value 0) to 42 degrees, with red bands above the
   * high limit and below the low limit and a needle at the reading.
   */
  private class JVolMeter extends Panel {
      int  value; 
      Color colorvalue;
      int  m_HighLimit         = -64;
      int  m_LowLimit            = -128;   
      int  m_VoltReading      = -48;
      String   m_ShowString      = "12.34V";
      String   m_HighString    = "15.00V";   
      String   m_LowString      = "0.0V";   
      int []cPointx = new int[360];
      int []cPointy = new int[360];
      int  m_Radius;
      int  centerx, centery;
      Dimension rcBounds;
   	
      public JVolMeter() { 
         super.setSize( new Dimension(120,100) );
         rcBounds = new Dimension(120,100);   
         m_Radius= ( rcBounds.height > rcBounds.width/2.0/Math.cos(3.141592/6) )?(int)(rcBounds.width/2.0/Math.cos(3.141592/6)): rcBounds.height;
         centerx=60;
         centery=72;  
         m_Radius = 60;
      }
      
      public void setValue(int value, int hight, int low) {
         m_VoltReading = value;
         m_HighLimit = hight;
         m_LowLimit = low;
      }
      
      public void setString(String valueString, String HeightString, String LowString) {
         m_ShowString = valueString;
         m_HighString = HeightString;
         m_LowString = LowString;
      }
      
      // Map a scaled reading onto the raw 8-bit meter scale
      private int getRelatedValue(int aReading, double aFactor) {
          // Readings in thousandths are turned back into units and then into 8-bit steps whose
          // size grows with the magnitude: 3300 gives 3.3 / 0.016 = 206, and 12000 gives 12.0 /
          // 0.053 = 226.
          double reading=aReading/aFactor;
          if (reading >= 0)
          {
              if ( reading <=2.04 )
                  return (int)(reading/0.008);
              else if ( reading <=4.08 )
                  return (int)(reading/0.016);
              else if ( reading <=8.16 )
                  return (int)(reading/0.032);
              else if ( reading <=13.515 )
                  return (int)(reading/0.053);
          }
          else if ( reading>-47.513 )
          {
              // Negative values down to -47.513 use a linear map: -12000 gives ((-12000 - 2048) *
              // 0.0413 + 2048) / 8, about 183.
              double fact=0.04132231404958678;
              return (int)(((reading*1000-2048)*fact+2048)/8.0);
          }
          
          // Positive values above 13.515 and negatives at or below -47.513 fall through as whole
          // units; 20000 gives 20.
          return (int)reading;
      }
      
      public void paint(Graphics g) {
          int voltReading = 0;
          int highLimit = 0;
          int lowLimit = 0;
          // Only chip code 39 values are converted; every other chip already supplies raw bytes.
          if ( ChipCode == 39 )
          {
              voltReading=getRelatedValue(m_VoltReading,READING_FACTOR);
              highLimit=getRelatedValue(m_HighLimit,READING_FACTOR);
              lowLimit=getRelatedValue(m_LowLimit,READING_FACTOR);
          }
          else
          {
              voltReading = m_VoltReading;
              highLimit = m_HighLimit;
              lowLimit = m_LowLimit;
          }
          super.paint(g); 
            if (firstDraw) setVisible(false);
            g.drawImage( imgMeter,0,0, Color.white,this );
            
            int startdeg =42;
            int enddeg = 138;
            int ix2=centerx + (int)(m_Radius*0.85*Math.cos((double)(startdeg)/180*3.141596)), iy2=centery -(int)(m_Radius*0.85*Math.sin((double)(startdeg)/180*3.141596));
            
            int i=0, angle; 
            
            g.setColor(Color.red);
            //filled HighLimit background
            cPointx[0] = ix2; 
            cPointy[0] = iy2;
            i = 1;
            // High band, outer edge at 0.91 radius from 42 degrees up to the limit angle; a high
            // limit of 230 ends at 42 + 26 * 96 / 256, about 51.75 degrees.
            for( angle=startdeg; angle<startdeg+(int)((256 - ((highLimit&0xFF)) ) *(enddeg-startdeg)/256.0); angle+=2 ) {
                cPointx[i] = centerx+( int ) ( m_Radius*0.91 * Math.cos ( ((double)angle/180)*3.141596 ) ); 
                cPointy[i] = centery-( int ) ( m_Radius*0.91 * Math.sin ( ((double)angle/180)*3.141596 ) ); 
                i++;            
            }
            
            int ix1 = centerx+(int)(m_Radius*0.91 * Math.cos ((startdeg+(256 - ((highLimit&0xFF)) ) *(enddeg-startdeg)/256.0)/180*3.141596));
            int iy1 = centery-(int)(m_Radius*0.91 * Math.sin ((startdeg+(256 - ((highLimit&0xFF)) ) *(enddeg-startdeg)/256.0)/180*3.141596));
            cPointx[i] = ix1; 
            cPointy[i] = iy1;    
            i++;
            
            // Inner edge at 0.85 radius walks back to 42 degrees to close the band.
            for( angle=startdeg+(int)((256 - ((highLimit&0xFF)) ) *(enddeg-startdeg)/256.0); angle>=startdeg; angle-=2 ) {
                cPointx[i] = centerx+( int ) ( m_Radius*0.85 * Math.cos ( ((double)angle/180)*3.141596 ) ); 
                cPointy[i] = centery-( int ) ( m_Radius*0.85 * Math.sin ( ((double)angle/180)*3.141596 ) ); 
                i++;            
            }    
            g.fillPolygon(cPointx, cPointy, i);
            
            //filled LowLimit background
            ix2 = centerx + (int)( m_Radius*0.85*Math.cos( (double)(enddeg)/180*3.141596 ) ); 
            iy2 = centery-(int)( m_Radius*0.85*Math.sin( (double)(enddeg)/180*3.141596 ) ); 
            cPointx[0] = ix2; 
            cPointy[0] = iy2;         
            i=1;
            
            // Low band, mirroring the high one from 138 degrees down to the low limit angle; a low
            // limit of 160 fills from 138 down to 42 + 96 * 96 / 256 = 78 degrees.
            for( angle=enddeg; angle>startdeg+(int)((256-((lowLimit&0xFF))) *(enddeg-startdeg)/256.0); angle-=2 ) 
            {
                cPointx[i] = centerx + ( int ) ( m_Radius*0.91 * Math.cos ( ((double)angle/180)*3.141596 ) ); 
                cPointy[i] = centery - ( int ) ( m_Radius*0.91 * Math.sin ( ((double)angle/180)*3.141596 ) ); 
                i++;            
            }    
            
            ix1 = centerx+(int)(m_Radius*0.91 * Math.cos ((startdeg+(256 - ((lowLimit&0xFF)) ) *(enddeg-startdeg)/256.0)/180*3.141596));
            iy1 = centery-(int)(m_Radius*0.91 * Math.sin ((startdeg+(256 - ((lowLimit&0xFF)) ) *(enddeg-startdeg)/256.0)/180*3.141596));
            cPointx[i] = ix1; 
            cPointy[i] = iy1;    
            i++;
            
            for( angle=startdeg+(int)((256-((lowLimit&0xFF))) *(enddeg-startdeg)/256.0); angle<=enddeg ; angle+=2 ) {
                cPointx[i] = centerx+( int ) ( m_Radius*0.85  * Math.cos ( ((double)angle/180)*3.141596 ) ); 
                cPointy[i] = centery-( int ) ( m_Radius*0.85  * Math.sin ( ((double)angle/180)*3.141596 ) ); 
                i++;            
            }    
            g.fillPolygon(cPointx, cPointy, i);
            
             //POINTER
              g.setColor(Color.black);
               // A reading of 128 points straight up: 42 + 128 / 256 * 96 = 90 degrees.
               angle = (int)(startdeg + (256 - ((voltReading&0xFF)) )/256.0*(enddeg-startdeg));
               ix1 = centerx + ( int )(m_Radius * Math.cos ( (double)angle/180*3.141596 ) ); 
               iy1 = centery - ( int )(m_Radius * Math.sin ( (double)angle/180*3.141596 ) ); 
       
               //minor wide 
               cPointx[0] = ix1 + ( int )(2*Math.cos ( (270+(double)angle)/180*3.141596 ) ); 
               // The pointer is a thin quadrilateral reaching 2 pixels to either side of the line
               // from 0.1 radius out to the full radius.
               cPointy[0] = iy1 - ( int )(2*Math.sin ( (270+(double)angle)/180*3.141596 ) );                
               cPointx[1] = ix1 + ( int )(2*Math.cos ( (90+(double)angle)/180*3.141596 ) ); 
               cPointy[1] = iy1 - ( int )(2*Math.sin ( (90+(double)angle)/180*3.141596 ) );               
               
               ix1 = centerx + ( int )((m_Radius*0.1) * Math.cos ( (double)angle/180*3.141596 ) ); 
               iy1 = centery - ( int )((m_Radius*0.1) * Math.sin ( (double)angle/180*3.141596 ) ); 
               
               //minor wide 
               cPointx[2] = ix1 + ( int )(2*Math.cos ( (90+(double)angle)/180*3.141596 ) ); 
               cPointy[2] = iy1 - ( int )(2*Math.sin ( (90+(double)angle)/180*3.141596 ) );               
               cPointx[3] = ix1 + ( int )(2*Math.cos ( (270+(double)angle)/180*3.141596 ) ); 
               cPointy[3] = iy1 - ( int )(2*Math.sin ( (270+(double)angle)/180*3.141596 ) );               
               g.fillPolygon(cPointx, cPointy, 4 );
      
           // write VoltageReading
            g.setColor(Color.blue);
             Font mFont = new Font("New Times Roman", Font.PLAIN, 12 );
             FontMetrics fm = g.getFontMetrics(mFont);
             // VOLTAGEConver returns bare numbers, so the unit is appended here.
             int fwidth = fm.stringWidth( m_ShowString+"V" );
             g.drawString( m_ShowString+"V",centerx-(int)(fwidth/2.0),centery+15);
             
             g.setColor(Color.red);
             mFont = new Font("New Times Roman", Font.PLAIN, 10 );
             fm = g.getFontMetrics(mFont);
             fwidth = fm.stringWidth( m_LowString+"V" );
             g.drawString( m_LowString+"V",10,centery+2);
             fwidth = fm.stringWidth( m_HighString+"V" );
             g.drawString( m_HighString+"V",rcBounds.width-fwidth-14,centery+2);
             if (firstDraw) {
                setVisible(true);
                firstDraw = false;
             }
        }
  } //private class JVolMeter extends Panel {


  /**
   * Current gauge with the voltage gauge's geometry but only a high-limit band. Its fields are
   * bytes, so run narrows the values it writes into them.
   */
  private class JCurMeter extends Panel {
      int  value; 
      Color colorvalue;
      byte  m_HighLimit           = -64;
      byte  m_CurReading            = -48;
      String   m_ShowString      = "33";
      String   m_HighString      = "100";   
      int []cPointx = new int[360];
      int []cPointy = new int[360];
      int  m_Radius;
      int  centerx, centery;
      Dimension rcBounds;
   	
      public JCurMeter() { 
         super.setSize( new Dimension(120,100) );
         rcBounds = new Dimension(120,100);   
         m_Radius= ( rcBounds.height > rcBounds.width/2.0/Math.cos(3.141592/6) )?(int)(rcBounds.width/2.0/Math.cos(3.141592/6)): rcBounds.height;
         centerx=60;
         centery=72;  
         m_Radius = 60;
      }
      
      public void setValue(byte value, byte hight) {
         m_CurReading = value;
         m_HighLimit = hight;
      }
      
      public void setString(String valueString, String HeightString) {
         m_ShowString = valueString;
         m_HighString = HeightString;
      }

      public void paint(Graphics g) {
         super.paint(g);    
            if (firstDraw) setVisible(false);
            g.drawImage( imgMeter,0,0, Color.white,this );
            
            int startdeg =42;
            int enddeg = 138;
            int ix2=centerx + (int)(m_Radius*0.85*Math.cos((double)(startdeg)/180*3.141596)), iy2=centery -(int)(m_Radius*0.85*Math.sin((double)(startdeg)/180*3.141596));
            
            int i=0, angle; 
            
            g.setColor(Color.red);
            //filled HighLimit background
            cPointx[0] = ix2; 
            cPointy[0] = iy2;
            i = 1;
            // Same high band construction as in JVolMeter, on the byte limit masked to 0 to 255.
            for( angle=startdeg; angle<startdeg+(int)((256 - ((m_HighLimit&0xFF)) ) *(enddeg-startdeg)/256.0); angle+=2 ) {
                cPointx[i] = centerx+( int ) ( m_Radius*0.91 * Math.cos ( ((double)angle/180)*3.141596 ) ); 
                cPointy[i] = centery-( int ) ( m_Radius*0.91 * Math.sin ( ((double)angle/180)*3.141596 ) ); 
                i++;            
            }
            
            int ix1 = centerx+(int)(m_Radius*0.91 * Math.cos ((startdeg+(256 - ((m_HighLimit&0xFF)) ) *(enddeg-startdeg)/256.0)/180*3.141596));
            int iy1 = centery-(int)(m_Radius*0.91 * Math.sin ((startdeg+(256 - ((m_HighLimit&0xFF)) ) *(enddeg-startdeg)/256.0)/180*3.141596));
            cPointx[i] = ix1; 
            cPointy[i] = iy1;    
            i++;
            
            for( angle=startdeg+(int)((256 - ((m_HighLimit&0xFF)) ) *(enddeg-startdeg)/256.0); angle>=startdeg; angle-=2 ) {
                cPointx[i] = centerx+( int ) ( m_Radius*0.85 * Math.cos ( ((double)angle/180)*3.141596 ) ); 
                cPointy[i] = centery-( int ) ( m_Radius*0.85 * Math.sin ( ((double)angle/180)*3.141596 ) ); 
                i++;            
            }    
            g.fillPolygon(cPointx, cPointy, i);

             //POINTER
              g.setColor(Color.black);
               // Same pointer angle mapping as the voltage gauge, on the masked byte reading.
               angle = (int)(startdeg + (256 - ((m_CurReading&0xFF)) )/256.0*(enddeg-startdeg));
               ix1 = centerx + ( int )(m_Radius * Math.cos ( (double)angle/180*3.141596 ) ); 
               iy1 = centery - ( int )(m_Radius * Math.sin ( (double)angle/180*3.141596 ) ); 
       
               //minor wide 
               cPointx[0] = ix1 + ( int )(2*Math.cos ( (270+(double)angle)/180*3.141596 ) ); 
               cPointy[0] = iy1 - ( int )(2*Math.sin ( (270+(double)angle)/180*3.141596 ) );                
               cPointx[1] = ix1 + ( int )(2*Math.cos ( (90+(double)angle)/180*3.141596 ) ); 
               cPointy[1] = iy1 - ( int )(2*Math.sin ( (90+(double)angle)/180*3.141596 ) );               
               
               ix1 = centerx + ( int )((m_Radius*0.1) * Math.cos ( (double)angle/180*3.141596 ) ); 
               iy1 = centery - ( int )((m_Radius*0.1) * Math.sin ( (double)angle/180*3.141596 ) ); 
               
               //minor wide 
               cPointx[2] = ix1 + ( int )(2*Math.cos ( (90+(double)angle)/180*3.141596 ) ); 
               cPointy[2] = iy1 - ( int )(2*Math.sin ( (90+(double)angle)/180*3.141596 ) );               
               cPointx[3] = ix1 + ( int )(2*Math.cos ( (270+(double)angle)/180*3.141596 ) ); 
               cPointy[3] = iy1 - ( int )(2*Math.sin ( (270+(double)angle)/180*3.141596 ) );               
               g.fillPolygon(cPointx, cPointy, 4 );
      
           // write CurrentReading
            g.setColor(Color.blue);
             Font mFont = new Font("New Times Roman", Font.PLAIN, 12 );
             FontMetrics fm = g.getFontMetrics(mFont);
             int fwidth = fm.stringWidth( m_ShowString+"A" );
             g.drawString( m_ShowString+"A",centerx-(int)(fwidth/2.0),centery+15);
             
             g.setColor(Color.red);
             mFont = new Font("New Times Roman", Font.PLAIN, 10 );
             fm = g.getFontMetrics(mFont);
             fwidth = fm.stringWidth( m_HighString+"A" );
             // The limit label is right-aligned 14 pixels from the panel edge; this gauge draws no
             // low limit label.
             g.drawString( m_HighString+"A",rcBounds.width-fwidth-14,centery+2);
             
             if (firstDraw) {
                setVisible(true);
                firstDraw = false;
             }
        }
  } //private class JCurMeter extends Panel {

  /**
   * Status picture for a switch sensor, Good or Bad as decided by SWITCHConver, with a Clear
   * button that paint shows for Bad and hides for Good on the chips it lists.
   */
  private class  JStatusMeter extends Panel {
      int m_StatusReading;
      String   m_ShowString      = "Good";   
      Button clearButton;
      boolean m_bShowClearButton = false;
      
      //CLR
      byte  m_ChipCode;
      /**
       * Clear-event location, copied in by initSensorPanel.
       */
      int   m_Bus;
      int   m_Slave;
      int   m_Offset;
      int   m_Mask;
      
      /**
       * Last function 28 reply, kept between paints.
       */
      int retValue;
      
      /**
       * Sends function 37 to the copied bus, slave and offset; m_Mask is not sent, and the result
       * is only printed in debug mode.
       */
      private void clearIntrusion() {
      	int ret = getValue( 37, m_Bus, m_Slave, m_Offset );
      	if(DEBUG) System.out.println("Clear intrusion result: "+ret);
      }
    
      private void setClearBtnBounds() {
      	// Called before each show and on each click, so the button is put back at this spot every
      	// time.
      	clearButton.setBounds( 0, 60, 60, 20 );
      }
      
   	
      public JStatusMeter() { 
         super.setSize( new Dimension(100,100) );
         clearButton = new Button("Clear");
         setClearBtnBounds();
         // The click disables the button at once, so it cannot be pressed again until a later
         // paint with status Bad enables it.
         clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e){
               setClearBtnBounds();
               clearButton.setEnabled(false);
               clearIntrusion();
            }
         });
         // Starts hidden and disabled; paint alone decides when it appears.
         clearButton.setVisible(false);
         clearButton.setEnabled(false);
         add( clearButton );
      }
      
      public void setValue(int value) {
         m_StatusReading = value;
      }
      
      public void setString(String valueString) {
         m_ShowString = valueString;
      }
      
      public void paint(Graphics g) {
            super.paint(g);    
            if (firstDraw) setVisible(false);
            boolean bRet =false;
            // For the chips listed below, a Good status hides the button. Chips 0x1E and 0x20
            // first send function 28 at offset 0xE and hide the button only when the reply's low
            // byte is not 0x79.
            if (m_ShowString.toUpperCase().compareTo( "GOOD" )==0)
             { 
               bRet = g.drawImage( imgOk,0,0, Color.white,this );
               if(
               m_ChipCode==0 || m_ChipCode==3 || m_ChipCode==8 || m_ChipCode==10 || m_ChipCode==7 || 
               m_ChipCode==1 || m_ChipCode==2 || m_ChipCode==12|| m_ChipCode==13 || m_ChipCode==15 || 
               m_ChipCode==17|| m_ChipCode==19|| m_ChipCode==22|| m_ChipCode==24|| m_ChipCode==23|| 
               m_ChipCode==25|| m_ChipCode==28|| m_ChipCode==33|| m_ChipCode==30|| m_ChipCode==0x20|| 
               (m_ChipCode==39 && Activate==1) ) {
                 	//CLR
                 if( m_ChipCode==0x1E || m_ChipCode==0x20 ) {
                 // The chip code is packed into the slave's high byte as elsewhere; this request
                 // is sent on every paint.
                 retValue = getValue( 28, 1, 
                                      m_ChipCode*256+m_Slave, 
                                      0xe 
                                      );
                  if((byte)retValue != 0x79 ) {
               clearButton.setVisible(false); clearButton.setEnabled(false); clearButton.repaint();
                  }
               }
                 else {             
               clearButton.setVisible(false); clearButton.setEnabled(false); clearButton.repaint();
                 }
      	      }
            }
         else if (m_ShowString.toUpperCase().compareTo( "BAD" )==0)
         {
            // Bad: the same chip list and the same function 28 test, but this time the button is
            // shown and enabled.
            bRet = g.drawImage( imgFailed,0,0, Color.white,this );
               if( 
               m_ChipCode==0 || m_ChipCode==3 || m_ChipCode==8 || m_ChipCode==10 || m_ChipCode==7 || 
               m_ChipCode==1 || m_ChipCode==2 || m_ChipCode==12|| m_ChipCode==13 || m_ChipCode==15 || 
               m_ChipCode==17|| m_ChipCode==19|| m_ChipCode==22|| m_ChipCode==24|| m_ChipCode==23|| 
               m_ChipCode==25|| m_ChipCode==28|| m_ChipCode==33|| m_ChipCode==30|| m_ChipCode==0x20|| 
               (m_ChipCode==39 && Activate==1) ) {
                 //CLR
                 if( m_ChipCode==0x1E || m_ChipCode==0x20 ) {
               retValue = getValue( 28, 1, 
                                      m_ChipCode*256+m_Slave, 
                                      0xe 
                                      );
                  if((byte)retValue != 0x79 ) {
                  setClearBtnBounds();
                clearButton.setVisible(true); clearButton.setEnabled(true); clearButton.repaint();
                  }
               }
                 else {
                setClearBtnBounds();
                  clearButton.setVisible(true); clearButton.setEnabled(true); clearButton.repaint();
               }
      	      }
         }

           if (DEBUG)
             if (!bRet) System.out.println("drawImage(...) fails.");

            if (firstDraw) {
                setVisible(true);
                firstDraw = false;
            }
        }
  } //private class  JStatusMeter extends Panel {
  
  /**
   * Invisible 1 by 1 panel whose paint swaps an image on the host page through JavaScript
   * according to the polled status: 1 alert, 0 OK, -3 searching, -1 offline, -2 not supported.
   * Other values leave the image alone.
   */
  private class  JSystemStatus extends Panel
  {
      int m_SystemStatus;
      byte m_ChipCode;
      
       public JSystemStatus()
      { 
         super.setSize( new Dimension(1,1) );      //Hidden it.
      }
      
      public void setValue(int value)
      {
         m_SystemStatus = value;
      }
      
      public void paint(Graphics g)
      {
            super.paint(g);    

            if(DEBUG)
            {
               System.out.println("Enter JSystemStatus's paint()....");
               System.out.println("m_SystemStatus=" + m_SystemStatus);
            }
            
        boolean bRet =false;
        setVisible(true);
        switch (m_SystemStatus)
        {         
            case 1:
                bRet = ChangeSystemStautsImage(ImgName, "/AlreNex/systemstatus_alert.gif" , "Alert");
                break;
            case 0:
                bRet = ChangeSystemStautsImage(ImgName, "/AlreNex/systemstatus_ok.gif" , "OK");
                break;
            case -3:
            bRet = ChangeSystemStautsImage(ImgName, "/AlreNex/systemstatus_search.gif" , "Searching....");
                break;
            case -1:
                bRet = ChangeSystemStautsImage(ImgName, "/AlreNex/systemstatus_offline.gif" , "Offline");
                break;
            case -2:
                bRet = ChangeSystemStautsImage(ImgName, "/AlreNex/systemstatus_nonsupport.gif" , "Nonsupport");
                break;
            default:
                break;
        }//switch (m_SystemStatus)

           if (DEBUG)
             if (!bRet) System.out.println("drawImage in JSystemStatus(...) fails.");

           if(DEBUG)
              System.out.println("Exit JSystemStatus's paint()....");
        }
  } //private class  JSystemStatus extends Panel {

  /**
   * Reads the fan divisor from the two-bit field chosen by BitMask. Chips 3 and 16 use the field
   * plus 1, others 2 to the power of the field: Data 0xA0 with mask 0xC0 gives field 2, so divisor
   * 3 or 4. Chip 6, and any other mask, gives 1.
   */
  private int DIVISORConver(int Data, byte ChipCode, int BitMask)
  {
      int div = 1;
      
      if( ChipCode == 6 )
         return div;
      //divided factor compute. 
      switch ( BitMask )
      {
         case 0xC0: 
            if( ChipCode == 3 || (ChipCode==16) )
               div = ((Data & 0xC0) >> 6) +1;  
            else
               div = (int)Math.pow(2, ((Data & 0xC0) >> 6));      
            break;
            
         case 0x30: 
            if( ChipCode == 3 || (ChipCode==16) )
               div = ((Data & 0x30) >> 4) +1;  
            else
               div = (int)Math.pow(2, ((Data & 0x30) >> 4));   
            break;
            
         case 0xC : 
            if( ChipCode == 3 || (ChipCode==16) )
               div = ((Data & 0xC) >> 2) +1;  
            else
               div = (int)Math.pow(2, ((Data & 0xC) >> 2));   
            break;
      
         case 3  : 
            if( ChipCode == 3 || (ChipCode==16) )
               div = (Data & 3)+1;        
            else
               div = (int)Math.pow(2, Data & 3);
            break;
      }
      
      return div;
  } //private int DIVISORConver(int Data, byte ChipCode, int BitMask)

   private String FANConver(int Data, byte ChipCode, int divisor)
   {
      String p ="";
      
      // A zero count would divide by zero below, so it becomes 1, except for chip 6, whose formula
      // multiplies.
      if ( ChipCode != 6 && Data == 0 )
         Data = 1;
         
      if( ChipCode == 3 )
      {
      	if( Data == 0xffff )
            p = "N/A";
      	else
      	{
      	    // Chip 3 counts convert as 5400000 / count: 2700 gives 2000.
      	    Data = 5400000/Data;       	    
            p = Integer.toString( Data );
        }
      }
      else if( ChipCode == 6 )
      {
         if( Data == 0 || Data == 0xff )
            p = "N/A";
      	else
      	{
      	    // Chip 6 multiplies instead: 50 gives 50 * 30 / 0.262, about 5725.
      	    Data = (int)(Data*30/0.262);
            p = Integer.toString( Data );
        }
      }
  	else if ( ChipCode == 8 || ChipCode == 9 || ChipCode == 14 || (ChipCode==16) )
  	{
  	   // Counts of 0xFFFC and above mean no reading.
  	   if( Data >= 0xfffC )
            p = "N/A";
         else
         {
            Data = 5400000/Data;
            p = Integer.toString( Data );
         }
      }
      else if( ChipCode == 25 )
      {
      	if( Data == 0xffff )
            p = "N/A";
      	else
      	{
         	Data = 675000/Data;
            p = Integer.toString( Data );
         }
      }

      else if( ChipCode==17 )
      {
         if( Data >= 0xFFF )
            p = "N/A";
      	else
      	{
            Data = 1350000/Data ;
            p = Integer.toString( Data );
        }
      }
	else if( ChipCode == 28 || ChipCode == 33 || ChipCode == 30 ||ChipCode == 0x20 )
      {
		// Counts at or above 0xFF1F mean no reading. Otherwise 0x0A05 gives 5 + 10 * 32 = 325, and
		// 1350000 / 325 = 4153.
		if( Data >= 0xFF1F )
            p = "N/A";
      	else
      	{
            // high byte counts in units of 32
            Data = 1350000/((Data & 0x1F) + (Data>>8)*32);
            p = Integer.toString( Data );
        }
     }
      else if( ChipCode==0x17 )
      {
         if( Data == 0xff )
            p = "N/A";
      	else
      	{
            Data = 84375/Data; 
            p = Integer.toString( Data );
        }
      }
      else if( ChipCode == 39 )
      {
         // Chip code 39 values are already speed times 1000 and are only scaled back: 2700000
         // gives 2700, and a result below 1 shows N/A.
         Data = (int)(Data/READING_FACTOR);
         if( Data == 0 )
            p = "N/A";
         else
            p = Integer.toString( Data );
      }
      else
  	   {
            if( Data == 0xff )
               p = "N/A";
         	else
      	   {
              // Default formula using the divisor: divisor 2 and count 150 give 675000 / 150 =
              // 4500.
              Data = 1350000/divisor/Data;
              p = Integer.toString( Data );
           }   
      }
      return p;

   }

   /**
    * Chip code 39 on the I/O port carries thousandths, so 45500 becomes 45 before the byte
    * conversion; the cast keeps only the low 8 bits.
    */
   private String TEMPConver(int aData)
   {
       byte data;
       if ( BusType == BUS_TYPE_IOPORT && ChipCode == 39 )
           data = (byte)(aData / READING_FACTOR);
       else
           data = (byte)aData;
       
       return TEMPConver(data);
   }
   
   private String TEMPConver(byte Data)
   {
      int i ;
      String p = "";
      
      // 0x7F, 0 and negative values show N/A, and 1, 2 and 3 are level words rather than degrees.
      if( Data == 0x7f || (Data&0x80) > 0 || Data==0 )
         p = "N/A";

      else if(  Data == 0x01  )
         p = "Low" ;
      else if( Data == 0x02 )
         p = "Medium";
      else if( Data == 0x03)
         p = "High";
      else {
        if ( (Data&0x80) == 0 )
          i = (int)Data ;
        else
          i = -1*(0x80 - (0x7f&Data));

        if (i == -1)
            i = 0;
       
         // Celsius, two spaces, then Fahrenheit in integer arithmetic: 40 gives 40C  104F.
         // JTempMeter splits the text on that spacing.
         p = i+"C  "+Integer.toString( i*9/5 + 32 )+"F";
      }
         
      
      return p;
   }
   

   
   /**
    * Formats a raw voltage byte by chip and voltage function. Most formulas scale the byte to
    * hundredths, round, and divide by 100: chip 0, P12V and byte 192 give 192 * 6.25 = 1200 and
    * the text 12.0. Combinations not listed return an empty string, and chip code 39 prints its
    * thousandths as units.
    */
   private String VOLTAGEConver( int oData, int VolFunc, byte Chip_Type )
   {
      String p = "";
     
      // Only the low byte of oData counts, as 0 to 255.
      int Data= (byte)oData&0xff;
      int tempData;
 	  double Fact;
 	        
      switch( Chip_Type )
      {
         case 0:
            switch ( VolFunc )
            {
               case 0:  //P12V
                  tempData = (int)Math.round( Data*6.25 );
                  p = (double)(tempData)/100+"";
                  break;
               case 1:  //P5V
                  tempData = (int)Math.round( Data*2.6 );
                  p = (double)(tempData)/100+"";
                  break;
               case 2:  //P33V
                  tempData = (int)Math.round( Data*1.72 );
                  p = (double)(tempData)/100+"";
                  break;
               case 3:  //P25V
                  tempData = (int)Math.round( Data*1.3 );
                  p = (double)(tempData)/100+"";
                  break;
               case 4:  //VCCP
                  tempData = (int)Math.round( Data*1.41 );
                  p = (double)(tempData)/100+"";
                  break;
            }
            break;

         case 1:
         case 2:
            switch ( VolFunc )
            {
               case 0:  //P12V
                  tempData = (int)Math.round( Data*6.08 );
                  p = (double)(tempData)/100+"";
                  break;
               case 1:  //P5V
                  tempData = (int)Math.round( Data*2.688 );
                  p = (double)(tempData)/100+"";
                  break;
               case 2:  //P33V
               case 4:  //VCCP
               case 7:  //VBAT
                  // Small values are forced to 0, with the same thresholds initSensorPanel uses to
                  // zero the pointer.
                  if ( Data <= 16 ) //0x10
                     Data = 0;
                  tempData = (int)Math.round( Data*1.6 );
                  p = (double)(tempData)/100+"";
                  break;
               case 5:  //N5V
                  Fact = 0.6818181818181818;
                  tempData = (int)Math.round( (Data*1.6 - 360.0*Fact)/(1.0-Fact) );
                  p = (double)(tempData)/100+"";
                  break;
               case 6:  //N12V
                  Fact = 0.8108108108108109;
                  // Negative rails undo a divider: byte 50 gives (80 - 291.89) / 0.18919 = -1120,
                  // shown as -11.2.
                  tempData = (int)Math.round( (Data*1.6 - 360.0*Fact)/(1.0-Fact) );
                  p = (double)(tempData)/100+"";
                  break;
               case 8:  //P5VSB
                  tempData = (int)Math.round( Data*2.424 );
                  p = (double)(tempData)/100+"";
                  break;
               case 9:  //N12VSPC
                  Fact = 0.8055555555555556;
                  tempData = (int)Math.round( (Data*1.6 - 360.0*Fact)/(1.0-Fact) );
                  p = (double)(tempData)/100+"";
                  break;
            }
            break;

         case 7:
            switch ( VolFunc )
            {
               case 0:  //P12V
                  tempData = (int)Math.round( Data*6.08 );
                  p = (double)(tempData)/100+"";
                  break;
               case 1:  //P5V
                  tempData = (int)Math.round( Data*2.688 );
                  p = (double)(tempData)/100+"";
                  break;
               case 2:  //P33V
                  tempData = (int)Math.round( Data*1.6 );
                  p = (double)(tempData)/100+"";
                  break;
               case 4:  //VCCP
                  tempData = (int)Math.round( Data*0.8 );
                  p = (double)(tempData)/100+"";
                  break;
               case 5:  //N5V
                  Fact = 0.6818181818181818;
                  tempData = (int)Math.round( (Data*1.6 - 360.0*Fact)/(1.0-Fact) );
                  p = (double)(tempData)/100+"";
                  break;
               case 6:  //N12V
                  Fact = 0.8108108108108109;
                  // Adds 7 to the raw byte before the same negative-rail formula used for chips 1
                  // and 2.
                  tempData = (int)Math.round( ((Data+7)*1.6 - 360.0*Fact)/(1.0-Fact) );
                  p = (double)(tempData)/100+"";
                  break;
            }
            break;

         case 9:
         case 14:
            switch ( VolFunc )
            {
               case 0:  //P12V
                  tempData = (int)Math.round( Data*6.25 );
                  p = (double)(tempData)/100+"";
                  break;
               case 1:  //P5V
                  tempData = (int)Math.round( Data*2.6 );
                  p = (double)(tempData)/100+"";
                  break;
               case 2:  //P33V
                  tempData = (int)Math.round( Data*1.72 );
                  p = (double)(tempData)/100+"";
                  break;
               case 3:  //P25V
                  tempData = (int)Math.round( Data*1.3 );
                  p = (double)(tempData)/100+"";
                  break;
               case 4:  //VCCP
                  if ( Data <= 16 ) //0x10
                     Data = 0;
                  tempData = (int)Math.round( Data*0.625 );
                  p = (double)(tempData)/100+"";
                  break;
               case 6:  //N12V
                  tempData = (int)Math.round( Data*2.4269 - 1329.95 );
                  p = (double)(tempData)/100+"";
                  break;
            }
            break;

         case 10:
            switch ( VolFunc )
            {
               case 0:  //P12V
                  tempData = (int)Math.round( Data*6.08 );
                  p = (double)(tempData)/100+"";
                  break;
               case 1:  //P5V
                  tempData = (int)Math.round( Data*2.688 );
                  p = (double)(tempData)/100+"";
                  break;
               case 2:  //P33V
                  tempData = (int)Math.round( Data*1.6 );
                  p = (double)(tempData)/100+"";
                  break;
               case 4:  //VCCP
                  tempData = (int)Math.round( Data*0.488 +69 );
                  p = (double)(tempData)/100+"";
                  break;
               case 5:  //N5V
                  Fact = 0.6818181818181818;
                  tempData = (int)Math.round( (Data*1.6 - 360.0*Fact)/(1.0-Fact) );
                  p = (double)(tempData)/100+"";
                  break;
               case 6:  //N12V
                  Fact = 0.8108108108108109;
                  tempData = (int)Math.round( (Data*1.6 - 360.0*Fact)/(1.0-Fact) );
                  p = (double)(tempData)/100+"";
                  break;
            }
            break;

         case 12:
         case 15:
            switch ( VolFunc )
            {
               case 0:  //P12V
                  tempData = (int)Math.round( Data*5.28 );
                  p = (double)(tempData)/100+"";
                  break;
               case 1:  //P5V
                  tempData = (int)Math.round( Data*2.56 );
                  p = (double)(tempData)/100+"";
                  break;
               case 2:  //P33V
                  tempData = (int)Math.round( Data*1.6 );
                  p = (double)(tempData)/100+"";
                  break;
               case 4:  //VCCP
                  tempData = (int)Math.round( Data*0.8 );
                  p = (double)(tempData)/100+"";
                  break;
               case 6:  //N12V
                  Fact = 0.04132231404958678;
                  // Another negative-rail form: byte 200 gives (160 - 204.8) / 0.0413 + 204.8,
                  // about -879, shown as -8.79.
                  tempData = (int)Math.round( ((Data*0.8-204.8)/Fact+204.8) );
                  p = (double)(tempData)/100+"";
                  break;
            }
            break;

         case 13:
            switch ( VolFunc )
            {
               case 0:  //P12V
                  // Chip 13 uses ratios over 256 steps: byte 128 for P12V gives 800, shown as 8.0.
                  tempData = (int)Math.round( (double)Data*1600/256 );
                  p = (double)(tempData)/100+"";
                  break;
               case 1:  //P5V
                  tempData = (int)Math.round( (double)Data*666/256 );
                  p = (double)(tempData)/100+"";
                  break;
               case 2:  //P33V
                  tempData = (int)Math.round( (double)Data*444/256 );
                  p = (double)(tempData)/100+"";
                  break;
               case 3:  //P25V
                  tempData = (int)Math.round( (double)Data*250/256 );
                  p = (double)(tempData)/100+"";
                  break;
               case 4:  //VCCP
                  tempData = (int)Math.round( (double)Data*300/256 );
                  p = (double)(tempData)/100+"";
                  break;
               case 6:  //N12V
                  tempData = (int)Math.round( (double)Data*1850/256 - 1600 );
                  p = (double)(tempData)/100+"";
                  break;
               case 7:  //VBAT
                  tempData = (int)Math.round( (double)(Data-128)*200/128 + 200 );
                  p = (double)(tempData)/100+"";
                  break;
            }
            break;

         case 16:
            switch ( VolFunc )
            {
               case 0:  //P12V
                  tempData = (int)Math.round( Data*6.25 );
                  p = (double)(tempData)/100+"";
                  break;
               case 1:  //P5V
                  tempData = (int)Math.round( Data*2.6 );
                  p = (double)(tempData)/100+"";
                  break;
               case 2:  //P33V
                  tempData = (int)Math.round( Data*1.72 );
                  p = (double)(tempData)/100+"";
                  break;
               case 3:  //P25V
                  tempData = (int)Math.round( Data*1.3 );
                  p = (double)(tempData)/100+"";
                  break;
               case 4:  //VCCP
                  tempData = (int)Math.round( Data*1.17 );
                  p = (double)(tempData)/100+"";
                  break;
            }
            break;

         case 17:
            switch ( VolFunc )
            {
               case 0:  //P12V
                  Fact = 0.08333333333333333;
                  // Dividing by 1/12 multiplies by 12: byte 100 gives 100 * 0.8 * 12 = 960, shown
                  // as 9.6.
                  tempData = (int)Math.round( Data*0.8/Fact );
                  p = (double)(tempData)/100+"";
                  break;
               case 1:  //P5V
                  tempData = (int)Math.round( Data*2.4 );
                  p = (double)(tempData)/100+"";
                  break;
               case 2:  //P33V
                  if ( Data <= 24 ) //0x18
                     Data = 0;
                  tempData = (int)Math.round( Data*1.6 );
                  p = (double)(tempData)/100+"";
                  break;
               case 4:  //VCCP
                  if ( Data <= 48 ) //0x30
                     Data = 0;
                  tempData = (int)Math.round( Data*0.8 );
                  p = (double)(tempData)/100+"";
                  break;
               case 6:  //N12V
                  Fact = 0.8923076923076924;
                  tempData = (int)Math.round( ((Data*1.6-204.8*Fact)/(1-Fact)) );
                  p = (double)(tempData)/100+"";
                  break;
            }
            break;

         case 19:
         case 36:
            switch ( VolFunc )
            {
               case 0:  //P12V
                  tempData = (int)Math.round( Data*12.8 );
                  p = (double)(tempData)/100+"";
                  break;
               case 1:  //P5V
                  tempData = (int)Math.round( Data*3.2 );
                  p = (double)(tempData)/100+"";
                  break;
               case 2:  //P33V
                  tempData = (int)Math.round( Data*1.6 );
                  p = (double)(tempData)/100+"";
                  break;
               case 4:  //VCCP
                  if ( Data <= 48 ) //0x30
                     Data = 0;
                  tempData = (int)Math.round( Data*0.8 );
                  p = (double)(tempData)/100+"";
                  break;
               case 6:  //N12V
                  Fact = 0.04132231404958678;
                  tempData = (int)Math.round( ((Data*0.8-204.8)/Fact+204.8) );
                  p = (double)(tempData)/100+"";
                  break;
            }
            break;

         case 21:
            switch ( VolFunc )
            {
               case 2:  //P33V
                  tempData = (int)Math.round( Data*2.4 );
                  p = (double)(tempData)/100+"";
                  break;
               case 3:  //P25V
                  tempData = (int)Math.round( Data*1.6 );
                  p = (double)(tempData)/100+"";
                  break;
               case 4:  //VCCP
                  if ( Data <= 48 ) //0x30
                     Data = 0;
                  tempData = (int)Math.round( Data*0.8 );
                  p = (double)(tempData)/100+"";
                  break;
            }
            break;

         case 22:
         case 28:
         case 33:
            switch ( VolFunc )
            {
               case 0:  //P12V
                  tempData = (int)Math.round( Data*5.296 );
                  p = (double)(tempData)/100+"";
                  break;
               case 1:  //P5V
                  tempData = (int)Math.round( Data*3.2 );
                  p = (double)(tempData)/100+"";
                  break;
               case 2:  //P33V
                  tempData = (int)Math.round( Data*1.6 );
                  p = (double)(tempData)/100+"";
                  break;
               case 4:  //VCCP
                  if ( Data <= 24 ) //0x18
                     Data = 0;
                  tempData = (int)Math.round( Data*0.8 );
                  p = (double)(tempData)/100+"";
                  break;
               case 6:  //N12V
                  Fact = 0.04132231404958678;
                  tempData = (int)Math.round( ((Data*0.8-204.8)/Fact+204.8) );
                  p = (double)(tempData)/100+"";
                  break;
               case 10:  //VCCP_1D24
                  if ( Data <= 24 ) //0x18
                     Data = 0;
                  // VCCP scaled by a further 1.24: byte 100 gives 99.2, rounded to 99 hundredths,
                  // shown as 0.99.
                  tempData = (int)Math.round( Data*0.8*1.24 );
                  p = (double)(tempData)/100+"";
                  break;
            }
            break;

         case 23:
         case 29:
            switch ( VolFunc )
            {
               case 0:  //P12V
                  tempData = (int)Math.round( Data*5.296 );
                  p = (double)(tempData)/100+"";
                  break;
               case 1:  //P5V
                  tempData = (int)Math.round( Data*3.2 );
                  p = (double)(tempData)/100+"";
                  break;
               case 2:  //P33V
                  tempData = (int)Math.round( Data*2.4 );
                  p = (double)(tempData)/100+"";
                  break;
               case 3:  //P25V
                  tempData = (int)Math.round( Data*9.6 );
                  p = (double)(tempData)/100+"";
                  break;
               case 4:  //VCCP
                  if ( Data <= 48 ) //0x30
                     Data = 0;
                  tempData = (int)Math.round( Data*0.8 );
                  p = (double)(tempData)/100+"";
                  break;
               case 6:  //N12V
                  Fact = 0.04132231404958678;
                  tempData = (int)Math.round( ((Data*0.8-204.8)/Fact+204.8) );
                  p = (double)(tempData)/100+"";
                  break;
               case 7:  //VBAT
                  tempData = (int)Math.round( Data*3.656 );
                  p = (double)(tempData)/100+"";
                  break;
               case 8:  //P5VSB
                  tempData = (int)Math.round( Data*4.016 );
                  p = (double)(tempData)/100+"";
                  break;
            }
            break;

         case 24:
            switch ( VolFunc )
            {
               case 0:  //P12V
                  tempData = (int)Math.round( Data*5.296 );
                  p = (double)(tempData)/100+"";
                  break;
               case 1:  //P5V
                  tempData = (int)Math.round( Data*3.424 );
                  p = (double)(tempData)/100+"";
                  break;
               case 2:  //P33V
                  tempData = (int)Math.round( Data*1.6 );
                  p = (double)(tempData)/100+"";
                  break;
               case 4:  //VCCP
                  if ( Data <= 48 ) //0x30
                     Data = 0;
                  tempData = (int)Math.round( Data*0.8 );
                  p = (double)(tempData)/100+"";
                  break;
               case 6:  //N12V
                  Fact = 0.04132231404958678;
                  tempData = (int)Math.round( ((Data*0.8-204.8)/Fact+204.8) );
                  p = (double)(tempData)/100+"";
                  break;
               case 7:  //VBAT
                  tempData = (int)Math.round( Data*3.4 );
                  p = (double)(tempData)/100+"";
                  break;
               case 8:  //P5VSB
                  tempData = (int)Math.round( Data*3.328 );
                  p = (double)(tempData)/100+"";
                  break;
            }
            break;

         case 25:
            switch ( VolFunc )
            {
               case 0:  //P12V
                  tempData = (int)Math.round( Data*6.416 );
                  p = (double)(tempData)/100+"";
                  break;
               case 1:  //P5V
                  tempData = (int)Math.round( Data*2.688 );
                  p = (double)(tempData)/100+"";
                  break;
               case 2:  //P33V
               case 4:  //VCCP
                  if ( Data <= 24 ) //0x18
                     Data = 0;
                  tempData = (int)Math.round( Data*1.6 );
                  p = (double)(tempData)/100+"";
                  break;
            }
            break;

         case 30:
         case 32:
            switch ( VolFunc )
            {
               case 0:  //P12V
                  tempData = (int)Math.round( Data*10.592 );
                  p = (double)(tempData)/100+"";
                  break;
               case 1:  //P5V
                  tempData = (int)Math.round( Data*6.4 );
                  p = (double)(tempData)/100+"";
                  break;
               case 2:  //P33V
                  if ( Data <= 4 )
                     Data = 0;
                  tempData = (int)Math.round( Data*4.8 );
                  p = (double)(tempData)/100+"";
                  break;
               case 4:  //VCCP
                  if ( Data <= 12 )
                     Data = 0;
                  tempData = (int)Math.round( Data*1.6 );
                  p = (double)(tempData)/100+"";
                  break;
               case 6:  //N12V
                  Fact = 0.04132231404958678;
                  tempData = (int)Math.round( ((Data*1.6-204.8)/Fact+204.8) );
                  p = (double)(tempData)/100+"";
                  break;
            }
            break;

         case 39:
            // Already in thousandths: 3306 gives 3.306.
            p = Double.toString( oData/READING_FACTOR );
            break;
      }
      
      return p;
   }

   /**
    * Formats a current byte; only chip 18 is handled, and every other chip gives an empty string.
    * Each Cur_Func entry is a step size, so D4 with byte 50 gives 50 / 0.04 = 1250 hundredths,
    * shown as 12.5.
    */
   private String CURRENTConver( byte oData, int CurFunc, byte Chip_Type )
   {
      String p = "";
      int Data= oData&0xff;
	   int tempData;
      
      switch( Chip_Type )
      {           
      	 case 18: 
   			switch ( CurFunc )
         	{
				case 0:  //D1
                   tempData = (int)Math.round((double)Data/0.01 );
						    p = (double)(tempData)/100+"";
						    break;
                case 1:  //D2
                   tempData = (int)Math.round((double)Data/0.02 );
                   p = (double)(tempData)/100+"";
                     break;
                case 2:  //D4
                   tempData = (int)Math.round((double)Data/0.04 );
                   p = (double)(tempData)/100+"";
                        break;
                case 3:  //D8
                        tempData = (int)Math.round((double)Data/0.08 );
                        p = (double)(tempData)/100+"";
                        break;
                case 4:  //D16
                        tempData = (int)Math.round((double)Data/0.16 );
                        p = (double)(tempData)/100+"";
                        break;
                case 5:  //D32
                        tempData = (int)Math.round((double)Data/0.32 );
                        p = (double)(tempData)/100+"";
                        break;
            }      	
      	  break;
      
   }
      
      return p;
   }
   
   /**
    * Turns a switch reading into N/A, Bad or Good. Chip 0x1B and IPMI chip code 39 treat any
    * nonzero byte as Bad and 0xFF as N/A. The rest test Mask, where a nonzero Activate means a set
    * bit is Bad: with Mask 0x10 and Data 0x30, Activate 1 gives Bad and Activate 0 gives Good.
    */
   private String SWITCHConver( int Data, byte BitMask, byte Activate, byte chipCode )
   {
      String p;
      // Chip code 39 readings are scaled back from thousandths and cut to a byte first.
      if ( chipCode == 39 )
        Data = (int) (Data / READING_FACTOR) & 0xFF;
      if ( chipCode==0x1B || ((chipCode == 39)&&mSupportIPMI)  ){
               if( Data == 0xff ) {
         p = "N/A";}
         else if ( Data > 0  ) {
         p = "Bad";}
         else  {
         p = "Good";}

      } // if( chipCode==0x1B
      else
      {
              if( Activate != 0 )
              {
                 if( (Data&BitMask) == 0 )
                    p = "Good";
                 else
                    p = "Bad";
              }
              else
              {
                 if( (Data&BitMask) == 0 )
                    p = "Bad";
                 else
                    p = "Good";
              }
      } //else       
      return p;
   } //private String SWITCHConver( int Data, byte BitMask, byte Activate, byte chipCode )

   /**
    * Polling loop. While bRunning is set it rebuilds the connection if needed, takes the cycle
    * flag, reads high limit, reading and low limit, writes them and their text into the active
    * panel, repaints it, and sleeps Interval milliseconds.
    */
   public void run()
   {
   	if ( DEBUG )
      System.out.println( "===========" );
   	if ( DEBUG )
      System.out.println( "Enter run()" );
   	if ( DEBUG ) 
      System.out.println("===========");
   	
        // The status panel is repainted only when the value differs from the last one seen here,
        // so the page image script does not run every cycle.
        int lastSystemStatus = -1;
        while (bRunning)
        {
            if ( DEBUG )
               System.out.println("===========bRuning===========");
                boolean bEncryTable;
                // Reconnect loop, one attempt per Interval, repeating init's connect sequence: a
                // table fetch, then the function 0 request, before any sensor request.
                while (oneSocket == null)
                {
                        try
                        {
                            Thread.sleep(Interval);

                            if (DEBUG)
                                System.out.println("oneSocket==null. Call getSocket() again!");
                           getSocket(1);     
            
                        }
                        catch (InterruptedException e)
                        {}
   
                        if (oneSocket == null)
                            continue;
      
                   bEncryTable = false;
                   while( !bEncryTable )
                   {
                       bEncryTable = GetEncryTable();                         
                       try
                       {
                           Thread.sleep(100);
                       }
                       catch (InterruptedException e)
                       {
                        //ignore
                       }
                   }
              
                   getValue(0, BusType, BIndexReg, BDataReg); //Get Chip
                }
            try
            {
               // bMutex is set and tested only here and at the end of the cycle, both under the
               // applet's monitor; wait(50) releases the monitor while it waits.
               synchronized(this)
               {
                   //mutex
                   while( bMutex == false )
                    wait(50);
                   bMutex = false;
               }
            }
            catch ( InterruptedException ie) { }
   
            // Same requests as init, but with the low limit read after the reading; the panel
            // fields are then written directly from this thread.
            getHighLimit();
            getSensorReading();
            getLowLimit();
            
            switch  ( ItemCat )
            {
               case -1 :
                  systemStatus.m_SystemStatus = nValue;
                  if (lastSystemStatus != systemStatus.m_SystemStatus) {
                    lastSystemStatus = systemStatus.m_SystemStatus;
                    systemStatus.repaint();
                  }
                 break;
                  
               case 0 :
        	 		  fanMeter.m_HighLimit = HLimit;
                  // SMBus chip code 39 fans are formatted with chip 6's raw-byte rules.
                  if ( ChipCode == 39 && BusType==BUS_TYPE_SMBUS )
                      fanMeter.m_HighString = FANConver(HLimit, (byte)6, nDivisor);
                  else
                      fanMeter.m_HighString = FANConver(HLimit, ChipCode, nDivisor);
        	 		   fanMeter.m_FanReading = nValue;
                  if ( ChipCode == 39  && BusType==BUS_TYPE_SMBUS )
                      fanMeter.m_ShowString = FANConver(nValue, (byte)6, nDivisor);
                  else
                      fanMeter.m_ShowString = FANConver(nValue, ChipCode, nDivisor);
                  fanMeter.repaint();
                  break;
               case 1 :
                  tempMeter.m_HighLimit = HLimit;
                  tempMeter.m_HighString = TEMPConver(HLimit);              
                  tempMeter.m_TempReading = nValue;
                  tempMeter.m_ShowString = TEMPConver(nValue);              
                  tempMeter.repaint();
                  break;
               case 2 :
                  voltMeter.m_HighLimit = HLimit;
                  voltMeter.m_HighString = VOLTAGEConver(HLimit, volFunc, ChipCode);
                  voltMeter.m_VoltReading = nValue;
                  voltMeter.m_ShowString = VOLTAGEConver(nValue, volFunc, ChipCode);
                  voltMeter.m_LowLimit = LLimit;
                  voltMeter.m_LowString = VOLTAGEConver(LLimit, volFunc, ChipCode);
              
                  voltMeter.repaint();
                  break;
               case 3 :  //SWITCH:
               
                  if ( DEBUG )
                  {
                     System.out.println("ItemCat=" + ItemCat + ", BusType=" + BusType + ", Chipcode=" + ChipCode + ", nValue=" + nValue + ", Mask=" + Mask + ", Activate=" + Activate);

                     // Old values before updating
                     System.out.println("statusMeter.m_StatusReading=" + statusMeter.m_StatusReading);
                     System.out.println("statusMeter.m_ShowString=" + statusMeter.m_ShowString);
                  }

                  statusMeter.m_StatusReading = nValue;
                  // Likewise chip 6 for SMBus chip code 39 switches, which sends them through the
                  // Mask and Activate test.
                  if ( ChipCode == 39 && BusType==BUS_TYPE_SMBUS )
                      statusMeter.m_ShowString = SWITCHConver( nValue, (byte)Mask, (byte)Activate, (byte)6);
                  else
                      statusMeter.m_ShowString = SWITCHConver( nValue, (byte)Mask, (byte)Activate, statusMeter.m_ChipCode);
                  statusMeter.repaint();
                  break;
               case 7 :
                  // The gauge stores bytes, so reading and limit are narrowed here.
                  curMeter.m_HighLimit = (byte)HLimit;
                  if ( ChipCode == 39 && BusType==BUS_TYPE_SMBUS )
                      curMeter.m_HighString = CURRENTConver( (byte) HLimit, curFunc, (byte)6);
                  else
                      curMeter.m_HighString = CURRENTConver( (byte) HLimit, curFunc, ChipCode);
                  curMeter.m_CurReading = (byte)nValue;
                  if ( ChipCode == 39 && BusType==BUS_TYPE_SMBUS )
                      curMeter.m_ShowString = CURRENTConver( (byte) nValue, curFunc, (byte)6);
                  else
                      curMeter.m_ShowString = CURRENTConver( (byte) nValue, curFunc, ChipCode);
                  curMeter.repaint();
                  break;
            }
            
            if ( DEBUG )
               System.out.println( "Running timer task" );
                
            try {
               synchronized(this)
               {
                bMutex = true;
                
                // Sleeps while still holding the applet's monitor, after setting bMutex back to
                // true.
                Thread.sleep( Interval );
               }
            } catch ( InterruptedException e ) {} 
        }
   
	   if ( DEBUG )
         System.out.println( "==========" );
   	if ( DEBUG )
         System.out.println( "Exit run()" );
   	if ( DEBUG )
         System.out.println( "==========" );
   }
   /** Show a javascript message */
   public void ShowJavascriptMsg(String msg)
   {
      // Calls the page's alert through JSObject, with msg as its only argument.
      JSObject win = JSObject.getWindow(this);
      Object [] args = new Object[1];
      args[0] = msg;
      win.call("alert", args);   
   } // public void ShowJavascriptMsg(String msg)
   
   /**
    * Runs two JavaScript statements on the host page that set the src and title of the image named
    * ImgName, such as self.document.images['status'].src='/AlreNex/systemstatus_ok.gif';. The
    * values are pasted between single quotes without escaping, so they must not contain one.
    * Errors are swallowed, and the result is always true.
    */
   public boolean ChangeSystemStautsImage(String ImgName, String ImgSrcName, String Title)
   {
        if ( DEBUG )
            System.out.println("Call ChangeSystemStautsImage(" + ImgName + "," + ImgSrcName + ")");
      
        try
        {
            JSObject win = JSObject.getWindow(this);
            
            //Change the image URL
            String szTemp = "self.document.images['" + ImgName + "'].src='" + ImgSrcName + "';";
            win.eval(szTemp);
            //Change the image title
            szTemp = "self.document.images['" + ImgName + "'].title='" + Title + "';";
            win.eval(szTemp);
        }
        catch (Exception e)
        {
            if (DEBUG)
            {
                System.out.println("There is exception in ChangeSystemStautsImage()....");
                e.printStackTrace();
            }
        }
      
        return true;
   }//public boolean ChangeSystemStautsImage(String ImgName, String ImgSrcName, String Title)

}
