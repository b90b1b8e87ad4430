package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;
import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;

import java.util.logging.Logger;

/**
 * This class decorates a connection with the TCP MSA protocol framing:
 * a four byte big endian length header, optionally followed by an address byte
 * (and, on reception, an ACK byte).
 * @see Connection
 */
public class TcpMsaProtocolConnection extends ConnectionDecorator
{

    //**************** constructor, destructor, out terminal connections

    //

    /**
     * Constructs a ConnectionDecorator for all ordinary hsc transmission via TCP.
     *
     * @param conn          the Connection to decorate
     * @param address       the address byte of the frames
     * @throws  CommException     in case of failure
     */
    public TcpMsaProtocolConnection (Connection conn, byte address)
    throws CommException
    {
        super(conn);
        smcConnection_ = null;
        address_ = address;
        handleFraming_ = true;
        readCache_ = new ByteBuffer();
        decoratorName_ = "TcpMsaProtocolConnection(0x"; //$NON-NLS-1$
        decoratorName_ += LogUtil.getByteToHexStr(address_);
        decoratorName_ += ", "; //$NON-NLS-1$
        decoratorName_ += getConnectionName();
        decoratorName_ += ")"; //$NON-NLS-1$
        hscProtoLogger_.finest(decoratorName_  + " constructed");//-//$NON-NLS-1$
    }

    /**
     * Constructs a ConnectionDecorator for transparent transmission without address framing.
     *
     * @param conn          the Connection to decorate
     * @throws  CommException     in case of failure
     */
    public TcpMsaProtocolConnection (Connection conn)
    throws CommException
    {
    	super(conn);
    	smcConnection_ = null;
    	address_ = 0;
    	handleFraming_ = false;
    	readCache_ = new ByteBuffer();
    	decoratorName_ = "TcpMsaProtocolConnection(trans, "; //$NON-NLS-1$
    	decoratorName_ += getConnectionName();
    	decoratorName_ += ")"; //$NON-NLS-1$
    	hscProtoLogger_.finest(decoratorName_  + " constructed");//-//$NON-NLS-1$
    }

    /**
     * Constructs a ConnectionDecorator for all hsc transmission via TCPProtocol.
     *
     * @param conn          the Connection to decorate
     * @param smcConnection Use this connection for exchanging data which is not for the HSC
     * @throws  CommException     in case of failure
     */
    public TcpMsaProtocolConnection(Connection conn, Connection smcConnection)
    throws CommException
    {
        super(conn);
        smcConnection_ = smcConnection;
        address_ = 0x5C;
        handleFraming_ = true;
        readCache_ = new ByteBuffer();
        decoratorName_ = "TcpMsaProtocolConnection(auto, "; //$NON-NLS-1$
        decoratorName_ += getConnectionName();
        decoratorName_ += ")"; //$NON-NLS-1$
        hscProtoLogger_.finest(decoratorName_  + " constructed");//-//$NON-NLS-1$
    }

    /**
     * Performs the necessary operations to properly destruct the Connection.
     * @throws  CommException
     */
    public void destroy()
    throws CommException
    {
        //nothing to do here

        super.destroy();
    }

    public void establish()
    throws CommException
    {
        if (smcConnection_ != null) {
        	smcConnection_.establish();
        }
        super.establish();
    }

    //**************** command handling

    //

