// Stand-in for the printer maker's EasySelect SDK (com.epson.easyselect), which is not published:
// it takes the text of a scanned pairing QR code and gives it back as an EasySelectInfo, or null when there is none.
package com.epson.easyselect;

public class EasySelect {

    public EasySelectInfo parseQR(String qrText) {
        if (qrText == null || qrText.trim().isEmpty()) {
            return null;
        }
        return new EasySelectInfo();
    }
}
