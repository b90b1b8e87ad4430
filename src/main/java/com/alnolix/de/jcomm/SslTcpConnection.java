package com.alnolix.de.jcomm;

import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Logger;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.security.auth.x500.X500Principal;

/** <p>TCP connection decorator which handshake SSL.
 *  It takes care of creating and destroying the {@link
 *  javax.net.ssl.SSLSocket}, and transparently exchanges data through it
 *  using SSL.</p>
 *  
 *  <p>{@link SslTcpConnection} can be established either in active or passive
 *  mode, that is to say, it can send the Client Hello or expect it from the
 *  remote agent. The appropriate mode must be set in the constructor.</p>
 *  
 *  <p>The {@link #doHandleMessage(String, String, ByteBuffer, ByteBuffer)}
 *  method of {@link SslTcpConnection} is implemented to handle the following
 *  requests when <i>module</i> equals "ssl" (case insensitive):
 *  <ul>
 *  <li>a "creation_time" <i>command</i> will retrieve the SSL Session creation
 *      time, specified as locale <i>dd/MM/yyyy HH:mm:ss.SSS</i>. The returned
 *      string will be stored in the output buffer. Example :
 *      <tt>10/02/1967 15:58:12.345</tt></li>
 *  </ul></p>
 *  
 *  <p>Note the following restrictions applying to {@link SslTcpConnection}:
 *  <ul>
 *  <li>it can be used with TCP connections only</li> 
 *  <li>You are strongly encouraged to check the {@link SslParameters} in order
 *      to see what kind of configuration can be set.</li>
 *  </ul>
 *  </p> 
 *
 *  
 *  @see ConnectionDecorator
 *
 */
public class SslTcpConnection extends ConnectionDecorator {

// Attributes
        
    /** a Socket connected to the remote agent, and to which SSL encryption
     *  is added */
    protected  SSLSocket  sslSocket_;
    
    /** a SocketDescriptorClient associated to {@link #sslSocket_} */
    protected  SocketDescriptorClient  sslSocketFd_;
    
    /** whether the SSL connection must be established in active or passive
     *  mode */
    protected boolean sslActive_;
    
    /** the logger dedicated to SSL */
    protected Logger  sslLogger_;
        
    
// Constructors

    /** Constructs a SslTcpConnection decorating the specified (underlying)
     *  protocol connection, with specified SSL parameters.
     *  
     *  @param conn the TcpConnection which will be decorated by this
     *         SslTcpConnection
     *  
     *  @param socketFactory an SSL Socket factory to use when creating SSL
     *         sockets
     *  
     *  @param sslActive specifies whether the connection must be active or
     *         passive: if true, the remote agent is expecting us to send the
     *         Client Hello and establish a secure connection. If false, we
     *         expect the remote agent to send the Client Hello and establish 
     *         a secure connection.
     *  
     *  @exception CommException if the connection cannot be decorated :
     *             <ul>
     *             <li>the socket of the specified connection is not a client
     *                 socket</li>
     *             <li>the SSL socket cannot be created</li>
     *             </ul>
     */
    
    public SslTcpConnection(TcpConnection conn, SSLSocketFactory socketFactory,
                            boolean sslActive)
    throws CommException {
        super(conn);
        
        sslActive_ = sslActive;
        
        sslLogger_ = Logger.getLogger("com.alnolix.de.jcomm.ssl");
        
        decoratorName_ = "SslTcpConnection(";
        decoratorName_ += getConnectionName();
        decoratorName_ += ")";
        
        if (!(conn.getMySockFd() instanceof SocketDescriptorClient)) {
            CommException e = new CommInternalException(getName());
            e.appendInfo("Cannot create SSL Socket from non-client socket");
            throw e;
        }
        
        SocketDescriptorClient clientSocket =
            (SocketDescriptorClient) conn.getMySockFd();
        
        try {
            sslSocket_ = (SSLSocket)
                socketFactory.createSocket(clientSocket.getSocket(),
                                           clientSocket.getInetAddress().getHostAddress(),
                                           clientSocket.getPort(),
                                           false);
            
            sslSocketFd_ = new SocketDescriptorClient(sslSocket_);
        } catch (IOException e) {
            throw new CommException(e, getName());
        }
        
        sslLogger_.finest(decoratorName_ + " constructed");
    }

// Destroy

    /**
     *  Releases the parent decorator and the resources associated to it
     */
    
    public void destroy()
    throws CommException {
        if (isEstablished()) {
            sslLogger_.finest(decoratorName_ + " sending SSL close_notify");
            sslSocketFd_.close();
        }
        
        sslLogger_.finest("SslTcpConnection destroyed");
        super.destroy();
    }

// Establish and clear
        
    /**
     *  Establishes the connection by forcing SSL handshake
     */

