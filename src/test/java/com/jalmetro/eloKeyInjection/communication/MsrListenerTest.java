package com.jalmetro.eloKeyInjection.communication;

import static org.junit.Assert.assertEquals;

import com.jalmetro.eloKeyInjection.dataType.MsrData;

import org.junit.Test;

/** A swipe's account number is kept masked but for its last four digits. */
public class MsrListenerTest {

    @Test
    public void masksTheAccountNumberOfASwipe() {
        MsrData.MsrAccountNumber = null;
        new MsrListener().OnCardSwiped("%B4111111111111111^DOE/JOHN^2512101000000000?;4111111111111111=2512101?");
        assertEquals("XXXX-XXXX-XXXX-1111", MsrData.MsrAccountNumber);

        // a swipe without track 1 leaves the last number in place
        new MsrListener().OnCardSwiped(";5500000000000004=2512101?");
        assertEquals("XXXX-XXXX-XXXX-1111", MsrData.MsrAccountNumber);
    }
}
