/*
 * Builds C3 payment-terminal commands and hands each one to the subclass through the abstract
 * processC3Cmde, returning the terminal's response to the caller. Every command method takes a
 * command object from getC3Cmde, sets an operation code, a tender type and any optional fields,
 * then sends it through processC3CmdeWithIpAddress so the address stored by setTerminalIpAddress
 * is attached. Debit, refund, cancellation, pre-authorisation, acquisition, reprint and
 * last-transaction requests all go through processC3Operation, which also applies the per-instance
 * flags from the setters: forced authorization, customer presence and tutorial mode. A static
 * log4j logger is shared by every instance and rebuilt only when a different properties path is
 * passed. Some methods post-process a successful response, either copying the customer ticket into
 * an empty merchant ticket or logging values parsed from it.
 */
package com.alnolix.fr.jc3api;

import com.alnolix.de.jutils.ByteBuffer;
import com.alnolix.fr.jc3api.c3net.C3NetInterface;
import com.alnolix.fr.jc3api.pclapi.PclApiInterface;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**************************************************************************************
 * Generic Interface with the C3API Library
 **************************************************************************************/

public abstract class JC3ApiInterface implements JC3ApiConstants {

    // ------------------------------------------------------------------------------------
    // LOG4J Management

    protected static Logger     log4jLogger_     = null;
    /**
     * Path last given to PropertyConfigurator, compared on each request so log4j is reconfigured
     * only when the path changes. It starts null, which is why getLogger tests log4jLogger_ first:
     * the short-circuit keeps equals from ever being called on the still-null stored path.
     */
    protected static String     log4jProperties_;

    /**************************************************************************************
     * Get Logger singleton shared among all instances
     **************************************************************************************/

    protected static Logger getLogger( String lProperties ) {
        
        // If log4j properties changed then reset static log4j logger
        if ( log4jLogger_ == null || ! JC3ApiInterface.log4jProperties_.equals( lProperties ) ) {
            // Reconfiguration happens on the first call and whenever the requested path differs
            // from the stored one. A second instance built with the same path reuses the existing
            // logger without rereading the file. A different path rereads the configuration, and
            // because the logger and the log4j configuration are both global, every existing
            // instance is affected, not only the new one.
            PropertyConfigurator.configure( lProperties );
            log4jLogger_ = Logger.getLogger( JC3ApiInterface.class );
            JC3ApiInterface.log4jProperties_ = lProperties;
        }
        // Every caller gets the same static logger until the properties path changes; the three
        // statements above run as one step, so the stored path always matches the configuration
        // last applied.
        return( log4jLogger_ );
    }

    // ------------------------------------------------------------------------------------
    // Fields

    // Parameters
    protected JC3ApiCallbacks           callbacks_;
    /**
     * Configuration source, read by the constructor for the log level, by getC3Cmde for the
     * extended-API switch, and by the card-reader and VAS checks that refuse to send without the
     * extended API.
     */
    protected JC3ApiParams              params_;
    /**
     * Logger used for every warning and info message in this class; it is either passed in by the
     * caller or, from the two-argument constructor, the shared static logger.
     */
    protected Logger                    logger_;

    // IP Address for current command
    protected String                    terminalIpAddress_;
    /**
     * Host and port attached to every command through processC3CmdeWithIpAddress. Both start null,
     * and the override is applied only when both are non-null, so setting just one of them leaves
     * commands without an address override.
     */
    protected String                    terminalTcpPort_;

    // Max offline transaction to upload
    protected int                       maxOfflineTrnsToUpload_;

    // Force authorization ?
    protected boolean                   forceAuthorization_;

    // Customer present on C3 API operation or not ?
    protected boolean                   customerPresent_;

    // By default => copy admin customer ticket to admin merchant ticket if it is not set
    protected boolean                   copyAdminCustomerTicketToMerchantTicket_;

    // NO-OP command state and result
    protected boolean                   processC3Noop_;
    /**
     * Read back by processC3Noop after its null command returns. This class itself only ever
     * stores false here, in the constructor, so any true result must be stored during the
     * processC3Cmde call.
     */
    protected boolean                   processC3NoopResult_;

    // Tutorial mode
    protected String                    tutorialMode_;

    // ------------------------------------------------------------------------------------
    // Constructors

    public JC3ApiInterface( JC3ApiCallbacks lCallbacks , JC3ApiParams lParams , Logger lLogger ) {

        // Save parameters
        callbacks_ = lCallbacks;
        // params_ must be non-null: the next statement reads the log level from it, and the
        // two-argument constructor has already read the properties path from it before this
        // constructor body runs.
        params_ = lParams;
        logger_ = lLogger;

        // Override default log4j level (optional)
        String log4jLevel = params_.getLog4jLevel();
        // An empty level string leaves the configured root level untouched. getLog4jLevel must
        // return a string rather than null, because equals is called on the returned value.
        if ( ! log4jLevel.equals( "" ) ) {
            logger_.info( "Overriding Root Logger level to " + log4jLevel );
            // This sets the root logger, so it changes the level of every logger in the JVM, not
            // only this class's. log4j's Level.toLevel falls back to DEBUG for a name it does not
            // recognise, so a misspelt level still takes effect, as DEBUG.
            Logger.getRootLogger().setLevel( Level.toLevel( log4jLevel ) );
        }
        
        // Initialize other fields
        terminalIpAddress_ = null;
        terminalTcpPort_ = null;
        // -1 is the no-limit marker: processC3SendOfflineTransactions leaves cUserData1 unset for
        // it, so the default upload request carries no count until setMaxOfflineTrnsToUpload
        // changes this.
        maxOfflineTrnsToUpload_ = -1;
        forceAuthorization_ = false;
        // Defaults to customer present, so processC3Operation and the VAS command send "1" unless
        // setCustomerPresent(false) is called. The pre-authorisation update and query methods make
        // that call themselves, and the flag stays false after them.
        customerPresent_ = true;
        // Enabled by default, so version, extended version, terminal settings and listing
        // responses get their customer ticket copied into a missing merchant ticket.
        copyAdminCustomerTicketToMerchantTicket_ = true;
        // True only for the duration of the processC3Cmde call made by processC3Noop; every other
        // path sees false.
        processC3Noop_ = false;
        processC3NoopResult_ = false;
        // null means no tutorial mode is sent; processC3Operation copies any non-null value into
        // cTutorialMode for each operation.
        tutorialMode_ = null;
    }

    public JC3ApiInterface( JC3ApiCallbacks lCallbacks , JC3ApiParams lParams ) {
        // Uses the shared static logger configured from the parameters' properties path. lParams
        // is dereferenced here, before the main constructor runs, so it must be non-null.
        this( lCallbacks , lParams , getLogger( lParams.getLog4jProperties() ) );
    }

    // ------------------------------------------------------------------------------------
    // Method to get logger

    public Logger getLogger() {
        // Returns the logger chosen at construction, which may be the shared static one or a
        // caller-supplied logger.
        return( logger_ );
    }

    public static boolean releaseResources( Logger lLogger ) {
        // Static so it can be called without an instance; both the stopping work and the boolean
        // result come entirely from JC3ApiInterface2.stopC3NetAndPcl.
        return( JC3ApiInterface2.stopC3NetAndPcl( lLogger ) );
    }
    
    // ------------------------------------------------------------------------------------
    // Method to get C3Cmde object

    protected JC3ApiC3Cmde getC3Cmde( String lId ) {
        // The command type is chosen from configuration on every call, so each command built by
        // this class follows the current isC3ApiExtended setting. The VAS method is the exception:
        // it always builds the extended type directly.
        return( params_.isC3ApiExtended() ? new JC3ApiC3CmdeExt( lId ) : new JC3ApiC3Cmde( lId ) );
    }

    // ------------------------------------------------------------------------------------
    // Halt and abstract methods

    // Special halt callback method which returns true if user application must halt
    public boolean halt() {
        // The base implementation always answers true; a subclass that needs another answer must
        // override it.
        return( true );
    }

    /**
     * Abstract accessors: each concrete interface supplies its own PCL and C3NET objects and a
     * name; no method in this class calls them.
     */
    public abstract PclApiInterface getPclApiInterface();

    public abstract String getInterfaceName();

    public abstract C3NetInterface getC3NetInterface();

    /**
     * Sends one command and returns the terminal's response. Each post-processing step in this
     * class checks for a null response and returns it unchanged. processC3Noop passes a null
     * command, so an implementation receives null whenever processC3Noop_ is true.
     */
    public abstract JC3ApiC3Rspn processC3Cmde( JC3ApiC3Cmde lC3Cmde );

    // ------------------------------------------------------------------------------------
    // Synchronous process C3 Command method (with FFU device IP address)

    public JC3ApiC3Rspn processC3CmdeWithIpAddress( JC3ApiC3Cmde lC3Cmde , String lc3NetDeviceName , String lc3NetDevicePort ) {

        // The override is applied only when both host and port are present. With either one null
        // the command goes out exactly as built, so a half-set address is ignored.
        if ( lc3NetDeviceName != null && lc3NetDevicePort != null ) {
            lC3Cmde.setFFUTerminalIpAddress( lc3NetDeviceName , lc3NetDevicePort );
        }

        // The same command object is passed on, now carrying the FFU address if one was set.
        return( processC3Cmde( lC3Cmde ) );
    }

    // ------------------------------------------------------------------------------------
    // Set terminal IP address

    public void setTerminalIpAddress( String lTerminalIpAddress , String lTerminalTcpPort ) {
        // Stored for all later commands on this instance; every builder below passes these two
        // fields to processC3CmdeWithIpAddress, so one call here redirects every subsequent
        // request until it is called again.
        terminalIpAddress_ = lTerminalIpAddress;
        terminalTcpPort_ = lTerminalTcpPort;
    }

    // ------------------------------------------------------------------------------------
    // Set maximum offline transactions to upload

    public void setMaxOfflineTrnsToUpload( int lMaxOfflineTrnsToUpload ) {
        // Used as the count by the two processC3SendOfflineTransactions overloads that take no
        // count. -1 sends no limit, and 0 is sent as "0".
        maxOfflineTrnsToUpload_ = lMaxOfflineTrnsToUpload;
    }
    
    // ------------------------------------------------------------------------------------
    // Set Force online authorization

    public void setForceAuthorization( boolean lForceAuthorization ) {
        // Read by processC3Operation only when the caller gives no auto type; then true sends auto
        // type "1". Callers that pass an explicit auto type, such as reprint by card, are
        // unaffected.
        forceAuthorization_ = lForceAuthorization;
    }
    
    // ------------------------------------------------------------------------------------
    // Set customer present on current operation

    public void setCustomerPresent( boolean lCustomerPresent ) {
        // Persistent: the value applies to every later operation on this instance until changed
        // again, including after the pre-authorisation update and query methods have set it to
        // false.
        customerPresent_ = lCustomerPresent;
    }

    public void setCopyAdminCustomerTicketToMerchantTicket( boolean lCopyAdminCustomerTicketToMerchantTicket ) {
        // When false, no response is touched and the merchant ticket is returned as the terminal
        // sent it, even if it is missing.
        copyAdminCustomerTicketToMerchantTicket_ = lCopyAdminCustomerTicketToMerchantTicket;
    }
    
    // ------------------------------------------------------------------------------------
    // Set tutorial mode

    public void setTutorialMode( boolean lTutorialMode ) {
        // Maps true to "1" and false to "0". Only the String overload with null returns to the
        // initial state, in which no tutorial field is sent.
        setTutorialMode( lTutorialMode ? "1" : "0" );
    }
    
    public void setTutorialMode( String lTutorialMode ) {
        // Any string, including null, is stored as given; processC3Operation sends it whenever it
        // is non-null.
        tutorialMode_ = lTutorialMode;
    }
    
    // ------------------------------------------------------------------------------------
    // Process C3 NO-OP command

    public boolean processC3Noop() {

        // Flag the NO-OP command while it is processed
        processC3Noop_ = true;

        // processC3Cmde receives a null command here. Its return value is discarded, and the
        // outcome is read from processC3NoopResult_ instead.
        processC3Cmde( null );

        // Cleared right after the call so later real commands see false. If processC3Cmde throws,
        // this statement is skipped and the flag stays true.
        processC3Noop_ = false;

        // The result is not reset before the call, so if processC3Cmde stores nothing, the value
        // left by an earlier NO-OP, or false from construction, is returned.
        return( processC3NoopResult_ );
    }

    // ------------------------------------------------------------------------------------
    // Process C3 Init command

    public JC3ApiC3Rspn processC3Init( String lId , String lCashierNum ) {

        // Init command
        JC3ApiC3Cmde lC3Cmde = getC3Cmde( lId );
        // Operation "A" with no tender type. The cashier number is set only when given; otherwise
        // the command object's own default is kept.
        lC3Cmde.setcOperation( "A" );
        if ( lCashierNum != null ) lC3Cmde.setcCashNum( lCashierNum );

        // No post-processing: error codes and a null response come back to the caller as they are.
        return( processC3CmdeWithIpAddress( lC3Cmde , terminalIpAddress_ , terminalTcpPort_ ) );
    }

