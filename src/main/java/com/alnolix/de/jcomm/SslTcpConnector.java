package com.alnolix.de.jcomm;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 *  <p>TCP Connector decorator handling TCP connections with SSL security.
 *  It takes care of creating {@link javax.net.ssl.SSLSocket}.</p>
 *  
 *  <p>Note that :
 *  <ul>
 *  <li>this decorator can be used with TCP Connectors only</li> 
 *  <li>the SSL Contexts are shared by all instances of this class</li>
 *  <li>SSL related data can be configured through the {@link SslParameters}
 *      object</li>
 *  </ul>
 *  </p>
 *  
 *  <p>Note also that this decorator will modify the connector's name to
 *  indicate that it is secured: the name will be of the form
 *  "SslTcpConnector(&lt;connectorName&gt;)"</p>
 *
 */

public class SslTcpConnector extends ConnectorDecorator {
    
// Attributes

    /** At connector creation, this flag tells whether the created connections
     *  and associated SSL sockets will run in client (ie active, or initiator)
     *  or server (ie passive, or responder) mode.
     */
    protected  boolean  sslActive_;
    
    /** SSL Context used by active SSL connections */
    protected static SSLContext sslContextActive_ = null;

    /** SSL Context used by passive SSL connections */
    protected static SSLContext sslContextPassive_ = null;
    
    
// Constructors
    
    /** Constructs a SslTcpConnector decorating the specified (underlying)
     *  protocol connector, with specified Ssl Parameters.
     *  
     *  @param conn the TcpConnector which will be decorated
     *    by this SslTcpConnector
     *  
     *  @param sslActive specifies whether connections and sockets must be in
     *         client mode. If true, the connection is in the initiator state,
     *         i.e. it will send the Client Hello when trying to handshake
     *              SSL. If false, the connection is in the responder state,
     *         i.e. the user is expecting the other party to send the Client
     *              Hello and establish a secure connection with it.
     *  
     *  @exception CommException if the SSL Context cannot be initialized
     */

    public SslTcpConnector(TcpConnector conn, boolean sslActive)
    throws CommException {
    
        super(conn);
        
        sslActive_ = sslActive;
        
        name_ = "SslTcpConnector(";
        name_ += conn.getName();
        name_ += ")";
        
        // the SSL Contexts are static, so their initialization is serialized
        synchronized ((classForName("com.alnolix.de.jcomm.SslTcpConnector"))){
            sslContextInit();
        }
        
        ctrlLogger_.finest(name_ + " constructed");
    }

    static Class classForName(String className) 
                throws NoClassDefFoundError
        {
            try {
                return (Class.forName(className));
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }

// Destroy
        
    /**
    *  Destroys the connector   
    *
    *  @exception CommException if deinitialization was not successfull
    */
    
    public synchronized void destroy()
    throws CommException {
        
        disconnectAll();
            
        super.destroy();
    }

// Protected methods for connections decoration
    
    /**
     *  <p>Creates a decorator and returns it.</p>
     *  
     *  <p>For the decoration to be done correctly, the underlying Connection
     *     must be a TCP connection.</p>
     *  
     *  @return the {@link SslTcpConnection} instance
     *  
     *  @exception CommException if the specified connection is not a
     *             {@link TcpConnection} instance, or if the
     *             {@link SslTcpConnection} cannot be created. 
    */
    
    protected Connection createDecoratedConnection(Connection conn)
    throws CommException {
        
        if (!(conn instanceof TcpConnection)) {
            CommException e = new CommInternalException(getName());
            e.appendInfo("Cannot decorate connections other than TCP");
            throw e;
        }
        
        SSLSocketFactory socketFactory;
        
        synchronized (classForName("com.alnolix.de.jcomm.SslTcpConnector")) {
            
            socketFactory = getSslContext().getSocketFactory();
        }
        
        return new SslTcpConnection((TcpConnection) conn, socketFactory, sslActive_);
    }

    /** Initializes the SSL Context, which includes key manager factory,
     *  trust store and SSL socket factory.
     *  Key Stores are accessed and initialized there, so you might need to
     *  double check the parameters location.
     *  
     *  See the {@link SSLContext} class documentation for details on Contexts,
     *  and the {@link SslParameters} class for better understanding of the
     *  parameters set within the object.
     *  
     *  @exception CommException if something has gone wrong loading items into
     *         the SSL context, with a wrapped exception explaining the cause
     */
    
    protected void sslContextInit()
    throws CommException {
        
        FileInputStream keyStoreInput = null;
        KeyManager[] keyManagers = null;
            
        if (getSslContext() == null) {
            //if there is not SSL Context yet, create one and initialize it

            connectorLogger_.finest("Loading SSL Context...");
        
            try {
                // configure the trust store
                SslParameters.getInstance().setTrustStore();
               
                // Load key store if required (passive mode, or active mode
                // with client authentication required)
                if (!sslActive_ ||
                        (sslActive_ && SslParameters.getInstance().getClientAuth())){
                    connectorLogger_.finest("Loading SSL KeyStore `"
                            + SslParameters.getInstance().getKeyStore() + "'...");
            
                    keyStoreInput =
                        new FileInputStream(SslParameters.getInstance().getKeyStore());

                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    keyStore.load(keyStoreInput,
                                  SslParameters.getInstance().getKeyStorePassword());

                    KeyManagerFactory keyManagerFactory
                        = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    keyManagerFactory.init(keyStore,
                                           SslParameters.getInstance().getKeyStorePassword());

                    keyManagers = keyManagerFactory.getKeyManagers();
                } else {
                    connectorLogger_.finest("No need to load SSL KeyStore: active SSL connection"
                            + " and client authentification not required");
                }
                
                setSslContext(SSLContext.getInstance("TLS"));
                getSslContext().init(keyManagers, null, null);

                connectorLogger_.finest("SSL Context successfully initialized for protocol "
                             + getSslContext().getProtocol());
            }  catch (UnrecoverableKeyException e) {
                throw new CommException(e, getName());
            } catch (NoSuchAlgorithmException e) {
                throw new CommException(e, getName());
            } catch (CertificateException e) {
                throw new CommException(e, getName());
            } catch (KeyStoreException e) {
                throw new CommException(e, getName());
            } catch (KeyManagementException e) {
                throw new CommException(e, getName());
            } catch (IOException e) {
                throw new CommException(e, getName());
            } finally {
                if (keyStoreInput != null) {
                    try {
                        keyStoreInput.close();
                    } catch (IOException e) {
                        ; // can't help it
                    }
                }
                
            }    
        } else {
            String mode = sslActive_ ? "active" : "passive";
            
            connectorLogger_.finest("SSL Context (" + mode
                        + ") already loaded, will reuse!");
        }
    }
    
    /** Returns the SSLContext used by the connector according to the connection
     *  mode, which must happen only after sslContextInit() is called.
     */
    
    protected SSLContext getSslContext() {
        if (sslActive_) {
            return sslContextActive_;
        } else {
            return sslContextPassive_;
        }
    }

    /** Sets the SSLContext used by the connector according to the connection
     *  mode, which must happen only at sslContextInit() call.
     */
    
    protected void setSslContext(SSLContext sslContext) {
        if (sslActive_) {
            sslContextActive_ = sslContext;
        } else {
            sslContextPassive_ = sslContext;
        }
    }
}
