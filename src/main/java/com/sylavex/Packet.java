/*
 * Holds one message as an int type, a declared length and a byte payload, all in public mutable
 * fields, next to a table of private static int codes. The full constructor stores its arguments
 * as given, and the empty one leaves every field at its default.
 */
package com.sylavex;

/**
 * Packet holding two integer fields and a byte array payload
 */
public final class Packet {
	/**
	 * Each code is static and not final, so one value is shared by all Packets and can be
	 * reassigned from inside this class. Every six-hex-digit name here has a positive value below
	 * 2^24, so it fits in the low three bytes of an int.
	 */
	private static int CODE_DFE328 = 14672680;
	private static int CODE_DFE229 = 14672425;
	private static int CODE_DFE22A = 14672426;
	private static int CODE_DFE22B = 14672427;
	private static int CODE_DFE22C = 14672428;
	private static int CODE_DFE32D = 14672685;
	private static int CODE_DFE22E = 14672430;
	private static int CODE_DFE12F = 14672175;
	private static int CODE_DFE330 = 14672688;
	private static int CODE_DFE331 = 14672689;
	private static int CODE_DFE232 = 14672434;
	private static int CODE_DFE233 = 14672435;
	private static int CODE_DFE334 = 14672692;
	private static int CODE_DFE335 = 14672693;
	private static int CODE_DFE336 = 14672694;
	private static int CODE_DFE337 = 14672695;
	private static int CODE_DFE338 = 14672696;
	private static int CODE_DFE339 = 14672697;
	private static int CODE_DFE33A = 14672698;
	private static int CODE_DFE23B = 14672443;
	private static int CODE_DFE33C = 14672700;
	private static int CODE_DFE33D = 14672701;
	private static int CODE_DFE33E = 14672702;
	private static int CODE_DFE33F = 14672703;
	private static int CODE_FFE340 = 16769856;
	private static int CODE_DFE241 = 14672449;

	private static int CODE_DFE242 = 14672450;
	private static int CODE_DFE243 = 14672451;

	private static int CODE_DFE25C = 14672476;
	private static int CODE_DFE25D = 14672477;
	private static int CODE_DFE35E = 14672734;
	private static int CODE_DFE15F = 14672223;
	private static int CODE_DFE360 = 14672736;
	private static int CODE_DFE361 = 14672737;
	private static int CODE_DFE362 = 14672738;
	private static int CODE_DFE263 = 14672483;
	private static int CODE_FFE364 = 16769892;

	private static int CODE_DFE265 = 14672485;
	private static int CODE_DFE266 = 14672486;
	private static int CODE_DFE267 = 14672487;
	private static int CODE_DFE268 = 14672488;
	private static int CODE_DFE269 = 14672489;
	private static int CODE_DFE36A = 14672746;
	private static int CODE_DFE36B = 14672747;

	private static int CODE_FFE36C = 16769900;
	private static int CODE_FFE36D = 16769901;

	private static int CODE_DFE36E = 14672750;
	private static int CODE_DFE36F = 14672751;

	private static int CODE_DFE270 = 14672496;
	private static int CODE_DFE271 = 14672497;
	private static int CODE_DFE172 = 14672242;
	private static int CODE_DFE373 = 14672755;
	private static int CODE_DFE374 = 14672756;
	private static int CODE_DFE375 = 14672757;

	private static int CODE_DFE25A = 14672474;
	private static int CODE_DFE25B = 14672475;

	private static int CODE_DFE376 = 14672758;
	private static int CODE_DFE27A = 14672506;
	private static int CODE_FFE07B = 16769147;
	private static int CODE_DFE27C = 14672508;
	private static int CODE_DFE27D = 14672509;
	private static int CODE_DFE27E = 14672510;

