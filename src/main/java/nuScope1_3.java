/*
 * A Processing sketch that turns a serial-connected board into an eight-trace oscilloscope with
 * two analog traces and six digital lines. setup draws blank panels and a clickable list of serial
 * ports, and mouseClicked opens the chosen port and switches the sketch into connected mode. From
 * then on serialEvent decodes each zero-terminated packet into one of eight rotating sample
 * buffers in Trace. draw redraws the buffer chosen by TraceDraw every frame and sends the current
 * settings back through SendPacketToPic. drawGUI, keyPressed and serialEvent all change the same
 * global settings, which the next frame draws and transmits.
 */
import processing.core.PApplet;
import processing.serial.Serial;

public class nuScope1_3 extends PApplet {

/*
  nuScope - simple USB-serial scope application.
*/

Serial usbPort;

String VERSION = "nuScope v1-3 2011-01-19";
/**
 * setup clamps this to 4000..252000, so USBRATE/4000 stays within 1..63 and fits the 6-bit field
 * sent to the board.
 */
int    USBRATE = 20000; // serial rate, sent to the PIC as USBRATE/4000
int    FRAMERATE = 30;  // screen updates per second

// Define the trace panels and graticule for PAGE 1
int NCHANNELS = 8;     // maximum of 8, does NOT have to be all active

/**
 * Equals the 512 samples per buffer selected by TRACEMASK, so each sample gets one pixel column.
 */
int GRAPHwide  = 512;
int GRAPHleft  = 125;  // left starting point of trace panel on screen
/**
 * Indexed by channel; the two analog panels are 256 pixels high, so a 10-bit sample divided by 4
 * fills the panel height.
 */
int[] GRAPHtop = { 20,300,560,592,624,656,688,720 };
int[] GRAPHhigh= { 256, 256, 32,32,32,32,32,32 };

int CHANNELLISTleft = 30;
int[] CHANNELLISTtop = { 20,300,560,592,624,656,688,720 };

// Define other control panels
int TIMEBASEleft = 690;
int TIMEBASEtop = 170;
int SWEEPMODEleft = 690;
int SWEEPMODEtop = 30;
int TRIGGERMODEleft = 690;
int TRIGGERMODEtop = 100;
int COUNTERleft = 690;
int COUNTERtop = 570;
int PWMleft = 690;
int PWMtop = 690;
int DCDCleft = 690;
int DCDCtop = 625;
int FILENAMEleft = 400;
int FILENAMEtop = 0;
int HOTDOTleft = 680;
int HOTDOTtop = 40;
    
// Set up text labels for the options controlled from nuScope end:
String[] SensitivityLabels = { "1v/div", "500mV/div", "200mV/div", "100mV/div",
  "50mV/div", "20mV/div", "10mV/div" };
/**
 * Indexed by Sensitivity[ch], in the same order as SensitivityLabels; used only when exporting
 * data as text.
 */
float[] VoltsPerDivision = {1, 0.5f, 0.2f, 0.1f, 0.05f, 0.02f, 0.01f};
String[] GraphLabels = {"Analog A", "Analog B", "Digital 1", "Digital 2",
  "Digital 3", "Digital 4", "output 5", "output 6"};
String[] TriggerModeLabels = {"Free run [R]", "Trigger/rising [U]", "Trigger/falling [D]"};
String[] SweepModeLabels = {"Continuous [C]", "Single sweep [S]", "Freeze [F]"};
String[] Pwm5labels = {  "Low", "10Hz sqr", "1KHz sqr", "100KHz"   };
String[] Pwm6labels = {  "Low [0]", "High [1]", "390Hz ramp", "390Hz sine"    };
String[] TimeBaseLabels = {"1sec/div", "500mS/div", "200mS/div", "100mS/div",
  "50mS/div", "20mS/div", "10mS/div", "5mS/div", "2mS/div", "1mS/div", "500uS/div", "200uS/div",
  "100uS/div", "50uS/div", "25uS/div", "10uS/div", "5uS/div", "2.5uS/div", "1uS/div" };

/**
 * Has one entry per TimeBaseLabels entry (19), indexed by TimeBase 0..18; used only when exporting
 * data as text.
 */
float[] SecondsPerDivision = 
 { 1.0f, 0.5f, 0.2f, 0.1f, 0.05f, 0.02f, 0.01f, 0.005f, 0.002f, 0.001f, 0.0005f, 0.0002f,
  0.0001f, 0.00005f, 0.000025f, 0.00001f, 0.000005f, 0.0000025f, 0.000001f};

boolean[] ShowChannel      = {true,true,true,true,true,true,true,true};
/**
 * Rows belong to analog channels 0 and 1; drawGUI overwrites each row with that channel's
 * ChannelActive value.
 */
boolean[][] ShowSensitivity = {{true,true,true,true,true,true,true},
                               {true,true,true,true,true,true,true}};
boolean[] ShowTriggerMode  = {true,true,true};
boolean[] ShowSweepMode    = {true,true,true};
boolean[] ShowTimeBase     = {true,true,true,true,true,true,true,true,
                              true,true,true,true,true,true,true,true,true,true,true};

// Global variables
boolean[] ChannelActive = { true,false,true,false,false,false,false,false };
boolean[] ShowPwm5      = { true,true,true,true };
boolean[] ShowPwm6      = { true,true,true,true };
boolean   DcdcStatus    = true;

int[] Sensitivity = new int[2];
int SweepMode      = 0; // digit = 0,1,2 for [Continuous, Single pass, Frozen]
int TriggerMode    = 0; // digit = 0,1,2 for [Free run,   Rising,      Falling]
int TriggerChannel = 0; // channel index 0..7
int TimeBase       = 0;
int Pwm5Mode       = 0;
int Pwm6Mode       = 0;
/**
 * Sent as two 5-bit fields, so only its low 10 bits reach the board.
 */
int TriggerLevel   = 600; // digit = 0 to 1023
int PixelTriggerLevel = 100;
int PicChannels, PicVersion, TIMERMASK=0x1F, TimerIndex=0, PicDcdcCurrent=0;
int PicDcdcStatus=0, CycleDcdcStatus=0, PicMilliSeconds=0, LastPicMilliSeconds=0;
int PicDigitalCounter = 0, LastPicDigitalCounter=0, LastMillis=0;
float hertz=0;
/**
 * ChangeDcdcStatus counts power-supply checkbox clicks; only its low bit is transmitted, so each
 * click flips what the board sees.
 */
int PortsShown=0, DelayRequested=0, RedrawGui=0, ShutDown=0, ChangeDcdcStatus=0;
boolean NewDcdcStatus=false;
/**
 * DataReceived is set by each trace packet and counted down by draw to flash the status dot;
 * TraceSerial is the buffer being filled and TraceDraw the buffer on screen.
 */
int DataReceived=0, TraceSerial=0, TraceDraw=0;

byte[] UsbBuffer = new byte[10000]; int UsbBufferIndex = 0;
boolean USBconnected = false;

/**
 * kBps is bytes per millisecond, which is roughly kilobytes per second.
 */
int LastnCharTotal=0, nCharTotal=0, kBps=5;

/**
 * Indexed as [buffer 0..7][stream][sample]: stream 0 is analog A, stream 1 is analog B, stream 2
 * holds packed digital bits. Only samples 0..511 are drawn.
 */
int[][][] Trace = new int[8][3][1000];
/**
 * Masking TraceIndex with 0x1FF wraps the write position to 0..511.
 */
int TRACEMASK=0x01FF, TraceIndex=0;

String filename, datestring, timestring;
int filenamefade=0;
String[] exporttext=new String[512];
  int PAGEwide=850, PAGEhigh=800;


public void settings() {
  size( PAGEwide, PAGEhigh, P2D );
}

public void setup() {
  textMode(SCREEN); background(255); textAlign(LEFT,CENTER); textSize(10);

  // Keeps USBRATE/4000 inside the range that SendPacketToPic can encode.
  if (USBRATE<4000)   USBRATE = 4000;   // constrain the requested rate
  if (USBRATE>252000) USBRATE = 252000;

  frameRate(FRAMERATE);

  // Draw the scope faceplate panel
  fill(255); stroke(255);
  for (int ch=0; ch<NCHANNELS; ch++) {
    rect(GRAPHleft,GRAPHtop[ch],GRAPHwide,GRAPHhigh[ch]);
  }

  // Display text message on screen while search & make nuScope USB connection
  fill(0); stroke(0);
  text(VERSION + " @ USB " + USBRATE + " KB/sec" ,150,25,300,25);
  text("Click on Scope's FTDI USB serial com port, below:",150,50,300,25);
  text("    No? Close & reopen this ap before trying a different port",150,75,300,25);
  // Lists up to 20 ports. Indexing past the end of Serial.list() throws, which the empty catch
  // absorbs, so PortsShown ends up equal to the number of rows drawn. Row p spans y 105+25p to
  // 125+25p, and mouseClicked tests the same band.
  for (int p=0; p<20; p++) {
    try {
      fill(220,255,255); stroke(255);
      String portName = Serial.list()[p];
      rect(150,105+25*p,200,20);
      fill(0);
      text(portName,160,100+25*p,200,25);
      PortsShown++;
     } catch  ( Exception e ) { } // past the end of the port list
  }
}


// Integrated parameter adjustments/display routine.
public void drawGUI(int mx, int my) {
  int ch;
  
  // Each widget call both redraws itself and applies a click at (mx,my). Callers pass (0,0) to
  // redraw only, because every control sits far from the origin.
  TimeBase = radioButtonSet(TimeBase,mx,my,19,ShowTimeBase,
        TimeBaseLabels,TIMEBASEleft,TIMEBASEtop,100,20 );

  // The result is only compared with DcdcStatus, never stored. The click is passed to the board
  // through ChangeDcdcStatus, and DcdcStatus itself is updated from the board's status packet.
  NewDcdcStatus = checkBox(DcdcStatus,mx,my,0,true,
               "Power supply", DCDCleft,DCDCtop,120,20 );
  if (DcdcStatus!=NewDcdcStatus) ChangeDcdcStatus++;
  for (ch=0; ch<2; ch++) {
    
   ChannelActive[ch] = checkBox(ChannelActive[ch],mx,my,0,ShowChannel[ch], 
                           GraphLabels[ch], CHANNELLISTleft,GRAPHtop[ch]+30,90,20 );
   // The sensitivity options of an inactive channel are greyed out, and radioButtonSet ignores
   // clicks on them.
   ShowSensitivity[ch][6]=ShowSensitivity[ch][5]=ShowSensitivity[ch][4]=
                        ShowSensitivity[ch][3]=ShowSensitivity[ch][2]=
                        ShowSensitivity[ch][1]=ShowSensitivity[ch][0]=ChannelActive[ch];
   Sensitivity[ch] = radioButtonSet(Sensitivity[ch],mx,my,7,ShowSensitivity[ch], 
                           SensitivityLabels, CHANNELLISTleft,GRAPHtop[ch]+60,80,20 );
   if (ChannelActive[ch]) {
     draw2Axes(GRAPHleft,GRAPHtop[ch],GRAPHwide,GRAPHhigh[ch],50,25);
   }
  }
  for (ch=2; ch<NCHANNELS; ch++) {
   ChannelActive[ch] = checkBox(ChannelActive[ch],mx,my,0,ShowChannel[ch],
                           GraphLabels[ch],CHANNELLISTleft,GRAPHtop[ch]+15,100,20 );
   if (ChannelActive[ch]) {
     draw1Axis(GRAPHleft,GRAPHtop[ch],GRAPHwide,GRAPHhigh[ch],50,120);
   }
  }

  SweepMode = radioButtonSet(SweepMode,mx,my,3,ShowSweepMode,
       SweepModeLabels,SWEEPMODEleft,SWEEPMODEtop,120,20 );
  TriggerMode = radioButtonSet(TriggerMode,mx,my,3,ShowTriggerMode,
       TriggerModeLabels,TRIGGERMODEleft,TRIGGERMODEtop,120,20 );

  // Manage mix of 5V-square-wave or variable-analog PWM output on channel O6  
  ShowPwm6[2]=ShowPwm6[3]=(TimeBase<11);
  // For TimeBase 11 (200uS/div) and faster, the ramp and sine options are hidden, and a selected
  // one falls back to Low.
  if ((TimeBase>=11)&&(Pwm6Mode>1)) Pwm6Mode=0; // reset to low on the faster time bases
  Pwm5Mode = radioButtonSet(Pwm5Mode,mx,my,4,ShowPwm5,
       Pwm5labels,PWMleft,PWMtop,100,15 );
  Pwm6Mode = radioButtonSet(Pwm6Mode,mx,my,4,ShowPwm6,
       Pwm6labels,PWMleft+70,PWMtop,100,15 );

  // In triggered mode, a click inside a trace panel, or in the 25-pixel marker strip to its right,
  // picks the trigger channel and level.
  if ((TriggerMode!=0)&&(mx>GRAPHleft)&&(mx<GRAPHleft+GRAPHwide+25)) {
    for (ch=0; ch<2; ch++) {
      if (ChannelActive[ch]&&(my>GRAPHtop[ch])&&(my<GRAPHtop[ch]+GRAPHhigh[ch]))
      {
        TriggerChannel = ch;
        // Inverts the plotting formula y = top + 256 - value/4. For example, a click 64 pixels
        // below the panel top gives 1024-256 = 768.
        TriggerLevel = 1024-4*(my-GRAPHtop[ch]);
        PixelTriggerLevel = my;
        }
    }
    for (ch=2; ch<NCHANNELS; ch++) {
      // The hit band for a digital panel sits a quarter of the panel height lower. For channel 2
      // (top 560, height 32) it runs from y 568 to 600.
      if (ChannelActive[ch]&&(my>GRAPHtop[ch]+GRAPHhigh[ch]/4)&&(my<GRAPHtop[ch]+GRAPHhigh[ch]+GRAPHhigh[ch]/4))
      {
        TriggerChannel = ch;
        // For digital channels only the marker position changes; TriggerLevel keeps its last
        // analog value.
        PixelTriggerLevel = GRAPHtop[ch]+GRAPHhigh[ch]-5;
      }
    }
  }
}


/**
 * Called for each zero-terminated packet because mouseClicked set bufferUntil(0). Command 0x10
 * carries board status, and commands 0x01..0x0F carry samples for the streams named by their bits.
 */
public void serialEvent(Serial port) {
  byte cmd=0x00;
  int i=0, l;

  // The count l includes the terminating 0 byte.
  l = usbPort.readBytesUntil( 0, UsbBuffer ); // returns bytes count or 0 if none
  nCharTotal+=l; if (l<2) return; // abort unless got at least 2 bytes in packet

  // Multi-byte values below are assembled big-endian from the low 6 bits of each byte. For
  // example, bytes whose low bits are 1 and 2 give (1<<6)|2 = 66.
  int n = 0; cmd = UsbBuffer[n++];
  // Note: the byte 0x00 is used as packet terminator
  if (cmd==0x10) { // PIC's status packet: PicVersion,Dcdc, ms, DigCnt
    PicVersion = UsbBuffer[n++]&63;
    PicDcdcCurrent = ((UsbBuffer[n++]&63)<<6)|(UsbBuffer[n++]&63);
    PicMilliSeconds=((UsbBuffer[n++]&63)<<24)|((UsbBuffer[n++]&63)<<18)|
                    ((UsbBuffer[n++]&63)<<12)|((UsbBuffer[n++]&63)<<6)|(UsbBuffer[n++]&63) ;
    PicDigitalCounter=((UsbBuffer[n++]&63)<<24)|((UsbBuffer[n++]&63)<<18)|
                      ((UsbBuffer[n++]&63)<<12)|((UsbBuffer[n++]&63)<<6)|(UsbBuffer[n++]&63) ;
    // Frequency is recomputed only after at least 500 ms of board time. For example, 250 counts
    // over 500 ms gives 500 Hz.
    if (abs(PicMilliSeconds-LastPicMilliSeconds)>=500) {
      hertz = (1000.0f*(PicDigitalCounter-LastPicDigitalCounter))/
         (PicMilliSeconds-LastPicMilliSeconds);
      LastPicDigitalCounter = PicDigitalCounter;
      LastPicMilliSeconds = PicMilliSeconds;
    }
    // Bit 0 of PicDcdcCurrent clear means the supply is on. RedrawGui makes the next frame redraw
    // the checkbox when the state changes.
    if ((PicDcdcCurrent&1)==0) { if (DcdcStatus!=true) { DcdcStatus = true ; RedrawGui++; } }
    else                       { if (DcdcStatus!=false){ DcdcStatus = false; RedrawGui++; }
    }
  }
  if ((cmd>0x00)&&(cmd<0x10)) { // PIC's regular trace packet: cmd bits say which traces follow
    DataReceived=1;
    // The packet's first two payload bytes give the sample index at which writing starts.
    TraceIndex=((UsbBuffer[n++]&63)<<6)|(UsbBuffer[n++]&63);
    // Stops before the terminator byte. Each sample uses two bytes for every stream bit set in
    // cmd, read in stream order 0, 1, 2.
    while (n<l-1) {   
      if ((cmd&0x01)!=0)  { 
        Trace[TraceSerial][0][TraceIndex&TRACEMASK] = ((UsbBuffer[n++]&63)<<6)|(UsbBuffer[n++]&63);
      }
      if ((cmd&0x02)!=0)  { 
        Trace[TraceSerial][1][TraceIndex&TRACEMASK] = ((UsbBuffer[n++]&63)<<6)|(UsbBuffer[n++]&63);
      }
      if ((cmd&0x04)!=0)  { 
        Trace[TraceSerial][2][TraceIndex&TRACEMASK] = ((UsbBuffer[n++]&63)<<6)|(UsbBuffer[n++]&63);
      }
      // With the supply off, both analog samples are forced to 0x0400, which draw plots in red at
      // the top edge of the panel.
      if (!DcdcStatus)    // special graphics overrides for "off"
          Trace[TraceSerial][1][TraceIndex&TRACEMASK] = 
          Trace[TraceSerial][0][TraceIndex&TRACEMASK] = 0x0400; // no signal
      TraceIndex++;
      // The write position has wrapped to 0, so a full 512-sample buffer is complete.
      if ((TraceIndex&TRACEMASK)==0) {  // end of a trace buffer
        if ((SweepMode==0)||(SweepMode==1)) { // graphing mixed with filling
           TraceDraw = TraceSerial;
           // Only for TimeBase above 5 (faster than 20mS/div) does filling move on to the next of
           // the eight buffers. Slower timebases keep refilling the displayed buffer, so the trace
           // is seen being written.
           if (TimeBase>5) TraceSerial=((TraceSerial+1)&7);
        }
        if (SweepMode==2) { // dont draw while filling
          // In freeze mode, filling continues but skips the buffer on screen, and TraceDraw is not
          // updated, so the displayed sweep stays unchanged.
          TraceSerial=((TraceSerial+1)&7);
          if (TraceSerial==TraceDraw) TraceSerial=((TraceSerial+1)&7);
        }
        // Single sweep becomes freeze after one full buffer.
        if (SweepMode==1) { SweepMode=2; RedrawGui=1; }
      }
    }
    // special usability override: draw marker edges on xfer    
    if ((TimeBase<5)&&((TraceIndex&TRACEMASK)>0)&&(TraceIndex&TRACEMASK)<508) {
      // For TimeBase below 5 (50mS/div and slower), the 10 samples ahead of the write point are
      // set to -1. Integer division turns -1/4 into 0, so those samples plot on the panel's bottom
      // edge and mark where new data is arriving. At most index 516 is written, which stays within
      // the 1000-sample arrays.
      for (i=(TraceIndex&TRACEMASK); i<(TraceIndex&TRACEMASK)+10; i++) {
        Trace[TraceSerial][1][i] = Trace[TraceSerial][0][i] = -1;
      }
    }
  }
}


// This routine loops with each screen redraw
public void draw() {
  int k, ch;
  
  // mouseClicked sets this to FRAMERATE, which skips about one second of frames so the connection
  // message stays visible.
  if (DelayRequested>0) { DelayRequested--; return; }
  if (RedrawGui>0)      { drawGUI(0,0); RedrawGui=0; }
  if (USBconnected) {
    
    // Clear the display
    fill(255); stroke(255);
    for (ch=0; ch<NCHANNELS; ch++) {
      rect(GRAPHleft,GRAPHtop[ch],GRAPHwide,GRAPHhigh[ch]);
    }
    // Clears the trigger-marker strip to the right of the panels.
    rect(GRAPHleft+GRAPHwide+10,GRAPHtop[0],15,PAGEhigh-GRAPHtop[0]);
    for (ch=0; ch<2; ch++) {
      if (ChannelActive[ch]) draw2Axes(GRAPHleft,GRAPHtop[ch],GRAPHwide,GRAPHhigh[ch],50,25);
    }
    for (ch=2; ch<NCHANNELS; ch++) {
      if (ChannelActive[ch]) draw1Axis(GRAPHleft,GRAPHtop[ch],GRAPHwide,GRAPHhigh[ch],50,120);
    }
        
    strokeWeight(1);
    if (ChannelActive[0]) {
      for (k=0; k<512; k++) { // draw last frame
        // Grey is used from TimeBase 16 (5uS/div) onward for trace A; trace B switches at TimeBase
        // 15.
        stroke(0,0,255); if (TimeBase>15) stroke(128);
        // Values of 0x0400 or above, such as the power-off override, are drawn in red.
        if (Trace[TraceDraw][0][k]>=0x0400) stroke(255,0,0);
        // A sample of 512 lands mid-panel; 1023 lands one pixel below the top.
        point(k+GRAPHleft,GRAPHtop[0]+GRAPHhigh[0]-Trace[TraceDraw][0][k]/4);
      }
    }
    if (ChannelActive[1]) {
      for (k=0; k<512; k++) {
        stroke(0,0,255); if (TimeBase>14) stroke(128);
        if (Trace[TraceDraw][1][k]>=0x0400) stroke(255,0,0);
        point(k+GRAPHleft,GRAPHtop[1]+GRAPHhigh[1]-Trace[TraceDraw][1][k]/4);
      }
    }
        
    for (ch=2; ch<NCHANNELS; ch++) {
      if (ChannelActive[ch]) {
         // At TimeBase 17, each sample is 2 pixels apart, so 256 samples fill the panel; at
         // TimeBase 18, a spacing of 5 shows 102 samples.
         if (TimeBase<=16) drawDigitalGraph(ch,1,1);
         if (TimeBase==17) drawDigitalGraph(ch,2,2);
         if (TimeBase==18) drawDigitalGraph(ch,5,3);
      }
    }
    
    if (TriggerMode!=0) {
     if (TriggerChannel<2) {
      strokeWeight(1); stroke(255,160,160);
      line(GRAPHleft+5,PixelTriggerLevel,GRAPHleft+GRAPHwide-5,PixelTriggerLevel);
     }
     strokeWeight(3); stroke(255,100,100);
     line(GRAPHleft+GRAPHwide+10,PixelTriggerLevel,
          GRAPHleft+GRAPHwide+25,PixelTriggerLevel);
    }
    
    // Status display text at top of page
    strokeWeight(1);
    fill(255); noStroke();
    rect(0,0,PAGEwide,15);
    fill(100); textAlign(LEFT,CENTER);
    // Averaged over at least 500 ms. For example, 10000 bytes in 500 ms gives 20.
    if (millis()>LastMillis+500) {
      kBps = (nCharTotal-LastnCharTotal)/ (millis()-LastMillis) ;
      LastnCharTotal = nCharTotal;
      LastMillis = millis();
    }
    text( " "+VERSION+ " + firmware v." + nf(PicVersion,0) + 
          " Time=" + nf(PicMilliSeconds/1000.0f,7,1) +
          " kBps=" + nf(kBps,0), 0,0,350,15);

    fill(255);
    rect(FILENAMEleft,FILENAMEtop,200,15);
    // filenamefade counts frames after a save: red "Writing" for half a second, grey "Wrote" until
    // about 10 seconds (300 frames), then the key help returns.
    if (filenamefade>0) {
     if (filenamefade<FRAMERATE/2) {
       fill(255,0,0);
       text("Writing " + filename, FILENAMEleft,FILENAMEtop,200,15);
     }
     else {
       fill(128);
       text("Wrote " + filename, FILENAMEleft,FILENAMEtop,200,15);
    }
    if (filenamefade++>10*FRAMERATE) {
      filenamefade=0;
     }
    }
    else {
     fill(128);
     text("[Q] Quit, [P] .png screen snap, [X] .txt data export",FILENAMEleft,FILENAMEtop,300,15);
    }
    
    fill(255);
    rect(COUNTERleft,COUNTERtop,150,50);
    fill(0); textAlign(LEFT,CENTER);
    text("D1 count & frequency",COUNTERleft,COUNTERtop,150,15);
    textAlign(RIGHT,CENTER);
    text(nf(PicDigitalCounter,0),COUNTERleft,COUNTERtop+15,100,15);
    text(nf(hertz,6,1),COUNTERleft,COUNTERtop+30,100,15);

    fill(255);
    rect(PWMleft,PWMtop-15,150,15);
    fill(0); textAlign(LEFT,CENTER);
    text("Output O5      Output O6",PWMleft,PWMtop-15,150,15);

    // Power supply Status display
    stroke(1); fill(255);
    rect(DCDCleft+25,DCDCtop+24,60,10);
    // The bar width is PicDcdcCurrent/20, capped at 60 pixels; bit 0 of that value also carries
    // the supply status.
    fill(200); rect(DCDCleft+25,DCDCtop+24,min(PicDcdcCurrent/20,60),10);

    // Settings go to the board once per frame, about 30 packets a second.
    SendPacketToPic();
    if (DataReceived>0) { 
      fill(255,180,180);
      DataReceived--;
    }
    else fill(180);
    stroke(1);
    ellipse(HOTDOTleft,HOTDOTtop,10,10);
  }

  // keyPressed has already sent the quit packet, so this frame shows a final message and exits.
  if (ShutDown>0)   {  // Quit was requested, so park UI and exit
      fill(230);
      stroke(0);
      rect(0,0,PAGEwide,PAGEhigh);
      fill(0);
      textAlign(CENTER,CENTER);
      text("Scope paused; thanks for using Q.  OK to close this window.",0,PAGEhigh/2,
         PAGEwide,20);
      exit();
   }
}


/**
 * Draws one digital line from stream 2 of the displayed buffer, using bit ch-2 as the level and
 * bit ch+4 as a companion flag. The combination of level 0 with flag 1 draws nothing. Otherwise, a
 * zero flag draws an upper bar and a level of 1 draws a lower bar. step spaces the samples, and
 * width sets each bar's width.
 */
public void drawDigitalGraph(int ch, int step, int width) {
  int k,tracedata1,tracedata2;
  int yoffset=GRAPHtop[ch]+GRAPHhigh[ch] ;
  stroke(128,128,255);  fill(128,128,255);
  for (k=0;k<512/step;k++) {
   tracedata1=(Trace[TraceDraw][2][k]>>(ch-2))&1;
   tracedata2=(Trace[TraceDraw][2][k]>>(ch+4))&1;
   if  (!((tracedata1==0)&&(tracedata2==1))) {  // special test for "no signal"
     if (tracedata2==0)   rect(GRAPHleft+step*k,yoffset-11,width,5);
     if (tracedata1==1)   rect(GRAPHleft+step*k,yoffset-5,width,5);
   }
  }
}


/**
 * Draws a frame with tick marks every xStep pixels along the top and bottom, and tick marks
 * symmetric about the centre line. For example, with h=256 and yStep=25, N is 10, t runs from -5
 * to 5, and ticks fall at y 3 to 253.
 */
public void draw2Axes(int x, int y, int w, int h, int xStep, int yStep) {
  pushMatrix();
  stroke(200); strokeWeight(1);
  translate(x,y);
  line(-1, -1,  w+2, -1);   // H on top
  line(-1, h+1, w+2, h+1);  // H lower
  for (int tx=0; tx<=w; tx+=xStep) {
    line(tx, -6, tx,  -1);
    line(tx, h+1, tx, h+6);
  }
  line(-1, -1,   -1,  h+2);    // V1 left
  line(w+1, -1, w+1,  h+2);    // V2 right
  if (yStep>0) {
    int N = h/yStep;
    for (int t=(-N/2); t<=(N/2); t++) {
      int ty = h/2+t*yStep;
      line(-6,  ty, -1,  ty);
      line(w+1, ty, w+6, ty);
    }
    line(-1, h/2, w+2, h/2);
  }
  popMatrix();
} 


/**
 * Draws only a baseline along the panel bottom with ticks every xStep pixels.
 */
public void draw1Axis(int x, int y, int w, int h, int xStep, int yStep) {
  stroke(200); strokeWeight(1);  
  pushMatrix();
  translate(x,y);
  line(0, h, w, h);    // H
  for (int tx=0; tx<=w; tx+=xStep) {
    line(tx, h, tx, h+5);
  }
  popMatrix();
}  


public void mouseClicked() {
  if (USBconnected) {
    drawGUI(mouseX,mouseY);
  }
  else {
    if (PortsShown>0) {
      // Uses the same row geometry that setup drew for the port list.
      if ((mouseX>150)&&(mouseX<350)) for (int p=0; p<PortsShown; p++) {
        if ((mouseY>105+25*p)&&(mouseY<125+25*p)) {
          try {
            usbPort = new Serial(this, Serial.list()[p], 9600); // 9600 = baud rate
            println(usbPort);
            // Makes serialEvent fire once per packet ending in a 0 byte.
            usbPort.bufferUntil(0);
            usbPort.clear();
            fill(255); rect(150,75+25*PortsShown,200,25);
            fill(0);
            text("CONNECTED OK",150,75+25*PortsShown,200,25);
            text("Please use Q to quit.  X for data export (.txt file)  P for image (.png file)",150,100+25*PortsShown,400,25);
            DelayRequested=FRAMERATE;
            // Clearing PortsShown and setting USBconnected sends later clicks to drawGUI instead
            // of the port list.
            PortsShown=0;
            USBconnected=true;
          } 
          catch (Exception e) { exit(); } // error unexpected
        }
      }
   
      // Draws all the controls with no selection; this runs after any click on the port screen.
      drawGUI(0,0);
    }
  }
}


// Sends the current settings to the PIC, one value per byte offset by 0x40
public void SendPacketToPic() {
  // Sends a packet of start byte 1, thirteen settings and five padding bytes each offset by 0x40,
  // then end byte 2. Every field is at most 63, so the offset bytes never equal either flag.
  int channels=0;
  if (USBconnected) {
    channels = 0;
    if (ChannelActive[0]) channels++ ;
    if (ChannelActive[1]) channels+=2;
    if (ChannelActive[2]|ChannelActive[3]|ChannelActive[4]|
        ChannelActive[5]|ChannelActive[6]|ChannelActive[7]) channels+=4;
    usbPort.write(1); // start-packet flag
    usbPort.write(0x40+Sensitivity[0]       );
    usbPort.write(0x40+Sensitivity[1]       );
    usbPort.write(0x40+SweepMode            ); 
    usbPort.write(0x40+TimeBase             ); 
    usbPort.write(0x40+TriggerMode          ); 
    usbPort.write(0x40+TriggerChannel       );
    // Sends the 10-bit level as two 5-bit halves. For example, 600 goes as 18 and 24.
    usbPort.write(0x40+((TriggerLevel>>5)&31));
    usbPort.write(0x40+(TriggerLevel   &31));
    usbPort.write(0x40+channels  ); // bit flags: 1=A, 2=B, 4=digital
    usbPort.write(0x40+Pwm5Mode);
    // With USBRATE at 20000, this sends 5; after Quit sets it to 0, it sends 0.
    usbPort.write(0x40+((USBRATE/4000) & 63));
    usbPort.write(0x40+(ChangeDcdcStatus & 1));  // low bit flips on each power supply click
    usbPort.write(0x40+Pwm6Mode);
    usbPort.write(0x40); // padding
    usbPort.write(0x40); // padding
    usbPort.write(0x40); // padding
    usbPort.write(0x40); // padding
    usbPort.write(0x40); // padding
    usbPort.write(2); // end-packet flag
  }
}  

//--------------------------------------------------------------------------------------------------

public void keyPressed() {
  // Makes the next frame redraw the controls to show the new setting.
  RedrawGui = 1;
  // The digit keys must be tested before the key&31 tests: '0'&31 is 16 (the P code) and '1'&31 is
  // 17 (the Q code).
  if ((key&127)=='0') { Pwm6Mode = 0; return; } // 0 lo
  if ((key&127)=='1') { Pwm6Mode = 1; return; } // 1 hi
  // key&31 maps a Ctrl-letter and the plain letter in either case to the same code 1..26, so c, C
  // and Ctrl-C all give 3.
  if ((key&31)==3 ) { SweepMode = 0; return; } // Control-C
  if ((key&31)==19) { SweepMode = 1; return; } // Control-S
  if ((key&31)==6 ) { SweepMode = 2; return; } // Control-F
  if ((key&31)==18) { TriggerMode = 0; return; } // Control-R
  if ((key&31)==21) { TriggerMode = 1; return; } // Control-U
  if ((key&31)==4 ) { TriggerMode = 2; return; } // Control-D
  // Quit: switches to slowest, untriggered freeze settings with a rate of 0, sends them at once,
  // then busy-waits 100 ms before draw exits.
  if ((key&31)==17) { ShutDown = 1; TimeBase=0; TriggerMode=0; SweepMode=2;
   USBRATE= 0; SendPacketToPic();
    int javawait=millis()+100; while (millis()<javawait) {}
  return; }
  if ((key&31)==16) {                                // Control-P
   // The date reads as YYYYMMDD. Time plus tenths, for example 9:05:07.3, gives 905073, which is
   // padded to "0905073".
   datestring = str(10000*year()+100*month()+day());
   timestring = str(100000*hour()+1000*minute()+10*second()+millis()/100%10);
   if (timestring.length()==6) timestring = "0"+timestring;
   filename = "nuScope_"+datestring+"_"+timestring+".png";
   filenamefade=1;
   save(filename);
   return; }
  if ((key&31)==24) {                                // Control-X
   datestring = str(10000*year()+100*month()+day());
   timestring = str(100000*hour()+1000*minute()+10*second()+millis()/100%10);
   if (timestring.length()==6) timestring = "0"+timestring;
   filename = "nuScope_"+datestring+"_"+timestring+".txt";
   filenamefade=1;
   // Writes one tab-separated line per sample. Time is k times the seconds per division divided by
   // 50, since a division is 50 pixels. Volts are (sample-512) times the volts per division
   // divided by 100, since a division is 25 pixels or 100 counts; for example, 612 at 1v/div gives
   // 1.0. Then come six digital bits as 0 or 1.
   for (int k=0; k<512; k++) {
      exporttext[k]=
        str(k*SecondsPerDivision[TimeBase]/50.0f)+"\t"+
        str((Trace[TraceDraw][0][k]-512)*VoltsPerDivision[Sensitivity[0]]/100.0f)+"\t"+
        str((Trace[TraceDraw][1][k]-512)*VoltsPerDivision[Sensitivity[1]]/100.0f)+"\t"+
        str( (Trace[TraceDraw][2][k]&0x01))+"\t"+
        str(((Trace[TraceDraw][2][k]&0x02)>>1))+"\t"+
        str(((Trace[TraceDraw][2][k]&0x04)>>2))+"\t"+
        str(((Trace[TraceDraw][2][k]&0x08)>>3))+"\t"+
        str(((Trace[TraceDraw][2][k]&0x10)>>4))+"\t"+
        str(((Trace[TraceDraw][2][k]&0x20)>>5));
   }
   saveStrings(filename, exporttext);
   return; }
}


//==================================================================================
// radioButtonSet - to manage the look of the word-selector panels
// checkBox       - to manage the look of a labelled on/off box
//==================================================================================
public int radioButtonSet( int v, int mx, int my, int n, boolean[] showlist, 
                        String[] istr, int x, int y, int w, int h ) {
  int j;
  // Redraws n options and returns the index of the shown option whose circle centre lies within 10
  // pixels of the click, or v unchanged.
  textAlign(LEFT,CENTER); strokeWeight(1); stroke(255);
  fill(255); rect(x,y,w,n*h);
  for (j=0; j<n; j++) {
    strokeWeight(1); stroke(255);
    if (showlist[j]) fill(0); else fill(128);
    text(istr[j],x+20,y+j*h,w-20,20);
    if (showlist[j]&&( dist(x+10,y+j*h+10,mx,my)<10 ) ) v=j;
  }
  for (j=0; j<n; j++) {
    if (showlist[j]) {
      strokeWeight(1); stroke(0); fill(255);
      ellipse(x+10,y+j*h+10,10,10);
      // A selected option that is hidden gets no dot.
      if (j==v) { fill(0); ellipse(x+10,y+j*h+10,5,5); }
    }
  }
  return(v);
}

/**
 * Flips b when the box is shown and the click lies within 12 pixels of the box centre; the label
 * is drawn whether or not the box is shown.
 */
public boolean checkBox(boolean b, int mx, int my, int n, boolean show,
                        String istr, int x, int y, int w, int h) {
  textAlign(LEFT,CENTER); strokeWeight(1); stroke(255);
  fill(255); rect(x,y,w,h);
  fill(0); text(istr,x+20,y,w-20,20);
  if (show&&dist(x+10,y+10,mx,my)<12) b = !b;
  stroke(0);
  if (show) {
    fill(255); rect(x+4,y+4,12,12);
    if (b) { fill(0); strokeWeight(1); line(x+4,y+4,x+16,y+16); line(x+16,y+4,x+4,y+16); 
    strokeWeight(1); }
  }
  return(b);
}
  public static void main(String args[]) {
    // Starts the sketch by class name with a white window background.
    PApplet.main(new String[] { "--bgcolor=#FFFFFF", "nuScope1_3" });
  }
}
