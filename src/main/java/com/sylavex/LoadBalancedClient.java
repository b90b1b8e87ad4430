package com.sylavex;

import android.content.Context;

import com.sylavex.common.nepsa.xml.simplexml.xpde.MessageHeader;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RequestBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResponseBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDERequest;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

public final class LoadBalancedClient {

    /** Enabled static boolean. */
    private static final boolean ENABLED = true;
    /** Disabled static boolean. */
    private static final boolean DISABLED = !ENABLED;

    /** Serializer object to serialize XSD into java objects and vice versa. */
    private static Serializer serializer =
            new Persister(new EnumMatcher(), new Format(0));

    /** Keeps a static reference to the sslSocketFactory on order to have
     * one instance of it. */
    private static SSLSocketFactory sslSocketFactory = null;

    /** Request listener. */
    private SylavexTransactionContext listener;

    /** WSDL parameter array to define the url. */
    private String[] urls;

    /** Keep a reference to the android context. */
    Context context;

    /**
     * Load balancing algorithm code:
     * 2: the last alive URL is used first
     * 3: the URLs are used in a random order
     * any other value: no load balancing
     */
    private int loadBalancingAlgorithm;

    /** The HTTP/HTTPS transport layer.
     Useful when implementing a keepalive connection */
    private HttpTransportSE transport;

    /** The logger. */
    Logger logger;

    /** Security option:
     * it allows to disable the certificate validation. */
    boolean trustAllCertificates = DISABLED;

    /** To save the last alive url index. */
    private int lastAliveUrlIndex = -1;

    /** The index of the url currently used by the http client. */
    private int currentUrlIndex = 0;

    /** Load balancing option: try again immediately with another url. */
    private boolean failedOver = false;

    /** To determine if the HTTP transport has already been created in the current plug to the server or not.
     * This boolean must be reset to false when trying
     * another url entry from the list.  */
    private boolean transportCreated = false;
    /** To determine if the SSL context has already been created for the current plug to the server or not.
     * This boolean must be reset to false when trying
     * another url entry from the list. */
    private boolean sslContextCreated = false;

    /** Retry count, currently unused. */
    private int retryCount;

    /** Host name verifier installed with the SSL socket factory
     * when all certificates are trusted. */
    private final AcceptAllHostnameVerifier
			hostnameVerifier = new AcceptAllHostnameVerifier(this);

    /**
     * Constructor.
     * @param urls : the URL list
     * @param loadBalancingAlgorithm : the load-balancing algorithm
     * @param logger : a logger which will be used to log all informations
     * @param context : the application context
     */
    public LoadBalancedClient(final String[] urls, final int loadBalancingAlgorithm,
								   final Logger logger, final Context context) {
        this.urls = urls;
        this.loadBalancingAlgorithm = loadBalancingAlgorithm;
        this.logger = logger;
        this.context = context;
        applyLoadBalancing();
    }

    /** Tells whether detailed logging is enabled. */
    private boolean isLoggable() {
        return logger != null && logger.isLoggable(Level.ALL);
    }

    /**
     * Create a new SslTransport to ensure a keepalive connexion with the server.
     * @param host : the target host
     * @param port : the target port
     * @param fileName : the target file name
     * @return new SslTransport object
     */
    private HttpTransportSE createTransport(final String host,
            final int port, final String fileName) {
        if (isLoggable()) {
            logger.info("Creating a keep alive HTTPS transport SE...");
		}
        if (isLoggable()) {
            if (sslSocketFactory == null) {
                logger.info("sslSocketFactory is null");
            } else {
                logger.info("sslSocketFactory is not null");
            }
        }
        return new SslTransport(host, port, fileName,
                SylavexConstants.TIMEOUT_MILLIS, sslSocketFactory);
    }


