package com.alnolix.fr.jc3api;

import com.alnolix.fr.jc3api.c3net.C3NetInterface;
import com.alnolix.fr.jc3api.c3net.C3NetInterfaceExe;
import com.alnolix.fr.jc3api.concert.JC3ApiConcertCmde;
import com.alnolix.fr.jc3api.concert.JC3ApiConcertRspn;
import com.alnolix.fr.jc3api.pclapi.PclApiInterface;
import com.alnolix.fr.jc3api.pclapi.PclApiInterfaceDll;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Static helpers of the C3 API: OS checks, field parsing, PCI masking of logged buffers, CRC and
 * the desktop PCL/C3NET interfaces.
 */
public class JC3ApiUtils implements JC3ApiConstants {

	/**
	 * An area of a buffer: start index and length.
	 */
	public static class IndexLength {
		public final int index;
		public final int length;

		public IndexLength(int index, int length) {
			this.index = index;
			this.length = length;
		}
	}

	/**
	 * Card data of a C3 response record: PAN, ISO2 track and CMC7 line.
	 */
	public static final List<IndexLength> C3RSPN_HIDE_AREAS = Arrays.asList(
			new IndexLength(39, 19), new IndexLength(77, 38), new IndexLength(115, 35));

	/**
	 * Card data of a C3 command record: PAN, VAD crypto, ISO2 track and CMC7 line.
	 */
	protected static final List<IndexLength> C3CMDE_HIDE_AREAS = Arrays.asList(
			new IndexLength(56, 19), new IndexLength(75, 3), new IndexLength(86, 40), new IndexLength(146, 35));

	public static long GetTick() {
		return System.currentTimeMillis();
	}

	public static String getOsName() {
		return System.getProperty("os.name");
	}

	public static boolean isOsWindows() {
		return getOsName().toLowerCase().startsWith("windows");
	}

	public static boolean isOsLinux() {
		return getOsName().toLowerCase().startsWith("linux");
	}

