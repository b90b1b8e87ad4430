package com.alnolix.fr.jc3api;
import com.alnolix.fr.jc3api.c3net.C3NetInterface;
import com.alnolix.fr.jc3api.pclapi.PclApiInterface;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Software C3 Interface
 */
public class JC3ApiInterfaceSim extends JC3ApiInterface2 {

	/* Méthodes callbacks à simuler */
	
	protected static Method CB_DISPLAY;
	protected static Method CB_GETSTRING;
	protected static Method CB_GETKEY;
	protected static Method CB_GETSECURITY;
	protected static Method CB_GETSALESCONFIRMATION;
	protected static Method CB_PRINTTICKET;
	
	/**
	 * Retour du scénario
	 */
	class ScenarioRet {
		boolean scenarioOk_;
		Object lastMethodRet_;
		
		public ScenarioRet(boolean ok, Object lastRet) {
			scenarioOk_ = ok;
			lastMethodRet_ = lastRet;
		}
		
		public ScenarioRet(boolean ok) {
			this(ok, null);
		}
		
		boolean scenarioOk() {
			return scenarioOk_;
		}
		
		int lastRetInt() {
			// Any non-Integer or null result maps to -1, so -1 cannot be told apart from a real -1
			// returned by the callback.
			if(lastMethodRet_ == null || !lastMethodRet_.getClass().isAssignableFrom(Integer.class)) {
				return -1;
			}
			else {
				return (Integer)lastMethodRet_;
			}
		}
	}

	/**
	 * Constructeur
	 * @param callbacks interface d'interrogation de l'application
	 * @param params paramètres de l'interface JC3Api
	 */
	public JC3ApiInterfaceSim(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger) {
		super(callbacks, params, logger);
	}
	
	/**
	 * Constructeur
	 * @param callbacks interface d'interrogation de l'application
	 * @param params paramètres de l'interface JC3Api
	 */
	public JC3ApiInterfaceSim(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params) {
		super(callbacks, params);
	}

	
	
	
	
	/**
	 * Reads CB_DISPLAY when called. Items built while it is still null carry no method and are
	 * skipped by runScenario.
	 */
	protected static ScenarioItem getScenarioItemDisplay(String msg, int wait) {
		return new ScenarioItem(CB_DISPLAY, new Object[] {msg, new Integer(wait)},
												null);
	}
	
	protected static ScenarioItem getScenarioItemDisplayWaitNone(String msg) {
		return getScenarioItemDisplay(msg, 0);
	}
	
	protected static ScenarioItem getScenarioItemDisplayWaitKey(String msg) {
		return getScenarioItemDisplay(msg, 1);
	}
	
	protected static ScenarioItem getScenarioItemDisplayWait1Sec(String msg) {
		return getScenarioItemDisplay(msg, 2);	
	}
	
	protected static ScenarioItem getScenarioItemDisplayWaitVal(String msg) {
		return getScenarioItemDisplay(msg, 129);
	}
	
	protected static ScenarioItem getScenarioItemDisplayWaitAnn(String msg) {
		return getScenarioItemDisplay(msg, 130);
	}
	
	protected static ScenarioItem getScenarioItemDisplayWaitCor(String msg) {
		return getScenarioItemDisplay(msg, 132);
	}
	
	protected static ScenarioItem getScenarioItemDisplayWaitNum(String msg) {
		return getScenarioItemDisplay(msg, 136);
	}
	
	protected static ScenarioItem getScenarioItemDisplayWaitValOrAnn(String msg) {
		return getScenarioItemDisplay(msg, 131);
	}
	
	protected static ScenarioItem getScenarioItemGetKey(int key) {
		return new ScenarioItem(CB_GETKEY, null, new Object[] {new Integer(key)});
	}
	
	protected static ScenarioItem getScenarioItemGetKeysTimeout(int[] keys, long timeout, boolean ignoreTimeout) {
		Object[] intKeys = new Object[keys.length];
		for(int i = 0; i < keys.length; i++) {
			intKeys[i] = new Integer(keys[i]);
		}
		// Each key is boxed into an Integer for the expected return values.
		return new ScenarioItem(CB_GETKEY, null,
									intKeys,
									timeout,
									ignoreTimeout);
	}
	
	protected static ScenarioItem getScenarioItemGetKeyTimeout(int key, long timeout, boolean ignoreTimeout) {
		return getScenarioItemGetKeysTimeout(new int[] {key}, timeout, ignoreTimeout);
	}
	
	// 18: valeur de retour attendue de la callback
	protected static ScenarioItem getScenarioItemGetSecurity() {
		return new ScenarioItem(CB_GETSECURITY, null,
												new Object[] {new Integer(18)});
	}
	
