package com.alnolix.fr.jc3api.concert;

import com.alnolix.de.jcomm.CommException;
import com.alnolix.de.jcomm.ReadTimeoutException;
import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;
import com.alnolix.de.jutils.Timer;
import com.alnolix.fr.jc3api.JC3ApiC3Connection;
import com.alnolix.fr.jc3api.JC3ApiConstants;
import com.alnolix.fr.jc3api.JC3ApiGetKeyThread;
import com.alnolix.fr.jc3api.JC3ApiInterface;

import org.apache.log4j.Logger;

/**
 * This class implements the C3 protocol "Ingenico Concert".
 */
public class JC3ApiConcert implements JC3ApiGetKeyThread.FrameBuilder, JC3ApiConstants, JC3ApiConcertConstants {

    // Get Key polling frequency
    protected static final long POLL_FOR_KEY_FREQUENCY = 500;

    // Whether to poll for Get Key use or not
    protected static final boolean POLL_FOR_KEY_IN_THREAD = false;

    // Logger
    protected Logger logger_;

    // Concert API parameters
    protected String connectStr_;
    /**
     * Total budget for one process() call, from sending the command to receiving the complete
     * response; each call starts a new Timer with it.
     */
    protected long   operationTo_;

    // Concert API data members
    protected int                              sessionRet_;
    protected boolean                          sendCancel_;
    protected Timer                            timer_;
    protected JC3ApiC3Connection               transportConnection_;
    protected JC3ApiConcertConnection          concertConnection_;
    protected JC3ApiGetKeyThread               getKeyThread_;
    protected JC3ApiInterface.JC3ApiCallbacks  callbacks_;


    /**
     * Constructor for JC3ApiConcert.
     * @param connectStr the connect string
     * @param operationTo timeout for C3 operations
     * @param callbacks the callbacks interface
     * @param logger the logger for the current JC3Api session
     */
    public JC3ApiConcert(String connectStr, long operationTo, JC3ApiInterface.JC3ApiCallbacks callbacks, Logger logger) {
        logger_          = logger;
        connectStr_      = connectStr;
        operationTo_     = operationTo;
        // process() overwrites this on every call: 0 on success, otherwise the status mapped from
        // the exception.
        sessionRet_      = 1; // Initialized for error case
        sendCancel_      = false;
        timer_           = null;
        transportConnection_ = null;
        concertConnection_ = null;
        getKeyThread_    = null;
        callbacks_       = callbacks;
    }


    /* **********************
     * JC3ApiGetKeyThread.FrameBuilder methods
     ************************* */

    /**
     * Send C3 Key Get Frame.
     * Does nothing for the Concert protocol.
     * @param key the key received
     */
    @Override
    public void sendKeyToC3(int key) {
        return;
    }


    /* **********************************
     * Helper methods (private and protected)
     ********************************* */

    /**
     * Open the C3 connection if not already open.
     * Set transportConnection_ as an side effect or throws CommException
     * @throws CommException
     */
    protected void createConcertConnection() throws CommException {

        // Both layers are built only when no transport exists. destroyConcertConnection() nulls
        // them, so each process() call opens a new connection.
        if (transportConnection_ == null) {
            // Create JC3ApiC3Connection
            transportConnection_ = new JC3ApiC3Connection(connectStr_, operationTo_, logger_);
            // Establish transport connection attached to Concert protocol
            transportConnection_.createC3Connection();

            // Create JC3ApiConcertConnection
            concertConnection_ = new JC3ApiConcertConnection(transportConnection_.getConnection(), logger_);

            // Establish Concert connection
            concertConnection_.establish();
            concertConnection_.clear();

            logger_.info(concertConnection_.getName() + " established !");
        }

        return;
    }


    /**
     * Close connections
     * When called, the connections are closed
     * @throws CommException
     */
    protected void destroyConcertConnection() throws CommException {
        // The Concert layer is closed before the transport under it. A field is nulled only after
        // its destroy call returns, so a throw leaves it set.
        if(concertConnection_ != null) {
            // Destroy Concert Connection
            concertConnection_.destroy();
            concertConnection_ = null;
        }
        if(transportConnection_ != null) {
            // Destroy transport connection
            transportConnection_.destroyC3Connection();
            transportConnection_ = null;
        }

        return;
    }

    /**
     * Send C3 cancel command
     * Called while a command is waiting for its response in the
     * process(...) method.
     * @param currentCmde the current command of which the cancel command is
     * to be created
     * @throws CommException
     */
    protected void sendCancel(JC3ApiConcertCmde currentCmde) throws CommException {

        // Create cancel command from current command
        JC3ApiConcertCmde cancelCmde = currentCmde.makeCancelCmde();

        // Send cancel command
        byte[] cancelCmdeBuffer = JC3ApiConcertCmde.toBuffer(cancelCmde);
        logger_.debug("Concert cancel "
                     + "(" + cancelCmde.getName() + "):"
                     + LogUtil.getBinaryToHexDump(cancelCmdeBuffer, 0, cancelCmdeBuffer.length));
        // This is only reached when cancelTYPESupported() is true, so makeCancelCmde() returns a
        // command here. After it is written, process() keeps waiting for the terminal's response
        // on the same connection.
        concertConnection_.pedanticWrite(cancelCmdeBuffer);
    }