    public void establish()
    throws CommException {
        super.establish();
        
        configureSSLConnection();
        
        // force the SSL handshake at this point instead of at the first
        // read/write
        sslLogger_.finest("Forcing SSL handshake with dummy write(0)...");
        
        write(new byte[0]);
        setSSLCache();
        
        logSSLConnection();
    }
    
    /**
     *  Does nothing
     */
    
    protected void doClear()
    throws CommException {
        ;
    }

    /**
     *  Configure SSLSocket. Currently, this method :
     *  - sets the SSLSocket client mode according to this connection active/passive mode
     *  - sets the client authentication flag     
     *  - disables the Diffie-Hellman cipher suites if requested
     *  - configure the enabled protocols from those read in {@link SslParameters} object.
     *  
     *  @throws CommException if configuration failed
     */
    
    protected void configureSSLConnection()
    throws CommException {

        // check if the SSL socket should be in client mode
        sslSocket_.setUseClientMode(sslActive_);

        // check if Client authentication is required
        if (!sslSocket_.getUseClientMode() && SslParameters.getInstance().getClientAuth()) {
            sslLogger_.finest("SSL socket, Client authentification is required" );
            sslSocket_.setNeedClientAuth(true);
        }
        
        // check if Diffie-Hellman algorithm should be disabled
        if (SslParameters.getInstance().getNoDH() == true) {
            sslLogger_.finest("SSL socket, disabling Diffie-Hellman algorithm" );
            Vector<String> enabledCipherSuite = new Vector<String> ();
            String[] listEnabledCipherSuite = sslSocket_.getEnabledCipherSuites();
            for (int i =0; i < listEnabledCipherSuite.length; i++) {
                String ciphersuiteName = listEnabledCipherSuite[i];
                if (ciphersuiteName.indexOf("_") != -1) {
                    int indexKeyExchange = ciphersuiteName.indexOf("_") + 1;                  
                    if (ciphersuiteName.substring(indexKeyExchange, indexKeyExchange + 2).compareTo("DH") != 0) {
                        enabledCipherSuite.add(ciphersuiteName);
                    }
                } else {
                    continue;
                }
            }
            
            // the argument of setEnabledCiphersuite() is an array containing
            // the ciphersuites to enable, here we set the new array without Diffie-Hellman algorithms
            sslSocket_.setEnabledCipherSuites(
                    enabledCipherSuite.toArray(
                            new String[enabledCipherSuite.size()]));
        }

        // are the protocols enabled in the SslParameters supported by the SSL socket ?
        String[] enabledProtocols = SslParameters.getInstance().getEnabledProtocols();
        String[] supportedProtocols = sslSocket_.getSupportedProtocols();
        boolean protocolsSupported;
        String protList = "";
        
        for (int j=0; j < enabledProtocols.length; j++) {
            // test if requested protocol is supported
            protocolsSupported = false;
            for (int i=0; i < supportedProtocols.length; i++) {
                if (enabledProtocols[j].equals(supportedProtocols[i])) {
                    protocolsSupported = true;
                    break;
                }
            }
            
            // notify whether a protocol is unavailable
            if (protocolsSupported == false) {
                CommException e = new CommInternalException(getName());
                e.appendInfo("Enabled protocol `" + enabledProtocols[j]
                        + "' is not supported, check your configuration" );
                throw e;
            }

            // debug : get all activated protocols
            if (protList.length() > 0)
                protList += ", ";
            protList += enabledProtocols[j];
            
        }

        // Activate the  configured protocols on the socket object
        sslLogger_.finest("SSL socket, enabling protocols : `" + protList + "'" );
        sslSocket_.setEnabledProtocols(enabledProtocols);
        
    }

    /**
     *  Sets the SSL Session cache timeout to 1800 seconds and the cache size
     *  to 256 sessions.
     */
    
    protected void setSSLCache() {
        SSLSessionContext context = sslSocket_.getSession().getSessionContext();
        
        // not all SessionContext have cache parameters
        if (context != null) {
            context.setSessionTimeout(1800);
            context.setSessionCacheSize(256);
        }
    }

    /**
     *  Reformats a time (expressed in milliseconds, as returned by a call to
     *  <i>getCreationTime()</i>, according to the formatting string
     *  <i>dd/MM/yyyy HH:mm:ss.SSS</i>.
     *  
     *  @param   time    the time to reformat
     *  
     *  @return  the time, formatted
     */
    
    protected String formatTime(long time) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
        
