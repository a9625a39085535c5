/*
 * Drives a USB optical drive over the USB mass-storage Bulk-Only transport. It reads the CD's
 * table of contents, then either streams a track's audio sectors to the audio track held by main
 * or rips them into a WAV file with a 44-byte header. processState is a polled state machine: each
 * call advances at most one step, and the send methods start a SCSI command only while ioState
 * equals STATE_IDLE, then mark it busy with the opcode. Replies arrive asynchronously through
 * _connection_newdata, which chains the Bulk-Only phases (command block out, optional data in or
 * out, 13-byte status in) and passes status and data to handleCommandReply. handleCommandReply
 * fills per-command result fields (255 pending, 0 success, 1 or 2 retry) and frees ioState, and
 * the WAIT states poll those fields to pick the next step.
 */
package com.zenvoza.CD.Ripper;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbRequest;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.agraham.byteconverter.ByteConverter;
import anywheresoftware.b4a.keywords.Bit;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.usb.UsbDeviceConnectionWrapper;
import anywheresoftware.b4a.objects.usb.UsbManagerWrapper;
import anywheresoftware.b4a.randomaccessfile.RandomAccessFile;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Runtime events such as connection_newdata are dispatched through the shared htSubs table, while
 * callSub itself resolves nothing.
 */
public class cdda extends B4AClass.ImplB4AClass implements BA.SubDelegator{
    /**
     * Shared by every instance: filled on the first innerInitialize through loadHtSubs and reused
     * afterwards, so the reflection scan runs once per process.
     */
    private static HashMap<String, Method> htSubs;
    /**
     * Creates this instance's BA only on the first call, but always reruns class_globals
     * afterwards, which resets every field declared below.
     */
    private void innerInitialize(BA _ba) throws Exception {
        if (ba == null) {
            ba = new BA(_ba, this, htSubs, "com.zenvoza.CD.Ripper.cdda");
            if (htSubs == null) {
                ba.loadHtSubs(this.getClass());
                htSubs = ba.htSubs;
            }
            
        }
        // In shell mode class_globals is invoked by reflection with a null argument array;
        // otherwise it is raised as an ordinary event through the BA.
        if (BA.isShellModeRuntimeCheck(ba))
			   this.getClass().getMethod("_class_globals", cdda.class).invoke(this, new Object[] {null});
        else
            ba.raiseEvent2(null, true, "class_globals", false);
    }

 
    //Estados globales
    private final static int STATE_INIT = 0;
    /**
     * Connection states come in pairs: a send state queues one SCSI command, and the WAIT state
     * after it polls the matching result field until handleCommandReply sets it.
     */
    private final static int STATE_CONNECT = 1;
    private final static int STATE_PERMISSION = 2;
    private final static int STATE_OPEN = 3;
    private final static int STATE_START = 4;
    private final static int STATE_WAIT_START = 5;
    private final static int STATE_TEST_UNIT = 6;
    private final static int STATE_WAIT_TEST_UNIT = 7;
    private final static int STATE_MODE_SENSE = 8;
    private final static int STATE_WAIT_MODE_SENSE = 9;
    private final static int STATE_MODE_SELECT = 10;
    private final static int STATE_WAIT_MODE_SELECT = 11;
    private final static int STATE_READ_CAPACITY = 12;
    private final static int STATE_WAIT_CAPACITY = 13;
    private final static int STATE_TOC_HEADER = 14;
    private final static int STATE_WAIT_TOC_HEADER = 15;
    private final static int STATE_READ_TOC = 16;
    private final static int STATE_WAIT_TOC = 17;
    
    // Reproducción
    private final static int STATE_PLAY_TRACK = 20;
    /**
     * Playback states 20 to 24 form the contiguous range that isPlaybackActive tests, so any new
     * playback state must stay inside it.
     */
    private final static int STATE_PLAY_WAIT_UNIT = 21;
    private final static int STATE_PLAY_READ = 22;
    private final static int STATE_PLAY_WAIT_READ = 23;
    private final static int STATE_PLAY_WRITE = 24;
	
    // Ripping
    private final static int STATE_RIP_TRACK = 30;
    /**
     * Ripping mirrors playback, except that its write step stores sector data in outputFile at
     * offset writtenBytes instead of feeding audio output.
     */
    private final static int STATE_RIP_WAIT_UNIT = 31;
    private final static int STATE_RIP_READ = 32;
    private final static int STATE_RIP_WAIT_READ = 33;
    private final static int STATE_RIP_WRITE = 34;
 
    /**
     * Set by requestEject; processState then only stops listening and clears the request pools,
     * and sends no command to the drive.
     */
    private final static int STATE_EJECT = 240;
    private final static int STATE_RIP_STOP = 254;
    /**
     * Also serves as the ioState value meaning no command is in flight; every send method compares
     * against it.
     */
    private final static int STATE_IDLE = 255;
	
    public Common __c = null;
    public UsbManagerWrapper usbManager = null;
    public UsbDeviceConnectionWrapper usbConnection = null;
    public UsbManagerWrapper.UsbEndpointWrapper outEndpoint = null;
    public UsbManagerWrapper.UsbEndpointWrapper inEndpoint = null;
    
    public UsbManagerWrapper.UsbDeviceWrapper usbDevice = null;
    public UsbManagerWrapper.UsbInterfaceWrapper usbInterface = null;

    /**
     * Index of the chosen interface inside usbDevice; used as wIndex of the mass-storage reset
     * request in resetEndpoints.
     */
    public int interfaceNumber=0;

    public int cbwSignature=0;
    public int cswSignature=0;

    /**
     * STATE_IDLE when the transport is free, otherwise the opcode of the last command block built,
     * cast from a signed byte so 0xBE is stored as -66; every send method refuses to start while
     * it differs from STATE_IDLE.
     */
    public int ioState = 0;
    /**
     * Points at sectorBuffer after any data-in phase; it is the input read by parseToc,
     * readTocHeader and readModeSenseData, and the output of the play and rip write steps.
     */
    public byte[] replyData = null;
    public ByteConverter converter = null;

    /**
     * Sectors fetched per READ CD; sectorBuffer is sized from it in class_globals, so changing one
     * requires reallocating the other.
     */
    public int sectorsPerBuffer = 0;
    public byte[] sectorBuffer = null;
    
    /**
     * The request names below tag each queued UsbRequest with its Bulk-Only phase;
     * _connection_newdata compares them by value to decide what to queue next.
     */
    public String _msg_write = "";
    public String _msg_read = "";
    public String _data_read = "";
    public String _msg_write_nodata = "";
    public String _data_write = "";
    public String _msg_write_read = "";
    public String _msg_write_write = "";

    /**
     * Byte count for the data-in request queued after a Msg-Write-Read block completes; each
     * reading send method sets it before queueing.
     */
    public int expectedLength = 0;
		
    /**
     * Payload queued as the data-out phase after a Msg-Write-Write block completes; sendModeSelect
     * points it at senseData.
     */
    public byte[] writeData = null;		
		
    /**
     * Pools of completed UsbRequest objects, kept apart by direction because each request is bound
     * to one endpoint; obtainUsbRequest draws from them before creating new ones.
     */
    public List inRequests = null;
    public List outRequests = null;

    public byte mediaFlag=0;
    /**
     * Twenty-byte mode page copy filled by readModeSenseData and sent back unchanged by MODE
     * SELECT.
     */
    public byte[] senseData = null;
    /**
     * Current processState step; public methods such as connectUsb, playTrack and requestEject
     * only set it, and the work happens on the next processState call.
     */
    public int state = 0;
    public int delayCounter = 0;
    /**
     * These result fields hold 255 while a command is pending and then the status byte passed to
     * handleCommandReply; the WAIT states treat 0 as done and 1 or 2 as retry.
     */
    public int unitReadyResult = 0;
    public int tocHeaderResult = 0;
    public int tocResult = 0;
    /**
     * Allocation length for the full READ TOC, derived from the header reply by readTocHeader.
     */
    public int tocLength = 0;
    public int readErrorCode = 0;
    /**
     * Goes false when a TOC header request starts and true only after parseToc completes.
     */
    public boolean tocReady=false;
    public int senseResult = 0;
    public int modeSelectResult = 0;
    public int capacityResult = 0;
    public int startStopResult = 0;

    /**
     * True only when the chosen interface has subclass 6, the SCSI transparent command set; it
     * switches most command blocks between 10 and 12 bytes, and TEST UNIT READY between 6 and 12.
     */
    public boolean scsiTransparent=false;
    /**
     * Status lines collected by addLog for display; nothing in this class reads them back.
     */
    public List logMessages = null;