    /**
     * This function analyzes the response from the server. If it is a login
     * message header, the log capture is disabled and a particular tag is
     * looked for in the App Tags TLV. If this tag is found and not zero, the
     * log capture is enabled again.
     * @param response : The response from the server.
     */
    private void activateServerLogs2(final XPDEResponse response) {
        try {
            if (response != null) {
                MessageHeader mh = response.getMessageHeader();
                if (mh != null) {
                    String messageType = mh.getMessageType();
                    if (messageType != null && messageType.contentEquals("Login")) {
                        BufferedLogger.disableCapture();
                        ResponseBody rb = response.getResponseBody();
                        if (rb != null) {
                            List<TransactionData> tdList = rb.getTransactionDataList();
                            if (tdList != null && !tdList.isEmpty()) {
                                TransactionData td = tdList.get(0); // Get first element of the List.
                                if (td != null) {
                                    String sAppTags = td.getAppTags();
                                    if (sAppTags != null) {
                                        TlvCodec codec = new TlvCodec (sAppTags);
                                        // Outer tag: 0xFFE07B.
                                        Packet packet = codec.getPacket(16769147);
                                        if (packet != null) {
                                            codec = new TlvCodec (packet.data);
                                            // Inner tag: 0xDFE27D.
                                            packet = codec.getPacket(14672509); //server logs flag
                                            if (packet != null) {
                                                int isLogOptionOn = TlvCodec.decodeUnsignedInt(packet.data);
                                                if (logger instanceof BufferedLogger && isLogOptionOn != 0) {
                                                    BufferedLogger.enableCapture();
												}
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (final Exception ex) {
            logger.severe("activateServerLogs() " + ex);
        }
    }

    /**
     * This function will post the XML message to the URL defined in the index
     * taken from the urls array (defined in the client)
     * and return the bytes from the server.
     * @param bytesToPost : The bytes to post
     * @return The bytes of the XML response
     * @throws Exception : a generic exception to know if the call of the webmethod
     * has failed or not.
     */
    private byte[] postXml(final byte[] bytesToPost) throws Exception {

        byte[] bytesToReturn = null;

        //Get the URL
        if (0 <= this.currentUrlIndex
                && this.currentUrlIndex <= (this.urls.length - 1)) {
            String sWebServiceAddress = this.urls[currentUrlIndex];
            //1.Process the URL to use the good format: delete the protocol.
            if (sWebServiceAddress.startsWith("http://")) {
				sWebServiceAddress =
                     sWebServiceAddress.substring("http://".length());
            }
            if (sWebServiceAddress.startsWith("https://")) {
				sWebServiceAddress =
                     sWebServiceAddress.substring("https://".length());
			}
            //2.Get the host IP and port
            final int indexOfPath = sWebServiceAddress.indexOf('/');
            if (indexOfPath <= 0) {
                throw new Exception("The format of the NepWEB URL at index "
                        + currentUrlIndex + " is invalid: "
                        + sWebServiceAddress);
            }
            final String ipAdress =
                    sWebServiceAddress.substring(0, indexOfPath);
            //3. Get the path
            final String path = sWebServiceAddress.substring(indexOfPath,
                    sWebServiceAddress.length());
            // If no ssl socket factory defined, or we have failed over to another url
            // and not yet created a new one for it, create a new one.
            if (sslSocketFactory == null
                    || (failedOver && !sslContextCreated)) {
                sslContextCreated = true;
                if (isLoggable()) {
					logger.info("Getting SSLSocketFactory...");
				}
                sslSocketFactory = createSocketFactory();
                // Install the host name verifier when certificate validation is disabled.
                if (trustAllCertificates) {
                    HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
                }
            } else {
                if (isLoggable()) {
					logger.info("The SSL socket factory is not null...");
				}
			}

            SoapObject soapRequest = new SoapObject(
                    "http://www.webservice.example/schemas", "XmlRequest");

			String base64 = ByteCodec.encode(bytesToPost);
        	soapRequest.addAttribute("xmlRequest", base64);
            final SoapSerializationEnvelope envelope2 =
                    new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope2.setOutputSoapObject(soapRequest);

            //Connect to NepWEB.
            if (isLoggable()) {
                logger.info("callWebMethod - IP:port: " + ipAdress
                        + " - URL: " + path);
            }
            final String[] session = ipAdress.split(":");
            //Create a keep alive HTTP/SSL transport layer.
            //One per client. Only in case to plug to nepWEB failed,
            //renew the transport (like for JSSE above).
            if (transport == null
                    || (failedOver && !transportCreated)) {
                transportCreated = true;
                transport =
                        createTransport(session[0], Integer.parseInt(session[1]),
									path);
            } else {
                if (isLoggable()) {
                    logger.info("httpTransportSE was null");
				}
            }
            try {
                transport.call("\"xmlRequest\"", envelope2);
			} catch (IOException e) {
                if (e instanceof SocketTimeoutException) {
                    if (!e.getMessage().contentEquals("Read timed out")
							&& !e.getMessage().contentEquals("failed to connect to")){
                            if (isLoggable()) {
                                logger.severe("Unknown SocketTimeoutException :" + e);
							}
                    }
                    throw e;
				} else if (e instanceof SSLHandshakeException) {
					if (isLoggable()) {
						logger.severe("Handshake failed we try to recreate the context " + e);
					}
					sslSocketFactory = createSocketFactory();
				} else {
					if (isLoggable()) {
                        logger.severe("The keepalive connection was closed"
                                        + " --> create a new connection " + e);
                    }

			}
                //re-create transport
                transport = createTransport(session[0],
                        Integer.parseInt(session[1]), path);
                try {
                    transport.call("\"xmlRequest\"", envelope2);
                } catch (IOException ioe) {
                    if (currentUrlIndex < (urls.length-1)) {  // Switch to the next url if it is possible.
                        if (isLoggable()) {
							logger.info("Will try another URL next time...");
						}
                        currentUrlIndex++;
                        failedOver = true;
                        transportCreated = false;
                        sslContextCreated = false;
                        bytesToReturn = postXml(bytesToPost);
                    } else { // otherwise, break the loop and return to the caller.
                        failedOver = false;
                        transportCreated = false;
                        sslContextCreated = false;
                        // Reset the url index to reuse 0 by default in the next calls.
						currentUrlIndex = 0;
                        throw new Exception(
                             "All NepWEB URL have been tried without success.");
                    }
                }
                // Save the last alive URL if the load balancing algorithm is equals to:
                // BALANCING_LAST_ALIVE.
                if (failedOver && loadBalancingAlgorithm == 2) {
                    lastAliveUrlIndex = currentUrlIndex;
                    if (isLoggable()) {
						logger.info("Save last alive URL index: " + lastAliveUrlIndex);
					}
                    if (context == null) {
                        if (isLoggable()) {
                            logger.severe("The application context given to the mpos library is null.");
                        }
                    } else {
                        String data = lastAliveUrlIndex + "";

                        FileOutputStream openOp = null;
                        OutputStreamWriter osw = null;
                        try {
                              openOp = context.openFileOutput
                                      ("LastAliveUrlIndex.dat",
											Context.MODE_PRIVATE);
                              openOp.flush();
                              osw = new OutputStreamWriter(openOp);
                              osw.write(data);
                              osw.flush();
                        } catch (final Exception writeEx) {
                            writeEx.printStackTrace();
                            if (isLoggable()) {
								logger.severe("Failed to write data in LastAliveUrlIndex.dat");
							}
                        } finally {
                            //close the streams
                            try {
                                  osw.close();
                                  openOp.close();
                            } catch (final IOException ioe) {
                                ioe.printStackTrace();
                                if (isLoggable()) {
									logger.severe("Failed to save data in LastAliveUrlIndex.dat");
								}
                            }
                        }
                    }
                }
            }

			final SoapObject soapObject = (SoapObject) envelope2.bodyIn;
            //Get and return the data in bytes format to avoid some parse error in sax.
            if (bytesToReturn == null) {
				bytesToReturn = ByteCodec.decode((String) soapObject.getAttribute("xmlResponse"));
			}
            return bytesToReturn;
        } else {
            throw new Exception(
               "The NepWEB URL index is not correct: " + currentUrlIndex);
        }
    }

    /**
     * Creates the SSL socket factory; all certificates are trusted when
     * trustAllCertificates is set.
     * @return security factory
     * @throws Exception : all exceptions taken to know if an error appeared in the factory creation
     */
    private SSLSocketFactory createSocketFactory() throws Exception {
        // Create an SSL context that uses our TrustManager
        SSLContext context = SSLContext.getInstance("TLS");
        if (trustAllCertificates) {
            context.init(null, new TrustManager[]{
                    new EmbeddedTrustManager(this)}, null);
        } else {
            context.init(null, null, null);
        }
        return context.getSocketFactory();
    }

    /**
     * Used to append logs on client side to the xml request.
     * @param xmlRequest : Request
     */
    private void appendLogsToRequest2(final XPDERequest xmlRequest) {
        // The captured logs are wrapped in a nested TLV appended to the app tags.
        try {
            final String sLogs = BufferedLogger.takeCapture();
            if (sLogs != null && !sLogs.isEmpty()) {
                if (xmlRequest != null) {
                    RequestBody rb = xmlRequest.getRequestBody();
                    if (rb != null) {
                        List<TransactionData> tdList =
                                rb.getTransactionDataList();
                        if (tdList != null && !tdList.isEmpty()) {
                            TransactionData td = tdList.get(0);
                            if (td != null) {
                                String sAppTags = td.getAppTags();
                                if (sAppTags == null) {
									sAppTags = "";
								}
                                TlvCodec codecLogs = new TlvCodec();
                                codecLogs.putText(14672767, sLogs);
                                TlvCodec tlvcodec = new TlvCodec();
                                tlvcodec.putTlv(16769147, codecLogs);
                                sAppTags += tlvcodec.toString();
                                td.setAppTags(sAppTags);
                            }
                        }
                    }
                }
            }
        } catch (final Exception ex) {
            logger.severe("appendLogsToRequest() " + ex);
        }
    }

    /**
     * Apply the load-balancing algorithm on the urls.
     */
    private void applyLoadBalancing() {
        // Starting part.
        if (isLoggable() && urls.length > 1) {
            String sListUrl = "";
            boolean first = true;
            for (int i = 0; i < urls.length; i++) {
                if (first) {
					sListUrl += urls[i];
					first = false;
				} else {
					sListUrl += " ; " + urls[i];
				}
            }
            logger.info("Initial URL list: " + sListUrl);
            logger.info("Load balancing algorithm: " + loadBalancingAlgorithm);
        }
        // Algorithm part.
        switch (loadBalancingAlgorithm) {
            case 2:
                // The principle here is to save in a config file the last URL that worked.
                if (isLoggable()) {
					logger.info("Load last alive URL index from file LastAliveUrlIndex.dat");
				}
                if (context == null) {
                    if (isLoggable()) {
						logger.severe("The application context given to"
                                + " the mpos library is null.");
					}
                } else {
                    String sLine = "";
                    try {
                        char[] inputBuffer = new char[10];
                        final FileInputStream fis =
                                context.openFileInput("LastAliveUrlIndex.dat");
                        final InputStreamReader isr = new InputStreamReader(fis);
                        final int nbChar = isr.read(inputBuffer);
                        if (nbChar > 0) {
                            sLine = new String(inputBuffer, 0, nbChar);
                            if (isLoggable()) {
								logger.info(sLine);
							}
                        }
                        lastAliveUrlIndex = Integer.parseInt(sLine);
                    } catch (final Exception ex) {
                        if (isLoggable()) {
							logger.info("The file LastAliveUrlIndex.dat"
                                + " does not exist");
						}
                    }
                }
                // If the last alive URL is known, swap it with the first one.
                // We ensure to not replace the first one if we don't have a new valid
                // index.
                if (lastAliveUrlIndex <= (urls.length -1)
                            && lastAliveUrlIndex != -1 && lastAliveUrlIndex != 0) {
                    final String fourth = urls[0];
                    urls[0] = urls[lastAliveUrlIndex];
                    urls[lastAliveUrlIndex] = fourth;

                }
                break;
            case 3:
                // Shuffle the urls in a random order.
                 List<String> list = new ArrayList<String>(urls.length);
                 for (int i = 0; i < urls.length; i++) {
                    list.add(urls[i]);
                 }
                 for (int i = list.size() - 1; i >= 0; i--) {
                      int index = (new Random()).nextInt(list.size());
                      String destValue = list.get(index);
                      urls[i] = destValue;
                      list.remove(index);
				 }
                break;
            default: break;
        }
        //End part.
        if (isLoggable() && urls.length > 1) {
            String sListUrl ="";
            boolean first = true;
            for (int i = 0; i < urls.length; i++) {
                if (first) {
					sListUrl += urls[i];
					first = false;
				} else {
					sListUrl += " ; " + urls[i];
				}
            }
            logger.info("Load balanced URL list: " + sListUrl);
        }
        this.currentUrlIndex = 0;
    }

    /**
     * Function used to save last alive URL.
     * We save this last alive URL which is available at the index <b>lastAliveUrlIndex</b>.
     * This index is saved in <b>LastAliveUrlIndex.dat</b>.
     */
    private void saveLastAliveUrlIndex() {
        FileOutputStream openOp = null;
        OutputStreamWriter osw = null;
        if (isLoggable()) {
			logger.info("Save last alive URL index: " + lastAliveUrlIndex);
		}
        if (context == null) {
            if (isLoggable()) {
				logger.severe("The application context given to"
                    + " the mpos library is null.");
			}
        } else {
            String data = lastAliveUrlIndex + "";
            try {
                  openOp = context.openFileOutput("LastAliveUrlIndex.dat",
								 Context.MODE_PRIVATE);
                  openOp.flush();
                  osw = new OutputStreamWriter(openOp);
                  osw.write(data);
                  osw.flush();
            } catch (Exception e) {
                e.printStackTrace();
                if (isLoggable()) {
					logger.severe("Failed to write data in LastAliveUrlIndex.dat");
				}
            } finally {
                //close the streams
                try {
                      osw.close();
                      openOp.close();
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                    if (isLoggable()) {
						logger.severe("Failed to save data in LastAliveUrlIndex.dat");
					}
                }
            }
        }
    }

    /**
     * Load the last alive URL index saved in the LastAliveUrlIndex.dat file.
     */
    private void loadLastAliveUrlIndex() {
        if (isLoggable()) {
			logger.info("Load last alive URL index from file LastAliveUrlIndex.dat");
		}
        if (context == null) {
            if (isLoggable()) {
				logger.severe("The application context given to the mpos library is null.");
			}
        } else {
            String sLine = "";
            try {
                char[] inputBuffer = new char[10];
                final FileInputStream fis =
                        context.openFileInput("LastAliveUrlIndex.dat");
                final InputStreamReader isr =
                        new InputStreamReader(fis);
                final int nbChar = isr.read(inputBuffer);
                if (nbChar > 0) {
                    sLine = new String(inputBuffer, 0, nbChar);
                    if (isLoggable()) {
						logger.info(sLine);
					}
                }
                lastAliveUrlIndex = Integer.parseInt(sLine);
            } catch (final Exception ex) {
                if (isLoggable()) {
					logger.info("The file LastAliveUrlIndex.dat does not exist");
				}
            }
        }
    }

    /**
     * Generic make a call to the web method defined in WSDL.
     * Here, this point is the one who prepared the flux to send
     * and then the one which receive the returned XML from the server.
     * @param xmlRequest The request.
     * @return The response from the server.
     * @throws Exception Generic exception.
     */
    public final XPDEResponse callWebMethod(final XPDERequest xmlRequest)
            throws Exception {
        appendLogsToRequest2(xmlRequest);
        final StringWriter writer = new StringWriter();
        serializer.write(xmlRequest, writer);
        String toSend = writer.toString();
        if (isLoggable()) {
            if (!(logger instanceof BufferedLogger)) {
                logger.severe("callWebMethod - Logger Should be a SylavexLogger !!!");
            } else {
                if (BufferedLogger.isCapturing()) {
                    logger.info("callWebMethod - Send not logged to avoid a snowball effect !!!");
                } else {
                    logger.info("callWebMethod - Send :" + toSend);
                }
            }
        }
        final byte[] bytesReply = postXml(toSend.getBytes());
        final String strReply = new String(bytesReply);
        if (isLoggable()) {
            logger.info("callWebMethod - Receive :" + strReply);
        }
        final StringReader reader = new StringReader(strReply);
        final XPDEResponse response =
                serializer.read(XPDEResponse.class, reader);
        activateServerLogs2(response);
        return response;
    }

    /** Gives back the current listener.
     * @return Listener.
     */
    public final SylavexTransactionContext getListener() {
        return listener;
    }

    /**
     * Sets the listener.
     * @param newListener
     */
    public final void setListener(final SylavexTransactionContext newListener) {
        this.listener = newListener;
    }
}
