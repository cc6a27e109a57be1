/*
 * Routes each message that carries an FSM extension to a per-message finite state machine, found
 * in a Hashtable by the extension's unique ID. When the ID is new, the machine is taken from a
 * preallocated pool, or a new one is created. Outgoing messages go through the same processMessage
 * path and are then written to a blocking MessageBuffer. Incoming messages are buffered first, and
 * then the service's meta operations decide whether the message is forwarded. Extension headers
 * for new messages come from two builders: one packs a service number, a random source ID and a
 * rolling counter, and the other packs a stream ID and a per-stream sequence number. start and
 * stop move through a four-state lifecycle under one lock, and running counters are published as
 * read-only statistics.
 */
package dradadex;

import dradadex.util.XmlUtil;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;

import org.apache.xpath.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The MessageStore keeps the finite state machines of the messages currently
 * in the network, indexed by their unique IDs, and passes messages to them.
 * Data messages as well as control messages are handled. Finished FSMs can be
 * removed from the MessageStore.
 */

public class MessageStore implements I_Stats {

    /**
     * When true, receiveMessage and processMessage print trace lines to standard output.
     */
    protected boolean debug = false;

    /**
     * Maps each unique ID, turned into an ISO-8859-1 String, to its I_MessageStoreFSM. That
     * charset maps every byte to exactly one char, so equal byte arrays give equal keys and
     * different arrays give different keys, which raw byte[] keys would not do. The whole table is
     * also handed to MessageStoreFSM_Sync for queries, and timerExpired searches its values.
     */
    protected Hashtable store = new Hashtable();

    /**
     * Supplies the local logical address and the socketAdapter timer service, and is handed to
     * every FSM this store builds.
     */
    protected OL_Socket socket;

    protected DradaDexConfig config;

    /**
     * Replaced by a fresh Message_Processor on every start; myStop asks this instance to die and
     * then waits for it.
     */
    private Message_Processor messageProcessor;

    /**
     * Buffer for messages sent and received by the message store.
     */
    protected MessageBuffer buffer;

    /**
     * Notification handler.
     */
    protected NotificationHandler notificationHandler = null;

    /**
     * Finite state machine service numbers. These numbers identify the FSM
     * being used and are passed in the FSM Extension.
     */
    public static final short FSM_NO_SERVICE = 0;

    /**
     * The numbers 1 to 7 are exactly the ones isValidServiceNumber accepts; 0 is rejected by
     * setFSMCallback.
     */
    public static final short FSM_H2H_ACK = 1;

    public static final short FSM_E2E_ACK = 2;

    public static final short FSM_DUPLICATE_ELIMINATION = 3;

    public static final short FSM_SYNCHRONIZATION = 4;

    public static final short FSM_INCAST = 5;

    public static final short FSM_BEST_EFFORT_ORDERING = 6;
    
    public static final short FSM_NAMING = 7;

    /**
     * Message types returned by getMsgType.
     */
    public static final short STREAM_MESSAGE = 0;

    /**
     * getMsgType returns this for services 1 to 5, STREAM_MESSAGE for 6 and 7, and OTHER_MESSAGE
     * for anything else.
     */
    public static final short MESSAGESTORE_MESSAGE = 1;

    public static final short OTHER_MESSAGE = 2;

    /**
     * Returns the constant's name for a known number, or a placeholder text for any other, e.g. 9
     * gives "<UNKNOWN FSMID: 9>".
     */
    private static final String serviceNumberToString(short n) {
        switch (n) {
        case FSM_NO_SERVICE:
            return "FSM_NO_SERVICE";
        case FSM_H2H_ACK:
            return "FSM_H2H_ACK";
        case FSM_E2E_ACK:
            return "FSM_E2E_ACK";
        case FSM_DUPLICATE_ELIMINATION:
            return "FSM_DUPLICATE_ELIMINATION";
        case FSM_SYNCHRONIZATION:
            return "FSM_SYNCHRONIZATION";
        case FSM_INCAST:
            return "FSM_INCAST";
        case FSM_BEST_EFFORT_ORDERING:
            return "FSM_BEST_EFFORT_ORDERING";
        case FSM_NAMING:
            return"FSM_NAMING";
        default:
            return "<UNKNOWN FSMID: " + n + ">";
        }
    }

    /**
     * Used to give unique IDs to messages using FSMs.
     */
    private short counter;

    {
        // The counter starts from a Random seeded with the current time, narrowed to a short, so
        // the IDs built by getMessageServiceExtension do not start from a fixed point.
        counter = (short) Math.abs((short) (new Random(System
                .currentTimeMillis()).nextInt()));
    }

    private static int COUNTER_MAX_VALUE = 65535;

    /**
     * timer for soliciting global synchronization
     */

    private class QueryTimer {
    }

    /**
     * Next sequence number to write per stream ID, keyed by the ID's bytes as ISO-8859-1 text.
     */
    private HashMap streamsequence = new HashMap();

    /**
     * HashMap containing the MetaOps implementations for each FSM
     */
    private static HashMap FSMMetaOpsTable;

    /**
     * callbacks registered for the different services
     */
    protected static HashMap fsmCallbacks;

    /**
     * Static and synchronized on the class, so registrations from different stores cannot
     * interleave. FSM_NO_SERVICE is refused with a warning exception. FSM_BEST_EFFORT_ORDERING
     * accepts only a StreamManager. Any other number passes unchecked.
     */
    protected static synchronized void setFSMCallback(short number,
            I_ReceiveCallback callback) {
        switch (number) {
        case FSM_NO_SERVICE:
            throw new DradaDexWarningRuntimeException(
                    "Invalid service specified");
        case FSM_BEST_EFFORT_ORDERING:
            if (!(callback instanceof StreamManager))
                throw new DradaDexFatalRuntimeException(
                        "Stream callback must be a StreamManager");
            break;
        }
        // Keyed by a boxed Short. A second registration for the same number replaces the first.
        fsmCallbacks.put(new Short(number), callback);
    }