    //DATOS DEL TOC
    public static class _toctrk {
        public boolean IsInitialized;
        /**
         * Raw byte 1 of the TOC descriptor holding the ADR and control bits, stored unparsed.
         */
        public int adrctr;
        public int trknum;
        /**
         * M, S and F are the start address as returned with the MSF bit set; LBA is derived from
         * them by msfToLba.
         */
        public int M;
        public int S;
        public int F;
        /**
         * Start sector after msfToLba removes the 150-frame offset.
         */
        public int LBA;
        /**
         * Sector count up to the next descriptor's LBA; the final descriptor has no successor, so
         * its Len stays 0.
         */
        public int Len;

        /**
         * Set true for every descriptor parseToc fills; nothing here clears it.
         */
        public boolean enable;

        public void Initialize() {
            IsInitialized = true;
            adrctr = 0;
            trknum = 0;
            M = 0;
            S = 0;
            F = 0;
            LBA = 0;
            Len = 0;
            enable = false;
        }

        @Override
        public String toString() {
            return BA.TypeToString(this, false);
        }
    }

    /**
     * Holds the header counts and the descriptor array; readTocHeader and parseToc both call
     * Initialize first, so a header read discards any earlier descriptors.
     */
    public static class _toc {
        public boolean IsInitialized;
        public int datalen;
        public int firsttrk;
        public int lasttrk;
        public com.zenvoza.CD.Ripper.cdda._toctrk[] toctrks;
        public int totaltrk;

        public void Initialize() {
            IsInitialized = true;
            datalen = 0;
            firsttrk = 0;
            lasttrk = 0;
            // Starts empty, so the following loop never runs; parseToc replaces the array with one
            // sized from the reply.
            toctrks = new com.zenvoza.CD.Ripper.cdda._toctrk[0];
            {
                int insValE = 0;
                final int step0 = 1;
                final int limit0 = (int)(toctrks.length - 1);
                for (insValE = 0; (step0 > 0 && insValE <= limit0) || (step0 < 0 && insValE >= limit0) ; insValE = insValE + step0 ) {
                    toctrks[insValE] = new com.zenvoza.CD.Ripper.cdda._toctrk();
                }
            }
            totaltrk = 0;
        }

        @Override
        public String toString() {
            return BA.TypeToString(this, false);
        }
    }

    /**
     * Created in class_globals but initialized only by the TOC parsers, so playTrack and the rip
     * methods do nothing until a header reply has arrived.
     */
    public _toc toc = null;
    /**
     * playStart and playEnd bound the half-open sector range [playStart, playEnd) being played or
     * ripped, and currentLba is the next sector to request.
     */
    public int playStart=0;
    public int playEnd=0;
    public int currentLba = 0;
    public int mediaDataLength=0;
    public int channels=0;
    public int bitsPerSample = 0;
    public int sampleRate = 0;
    /**
     * Opened little-endian by the rip methods, so WriteInt and WriteShort produce the byte order
     * the WAV header needs.
     */
    public RandomAccessFile outputFile = null;
    /**
     * Expected data size written into the header before ripping starts.
     */
    public long trackDataBytes = 0L;
    /**
     * Next file offset for sector data; starts at 44 to skip the WAV header and grows by each
     * buffer written.
     */
    public long writtenBytes=0L;
    public int progressPercent = 0;
    public int currentTrack = 0;
    public String outputDirectory="";
    public String fileName="";
    public String trackLabel="";
    /**
     * Prevents asking for permission on every processState call; cleared once permission is seen
     * and by initUsb.
     */
    public boolean permissionRequested= false;
    public com.zenvoza.CD.Ripper.main mainModule = null;
	public com.zenvoza.CD.Ripper.firebasemessaging messagingModule = null;
	public com.zenvoza.CD.Ripper.starter starterModule = null;
	public com.zenvoza.CD.Ripper.usbmoniter usbMonitorModule = null;


    /**
     * Resets every field to its starting value, including a fresh _toc and RandomAccessFile, and
     * leaves the machine in STATE_INIT so the next processState initializes the USB manager and
     * request pools.
     */
    public String _class_globals() throws Exception{
        usbManager = new UsbManagerWrapper();
        usbConnection = new UsbDeviceConnectionWrapper();
        outEndpoint = new UsbManagerWrapper.UsbEndpointWrapper();
        inEndpoint = new UsbManagerWrapper.UsbEndpointWrapper();
        usbDevice = new UsbManagerWrapper.UsbDeviceWrapper();
        usbInterface = new UsbManagerWrapper.UsbInterfaceWrapper();
        interfaceNumber = 0;
        // Firmas de USB Mass Storage: "USBC" (CBW) y "USBS" (CSW)
        cbwSignature = 1128420181;
        cswSignature = 1396855637;
        ioState = STATE_IDLE;
        replyData = new byte[0];
        converter = new ByteConverter();
        sectorsPerBuffer = 4;
        // Holds sectorsPerBuffer raw 2352-byte audio sectors, 4 × 2352 = 9408 bytes, and also
        // serves as the receive buffer for every data-in reply.
        sectorBuffer = new byte[sectorsPerBuffer * 2352];
        _msg_write = "";
        _msg_read = "";
        _data_read = "";
        _msg_write_nodata = "";
        _data_write = "";
        _msg_write_read = "";
        _msg_write_write = "";
        // The names are assigned after being blanked above; these non-empty values are what
        // _connection_newdata matches on.
        _msg_write = "Msg-Write";
        _msg_write_nodata = "Msg-Write-No";
        _msg_write_read = "Msg-Write-Read";
        _msg_write_write = "Msg-Write-Write";
        _msg_read = "Msg-Read";
        _data_read = "Data-Read";
        _data_write = "Data-Write";
        expectedLength = 0;
        writeData = new byte[0];
        inRequests = new List();
        outRequests = new List();
        mediaFlag = 0;
        senseData = new byte[20];
        state = STATE_INIT;
        delayCounter = 0;
        unitReadyResult = 0;
        tocHeaderResult = 0;
        tocResult = 0;
        tocLength = 0;
        readErrorCode = 0;
        tocReady = false;
        senseResult = 0;
        modeSelectResult = 0;
        capacityResult = 0;
        startStopResult = 0;
        scsiTransparent = false;
        logMessages = new List();
        toc = new _toc();
        playStart = 0;
        playEnd = 0;
        currentLba = 0;
        mediaDataLength = 0;
        channels = 0;
        bitsPerSample = 0;
        sampleRate = 0;
        outputFile = new RandomAccessFile();
        trackDataBytes = 0L;
        writtenBytes = 0L;
        progressPercent = 0;
        currentTrack = 0;
        outputDirectory = "";
        fileName = "";
        trackLabel = "";
        permissionRequested = false;
        return "";
    }


    /**
     * Only arms the connection sequence; discovery, permission and opening happen in later
     * processState calls. Clearing totaltrk makes the track count read zero until a new TOC is
     * parsed.
     */
    public String connectUsb() throws Exception{
        addLog("Connect USB");

        toc.totaltrk=0;

        state = STATE_CONNECT;

        return "";

    }

    /**
     * Returns true only when access to usbDevice is already granted. The first miss fires a single
     * permission request; later calls return false without repeating it until permission is seen
     * or initUsb clears the flag. With no device found it returns false, so STATE_PERMISSION keeps
     * polling.
     */
    public boolean requestPermission() throws Exception{
        if (usbDevice != null && usbDevice.IsInitialized()){
            if (usbManager.HasPermission(usbDevice.getObject())){
                permissionRequested= false;

                return true;
            }
            else if (!permissionRequested){
                permissionRequested = true;

                usbManager.RequestPermission(usbDevice.getObject());
            }
        }
        return false;
    }

