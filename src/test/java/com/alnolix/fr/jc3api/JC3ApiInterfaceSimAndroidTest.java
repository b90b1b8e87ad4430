package com.alnolix.fr.jc3api;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.File;

import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A credit against the project's own simulator, as the Ingenico device builds it for the
 * protocol setting "sim". The command and tender codes that the simulator compares with are
 * blank in the source it was merged from, so no operation matches and every command is answered
 * as unknown (C3 error 0128), with no amount and no ticket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JC3ApiInterfaceSimAndroidTest {

	/** The simulator's class initialisation prints two tickets into the working folder. */
	@AfterClass
	public static void removePrintedTickets() {
		new File("ticket1").delete();
		new File("ticket2").delete();
	}

	@Test
	public void creditIsAnsweredByTheSimulator() {
		Application application = RuntimeEnvironment.getApplication();
		JC3ApiInterfaceSimAndroid c3 = new JC3ApiInterfaceSimAndroid(
				JC3ApiUtilsAndroid.getExternalHomeDirectory(application),
				new JC3ApiInterfaceNetAndroidTest.Callbacks(), new JC3ApiParams(),
				Logger.getLogger(JC3ApiInterfaceSimAndroidTest.class));

		JC3ApiC3Rspn rspn = c3.processC3Refund("12345678", 1250, "978");

		assertEquals("0128", rspn.getcC3ErrorStr());
		assertEquals("C3SIM", c3.getInterfaceName());
	}
}