    /* ********************
     * Process method and subroutines
     ********************* */

    /**
     * Process a C3 concert operation
     * @param concertCmde
     * @param concertRspn
     * @return the return code
     */
    public int process(JC3ApiConcertCmde concertCmde, JC3ApiConcertRspn concertRspn) {

        int           concertRspnSize;
        long          byteTo;
        long          totalRemainingTo;

        // Any exception, including a failed connect or a timeout, becomes sessionRet_. The finally
        // block always closes the connection, so nothing stays open between calls.
        try {
            // Build Timer
            timer_ = new Timer("C3 Protocol Concert", operationTo_);

            // Open C3 connection if needed
            createConcertConnection();

            // Set timeout accordingly to command mode
            if (callbacks_ != null && concertCmde.cancelTYPESupported()) {
                // Callbacks for cancel are used
                // Timeout is set to POLL_FOR_KEY_FREQUENCY
                byteTo = POLL_FOR_KEY_FREQUENCY;
            } else {
                // No callbacks for cancel
                // Timeout is set to the current remaining time
                byteTo = timer_.getTimeRemaining();
            }

            // Send concert command
            byte[] concertCmdeBuffer = JC3ApiConcertCmde.toBuffer(concertCmde);
            // The whole command is written before any read. With cancel support byteTo is the 500
            // poll slice; otherwise it is the whole remaining budget.
            concertConnection_.pedanticWrite(concertCmdeBuffer);

            // Receive response
            concertRspnSize = JC3ApiConcertRspn.getConcertRspnSize(concertCmde.getIND(), concertCmde.getMODE());
            // Partial reads accumulate here until the fixed response size, which comes from the
            // command's IND and MODE.
            ByteBuffer bufOut = new ByteBuffer();
            int bytesToRead;
            
            do {
                // Set timeout to keep on waiting
                totalRemainingTo = timer_.getTimeRemaining();

                // Adjust timeout
                // While nothing has been received, keep on polling for key.
                if ((bufOut.getLength() == 0) && (totalRemainingTo > byteTo)) {
                    // Example: 30000 remaining and nothing received gives a 500 wait, so the key
                    // check below runs between short reads. Once any byte arrives, the full
                    // remaining time is used.
                    totalRemainingTo = byteTo;
                }
                // Set total read timeout
                if ((totalRemainingTo != concertConnection_.getTotalReadTimeout())
                 || (totalRemainingTo != concertConnection_.getByteReadTimeout())) {
                    // Timeouts are pushed to the connection only when they differ from the current
                    // ones.
                    concertConnection_.setReadTimeouts(totalRemainingTo, totalRemainingTo);
                }

                // Read response
                bytesToRead = concertRspnSize - bufOut.getLength();
                // bytesToRead is reused for the count actually read; 0 means the read timed out.
                bytesToRead = concertConnection_.read(bufOut, bytesToRead);

                // Read timeout error detected
                if (bytesToRead == 0) {
                    // Keys are polled only before the first response byte; a stall mid-response
                    // just loops until the timer expires. Only a key code of 65 sends the cancel.
                    if (bufOut.getLength() == 0) {
                        // No data read: check for cancel key if needed
                        if ((callbacks_ != null) && (concertCmde.cancelTYPESupported())
                         && (callbacks_.keyAvailable())
                         && (callbacks_.getKey() == 65)) {
                            // A key has been pressed: send C3 Cancel
                            sendCancel(concertCmde);
                        }
                    }
                }
            } while ((bufOut.getLength() != concertRspnSize) && (!timer_.isExpired()));

            // Response timeout
            if (bufOut.getLength() != concertRspnSize) {
                // The timer expired with the response incomplete. The catch below maps this to a
                // status.
                throw new ReadTimeoutException(concertConnection_.getName());
            }

            // Set session return status OK
            sessionRet_ = 0;

            // Set concert response
            concertRspn.setBuffer(bufOut.toArray());
        } catch (Exception e) {
            // Set session return status
            sessionRet_ = JC3ApiC3Connection.exceptionToIntStatus(e);
            logger_.error("Protocol Concert Exception: " + e);
        } finally {
            // Errors while closing are swallowed, so they never replace the status already set.
            try {
                // Close C3 connection
                destroyConcertConnection();
            } catch (Exception e) {}
        }

        // 0 on success, otherwise the value from exceptionToIntStatus().
        return sessionRet_;
    }
}