    public JC3ApiC3Rspn processC3Init( String lId ) {
        // Overload without a cashier number; passing null means cCashNum is never set.
        return( processC3Init( lId , null ) );
    }

    // ------------------------------------------------------------------------------------
    // Process C3 Version command

    public JC3ApiC3Rspn processC3Version( String lId , String lCashierNum ) {
    
        // Version command
        JC3ApiC3Cmde lC3Cmde = getC3Cmde( lId );
        // Version request uses operation "L"; on success its receipt may be copied into the
        // merchant ticket below.
        lC3Cmde.setcOperation( "L" );
        if ( lCashierNum != null ) lC3Cmde.setcCashNum( lCashierNum );

        JC3ApiC3Rspn lC3Rspn = processC3CmdeWithIpAddress( lC3Cmde , terminalIpAddress_ , terminalTcpPort_ );

        // Array of CUSTOMER receipt are copied to the ADMIN receipt
        if ( copyAdminCustomerTicketToMerchantTicket_ ) {
            // Copied only when copying is enabled, a response exists, the error code is 0 and the
            // terminal returned no merchant ticket, so an existing merchant ticket is never
            // overwritten. A failed response keeps its tickets as received.
            if ( lC3Rspn != null && lC3Rspn.getcC3ErrorInt() == 0 && lC3Rspn.getMerchantTicket() == null ) lC3Rspn.setMerchantTicket( lC3Rspn.getCustomerTicket() );
        }

        return( lC3Rspn );
    }

    public JC3ApiC3Rspn processC3Version( String lId ) {
        // Overload without a cashier number.
        return( processC3Version( lId , null ) );
    }
    
    // ------------------------------------------------------------------------------------
    // Process C3 Version extended command

    public JC3ApiC3Rspn processC3VersionExt( String lId , String lCashierNum ) {
    
        // Version extended command
        JC3ApiC3Cmde lC3Cmde = getC3Cmde( lId );
        // Extended version uses operation "S" with tender type "H", the same pair
        // processC3GetTerminalSettings uses, but without an option value.
        lC3Cmde.setcOperation( "S" );
        lC3Cmde.setcTenderType( "H" );
        if ( lCashierNum != null ) lC3Cmde.setcCashNum( lCashierNum );

        JC3ApiC3Rspn lC3Rspn = processC3CmdeWithIpAddress( lC3Cmde , terminalIpAddress_ , terminalTcpPort_ );

        // Array of CUSTOMER receipt are copied to the ADMIN receipt
        if ( copyAdminCustomerTicketToMerchantTicket_ ) {
            // Same ticket-copy rule as processC3Version: copying enabled, success, and no merchant
            // ticket.
            if ( lC3Rspn != null && lC3Rspn.getcC3ErrorInt() == 0 && lC3Rspn.getMerchantTicket() == null ) lC3Rspn.setMerchantTicket( lC3Rspn.getCustomerTicket() );
        }

        return( lC3Rspn );
    }

    public JC3ApiC3Rspn processC3VersionExt( String lId ) {
        // Overload without a cashier number.
        return( processC3VersionExt( lId , null ) );
    }

    // ------------------------------------------------------------------------------------
    // Process C3 Display extended command

    public JC3ApiC3Rspn processC3Display( String lId , String lCashierNum , String lLine1 , String lLine2 ) {
    
        // Display extended command
        JC3ApiC3Cmde lC3Cmde = getC3Cmde( lId );
        // Display request: operation "S", tender type "I"; both lines travel together in the
        // single cUserData1 field.
        lC3Cmde.setcOperation( "S" );
        lC3Cmde.setcTenderType( "I" );
        if ( lCashierNum != null ) lC3Cmde.setcCashNum( lCashierNum );

        // The layout is a fixed 16-character first line followed by up to 16 characters of the
        // second. Example: "PAY NOW" and "THANK YOU" give "PAY NOW", 9 spaces, then "THANK YOU",
        // 25 characters in all. A 20-character first line is cut to its first 16.
        String lUserData = "";

        if ( lLine1 != null ) {

            // Append line1 and truncate to max 16 characters
            lUserData += ( lLine1.length() > 16 ? lLine1.substring( 0 , 16 ) : lLine1 );
        }

        // With no second line nothing is padded, so a lone first line is sent at its own length.
        // With a null first line but a second line, 16 spaces come first and the text lands on the
        // second line. Two null lines send an empty string.
        if ( lLine2 != null ) {

            // Pad first line to 16 characters
            while ( lUserData.length() != 16 ) lUserData += ( " " );

            // Append line2 and truncate to max 16 characters
            lUserData += ( lLine2.length() > 16 ? lLine2.substring( 0 , 16 ) : lLine2 );
        }

        // Set user data
        lC3Cmde.setcUserData1( lUserData );

        // The response is returned without inspection.
        JC3ApiC3Rspn lC3Rspn = processC3CmdeWithIpAddress( lC3Cmde , terminalIpAddress_ , terminalTcpPort_ );
    
        return( lC3Rspn );
    }

    public JC3ApiC3Rspn processC3Display( String lId , String lLine1 , String lLine2 ) {
        // Overload without a cashier number; note the shorter argument list puts the two lines
        // directly after the id.
        return( processC3Display( lId , null , lLine1 , lLine2 ) );
    }
    
    // ------------------------------------------------------------------------------------
    // Process C3 Input extended command (keyboard)

    public JC3ApiC3Rspn processC3Input( String lId , String lCashierNum , int lMinLength , int lMaxLength , boolean lNumericOnly , boolean lSecuredInput , String lInitialValue , String lPrompt ) {
    
        // Input extended command
        JC3ApiC3Cmde lC3Cmde = getC3Cmde( lId );
        // Keyboard input request: operation "S", tender type "A". The parameters are packed into
        // cCmc7, not into a user-data field.
        lC3Cmde.setcOperation( "S" );
        lC3Cmde.setcTenderType( "A" );
        if ( lCashierNum != null ) lC3Cmde.setcCashNum( lCashierNum );

        // Data to send
        String lData = "";

        // Flags
        lData += ( lNumericOnly ? "1" : "0" );
        // First flag is "1" for numeric-only, otherwise "0". Second flag is "0" when both lengths
        // are 0, otherwise "2" for secured input or "1" for plain. Example: numeric-only, lengths
        // 1 and 4, not secured, gives "11" followed by the two converted lengths.
        lData += ( lMinLength == 0 && lMaxLength == 0 ? "0" : ( lSecuredInput ? "2" : "1" ) );
        // The length encoding comes from JC3ApiUtils.convertInputRequestLength; the minimum is
        // written before the maximum, and both are always written, even when they are 0.
        lData += ( JC3ApiUtils.convertInputRequestLength( lMinLength ) );
        lData += ( JC3ApiUtils.convertInputRequestLength( lMaxLength ) );

        // Initial value
        if ( lInitialValue != null ) {
            // The initial value is cut to 16 characters, so a 20-character default keeps only its
            // first 16.
            lData += ( lInitialValue.length() > 16 ? lInitialValue.substring( 0 , 16 ) : lInitialValue );
        }

        // Prompt
        if ( lPrompt != null ) {

            // Must start at row 2
            while ( lData.length() != 20 ) lData += ( " " );

            // Everything before the prompt is padded with spaces to exactly 20 characters, and the
            // padding loop stops only at exactly 20, so the text built so far must not already
            // exceed 20. The prompt itself is cut to 15 characters. With a null prompt no padding
            // is added.
            lData += ( lPrompt.length() > 15 ? lPrompt.substring( 0 , 15 ) : lPrompt );
        }

        // Set command data
        lC3Cmde.setcCmc7( lData );

        // The command is sent like any other; only the logging below depends on the answer.
        JC3ApiC3Rspn lC3Rspn = processC3CmdeWithIpAddress( lC3Cmde , terminalIpAddress_ , terminalTcpPort_ );

        // Log keyboard input
        if ( lC3Rspn != null && lC3Rspn.getcC3ErrorInt() == 0 ) {
            // On success the typed text is extracted from cOptionLibelle by
            // JC3ApiUtils.parseInputResponse; a null parse result skips the log line, and the
            // response is returned either way.
            String lInput = JC3ApiUtils.parseInputResponse( lC3Rspn.getcOptionLibelle() );
            if ( lInput != null ) {
                logger_.info( "Keyboard input : `" + lInput + "\'" );
            }
        }

        return( lC3Rspn );
    }

    public JC3ApiC3Rspn processC3Input( String lId , int lMinLength , int lMaxLength , boolean lNumericOnly , boolean lSecuredInput , String lInitialValue , String lPrompt ) {
        // Overload without a cashier number.
        return( processC3Input( lId , null , lMinLength , lMaxLength , lNumericOnly , lSecuredInput , lInitialValue , lPrompt ) );
    }
    
    // ------------------------------------------------------------------------------------
    // Process C3 Peripheral display and keyboard test command

    public JC3ApiC3Rspn processC3DisplayAndKeyboardTest( String lId , String lCashierNum , boolean lUnattended ) {
    
        // Display and keyboard test command
        JC3ApiC3Rspn lC3Rspn = null;

        // The attended test reuses processC3Input: any text up to 10 characters, not numeric-only,
        // not secured, prefilled with "TEST CLAVIER" and with no prompt. Because the maximum
        // length is 10, the second flag is "1", not "0".
        if ( lUnattended == false ) {

            lC3Rspn = processC3Input( lId , lCashierNum , 0 , 10 , false , false , "TEST CLAVIER" , null );

        } else {

            // Test unattended command
            JC3ApiC3Cmde lC3Cmde = getC3Cmde( lId );
            // Unattended test: operation "S", tender type "R", option "1"; no keyboard data is
            // sent.
            lC3Cmde.setcOperation( "S" );
            lC3Cmde.setcTenderType( "R" );
            lC3Cmde.setcOption( "1" );
            if ( lCashierNum != null ) lC3Cmde.setcCashNum( lCashierNum );
        
            lC3Rspn = processC3CmdeWithIpAddress( lC3Cmde , terminalIpAddress_ , terminalTcpPort_ );
        }

        // The response from either branch, possibly null, is returned as is.
        return( lC3Rspn );
    }

    public JC3ApiC3Rspn processC3DisplayAndKeyboardTest( String lId , boolean lUnattended ) {
        // Overload without a cashier number; the boolean still picks the attended or unattended
        // branch.
        return( processC3DisplayAndKeyboardTest( lId , null , lUnattended ) );
    }

    public JC3ApiC3Rspn processC3DisplayAndKeyboardTestAttended( String lId , String lCashierNum ) {
        // Fixed to the attended branch, the keyboard input test.
        return( processC3DisplayAndKeyboardTest( lId , lCashierNum , false ) );
    }
    
    public JC3ApiC3Rspn processC3DisplayAndKeyboardTestAttended( String lId ) {
        // Attended test without a cashier number.
        return( processC3DisplayAndKeyboardTestAttended( lId , null ) );
    }

    public JC3ApiC3Rspn processC3DisplayAndKeyboardTestUnattended( String lId , String lCashierNum ) {
        // Fixed to the unattended branch, the "S"/"R" command.
        return( processC3DisplayAndKeyboardTest( lId , lCashierNum , true ) );
    }
    
    public JC3ApiC3Rspn processC3DisplayAndKeyboardTestUnattended( String lId ) {
        // Unattended test without a cashier number.
        return( processC3DisplayAndKeyboardTestUnattended( lId , null ) );
    }

    // ------------------------------------------------------------------------------------
    // Process C3 peripherals status

    public JC3ApiC3Rspn processC3PeripheralsStatus( String lId , String lCashierNum , boolean lPeripherals[] ) {
    
        // Peripherals status command
        JC3ApiC3Cmde lC3Cmde = getC3Cmde( lId );
        // Peripherals query: operation "S", tender type "S"; the selection travels as a string of
        // flags in cUserData1.
        lC3Cmde.setcOperation( "S" );
        lC3Cmde.setcTenderType( "S" );
        if ( lCashierNum != null ) lC3Cmde.setcCashNum( lCashierNum );

        // Peripherals state to test
        StringBuffer lUserData1 = new StringBuffer();
        // One character per array element, in array order: true gives "1", false "0". Example:
        // {true, false, true} becomes "101". An empty array sends an empty string, and a null
        // array throws from the for-each.
        for ( boolean b : lPeripherals ) lUserData1.append( b ? "1" : "0" );

        // Set user data
        lC3Cmde.setcUserData1( lUserData1.toString() );

        // A null or failed response returns before any parsing, so the status fields are only read
        // when the error code is 0.
        JC3ApiC3Rspn lC3Rspn = processC3CmdeWithIpAddress( lC3Cmde , terminalIpAddress_ , terminalTcpPort_ );
    
        // Return if error
        if ( lC3Rspn == null || lC3Rspn.getcC3ErrorInt() != 0 ) return( lC3Rspn );
        
        // Parse peripherals status
        String lPeripheralsStatus[] = JC3ApiUtils.parsePeripheralsStatusResponse( lC3Rspn.getcUserData2() );

        // JC3ApiUtils.parsePeripheralsStatusResponse decodes cUserData2. When it returns null
        // nothing is logged, but the response is still returned to the caller.
        if ( lPeripheralsStatus != null ) {

            // Display result
            logger_.info( "Peripherals status `" + lC3Rspn.getcUserData2().trim() + "':" );
            // The trimmed raw status string is logged first, then one info line per parsed entry
            // in the order the parser returned them.
            for ( String s : lPeripheralsStatus ) logger_.info( s );
        }

        return( lC3Rspn );
    }

