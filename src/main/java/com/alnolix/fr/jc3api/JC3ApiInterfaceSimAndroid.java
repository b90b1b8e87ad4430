/*
 * Android flavour of the C3 simulator: it keeps a home directory for printed tickets and, for two
 * particular commands, rebuilds the inherited autotest or phone-call debit scenario before handing
 * the command to the base simulator. The second constructor builds a log4j logger from the Android
 * context and parameters, then chains to the first, so both constructors end with the same state.
 */
package com.alnolix.fr.jc3api;

import android.content.Context;

import java.io.IOException;

import org.apache.log4j.Logger;

public class JC3ApiInterfaceSimAndroid extends JC3ApiInterfaceSim {

	/**
	 * Directory passed to the ticket-printing scenario items; set once by the constructor and read
	 * each time a scenario is rebuilt.
	 */
	protected String homeDir_;

	public JC3ApiInterfaceSimAndroid(final String homeDir,
									 final JC3ApiCallbacks callbacks,
			  					     final JC3ApiParams params,
			  					     final Logger logger) {
		super(callbacks, params, logger);
		homeDir_ = homeDir;
	}

	public JC3ApiInterfaceSimAndroid(final String homeDir,
									 final JC3ApiCallbacks callbacks,
			  					     final JC3ApiParams params,
			  					     final Context context) throws IOException {
		// The logger is created before chaining, so an IOException from it reaches the caller and
		// no simulator is built.
		this(homeDir, callbacks, params, JC3ApiUtilsAndroid.getAndroidLogger(context, params));
	}

	/**
	 * Picks a scenario from the operation code and amount and overwrites the matching inherited
	 * array, then always delegates to the superclass. Commands matching neither case run with
	 * whatever scenarios are already in place.
	 */
	@Override
	public JC3ApiC3Rspn doProcessC3Cmde(final JC3ApiC3Cmde c3cmde) {
		final String cOperation = c3cmde.getcOperation();
		final String cTenderType = c3cmde.getcTenderType();
		// Operation V with tender type 04 selects the autotest: a display countdown, prompted key
		// presses, two string entries, a security read, a ticket print and a final OK message.
		if (cOperation.equals("V") && cTenderType.equals("04")) {
			// autotest => option Autotest F + F + ...
			SCENARIO_AUTOTEST = new ScenarioItem[] {
				getScenarioItemDisplayWait1Sec("test display : 000"), // test JC3ApidJCReader.setLcd()
				getScenarioItemDisplayWait1Sec("test display : 001"),
				getScenarioItemDisplayWait1Sec("test display : 002"),
				getScenarioItemDisplayWait1Sec("test display : 003"),
				getScenarioItemDisplayWait1Sec("test display : 004"),
				getScenarioItemDisplayWait1Sec("test display : 005"),
				getScenarioItemDisplayWait1Sec("test display : 006"),
				getScenarioItemDisplayWait1Sec("test display : 007"),
				getScenarioItemDisplayWait1Sec("test display : 008"),
				getScenarioItemDisplayWait1Sec("test display : 009"),
				getScenarioItemDisplayWaitKey("Tapez touche    Entree"), // test JC3ApidJCReader.getKey()
				getScenarioItemDisplayWaitAnn("Tapez touche    Abandon"), // test JC3ApidJCReader.getKey()
				getScenarioItemGetKey(0x41), // saisie kv_Annulation pour OK test JC3ApidJCReader.get_key()
				getScenarioItemDisplayWaitCor("Tapez touche    Correction"), // test JC3ApidJCReader.getKey()
				getScenarioItemGetKey(0x45), // saisie kv_Correction pour OK test JC3ApidJCReader.get_key()
				getScenarioItemDisplayWaitVal("Tapez touche    Valider"), // test JC3ApidJCReader.getKey()
				getScenarioItemGetKey(0x12), // saisie kv_Validation pour OK test JC3ApidJCReader.get_key()
				getScenarioItemDisplayWaitNum("Tapez chiffre 1"), // test JC3ApidJCReader.getKey() + GetAltKey()
				getScenarioItemGetKey(0x31), // saisie chiffre 1 pour OK test JC3ApidJCReader.getKey()
				getScenarioItemDisplayWaitNum("Tapez chiffre 2"), // test JC3ApidJCReader.getKey() + GetAltKey()
				getScenarioItemGetKey(0x32), // saisie chiffre 2 pour OK test JC3ApidJCReader.getKey()
				getScenarioItemDisplayWaitNum("Tapez chiffre 3"), // test JC3ApidJCReader.getKey() + GetAltKey()
				getScenarioItemGetKey(0x33), // saisie chiffre 3 pour OK test JC3ApidJCReader.getKey()
				getScenarioItemGetString("Veuillez Saisir:123456789"), // test JC3ApidJCReader.getString() + GetAltString()
				getScenarioItemGetString("Veuillez Valider(Chaine Vide)"), // test JC3ApidJCReader.getString() + GetAltString()
				getScenarioItemGetSecurity(), // test JC3ApidJCReader.getMasterKey()
				getScenarioItemPrintTicket(homeDir_, "ticket1", AUTOTEST_PRINTTICKET_1), // test JC3ApidJCReader.printTicket()
				getScenarioItemDisplayWaitVal("Tester le       lecteur ?"), // test JC3ApidJCReader.exeApplication(MAF)
				getScenarioItemGetKey(0x12), // saisie kv_Validation pour OK test JC3ApidJCReader.get_key()
				getScenarioItemDisplayWaitNone("Test Communicat Lecteur Termine"),
				getScenarioItemDisplayWaitNone("C3 Test : OK"),
			};
		}
		else if ((cOperation.equals("C") || cOperation.equals("Y"))
				&& Integer.parseInt(c3cmde.getcAmount()) == 10002) {
			// Reached only for operation C or Y, because the short-circuit keeps Integer.parseInt
			// away from the amount for other operations; here a non-numeric amount throws
			// NumberFormatException. An amount of 10002 matches the 100,02 EUR on the phone-call
			// prompt, and the scenario goes through card insertion, code entry, authorisation, the
			// phone-call question, a ticket print and an authorisation-number entry.
			SCENARIO_DEBIT_BANKCALL = new ScenarioItem[] {
				getScenarioItemDisplayWaitNone(" INSEREZ CARTE"),
				getScenarioItemGetKeyTimeout(0x12, 5000, true),
				getScenarioItemDisplayWaitNone("   PATIENTEZ"),
				getScenarioItemDisplayWaitNone(" SAISIR CODE"),
				getScenarioItemDisplayWaitNone("AUTOR EN COURS"),
				getScenarioItemDisplayWaitNone("APPEL PHONIE ?        100,02 EUR"),
				getScenarioItemGetKey(0x12),
				getScenarioItemDisplayWaitNone("4970100202029548           08/14"),
				getScenarioItemGetKey(0x12),
				getScenarioItemPrintTicket(homeDir_, "ticket2", PAYMENT_PHONIC_CALL_TICKET),
				getScenarioItemGetString("NUM AUTO ?"),
				getScenarioItemDisplayWaitNone("IMPRESSION"),
				getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE"),
				getScenarioItemDisplayWait1Sec(" RETIREZ CARTE"),
			};
		}

		// The arrays built above stay in the inherited fields, so later commands that match
		// neither case still use them.
		return super.doProcessC3Cmde(c3cmde);
	}
}
