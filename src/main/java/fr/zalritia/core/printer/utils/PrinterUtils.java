/*
 * Formats receipt text lines to the printer line length, which each method reads again from
 * MappingManager on every call, and prepares bitmaps for printing. The justify variants pad with
 * spaces so that a label, an optional quantity, an amount and sometimes a tax index fall into
 * fixed columns, with the last value right-aligned at the end of the line. DisplayUtils shortens
 * the labels. convertBitmap works on a copy, so the input bitmap is not modified.
 */
package fr.zalritia.core.printer.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Pair;

import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.display.DisplayUtils;

import org.apache.commons.lang3.StringUtils;

public class PrinterUtils {

	/**
	 * Builds a rule two characters shorter than the line, for example 46 dashes for a 48-character
	 * line; a line length of 2 or less yields an empty string.
	 */
	public static String generateDashLine() {
		StringBuilder builderSpesh = new StringBuilder();
		int paperSize = new MappingManager().getVariableValue(RoverCashConfig.Variables.PRINTER_LINE_LENGTH).intValue();
		while (builderSpesh.length() < paperSize - 2) {
			builderSpesh.append('-');
		}
		return builderSpesh.toString();
	}

	public static String justify(String payMethName, String amount) {
		return justify(payMethName, "", amount);
	}

	/**
	 * Chooses the column layout: a non-Genius license with a non-blank quantity gets the
	 * quantity-first layout, and every other case goes through the Genius layout, including the
	 * two-argument overload, which passes an empty quantity.
	 */
	public static String justify(String lib, String qty, String amount) {
		if (!RoverCashLicense.getCurrentLicense().isGenius() && !StringUtils.isBlank(qty)) {
			return RCJustidy(lib, qty, amount);
		}
		return GeniusJustidy(lib, qty, amount);
	}

	private static String RCJustidy(String lib, String qty, String amount) {
		int paperSize = new MappingManager().getVariableValue(RoverCashConfig.Variables.PRINTER_LINE_LENGTH).intValue();
		// Column widths are fractions of the line, truncated: for 48 characters the label gets 28
		// (28.8) and the quantity 10.
		int libLength = (int) ((float) paperSize * 3.6f / 6f);
		int qtyLength = (int) ((float) paperSize * 1.25f / 6f);
		int amoutLength = (int) ((float) paperSize * 1.25f / 6f);
		while(libLength + qtyLength + amoutLength < libLength){
			libLength++;
		}
		StringBuilder builderSpesh = new StringBuilder();
		// A quantity wider than its column keeps only the part before its first dot, cut to
		// qtyLength - 2 characters and followed by "..", so "12345678901.5" in a 10-wide column
		// becomes "12345678..".
		if(qty.length()>qtyLength){
			builderSpesh.append(qty.split("\\.")[0].substring(0, qtyLength - 2));
			builderSpesh.append("..");
		}else{
			builderSpesh.append(qty);
		}
		while (builderSpesh.length() < qtyLength) {
			builderSpesh.append(' ');
		}
		builderSpesh.append(DisplayUtils.mimifyWithLmbRule(lib, libLength - 3));

		// Right-aligns the amount; if the text already reaches paperSize - amount.length(), no
		// space is added and the line comes out longer than paperSize.
		while (builderSpesh.length() < paperSize - (amount).length()) {
			builderSpesh.append(' ');
		}
		builderSpesh.append(amount);
		return builderSpesh.toString();
	}

	private static String GeniusJustidy(String lib, String qty, String amount) {
		int paperSize = new MappingManager().getVariableValue(RoverCashConfig.Variables.PRINTER_LINE_LENGTH).intValue();
		int libLength = (int) ((float) paperSize * 3.6f / 6f);
		int qtyLength = (int) ((float) paperSize * 1.25f / 6f);
		int amoutLength = (int) ((float) paperSize * 1.25f / 6f);
		while(libLength + qtyLength + amoutLength < libLength){
			libLength++;
		}
		// The label may come back in two parts; when the second is non-blank, it shares the line
		// with quantity and amount and the first is prepended unchanged to the result.
		Pair<String, String> resDisplayJustify = DisplayUtils.writeOnTwoLines(lib, libLength-3, paperSize);
		String first = resDisplayJustify.first;
		String second = resDisplayJustify.second;
		StringBuilder builderSpesh ;
		if(StringUtils.isNotBlank(second)){
			builderSpesh = new StringBuilder(resDisplayJustify.second);
		}else {
			builderSpesh = new StringBuilder(resDisplayJustify.first);
		}
		// Here the label comes first and is padded to its column, and the quantity follows without
		// padding, the reverse of RCJustidy.
		while(builderSpesh.length()<libLength){
			builderSpesh.append(' ');
		}
		if(qty.length()>qtyLength){
			builderSpesh.append(qty.split("\\.")[0].substring(0, qtyLength - 2));
			builderSpesh.append("..");
		}else{
			builderSpesh.append(qty);
		}

		while (builderSpesh.length() < paperSize - (amount).length()) {
			builderSpesh.append(' ');
		}
		builderSpesh.append(amount);
		String res;
		if(StringUtils.isNotBlank(second)){
			res = first+builderSpesh.toString();
		} else {
			res = builderSpesh.toString();
		}
		return res;
	}