    /**
     * Advances the machine by at most one step per call. A send state moves on only when its send
     * method reports a queued command, which requires an idle ioState. A WAIT state changes only
     * when its result field leaves 255, and any status other than 0, 1 or 2 leaves the machine
     * where it is.
     */
    public String processState() throws Exception{
        // Counts down once per call and stops at zero; the read states reload it with 100.
        if (delayCounter>0)
            delayCounter--;

        switch (state) {
            case STATE_INIT: {
                // Only prepares the manager and empty pools without connecting, so the machine
                // rests idle until connectUsb.
                usbManager.Initialize();
                inRequests.Initialize();
                outRequests.Initialize();

                state = STATE_IDLE;
                break;
            }

            case STATE_CONNECT: {
                initUsb();
                findCdDrive();
                state = STATE_PERMISSION;
                break;
            }


            case STATE_PERMISSION: {
                if (requestPermission())
                    state = STATE_OPEN;
                break;
            }
            case STATE_OPEN: {
                // A failed open keeps STATE_OPEN, so the open is retried on every later call.
                if (openDevice())
				{
                    // Endpoints are reset and listening starts before the first command, because
                    // the reply to START STOP arrives only through the listener.
                    resetEndpoints();
                    state = STATE_START;
                }
                break;
            }

            case STATE_START: {
                if (sendStartStop())
				{
                    state = STATE_WAIT_START;
                }
                break;
            }
            case STATE_WAIT_START: {
                // Status 0 means the drive accepted the start; 1 or 2 sends the command again.
                if (startStopResult == 0)
                    state = STATE_TEST_UNIT;
                if (startStopResult == 1 || startStopResult == 2)
                    state = STATE_START;
                break;
            }
            case STATE_TEST_UNIT: {
                if (sendTestUnitReady())
                    state = STATE_WAIT_TEST_UNIT;
                break;
            }
            case STATE_WAIT_TEST_UNIT: {
                // Success skips the mode sense and mode select states and goes straight to READ
                // CAPACITY.
                if (unitReadyResult == 0)
                    state = STATE_READ_CAPACITY;
                if (unitReadyResult == 1 || unitReadyResult == 2)
                    state = STATE_TEST_UNIT;
                break;
            }
            case STATE_MODE_SENSE: {
                if (sendModeSense())
                    state = STATE_WAIT_MODE_SENSE;
                break;
            }

            // A good MODE SENSE leaves senseData filled, and the MODE SELECT that follows sends it
            // back.
            case STATE_WAIT_MODE_SENSE: {
                if (senseResult == 0)
                    state = STATE_MODE_SELECT;
                if (senseResult == 1 || senseResult == 2)
                    state = STATE_MODE_SENSE;
                break;
            }

            case STATE_MODE_SELECT:{
                if (sendModeSelect())
                    state = STATE_WAIT_MODE_SELECT;
                break;
            }

            case STATE_WAIT_MODE_SELECT: {
                if (modeSelectResult == 0)
                    state = STATE_READ_CAPACITY;
                if (modeSelectResult == 1 || modeSelectResult == 2)
                    state = STATE_MODE_SELECT;
                break;
            }
            case STATE_READ_CAPACITY:
            {
                if (sendReadCapacity())
                    state = STATE_WAIT_CAPACITY;
                break;
            }
            case STATE_WAIT_CAPACITY:
            {
                // The capacity data itself is not parsed; only the status decides the next step.
                if (capacityResult==0)
                    state = STATE_TOC_HEADER;
                if (capacityResult==1 || capacityResult==2)
                    state = STATE_READ_CAPACITY;
                break;
            }
            case STATE_TOC_HEADER:
            {
               if (sendReadTocHeader())
                   state = STATE_WAIT_TOC_HEADER;
                break;
            }
            case STATE_WAIT_TOC_HEADER:
            {
               // tocHeaderResult becomes 0 only after readTocHeader has set tocLength, which the
               // full TOC request depends on.
               if (tocHeaderResult==0)
                   state = STATE_READ_TOC;
               if (tocHeaderResult==1 || tocHeaderResult==2)
                   state = STATE_TOC_HEADER;
                break;
            }
            case STATE_READ_TOC:
            {
               if (sendReadToc())
                   state = STATE_WAIT_TOC;
                break;
            }
            case STATE_WAIT_TOC:
            {
               // A parsed TOC ends the connection sequence; playback or ripping then start through
               // playTrack or the rip methods.
               if (tocResult==0)
                   state = STATE_IDLE;
               if (tocResult==1 || tocResult==2)
                   state = STATE_READ_TOC;
                break;
            }

            // Every playback begins with TEST UNIT READY, and a status of 1 or 2 repeats it until
            // the drive reports ready.
            case STATE_PLAY_TRACK: {
                if (sendTestUnitReady())
                    state = STATE_PLAY_WAIT_UNIT;
                break;
            }
            case STATE_PLAY_WAIT_UNIT: {
                if (unitReadyResult==0)
                    state = STATE_PLAY_READ;
                if (unitReadyResult==1 || unitReadyResult==2)
                    state = STATE_PLAY_TRACK;
                break;
            }

            case STATE_PLAY_READ: {
                // Progress is the share of the range already passed: playStart 1000, playEnd 2000
                // and currentLba 1500 give (500 / 1000) × 100 = 50.
                progressPercent = (int) ((double) (currentLba - playStart) / (playEnd - playStart) * 100.0);
                addLog("Playing Track " + BA.NumberToString(currentTrack) + "   (" + BA.NumberToString(progressPercent) + " %)");

                int remaining = playEnd - currentLba;
                // The last request is shortened to the sectors left: with playEnd − currentLba = 3
                // and sectorsPerBuffer 4, only 3 sectors are requested.
                int chunk = (remaining > sectorsPerBuffer) ? sectorsPerBuffer : remaining;

                // If a command is still in flight, sendReadCd returns false and this state is
                // retried on the next call.
                if (sendReadCd(currentLba, chunk)) {
                    delayCounter = 100;
                    state = STATE_PLAY_WAIT_READ;
                }
                break;
            }

            case STATE_PLAY_WAIT_READ: {
                if (readErrorCode==0) {
                    state = STATE_PLAY_WRITE;
                }
                // A read status of 1 or 2 requests the same sectors again, because currentLba
                // moves only in the write state.
                if (readErrorCode==1 || readErrorCode==2) {
                    state = STATE_PLAY_READ;
                }
                break;
            }

            case STATE_PLAY_WRITE: {
                // replyData is the shared sectorBuffer; only the sectors still inside the track go
                // to main's audio track whenever it is initialized.
                if (main._audiotrack.IsInitialized && replyData != null) {
                    main._audiotrack.WriteByte(replyData, 0, Math.min(replyData.length, (playEnd - currentLba) * 2352));
                }
            
                // Clearing replyData means a write step reached without new data writes nothing.
                replyData = null;
                // Advances by a whole buffer even after a shortened last read; the result is then
                // at or past playEnd, so the comparison below ends playback.
                currentLba += sectorsPerBuffer;

                if (currentLba < playEnd) {
                    state = STATE_PLAY_READ;
                }
                else {
                    addLog("Play End");
                    state = STATE_IDLE;
                }
                break;
            }

            case STATE_RIP_TRACK: {
                if (sendTestUnitReady())
                    state = STATE_RIP_WAIT_UNIT;
                break;
            }
            case STATE_RIP_WAIT_UNIT: {
                if (unitReadyResult==0)
                    state = STATE_RIP_READ;
                if (unitReadyResult==1 || unitReadyResult==2)
                    state = STATE_RIP_TRACK;
                break;
            }

            case STATE_RIP_READ: {
                progressPercent = (int) ((double) (currentLba - playStart) / (playEnd - playStart) * 100.0);
                addLog("Ripping Track " + BA.NumberToString(currentTrack) + "   (" + BA.NumberToString(progressPercent) + " %)");
            
                int remaining = playEnd - currentLba;
                int chunk = (remaining > sectorsPerBuffer) ? sectorsPerBuffer : remaining;

                if (sendReadCd(currentLba, chunk)) {
                    delayCounter = 100;
                    state = STATE_RIP_WAIT_READ;
                }
                break;
            }

            case STATE_RIP_WAIT_READ: {
                if (readErrorCode==0) {
                    state = STATE_RIP_WRITE;
                }
                if (readErrorCode==1 || readErrorCode==2) {
                    state = STATE_RIP_READ;
                }
                break;
            }
            // Writes at writtenBytes, so the file grows sequentially after the 44-byte header.
            case STATE_RIP_WRITE: {
                if (replyData != null) {
                    int length = Math.min(replyData.length, (playEnd - currentLba) * 2352);
                    try {
                        outputFile.WriteBytes(replyData , 0, length, writtenBytes);
                    } catch (Exception e) {
                        ba.setLastException(e);

                        // Ripping Abortado por error
                    
                        addLog("Rip End with Error!");
                        state = STATE_IDLE;
                        finalizeWavFile();
                        break;
                    }

                    // writtenBytes rises by the bytes written, 9408 per step with the default
                    // settings and less for a shortened last read.
                    writtenBytes += length;
                }
            
                replyData = null;
                currentLba += sectorsPerBuffer;

                if (currentLba < playEnd) {
                    state = STATE_RIP_READ;
                }
                else {
                    // The header sizes are patched from writtenBytes before the file is closed.
                    finalizeWavFile();
                    addLog("Rip End");
                    state = STATE_IDLE;
                }
                break;
            }

            // Teardown runs only if the connection was opened, but ioState is forced idle either
            // way, so a command whose status never arrived cannot block later sends.
            case STATE_EJECT: {
                if (usbConnection.IsInitialized()) {
                    usbConnection.StopListening();
                    outRequests.Clear();
                    inRequests.Clear();
                }
            
                ioState = STATE_IDLE;
                addLog("USB Detached");
            
                state = STATE_IDLE;
                break;
            }

            // Stopping a rip finalizes and closes the WAV file at whatever length has been written
            // so far.
            case STATE_RIP_STOP: {
                finalizeWavFile();
                addLog("Rip End");
                state = STATE_IDLE;
                break;
            }

            case STATE_IDLE: {
                break;
            }

         }
        return "";
    }



