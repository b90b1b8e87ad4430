package com.alnolix.fr.jc3api;

import com.alnolix.de.jcomm.CommException;
import com.alnolix.de.jcomm.Connection;
import com.alnolix.de.jcomm.ConnectionDecorator;
import com.alnolix.de.jcomm.ProtocolViolatedException;
import com.alnolix.de.jcomm.ReadTimeoutException;
import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;

import org.apache.log4j.Logger;

/*
 * Classe utilitaire abstraite s'occupant de la reception de telegrammes
 * et gerant en interne une file d'attente de donnees recues.
 * Utilisation :
 * - etendre la classe et implementer readFrame()
 */
public abstract class JC3ApiC3ConnectionAsync
extends ConnectionDecorator 
implements JC3ApiConstants
{
	/** Activation pour du debug. A laisser a false en prod */
	protected static final boolean 	ENABLE_DUMP_DEBUG = false;
	/** Time-out inter-caracteres utilise */
	protected static final long 	INTERCHAR_TIMEOUT = 700;
	/** Time-out d'attente d'un ACK utilise */
	protected static final long 	ACK_WAIT_TIMEOUT = 700;
	
	/** Logger utilise. */
	protected Logger 		logger_;
	/** Buffer cachant les messages lus (le wrapper peut avoir lu un message entier) */ 
	protected ByteBuffer 	readCache_;
	
	/**
	 * Constructeur : cree l'instance et la file d'attente de lecture.
	 * 
	 * @param  decorated    		Connection sous-jacente.
	 * @param  logger				Logger utilise pour les messages d'erreur ou de debug.
	 * @throws CommException  		Base class for all exceptions emanating from the 
	 * 								jcomm package.
	 */
	public JC3ApiC3ConnectionAsync(Connection decorated, Logger logger) throws CommException 
	{
		super(decorated);
		
		logger_ = logger;
		// Starts empty, so the first doRead call always goes through readFrame.
		readCache_ = new ByteBuffer();
	}
	
	/**
	 * @see com.alnolix.de.jcomm.ConnectionDecorator#destroy()
	 */
	@Override
	public void destroy() throws CommException 
	{
		super.destroy();
	}

	/**
	 * Methode de traitement des messages recus
	 * 
	 * @param msgAhex Message recu en hexa
	 * @param msgAscii Message recu en ascii
	 * @param msgInBin Tableau d'octets contenant les donnees
	 * @param ackBin Octet d'accuse de reception
	 * @throws CommException  Base class for all exceptions emanating from the jcomm package.
	 * 
	 */
	protected void doHandleMessage(String msgAhex, String msgAscii, ByteBuffer msgInBin, ByteBuffer ackBin) throws CommException 
	{
		// a surcharger
	}	
     
  /*
   * Recopie les donnees de la file d'attente vers le tableau d'octets en parametre.
   */
	protected int fillFromCache(byte[] dest, int maxToRead) {
		int dispo = readCache_.getLength();
		if (dispo == 0)
			return 0;

		// Copies at most maxToRead bytes from the head of the cache and leaves the rest queued for
		// the next read. For example, with 10 bytes cached and maxToRead 4, 4 bytes are copied and
		// 6 remain.
		int eff = Math.min(dispo, maxToRead);
		System.arraycopy(readCache_.getArray(), 0, dest, 0, eff);
		// Removing the copied bytes keeps the remaining data in arrival order, so no byte is
		// delivered twice.
		readCache_.remove(0, eff);
		
		return eff;
	}
	
	/**
	 * @see com.alnolix.de.jcomm.ConnectionDecorator#doRead(byte[], int)
	 */
	protected int doRead(byte[] dest, int maxToRead) throws CommException 
	{
		/**
		 * On utilise la readCache_ remplie par les telegrammes lus :
		 */
		if (readCache_.getLength() > 0) {
			// Bytes left over from an earlier frame are served before any new frame is read.
			return fillFromCache(dest, maxToRead);
		}
		else {
			// readFrame is expected to append the received frame to readCache_. If it adds
			// nothing, the following fillFromCache returns 0.
			try {
				/**
				 * S'il n'y a rien dans la file d'attente, lire un telegramme.
				 */
				readFrame(maxToRead);
			}
			catch (ReadTimeoutException rte) {
				// A timeout while reading a frame is reported as a protocol violation rather than
				// a plain read timeout.
				CommException exc = new ProtocolViolatedException(getName(), "bad frame/timeout");
				// The cache was empty before readFrame, so this dump shows only what arrived
				// before the timeout.
				exc.appendInfo("Received bad frame/timeout: " + readCache_.getAhexString());
				throw exc;
			}

			return fillFromCache(dest, maxToRead);
		}
	}	
	
	/**
	 * @throws CommException 
	 * @see com.alnolix.de.jcomm.ConnectionDecorator#doClear()
	 */
	protected void doClear() throws CommException 
	{  
		/**
		 * Affiche en debug les donnees videes et vide la file d'attente
		 */
		if (readCache_.getLength() > 0) {
			logger_.debug("Clearing " + readCache_.getLength() + " bytes: " + readCache_.getAhexString());
			// Unread bytes of a frame already received are dropped here and will never be
			// delivered.
			readCache_.clear();
		}
	}
	
	/**
	 * @param gotByte Octet recu
	 * @param expectedByte Octet attendu
	 * @param expectedByteName Le nom de l'octet attendu
	 * Si l'octet recu est different de celui attendu, un warn affichant la valeur de l'octet recu et le nom de l'octet attendu est envoye
	 */
	protected void warnForNonExpectedByte(byte gotByte, byte expectedByte, String expectedByteName)
	{
		// This only logs a warning and never throws, so the caller carries on with whatever byte
		// arrived.
		if (gotByte != expectedByte)
			logger_.warn("Got 0x" + LogUtil.getByteToHexStr(gotByte) + ", expecting " + expectedByteName + "!");
	}	
	
	/**
	 * @param timeoutValue Valeur du time-out.
	 * @throws CommException 
	 * Configure les valeurs de byteReadTimeout et totalReadTimeout si elles different de timeoutValue
	 */
	protected void configureConnectionTimeouts(long timeoutValue) throws CommException
	{
		// The byte and total timeouts always get the same value. The set call is skipped when both
		// already match.
		if ((getByteReadTimeout() != timeoutValue) || (getTotalReadTimeout() != timeoutValue))
		{
			setReadTimeouts(timeoutValue, timeoutValue);
		}
	}	

	/**
	 * @throws CommException 
	 * Passe les timeouts en etat d'attente d'un ACK
	 */
	protected void configureAckWaitTimeouts() throws CommException
	{
		configureConnectionTimeouts(ACK_WAIT_TIMEOUT);
	}
	
	/**
	 * @throws CommException
	 * Passe les timeouts en etat d'attente d'un octet de donnees
	 */
	protected void configureInterCharTimeouts() throws CommException
	{
		configureConnectionTimeouts(INTERCHAR_TIMEOUT);
	}
		
	/**
	 * Requete de lecture brute
	 * @param maxToRead Nombre d'octet maximum a lire
	 * @throws CommException 
	 * 
	 */
	protected abstract void readFrame(int maxToRead) throws CommException;

}