	protected static ScenarioItem getScenarioItemGetSalesConfirmation() {
		// Expects the same return value 18 as getScenarioItemGetSecurity.
		return new ScenarioItem(CB_GETSALESCONFIRMATION, null,
												new Object[] {new Integer(18)});
	}
	
	protected static ScenarioItem getScenarioItemGetString(String title) {
		// Each item gets its own new StringBuffer.
		return new ScenarioItem(CB_GETSTRING, new Object[] {new StringBuffer(), new Integer(4 * 10), title},
												new Object[] {new Integer(18)});
	}
	
	/**
	 * Writes the data to path/tickName, replacing any existing file. On a write error it returns
	 * null, and runScenario then skips that item.
	 */
	protected static ScenarioItem getScenarioItemPrintTicket(String path, String tickName, String data) {
		FileWriter fw = null;
		String filePath = path + "/" + tickName;
		try {
			fw = new FileWriter(filePath);
			fw.write(data);
		}
		catch(IOException ioe) {
			return null;
		}
		finally {
			if(fw != null) {
				try {
					fw.close();
				}
				catch(IOException ioe) {}
			}
		}
		return new ScenarioItem(CB_PRINTTICKET, new Object[] {filePath},
												null);
	}
	
	
	
	/**
	 * Création d'un tableau de scénario pour l'envoi de transactions
	 * @param nTrsx nombre de transactions à envoyer (1 à 3)
	 * @return tableau d'item de scénario
	 */
	protected static ScenarioItem[] getScenarioSendOffline(int nTrsx) {
		List scenarioItems = new ArrayList();
		// Zero or less gives an empty array, which runScenario reports as a failure. Values above
		// 3 give the same items as 3. Only 3 or more adds the success message.
		if(nTrsx > 0) {
			scenarioItems.add(getScenarioItemDisplayWaitNone("ENREGIST.    003    EN COURS"));
		}
		if(nTrsx > 1) {
			scenarioItems.add(getScenarioItemDisplayWaitNone("ENREGIST.    002    EN COURS"));
		}
		if(nTrsx > 2) {
			scenarioItems.add(getScenarioItemDisplayWaitNone("ENREGIST.    001    EN COURS"));
			scenarioItems.add(getScenarioItemDisplayWaitNone("TRANSFERT REUSSI"));
		}
		return (ScenarioItem[])scenarioItems.toArray(new ScenarioItem[0]);
	}
	
	protected static String toTicketWidth(String ticketField) {
		String ticketField2 = ticketField;
		// Pads with spaces up to 24 characters. Longer values are left as they are, and null stays
		// null.
		while(ticketField2 != null && ticketField2.length() < 24) {
			ticketField2 = ticketField2.concat(" ");
		}
		return ticketField2;
	}