    /**
     * Completion handler raised by the listener that resetEndpoints starts under the prefix
     * connection. With inOrOut true it handles finished IN transfers: a 13-byte status wrapper is
     * decoded and dispatched, while a data reply is stored and followed by a status read. With
     * false it handles finished OUT transfers and queues the next Bulk-Only phase by request name.
     * Each finished request goes back to the pool for its direction.
     */
    public String _connection_newdata(final UsbDeviceConnectionWrapper.UsbRequestWrapper request,boolean inOrOut) throws Exception{

        // Events arriving after the connection has been dropped are ignored.
        if (usbConnection.IsInitialized()==false)
            return "";

        if (inOrOut) {
            if (request.getName().equals(_msg_read))
            {
                RandomAccessFile readBuffer=null;

                int residue=0;
                int tag=0;
                int status=0;

                // Only a 13-byte buffer whose first little-endian int equals cswSignature counts
                // as a status; anything else is logged and recycled without touching any result,
                // so the waiting state keeps waiting.
                if (request.getBuffer().length==13)
                {
                    readBuffer = new RandomAccessFile();
                    readBuffer.Initialize3(request.getBuffer(),true);
                    int signature =readBuffer.ReadInt(0);
                    if(signature== cswSignature)
                    {
                        // The tag echoes the one buildCommandBlock wrote, which every caller sets
                        // to the SCSI opcode, so handleCommandReply can switch on it.
                        tag =readBuffer.ReadInt(4);
                        residue =readBuffer.ReadInt(8);
                        status =readBuffer.ReadUnsignedByte(12);
                        handleCommandReply(tag, status, residue, null);
                        Common.LogImpl("54522018","In11",0);  
                    }
                    readBuffer.Close();
                }



                Common.LogImpl("54522022","In12:"+BA.NumberToString(request.getBuffer().length)+" "+BA.NumberToString(tag)+" "+BA.NumberToString(status)+" "+BA.NumberToString(residue)+" "+BA.NumberToString(readBuffer == null ? 0 : readBuffer.ReadInt(0)),0);
                recycleRequest(request, inRequests);
                
            }
            else if (request.getName().equals(_data_read)) {
                // Data replies use tag 255 with the buffer length as residue; they only fill
                // sectorBuffer and leave ioState busy until the status wrapper that follows.
                handleCommandReply(255, 0, request.getBuffer().length, request.getBuffer());
                
                Common.LogImpl("54522027","In21:"+BA.NumberToString(request.getBuffer().length),0);
                // After the data phase the device sends its 13-byte status, so a status read is
                // queued at once.
                queueInRequest(_msg_read, 13);
                usbConnection.ContinueListening();

                recycleRequest(request, inRequests);
            }
        }
        else {
            // After a command block with no data phase, or after a data-out phase, the status
            // wrapper comes next.
            if (request.getName().equals(_msg_write_nodata) || request.getName().equals(_data_write))
            {
                queueInRequest(_msg_read, 13);
                usbConnection.ContinueListening();
                Common.LogImpl("54521990","Out1",0);
            }

            // A read command is followed by a data-in request sized by expectedLength, for example
            // 9408 bytes for a four-sector READ CD.
            if (request.getName().equals(_msg_write_read)) {
                queueInRequest(_data_read, expectedLength);
                usbConnection.ContinueListening();
            
                Common.LogImpl("54521995","Out2:"+BA.NumberToString(expectedLength),0);
            }

            // A write command is followed by the data-out phase carrying writeData; that phase's
            // own completion later takes the branch above and queues the status read.
            if (request.getName().equals(_msg_write_write)) {
                queueOutRequest(_data_write, writeData, writeData.length);
                usbConnection.ContinueListening();

                Common.LogImpl("54522000","Out3:"+BA.NumberToString(expectedLength),0);
            }

            // The finished OUT request is recycled only after the next phase is queued, so that
            // phase cannot pick it up.
            recycleRequest(request, outRequests);
        }


        return "";
    }

	

    /**
     * Builds the 31-byte Bulk-Only command block wrapper in little-endian order: signature at 0,
     * tag at 4, expected data length at 8, direction flags at 12 (128 for device-to-host, 0
     * otherwise), LUN at 13, command length at 14 and command bytes from 15. cmd must hold at most
     * 16 bytes to fit. Every caller passes the opcode as tag, and building a block marks ioState
     * busy.
     */
    public byte[] buildCommandBlock(int tag,int expectedLen, byte flags, byte lun, byte[] cmd) throws Exception{
        byte[] cb =  new byte[31];

        RandomAccessFile writeBuffer=new RandomAccessFile();
        writeBuffer.Initialize3(cb,true);
        writeBuffer.WriteInt(cbwSignature, 0);
        writeBuffer.WriteInt(tag, 4);
        writeBuffer.WriteInt(expectedLen, 8);
        writeBuffer.WriteByte(flags, 12);
        writeBuffer.WriteByte(lun, 13);
        writeBuffer.WriteByte((byte) (cmd.length), 14);
        {
            final int step0 = 1;
            final int limit0 = (int)(cmd.length - 1);
            for (int i = 0 ; (step0 > 0 && i <= limit0) || (step0 < 0 && i >= limit0) ; i = ((int)(0 + i + step0)) ) {
                writeBuffer.WriteByte(cmd[i], 15 + i);
            }
        }
        // Marks the transport busy with the opcode as a signed byte; TEST UNIT READY stores 0 and
        // READ CD stores -66, and both differ from STATE_IDLE.
        ioState = cmd[0];
    
        writeBuffer.Close();
        return cb;
    }

    /**
     * MODE SELECT(10) with the PF bit in byte 1 and a 20-byte parameter list length in bytes 7–8;
     * the flags are 0 because senseData travels from host to device.
     */
    public byte[] buildModeSelect() throws Exception{ 
        byte[] buf=null;
    
        if (scsiTransparent) {
            buf = new byte[10];
        }
        else {
            buf = new byte[12];
        }
    
        {
            final int step0 = 1;
            final int limit0 = (int)(buf.length - 1);
            for (int i = 0 ; (step0 > 0 && i <= limit0) || (step0 < 0 && i >= limit0) ; i = ((int)(0 + i + step0)) ) {
                buf[i] = 0;
            }
        }
    
        buf[0] = 0x55;
        buf[1] = 0x10;
    
        buf[7] = 0;
        buf[8] = 0x14;

        return buildCommandBlock(0x55, 0x14, (byte) (0), (byte) (0), buf);
    }

    /**
     * MODE SENSE(10) for page code 1 with a 20-byte allocation length; sendModeSense sizes the
     * data-in request to match.
     */
    public byte[] buildModeSense() throws Exception{
        byte[] buf = null;

        if (scsiTransparent) {
            buf = new byte[10];
        }
        else {
            buf = new byte[10+2];
        }

        {
            final int step0 = 1;
            final int limit0 = (int)(buf.length - 1);
            for (int i = 0 ; (step0 > 0 && i <= limit0) || (step0 < 0 && i >= limit0) ; i = ((int)(0 + i + step0)) ) {
                buf[i] = 0;
            }
        }

        buf[0] = 0x5A;
        buf[2] = 0x1;

        buf[7] = 0;
        buf[8] = 0x14;

        return buildCommandBlock(0x5a,20, (byte) (128), (byte) (0),buf);
    }

    /**
     * READ CAPACITY(10), which returns 8 bytes; only its status is used later.
     */
    public byte[] buildReadCapacity() throws Exception{ {
        byte[] buf = null;
    
        if (scsiTransparent) {
            buf = new byte[10];
        }
        else {
            buf = new byte[10+2];
        }
    
        {
            final int step0 = 1;
            final int limit0 = (int)(buf.length - 1);
            for (int i = 0 ; (step0 > 0 && i <= limit0) || (step0 < 0 && i >= limit0) ; i = ((int)(0 + i + step0)) ) {
                buf[i] = 0;
            }
        }
    
        buf[0] = 0x25;

        return buildCommandBlock(0x25, 0x8, (byte) (128), (byte) (0), buf);
    }}

    /**
     * READ CD: the start sector goes big-endian into bytes 2–5 and the count into byte 8 alone, so
     * sectors must stay within 0–255. For example, lba 15235 (0x3B83) puts 0x3B in byte 4 and 0x83
     * in byte 5. The expected length is 2352 bytes per sector.
     */
    public byte[] buildReadCd(int lba, int sectors) throws Exception{ {
        byte[] buf = new byte[12];

        {
            final int step0 = 1;
            final int limit0 = (int)(buf.length - 1);
            for (int i = 0 ; (step0 > 0 && i <= limit0) || (step0 < 0 && i >= limit0) ; i = ((int)(0 + i + step0)) ) {
                buf[i] = 0;
            }
        }
    
        buf[0] = (byte) 0xBE;

        // LBA inicial, big endian
        buf[1] = 0;
        buf[2] = (byte) (Bit.And(Bit.ShiftRight(lba,24),255));
        buf[3] = (byte) (Bit.And(Bit.ShiftRight(lba,16),255));
        buf[4] = (byte) (Bit.And(Bit.ShiftRight(lba,8),255));
        buf[5] = (byte) (Bit.And(lba,255));
    
        // Nº sectors to read
        buf[8] = (byte) (sectors);

        // Byte 9 value 0x10 selects only the user data field of each sector.
        buf[9] = 0x10;

        return buildCommandBlock(0xbe, 2352 * sectors, (byte) (128), (byte) (0), buf);
    }}