        return formatter.format(new Date(time));
    }

    /**
     *  Logs useful information about the underlying SSLSocket and current
     *  SSL Session.
     */
    
    protected void logSSLConnection() {
        SSLSession session = sslSocket_.getSession();
        SSLSessionContext context = session.getSessionContext();
        
        String peerName = "unknown (not received)";
        try {
            Certificate[] certificates = session.getPeerCertificates();
            if (certificates[0] instanceof X509Certificate) {
                X509Certificate cert = (X509Certificate) certificates[0];
                X500Principal principal = cert.getSubjectX500Principal();
                peerName = principal.getName(X500Principal.RFC1779);
            }
        } catch (SSLPeerUnverifiedException e) {
            ; // no need to handle
        }
        String localName = "unknown (not sent)";
        if (session.getLocalCertificates() != null) {
            Certificate[] certificates = session.getLocalCertificates();
            if (certificates[0] instanceof X509Certificate) {
                X509Certificate cert = (X509Certificate) certificates[0];
                X500Principal principal = cert.getSubjectX500Principal();
                localName = principal.getName(X500Principal.RFC1779);
            }
        }
        
        sslLogger_.finest("SSL Handshake successful!"   + LogUtil.getLineSeparator() +
                  "\tLocal certificate:  " + localName        + LogUtil.getLineSeparator() + 
                  "\tPeer certificate:   " + peerName        
                  );
        
        sslLogger_.finest("SSL connection belongs to the following SSL Session:" + LogUtil.getLineSeparator() +
                  "\tSession Id:         " + LogUtil.getBinaryToHexStr(session.getId()) + LogUtil.getLineSeparator() +
                  "\tCipher suite:       " + session.getCipherSuite()   + LogUtil.getLineSeparator() + 
                  "\tProtocol:           " + session.getProtocol()      + LogUtil.getLineSeparator() + 
                  "\tPeer host:          " + session.getPeerHost()      + LogUtil.getLineSeparator() + 
                  "\tCreation time:      " + formatTime(session.getCreationTime()) + LogUtil.getLineSeparator() + 
                  "\tLast accessed time: " + formatTime(session.getLastAccessedTime())               
                  );
        
        // Not all SessionContext support cache statistics/configuration
        if (context != null) {
            sslLogger_.finest("SSL Session Context information:" + LogUtil.getLineSeparator() +
                      "\tCache timeout:      " + context.getSessionTimeout() + " secs"  + LogUtil.getLineSeparator() +  
                      "\tCache size:         " + context.getSessionCacheSize() + " sessions"
                      );
        }
    }
    
// Read and write
    
    /**
     *  Writes the specified data through the underlying TCP (and SSL)
     *  connection.
     *  
     *  @param  buffer      the data to write
     *  
     *  @return  the number of bytes wrote
     *  
     *  @exception CommException if something goes wrong when writing
     */
    
    protected int doWrite(byte[] buffer)
    throws CommException {
        
        sslLogger_.finest(getName() + ": trying to write " + buffer.length
            + " Bytes (totalTimeout = " + getTotalWriteTimeout() + ", byteTimeout = "
            + getByteWriteTimeout() + ")...");
        
        int result = sslSocketFd_.write(buffer, 0, buffer.length,
                                     getTotalWriteTimeout(), getByteWriteTimeout());
        
        String hexa = (result > 0) ? ":" + LogUtil.getBinaryToHexDump(buffer,0, result) : "";
        
        sslLogger_.finer(getName() + ": wrote " + result + "/" + buffer.length + " Bytes" + hexa);
        
        return result;
    }
    
    
    /**
     *  Reads data from the underlying TCP (and SSL) connection.
     *  
     *  @param  buffer      a buffer to store the read data (it need not to
     *          be emptied before calling <i>read()</i>)
     *  @param  length      the expected number of Bytes 
     *  
     *  @return  the number of Bytes actually read
     *  
     *  @exception CommException if something goes wrong when reading
     */
    
    protected int doRead(byte[] buffer, int length)
    throws CommException {
        
        sslLogger_.finest(getName() + ": trying to read " + length + " Bytes "
            + "(totalTimeout = " + getTotalReadTimeout()
            + ", byteTimeout = " + getByteReadTimeout() + ")...");
        
        int result = sslSocketFd_.read(buffer, 0, length,
                                getTotalReadTimeout(), getByteReadTimeout());
        
        String hexa = result > 0 ? ":" + LogUtil.getBinaryToHexDump(buffer, 0, result) : "";
            
        sslLogger_.finer(getName() + ": read " + result + "/" + length + " Bytes" + hexa);

        return result;
    }

    protected synchronized void doHandleMessage(String module, String command, ByteBuffer input, ByteBuffer output) throws CommException {
        
        if (module.compareToIgnoreCase("ssl") == 0) {
            if (command.compareToIgnoreCase("creation_time") == 0) {
                output.clear();
                output.append(formatTime(sslSocket_.getSession().getCreationTime()));
                sslLogger_.finest("ssl creation_time: " + new String(output.getArray()));
            } else {
                CommException e = new CommException(getName());
                e.appendInfo("handleMessage(\"" + module + "\", \"" + command
                             +"\", ...)" + ": command is invalid (not supported)");
                throw e;
            }
        }
    }
}
