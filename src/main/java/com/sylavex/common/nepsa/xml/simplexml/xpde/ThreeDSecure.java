package com.sylavex.common.nepsa.xml.simplexml.xpde;

/**
 * XML element for the 3-D Secure data of a TransactionData. Nothing here reads or fills its content, so it
 * is written as an empty element when set and left out when null.
 */
public class ThreeDSecure {
}