    /**
     * READ TOC format 0 with the MSF bit set in byte 1, so track starts arrive as minute, second
     * and frame. The allocation length in bytes 7–8 is tocLength: 84 gives 0x00 and 0x54.
     */
    public byte[] buildReadToc() throws Exception{ {
        // Always 12 bytes, whatever scsiTransparent says.
        byte[] buf = new byte[12];
    
        {
            final int step0 = 1;
            final int limit0 = (int)(buf.length - 1);
            for (int i = 0 ; (step0 > 0 && i <= limit0) || (step0 < 0 && i >= limit0) ; i = ((int)(0 + i + step0)) ) {
                buf[i] = 0;
            }
        }
    
        buf[0] = 0x43;
        buf[1] = 0x02;
        buf[2] = 0;

        buf[7] = (byte) (Bit.And(Bit.ShiftRight(tocLength, 8),255));
        buf[8] = (byte) (Bit.And(tocLength,255));

        return buildCommandBlock(0x43, tocLength, (byte) (128), (byte) (0), buf);
    }}
    /**
     * The same READ TOC command with an allocation length of 4, fetching only the header with the
     * data length and the track range.
     */
    public byte[] buildReadTocHeaderCdb() throws Exception{ {
        byte[] buf = null;
    
        if (scsiTransparent) {
            buf = new byte[10];
        }
        else {
            buf = new byte[10+2];
        }
    
        {
            final int step0 = 1;
            final int limit0 = (int)(buf.length - 1);
            for (int i = 0 ; (step0 > 0 && i <= limit0) || (step0 < 0 && i >= limit0) ; i = ((int)(0 + i + step0)) ) {
                buf[i] = 0;
            }
        }
    
        buf[0] = 0x43;
        buf[1] = 0x02;
        buf[2] = 0;

        buf[7] = 0;
        buf[8] = 0x4;

        return buildCommandBlock(0x43, 0x4, (byte) (128), (byte) (0), buf);
    }}

    /**
     * START STOP UNIT with Immed set in byte 1 and Start set in byte 4, so the drive is asked to
     * spin up and answer without waiting; no data phase follows.
     */
    public byte[] buildStartStop() throws Exception{ {
        byte[] buf = null;
    
        if (scsiTransparent) {
            buf = new byte[10];
        }
        else {
            buf = new byte[10+2];
        }
    
        {
            final int step0 = 1;
            final int limit0 = (int)(buf.length - 1);
            for (int i = 0 ; (step0 > 0 && i <= limit0) || (step0 < 0 && i >= limit0) ; i = ((int)(0 + i + step0)) ) {
                buf[i] = 0;
            }
        }
    
        buf[0] = 0x1b;
        buf[1] = 0x01;

        buf[4] = 0x01;

        return buildCommandBlock(0x1b, 0, (byte) (0), (byte) (0), buf);
    }}

    /**
     * TEST UNIT READY is an all-zero block, hence tag 0 and no data phase; only its length depends
     * on scsiTransparent.
     */
    public byte[] buildTestUnitReady() throws Exception{ {
        byte[] buf = null;
    
        if (scsiTransparent) {
            buf = new byte[6];
        }
        else {
            buf = new byte[10+2];
        }
    
        {
            final int step0 = 1;
            final int limit0 = (int)(buf.length - 1);
            for (int i = 0 ; (step0 > 0 && i <= limit0) || (step0 < 0 && i >= limit0) ; i = ((int)(0 + i + step0)) ) {
                buf[i] = 0;
            }
        }

        return buildCommandBlock(0, 0, (byte) (128), (byte) (0), buf);
    }}

    /**
     * Like the other requests it only sets the state; the teardown runs on the next processState
     * call.
     */
    public String requestEject() throws Exception{
        state = STATE_EJECT;
        return "";
    }

    /**
     * Returns false with no side effects while another command is in flight. Otherwise it sets the
     * result field to 255 before queueing, so the WAIT state cannot act on the previous status;
     * the other send methods follow the same pattern.
     */
    public boolean sendStartStop() throws Exception{ {
        boolean result = false;
    
        if (ioState==STATE_IDLE) {
            startStopResult = 255;
            byte[] cmd = buildStartStop();
            queueOutRequest(_msg_write_nodata, cmd, cmd.length);
            usbConnection.ContinueListening();

            result = true;
        }
        return result;
    }}

    /**
     * Shared by the connection, playback and ripping sequences, which all poll unitReadyResult.
     */
    public boolean sendTestUnitReady() throws Exception{ {
        boolean result = false;
    
        if (ioState==STATE_IDLE) {
            unitReadyResult = 255;
            byte[] cmd = buildTestUnitReady();
            queueOutRequest(_msg_write_nodata, cmd, cmd.length);
            usbConnection.ContinueListening();

            result = true;
        }
        return result;
    }}

    /**
     * Sends senseData back in a data-out phase; it has to follow a successful MODE SENSE, or
     * senseData still holds the array allocated in class_globals.
     */
    public boolean sendModeSelect() throws Exception{
        boolean result = false;

        if (ioState==STATE_IDLE) {
            modeSelectResult = 255;
            byte[] cmd = buildModeSelect();
            // writeData is read only when the OUT completion of this command block arrives, so it
            // must be set before queueing.
            writeData = senseData;
            queueOutRequest(_msg_write_write, cmd, cmd.length);
            usbConnection.ContinueListening();

            result = true;
        }

        return result;
    }

    /**
     * expectedLength must equal the 20 bytes requested in the command block so the data-in request
     * matches the reply.
     */
    public boolean sendModeSense() throws Exception{
    
        boolean result = false;

        if (ioState==STATE_IDLE) {
            senseResult = 255;
            byte[] cmd = buildModeSense();
        
            expectedLength = 0x14;
            queueOutRequest(_msg_write_read, cmd, cmd.length);
            usbConnection.ContinueListening();
        
            result = true;
        }

        return result;
    }

    /**
     * Parses the mode sense reply big-endian: the mode data length at 0, then, after the 8-byte
     * header, the page code at 8 and the page length at 9. Only when the page code is 1 is byte 10
     * kept in mediaFlag and the first 20 bytes copied into senseData for MODE SELECT.
     */
    public String readModeSenseData() throws Exception{
        RandomAccessFile readBuffer=new RandomAccessFile();

        readBuffer.Initialize3(replyData,false);

        short pl =readBuffer.ReadShort(0);
    

        int pf =readBuffer.ReadUnsignedByte(8);
        int ps =readBuffer.ReadUnsignedByte(9);

        Common.LogImpl("55111815","MS:"+BA.NumberToString(pl)+" "+BA.NumberToString(pf)+" "+BA.NumberToString(ps),0);
    
        if (pf==0x1) {
            mediaFlag = (byte) (readBuffer.ReadUnsignedByte(10));
        
            // replyData is sectorBuffer, far larger than 20 bytes, so this copy stays in bounds.
            converter.ArrayCopy(replyData,0,senseData,0,0x14);

            Common.LogImpl("55111820","MS:"+BA.NumberToString(senseData[0])+" "+BA.NumberToString(senseData[1])+" "+
                                                BA.NumberToString(senseData[2])+" "+BA.NumberToString(senseData[3])+" "+
                                                BA.NumberToString(senseData[4])+" "+BA.NumberToString(senseData[5])+" "+
                                                BA.NumberToString(senseData[6])+" "+BA.NumberToString(senseData[7])+" "+
                                                BA.NumberToString(senseData[8])+" "+BA.NumberToString(senseData[9])+" "+
                                                BA.NumberToString(senseData[10])
                                                ,0);
        }
        readBuffer.Close();

        return "";
    }



    public boolean sendReadCapacity() throws Exception{ {
        boolean result = false;
    
        if (ioState == STATE_IDLE) {
            capacityResult = 255;
        
            byte[] cmd = buildReadCapacity();
            expectedLength = 8;
                            
            queueOutRequest(_msg_write_read, cmd, cmd.length);
            usbConnection.ContinueListening();

            result = true;
        }
        return result;
    }}

    /**
     * Unlike the other send methods, failures while building or queueing are caught and logged,
     * and the method returns false, so the read state retries.
     */
    public boolean sendReadCd(int lba, int sectors) throws Exception{ {
        boolean result = false;

        try {
        
            if (ioState == STATE_IDLE) {
                readErrorCode = 255;
            
                byte[] cmd = buildReadCd(lba, sectors);
                // Must equal the block's expected length; 4 sectors × 2352 = 9408, which exactly
                // fills sectorBuffer.
                expectedLength = sectors * 2352;
                            
                queueOutRequest(_msg_write_read, cmd, cmd.length);
                usbConnection.ContinueListening();
            
                result = true;
            }

        } catch (Exception ex) {ba.setLastException(ex);
            Common.LogImpl("53866638","ReadLBA error",0);  
        }
        return result;
    }}