    public JC3ApiC3Rspn processC3PeripheralsStatus( String lId , boolean lPeripherals[] ) {
        // Overload without a cashier number.
        return( processC3PeripheralsStatus( lId , null , lPeripherals ) );
    }

    public JC3ApiC3Rspn processC3PeripheralsStatusAll( String lId , String lCashierNum ) {
    
        // Peripherals status all
        boolean [] lPeripherals = { true , true , true , true , true , true , true , true , true , true , true , true , true , true , true };

        // Fifteen true flags, so the request string is fifteen "1" characters, selecting every
        // position.
        return( processC3PeripheralsStatus( lId , lCashierNum , lPeripherals ) );
    }

    // ------------------------------------------------------------------------------------
    // Process C3 card presence
    
    public JC3ApiC3Rspn processC3CardPresence( String lId , String lCashierNum ) {
    
        // Card presence
        JC3ApiC3Cmde lC3Cmde = getC3Cmde( lId );
        // Card presence check: operation "S", tender type "B"; the response is returned unread.
        lC3Cmde.setcOperation( "S" );
        lC3Cmde.setcTenderType( "B" );
        if ( lCashierNum != null ) lC3Cmde.setcCashNum( lCashierNum );

        JC3ApiC3Rspn lC3Rspn = processC3CmdeWithIpAddress( lC3Cmde , terminalIpAddress_ , terminalTcpPort_ );
    
        return( lC3Rspn );
    }

    public JC3ApiC3Rspn processC3CardPresence( String lId ) {
        // Overload without a cashier number.
        return( processC3CardPresence( lId , null ) );
    }

    // ------------------------------------------------------------------------------------
    // Process C3 card reader test

    public JC3ApiC3Rspn processC3CardReaderTest( String lId , String lCashierNum , String lCardReaderIndex ) {

        // Check extended C3 API
        if ( ( lCardReaderIndex.equals( "3" ) || lCardReaderIndex.equals( "4" ) ) && ! params_.isC3ApiExtended() ) {
            // Reader indexes "3" and "4" need the extended API; without it the method logs a
            // warning and returns null with nothing sent. lCardReaderIndex must be non-null,
            // because equals is called on it.
            logger_.warn( "Extended C3API is mandatory to process card reader test with cReaderType " + lCardReaderIndex );
            return( null );
        }
    
        // Card reader test
        JC3ApiC3Cmde lC3Cmde = getC3Cmde( lId );
        // Reader test: operation "I", tender type "0", with the index as reader type. The wrappers
        // below use the indexes "0", "1", "2", "3" and "4".
        lC3Cmde.setcOperation( "I" );
        lC3Cmde.setcTenderType( "0" );
        lC3Cmde.setcReaderType( lCardReaderIndex );
        if ( lCashierNum != null ) lC3Cmde.setcCashNum( lCashierNum );

        JC3ApiC3Rspn lC3Rspn = processC3CmdeWithIpAddress( lC3Cmde , terminalIpAddress_ , terminalTcpPort_ );
    
        return( lC3Rspn );
    }

    public JC3ApiC3Rspn processC3CardReaderTest( String lId , String lCardReaderIndex ) {
        // Overload without a cashier number; the caller chooses the reader index directly.
        return( processC3CardReaderTest( lId , null , lCardReaderIndex ) );
    }

    // ------------------------------------------------------------------------------------
    // Process C3 magnetic card reader test

    public JC3ApiC3Rspn processC3MagneticCardReaderTest( String lId , String lCashierNum ) {
        String lCardReaderIndex = "0";
        // Index "0" needs no extended API.
        return( processC3CardReaderTest( lId , lCashierNum , lCardReaderIndex ) );
    }

    public JC3ApiC3Rspn processC3MagneticCardReaderTest( String lId ) {
        // Overload without a cashier number.
        return( processC3MagneticCardReaderTest( lId , null ) );
    }

    // ------------------------------------------------------------------------------------
    // Process C3 magnetic card reader Iso1/Iso2 test

    public JC3ApiC3RspnExt processC3MagneticCardReaderIso1Iso2Test( String lId , String lCashierNum ) {
        String lCardReaderIndex = "3";
        // Index "3" is only sent when isC3ApiExtended is true. The cast then relies on
        // processC3Cmde returning a JC3ApiC3RspnExt; a null from the guard or from the call passes
        // the cast unchanged.
        return( ( JC3ApiC3RspnExt ) processC3CardReaderTest( lId , lCashierNum , lCardReaderIndex ) );
    }

    public JC3ApiC3RspnExt processC3MagneticCardReaderIso1Iso2Test( String lId ) {
        // Overload without a cashier number; same cast rule.
        return( processC3MagneticCardReaderIso1Iso2Test( lId , null ) );
    }

    // ------------------------------------------------------------------------------------
    // Process C3 magnetic card reader Iso1 test

    public JC3ApiC3RspnExt processC3MagneticCardReaderIso1Test( String lId , String lCashierNum ) {
        String lCardReaderIndex = "4";
        // Index "4", with the same extended-API guard and the same cast rule as the index "3"
        // test.
        return( ( JC3ApiC3RspnExt ) processC3CardReaderTest( lId , lCashierNum , lCardReaderIndex ) );
    }

    public JC3ApiC3RspnExt processC3MagneticCardReaderIso1Test( String lId ) {
        // Overload without a cashier number; same cast rule.
        return( processC3MagneticCardReaderIso1Test( lId , null ) );
    }

    // ------------------------------------------------------------------------------------
    // Process C3 chip card reader test

    public JC3ApiC3Rspn processC3ChipCardReaderTest( String lId , String lCashierNum ) {
        String lCardReaderIndex = "1";
        // Index "1"; no extended API needed.
        return( processC3CardReaderTest( lId , lCashierNum , lCardReaderIndex ) );
    }

    public JC3ApiC3Rspn processC3ChipCardReaderTest( String lId ) {
        // Overload without a cashier number.
        return( processC3ChipCardReaderTest( lId , null ) );
    }

    // ------------------------------------------------------------------------------------
    // Process C3 contactless card reader test

    public JC3ApiC3Rspn processC3ContactlessCardReaderTest( String lId , String lCashierNum ) {
        String lCardReaderIndex = "2";
        // Index "2"; no extended API needed.
        return( processC3CardReaderTest( lId , lCashierNum , lCardReaderIndex ) );
    }

    public JC3ApiC3Rspn processC3ContactlessCardReaderTest( String lId ) {
        // Overload without a cashier number.
        return( processC3ContactlessCardReaderTest( lId , null ) );
    }

    // ------------------------------------------------------------------------------------
    // Process C3 call TMS extended command

    public JC3ApiC3Rspn processC3CallTMS( String lId , String lCashierNum ) {
    
        // Call TMS extended command
        JC3ApiC3Cmde lC3Cmde = getC3Cmde( lId );
        // Operation "V" with a two-character tender type selects the maintenance function: "01"
        // here, "03" for local download, "04" for auto test, "07" for ping and "13" for offline
        // upload.
        lC3Cmde.setcOperation( "V" );
        if ( lCashierNum != null ) lC3Cmde.setcCashNum( lCashierNum );

        lC3Cmde.setcTenderType( "01" );

        JC3ApiC3Rspn lC3Rspn = processC3CmdeWithIpAddress( lC3Cmde , terminalIpAddress_ , terminalTcpPort_ );
    
        return( lC3Rspn );
    }

    public JC3ApiC3Rspn processC3CallTMS( String lId ) {
        // Overload without a cashier number.
        return( processC3CallTMS( lId , null ) );
    }

    // ------------------------------------------------------------------------------------
    // Process C3 local download extended command

    public JC3ApiC3Rspn processC3LocalDownload( String lId , String lCashierNum ) {
    
        // Local download extended command
        JC3ApiC3Cmde lC3Cmde = getC3Cmde( lId );
        lC3Cmde.setcOperation( "V" );
        if ( lCashierNum != null ) lC3Cmde.setcCashNum( lCashierNum );

        // Local download uses tender type "03"; the response is returned unread.
        lC3Cmde.setcTenderType( "03" );

        JC3ApiC3Rspn lC3Rspn = processC3CmdeWithIpAddress( lC3Cmde , terminalIpAddress_ , terminalTcpPort_ );
    
        return( lC3Rspn );
    }

    public JC3ApiC3Rspn processC3LocalDownload( String lId ) {
        // Overload without a cashier number.
        return( processC3LocalDownload( lId , null ) );
    }

    // ------------------------------------------------------------------------------------
    // Process C3 auto test extended command

    public JC3ApiC3Rspn processC3AutoTest( String lId , String lCashierNum ) {
    
        // Auto test extended command
        JC3ApiC3Cmde lC3Cmde = getC3Cmde( lId );
        lC3Cmde.setcOperation( "V" );
        if ( lCashierNum != null ) lC3Cmde.setcCashNum( lCashierNum );

        // Auto test uses tender type "04"; the response is returned unread.
        lC3Cmde.setcTenderType( "04" );

        JC3ApiC3Rspn lC3Rspn = processC3CmdeWithIpAddress( lC3Cmde , terminalIpAddress_ , terminalTcpPort_ );
    
        return( lC3Rspn );
    }

    public JC3ApiC3Rspn processC3AutoTest( String lId ) {
        // Overload without a cashier number.
        return( processC3AutoTest( lId , null ) );
    }

    // ------------------------------------------------------------------------------------
    // Process C3 ping Axis

    public JC3ApiC3Rspn processC3PingAxis( String lId , String lCashierNum ) {
    
        // Ping Axis extended command
        JC3ApiC3Cmde lC3Cmde = getC3Cmde( lId );
        lC3Cmde.setcOperation( "V" );
        if ( lCashierNum != null ) lC3Cmde.setcCashNum( lCashierNum );

        // Ping uses tender type "07"; the response is returned unread.
        lC3Cmde.setcTenderType( "07" );

        JC3ApiC3Rspn lC3Rspn = processC3CmdeWithIpAddress( lC3Cmde , terminalIpAddress_ , terminalTcpPort_ );
    
        return( lC3Rspn );
    }

    public JC3ApiC3Rspn processC3PingAxis( String lId ) {
        // Overload without a cashier number.
        return( processC3PingAxis( lId , null ) );
    }

    // ------------------------------------------------------------------------------------
    // Process C3 send offline transactions in batch mode

    public JC3ApiC3Rspn processC3SendOfflineTransactions( String lId , String lCashierNum , int lMaxTransactions ) {
    
        // Send offline transactions extended command
        JC3ApiC3Cmde lC3Cmde = getC3Cmde( lId );
        lC3Cmde.setcOperation( "V" );
        if ( lCashierNum != null ) lC3Cmde.setcCashNum( lCashierNum );

        lC3Cmde.setcTenderType( "13" );
        // -1 means no count is sent. Any other value, including 0, is sent as its decimal string,
        // so 25 becomes "25".
        if ( lMaxTransactions != -1 ) lC3Cmde.setcUserData1( Integer.toString( lMaxTransactions ) );

        JC3ApiC3Rspn lC3Rspn = processC3CmdeWithIpAddress( lC3Cmde , terminalIpAddress_ , terminalTcpPort_ );

        // Parse response to display numbers
        if ( lC3Rspn != null && lC3Rspn.getcC3ErrorInt() == 0 ) {
            // On success cUserData2 is parsed into two integers, logged as sent and remaining; a
            // null parse result skips the log line, and the response is returned either way.
            int lNumbers[] = JC3ApiUtils.parseSendOfflineTransactionsResponse( lC3Rspn.getcUserData2() );
            if ( lNumbers != null ) {
                logger_.info( "Offline transactions upload -> " + lNumbers[ 0 ] + " sent / " + lNumbers[ 1 ] + " remaining" );
            }
        }
    
        return( lC3Rspn );
    }

    public JC3ApiC3Rspn processC3SendOfflineTransactions( String lId , int lMaxTransactions ) {
        // Overload without a cashier number, with an explicit count.
        return( processC3SendOfflineTransactions( lId , null , lMaxTransactions ) );
    }

    public JC3ApiC3Rspn processC3SendOfflineTransactions( String lId , String lCashierNum ) {
        // Falls back to the instance default from setMaxOfflineTrnsToUpload, -1 unless changed.
        return( processC3SendOfflineTransactions( lId , lCashierNum , maxOfflineTrnsToUpload_ ) );
    }

