package com.alnolix.de.jcomm;

/**
 * <p>This is the parameter set of the STX protocol.</p>
 * <p>It holds:</p>
 * <ul>
 *   <li> The "Synchronisation"
 *   <li> The "DLE-Handling"
 *   <li> The "Frame Check Sequence", or FCS
 *   <li> Retries, frame delay, ACK usage and reading policy
 * </ul>
 * Numerical values of the mode parameters are defined in the respective nested classes.
 * All values are accessible through simple synchronized getters and setters and may be
 * modified during runtime.
 */
public class StxProtocolParameters {

    /**
     * This class encloses the constants that define the synchronisation
     * capability of the StxProtocol.
     */
    public class SynchronisationMode {
        /** Synchronisation flag: active SOH ENQ synchronisation */
        public static final int ActiveSOHENQ = 0;
        /** Synchronisation flag: passive SOH ENQ synchronisation */
        public static final int PassiveSOHENQ = 1;
        /** Synchronisation flag: No synchronisation is used */
        public static final int NoSynchronisation = 2;
    }

    /**
     * This class encloses the constants that define the DLE handling capability of the
     * StxProtocol.
     */
    public class DleEscapingMode {
        /**  DLE escaping mode "iDLE" */
        public static final int InverseDle = 0;
        /**  DLE escaping mode "DLE" */
        public static final int EscapeDle = 1;
        /**  DLE escaping mode "DLE+" */
        public static final int EscapeDleSetMsb = 2;
    }

    /**
     * This class encloses the constants that define the reading policy
     * of the StxProtocol.
     */
    public class ReadingPolicy {
        /**  Read Policy "Single Byte" */
        public static final int SingleByte = 0;
        /**  Read Policy "Read Size" */
        public static final int ReadSize = 1;
    }


    /** Synchronisation capability of the protocol */
    protected int syncMode_;
    /** DLE escaping capability of the protocol */
    protected int dleEscapingMode_;
    /** Use LRC as frame check sequence */
    protected boolean useLrc_;
    /** Number of retries */
    protected int retries_;
    /** Enables increasing the delay between following retries automatically */
    protected boolean autoDelayIncrease_;
    /** Minimal time in milliseconds between following frames */
    protected long minFrameDelay_;
    /** On/Off switch for the ACK/NAK feature of the StxProtocol. */
    protected boolean useAck_;
    /** Read Policy, see {@link ReadingPolicy} */
    protected int readingPolicy_;


    /**
     * Parameter construction of the StxProtocolParameters holder.
     * The automatic delay increase is enabled if a minimal frame delay is given.
     *
     * @param   theSynchronisationMode      The synchronisation capability of the channel
     * @param   theDleMode                  The DLE-Handling capability of the channel
     * @param   theUseLrc                   Use LRC as FCS
     * @param   theRetries                  Number of automatic retries for commands
     * @param   theMinFrameDelay            Delay in miliseconds between two following frames
     * @param   theUseAck                   Use the ACK/NAK mechanism
     * @param   theReadingPolicy            The reading policy of the channel
     */
    public StxProtocolParameters(
            int theSynchronisationMode,
            int theDleMode,
            boolean theUseLrc,
            int theRetries,
            long theMinFrameDelay,
            boolean theUseAck,
            int theReadingPolicy) {
        syncMode_ = theSynchronisationMode;
        dleEscapingMode_ = theDleMode;
        useLrc_ = theUseLrc;
        retries_ = theRetries;
        autoDelayIncrease_ = theMinFrameDelay != 0;
        minFrameDelay_ = theMinFrameDelay;
        useAck_ = theUseAck;
        readingPolicy_ = (theReadingPolicy);
    }


    /** returns a description of the selected protocol parameters */
    synchronized public String getName()
    {
        String retstr = new String("");

            switch(getSyncMode()) {
            case SynchronisationMode.ActiveSOHENQ:       retstr+="ActiveSOHENQ"; break;
            case SynchronisationMode.PassiveSOHENQ:      retstr+="PassiveSOHENQ"; break;
            case SynchronisationMode.NoSynchronisation:  retstr+="NoSynchronisation"; break;
            default:                                     retstr+="BadSyncMode";
            }

            switch(getDleMode()) {
            case DleEscapingMode.InverseDle:             retstr+=", iDLE"; break;
            case DleEscapingMode.EscapeDle:              retstr+=", DLE"; break;
            case DleEscapingMode.EscapeDleSetMsb:        retstr+=", DLE+"; break;
            default:                                     retstr+=", BadDleMode";
            }

            if( isUseLrc()){
                retstr += ", LRC";
            }

            if(getMinFrameDelay() != 0){
                retstr += ", minFrameDelay=";
                retstr += (getMinFrameDelay()+" ms");}

            if(isAutoDelayIncrease()){
                retstr+=", autoDelay";
            }

            if(usesAck()){
                retstr+=", ACK";
            }

            switch(getReadingPolicy()) {
            case ReadingPolicy.SingleByte :    retstr+=", SingleByte"; break;
            case ReadingPolicy.ReadSize :      retstr+=", ReadSize"; break;
            }

            return retstr;
    }



    /* different trivial getters and setters */

    synchronized public int getSyncMode() {
        return syncMode_;
    }

    synchronized public void setSyncMode (int theSynchronisationMode) {
        syncMode_ = theSynchronisationMode;
    }


    synchronized public int getDleMode() {
        return dleEscapingMode_;
    }

    synchronized public void setDleMode (int theDleMode) {
        dleEscapingMode_ = theDleMode;
    }


    synchronized public boolean isUseLrc() {
        return useLrc_;
    }

    synchronized public void setUseLrc (boolean theUseLrc) {
        useLrc_ = theUseLrc;
    }


    synchronized public int getRetries() {
        return retries_;
    }

    synchronized public void setRetries (int theRetries) {
        retries_ = theRetries;
    }


    /** Gets the parameter "automatic increase of the delay between two following frames during retries". */
    synchronized public boolean isAutoDelayIncrease() {
        return autoDelayIncrease_;
    }

    /** Sets the parameter "automatic increase of the delay between two following frames during retries". */
    synchronized public void setAutoDelayIncrease (boolean theDoIncrease) {
        autoDelayIncrease_ = theDoIncrease;
    }


    synchronized public long getMinFrameDelay() {
        return minFrameDelay_;
    }

    synchronized public void setMinFrameDelay (long theMinFrameDelay) {
        minFrameDelay_ = theMinFrameDelay;
    }




    synchronized public boolean usesAck() {
        return useAck_;
    }

    synchronized public void setUseAck(boolean theUseAck) {
        useAck_ = theUseAck;
    }


    synchronized public int getReadingPolicy() {
        return readingPolicy_;
    }

    synchronized public void setReadingPolicy (int theReadingPolicy) {
        readingPolicy_ = theReadingPolicy;
    }
}