    /**
     * True only when the text at the Sync path equals "Synchronization". It decides whether Sync
     * FSMs are preallocated and whether start schedules the query timer.
     */
    private boolean synchronization;

    /**
     * Delay passed to setTimer for the first QueryTimer; later queries use
     * MessageStoreFSM_Sync.synchronizationPeriod instead.
     */
    private long initialSynchronizationDelay;

    /**
     * Wall-clock milliseconds of the latest query attempt. It is reported as SendQueryTime and
     * stays 0 until the first QueryTimer fires.
     */
    private long startQueryTime;

    /**
     * State for starting and stopping the message processor
     */
    protected static final int STOPPED = 0;

    /**
     * The lifecycle runs STOPPED, STARTING, STARTED, STOPPING and back to STOPPED. Every
     * transition is made while holding stateGuard.
     */
    protected static final int STARTING = 1;

    protected static final int STARTED = 2;

    protected static final int STOPPING = 3;

    private int state;

    /**
     * Monitor for state. start and stop wait on it while another transition is in progress.
     */
    private Object stateGuard = new Object();

    /**
     * myStop waits on this monitor and rechecks messageProcessor.isDead after every wakeup.
     */
    protected Object deathGuard = new Object();

    /**
     * statistics of MessageStore
     */
    private int dataMessagesReceived = 0;

    /**
     * Sum of the sizes of the type-2 extension over every data message processed.
     */
    private long dataBytesReceived = 0;

    /**
     * Counts processed messages that lack a type-2 extension.
     */
    private long controlMessagesReceived = 0;

    /**
     * Raised only through incrementRetransmissionCount.
     */
    private int numberOfRetransmissions = 0;

    private StatsProcessor statsPro;

    /**
     * Read from the StatName setting. Every statistics inner class also uses it as the name in its
     * schema element and its exceptions.
     */
    private String statisticsName;

    /**
     * FSM pool
     */
    protected FSMPool fsmPool;

    /**
     * Creates a new <code>MessageStore</code> instance.
     * 
     * @param s
     *                a <code>OL_Socket</code> value
     */

    public MessageStore(OL_Socket s, DradaDexConfig config) {

        // Kept for the FSMs and timers built later in the constructor and in createFSMPool.
        this.socket = s;

        this.config = config;

        // Starting in STOPPED is what lets the first start call proceed.
        state = STOPPED;

        /* get parameters from config file */

        synchronization = config.getTextAttribute(
                XmlUtil
                        .createXPath("/Public/NetworkService/EnhancedDelivery/Sync"))
                .equals("Synchronization");

        // Only consulted when start schedules the first query.
        initialSynchronizationDelay = config
                .getPositiveLongAttribute(XmlUtil
                        .createXPath("/Public/NetworkService/EnhancedDelivery/Sync/Synchronization/InitSync"));

        // These are static fields, so the last MessageStore constructed sets the period and rate
        // for every Sync FSM in the JVM.
        MessageStoreFSM_Sync.synchronizationPeriod = config
                .getPositiveLongAttribute(XmlUtil
                        .createXPath("/Public/NetworkService/EnhancedDelivery/Sync/Synchronization/SyncPeriod"));

        MessageStoreFSM_Sync.maximumTransmissionRate = config
                .getPositiveIntAttribute(XmlUtil
                        .createXPath("/Public/NetworkService/EnhancedDelivery/Sync/Synchronization/MaxTransmissionRate"));

        // Capacity handed to the MessageBuffer that both sendMessage and receiveMessage write
        // into.
        int size = config.getIntAttribute(XmlUtil
                .createXPath("/Public/NetworkService/EnhancedDelivery/MessageBufferSize"));

        buffer = new MessageBuffer(config, size, "Message Store");

        // Must run before createFSMPool, because preallocating the naming FSM registers it with
        // statsPro, which would still be null otherwise.
        InitStatisticsStructure();

        // Pool sizes come from the configuration, so at this point every preallocated FSM already
        // exists.
        createFSMPool();

        // Read after the pool is built. Until this point the field keeps its initializer value of
        // false, which only createFSM consults.
        namingServiceStarted=config.booleanFromYesNoString(config.getTextAttribute(XmlUtil.createXPath("/Public/NetworkService/Naming/StartService")));
    }