    public JC3ApiC3Rspn processC3SendOfflineTransactions( String lId ) {
        // Instance default count, without a cashier number.
        return( processC3SendOfflineTransactions( lId , null , maxOfflineTrnsToUpload_ ) );
    }

    public JC3ApiC3Rspn processC3SendOfflineTransactionsAll( String lId ) {
        // Always -1, ignoring the instance default, so no count is sent.
        return( processC3SendOfflineTransactions( lId , -1 ) );
    }

    public JC3ApiC3Rspn processC3GetNumOfOfflineTransactions( String lId ) {
        // Count 0 is sent as "0"; response handling is the same, so the sent and remaining numbers
        // are logged.
        return( processC3SendOfflineTransactions( lId , 0 ) );
    }

    // ------------------------------------------------------------------------------------
    // Process C3 generic card application open transparent mode command

    public JC3ApiC3Rspn processC3TransparentModeOpen( String lId , String lApplicationType ) {
    
        // Transparent mode command
        JC3ApiC3Cmde lC3Cmde = getC3Cmde( lId );
        lC3Cmde.setcOperation( "S" );
        // Opening transparent mode uses operation "S" and tender type "O" followed by the
        // application type, so type "5" gives "O5"; reader type is "0".
        lC3Cmde.setcTenderType( "O" + lApplicationType );
        lC3Cmde.setcReaderType( "0" );

        JC3ApiC3Rspn lC3Rspn = processC3CmdeWithIpAddress( lC3Cmde , terminalIpAddress_ , terminalTcpPort_ );
    
        return( lC3Rspn );
    }

    // ------------------------------------------------------------------------------------
    // Process C3 generic card application exec transparent mode command

    public JC3ApiC3Rspn processC3TransparentModeExec( String lId , String lApplicationType , byte[] lApdu ) {
    
        // Transparent mode command
        JC3ApiC3Cmde lC3Cmde = getC3Cmde( lId );
        lC3Cmde.setcOperation( "S" );
        // Exec uses the prefix "P" with the same application type as open and close. cUserData1
        // carries the marker "APDU", and the bytes go through setApdu.
        lC3Cmde.setcTenderType( "P" + lApplicationType );
        lC3Cmde.setcUserData1( "APDU" );
        lC3Cmde.setApdu( lApdu );

        JC3ApiC3Rspn lC3Rspn = processC3CmdeWithIpAddress( lC3Cmde , terminalIpAddress_ , terminalTcpPort_ );
    
        return( lC3Rspn );
    }

    // ------------------------------------------------------------------------------------
    // Process C3 generic card application close transparent mode command

    public JC3ApiC3Rspn processC3TransparentModeClose( String lId , String lApplicationType ) {
    
        // Transparent mode command
        JC3ApiC3Cmde lC3Cmde = getC3Cmde( lId );
        lC3Cmde.setcOperation( "S" );
        // Close uses the prefix "Q" and sets no reader type or user data. Open, exec and close
        // share only the application type string, so callers must pass the same value to all
        // three.
        lC3Cmde.setcTenderType( "Q" + lApplicationType );

        JC3ApiC3Rspn lC3Rspn = processC3CmdeWithIpAddress( lC3Cmde , terminalIpAddress_ , terminalTcpPort_ );
    
        return( lC3Rspn );
    }

    // ------------------------------------------------------------------------------------
    // Process C3 generic card application print transparent mode command

    protected JC3ApiC3Rspn processC3TransparentModePrint( String lId , boolean lPrintText , byte[] lTicket ) {
    
        // Transparent mode command
        JC3ApiC3Cmde lC3Cmde = getC3Cmde( lId );
        lC3Cmde.setcOperation( "S" );
        lC3Cmde.setcTenderType( "U" );
        // Text and bitmap prints differ only in marker and option: text sends "POSTXT" with option
        // "1", bitmap sends "POSBMP" with option "2". Both use operation "S" and tender type "U".
        lC3Cmde.setcUserData1( lPrintText ? "POSTXT" : "POSBMP" );
        lC3Cmde.setcOption( lPrintText ? "1" : "2" );

        // Set ticket
        lC3Cmde.setTicket( lTicket );

        // The ticket bytes set above are sent as given; the response is returned unread.
        JC3ApiC3Rspn lC3Rspn = processC3CmdeWithIpAddress( lC3Cmde , terminalIpAddress_ , terminalTcpPort_ );
    
        return( lC3Rspn );
    }

    // ------------------------------------------------------------------------------------
    // Process C3 generic card application print plain text transparent mode command

    public JC3ApiC3Rspn processC3TransparentModePrintText( String lId , String lTicket[] ) {

        // Concatenate all lines
        ByteBuffer lBuffer = new ByteBuffer();
        // Lines are joined with '\n' between them and none after the last, so {"A", "B"} gives
        // "A\nB". A null array throws when its length is read.
        for ( int i = 0 ; i < lTicket.length ; ++ i ) {
            lBuffer.append( lTicket[ i ] );
            if ( i != lTicket.length - 1 ) lBuffer.append( '\n' );
        }

        // Make sure the ticket ends with at least 5 EOL
        int lLastEolCount = 0;
        // Counts trailing '\n' bytes from the end, stopping at the first other byte or at index 1,
        // because lPos > 0 never inspects index 0. Example: "A\nB" counts 0 and gets five newlines
        // appended; "A\n" counts 1 and gets four. An empty ticket skips the loop and gets five, so
        // it prints as five newlines.
        for ( int lPos = lBuffer.getLength() - 1 ; lBuffer.getLength() > 0 && lPos > 0 && lBuffer.getArray()[ lPos ] == '\n' ; --lPos ) ++ lLastEolCount;
        // Only a shortfall is filled; a ticket already ending in five or more newlines is left as
        // it is.
        if ( lLastEolCount < 5 ) {
            for ( int i = 0 ; i < 5 - lLastEolCount ; ++ i ) lBuffer.append( '\n' );
        }
    
        // Return transparent mode print
        return( processC3TransparentModePrint( lId , true , lBuffer.getArray() ) );
    }
    
    // ------------------------------------------------------------------------------------
    // Process C3 generic card application print bitmap transparent mode command

    public JC3ApiC3Rspn processC3TransparentModePrintBitmap( String lId , byte[] lPbmStream ) {
    
        // Bitmap data is passed through untouched; only the print marker and option differ from
        // text printing.
        return( processC3TransparentModePrint( lId , false , lPbmStream ) );
    }
    
    // ------------------------------------------------------------------------------------
    // Process C3 C3CONFIG => get param

    public JC3ApiC3Rspn processC3RemoteC3ConfigGetParam( String lId , String lParam ) {
    
        // Stays null when the parameter is too long, so the caller gets null and no command is
        // sent.
        JC3ApiC3Rspn lC3Rspn = null;

        // 64 is the capacity of two 32-character user-data fields. lParam must be non-null,
        // because its length is read.
        if ( lParam.length() > 64 ) {
            logger_.warn( "Cannot get c3config param `" + lParam + "\' (too long)" );
        } else {
    
            // Remote C3CONFIG command
            JC3ApiC3Cmde lC3Cmde = getC3Cmde( lId );
            lC3Cmde.setcOperation( "S" );
            lC3Cmde.setcTenderType( "g" );

            // Prepare to split param
            if ( lParam.length() > 32 ) {

                // Example: a 40-character name sends its first 32 characters in cUserData1 and the
                // remaining 8 in cUserData2. A name of exactly 32 characters fits in cUserData1
                // alone.
                lC3Cmde.setcUserData1( lParam.substring( 0 , 32 ) );
                lC3Cmde.setcUserData2( lParam.substring( 32 ) );

            } else {

                lC3Cmde.setcUserData1( lParam );
            }

            // Option "C" is used with both the get tender type "g" and the set tender type "s".
            lC3Cmde.setcOption( "C" );

            lC3Rspn = processC3CmdeWithIpAddress( lC3Cmde , terminalIpAddress_ , terminalTcpPort_ );
        }

        return( lC3Rspn );
    }

    // ------------------------------------------------------------------------------------
    // Process C3 C3CONFIG => set param

    public JC3ApiC3Rspn processC3RemoteC3ConfigSetParam( String lId , String lSection , String lValue ) {
    
        // The set request is one section=value string, so section "TIMEOUT" and value "30" give
        // "TIMEOUT=30", 10 characters. The 64-character limit and the 32-character split apply to
        // this combined string, not to each part.
        String lParam = lSection + "=" + lValue;

        JC3ApiC3Rspn lC3Rspn = null;

        // Too long: a warning is logged and null is returned without sending anything.
        if ( lParam.length() > 64 ) {
        
            logger_.warn( "Cannot set c3config param `" + lParam + "\' (too long)" );
        
        } else {
    
            // Remote C3CONFIG command
            JC3ApiC3Cmde lC3Cmde = getC3Cmde( lId );
            lC3Cmde.setcOperation( "S" );
            lC3Cmde.setcTenderType( "s" );

            // Prepare to split param
            if ( lParam.length() > 32 ) {

                // The split is at character 32 regardless of where the '=' falls, so the separator
                // may land in either field.
                lC3Cmde.setcUserData1( lParam.substring( 0 , 32 ) );
                lC3Cmde.setcUserData2( lParam.substring( 32 ) );

            } else {

                lC3Cmde.setcUserData1( lParam );
            }

            lC3Cmde.setcOption( "C" );

            lC3Rspn = processC3CmdeWithIpAddress( lC3Cmde , terminalIpAddress_ , terminalTcpPort_ );
        }

        return( lC3Rspn );
    }

    // ------------------------------------------------------------------------------------
    // Process C3 get terminal settings

    public JC3ApiC3Rspn processC3GetTerminalSettings( String lId , String lDeviceConfiguration ) {
    
        // Get terminal settings
        JC3ApiC3Cmde lC3Cmde = getC3Cmde( lId );
        // Same operation and tender type as processC3VersionExt, plus the caller's device
        // configuration in cOption; the response gets the same ticket copy.
        lC3Cmde.setcOperation( "S" );
        lC3Cmde.setcTenderType( "H" );
        lC3Cmde.setcOption( lDeviceConfiguration );
        
        JC3ApiC3Rspn lC3Rspn = processC3CmdeWithIpAddress( lC3Cmde , terminalIpAddress_ , terminalTcpPort_ );

        // Array of CUSTOMER receipt are copied to the ADMIN receipt
        if ( copyAdminCustomerTicketToMerchantTicket_ ) {
            // Same copy rule as the version commands: only a successful response lacking a
            // merchant ticket is changed.
            if ( lC3Rspn != null && lC3Rspn.getcC3ErrorInt() == 0 && lC3Rspn.getMerchantTicket() == null ) lC3Rspn.setMerchantTicket( lC3Rspn.getCustomerTicket() );
        }

        return( lC3Rspn );
    }

    // ------------------------------------------------------------------------------------
    // Process C3 listings and totals by terminal

    public JC3ApiC3Rspn processC3ListingsTotalsByTerminal( boolean lWithDetails , boolean lWithTotals , String lId , String lCardReaderType ) {

        // Determine listing and totals by terminal type
        String lTenderType = null;
        // Flags map to tender types: both give "C", details only "B", totals only "A". With
        // neither, the method returns null and nothing is sent.
        if ( lWithDetails && lWithTotals ) {
            lTenderType = "C";
        } else if ( lWithDetails ) {
            lTenderType = "B";
        } else if ( lWithTotals ) {
            lTenderType = "A";
        } else {
            return( null );
        }

        // No cashier number for terminal listings.
        return( processC3ListingsTotals( lId , null , lTenderType , lCardReaderType ) );
    }

    // ------------------------------------------------------------------------------------
    // Process C3 listings and totals by merchant

    public JC3ApiC3Rspn processC3ListingsTotalsByMerchant( boolean lWithDetails , boolean lWithTotals , String lId , String lCardReaderType ) {

        // Determine listing and totals by merchant type
        String lTenderType = null;
        // Only two combinations are mapped: both give "E" and totals only "D". Details without
        // totals reaches the else branch and returns null, as does neither.
        if ( lWithDetails && lWithTotals ) {
            lTenderType = "E";
        } else if ( lWithTotals ) {
            lTenderType = "D";
        } else {
            return( null );
        }

        // No cashier number for merchant listings.
        return( processC3ListingsTotals( lId , null , lTenderType , lCardReaderType ) );
    }

    // ------------------------------------------------------------------------------------
    // Process C3 listings and totals by cashier

    public JC3ApiC3Rspn processC3ListingsTotalsByCashier( boolean lWithDetails , boolean lWithTotals , String lId , String lCashierId , String lCardReaderType ) {

        // Determine listing and totals by cashier type
        String lTenderType = null;
        // Both give "J", details only "I", totals only "H", and neither returns null. Only this
        // variant passes a cashier id on to cCashNum.
        if ( lWithDetails && lWithTotals ) {
            lTenderType = "J";
        } else if ( lWithDetails ) {
            lTenderType = "I";
        } else if ( lWithTotals ) {
            lTenderType = "H";
        } else {
            return( null );
        }

        // The cashier id is passed through as the cashier number; null leaves cCashNum unset.
        return( processC3ListingsTotals( lId , lCashierId , lTenderType , lCardReaderType ) );
    }

