// Stand-in for the ksoap2-android library: a fault answered by the SOAP server.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public SoapFault(String faultString) {
        super(faultString);
    }
}