	/**
	 * True for a non-empty string of decimal digits only.
	 */
	public static boolean isN(String s) {
		if (s == null || s.length() == 0) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static String trimRight(String s) {
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) <= ' ') {
			end--;
		}
		return s.substring(0, end);
	}

	public static String unix2Dos(String s) {
		return s.replace("\r\n", "\n").replace("\n", "\r\n");
	}

	/**
	 * A copy of the buffer in which control and non-ASCII bytes are spaces.
	 */
	public static byte[] nonAscii2Space(byte[] buffer) {
		byte[] out = buffer.clone();
		for (int i = 0; i < out.length; i++) {
			if (out[i] < 0x20 || out[i] > 0x7E) {
				out[i] = ' ';
			}
		}
		return out;
	}

	/**
	 * CRC-16 (polynomial 0x8005, reflected) updated with one byte.
	 */
	public static int updateCrc16(byte b, int crc) {
		crc ^= (b & 0xFF);
		for (int i = 0; i < 8; i++) {
			crc = ((crc & 1) != 0) ? ((crc >>> 1) ^ 0xA001) : (crc >>> 1);
		}
		return crc & 0xFFFF;
	}

	/**
	 * One character per input length: 0-9, then A-Z for 10 to 35.
	 */
	public static String convertInputRequestLength(int length) {
		return String.valueOf(Character.toUpperCase(Character.forDigit(length, 36)));
	}

	/**
	 * The input answer is its length, coded as by convertInputRequestLength, then the typed text.
	 * Null when the answer does not hold that many characters.
	 */
	public static String parseInputResponse(String response) {
		if (response == null || response.length() == 0) {
			return null;
		}
		int length = Character.digit(response.charAt(0), 36);
		if (length < 0 || response.length() < 1 + length) {
			return null;
		}
		return response.substring(1, 1 + length);
	}

	/**
	 * One digit per peripheral, in the order they were asked; null when a position holds no digit.
	 */
	public static int[] parsePeripheralsStatusResponseInt(String response) {
		if (response == null) {
			return null;
		}
		String status = response.trim();
		if (status.length() == 0 || !isN(status)) {
			return null;
		}
		int[] result = new int[status.length()];
		for (int i = 0; i < result.length; i++) {
			result[i] = status.charAt(i) - '0';
		}
		return result;
	}

	public static String[] parsePeripheralsStatusResponse(String response) {
		int[] status = parsePeripheralsStatusResponseInt(response);
		if (status == null) {
			return null;
		}
		String[] lines = new String[status.length];
		for (int i = 0; i < status.length; i++) {
			lines[i] = "Peripheral " + (i + 1) + " : " + status[i];
		}
		return lines;
	}

	/**
	 * "sent/remaining", as in "3/0"; null when the text is not two numbers around a slash.
	 */
	public static int[] parseSendOfflineTransactionsResponse(String response) {
		if (response == null) {
			return null;
		}
		String[] parts = response.trim().split("/");
		if (parts.length != 2 || !isN(parts[0]) || !isN(parts[1])) {
			return null;
		}
		return new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) };
	}

	/**
	 * Ticket form of a card number: all but the last four digits hidden.
	 */
	public static String b13Pan(String pan) {
		String p = pan.trim();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < p.length(); i++) {
			sb.append(i < p.length() - 4 ? '#' : p.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * PCI DSS form of a card number or ISO2 track: the card number keeps its first six and last
	 * four digits, the rest of it is hidden.
	 */
	public static String pciDssPan(String pan) {
		int end = pan.indexOf('=');
		if (end == -1) {
			end = pan.length();
		}
		StringBuilder sb = new StringBuilder(pan);
		for (int i = 6; i < end - 4; i++) {
			sb.setCharAt(i, '*');
		}
		return sb.toString();
	}

	/**
	 * Hides the middle of every run of 13 to 19 digits, as pciDssPan does.
	 */
	public static String pciMaskString(String s) {
		return new String(maskPanRuns(s.getBytes()));
	}

	protected static byte[] maskPanRuns(byte[] buffer) {
		int i = 0;
		while (i < buffer.length) {
			int j = i;
			while (j < buffer.length && buffer[j] >= '0' && buffer[j] <= '9') {
				j++;
			}
			if (j - i >= 13 && j - i <= 19) {
				for (int k = i + 6; k < j - 4; k++) {
					buffer[k] = '*';
				}
			}
			i = (j == i) ? i + 1 : j;
		}
		return buffer;
	}

	/**
	 * A copy of the buffer with each area, taken from offset on, filled with '*'.
	 */
	public static byte[] pciMaskBuffer(byte[] buffer, List<IndexLength> areas, int offset) {
		byte[] out = buffer.clone();
		for (IndexLength area : areas) {
			for (int i = offset + area.index; i < offset + area.index + area.length && i < out.length; i++) {
				if (out[i] != ' ') {
					out[i] = '*';
				}
			}
		}
		return out;
	}

	public static byte[] pciMaskC3Cmde(JC3ApiC3Cmde cmde) {
		return pciMaskBuffer(JC3ApiC3Cmde.toBuffer(cmde), C3CMDE_HIDE_AREAS, 0);
	}

	public static byte[] pciMaskC3Rspn(JC3ApiC3Rspn rspn) {
		List<IndexLength> areas = new ArrayList<IndexLength>(C3RSPN_HIDE_AREAS);
		if (rspn instanceof JC3ApiC3RspnExt) {
			((JC3ApiC3RspnExt) rspn).addcExtensionHideAreas(areas);
		}
		return pciMaskBuffer(JC3ApiC3Rspn.toBuffer(rspn), areas, 0);
	}

	public static byte[] pciMaskConcertCmde(JC3ApiConcertCmde cmde) {
		return maskPanRuns(JC3ApiConcertCmde.toBuffer(cmde).clone());
	}

	public static byte[] pciMaskConcertRspn(JC3ApiConcertRspn rspn) {
		return maskPanRuns(JC3ApiConcertRspn.toBuffer(rspn).clone());
	}

	/**
	 * Puts the terminal number that the params name into the command: taken from the command
	 * itself (nothing to do), from a property of a file, or from the params.
	 */
	public static void replaceTpvInC3Cmde(JC3ApiC3Cmde cmde, JC3ApiParams params, Logger logger) {
		String from = params.getC3TpvFrom();
		String tpv = null;
		if (from.equals(C3PARAM_C3TPV_FROM_FROMPARAMS)) {
			tpv = params.getC3TpvFromParams();
		} else if (from.equals(C3PARAM_C3TPV_FROM_FROMFILE)) {
			Properties properties = new Properties();
			FileInputStream in = null;
			try {
				in = new FileInputStream(params.getC3TpvFromFile());
				properties.load(in);
				tpv = properties.getProperty(params.getC3TpvFromFileProperty());
			} catch (IOException e) {
				logger.error("Cannot read the TPV number from `" + params.getC3TpvFromFile() + "' : " + e);
			} finally {
				if (in != null) {
					try { in.close(); } catch (IOException e) {}
				}
			}
		}
		if (tpv != null) {
			tpv = tpv.trim();
			logger.info("TPV number taken " + from + " : " + tpv);
			cmde.setcTermNum(tpv);
		}
	}

	/**
	 * Shows a message on the POS through the display callback: held one second for an error,
	 * shown without wait otherwise. An empty message or no callbacks shows nothing.
	 */
	public static void displayInfoOnPos(JC3ApiInterface.JC3ApiCallbacks callbacks, String message, boolean error) {
		if (callbacks != null && message != null && message.length() > 0) {
			callbacks.display(message, error ? 2 : 0);
		}
	}

	/**
	 * Writes the c3config file into the directory, unless one is already there.
	 * @return true when the file exists afterwards
	 */
	public static boolean saveC3Config(String directory, String content) {
		File dir = new File(directory);
		File file = new File(dir, "c3config");
		if (file.exists()) {
			return true;
		}
		dir.mkdirs();
		FileWriter writer = null;
		try {
			writer = new FileWriter(file);
			writer.write(content);
		} catch (IOException e) {
			return false;
		} finally {
			if (writer != null) {
				try { writer.close(); } catch (IOException e) {}
			}
		}
		return file.exists();
	}

	public static Process startProcess(Logger logger, String name, String[] cmd, String directory, Map<String, String> environment) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(cmd);
		if (directory != null) {
			builder.directory(new File(directory));
		}
		if (environment != null) {
			builder.environment().putAll(environment);
		}
		builder.redirectErrorStream(true);
		logger.info("Starting " + name + " : " + Arrays.toString(cmd));
		return builder.start();
	}

	public static PclApiInterface getPclApiInterface(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger) {
		return new PclApiInterfaceDll(callbacks, params, logger);
	}

	public static C3NetInterface getC3NetInterface(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger) {
		return new C3NetInterfaceExe(callbacks, params, logger);
	}
}
