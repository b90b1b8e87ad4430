package com.alnolix.de.jcomm;

/** 
 * The LDP protocol, built on the STX protocol connection.
 */
public class LdpProtocolConnection extends StxProtocolConnection {


    /**
     * Create a LDP protocol for a payment terminal.
     *
     * @param connection the connection to decorate with this protocol
     * @param leaseMode sync mode of the protocol (0 = acceptor, 1 = caller)
     * @param RVMultiplier Receive Timeout multiplier for UART protocol. Set to 1 for LDPs.
     */
    public LdpProtocolConnection(Connection connection, int leaseMode, int RVMultiplier)
    throws CommException {
        // leaseMode is passed on as the sync mode that configureEstablishTimeouts later tests.
        super(connection, new StxProtocolParameters(leaseMode, 0, true, 3, 110, true, RVMultiplier));
        decoratorName_ = "LdpProtocolConnection(";
        decoratorName_ += getParameters().getName();
        decoratorName_ += ", ";
        decoratorName_ += getConnectionName();
        decoratorName_ += ")";
    }


    /**
     * Short form of the above.
     *
     * @param connection the connection to decorate with this protocol
     * @param beAcceptor true if he shall be the acceptor (Terminal = client)
     */
    public LdpProtocolConnection(Connection connection, boolean beAcceptor) throws CommException {
        // true maps to mode 0 and false to mode 1; the multiplier is always 1.
        this (connection, beAcceptor ? 0 : 1, 1);
    }


    /**
     * Configure the read timeouts for establishing the connection:
     * 200 ms for the acceptor, 300 ms for the caller.<p>
     */
    protected void configureEstablishTimeouts() throws CommException {
        // Any sync mode other than 0 or 1 leaves the read timeouts as they were.
        if (getParameters().getSyncMode() == 0) {  // acceptor
            setReadTimeouts(200, 200);  // 200 ms
        } else if (getParameters().getSyncMode() == 1) {  // caller
            setReadTimeouts(300, 300);  // 300 ms
        }
    }


    /**
     * Configure the ack wait read timeouts to 10 seconds total and 1 second intercharacter.<p>
     */
    protected void configureAckwaitTimeouts() throws CommException {
        // 10 000 ms total, 1 000 ms intercharacter.
        setReadTimeouts(10 * 1000, 1000);
    }

}