	private static int CODE_DFE344 = 14672708;
	private static int CODE_DFE345 = 14672709;
	private static int CODE_DFE346 = 14672710;
	private static int CODE_DFE347 = 14672711;
	private static int CODE_DFE248 = 14672456;
	private static int CODE_DFE349 = 14672713;
	private static int CODE_DFE24A = 14672458;
	private static int CODE_DFE34B = 14672715;
	private static int CODE_DFE34C = 14672716;
	private static int CODE_DFE14D = 14672205;
	private static int CODE_FFE34E = 16769870;
	private static int CODE_DFE34F = 14672719;
	private static int CODE_DFE350 = 14672720;
	private static int CODE_DFE351 = 14672721;
	private static int CODE_FFE352 = 16769874;
	private static int CODE_FFE353 = 16769875;
	private static int CODE_FFE354 = 16769876;
	private static int CODE_FFE355 = 16769877;
	private static int CODE_FFE356 = 16769878;
	private static int CODE_FFE357 = 16769879;
	private static int CODE_FFE358 = 16769880;
	private static int CODE_DFE359 = 14672729;

	private static int CODE_DFE37F = 14672767;

	/**
	 * Several values in this group are negative ints, so widening one to long sign-extends it, and
	 * comparing them as unsigned needs Integer.compareUnsigned.
	 */
	private static int CODE_DFE28100 = -538803968;
	private static int CODE_DFE28101 = -538803967;
	private static int CODE_FFE0C36A = -2064126;
	private static int CODE_DFE18103 = -538869501;
	private static int CODE_DFE28104 = -538803964;
	private static int CODE_DFE18105 = -538869499;
	private static int CODE_DFE18106 = -538869498;
	private static int CODE_DFE38107 = -538738425;
	private static int CODE_DFE28108 = -538803960;
	private static int CODE_DFE28109 = -538803959;
	private static int CODE_DFE2810A = -538803958;
	private static int CODE_DFE3810B = -538738421;
	private static int CODE_DFE2810C = -538803956;
	private static int CODE_FFE0C375 = -2064115;
	private static int CODE_DFE3810E = -538738418;
	private static int CODE_DFE3810F = -538738417;
	private static int CODE_DFE38110 = -538738416;
	private static int CODE_FFE0C379 = -2064111;

	private static int CODE_DFE101 = 14672129;
	private static int CODE_DFE302 = 14672642;

	private static int CODE_DFE103 = 14672131;
	private static int CODE_DFE306 = 14672646;
	private static int CODE_DFE307 = 14672647;
	private static int CODE_DFE308 = 14672648;

	private static int CODE_DFE311 = 14672657;
	private static int CODE_DFE312 = 14672658;
	private static int CODE_DFE313 = 14672659;
	private static int CODE_DFE314 = 14672660;
	private static int CODE_DFE315 = 14672661;
	private static int CODE_DFE216 = 14672406;
	private static int CODE_DFE317 = 14672663;
	private static int CODE_DFE318 = 14672664;
	private static int CODE_DFE219 = 14672409;
	private static int CODE_DFE11E = 14672158;
	private static int CODE_DFE120 = 14672160;
	private static int CODE_DFE121 = 14672161;
	private static int CODE_DFE122 = 14672162;
	private static int CODE_DFE323 = 14672675;
	private static int CODE_DFE324 = 14672676;
	private static int CODE_DFE325 = 14672677;
	private static int CODE_DFE326 = 14672678;

	/**
	 * length is not checked against data, so callers must keep it equal to data.length.
	 */
	public int type;
	/**
	 * The full constructor takes this value on trust: new Packet(t, 4, new byte[2]) records 4 over
	 * a two-byte payload.
	 */
	public int length;
	/**
	 * May be null, as the empty constructor leaves it, so readers must check it before indexing or
	 * reading its length.
	 */
	public byte[] data;

	/**
	 * Leaves type and length at 0 and data null.
	 */
	public Packet() {
	}

	/**
	 * Stores the caller's array reference itself, not a copy, so later writes to that array by the
	 * caller show up in this packet's data.
	 */
	public Packet(int type, int length, byte[] data) {
		this.type = type;
		this.length = length;
		this.data = data;
	}
}
