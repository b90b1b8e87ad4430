package com.sylavex.common.nepsa.xml.simplexml.xpde;

/**
 * XML element for an action of a data row (Row). Nothing here reads or fills its content, so it
 * is written as an empty element when set and left out when null.
 */
public class Action {
}