    /**
     * create an FSM pool for various services
     */
    public void createFSMPool() {

        // Replaces the pool reference, so calling this method again starts from an empty pool.
        this.fsmPool = new FSMPool();

        // Preallocate global ACK FSMs
        int numGlobalACK = config
                .getIntAttribute(XmlUtil
                        .createXPath("/Public/NetworkService/EnhancedDelivery/GlobalACK/PreAllocatedFSMs"));

        // Preallocate local ACK FSMs
        int numLocalACK = config
                .getIntAttribute(XmlUtil
                        .createXPath("/Public/NetworkService/EnhancedDelivery/LocalACK/PreAllocatedFSMs"));

        // Preallocate duplicate elimination FSMs
        int numDupElim = config
                .getIntAttribute(XmlUtil
                        .createXPath("/Public/NetworkService/EnhancedDelivery/DuplicateElimination/PreAllocatedFSMs"));

        // preallocate Incast FSMs
        int numIncast = config
                .getIntAttribute(XmlUtil
                        .createXPath("/Public/NetworkService/EnhancedDelivery/Incast/PreAllocatedFSMs"));

        // preallocate Best-Effort Ordering FSMs
        int numOrdering = config
                .getIntAttribute(XmlUtil
                        .createXPath("/Public/NetworkService/EnhancedDelivery/Best-Effort-Ordering/PreAllocatedFSMs"));

        // Each loop adds the configured count of one FSM type. A count of zero or less adds
        // nothing, and those services then fall back to createFSM.
        for (int index = 0; index < numGlobalACK; index++) {
            fsmPool.addFSMInstance(new MessageStoreFSM_E2EACK(socket, this,
                    config), FSM_E2E_ACK);
        }

        for (int index = 0; index < numLocalACK; index++) {
            fsmPool.addFSMInstance(new MessageStoreFSM_H2HACK(socket, this,
                    config), FSM_H2H_ACK);
        }

        for (int index = 0; index < numDupElim; index++) {
            fsmPool.addFSMInstance(new MessageStoreFSM_DuplicateElimination(
                    socket, this, config), FSM_DUPLICATE_ELIMINATION);
        }

        for (int index = 0; index < numIncast; index++) {
            fsmPool.addFSMInstance(new MessageStoreFSM_Incast(socket, this,
                    config), FSM_INCAST);
        }

        for (int index = 0; index < numOrdering; index++) {
            fsmPool.addFSMInstance(new MessageStoreFSM_Ordering(socket, this,
                    config), FSM_BEST_EFFORT_ORDERING);
        }

        // Sync FSMs are preallocated only when synchronization is configured; their count is read
        // only in that case.
        if (synchronization) {

            // preallocate synchronization FSMs
            int numSynchronization = config
                    .getIntAttribute(XmlUtil
                            .createXPath("/Public/NetworkService/EnhancedDelivery/Sync/Synchronization/PreAllocatedFSMs"));

            for (int index = 0; index < numSynchronization; index++) {
                fsmPool.addFSMInstance(new MessageStoreFSM_Sync(socket, this,
                        config), FSM_SYNCHRONIZATION);
            }
        }
        // Preallocation of the naming FSM does not depend on namingServiceStarted. The instance
        // goes into the naming field, not the pool, and createFSM hands this same instance out
        // later.
        String naming=config
        	.getTextAttribute(XmlUtil.createXPath("/Public/NetworkService/Naming/PreallocateFSM"));
        if (config.booleanFromYesNoString(naming)){
            // preallocate naming FSM
            this.naming=new MessageStoreFSM_Naming(socket,this,config);
            // Registered as the "Naming" statistic, so statsPro must already exist.
            statsPro.addStatsElement("Naming",this.naming,
                    1,
                    1);
        }

    }

    
    /**
     * Must be paired with stop. A second start without a stop between them throws
     * IllegalStateException.
     */
    public void start() {

        // wait for a turn to start
        synchronized (stateGuard) {
            // Proceeds only from STOPPED. It throws on STARTED, and it waits while another thread
            // is in STARTING or STOPPING. Interrupts are ignored and the state is checked again.
            while (true) {
                if (state == STOPPED) {
                    state = STARTING;
                    break;
                }
                if (state == STARTED)
                    throw new IllegalStateException(
                            "Tried to start message store twice!");

                try {
                    // Woken by the notify at the end of start or stop.
                    stateGuard.wait();
                } catch (InterruptedException ignore) {
                }
            }
        }

        // start thread to process messages off of socket
        messageProcessor = new Message_Processor(this);
        // Message handling off the socket runs on this separate thread from now until myStop.
        new Thread(messageProcessor, "Message Store Message Processing Thread")
                .start();

        if (synchronization)
        // periodically solicite global synchronization
        {
            // Schedules the first QueryTimer; timerExpired then reschedules it every
            // synchronizationPeriod.
            socket.socketAdapter.setTimer(new Socket_Timer_ID(0, new QueryTimer()), initialSynchronizationDelay);
        }

        synchronized (stateGuard) {
            // STARTED lets a waiting stop proceed, and the notify wakes one waiting thread.
            state = STARTED;
            stateGuard.notify();
        }
    }

    /**
     * Proceeds only from STARTED. It throws if the store is already STOPPED, and waits while
     * another thread is in STARTING or STOPPING.
     */
    public void stop() {

        // wait for a turn to stop
        synchronized (stateGuard) {
            while (true) {
                if (state == STARTED)
                    break;
                if (state == STOPPED)
                    throw new IllegalStateException(
                            "Tried to stop message store twice!");

                try {
                    stateGuard.wait();
                } catch (InterruptedException ignore) {
                }
            }

            // Set while holding the lock, so any start or stop that arrives during myStop keeps
            // waiting.
            state = STOPPING;
        }

        // Runs without holding stateGuard. Other callers stay parked in their wait loops because
        // the state reads STOPPING.
        myStop();

        synchronized (stateGuard) {
            // Back to STOPPED, so a later start may create a new processor thread.
            state = STOPPED;
            stateGuard.notify();
        }
    }

    protected void myStop() {

        // die only asks the processor to end. The loop below blocks until the processor reports
        // that it is dead.
        messageProcessor.die();
        synchronized (deathGuard) {
            // The while loop, rather than a single wait, covers spurious wakeups and ignored
            // interrupts.
            while (!messageProcessor.isDead())
                try {
                    deathGuard.wait();
                } catch (InterruptedException ignore) {
                }
        }

    }


    /**
     * Returns an <code>FSM_Extension</code> for the given FSMFinite state
     * machine protocol number and a new globally unique ID.
     * 
     * @param service
     *            a <code>short</code> value
     * @return an <code>FSM_Extension</code> value
     */