    /**
     * Depends on tocLength from the header reply; before readTocHeader has run, tocLength is still
     * 0 and the allocation length would be 0.
     */
    public boolean sendReadToc() throws Exception{ {
        boolean result = false;
    
        if (ioState == STATE_IDLE) {
            tocResult = 255;
        
            byte[] cmd = buildReadToc();
            expectedLength = tocLength;
        
             queueOutRequest(_msg_write_read, cmd, cmd.length);
             usbConnection.ContinueListening();

            result = true;
        }
        return result;
    }}

    /**
     * Leaving tocHeaderResult at 255 here is what makes handleCommandReply treat the next 0x43
     * reply as a header rather than a full TOC.
     */
    public boolean sendReadTocHeader() throws Exception{ {
        boolean result = false;
    
        if (ioState == STATE_IDLE)
        {
            tocHeaderResult = 255;
            tocReady = false;
        
            byte[] cmd = buildReadTocHeaderCdb();
            expectedLength = 4;
        
            queueOutRequest(_msg_write_read, cmd, cmd.length);
            usbConnection.ContinueListening();

            result = true;
        }
        return result;
    }}

    /**
     * Called with the tag of every status wrapper, and with tag 255 for data replies. For a known
     * command it records the status in the matching result field and sets ioState back to
     * STATE_IDLE, which lets the next send proceed. A tag that matches no case is only logged, and
     * ioState stays busy.
     */
    public String handleCommandReply(int tag, int status, int residue,byte[] data) throws Exception{
    
        Common.LogImpl("54587521","D:"+BA.NumberToString(tag)+" "+BA.NumberToString(status)+" "+BA.NumberToString(residue),0);

        switch (tag) {
            case 0x0: {
            
                unitReadyResult = status;
                ioState = STATE_IDLE;
                break;
            }

            case 0x1b: {
                startStopResult = status;
                ioState = STATE_IDLE;
                break;
            }

            case 0x25: {
                capacityResult = status;
            
                ioState = STATE_IDLE;
                break;
            }

            // Both TOC requests share opcode 0x43, and tocHeaderResult tells them apart: while it
            // is 255 the reply is a header, afterwards it is the full TOC. A non-zero status goes to
            // the result that was awaited, so the waiting state sends that request again.
            case 0x43: {
                if (status==0) {
                    if (tocHeaderResult == 0) {
                        parseToc();
                    
                        tocResult = 0;
                    }
                    else {
                        readTocHeader();
                    
                        tocHeaderResult = 0;
                    }
                }
                else if (tocHeaderResult == 0)
                    tocResult = status;
                else
                    tocHeaderResult = status;
            
                ioState = STATE_IDLE;
                break;
            }

            case 0x55: {
                modeSelectResult = status;
                ioState = STATE_IDLE;
                break;
            }

            // The reply is parsed before senseResult is published, so senseData is ready when
            // STATE_WAIT_MODE_SENSE moves on.
            case 0x5A: {
                if (status==0)
                    readModeSenseData();
                senseResult = status;
            
                ioState = STATE_IDLE;
                break;
            }

            // Any non-zero READ CD status is also logged for the user before the read state
            // decides whether to retry.
            case 0xBE: {
                if (status != 0)
                    addLog("Read Error " + BA.NumberToString(status));
            
                readErrorCode = status;
            
                ioState = STATE_IDLE;
                break;
            }

            // Datos recibidos del dispositivo
            case 0xFF: {
                // Copies at most sectorBuffer.length bytes, so a larger reply is truncated rather
                // than overflowing.
                int copyLength = Math.min(data.length, sectorBuffer.length);
                converter.ArrayCopy(data,0,sectorBuffer,0,copyLength);
                // replyData always refers to the whole sectorBuffer, so its length stays
                // sectorsPerBuffer × 2352 however many bytes arrived, and the parsers read it by
                // offset.
                replyData = sectorBuffer;
                break;
            }

            default: {
                Common.LogImpl("54587563","Nope",0);
                break;
            }

        }

        return "";
    }

    
    /**
     * Queues an IN transfer of bufferSize bytes, named for the phase it carries, into a fresh
     * array; a queueing failure is logged and not retried.
     */
    public String queueInRequest(String name,int bufferSize) throws Exception{ {
    
        final UsbDeviceConnectionWrapper.UsbRequestWrapper inReq = obtainUsbRequest(false);
        inReq.setName(name);
    
        try {
            byte[] inBuf = new byte[bufferSize];
            inReq.Queue(inBuf, inBuf.length);
        } catch (Exception ex) {ba.setLastException(ex);
            Common.LogImpl("54784136","SendIn Error:" + Common.LastException(getActivityBA()).getMessage(),0);
            addLog("USB in Error");
        }
        return "";
    }}
    /**
     * Queues the whole of buffer on the OUT endpoint under name; a queueing failure is only
     * logged, and callers still report the command as sent.
     */
    public String queueOutRequest(String name,byte[] buffer,int bufferSize) throws Exception{ {
        final UsbDeviceConnectionWrapper.UsbRequestWrapper outReq = obtainUsbRequest(true);
    
        outReq.setName(name);
    
        try {
            outReq.Queue(buffer, buffer.length);
           
        } catch (Exception ex) {ba.setLastException(ex);
            Common.LogImpl("54718599","SendOut Error" + Common.LastException(getActivityBA()).getMessage(),0);
            addLog("USB out Error");
        }
        return "";
    }}

    
    /**
     * Returns a finished request to a pool for reuse; callers must pass the pool of the request's
     * own direction, because obtainUsbRequest hands pooled objects out without rebinding them.
     */
    public String recycleRequest(UsbDeviceConnectionWrapper.UsbRequestWrapper req,List recycleList) throws Exception{
        recycleList.Add(req.getObject());

        return "";
    }

    /**
     * Takes the oldest pooled request for the direction when one exists, otherwise creates one
     * bound to the matching bulk endpoint. A pooled entry is removed when handed out, so the pool
     * never offers it twice.
     */
    public UsbDeviceConnectionWrapper.UsbRequestWrapper obtainUsbRequest(boolean useOut) throws Exception {
        final UsbDeviceConnectionWrapper.UsbRequestWrapper req = new UsbDeviceConnectionWrapper.UsbRequestWrapper();
    
        List reqList;
        if (useOut)
            reqList = outRequests;
        else
            reqList = inRequests;
    
        if (reqList.getSize() == 0) {
            if (useOut)
                req.Initialize(usbConnection,outEndpoint.getObject());
            else
                req.Initialize(usbConnection,inEndpoint.getObject());
        }
        else {
            req.setObject((UsbRequest)(reqList.Get(0)));
            reqList.RemoveAt(0);
        }
        return req;
    }