    // ------------------------------------------------------------------------------------
    // Process C3 listings and totals

    protected JC3ApiC3Rspn processC3ListingsTotals( String lId , String lCashierId , String lTenderType , String lCardReaderType ) {

        // Get listings totals command
        JC3ApiC3Cmde lC3Cmde = getC3Cmde( lId );
        // Operation "B" for every listing type; the variant is carried entirely by the tender
        // type.
        lC3Cmde.setcOperation( "B" );
        if ( lCashierId != null ) lC3Cmde.setcCashNum( lCashierId );

        // A one-character reader type is appended to the listing code, so "C" and "2" give "C2". A
        // null, empty or longer value sends the listing code alone.
        if ( lCardReaderType != null && lCardReaderType.length() == 1 ) {
            lC3Cmde.setcTenderType( lTenderType + lCardReaderType );
        } else {
            lC3Cmde.setcTenderType( lTenderType );
        }
        
        JC3ApiC3Rspn lC3Rspn = processC3CmdeWithIpAddress( lC3Cmde , terminalIpAddress_ , terminalTcpPort_ );

        // Array of CUSTOMER receipt are copied to the ADMIN receipt
        if ( copyAdminCustomerTicketToMerchantTicket_ ) {
            // Same ticket-copy rule as the version and terminal-settings commands.
            if ( lC3Rspn != null && lC3Rspn.getcC3ErrorInt() == 0 && lC3Rspn.getMerchantTicket() == null ) lC3Rspn.setMerchantTicket( lC3Rspn.getCustomerTicket() );
        }

        return( lC3Rspn );
    }
    
    // ------------------------------------------------------------------------------------
    // Process C3 operation command
    
    protected JC3ApiC3Rspn processC3Operation(
        String  lOperation ,
        String  lCardReaderType ,
        String  lId ,
        String  lCashierNum ,
        int     lAmount ,
        String  lCurrency ,
        String  lAutoType ,
        String  lNumTicket ,
        String  lCardNumber ,
        String  lTypeFacture ,
        String  lPan ,
        String  lDateFinValidite ,
        String  lCv ,
        String  lDataTrack2 ,
        String  lCmc7 ,
        String  lUserData1 ,
        String  lUserData2
    ) {
        // Operation command
        JC3ApiC3Cmde lC3Cmde = getC3Cmde( lId );
        // Shared builder for the financial operations. Arguments are positional: wrappers pass
        // their transaction number as lUserData1 and their user data as lUserData2, and the
        // pre-authorisation close and update pass the transaction to act on as lCardNumber. Each
        // optional value is written only when non-null, so the command's defaults remain for the
        // rest.
        lC3Cmde.setcOperation( lOperation );

        // A null tender type defaults to "0"; some wrappers pass fixed or composite codes such as
        // "N", "00", "0D" or "0U".
        if ( lCardReaderType != null ) {
            lC3Cmde.setcTenderType( lCardReaderType );
        } else {
            lC3Cmde.setcTenderType( "0" );
        }

        if ( lCashierNum != null ) lC3Cmde.setcCashNum( lCashierNum );
        // -1 leaves the amount unset. Otherwise it is written as 12 zero-padded digits, so 1500
        // becomes "000000001500"; the refund wrappers' note about passing -1 relies on this.
        if ( lAmount != -1 ) lC3Cmde.setcAmount( String.format( "%012d" , lAmount ) );
        if ( lCurrency != null ) lC3Cmde.setcCurrency( lCurrency );
        
        // An explicit auto type always wins. Forced authorization only supplies "1" when the
        // caller gave none, so reprint by card ("4") and last transaction ("G") are unaffected by
        // the flag.
        if ( lAutoType != null ) {
            lC3Cmde.setcAutoType( lAutoType );
        } else {
            if ( forceAuthorization_ ) lC3Cmde.setcAutoType( "1" );
        }
        
        // Tutorial mode is added to every operation while the instance field is non-null.
        if ( tutorialMode_ != null ) lC3Cmde.setcTutorialMode( tutorialMode_ );
        
        if ( lNumTicket != null ) lC3Cmde.setcNumTicket( lNumTicket );
        // This value goes into cNumDossier; in the pre-authorisation close and update methods it
        // carries the transaction number to close or update.
        if ( lCardNumber != null ) lC3Cmde.setcNumDossier( lCardNumber );
        if ( lTypeFacture != null ) lC3Cmde.setcTypeFacture( lTypeFacture );

        // Sent on every operation from the instance flag, so an earlier update or query that
        // cleared it also affects this command.
        if ( customerPresent_ ) {
            lC3Cmde.setcCustomerPresent( "1" );
        } else {
            lC3Cmde.setcCustomerPresent( "0" );
        }
        
        // Reader type starts at "0" and is overwritten by each data source present, in the order
        // PAN "1", track 2 "2", CMC7 "1", so the last one present decides. Example: PAN plus track
        // 2 ends as "2", and any CMC7 ends as "1".
        lC3Cmde.setcReaderType( "0" );

        if ( lPan != null ) {

            // Expiry date and cryptogram are only sent alongside a PAN; given without one they are
            // dropped.
            lC3Cmde.setcPan( lPan );
            if ( lDateFinValidite != null ) lC3Cmde.setcDateFinValidite( lDateFinValidite );
            if ( lCv != null ) lC3Cmde.setcCryptoVAD( lCv );
            
            lC3Cmde.setcReaderType( "1" );
        }
        
        if ( lDataTrack2 != null ) {

            // Add SS and ES if necessary
            if ( ! lDataTrack2.startsWith( "1" ) ) lDataTrack2 = "1" + lDataTrack2;
            // Track 2 is framed with "1" in front and "?" at the end when either is missing, so
            // "123=456" becomes "1123=456?". A value already starting with "1" gets no prefix, and
            // one already ending in "?" gets no suffix.
            if ( ! lDataTrack2.endsWith( "?" ) ) lDataTrack2 += "?";

            // Set validated data track2
            lC3Cmde.setcIso2( lDataTrack2 );
            lC3Cmde.setcReaderType( "2" );
        }
        
        if ( lCmc7 != null ) {

            // CMC7 data is set after track 2, so its reader type "1" replaces any earlier value.
            lC3Cmde.setcCmc7( lCmc7 );
            lC3Cmde.setcReaderType( "1" );
        }
        
        // User data 1 carries the wrappers' transaction number, or the ticket number for reprints;
        // user data 2 carries free user data.
        if ( lUserData1 != null ) lC3Cmde.setcUserData1( lUserData1 );
        if ( lUserData2 != null ) lC3Cmde.setcUserData2( lUserData2 );
        
        // No response handling here; each wrapper returns this result directly.
        return( processC3CmdeWithIpAddress( lC3Cmde , terminalIpAddress_ , terminalTcpPort_ ) );
    }
    
    // ------------------------------------------------------------------------------------
    // Process C3 payment debit command
    