    protected FSM_Extension getMessageServiceExtension(short service) {
         
        // uniqueID consists of a random source id (2 bytes) and a counter.

        byte[] sourceID = ByteArrayUtility.toByteArray((short) Math.abs((short)(new Random()
                .nextInt())));
         
        // Layout: bytes 0 and 1 hold the service number (big-endian), byte 2 holds the 0x80
        // marker, bytes 3 and 4 hold the random source ID, and bytes 5 and 6 hold the counter. For
        // example, FSM_E2E_ACK with counter 5 gives 00 02 80 s0 s1 00 05, where s0 and s1 are the
        // two source bytes. The source ID comes from a fresh, unseeded Random on every call.
        byte[] uniqueID = new byte[7];

        int offset = 0;
        // protocol type for this message (2 bytes)
        uniqueID[offset++] = (byte) ((service >>> 8) & (0xff));
        // The low byte of the service number, completing the big-endian pair.
        uniqueID[offset++] = (byte) ((service >>> 0) & (0xff));

        // add reliable multicast extension type byte ( 0x80 )
        uniqueID[offset++] = (byte) 0x80;

        // add source id (2 bytes)
        System.arraycopy(sourceID, 0, uniqueID, offset, 2);
         
        // The counter bytes fit only if offset ends at 5 here, so sourceID must be exactly two
        // bytes long.
        offset += sourceID.length;
        
        // Writes the current counter as two big-endian bytes; the counter is advanced only after
        // it has been written.
        uniqueID[offset++] = (byte) ((counter >>> 8) & (0xff));
        uniqueID[offset++] = (byte) ((counter >>> 0) & (0xff));

        if (counter == COUNTER_MAX_VALUE)
            counter = 0;
        else
            counter++;

        // The extension carries the 7 bytes as its unique ID. processMessage later uses that ID to
        // look up the FSM in the store.
        return new FSM_Extension(uniqueID);
    }


    /**
     * Builds the 15-byte stream header and advances that stream's sequence number on every call.
     */
    protected FSM_Extension getStreamServiceExtension(byte[] streamID) {
        // Accepts only a 4-byte ID. A null ID also throws, with "null" in the message.
        if ((streamID == null) || (streamID.length != 4))
            throw new DradaDexWarningRuntimeException(
                    "Stream ID must be 4 bytes in length: " + streamID);

        
        //get seqno for the stream    
        long seqno=0;
        // Keyed by the ID's bytes, so a fresh array with equal bytes continues the same stream.
        String streamKey=new String(streamID, StandardCharsets.ISO_8859_1);
        // A stream that has not been seen before starts at sequence 0.
        Long seq=(Long)streamsequence.get(streamKey);
        if(seq!=null){
            // Continues from the value stored by the previous call for this stream.
            seqno=seq.longValue();
        }
               
        int service=0;
        // if the stream is the naming service stream
        if(streamID[0]==FSM_Extension.NAMING_STREAM_ID[0] 
           && streamID[1]==FSM_Extension.NAMING_STREAM_ID[1]
           && streamID[2]==FSM_Extension.NAMING_STREAM_ID[2]
           && streamID[3]==FSM_Extension.NAMING_STREAM_ID[3]){
            seqno=0;
            service=FSM_NAMING;
        }
        else
        {               
                 // Every other 4-byte stream ID is treated as a best-effort ordering stream.
                 service =FSM_BEST_EFFORT_ORDERING;     
        }
        
        // Layout: bytes 0 and 1 hold the service number, byte 2 holds the 0x80 marker, bytes 3 to
        // 6 hold the stream ID, and bytes 7 to 14 hold the sequence number. For example, the first
        // call for an ordering stream writes 00 06 80, then the ID, then sequence 0, and stores 1.
        byte[] extInfo = new byte[15];
        int offset = 0;

        // protocol type for this message (2 bytes)
        extInfo[offset++] = (byte) ((service >>> 8) & (0xff));
        extInfo[offset++] = (byte) ((service >>> 0) & (0xff));

        // add reliable multicast extension type byte ( 0x80 )
        extInfo[offset++] = (byte) 0x80;

        // add stream ID at the end of message ( 4 bytes )
        System.arraycopy(streamID, 0, extInfo, offset, streamID.length);
        offset += streamID.length;
        // add sequence number
          
        byte[] seqByte=ByteArrayUtility.toByteArray(seqno);
        // Copies exactly 8 bytes, so toByteArray(long) must return at least 8 bytes.
        System.arraycopy(seqByte, 0, extInfo,offset,8);
        
        // At Long.MAX_VALUE the next sequence number wraps to 0 rather than overflowing to a
        // negative value.
        if(seqno==Long.MAX_VALUE)
            seqno=0;
        else
            seqno=seqno+1;
        
        // After a call writes sequence n, the map holds n + 1, the next number written for this
        // stream. After Long.MAX_VALUE the next value written is 0.
        streamsequence.put(streamKey,new Long(seqno));
        // Wraps the 15 bytes as the FSM extension carried by the stream message.
        return new FSM_Extension(extInfo);
    }

    /**
     * Accepts exactly 1 to 7. FSM_NO_SERVICE and any undefined number give false.
     */
    public static boolean isValidServiceNumber(short serviceNumber) {

        // The same seven services that getMsgType sorts into message-store and stream messages.
        if (serviceNumber == FSM_H2H_ACK || serviceNumber == FSM_E2E_ACK
                || serviceNumber == FSM_SYNCHRONIZATION
                || serviceNumber == FSM_DUPLICATE_ELIMINATION
                || serviceNumber == FSM_INCAST
                || serviceNumber == FSM_BEST_EFFORT_ORDERING
                || serviceNumber == FSM_NAMING)
            return true;
        return false;
    }