    /**
     * {@inheritDoc}
     */
    protected void doHandleMessage(String group, String command, ByteBuffer messageservice, ByteBuffer reply)
    throws CommException
    {
        if( (group.compareToIgnoreCase("hsctcpprot") == 0) && // activate & deactivate get ignored without an error //$NON-NLS-1$
            (command.compareToIgnoreCase("activate") != 0) &&   //$NON-NLS-1$
            (command.compareToIgnoreCase("deactivate") != 0) )  //$NON-NLS-1$
        {
            CommException ce = new CommException(getName());
            ce.appendInfo("handleMessage(\"" + group + "\", \"" + command + "\", ...)" + //$NON-NLS-2$ //$NON-NLS-1$//-//$NON-NLS-2$
                ": command is invalid (not supported)"); //$NON-NLS-1$
            throw ce;
        }

        if( ( group.compareToIgnoreCase("hscprot") == 0 ) )
        {
        	if ( !command.startsWith("address")) { //$NON-NLS-1$
                CommException ce = new CommException(getName());
                ce.appendInfo("handleMessage(\"" + group + "\", \"" + command + "\", ...)" + //$NON-NLS-2$ //$NON-NLS-1$//-//$NON-NLS-2$
                    ": command is invalid (not supported)"); //$NON-NLS-1$
                throw ce;
        	}
            synchronized (this) {
                String myQueryAddr = command.substring(7, command.length()).trim(); // 7 == "address".length()
                reply.clear();
                if (myQueryAddr.length() > 0) {
                    try {
                        address_ = java.lang.Long.decode(myQueryAddr).byteValue();
                    } catch (NumberFormatException e) {
                        hscProtoLogger_.finest("cannot parse query address: " + myQueryAddr); //$NON-NLS-1$
                        InvalidValueException ive =
                            new InvalidValueException("handleMessageCommand parse hscprot address", //$NON-NLS-1$
                                    myQueryAddr);
                        throw new CommException(ive, getName());
                    }
                }
                // return address as hex string:
                reply.append("0x"); //$NON-NLS-1$
                reply.append(LogUtil.getByteToHexStr(address_));
            } // synchronized
        }
    }



    //**************** read, write, clear

    //

    protected int doRead(byte[] buffer, int len)
    throws CommException
    {
        String ahexstring;
        int realsize;
        if (readCache_.getLength() > 0) {
            ahexstring = readCache_.getAhexString();
            hscProtoLogger_.finest("read from cache: " + ahexstring);//-//$NON-NLS-1$
            realsize = readCache_.getLength();
            if (realsize > len) {
                realsize = len;
            }
            // copy out from cache
            System.arraycopy(readCache_.getArray(),0, buffer, 0, realsize);
            readCache_.remove(0, realsize);

        }
        else { // read from connection
            ByteBuffer hdr = new ByteBuffer();
            ByteBuffer result = new ByteBuffer();

        	realsize = getConnection().read(hdr, 4);
            if (realsize == 0) return 0; // no data arrived

            // read four bytes for length, but handle special case zero bytes
            if(realsize != 4 ) { // check for master protocol compliance
                hscProtoLogger_.fine("Received bad header (len error): " + hdr.getAhexString()); //$NON-NLS-1$
                CommException ce = new ProtocolViolatedException(getName(),"bad header"); //$NON-NLS-1$
                ce.appendInfo("Received bad header (len error): " + hdr.getAhexString()); //$NON-NLS-1$
                throw ce;
            }
            // the four header bytes are in an unsigned 32 bit int in network (big endian) byte order:
            int frameLen = ((hdr.getArray()[0] & 0xff) << 24) | ((hdr.getArray()[1] & 0xff) << 16)
                    | ((hdr.getArray()[2] & 0xff) <<  8) | ((hdr.getArray()[3] & 0xff)      );
            if (frameLen < 0) { // length does not fit into a Java int
                hscProtoLogger_.fine("Received bad header (len error): " + hdr.getAhexString()); //$NON-NLS-1$
                CommException ce = new ProtocolViolatedException(getName(),"bad header"); //$NON-NLS-1$
                ce.appendInfo("Received bad header (len error): " + hdr.getAhexString()); //$NON-NLS-1$
                throw ce;
            }
            getConnection().pedanticRead(result, frameLen); // do not return prematurely
            // we have a complete APDU:
            ahexstring = result.getAhexString();
            hscProtoLogger_.finest("Received: " + ahexstring);//-//$NON-NLS-1$

            int addrseq = 0;
            if (handleFraming_) {
                // We need at least two bytes, check them against [addr, {6/0x14}]
                if(result.getLength() < 2) {
                    hscProtoLogger_.warning("short read, no address/ACK"); //$NON-NLS-1$
                    CommException ce = new ProtocolViolatedException(getName(),"no address/ACK"); //$NON-NLS-1$
                    ce.appendInfo("short read, no address/ACK, len = " + result.getLength());//-//$NON-NLS-1$
                    throw ce;
                }
                // first byte is the expected address?
                if( result.getArray()[0] != address_) {
                    addrseq = result.getArray()[0];
                    ahexstring = LogUtil.getByteToHexStr((byte)addrseq) + " " + LogUtil.getByteToHexStr(result.getArray()[1]) + " (expected: " + LogUtil.getByteToHexStr(address_) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
                    hscProtoLogger_.warning("TcpMsaProtocol bad start (wrong address): " + ahexstring); //$NON-NLS-1$
                    CommException ce = new ProtocolViolatedException(getName(),"HSC wrong address"); //$NON-NLS-1$
                    ce.appendInfo(ahexstring);
                    throw ce;
                }
                // second byte must be 0x06 (ACK) or 0x14
                if( result.getArray()[1] != 0x06 && result.getArray()[1] != 0x14) {
                    addrseq = result.getArray()[0];
                    ahexstring = LogUtil.getByteToHexStr((byte)addrseq) + " " + LogUtil.getByteToHexStr(result.getArray()[1]); //$NON-NLS-1$
                    hscProtoLogger_.warning("TCPProtocol bad start (or NAK): " + ahexstring); //$NON-NLS-1$
                    CommException ce = new ProtocolViolatedException(getName(), "bad start"); //$NON-NLS-1$
                    ce.appendInfo(ahexstring);
                    throw ce;
                }
                // remove address, ack
                result.remove(0, 2);
            }

            // appropriate amount of bytes to deliver?
            realsize = result.getLength();
            if (realsize > len) {
                realsize = len;
            }
            // copy output
            System.arraycopy(result.getArray(),0, buffer, 0, realsize);
            result.remove(0, realsize);

            readCache_.append(result); // leftovers are cached

        } // !readCache_.getLength() > 0

        return realsize;
    }


