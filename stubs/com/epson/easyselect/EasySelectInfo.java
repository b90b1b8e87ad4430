// Stand-in for the printer maker's EasySelect SDK (com.epson.easyselect), which is not published:
// what EasySelect.parseQR read from a pairing QR code (the caller only tests it against null).
package com.epson.easyselect;

public class EasySelectInfo {
}