	/**
	 * Runs the items in order. An empty or null array fails at once. A null item, or one whose
	 * method is null, is only logged and skipped, and the scenario can still succeed.
	 */
	protected ScenarioRet runScenario(ScenarioItem[] scenarioItems) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, InterruptedException {
		ScenarioRet ret;
		
		if(scenarioItems == null || scenarioItems.length == 0) {
			logger_.warn("Scenario is empty, nothing to run...");
			ret = new ScenarioRet(false);
		}
		else {
			long timeout;
			ScenarioItem scenarioItem;
			Object[] params;
			Method method;
			Random random = new Random();
			for(int i = 0; i < scenarioItems.length; i++) {
				scenarioItem = scenarioItems[i];
				if(scenarioItem != null && (method = scenarioItem.getMethod()) != null) {
					params = scenarioItem.getParams();
					Object lastRet;
					long t0 = System.currentTimeMillis();
					while(callbacks_ != null) {
						lastRet = method.invoke(callbacks_, params);
						// A null return counts as success. Any other value must pass checkRetval,
						// or the scenario stops with that value.
						if(lastRet != null && !scenarioItem.checkRetval(lastRet)) {
							// 67: pas encore de touche, on réessaie jusqu'à expiration du délai
							if(lastRet.getClass().isAssignableFrom(Integer.class) && ((Integer)lastRet).equals(new Integer(67))) {
								// Time left is measured from the first call of this item, so
								// sleeps and retries all count against getTimeout().
								timeout = t0 + scenarioItem.getTimeout() - System.currentTimeMillis();
								if(timeout > 0) {
									logger_.debug("Waiting for a key... (" + timeout + "ms)");
									Thread.sleep(300);
								}
								else {
									// With ignoreTimeout the item is left unmatched and the
									// scenario goes on to the next item.
									if(scenarioItem.ignoreTimeout()) {
										break;
									}
									else {
										logger_.warn("Get key timeout expired (" + scenarioItem.getTimeout() + " ms)" + ", error in scenario item " + i);
										return new ScenarioRet(false, lastRet);
									}
								}
								continue;
							}
							logger_.warn("Error in scenario item " + i);
							return new ScenarioRet(false, lastRet);
						}
						else {
							break;
						}
					}
					// Waits 0 to 499 ms between items. This also happens when callbacks_ is null
					// and nothing was invoked.
					Thread.sleep(random.nextInt(500));
				}
				else {
					logger_.warn("No method defined in scenario item " + i + ", initialization error ?");
				}
				
			}
			ret = new ScenarioRet(true);
		}
		return ret;
	}
	
	
	protected String formatPaymentTicket(boolean fullCardNumber, 
						String template, 
						String operation, 
						String amountEstimated, 
						String amount, 
						String tpvNumber, 
						Date date, 
						String pan, 
						String dateExpiration,
						String serviceCode,
						String authNumber,
						String folderNumber) {
		String ticket;
		if(template == null) {
			ticket = null;
		}
		else {
			if(date != null) {
				ticket = template.replaceAll("dd/MM/yy", new SimpleDateFormat("dd/MM/yy").format(date));
				ticket = ticket.replaceAll("HH:mm:ss", new SimpleDateFormat("HH:mm:ss").format(date));
			}
			else {
				ticket = template;
			}
			
			if(pan != null) {
				ticket = ticket.replaceAll("<PAN>", fullCardNumber ? pan : JC3ApiUtils.b13Pan(pan));
			}
			if(dateExpiration != null && dateExpiration.length() == 4) {
				if(ticket.indexOf("<EXPIRYDATE>") != -1) {
					// Input is YYMM and prints as MM/YY, e.g. "2612" -> "12/26".
					ticket = ticket.replaceAll("<EXPIRYDATE>", dateExpiration.substring(2, 4) + "/" + dateExpiration.substring(0, 2));
				}
			}
			if(serviceCode != null && serviceCode.length() == 3) {
				if(ticket.indexOf("<SERVICECODE>") != -1) {
					ticket = ticket.replaceAll("<SERVICECODE>", serviceCode);
				}
			}
			if(tpvNumber != null && tpvNumber.length() == 8) {
				// Keeps the last three characters, e.g. "12345678" -> "678". Placeholders whose
				// value is missing or of the wrong length stay in the ticket unchanged.
				ticket = ticket.replaceAll("<TPV>", tpvNumber.substring(5, 8));
			}
			if(authNumber != null && authNumber.length() == 6) {
				ticket = ticket.replaceAll("<AUTHNUMBER>", authNumber);
			}
			String sAmount = "1,00";
			// A null amount, or one starting with a space, prints as "1,00". An empty string
			// throws on charAt. Non-digit text makes parseInt throw.
			if(amount != null && amount.charAt(0) != ' ') {
				int amountCents = Integer.parseInt(amount);
				// Cents are split into units and cents, e.g. "1234" -> "12,34", then "12,34EUR" is
				// padded to 24 characters.
				sAmount = String.format("%d,%02d", new Object[] { new Integer(amountCents / 100), new Integer(amountCents % 100)});
			}
			ticket = ticket.replaceAll("<AMOUNT>", toTicketWidth(sAmount + "EUR"));
			// Without an estimated amount, <AMOUNTEST> is left in the ticket.
			if(amountEstimated != null && amountEstimated.charAt(0) != ' ') {
				int amountEstimatedCents = Integer.parseInt(amountEstimated);
				ticket = ticket.replaceAll("<AMOUNTEST>", toTicketWidth(String.format("%d,%02d", new Object[] { new Integer(amountEstimatedCents / 100), new Integer(amountEstimatedCents % 100)}) + "EUR"));
			}
			if(operation != null) {
				ticket = ticket.replaceAll("<OPERATION>", operation);
			}
			if(folderNumber != null && folderNumber.length() == 12) {
				ticket = ticket.replaceAll("<FOLDERNUMBER>", folderNumber);
			}
		}
		return ticket;
	}


	/**
	 * Always null here, so callers must allow for a missing PCL interface.
	 */
	public PclApiInterface getPclApiInterface() {
		return null;
	}


	/**
	 * Always null here as well.
	 */
	public C3NetInterface getC3NetInterface() {
		return null;
	}
	
	public String getInterfaceName() {
		return "C3SIM";
	}
}