    public JC3ApiC3Rspn processC3Debit( String lCardReaderType , String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lTransactionNumber , String lUserData ) {
        // Debit is operation "C". Only reader type, amount, currency, ticket number and the two
        // user fields are filled; no card data is passed.
        return( processC3Operation(
                "C" ,
                lCardReaderType ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTicketNumber ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3Debit( String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lTransactionNumber , String lUserData ) {
        // A null reader type, so processC3Operation sends tender type "0".
        return( processC3Debit(
                null ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                lTicketNumber ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3Debit( String lId , String lCashierNum , int lAmount , String lCurrency , String lTransactionNumber , String lUserData ) {
        // No ticket number.
        return( processC3Debit(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3Debit( String lId , int lAmount , String lCurrency , String lTransactionNumber , String lUserData ) {
        // No cashier number.
        return( processC3Debit(
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3Debit( String lId , String lCashierNum , int lAmount , String lCurrency ) {
        // No transaction number or user data.
        return( processC3Debit(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                null
        ) );
    }

    public JC3ApiC3Rspn processC3Debit( String lId , int lAmount , String lCurrency ) {
        // Minimal debit: id, amount and currency only.
        return( processC3Debit(
                lId ,
                null ,
                lAmount ,
                lCurrency
        ) );
    }
    
    // ------------------------------------------------------------------------------------
    // Process C3 payment debit command with PAN as data input
    
    public JC3ApiC3Rspn processC3PanDebit( String lCardReaderType , String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lPan , String lDateFinValidite , String lCryptoVAD , String lTransactionNumber , String lUserData ) {
        // Same operation "C" as processC3Debit, but with PAN, expiry date and cryptogram; the PAN
        // switches the reader type to "1".
        return( processC3Operation(
                "C" ,
                lCardReaderType ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTicketNumber ,
                null ,
                null ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                null ,
                null ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PanDebit( String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lPan , String lDateFinValidite , String lCryptoVAD , String lTransactionNumber , String lUserData ) {
        // A null reader type, so tender type "0".
        return( processC3PanDebit(
                null ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                lTicketNumber ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PanDebit( String lId , String lCashierNum , int lAmount , String lCurrency , String lPan , String lDateFinValidite , String lCryptoVAD , String lTransactionNumber , String lUserData ) {
        // No ticket number.
        return( processC3PanDebit(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PanDebit( String lId , int lAmount , String lCurrency , String lPan , String lDateFinValidite , String lCryptoVAD , String lTransactionNumber , String lUserData ) {
        // No cashier number.
        return( processC3PanDebit(
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PanDebit( String lId , String lCashierNum , int lAmount , String lCurrency , String lPan , String lDateFinValidite , String lCryptoVAD ) {
        // No transaction number or user data.
        return( processC3PanDebit(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                null ,
                null
        ) );
    }

    public JC3ApiC3Rspn processC3PanDebit( String lId , int lAmount , String lCurrency , String lPan , String lDateFinValidite , String lCryptoVAD ) {
        // No cashier number, transaction number or user data.
        return( processC3PanDebit(
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                null ,
                null
        ) );
    }
    
    // ------------------------------------------------------------------------------------
    // Process C3 payment debit command with Iso2 as data input
    
    public JC3ApiC3Rspn processC3Iso2Debit( String lCardReaderType , String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lIso2 , String lTransactionNumber , String lUserData ) {
        // Track 2 data makes the reader type "2" and is framed with start and end characters if
        // they are missing.
        return( processC3Operation(
                "C" ,
                lCardReaderType ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTicketNumber ,
                null ,
                null ,
                null ,
                null ,
                null ,
                lIso2 ,
                null ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3Iso2Debit( String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lIso2 , String lTransactionNumber , String lUserData ) {
        // A null reader type, so tender type "0".
        return( processC3Iso2Debit(
                null ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                lTicketNumber ,
                lIso2 ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3Iso2Debit( String lId , String lCashierNum , int lAmount , String lCurrency , String lIso2 , String lTransactionNumber , String lUserData ) {
        // No ticket number.
        return( processC3Iso2Debit(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lIso2 ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3Iso2Debit( String lId , int lAmount , String lCurrency , String lIso2 , String lTransactionNumber , String lUserData ) {
        // No cashier number.
        return( processC3Iso2Debit(
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lIso2 ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3Iso2Debit( String lId , String lCashierNum , int lAmount , String lCurrency , String lIso2 ) {
        // No transaction number or user data.
        return( processC3Iso2Debit(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                lIso2 ,
                null ,
                null
        ) );
    }

    public JC3ApiC3Rspn processC3Iso2Debit( String lId , int lAmount , String lCurrency , String lIso2 ) {
        // No cashier number, transaction number or user data.
        return( processC3Iso2Debit(
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lIso2 ,
                null ,
                null
        ) );
    }
    
    // ------------------------------------------------------------------------------------
    // Process C3 payment debit command with cmc7 as data input (micr)
    
    public JC3ApiC3Rspn processC3ChequeDebit( String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lCmc7 , String lTransactionNumber , String lUserData ) {
        // Cheque debit fixes the tender type to "N" and sends the CMC7 line, which makes the
        // reader type "1"; no overload takes a reader type.
        return( processC3Operation(
                "C" ,
                "N" ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTicketNumber ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                lCmc7 ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3ChequeDebit( String lId , String lCashierNum , int lAmount , String lCurrency , String lCmc7 , String lTransactionNumber , String lUserData ) {
        // No ticket number.
        return( processC3ChequeDebit(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lCmc7 ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3ChequeDebit( String lId , int lAmount , String lCurrency , String lCmc7 , String lTransactionNumber , String lUserData ) {
        // No cashier number.
        return( processC3ChequeDebit(
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lCmc7 ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3ChequeDebit( String lId , String lCashierNum , int lAmount , String lCurrency , String lCmc7 ) {
        // No transaction number or user data.
        return( processC3ChequeDebit(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                lCmc7 ,
                null ,
                null
        ) );
    }

    public JC3ApiC3Rspn processC3ChequeDebit( String lId , int lAmount , String lCurrency , String lCmc7 ) {
        // No cashier number, transaction number or user data.
        return( processC3ChequeDebit(
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lCmc7 ,
                null ,
                null
        ) );
    }
    
    // ------------------------------------------------------------------------------------
    // Process C3 payment refund command
    //
    // Warning : If amount is not in unit monetary (ie not divided by hundred) then -1 can
    //           be passed to avoid overriding amount.
    
    public JC3ApiC3Rspn processC3Refund( String lCardReaderType , String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lTransactionNumber , String lUserData ) {
        // Refund is operation "D". Passing -1 as the amount leaves cAmount unset, as the note
        // above describes.
        return( processC3Operation(
                "D" ,
                lCardReaderType ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTicketNumber ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3Refund( String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lTransactionNumber , String lUserData ) {
        // A null reader type, so tender type "0".
        return( processC3Refund(
                null ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                lTicketNumber ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3Refund( String lId , String lCashierNum , int lAmount , String lCurrency , String lTransactionNumber , String lUserData ) {
        // No ticket number.
        return( processC3Refund(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3Refund( String lId , int lAmount , String lCurrency , String lTransactionNumber , String lUserData ) {
        // No cashier number.
        return( processC3Refund(
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3Refund( String lId , String lCashierNum , int lAmount , String lCurrency ) {
        // No transaction number or user data.
        return( processC3Refund(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                null
        ) );
    }

    public JC3ApiC3Rspn processC3Refund( String lId , int lAmount , String lCurrency ) {
        // Minimal refund: id, amount and currency only.
        return( processC3Refund(
                lId ,
                null ,
                lAmount ,
                lCurrency
        ) );
    }
    
    // ------------------------------------------------------------------------------------
    // Process C3 payment refund command with PAN as data input
    //
    // Warning : If amount is not in unit monetary (ie not divided by hundred) then -1 can
    //           be passed to avoid overriding amount.
    
    public JC3ApiC3Rspn processC3PanRefund( String lCardReaderType , String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lPan , String lDateFinValidite , String lCryptoVAD , String lTransactionNumber , String lUserData ) {
        // Refund with PAN, expiry date and cryptogram; the PAN makes the reader type "1".
        return( processC3Operation(
                "D" ,
                lCardReaderType ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTicketNumber ,
                null ,
                null ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                null ,
                null ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PanRefund( String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lPan , String lDateFinValidite , String lCryptoVAD , String lTransactionNumber , String lUserData ) {
        // A null reader type, so tender type "0".
        return( processC3PanRefund(
                null ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                lTicketNumber ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PanRefund( String lId , String lCashierNum , int lAmount , String lCurrency , String lPan , String lDateFinValidite , String lCryptoVAD , String lTransactionNumber , String lUserData ) {
        // No ticket number.
        return( processC3PanRefund(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PanRefund( String lId , int lAmount , String lCurrency , String lPan , String lDateFinValidite , String lCryptoVAD , String lTransactionNumber , String lUserData ) {
        // No cashier number.
        return( processC3PanRefund(
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PanRefund( String lId , String lCashierNum , int lAmount , String lCurrency , String lPan , String lDateFinValidite , String lCryptoVAD ) {
        // No transaction number or user data.
        return( processC3PanRefund(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                null ,
                null
        ) );
    }

    public JC3ApiC3Rspn processC3PanRefund( String lId , int lAmount , String lCurrency , String lPan , String lDateFinValidite , String lCryptoVAD ) {
        // No cashier number, transaction number or user data.
        return( processC3PanRefund(
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                null ,
                null
        ) );
    }
    
    // ------------------------------------------------------------------------------------
    // Process C3 payment refund command with Iso2 as data input
    //
    // Warning : If amount is not in unit monetary (ie not divided by hundred) then -1 can
    //           be passed to avoid overriding amount.
    
    public JC3ApiC3Rspn processC3Iso2Refund( String lCardReaderType , String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lIso2 , String lTransactionNumber , String lUserData ) {
        // Refund with track 2 data, which makes the reader type "2" after framing.
        return( processC3Operation(
                "D" ,
                lCardReaderType ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTicketNumber ,
                null ,
                null ,
                null ,
                null ,
                null ,
                lIso2 ,
                null ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3Iso2Refund( String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lIso2 , String lTransactionNumber , String lUserData ) {
        // A null reader type, so tender type "0".
        return( processC3Iso2Refund(
                null ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                lTicketNumber ,
                lIso2 ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3Iso2Refund( String lId , String lCashierNum , int lAmount , String lCurrency , String lIso2 , String lTransactionNumber , String lUserData ) {
        // No ticket number.
        return( processC3Iso2Refund(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lIso2 ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3Iso2Refund( String lId , int lAmount , String lCurrency , String lIso2 , String lTransactionNumber , String lUserData ) {
        // No cashier number.
        return( processC3Iso2Refund(
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lIso2 ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3Iso2Refund( String lId , String lCashierNum , int lAmount , String lCurrency , String lIso2 ) {
        // No transaction number or user data.
        return( processC3Iso2Refund(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                lIso2 ,
                null ,
                null
        ) );
    }

    public JC3ApiC3Rspn processC3Iso2Refund( String lId , int lAmount , String lCurrency , String lIso2 ) {
        // No cashier number, transaction number or user data.
        return( processC3Iso2Refund(
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lIso2 ,
                null ,
                null
        ) );
    }

    // ------------------------------------------------------------------------------------
    // Process C3 payment cancellation command
    
    public JC3ApiC3Rspn processC3Cancellation( String lCardReaderType , String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lTransactionNumber , String lUserData ) {
        // Cancellation is operation "U"; the same fields as debit are available.
        return( processC3Operation(
                "U" ,
                lCardReaderType ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTicketNumber ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3Cancellation( String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lTransactionNumber , String lUserData ) {
        // A null reader type, so tender type "0".
        return( processC3Cancellation(
                null ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                lTicketNumber ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3Cancellation( String lId , String lCashierNum , int lAmount , String lCurrency , String lTransactionNumber , String lUserData ) {
        // No ticket number.
        return( processC3Cancellation(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3Cancellation( String lId , int lAmount , String lCurrency , String lTransactionNumber , String lUserData ) {
        // No cashier number.
        return( processC3Cancellation(
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3Cancellation( String lId , String lCashierNum , int lAmount , String lCurrency ) {
        // No transaction number or user data.
        return( processC3Cancellation(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                null
        ) );
    }

    public JC3ApiC3Rspn processC3Cancellation( String lId , int lAmount , String lCurrency ) {
        // Minimal cancellation: id, amount and currency only.
        return( processC3Cancellation(
                lId ,
                null ,
                lAmount ,
                lCurrency
        ) );
    }
    
    // ------------------------------------------------------------------------------------
    // Process C3 payment cancellation command with PAN as data input
    
    public JC3ApiC3Rspn processC3PanCancellation( String lCardReaderType , String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lPan , String lDateFinValidite , String lCryptoVAD , String lTransactionNumber , String lUserData ) {
        // Cancellation with PAN, expiry date and cryptogram; reader type "1".
        return( processC3Operation(
                "U" ,
                lCardReaderType ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTicketNumber ,
                null ,
                null ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                null ,
                null ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PanCancellation( String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lPan , String lDateFinValidite , String lCryptoVAD , String lTransactionNumber , String lUserData ) {
        // A null reader type, so tender type "0".
        return( processC3PanCancellation(
                null ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                lTicketNumber ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PanCancellation( String lId , String lCashierNum , int lAmount , String lCurrency , String lPan , String lDateFinValidite , String lCryptoVAD , String lTransactionNumber , String lUserData ) {
        // No ticket number.
        return( processC3PanCancellation(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PanCancellation( String lId , int lAmount , String lCurrency , String lPan , String lDateFinValidite , String lCryptoVAD , String lTransactionNumber , String lUserData ) {
        // No cashier number.
        return( processC3PanCancellation(
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PanCancellation( String lId , String lCashierNum , int lAmount , String lCurrency , String lPan , String lDateFinValidite , String lCryptoVAD ) {
        // No transaction number or user data.
        return( processC3PanCancellation(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                null ,
                null
        ) );
    }

    public JC3ApiC3Rspn processC3PanCancellation( String lId , int lAmount , String lCurrency , String lPan , String lDateFinValidite , String lCryptoVAD ) {
        // No cashier number, transaction number or user data.
        return( processC3PanCancellation(
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                null ,
                null
        ) );
    }
    
    // ------------------------------------------------------------------------------------
    // Process C3 payment cancellation command with Iso2 as data input
    
    public JC3ApiC3Rspn processC3Iso2Cancellation( String lCardReaderType , String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lIso2 , String lTransactionNumber , String lUserData ) {
        // Cancellation with track 2 data; reader type "2" after framing.
        return( processC3Operation(
                "U" ,
                lCardReaderType ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTicketNumber ,
                null ,
                null ,
                null ,
                null ,
                null ,
                lIso2 ,
                null ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3Iso2Cancellation( String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lIso2 , String lTransactionNumber , String lUserData ) {
        // A null reader type, so tender type "0".
        return( processC3Iso2Cancellation(
                null ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                lTicketNumber ,
                lIso2 ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3Iso2Cancellation( String lId , String lCashierNum , int lAmount , String lCurrency , String lIso2 , String lTransactionNumber , String lUserData ) {
        // No ticket number.
        return( processC3Iso2Cancellation(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lIso2 ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3Iso2Cancellation( String lId , String lCashierNum , int lAmount , String lCurrency , String lIso2 ) {
        // No transaction number or user data; this family has no overload that drops only the
        // cashier number.
        return( processC3Iso2Cancellation(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                lIso2 ,
                null ,
                null
        ) );
    }

    public JC3ApiC3Rspn processC3Iso2Cancellation( String lId , int lAmount , String lCurrency , String lIso2 ) {
        // No cashier number, transaction number or user data.
        return( processC3Iso2Cancellation(
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lIso2 ,
                null ,
                null
        ) );
    }
    
    // ------------------------------------------------------------------------------------
    // Process C3 payment open pre authorisation

    public JC3ApiC3Rspn processC3PreAuthorisationOpen( String lCardReaderType , String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lTransactionNumber , String lUserData ) {
        // Pre-authorisation uses operation "M" and selects the step through cTypeFacture: "1"
        // open, "3" close, "6" update, "8" query.
        return( processC3Operation(
                "M" ,
                lCardReaderType ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTicketNumber ,
                null ,
                "1" ,
                null ,
                null ,
                null ,
                null ,
                null ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PreAuthorisationOpen( String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lTransactionNumber , String lUserData ) {
        // A null reader type, so tender type "0".
        return( processC3PreAuthorisationOpen(
                null ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                lTicketNumber ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PreAuthorisationOpen( String lId , String lCashierNum , int lAmount , String lCurrency , String lTransactionNumber , String lUserData ) {
        // No ticket number.
        return( processC3PreAuthorisationOpen(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PreAuthorisationOpen( String lId , int lAmount , String lCurrency , String lTransactionNumber , String lUserData ) {
        // No cashier number.
        return( processC3PreAuthorisationOpen(
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PreAuthorisationOpen( String lId , String lCashierNum , int lAmount , String lCurrency ) {
        // No transaction number or user data.
        return( processC3PreAuthorisationOpen(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                null
        ) );
    }

    public JC3ApiC3Rspn processC3PreAuthorisationOpen( String lId , int lAmount , String lCurrency ) {
        // Minimal open: id, amount and currency only.
        return( processC3PreAuthorisationOpen(
                lId ,
                null ,
                lAmount ,
                lCurrency
        ) );
    }
    
    // ------------------------------------------------------------------------------------
    // Process C3 payment open pre authorisation with PAN as data input
    
    public JC3ApiC3Rspn processC3PanPreAuthorisationOpen( String lCardReaderType , String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lPan , String lDateFinValidite , String lCryptoVAD , String lTransactionNumber , String lUserData ) {
        // Open with PAN, expiry date and cryptogram; type "1" and reader type "1".
        return( processC3Operation(
                "M" ,
                lCardReaderType ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTicketNumber ,
                null ,
                "1" ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                null ,
                null ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PanPreAuthorisationOpen( String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lPan , String lDateFinValidite , String lCryptoVAD , String lTransactionNumber , String lUserData ) {
        // A null reader type, so tender type "0".
        return( processC3PanPreAuthorisationOpen(
                null ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                lTicketNumber ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PanPreAuthorisationOpen( String lId , String lCashierNum , int lAmount , String lCurrency , String lPan , String lDateFinValidite , String lCryptoVAD , String lTransactionNumber , String lUserData ) {
        // No ticket number.
        return( processC3PanPreAuthorisationOpen(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PanPreAuthorisationOpen( String lId , int lAmount , String lCurrency , String lPan , String lDateFinValidite , String lCryptoVAD , String lTransactionNumber , String lUserData ) {
        // No cashier number.
        return( processC3PanPreAuthorisationOpen(
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PanPreAuthorisationOpen( String lId , String lCashierNum , int lAmount , String lCurrency , String lPan , String lDateFinValidite , String lCryptoVAD ) {
        // No transaction number or user data.
        return( processC3PanPreAuthorisationOpen(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                null ,
                null
        ) );
    }

    public JC3ApiC3Rspn processC3PanPreAuthorisationOpen( String lId , int lAmount , String lCurrency , String lPan , String lDateFinValidite , String lCryptoVAD ) {
        // No cashier number, transaction number or user data.
        return( processC3PanPreAuthorisationOpen(
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                null ,
                null
        ) );
    }
    
    // ------------------------------------------------------------------------------------
    // Process C3 payment pre authorisation close

    public JC3ApiC3Rspn processC3PreAuthorisationClose( String lCardReaderType , String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lTransactionNumberToClose , String lTransactionNumber , String lUserData ) {
        // Close passes the transaction number to close in the lCardNumber slot, which lands in
        // cNumDossier, with type "3".
        return( processC3Operation(
                "M" ,
                lCardReaderType ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTicketNumber ,
                lTransactionNumberToClose ,
                "3" ,
                null ,
                null ,
                null ,
                null ,
                null ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PreAuthorisationClose( String lCardReaderType , String lId , String lCashierNum , int lAmount , String lCurrency , String lTransactionNumberToClose , String lTransactionNumber , String lUserData ) {
        // Unlike the other families, every close overload keeps the reader type as its first
        // parameter; this one drops the ticket number.
        return( processC3PreAuthorisationClose(
                lCardReaderType ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTransactionNumberToClose ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PreAuthorisationClose( String lCardReaderType , String lId , int lAmount , String lCurrency , String lTransactionNumberToClose , String lTransactionNumber , String lUserData ) {
        // No cashier number.
        return( processC3PreAuthorisationClose(
                lCardReaderType ,
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lTransactionNumberToClose ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PreAuthorisationClose( String lCardReaderType , String lId , String lCashierNum , int lAmount , String lCurrency , String lTransactionNumberToClose ) {
        // No transaction number or user data; the transaction to close is still required.
        return( processC3PreAuthorisationClose(
                lCardReaderType ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                lTransactionNumberToClose ,
                null ,
                null
        ) );
    }

    public JC3ApiC3Rspn processC3PreAuthorisationClose( String lCardReaderType , String lId , int lAmount , String lCurrency , String lTransactionNumberToClose ) {
        // Only reader type, id, amount, currency and the transaction to close.
        return( processC3PreAuthorisationClose(
                lCardReaderType ,
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lTransactionNumberToClose
        ) );
    }
    
    // ------------------------------------------------------------------------------------
    // Process C3 payment pre authorisation close with PAN as data input
    
    public JC3ApiC3Rspn processC3PanPreAuthorisationClose( String lCardReaderType , String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lTransactionNumberToClose , String lPan , String lDateFinValidite , String lCryptoVAD , String lTransactionNumber , String lUserData ) {
        // Close with PAN, expiry date and cryptogram; type "3" and reader type "1".
        return( processC3Operation(
                "M" ,
                lCardReaderType ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTicketNumber ,
                lTransactionNumberToClose ,
                "3" ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                null ,
                null ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PanPreAuthorisationClose( String lCardReaderType , String lId , String lCashierNum , int lAmount , String lCurrency , String lTransactionNumberToClose , String lPan , String lDateFinValidite , String lCryptoVAD , String lTransactionNumber , String lUserData ) {
        // No ticket number; the reader type stays the first parameter.
        return( processC3PanPreAuthorisationClose(
                lCardReaderType ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTransactionNumberToClose ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PanPreAuthorisationClose( String lCardReaderType , String lId , int lAmount , String lCurrency , String lTransactionNumberToClose , String lPan , String lDateFinValidite , String lCryptoVAD , String lTransactionNumber , String lUserData ) {
        // No cashier number.
        return( processC3PanPreAuthorisationClose(
                lCardReaderType ,
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lTransactionNumberToClose ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PanPreAuthorisationClose( String lCardReaderType , String lId , String lCashierNum , int lAmount , String lCurrency , String lTransactionNumberToClose , String lPan , String lDateFinValidite , String lCryptoVAD ) {
        // No transaction number or user data.
        return( processC3PanPreAuthorisationClose(
                lCardReaderType ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                lTransactionNumberToClose ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                null ,
                null
        ) );
    }

    public JC3ApiC3Rspn processC3PanPreAuthorisationClose( String lCardReaderType , String lId , int lAmount , String lCurrency , String lTransactionNumberToClose , String lPan , String lDateFinValidite , String lCryptoVAD ) {
        // No cashier number, transaction number or user data.
        return( processC3PanPreAuthorisationClose(
                lCardReaderType ,
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lTransactionNumberToClose ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                null ,
                null
        ) );
    }
    
    // ------------------------------------------------------------------------------------
    // Process C3 payment pre authorisation update with PAN as data input
    
    public JC3ApiC3Rspn processC3PanPreAuthorisationUpdate( String lCardReaderType , String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lTransactionNumberToUpdate , String lPan , String lDateFinValidite , String lCryptoVAD , String lTransactionNumber , String lUserData ) {

        // Update with no customer present
        setCustomerPresent( false );

        // The customer-present flag was set to false just before this call and stays false on this
        // instance afterward, so later operations also send "0" until setCustomerPresent(true).
        // Type "6", with the transaction to update in cNumDossier.
        return( processC3Operation(
                "M" ,
                lCardReaderType ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTicketNumber ,
                lTransactionNumberToUpdate ,
                "6" ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                null ,
                null ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PanPreAuthorisationUpdate( String lCardReaderType , String lId , String lCashierNum , int lAmount , String lCurrency , String lTransactionNumberToUpdate , String lPan , String lDateFinValidite , String lCryptoVAD , String lTransactionNumber , String lUserData ) {
        // No ticket number; the customer-present flag is still cleared by the main overload.
        return( processC3PanPreAuthorisationUpdate(
                lCardReaderType ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTransactionNumberToUpdate ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PanPreAuthorisationUpdate( String lCardReaderType , String lId , int lAmount , String lCurrency , String lTransactionNumberToUpdate , String lPan , String lDateFinValidite , String lCryptoVAD , String lTransactionNumber , String lUserData ) {
        // No cashier number.
        return( processC3PanPreAuthorisationUpdate(
                lCardReaderType ,
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lTransactionNumberToUpdate ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PanPreAuthorisationUpdate( String lCardReaderType , String lId , String lCashierNum , int lAmount , String lCurrency , String lTransactionNumberToUpdate , String lPan , String lDateFinValidite , String lCryptoVAD ) {
        // No transaction number or user data.
        return( processC3PanPreAuthorisationUpdate(
                lCardReaderType ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                lTransactionNumberToUpdate ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                null ,
                null
        ) );
    }

    public JC3ApiC3Rspn processC3PanPreAuthorisationUpdate( String lCardReaderType , String lId , int lAmount , String lCurrency , String lTransactionNumberToUpdate , String lPan , String lDateFinValidite , String lCryptoVAD ) {
        // No cashier number, transaction number or user data.
        return( processC3PanPreAuthorisationUpdate(
                lCardReaderType ,
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lTransactionNumberToUpdate ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                null ,
                null
        ) );
    }
    
    // ------------------------------------------------------------------------------------
    // Process C3 payment pre authorisation query with PAN as data input
    
    public JC3ApiC3Rspn processC3PanPreAuthorisationQuery( String lCardReaderType , String lId , String lCashierNum , String lTicketNumber , String lPan , String lDateFinValidite , String lCryptoVAD , String lTransactionNumber , String lUserData ) {

        // Query with no customer present
        setCustomerPresent( false );

        // Query sends no amount (-1) and no currency, uses type "8", and, like update, leaves the
        // customer-present flag false for this and later commands.
        return( processC3Operation(
                "M" ,
                lCardReaderType ,
                lId ,
                lCashierNum ,
                -1 ,
                null ,
                null ,
                lTicketNumber ,
                null ,
                "8" ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                null ,
                null ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PanPreAuthorisationQuery( String lCardReaderType , String lId , String lCashierNum , String lPan , String lDateFinValidite , String lCryptoVAD , String lTransactionNumber , String lUserData ) {
        // No ticket number.
        return( processC3PanPreAuthorisationQuery(
                lCardReaderType ,
                lId ,
                lCashierNum ,
                null ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PanPreAuthorisationQuery( String lCardReaderType , String lId , String lPan , String lDateFinValidite , String lCryptoVAD , String lTransactionNumber , String lUserData ) {
        // No cashier number.
        return( processC3PanPreAuthorisationQuery(
                lCardReaderType ,
                lId ,
                null ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3PanPreAuthorisationQuery( String lCardReaderType , String lId , String lCashierNum , String lPan , String lDateFinValidite , String lCryptoVAD ) {
        // No transaction number or user data.
        return( processC3PanPreAuthorisationQuery(
                lCardReaderType ,
                lId ,
                lCashierNum ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                null ,
                null
        ) );
    }

    public JC3ApiC3Rspn processC3PanPreAuthorisationQuery( String lCardReaderType , String lId , String lPan , String lDateFinValidite , String lCryptoVAD ) {
        // No cashier number, transaction number or user data.
        return( processC3PanPreAuthorisationQuery(
                lCardReaderType ,
                lId ,
                null ,
                lPan ,
                lDateFinValidite ,
                lCryptoVAD ,
                null ,
                null
        ) );
    }
    
    // ------------------------------------------------------------------------------------
    // Process C3 payment cheque cancellation command with cmc7 as data input (micr)
    
    public JC3ApiC3Rspn processC3ChequeCancellation( String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lCmc7 , String lTransactionNumber , String lUserData ) {
        // Operation "U" with tender type "N" and CMC7 data, mirroring cheque debit.
        return( processC3Operation(
                "U" ,
                "N" ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTicketNumber ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                lCmc7 ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3ChequeCancellation( String lId , String lCashierNum , int lAmount , String lCurrency , String lCmc7 , String lTransactionNumber , String lUserData ) {
        // No ticket number.
        return( processC3ChequeCancellation(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lCmc7 ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3ChequeCancellation( String lId , int lAmount , String lCurrency , String lCmc7 , String lTransactionNumber , String lUserData ) {
        // No cashier number.
        return( processC3ChequeCancellation(
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lCmc7 ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3ChequeCancellation( String lId , String lCashierNum , int lAmount , String lCurrency , String lCmc7 ) {
        // No transaction number or user data.
        return( processC3ChequeCancellation(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                lCmc7 ,
                null ,
                null
        ) );
    }

    public JC3ApiC3Rspn processC3ChequeCancellation( String lId , int lAmount , String lCurrency , String lCmc7 ) {
        // No cashier number, transaction number or user data.
        return( processC3ChequeCancellation(
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lCmc7 ,
                null ,
                null
        ) );
    }

    // ------------------------------------------------------------------------------------
    // Process C3 card acquisition

    public JC3ApiC3Rspn processC3CardAcquisition( String lCardReaderType , String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lTransactionNumber , String lUserData ) {
        // Card acquisition is operation "X"; it is followed by one of the "Y" methods below.
        return( processC3Operation(
                "X" ,
                lCardReaderType ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTicketNumber ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3CardAcquisition( String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lTransactionNumber , String lUserData ) {
        // A null reader type, so tender type "0".
        return( processC3CardAcquisition(
                null ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                lTicketNumber ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3CardAcquisition( String lId , String lCashierNum , int lAmount , String lCurrency , String lTransactionNumber , String lUserData ) {
        // No ticket number.
        return( processC3CardAcquisition(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3CardAcquisition( String lId , int lAmount , String lCurrency , String lTransactionNumber , String lUserData ) {
        // No cashier number.
        return( processC3CardAcquisition(
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3CardAcquisition( String lId , String lCashierNum , int lAmount , String lCurrency ) {
        // No transaction number or user data.
        return( processC3CardAcquisition(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                null
        ) );
    }

    public JC3ApiC3Rspn processC3CardAcquisition( String lId , int lAmount , String lCurrency ) {
        // Minimal acquisition: id, amount and currency only.
        return( processC3CardAcquisition(
                lId ,
                null ,
                lAmount ,
                lCurrency
        ) );
    }
    
    // ------------------------------------------------------------------------------------
    // Process C3 abort after card acquisition

    public JC3ApiC3Rspn processC3AbortAfterCardAcquisition( String lId , String lCashierNum ) {
        // Abort after acquisition is operation "Y" with tender type "00" and no amount or other
        // fields. processC3Operation still adds the customer-present flag, reader type "0", and
        // forced auth or tutorial mode when they are set.
        return( processC3Operation(
                "Y" ,
                "00" ,
                lId ,
                lCashierNum ,
                -1 ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null
        ) );
    }
        
    // ------------------------------------------------------------------------------------
    // Process C3 debit after card acquisition

    public JC3ApiC3Rspn processC3DebitAfterCardAcquisition( String lCardReaderType , String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lTransactionNumber , String lUserData ) {
        // Debit after acquisition is operation "Y" with the caller's reader type, or "0" when it
        // is null.
        return( processC3Operation(
                "Y" ,
                lCardReaderType ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTicketNumber ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3DebitAfterCardAcquisition( String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lTransactionNumber , String lUserData ) {
        // A null reader type, so tender type "0".
        return( processC3DebitAfterCardAcquisition(
                null ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                lTicketNumber ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3DebitAfterCardAcquisition( String lId , String lCashierNum , int lAmount , String lCurrency , String lTransactionNumber , String lUserData ) {
        // No ticket number.
        return( processC3DebitAfterCardAcquisition(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3DebitAfterCardAcquisition( String lId , int lAmount , String lCurrency , String lTransactionNumber , String lUserData ) {
        // No cashier number.
        return( processC3DebitAfterCardAcquisition(
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3DebitAfterCardAcquisition( String lId , String lCashierNum , int lAmount , String lCurrency ) {
        // No transaction number or user data.
        return( processC3DebitAfterCardAcquisition(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                null
        ) );
    }

    public JC3ApiC3Rspn processC3DebitAfterCardAcquisition( String lId , int lAmount , String lCurrency ) {
        // Minimal form: id, amount and currency only.
        return( processC3DebitAfterCardAcquisition(
                lId ,
                null ,
                lAmount ,
                lCurrency
        ) );
    }
        
    // ------------------------------------------------------------------------------------
    // Process C3 refund after card acquisition

    public JC3ApiC3Rspn processC3RefundAfterCardAcquisition( String lCardReaderType , String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lTransactionNumber , String lUserData ) {
        // Refund after acquisition appends "D" to a one-character reader type, so "2" gives "2D";
        // null or any other length gives "0D".
        return( processC3Operation(
                "Y" ,
                lCardReaderType != null && lCardReaderType.length() == 1 ? ( lCardReaderType + "D" ) : ( "0D" ) ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTicketNumber ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3RefundAfterCardAcquisition( String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lTransactionNumber , String lUserData ) {
        // A null reader type, so tender type "0D".
        return( processC3RefundAfterCardAcquisition(
                null ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                lTicketNumber ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3RefundAfterCardAcquisition( String lId , String lCashierNum , int lAmount , String lCurrency , String lTransactionNumber , String lUserData ) {
        // No ticket number.
        return( processC3RefundAfterCardAcquisition(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3RefundAfterCardAcquisition( String lId , int lAmount , String lCurrency , String lTransactionNumber , String lUserData ) {
        // No cashier number.
        return( processC3RefundAfterCardAcquisition(
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3RefundAfterCardAcquisition( String lId , String lCashierNum , int lAmount , String lCurrency ) {
        // No transaction number or user data.
        return( processC3RefundAfterCardAcquisition(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                null
        ) );
    }

    public JC3ApiC3Rspn processC3RefundAfterCardAcquisition( String lId , int lAmount , String lCurrency ) {
        // Minimal form: id, amount and currency only.
        return( processC3RefundAfterCardAcquisition(
                lId ,
                null ,
                lAmount ,
                lCurrency
        ) );
    }
        
    // ------------------------------------------------------------------------------------
    // Process C3 cancellation after card acquisition

    public JC3ApiC3Rspn processC3CancellationAfterCardAcquisition( String lCardReaderType , String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lTransactionNumber , String lUserData ) {
        // Same rule with "U": "2" gives "2U", and null or any other length gives "0U".
        return( processC3Operation(
                "Y" ,
                ( lCardReaderType != null && lCardReaderType.length() == 1 ? ( lCardReaderType + "U" ) : ( "0U" ) ) ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTicketNumber ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3CancellationAfterCardAcquisition( String lId , String lCashierNum , int lAmount , String lCurrency , String lTicketNumber , String lTransactionNumber , String lUserData ) {
        // A null reader type, so tender type "0U".
        return( processC3CancellationAfterCardAcquisition(
                null ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                lTicketNumber ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3CancellationAfterCardAcquisition( String lId , String lCashierNum , int lAmount , String lCurrency , String lTransactionNumber , String lUserData ) {
        // No ticket number.
        return( processC3CancellationAfterCardAcquisition(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3CancellationAfterCardAcquisition( String lId , int lAmount , String lCurrency , String lTransactionNumber , String lUserData ) {
        // No cashier number.
        return( processC3CancellationAfterCardAcquisition(
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3CancellationAfterCardAcquisition( String lId , String lCashierNum , int lAmount , String lCurrency ) {
        // No transaction number or user data.
        return( processC3CancellationAfterCardAcquisition(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                null
        ) );
    }

    public JC3ApiC3Rspn processC3CancellationAfterCardAcquisition( String lId , int lAmount , String lCurrency ) {
        // Minimal form: id, amount and currency only.
        return( processC3CancellationAfterCardAcquisition(
                lId ,
                null ,
                lAmount ,
                lCurrency
        ) );
    }
        
    // ------------------------------------------------------------------------------------
    // Process C3 ticket reprint

    public JC3ApiC3Rspn processC3TicketReprint( String lCardReaderType , String lId , String lCashierNum , String lTicketNumber , String lUserData ) {
        // Reprint is operation "K" with no amount. The ticket number travels in the lUserData1
        // slot, so in cUserData1, not in cNumTicket, and user data goes in cUserData2.
        return( processC3Operation(
                "K" ,
                lCardReaderType ,
                lId ,
                lCashierNum ,
                -1 ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                lTicketNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3TicketReprint( String lId , String lCashierNum , String lTicketNumber , String lUserData ) {
        // A null reader type, so tender type "0".
        return( processC3TicketReprint(
                null ,
                lId ,
                lCashierNum ,
                lTicketNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3TicketReprint( String lId , String lTicketNumber , String lUserData ) {
        // No cashier number.
        return( processC3TicketReprint(
                lId ,
                null ,
                lTicketNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3TicketReprint( String lId , String lCashierNum ) {
        // Null ticket number and user data, so neither user field is written.
        return( processC3TicketReprint(
                lId ,
                lCashierNum ,
                null ,
                null
        ) );
    }

    public JC3ApiC3Rspn processC3TicketReprint( String lId ) {
        // Only the id; every optional field is left unset.
        return( processC3TicketReprint(
                lId ,
                null ,
                null ,
                null
        ) );
    }
        
    // ------------------------------------------------------------------------------------
    // Process C3 ticket reprint by card

    public JC3ApiC3Rspn processC3TicketReprintByCard( String lCardReaderType , String lId , String lCashierNum , String lTicketNumber , String lUserData ) {
        // Same as reprint with auto type "4", which also keeps forced authorization from replacing
        // it.
        return( processC3Operation(
                "K" ,
                lCardReaderType ,
                lId ,
                lCashierNum ,
                -1 ,
                null ,
                "4" ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                lTicketNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3TicketReprintByCard( String lId , String lCashierNum , String lTicketNumber , String lUserData ) {
        // A null reader type, so tender type "0".
        return( processC3TicketReprintByCard(
                null ,
                lId ,
                lCashierNum ,
                lTicketNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3TicketReprintByCard( String lId , String lTicketNumber , String lUserData ) {
        // No cashier number.
        return( processC3TicketReprintByCard(
                lId ,
                null ,
                lTicketNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3TicketReprintByCard( String lId , String lCashierNum ) {
        // Null ticket number and user data, so neither user field is written.
        return( processC3TicketReprintByCard(
                lId ,
                lCashierNum ,
                null ,
                null
        ) );
    }

    public JC3ApiC3Rspn processC3TicketReprintByCard( String lId ) {
        // Only the id, with auto type "4".
        return( processC3TicketReprintByCard(
                lId ,
                null ,
                null ,
                null
        ) );
    }
        
    // ------------------------------------------------------------------------------------
    // Process C3 get last transaction
    
    public JC3ApiC3Rspn processC3GetLastTransaction( String lCardReaderType , String lId , String lCashierNum , int lAmount , String lCurrency , String lTransactionNumber , String lUserData ) {
        // Operation "K" with auto type "G"; unlike reprint it accepts an amount and currency, and
        // forced authorization never applies because the auto type is given.
        return( processC3Operation(
                "K" ,
                lCardReaderType ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                "G" ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                null ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3GetLastTransaction( String lId , String lCashierNum , int lAmount , String lCurrency , String lTransactionNumber , String lUserData ) {
        // A null reader type, so tender type "0".
        return( processC3GetLastTransaction(
                null ,
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3GetLastTransaction( String lId , int lAmount , String lCurrency , String lTransactionNumber , String lUserData ) {
        // No cashier number.
        return( processC3GetLastTransaction(
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lTransactionNumber ,
                lUserData
        ) );
    }

    public JC3ApiC3Rspn processC3GetLastTransaction( String lId , String lCashierNum , int lAmount , String lCurrency ) {
        // No transaction number or user data.
        return( processC3GetLastTransaction(
                lId ,
                lCashierNum ,
                lAmount ,
                lCurrency ,
                null ,
                null
        ) );
    }

    public JC3ApiC3Rspn processC3GetLastTransaction( String lId , int lAmount , String lCurrency ) {
        // Minimal form: id, amount and currency only.
        return( processC3GetLastTransaction(
                lId ,
                null ,
                lAmount ,
                lCurrency
        ) );
    }
        
    // ------------------------------------------------------------------------------------
    // Process VAS couponing and discount command (optional EAN128 barcode)
    
    public JC3ApiC3Rspn processC3VasCouponingDiscount( String lId , String lCashierNum , int lAmount , String lCurrency , boolean lChequeDiscount , String lEan128 ) {

        // Null is returned, after a warning, when the extended API is off or the EAN128 is longer
        // than 48 characters; nothing is sent in either case.
        JC3ApiC3Rspn lC3Rspn = null;

        // Check extended C3 API
        if ( ! params_.isC3ApiExtended() ) {
            logger_.warn( "Extended C3API is mandatory to process VAS operation" );
            
        } else {
    
            // Check EAN128
            if ( lEan128 != null && lEan128.length() > 48 ) {
        
                logger_.warn( "Bad EAN128 provided" );
                
            } else {
        
                // VAS command
                JC3ApiC3CmdeExt lC3Cmde = new JC3ApiC3CmdeExt( lId );
                // Builds the extended command directly rather than through getC3Cmde and bypasses
                // processC3Operation, so forced authorization and tutorial mode are not applied
                // here.
                lC3Cmde.setcOperation( "z" );
                // Tender type "HW" for a cheque discount, "HH" otherwise; reader type "4" and
                // option "3" are fixed below.
                lC3Cmde.setcTenderType( lChequeDiscount ? "HW" : "HH" );
                if ( lCashierNum != null ) lC3Cmde.setcCashNum( lCashierNum );
                // Same amount rule as processC3Operation: -1 skips the field, otherwise 12
                // zero-padded digits.
                if ( lAmount != -1 ) lC3Cmde.setcAmount( String.format( "%012d" , lAmount ) );
                if ( lCurrency != null ) lC3Cmde.setcCurrency( lCurrency );
                if ( customerPresent_ ) {
                    lC3Cmde.setcCustomerPresent( "1" );
                } else {
                    lC3Cmde.setcCustomerPresent( "0" );
                }
                lC3Cmde.setcReaderType( "4" );
            
                lC3Cmde.setcOption( "3" );
                       
                // EAN128 barcode passed as application specific tag
                if ( lEan128 != null ) lC3Cmde.setFFUApplicationSpecificTag( String.format( "G%02d%s" , lEan128.length() , lEan128 ) );

                // The EAN128 tag is "G", a two-digit length and the barcode, so "ABC" becomes
                // "G03ABC"; the 48-character limit keeps the length within two digits.
                lC3Rspn = processC3CmdeWithIpAddress( lC3Cmde , terminalIpAddress_ , terminalTcpPort_ );
            }
        }

        return( lC3Rspn );
    }
    
    public JC3ApiC3Rspn processC3VasCouponingDiscount( String lId , int lAmount , String lCurrency , boolean lChequeDiscount , String lEan128 ) {
        // No cashier number.
        return( processC3VasCouponingDiscount(
                lId ,
                null ,
                lAmount ,
                lCurrency ,
                lChequeDiscount ,
                lEan128
        ) );
    }
        
    /**************************************************************************************
     * Callback interface definition
     **************************************************************************************/

    public static interface JC3ApiCallbacks {
        /**
         * The application supplies these callbacks; this class only stores the instance in
         * callbacks_ and calls none of them itself.
         */
        public int      getSecurity();
        public int      getKey();
        public boolean  keyAvailable();
        public int      getString( StringBuffer lStringBuffer , int lSize , String lMessage );
        public void     display( String lMessage , int lProperties );
        public int      getSalesConfirmation();
        public void     printTicket( String lMessage );
    }
}