	/**
	 * Uses the same quantity-first layout as RCJustidy, but with widths in tenths of the line and
	 * an extra tax-index column: for 48 characters the label gets 31, the quantity 6 and the tax
	 * column 4 (4.8 truncated).
	 */
	public static String justify(String lib, String qty, String amount, String indexTva) {
		int paperSize = new MappingManager().getVariableValue(RoverCashConfig.Variables.PRINTER_LINE_LENGTH).intValue();
		int libLength = (int) ((float) paperSize * 6.5f / 10f);
		int qtyLength = (int) ((float) paperSize * 1.25f / 10f);
		int amoutLength = (int) ((float) paperSize * 1.25f / 10f);
		int taxeLength =  (int) ((float) paperSize * 1f / 10f);
		while(libLength + qtyLength + amoutLength < libLength){
			libLength++;
		}
		StringBuilder builderSpesh = new StringBuilder();
		if(qty.length()>qtyLength){
			builderSpesh.append(qty.split("\\.")[0].substring(0, qtyLength - 2));
			builderSpesh.append("..");
		}else{
			builderSpesh.append(qty);
		}
		while (builderSpesh.length() < qtyLength) {
			builderSpesh.append(' ');
		}
		builderSpesh.append(DisplayUtils.mimifyWithLmbRule(lib, libLength - 3));

		// The amount ends taxeLength characters before the end of the line (column 44 of 48 in
		// that example), so the tax index can be right-aligned in the last column.
		while (builderSpesh.length() < paperSize - (amount.length() + taxeLength)) {
			builderSpesh.append(' ');
		}
		builderSpesh.append(amount);

		while (builderSpesh.length() < paperSize - (indexTva).length()) {
			builderSpesh.append(' ');
		}
		builderSpesh.append(indexTva);

		return builderSpesh.toString();
	}

	/**
	 * Lays out a tax summary row: the code is padded to codeLength, the rate follows it, the base
	 * is right-aligned to end at codeLength + txLength + htLength, and the total is right-aligned
	 * at the end of the line. For 48 characters, the base ends at column 30 (7 + 7 + 16).
	 */
	public static String justifyTva(String code, String tx, String ht, String amt) {
		int paperSize = new MappingManager().getVariableValue(RoverCashConfig.Variables.PRINTER_LINE_LENGTH).intValue();
		int codeLength = (int) ((float) paperSize * 1.5f / 10f);
		int txLength = (int) ((float) paperSize * 1.5f / 10f);
		int htLength = (int) ((float) paperSize * 3.5f / 10f);
		int amountLength = (int) ((float) paperSize * 3.5f / 10f);

		StringBuilder builderSpesh = new StringBuilder();
		builderSpesh.append(code);
		while (builderSpesh.length() < codeLength) {
			builderSpesh.append(' ');
		}
		builderSpesh.append(tx);
		while (builderSpesh.length() < codeLength + txLength + htLength - ht.length()){
			builderSpesh.append(' ');
		}
		builderSpesh.append(ht);
		while (builderSpesh.length() < paperSize - amt.length()){
			builderSpesh.append(' ');
		}
		builderSpesh.append(amt);
		return builderSpesh.toString();
	}

	public static Bitmap convertBitmap(Bitmap inputBitmap) {
		int mWidth = inputBitmap.getWidth();
		int mHeight = inputBitmap.getHeight();

		return convertArgbToGrayscale(inputBitmap, mWidth, mHeight);
	}

	/**
	 * Each pixel's luminance is 0.299 R + 0.587 G + 0.114 B. Only pixels with luminance below 55
	 * are replaced by that opaque gray; all others keep their color. Pure red (255, 0, 0) gives
	 * 76, so it stays red.
	 */
	private static Bitmap convertArgbToGrayscale(Bitmap bmpOriginal, int width, int height) {
		int R, G, B;
		Bitmap bmpReloaded = bmpOriginal.copy(bmpOriginal.getConfig(), true);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				try {
					int pixel = bmpReloaded.getPixel(x, y);
					R = Color.red(pixel);
					G = Color.green(pixel);
					B = Color.blue(pixel);
					R = G = B = (int) (0.299 * R + 0.587 * G + 0.114 * B);

					if (R < 55) {
						bmpReloaded.setPixel(x, y, Color.argb(0xFF, R, G, B));
					}
				} catch (Exception e) {
					// Any failure on a pixel is logged and null is returned instead of a bitmap,
					// so callers must expect null.
					LMBLog.e("PrinterUtils", "Error while greying image for printing");
					LMBLog.exception("Exception", e.getMessage(), e);
					return null;
				}
			}
		}
		return bmpReloaded;
	}
}