    public static short getMsgType(short serviceNumber) {

        // services handled by the message store FSMs
        if (serviceNumber == FSM_H2H_ACK || serviceNumber == FSM_E2E_ACK
                || serviceNumber == FSM_SYNCHRONIZATION
                || serviceNumber == FSM_DUPLICATE_ELIMINATION
                || serviceNumber == FSM_INCAST)
            return MESSAGESTORE_MESSAGE;

        // stream services
        if (serviceNumber == FSM_BEST_EFFORT_ORDERING 
            || serviceNumber == FSM_NAMING)
            return STREAM_MESSAGE;

        // Reached for FSM_NO_SERVICE and for any undefined number.
        return OTHER_MESSAGE;
    }

    /**
     * Create an FSM of the given service number
     * 
     * @param serviceNumber
     *            a <code>short</code> value
     * @return a <code>FiniteStateMachine</code> value
     */
     
    private I_MessageStoreFSM createFSM(short serviceNumber) {

        // Builds a fresh instance on every call, except for naming, which shares one instance.
        switch (serviceNumber) {
        case FSM_H2H_ACK:
            return new MessageStoreFSM_H2HACK(socket, this,config);

        case FSM_E2E_ACK:
            return new MessageStoreFSM_E2EACK(socket, this, config);

        case FSM_DUPLICATE_ELIMINATION:
            return new MessageStoreFSM_DuplicateElimination(socket, this,
                    config);

        case FSM_SYNCHRONIZATION:
            return new MessageStoreFSM_Sync(socket, this,config);

        case FSM_INCAST:
            return new MessageStoreFSM_Incast(socket, this,config);

        case FSM_BEST_EFFORT_ORDERING:
            return new MessageStoreFSM_Ordering(socket, this, config);
            
        case FSM_NAMING:
           { 
            // When the naming service is not started this returns null, and processMessage then
            // drops the message without storing an FSM.
            if(this.namingServiceStarted){
                // Created and registered with the statistics on first use only, unless
                // createFSMPool already preallocated it.
                if(this.naming==null){
                    naming=new MessageStoreFSM_Naming(this.socket,this,config);
                    statsPro.addStatsElement("Naming", naming, 
                            1, 1 );
                }
                // Every naming message shares this one FSM, whatever its unique ID.
                return naming;
            }
            else 
               return null;
        }

        // Any service number without a case, including 0, throws.
        default:
            throw new DradaDexFatalRuntimeException("Unsupported service");
        }

    }
    
    /**
     * The single shared naming FSM. It is created by createFSMPool or lazily by createFSM.
     */
    private MessageStoreFSM_Naming naming=null;
    /**
     * Set from the StartService setting at the end of the constructor; createFSM returns null for
     * naming while it is false.
     */
    private boolean namingServiceStarted=false;

    /**
     * Retrieve the MetaOps object for a service number
     * 
     * @param serviceNumber
     *            a <code>short</code> value
     * @return a <code>FiniteStateMachineMetaOperations</code> value
     */
    private FiniteStateMachineMetaOperations getMetaOps(short serviceNumber) {
        // Looks the service up in the static table with a boxed Short key.
        FiniteStateMachineMetaOperations metaOps = (FiniteStateMachineMetaOperations) FSMMetaOpsTable
                .get(new Short(serviceNumber));
        // An unregistered service number throws, which aborts both receiveMessage and
        // processMessage for that message.
        if (metaOps == null)
            throw new DradaDexFatalRuntimeException(
                    "No meta operations object registered for service number "
                            + serviceNumber);
        return metaOps;
    }

    static {
        // Filled once per class load and shared by every MessageStore. Each FSM class supplies its
        // own meta operations object.
        FSMMetaOpsTable = new HashMap();

        FSMMetaOpsTable.put(new Short(FSM_E2E_ACK),
                MessageStoreFSM_E2EACK.registerMetaOperations());
        FSMMetaOpsTable.put(new Short(FSM_H2H_ACK),
                MessageStoreFSM_H2HACK.registerMetaOperations());
        FSMMetaOpsTable
                .put(new Short(FSM_DUPLICATE_ELIMINATION),
                        MessageStoreFSM_DuplicateElimination
                                .registerMetaOperations());
        FSMMetaOpsTable.put(new Short(FSM_SYNCHRONIZATION),
                MessageStoreFSM_Sync.registerMetaOperations());
        FSMMetaOpsTable.put(new Short(FSM_INCAST), MessageStoreFSM_Incast
                .registerMetaOperations());
        FSMMetaOpsTable.put(new Short(FSM_BEST_EFFORT_ORDERING),
                MessageStoreFSM_Ordering.registerMetaOperations());
        FSMMetaOpsTable.put(new Short(FSM_NAMING),
           MessageStoreFSM_Naming.registerMetaOperations());

        // Created here so that setFSMCallback works before any store is constructed.
        fsmCallbacks = new HashMap();
    }

    /**
     * Sets a NotificationHandler.
     */
    public void setNotificationHandler(NotificationHandler notificationHandler) {
        // Stored for later use; passing null replaces any earlier handler.
        this.notificationHandler = notificationHandler;
    }

    protected void incrementRetransmissionCount() {
        // Feeds the NumberOfRetransmissions statistic.
        numberOfRetransmissions++;
    }