    //Resetea la unidad, limpia los endpoints y empieza a escuchar
    public String resetEndpoints() throws Exception{
        // Issues the Bulk-Only mass storage reset (class request 0xFF to the interface), then
        // CLEAR_FEATURE ENDPOINT_HALT on both bulk endpoints, each with a one-second timeout. It
        // then starts listening so completions reach _connection_newdata. Any exception is logged,
        // and listening is not started.
        if (usbConnection.IsInitialized()) {
            try {
            
                //Control Transfer(RequestType      , Request     , WValue, WIndex,Buffer                   ,Lenght, Timeout)
            
                int result = usbConnection.ControlTransfer(0x01 | 0x20, 0xFF, 0, interfaceNumber, null, 0, 1000);
                Common.LogImpl("54653060","Reset:"+BA.NumberToString(result),0);
            
                // Request type 0x02 targets an endpoint, request 0x01 is CLEAR_FEATURE, and value
                // 0 selects the halt feature of the endpoint given by its address.
                result = usbConnection.ControlTransfer(0x02 | 0x00, 0x01, 0, inEndpoint.getAddress(), null, 0, 1000);

                Common.LogImpl("54653066","Clear:"+BA.NumberToString(result)+" "+BA.NumberToString(inEndpoint.getAddress()),0);
            
                result = usbConnection.ControlTransfer(0x02 | 0x00, 0x01, 0, outEndpoint.getAddress(), null, 0, 1000);

                Common.LogImpl("54653073","Clear:"+BA.NumberToString(result)+" "+BA.NumberToString(outEndpoint.getAddress()),0);

                //Inicio recepción de datos
                usbConnection.StartListening(ba, "connection");
            
            }
            catch (Exception e) {ba.setLastException(e);
                Common.LogImpl("54653079","Reset fail",0);
            }

        }

        return "";
    }

       
    /**
     * Scans every attached device and interface for a bulk-only mass storage interface of subclass
     * 2, 5 or 6. No loop stops on a match, so the last matching interface found sets usbDevice,
     * usbInterface, interfaceNumber, the bulk endpoints and scsiTransparent.
     */
    public String findCdDrive() throws Exception{
        UsbManagerWrapper.UsbDeviceWrapper[] devices = new UsbManagerWrapper.UsbDeviceWrapper[0];
        {
            int insValE = 0;
            final int step0 = 1;
            final int limit0 = (int)(devices.length - 1);
            for (insValE = 0; (step0 > 0 && insValE <= limit0) || (step0 < 0 && insValE >= limit0) ; insValE = insValE + step0 ) {
                devices[insValE] = new UsbManagerWrapper.UsbDeviceWrapper();
            }
        }
        devices = usbManager.GetDevices();
    
        // Clearing usbDevice first lets IsInitialized below report whether this scan found
        // anything.
        usbDevice.setObject((UsbDevice)(Common.Null));

        UsbManagerWrapper.UsbInterfaceWrapper ui = null;
        {
            int insValE = 0;
            final int step0 = 1;
            final int limit0 = (int)(devices.length - 1);
            for (insValE = 0; (step0 > 0 && insValE <= limit0) || (step0 < 0 && insValE >= limit0) ; insValE = insValE + step0 ) {
                UsbManagerWrapper.UsbDeviceWrapper dev = devices[insValE];
            
                Common.LogImpl("53211273",dev.getDeviceName(),0);
            
                int i = 0;
                int step8 = 1;
                int limit8 = (int)(dev.getInterfaceCount() - 1);
                for (i = 0; (step8 > 0 && i <= limit8) || (step8 < 0 && i >= limit8) ; i = i + step8 ) {
                    ui = new UsbManagerWrapper.UsbInterfaceWrapper();
                
                    ui.setObject(dev.GetInterface(i));
                
                    Common.LogImpl("53211278",BA.NumberToString(i)+" "+BA.NumberToString(ui.getInterfaceProtocol())+" "+BA.NumberToString(ui.getInterfaceClass())+" "+BA.NumberToString(ui.getInterfaceSubclass()),0);
                
                    // Mass storage (8), subclases 2/5/6, protocolo bulk-only (80)
                    if (ui.getInterfaceClass() == 8 && (ui.getInterfaceSubclass() == 2 || ui.getInterfaceSubclass() == 5 || ui.getInterfaceSubclass() == 6)  && ui.getInterfaceProtocol() == 80) {
                        if (ui.getInterfaceSubclass() == 6) 
                            scsiTransparent = true;
                        else
                            scsiTransparent = false;
                        
                       
                        usbDevice = dev;
                        usbInterface = ui;
                        interfaceNumber = i;
                    
                        int i2 = 0;
                        int step18 = 1;
                        int limit18 = (int)(usbInterface.getEndpointCount() - 1);
                        for (i2 = 0; (step18 > 0 && i2 <= limit18) || (step18 < 0 && i2 >= limit18) ; i2 = i2 + step18 ) {
                            UsbManagerWrapper.UsbEndpointWrapper ue = usbInterface.GetEndpoint(i2);

                            // 2 = bulk, 128 = IN, 0 = OUT
                            if (ue.getType() == 2) {
                                if (ue.getDirection() == 128)
                                    inEndpoint = ue;
                                else if (ue.getDirection() == 0)
                                    outEndpoint = ue;
                            }
                        }
                    }
                }
            }}

        // When nothing matched, the first device's first interface is described in the log to help
        // identify the attached hardware.
        if (usbDevice.IsInitialized()==false) {
            if (devices.length>0)
            {
                UsbManagerWrapper.UsbDeviceWrapper dev = devices[0];

                ui.setObject(dev.GetInterface(0));
                addLog("No CD driver:" + BA.NumberToString(devices.length) + " "+BA.NumberToString(ui.getInterfaceClass())+"  "+BA.NumberToString(ui.getInterfaceSubclass())+" "+BA.NumberToString(ui.getInterfaceProtocol())+" "+dev.getDeviceName());
            }    
            else
                addLog("Didn't find any device");
        }
        else {
            addLog("Found CD driver");
        }

        return "";
    }

    //Abrimos el dispositivo USB
    public boolean openDevice() throws Exception{
        // Returns false on any exception, which leaves STATE_OPEN to retry; the connection is
        // opened with forced claiming of usbInterface.
        boolean result = true;
    
        try
        {
            usbConnection =usbManager.OpenDevice(usbDevice.getObject(), usbInterface.getObject(), true);

            addLog("Start Loading");

        }
        catch (Exception ex)
        {
            ba.setLastException(ex);
            addLog("Loading fail");
            result = false;
        }
    
        return result;
    }


    /**
     * Runs at the start of every connect. Listening stops, an earlier connection is closed and
     * both pools are emptied because pooled requests belong to the previous connection, and
     * ioState and the permission flag are reset so the new sequence can send commands and ask
     * again.
     */
    public String initUsb() throws Exception {
        addLog("Init USB");
        usbManager.Initialize();

        usbConnection.StopListening();
        if (usbConnection.IsInitialized())
            usbConnection.CloseSynchronous();
        outRequests.Clear();
        inRequests.Clear();

        ioState = STATE_IDLE;

        permissionRequested= false;

        return "";
    }

    /**
     * Entry point for the B4A runtime: it builds the BA and resets all fields, then prepares the
     * log list before anything is written to it, and leaves the machine in STATE_INIT.
     */
    public String _initialize(BA ba) throws Exception {
        innerInitialize(ba);
        initLog();
        state = STATE_INIT;
    
        return "";
    }

    /**
     * True only in states 20 to 24, the playback range; rip states do not count.
     */
    public boolean isPlaybackActive() throws Exception{
        boolean activeState = false;
        if (state>=STATE_PLAY_TRACK && state<=STATE_PLAY_WRITE)
            activeState = true;

        return activeState;
    }

  
    public String addLog(String msg) throws Exception{
        logMessages.Add(msg);
        return "";
    }

    public String clearLog(String msg) throws Exception{
        logMessages.Clear();
        return "";
    }
    /**
     * Must run before addLog; _initialize calls it right after class_globals creates the list.
     */
    public String initLog() throws Exception{
        logMessages.Initialize();
        return "";
    }


    /**
     * Converts minute, second and frame (75 frames per second) to a sector address and removes the
     * 150-frame offset: 0:02:00 gives 0, and 3:25:10 gives (180 + 25) × 75 + 10 − 150 = 15235.
     */
    public int msfToLba(int m,int s,int f) throws Exception {
        return (((60 * m) + s) * 75) + f - 150;
    }

    /**
     * Parses a READ TOC reply big-endian: a 4-byte header, then one 8-byte descriptor per entry,
     * lead-out included. Each entry's M, S and F start is converted to an LBA, and each length is
     * the gap to the next entry's start.
     */
    public String parseToc() throws Exception {

        RandomAccessFile readBuffer = new RandomAccessFile();
        readBuffer.Initialize3(replyData,false);

        toc.Initialize();
        toc.datalen = readBuffer.ReadShort(0);
        toc.firsttrk = readBuffer.ReadUnsignedByte(2);
        toc.lasttrk = readBuffer.ReadUnsignedByte(3);
        // The data length counts the bytes after its own two-byte field, so (datalen − 2) / 8
        // descriptors follow; datalen 90 gives 11 entries, 10 tracks plus the lead-out.
        int trkcount =(int)((toc.datalen - 2) / 8.0);
        // Caps the count to what the buffer holds, (9408 − 4) / 8 = 1175 with the default
        // sectorBuffer, and a negative count becomes 0.
        int maxTracks = (replyData.length - 4) / 8;
        if (trkcount > maxTracks)
            trkcount = maxTracks;
        if (trkcount < 0)
            trkcount = 0;
        _toctrk[] tracks =new _toctrk[trkcount];
        {
            int insValE = 0;
            final int step2 = 1;
            final int limit2 = (int)(tracks.length - 1);
            for (insValE = 0; (step2 > 0 && insValE <= limit2) || (step2 < 0 && insValE >= limit2) ; insValE = insValE + step2 ) {
                tracks[insValE] = new _toctrk();
            }
        }

        int lastIndex = trkcount - 1;
        {
            final int step3 = 1;
            final int limit3 = (int)(lastIndex);
            for (int i = 0; (step3 > 0 && i <= limit3) || (step3 < 0 && i >= limit3) ; i = ((int)(0 + i + step3)) ) {
                // Descriptor i starts at 4 + 8i: its byte 1 is ADR/control, byte 2 the track
                // number, and bytes 5–7 the MSF start.
                tracks[i].adrctr = readBuffer.ReadUnsignedByte(5 + (i * 8));
                tracks[i].trknum = readBuffer.ReadUnsignedByte(6 + (i * 8));

                tracks[i].M = readBuffer.ReadUnsignedByte(9 + (i * 8));
                tracks[i].S = readBuffer.ReadUnsignedByte(10 + (i * 8));
                tracks[i].F = readBuffer.ReadUnsignedByte(11 + (i * 8));
            
                tracks[i].LBA = msfToLba(tracks[i].M, tracks[i].S, tracks[i].F);
    
                tracks[i].enable = true;
            }
        }
        
        // Lengths run only to the second-last entry because each uses its successor; starts of 0
        // and 15235 give the first entry a Len of 15235.
        lastIndex = trkcount - 1 - 1;
    
        {
            final int step13 = 1;
            final int limit13 = (int)(lastIndex);
            for (int i = 0; (step13 > 0 && i <= limit13) || (step13 < 0 && i >= limit13) ; i = ((int)(0 + i + step13)) ) {
                tracks[i].Len = tracks[i + 1].LBA - tracks[i].LBA;
            }
        }
    
        toc.toctrks = tracks;

        // The reported count comes from the header's track range, limited to the descriptor count
        // and floored at 0; a range of 1 to 10 gives 10.
        toc.totaltrk = toc.lasttrk - toc.firsttrk + 1;
        if (toc.totaltrk > tracks.length)
            toc.totaltrk = tracks.length;
        if (toc.totaltrk < 0)
            toc.totaltrk = 0;
        addLog("The CD has " + BA.NumberToString(toc.totaltrk) + " Track(s)");

        tocReady = true;

        readBuffer.Close();

        return "";
    }