    protected int doWrite(byte[] buffer)
    throws CommException
    {
        int len = buffer.length;
        if (handleFraming_) {
            len++; // the address byte is counted in the length
        }

        ByteBuffer apdu = new ByteBuffer();
        apdu.append((len >> 24) & 0xff); // MSB
        apdu.append((len >> 16) & 0xff);
        apdu.append((len >>  8) & 0xff);
        apdu.append( len        & 0xff);       // LSB
        if (handleFraming_) {
        	apdu.append(address_);
        }
        apdu.append(buffer);

        // implement retry mechanism
        int bytesWritten = 0;
        try {
        	bytesWritten = super.doWrite(apdu.getArray());
        } catch (ConnectionClosedByPeerException cce) {
            hscProtoLogger_.fine("Retrying sending after " + //$NON-NLS-1$
            		"ConnectionClosedByPeerException, in case the underlying layer reconnected."); //$NON-NLS-1$
            bytesWritten = super.doWrite(apdu.getArray());
        }

        return (bytesWritten != apdu.getLength() ? 0 : buffer.length);
    }


    protected void doClear()
    throws CommException
    {
        readCache_.clear();
    }


    //**************** getters

    //

    /**
     * {@inheritDoc}
     */
    protected Connection getConnection()
    {
        if( handleFraming_ &&
            address_ != 0x5C &&
            smcConnection_ != null ) {
            return smcConnection_;
        }
        return super.getConnection();
    }

    //******************************************************

    //

    protected Logger hscProtoLogger_ = Logger.getLogger("com.alnolix.de.jcomm.hsctcpproto");//-//$NON-NLS-1$

    /**
     * Second connection to communicate to smartcard module.
     */
    protected Connection smcConnection_;

    /** Address byte of the TCP frame: <code>LEN1 LEN2 LEN3 LEN4 addr data</code> */
    protected byte address_;

    /** Whether the address and ACK bytes of the frames are handled */
    protected boolean handleFraming_;

    /**
     * Cached left over parts of the last eventually too long TCP frame.
     */
    protected ByteBuffer readCache_;

}