    /**
     * An outgoing message first drives the local FSM through processMessage. If that throws, the
     * exception propagates and the message is never buffered.
     */
    protected void sendMessage(OL_Message message) {
 
            // Creating or advancing the sender's FSM before buffering lets the store track the
            // message it just sent.
            processMessage(message);
         
        try {
            // blockingWrite may block. An interrupt ends the wait with no retry and no error
            // reported.
            buffer.blockingWrite(message);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Synchronized on this store, like put, get and remove. It returns whether the service's meta
     * operations will forward the message.
     */
    protected synchronized boolean receiveMessage(OL_Message message) {
        
        // Extension type 1 is the FSM extension, the same type that processMessage reads.
        FSM_Extension fsmExtension = (FSM_Extension) message
                .getFirstExtensionByType((byte) 1);

        // A message without an FSM extension is refused before anything is buffered.
        if (fsmExtension == null)
            throw new DradaDexWarningRuntimeException(
                    "Message sent to the message store without FSM extension: "
                            + message);

        if(debug)
             System.out.println("MessageStore:receiveMessage: block writing message into buffer.");

        try {
            // The message is buffered before the forwarding decision is asked for, so it is
            // buffered whatever the answer.
            buffer.blockingWrite(message);
        } catch (InterruptedException ex) {
        };

        if(debug)
          System.out.println("MessageStore:receiveMessage: serviceNumber is "+message.getServiceIdentifier());

        // Service numbers without registered meta operations throw here, after the message has
        // already been buffered.
        return getMetaOps(message.getServiceIdentifier())
                .messageStoreWillForwardMessage(message);
    }

    /**
     * Drives one message into its FSM. It validates the message, answers sync queries, finds or
     * creates the FSM by unique ID, and then passes data or control messages to it.
     */
    protected void processMessage(OL_Message message) {
        
        if(debug)
           System.out.println("MessageStore:processMessage: Received message from "
                           + message.getSourceAddress().toString());

        FSM_Extension fsmExtension = (FSM_Extension) message
                .getFirstExtensionByType((byte) 1);

        // Messages without the type-1 FSM extension are rejected with a warning exception.
        if (fsmExtension == null){
            throw new DradaDexWarningRuntimeException("No FSM Extension");
        }

        // An unknown service throws before the delivery mode is checked.
        FiniteStateMachineMetaOperations metaOps = getMetaOps(message
                .getServiceIdentifier());

        // Each service's meta operations decide which delivery modes it supports.
        if (!metaOps.isValidMessage(message))
            throw new DradaDexWarningRuntimeException(
                    "Message using this service number "
                            + message.getServiceIdentifier()
                            + " can not be delivered with delivery mode "
                            + message.getDeliveryMode());

        I_LogicalAddress intendedDestination = message.getDestinationAddress();

        // Equality of logical addresses decides whether this node is the destination, and the next
        // line does the same for the source.
        boolean amIDestination = socket.getLogicalAddress().equals(
                intendedDestination);

        boolean amISource = this.socket.getLogicalAddress().equals(
                message.getSourceAddress());

        // If we are neither source nor destination of a unicast message,
        // give the metaOps a look at the message.
        if (message.getDeliveryMode() == OL_Message.UNICAST
                && !amIDestination && !amISource) {
            // Trace output only; the decision is taken on the next statement.
            if (debug)
                System.out.println("metaOps.processIntermediateUnicastMessage (appmsg) is " 
                        + metaOps.processIntermediateUnicastMessage(message));
            // A relayed unicast message goes on to an FSM only when the meta operations return
            // true; otherwise processing ends here.
            if (!metaOps.processIntermediateUnicastMessage(message))
                return;
        }

        // The extension type picks the handling: type 10 is a synchronization query, and every
        // other type goes to an FSM.
        byte messageType = fsmExtension.getType();

        // Selects the kind of FSM taken from the pool or created below.
        short fsmId = fsmExtension.getFSMID();
        
        // Key for the store, as built by getMessageServiceExtension or getStreamServiceExtension.
        byte[] uniqueId = fsmExtension.getUniqueID();

        // synchronization query
        if (messageType == 10) {
            // A query is answered from the whole store and never gets an FSM of its own.
            MessageStoreFSM_Sync.receiveQuery(store, socket, message);
            return;
        }

        if (debug)
            System.out.println("uniqueId="
                    + HTTP_ServerUtility.toHexString(uniqueId) + ".");

        // A hit means earlier messages with this unique ID already created an FSM.
        I_MessageStoreFSM fsm = get(uniqueId);

        // Passed to the FSM so it can tell the first message for an ID from later ones.
        boolean newFSM = (fsm == null);
        
        if(debug)
            System.out.println("MessageStore: processMessage: is it a new message? "+newFSM);

        if (newFSM) {
           
            if(debug)
               System.out.println("MessageStore: processMessage: new message, create FSM.");
            // the first message for the uniqueId
            fsm = fsmPool.getFSMInstance(fsmId);

            // if no such FSM existed in the pool, create a new one;
            if (fsm == null) {
                if (debug)
                    System.out.println("MessageStore.ProcessMessage: no predefined instance, create a new one.");
                // The fallback used when the pool has no instance of this kind.
                fsm = createFSM(fsmId);

                // Only the naming case returns null, when the naming service is off; the message
                // is then dropped.
                if (fsm == null)
                    return;
            }

            // put the FSM in the hashtab
            put(uniqueId, fsm);


        }
        if (debug)
            System.out.println("MessageStore: processMessage: deliveryMode="
                    + message.getDeliveryMode());

        // Call the appropriate finite state machine method
        if (message.getFirstExtensionByType((byte) 2) != null) {
            if(debug)
                System.out.println("MessageStore: processMessage: pass message (having payload) to FSM instance.");
            // A type-2 extension marks a data message. Its size is added to dataBytesReceived
            // after the FSM has handled the message.
            fsm.receiveDataMessage(message, newFSM);
            dataBytesReceived += message.getFirstExtensionByType(
                    (byte) 2).getSize();
            // Counted only after the FSM call returns; an exception from the FSM skips both
            // counters.
            dataMessagesReceived++;
        }

        else {
            if(debug)
                 System.out.println("MessageStore: processMessage: call finiteStateMachine.receiveControlMessage.");
            // Messages without a payload extension count as control messages.
            fsm.receiveControlMessage( message, newFSM);
            controlMessagesReceived++;
        }
    }


    /**
     * Inserts a new <code>FiniteStateMachine</code> into the MessageStore.
     * 
     * @param uniqueId
     *            an <code>byte[]</code> value
     * @param finiteStateMachine
     *            a <code>FiniteStateMachine</code> value
     */

    public synchronized void put(byte[] uniqueId, I_MessageStoreFSM finiteStateMachine) {
        // put converted unique external form into hashtable
        store.put(new String(uniqueId, StandardCharsets.ISO_8859_1), finiteStateMachine);
    }

    /**
     * get the finite state machine information which is corresponding to a
     * unique id
     * 
     * @param uniqueId
     *            an <code>byte []</code> value
     * @return an <code>FSM</code> value
     */

    public synchronized I_MessageStoreFSM get(byte[] uniqueId) {
        // Uses the same ISO-8859-1 key conversion as put, so an equal byte array finds the same
        // FSM.
        return (I_MessageStoreFSM) store.get(new String(uniqueId, StandardCharsets.ISO_8859_1));
    }

    /**
     * Removes a <code>FiniteStateMachine</code> from the MessageStore
     * 
     * @param uniqueId
     *            an <code>byte[] </code> value
     */

    public synchronized void remove(byte[] uniqueId) {
        // Removing an ID that is not present does nothing. Timers of a removed FSM are ignored
        // once it is no longer in the store.
        store.remove(new String(uniqueId, StandardCharsets.ISO_8859_1));
    }

    /**
     * set a timer for an FSM
     * 
     * @param fsm
     *            an <code>I_MessageStoreFSM</code> value
     * @param timerId
     *            an <code>int</code> value
     * @param delay
     *            a <code>long</code> value
     */

    public void setTimer(I_MessageStoreFSM fsm, int timerId, long delay) {
        // The expiry comes back to timerExpired as a Timer_ID holding this FSM and this id.
        socket.socketAdapter.setTimer(new Socket_Timer_ID(0, 
                new Timer_ID(fsm, timerId)), delay);
    }

    public void setTimer(I_MessageStoreFSM fsm, Object timerInfo, long delay) {
        // The same as the int form, but with an arbitrary object. On expiry, timerExpired passes
        // the object back to the FSM instead of an int.
        socket.socketAdapter.setTimer(new Socket_Timer_ID(0, new Timer_ID(
                fsm, timerInfo)), delay);
    }

    /**
     * clear a timer for an FSM
     * 
     * @param fsm
     *            an <code>I_MessageStoreFSM</code> value
     * @param timerId
     *            an <code>int</code> value
     */

    public void clearTimer(I_MessageStoreFSM fsm, int timerId) {
        // Builds a Timer_ID the same way setTimer does, in order to name the timer to clear.
        socket.socketAdapter.clearTimer(new Socket_Timer_ID(0, new Timer_ID(
                fsm, timerId)));
    }

    public void clearTimer(I_MessageStoreFSM fsm, Object timerInfo) {
        // The object-keyed counterpart of the int form of clearTimer.
        socket.socketAdapter.clearTimer(new Socket_Timer_ID(0, new Timer_ID(
                fsm, timerInfo)));
    }

    public long getTimer(I_MessageStoreFSM fsm, int timerId) {
        // Asks the socket adapter about the timer that setTimer registered for this FSM and id.
        return socket.socketAdapter.getTimer(new Socket_Timer_ID(0,
                new Timer_ID(fsm, timerId)));
    }

    public void timerExpired(Object timerInfo) {

        // The QueryTimer branch records the time, sends a sync query over the whole store, and
        // schedules the next QueryTimer.
        if (timerInfo instanceof QueryTimer) {

            try {
                startQueryTime = System.currentTimeMillis();
                // Any exception from sendQuery is ignored, so the next query is still scheduled.
                MessageStoreFSM_Sync.sendQuery(store, socket);
            } catch (Exception ex) {
            };

            // Keeps queries periodic at MessageStoreFSM_Sync.synchronizationPeriod from now on.
            this.socket.socketAdapter.setTimer(new Socket_Timer_ID(0, new QueryTimer()),
                    MessageStoreFSM_Sync.synchronizationPeriod);

        } else {
            // The cast sits outside the try, so timer info of any type other than QueryTimer or
            // Timer_ID throws out of this method.
            Timer_ID tid = (Timer_ID) timerInfo;
            try {
                I_MessageStoreFSM fsm = tid.getFSM();
                Object timerInfoInFSM = tid.getObject();
                int timerID = tid.getID();

                // Hashtable.contains searches the values, so timers of FSMs already removed from
                // the store are dropped. An object payload takes precedence over the int id.
                if (fsm != null && store.contains(fsm))
                    if (timerInfoInFSM != null)
                        fsm.timerExpired(timerInfoInFSM);
                    else
                        fsm.timerExpired(timerID);
            } catch (Exception ex) {
                // Exceptions from an FSM's timer handling are printed and then swallowed, so the
                // timer thread is not disrupted.
                System.out.println("Encountered exception \"" + ex.getMessage()
                        + "\" in timerExpired()");
            }
        }

    }

    /**
     * initialize the statistics structure.
     */

    private void InitStatisticsStructure() {
        // The StatName setting names this whole statistics group.
        statisticsName = config.getTextAttribute(XmlUtil
                .createXPath("/Public/NetworkService/EnhancedDelivery/StatName"));

        // Each statistic registered below reads a field of this store when it is queried.
        statsPro = new StatsProcessor( this, true, false );

        // FSM hashtable
        statsPro.addStatsElement( "HashtableCurrentSize",
                                 new HashtableSize(),
                                 1,
                                 1 );

        // send query time period
        statsPro.addStatsElement( "SendQueryTime",
                                 new sendqueryTimePeriod(),
                                 1,
                                 1 );

        // number of FSMs having data messages in FSM service
        statsPro.addStatsElement( "FSM-Data",
                                 new FSMData(),
                                 1,
                                 1 );

        // number of bytes of messages for FSM services
        statsPro.addStatsElement( "FSM-Data-Bytes",
                                 new FSMDataBytes(),
                                 1,
                                 1 );

        // number of control messages of all FSMs
        statsPro.addStatsElement( "FSM-Control",
                                 new FSMControl(),
                                 1,
                                 1 );

        // retrans
        statsPro.addStatsElement( "NumberOfRetransmissions",
                    new RetransmissionTimes(),
                    1,
                    1 );
    };

    // Implementation of I_Stats
    public String getStatsName() {
        // Returns the StatName value unless setStatsName has replaced it.
        return statisticsName;
    }

    public void setStatsName(String name) {
        statisticsName = name;
    }

    public Element[] getStats(Document doc, XPath xp)
            throws DradaDexStatsException {
        // Every I_Stats call is delegated to statsPro, which combines the registered elements.
        return statsPro.getStatsResult(doc, xp);
    }

    public Element[] setStats(Document doc, XPath xp, Element root)
            throws DradaDexStatsException {
        return statsPro.setStatsResult(doc, xp, root);
    }

    public Element[] getReadSchema(Document doc, XPath xp)
            throws DradaDexStatsException {
        return statsPro.getReadSchemaResult(doc, xp);
    }

    public Element[] getWriteSchema(Document doc, XPath xp)
            throws DradaDexStatsException {
        return statsPro.getWriteSchemaResult(doc, xp);
    }

    /**
     * Each inner statistic reports one field of the store as a decimal string. Every one rejects
     * writes with error code 2, so all of them are read-only.
     */
    class HashtableSize extends SimpleStats {
        protected String getStats() {
            // The number of FSMs held in the store at the time of the query.
            return new String("" + store.size());
        }

        protected String setStats(String value) throws DradaDexStatsException {
            // Writes are always refused.
            throw new DradaDexStatsException(statisticsName, 2);
        }

        public Element[] getReadSchema(Document doc, XPath xp)
                throws DradaDexStatsException {
            return XmlUtil.createSchemaElement(doc, statisticsName, "xsd:Integer", null, null);
        }
    }

    class sendqueryTimePeriod extends SimpleStats {
        protected String getStats() {
            // Reads 0 until the first QueryTimer fires.
            return new String("" + startQueryTime);
        }

        protected String setStats(String value) throws DradaDexStatsException {
            throw new DradaDexStatsException(statisticsName, 2);
        }

        public Element[] getReadSchema(Document doc, XPath xp)
                throws DradaDexStatsException {
            return XmlUtil.createSchemaElement(doc, statisticsName, "xsd:Long", null, null);
        }
    }

    class FSMData extends SimpleStats {
        protected String getStats() {
            // Data messages processed by FSMs, whether sent or received.
            return new String("" + dataMessagesReceived);
        }

        protected String setStats(String value) throws DradaDexStatsException {
            throw new DradaDexStatsException(statisticsName, 2);
        }

        public Element[] getReadSchema(Document doc, XPath xp)
                throws DradaDexStatsException {
            return XmlUtil.createSchemaElement(doc, statisticsName, "xsd:Integer", null, null);
        }
    }

    class FSMDataBytes extends SimpleStats {
        protected String getStats() {
            // Total payload size counted in processMessage.
            return new String("" + dataBytesReceived);
        }

        protected String setStats(String value) throws DradaDexStatsException {
            throw new DradaDexStatsException(statisticsName, 2);
        }

        public Element[] getReadSchema(Document doc, XPath xp)
                throws DradaDexStatsException {
            return XmlUtil.createSchemaElement(doc, statisticsName, "xsd:Long", null, null);
        }
    }

    class FSMControl extends SimpleStats {
        protected String getStats() {
            // Described as xsd:Long to match the long counter.
            return new String("" + controlMessagesReceived);
        }

        protected String setStats(String value) throws DradaDexStatsException {
            throw new DradaDexStatsException(statisticsName, 2);
        }

        public Element[] getReadSchema(Document doc, XPath xp)
                throws DradaDexStatsException {
            return XmlUtil.createSchemaElement(doc, statisticsName, "xsd:Long", null, null);
        }
    }

    class RetransmissionTimes extends SimpleStats {
        protected String getStats() {
            // Counts calls to incrementRetransmissionCount.
            return new String("" + numberOfRetransmissions);
        }

        protected String setStats(String value) throws DradaDexStatsException {
            throw new DradaDexStatsException(statisticsName, 2);
        }

        public Element[] getReadSchema(Document doc, XPath xp)
                throws DradaDexStatsException {
            return XmlUtil.createSchemaElement(doc, statisticsName, "xsd:Integer", null, null);
        }
    }

}