    /**
     * Reads the 4-byte header reply and derives tocLength, the allocation length for the full TOC;
     * it resets toc, so descriptors from an earlier read are dropped.
     */
    public String readTocHeader() throws Exception {
        RandomAccessFile readBuffer = new RandomAccessFile();
        readBuffer.Initialize3(replyData,false);
    
        toc.Initialize();
        toc.datalen = readBuffer.ReadShort(0);
        toc.firsttrk = readBuffer.ReadUnsignedByte(2);
        toc.lasttrk = readBuffer.ReadUnsignedByte(3);
    
        toc.totaltrk = toc.lasttrk - toc.firsttrk + 1;
    
        // datalen + 2 is clamped between 4 and sectorBuffer.length: datalen 82 gives 84, and a
        // very large value is cut to 9408 so the reply fits the receive buffer.
        tocLength = Math.min(Math.max(toc.datalen + 2, 4), sectorBuffer.length);
    
        readBuffer.Close();

        return "";
    }



    /**
     * track is a 1-based index into toc.toctrks; out-of-range values, or a TOC never read, leave
     * the state untouched. Otherwise it sets the range and starts with TEST UNIT READY on the next
     * processState.
     */
    public String playTrack(int track) throws Exception {
    
        if (toc.IsInitialized && track >= 1 && track <= toc.toctrks.length){
            currentTrack = track;
            int startlba = toc.toctrks[track - 1].LBA;
            int endlba = toc.toctrks[track - 1].LBA + toc.toctrks[track - 1].Len;

            playStart = startlba;
            playEnd = endlba;
            currentLba = startlba;
            state = STATE_PLAY_TRACK;
        }

        return "";
    }

    public String stopPlayback() throws Exception {
        state = STATE_IDLE;
        return "";
    }

    /**
     * Opens Track N.wav in outputDirectory and, if the track exists, writes a provisional header
     * sized for the whole track and arms the rip sequence. The file is opened before the track
     * number is checked, and closed again when there is no such track.
     */
    public String ripTrackWav(int trackNumber) throws Exception {
        trackLabel="Track "+BA.NumberToString(trackNumber);
    
        fileName = trackLabel + ".wav";

        outputFile.Initialize2(outputDirectory, fileName, false, true);

        if (toc.IsInitialized && trackNumber >= 1 && trackNumber <= toc.toctrks.length){

            currentTrack = trackNumber;
            int startlba = toc.toctrks[trackNumber - 1].LBA;
            int endlba = toc.toctrks[trackNumber - 1].LBA + toc.toctrks[trackNumber - 1].Len;

            // Los datos de audio empiezan tras la cabecera WAV de 44 bytes
            writtenBytes = 44;
            // The int product fits CD lengths: an 18000-sector four-minute track gives 18000 ×
            // 2352 = 42,336,000 bytes.
            trackDataBytes = (endlba-startlba)*2352;
            writeWavHeader(trackDataBytes);

            playStart = startlba;
            playEnd = endlba;
            currentLba = startlba;

            state = STATE_RIP_TRACK;
        }
        else
            outputFile.Close();

        return "";
    }


    /**
     * The MP3 path's rip: exactly the steps of ripTrackWav, opening the same file name for the
     * given track, which the encoder then reads.
     */
    public String ripTrackWavForMp3(int trackNumber) throws Exception {

        trackLabel="Track "+BA.NumberToString(trackNumber);
        fileName = trackLabel + ".wav";

        outputFile.Initialize2(outputDirectory, fileName, false, true);

        if (toc.IsInitialized && trackNumber >= 1 && trackNumber <= toc.toctrks.length){
            currentTrack = trackNumber;
            int startlba = toc.toctrks[trackNumber - 1].LBA;
            int endlba = toc.toctrks[trackNumber - 1].LBA + toc.toctrks[trackNumber - 1].Len;

            writtenBytes = 44;
            trackDataBytes = (endlba-startlba)*2352;
            writeWavHeader(trackDataBytes);

            playStart = startlba;
            playEnd = endlba;
            currentLba = startlba;

            state = STATE_RIP_TRACK;
        }
        else
            outputFile.Close();


        return "";
    }

    /**
     * Takes effect on the next processState, which finalizes the file wherever the rip stopped.
     */
    public String requestRipStop() throws Exception {
        state = STATE_RIP_STOP;
        return "";
    }

    /**
     * Writes a 44-byte PCM WAV header for CD audio at fixed offsets: chunk identifiers, a RIFF
     * size of 36 + data, a 16-byte fmt chunk, and the data size at 40. It also stores the format
     * in sampleRate, bitsPerSample and channels.
     */
    public String writeWavHeader(long dataByteCount) throws Exception {
        sampleRate =44100;
        bitsPerSample =16;
        channels = 2;

        outputFile.WriteBytes(new byte[] {(byte) Common.Asc(BA.ObjectToChar("R")),(byte) Common.Asc(BA.ObjectToChar("I")),(byte) Common.Asc(BA.ObjectToChar("F")),(byte) Common.Asc(BA.ObjectToChar("F"))}, 0, 4, 0);
        outputFile.WriteInt(36 + (int) (dataByteCount),4);
        outputFile.WriteBytes(new byte[] {(byte) Common.Asc(BA.ObjectToChar("W")),(byte) Common.Asc(BA.ObjectToChar("A")),(byte) Common.Asc(BA.ObjectToChar("V")),(byte) Common.Asc(BA.ObjectToChar("E"))}, 0, 4, 8);
        outputFile.WriteBytes(new byte[] {(byte) Common.Asc(BA.ObjectToChar("f")),(byte) Common.Asc(BA.ObjectToChar("m")),(byte) Common.Asc(BA.ObjectToChar("t")),(byte) Common.Asc(BA.ObjectToChar(" "))}, 0, 4, 12);
    
        outputFile.WriteInt(16, 16);

        // Format code 1 means uncompressed PCM.
        outputFile.WriteShort((short) (1),20);
        outputFile.WriteShort((short) (channels),22);
        outputFile.WriteInt(sampleRate, 24);
        
        // The byte rate is 44100 × 16 × 2 / 8 = 176400 bytes per second; the block align below is
        // 2 × 16 / 8 = 4 bytes per stereo frame.
        int byteRate = sampleRate * bitsPerSample * channels / 8;
        outputFile.WriteInt(byteRate, 28);
     
        outputFile.WriteShort((short) (channels * bitsPerSample / 8), 32);
        outputFile.WriteShort((short) (bitsPerSample),34);

        outputFile.WriteBytes(new byte[] {(byte) Common.Asc(BA.ObjectToChar("d")),(byte) Common.Asc(BA.ObjectToChar("a")),(byte) Common.Asc(BA.ObjectToChar("t")),(byte) Common.Asc(BA.ObjectToChar("a"))},0,4,36);
        outputFile.WriteInt((int) (dataByteCount),40);

        return "";
    }

    /**
     * Rewrites both size fields from writtenBytes, then flushes and closes; a rip method must
     * reopen outputFile before it is written again.
     */
    public String finalizeWavFile() throws Exception {
        outputFile.WriteInt((int) (writtenBytes - 8),4);
        outputFile.WriteInt((int) (writtenBytes - 44),40);
        outputFile.Flush();
        outputFile.Close();
        return "";
    }

    /**
     * Does not look up subs by name: it records the sender and always reports the sub as not
     * found.
     */
    @Override
    public Object callSub(String sub, Object sender, Object[] args) throws Exception {
        BA.senderHolder.set(sender);
        return BA.SubDelegator.SubNotFound;
    }
}
