/*
 * Reads and writes a 1024-character response record whose tail, from position 439 on, holds
 * fixed-width fields and then a 508-character extension area of tagged entries. Plain accessors
 * map each field to a start position and width through getField and setField. Tagged accessors
 * write through setTagValueToExtension, which appends a tag, a two-digit length and the value,
 * then rewrites the header fields at 452, 453, 512 and 513. They read through
 * getTagValueFromExtension, which scans the entries with parseExtension. The same scan also
 * collects the record positions of selected values so callers can hide them.
 */
package com.alnolix.fr.jc3api;

import java.util.LinkedList;
import java.util.List;

public class JC3ApiC3RspnExt extends JC3ApiC3Rspn {

  //
  // Constructors
  //

  public JC3ApiC3RspnExt() {
    super();
  }

  public JC3ApiC3RspnExt(byte[] b) throws IllegalArgumentException {
    super(b);
  }

  //
  // Inherited Methods
  //

  @Override
  protected int getC3RspnSize() { return 1024; }

  //
  // Class Methods
  //

  public String getcOtherAmount() {
    // Fields sit end to end: 439+12 reaches 451, then 451 and 452 take one character each, and 453
    // is 4 wide up to 457.
    return getField(439, 12);
  }

  public void setcOtherAmount(String v) {
    setField(v, 439, 12);
  }

  public String getcOfflineTrnsStored() {
    return getField(451, 1);
  }

  public void setcOfflineTrnsStored(String v) {
    setField(v, 451, 1);
  }

  public String getcExtendedFields() {
    return getField(452, 1);
  }

  public void setcExtendedFields(String v) {
    setField(v, 452, 1);
  }

  public String getcExtendedLength() {
    return getField(453, 4);
  }

  public void setcExtendedLength(String v) {
    setField(v, 453, 4);
  }

  /**
   * Overridden so the filler covers 457 through 511, the gap between the extended length field and
   * the extension header at 512.
   */
  @Override
  public String getFFU() {
    return getField(457, 55);
  }

  @Override
  public void setFFU(String v) {
    setField(v, 457, 55);
  }

  public String getcExtensionType() {
    return getField(512, 1);
  }

  public void setcExtensionType(String v) {
    setField(v, 512, 1);
  }

  public String getcExtensionLength() {
    return getField(513, 3);
  }

  public void setcExtensionLength(String v) {
    setField(v, 513, 3);
  }

  /**
   * Absolute start of the extension text. parseExtension adds it to positions inside the extension
   * so hide areas are reported relative to the whole record.
   */
  public int getcExtensionOffset() { return 516; }

  public String getcExtension() {
    return getField(516, 508);
  }

  public void setcExtension(String v) {
    setField(v, 516, 508);
  }

  // Each extension entry is: tag (1 char, or 3 chars when starting with 'z'), 2-digit length, value
  protected String parseExtension(boolean forCorresponding, String correspondingTag, List<JC3ApiUtils.IndexLength> areas, String[] typesToHide) {
    // All four header checks must pass, otherwise nothing is scanned and the result is null. A
    // blank or non-numeric length at 513 therefore disables every lookup.
    if (getcExtendedFields().equals("1") &&
        getcExtendedLength().equals("0512") &&
        getcExtensionType().equals("^") &&
        JC3ApiUtils.isN(getcExtensionLength())) {
      int elen = Integer.parseInt(getcExtensionLength());
      String e = getcExtension();
      // The loop bound uses the declared length, while each value's end is checked against the
      // full extension text.
      if (elen <= e.length())
        for (int pos = 0; pos + 3 <= elen; pos += 2) {
          // A z in first place marks a three-character tag such as zaa. Any other character is a
          // one-character tag.
          int typeLen = (e.substring(pos + 0, pos + 1).equals("z")) ? 3 : 1;
          String type = e.substring(pos + 0, pos + typeLen);
          String dataLen = e.substring(pos + typeLen, pos + typeLen + 2);
          // A non-numeric length ends the scan, since the boundaries of later entries can no
          // longer be found.
          if (!JC3ApiUtils.isN(dataLen))
            break;
          int dataLenInt = Integer.parseInt(dataLen);
          // An entry whose value would run past the text is not matched, but pos still advances
          // past it.
          if (pos + typeLen + 2 + dataLenInt <= e.length()) {
            if (forCorresponding) {
              if (correspondingTag != null) {
                // The first matching entry wins, so if a tag was appended twice the earlier value
                // is returned.
                if (type.equals(correspondingTag)) {
                  return e.substring(pos + typeLen + 2, pos + typeLen + 2 + dataLenInt);
                }
              }
            } else {
              if (areas != null && typesToHide != null) {
                for (String typeToHide : typesToHide) {
                  if (type.equals(typeToHide)) {
                    // The position is absolute in the record: for tag f at pos 0 the value starts
                    // at 516+0+1+2 = 519.
                    areas.add(new JC3ApiUtils.IndexLength(getcExtensionOffset() + pos + typeLen + 2, dataLenInt));
                    break;
                  }
                }
              }
            }
          }
          pos += typeLen;
          pos += dataLenInt;
        }
    }
    // Reached when nothing matches, when a header check fails, and in hide mode, whose output goes
    // into areas.
    return null;
  }

  protected String getTagValueFromExtension(String t) {
    return parseExtension(true, t, null, null);
  }

  protected void setTagValueToExtension(String t, String v) {
    String extpart = "";
    int cit = 0;
    // A blank length means an empty extension. A nonblank non-numeric length makes parseInt throw
    // NumberFormatException.
    if (getcExtensionLength().trim().length() != 0) {
      cit = Integer.parseInt(getcExtensionLength());
      String ext = getcExtension();
      extpart = ext.substring(0, cit);
    }
    // Example: tag a with value SHA on an empty extension gives a03SHA, so the extension becomes
    // a03SHA and the length field becomes 006.
    String data = t + String.format("%02d", v.length()) + v;
    // An entry that would overflow the 508-character area is dropped without notice, leaving every
    // field unchanged. New entries are always appended and never replace an existing entry for the
    // same tag.
    if (data.length() <= 508 - extpart.length()) {
      setcExtension(extpart + data);
      cit += data.length();
      // The header is rewritten so that parseExtension's checks pass on the next read.
      setcExtendedFields("1");
      setcExtendedLength("0512");
      setcExtensionType("^");
      setcExtensionLength(String.format("%03d", cit));
    }
  }

  public String getcExtensionPanDigestAlgorithm() {
    return getTagValueFromExtension("a");
  }

  public void setcExtensionPanDigestAlgorithm(String v) {
    setTagValueToExtension("a", v);
  }

  public String getcExtensionPanDigest() {
    return getTagValueFromExtension("b");
  }

  public void setcExtensionPanDigest(String v) {
    setTagValueToExtension("b", v);
  }

  public String getcExtensionTokenFlagIndicator() {
    return getTagValueFromExtension("c");
  }

  public void setcExtensionTokenFlagIndicator(String v) {
    setTagValueToExtension("c", v);
  }

  public String getcExtensionBinInformationValue() {
    return getTagValueFromExtension("d");
  }

  public void setcExtensionBinInformationValue(String v) {
    setTagValueToExtension("d", v);
  }

  public String getcExtensionBinInformationDescription() {
    return getTagValueFromExtension("e");
  }

  public void setcExtensionBinInformationDescription(String v) {
    setTagValueToExtension("e", v);
  }

  public String getcExtensionIso2Alternative() {
    return getTagValueFromExtension("f");
  }

  public void setcExtensionIso2Alternative(String v) {
    setTagValueToExtension("f", v);
  }

  public String getcExtensionCardHolderName() {
    return getTagValueFromExtension("g");
  }

  public void setcExtensionCardHolderName(String v) {
    setTagValueToExtension("g", v);
  }

  public String getcExtensionApplicationSpecificTag() {
    return getTagValueFromExtension("h");
  }

  public void setcExtensionApplicationSpecificTag(String v) {
    setTagValueToExtension("h", v);
  }

  public String getcExtensionePayAcquirerTransactionID() {
    return getTagValueFromExtension("i");
  }

  public void setcExtensionePayAcquirerTransactionID(String v) {
    setTagValueToExtension("i", v);
  }

  public String getcExtensionP2PEKsn() {
    return getTagValueFromExtension("j");
  }

  public void setcExtensionP2PEKsn(String v) {
    setTagValueToExtension("j", v);
  }

  public String getcExtensionIso1() {
    return getTagValueFromExtension("k");
  }

  public void setcExtensionIso1(String v) {
    setTagValueToExtension("k", v);
  }

  public String getcExtensionP2PEBitmap() {
    return getTagValueFromExtension("l");
  }

  public void setcExtensionP2PEBitmap(String v) {
    setTagValueToExtension("l", v);
  }

  public String getcExtensionEncryptedCVV() {
    return getTagValueFromExtension("m");
  }

  public void setcExtensionEncryptedCVV(String v) {
    setTagValueToExtension("m", v);
  }

  public String getcExtensionTruncatedPan() {
    return getTagValueFromExtension("n");
  }

  public void setcExtensionTruncatedPan(String v) {
    setTagValueToExtension("n", v);
  }

  public String getcExtensionAcquirerID() {
    return getTagValueFromExtension("zaa");
  }

  public void setcExtensionAcquirerID(String v) {
    setTagValueToExtension("zaa", v);
  }

  public String getcExtensionVUNumber() {
    return getTagValueFromExtension("zab");
  }

  public void setcExtensionVUNumber(String v) {
    setTagValueToExtension("zab", v);
  }

  public String getcExtensionCustomerReference() {
    return getTagValueFromExtension("zac");
  }

  public void setcExtensionCustomerReference(String v) {
    setTagValueToExtension("zac", v);
  }

  public String getcExtensionCustomerType() {
    return getTagValueFromExtension("zad");
  }

  public void setcExtensionCustomerType(String v) {
    setTagValueToExtension("zad", v);
  }

  public String getcExtensionAuthorizationNumber() {
    return getTagValueFromExtension("zae");
  }

  public void setcExtensionAuthorizationNumber(String v) {
    setTagValueToExtension("zae", v);
  }

  public String getcExtensionDueDate() {
    return getTagValueFromExtension("zaf");
  }

  public void setcExtensionDueDate(String v) {
    setTagValueToExtension("zaf", v);
  }

  public String getcExtensionBalance() {
    return getTagValueFromExtension("zag");
  }

  public void setcExtensionBalance(String v) {
    setTagValueToExtension("zag", v);
  }

  public String getcExtensionApplicationIdentifier() {
    return getTagValueFromExtension("zah");
  }

  public void setcExtensionApplicationIdentifier(String v) {
    setTagValueToExtension("zah", v);
  }

  public String getcExtensionApplicationLabel() {
    return getTagValueFromExtension("zai");
  }

  public void setcExtensionApplicationLabel(String v) {
    setTagValueToExtension("zai", v);
  }

  public String getcExtensionEFTSessionNumber() {
    return getTagValueFromExtension("zaj");
  }

  public void setcExtensionEFTSessionNumber(String v) {
    setTagValueToExtension("zaj", v);
  }

  public String getcExtensionIssuerName() {
    return getTagValueFromExtension("zak");
  }

  public void setcExtensionIssuerName(String v) {
    setTagValueToExtension("zak", v);
  }

  public String getcExtensionAcquirerName() {
    return getTagValueFromExtension("zal");
  }

  public void setcExtensionAcquirerName(String v) {
    setTagValueToExtension("zal", v);
  }

  public String getcExtensionTerminalBatch() {
    return getTagValueFromExtension("zam");
  }

  public void setcExtensionTerminalBatch(String v) {
    setTagValueToExtension("zam", v);
  }

  public String getcExtensionReceiptNumberStart() {
    return getTagValueFromExtension("zan");
  }

  public void setcExtensionReceiptNumberStart(String v) {
    setTagValueToExtension("zan", v);
  }

  public String getcExtensionReceiptNumberEnd() {
    return getTagValueFromExtension("zao");
  }

  public void setcExtensionReceiptNumberEnd(String v) {
    setTagValueToExtension("zao", v);
  }

  public String getcExtensionSIBSA059IssuerName() {
    return getTagValueFromExtension("zap");
  }

  public void setcExtensionSIBSA059IssuerName(String v) {
    setTagValueToExtension("zap", v);
  }

  public String getcExtensionSIBSA092SAN() {
    return getTagValueFromExtension("zaq");
  }

  public void setcExtensionSIBSA092SAN(String v) {
    setTagValueToExtension("zaq", v);
  }

  public String getcExtensionSIBSA095Amount() {
    return getTagValueFromExtension("zar");
  }

  public void setcExtensionSIBSA095Amount(String v) {
    setTagValueToExtension("zar", v);
  }

  public String getcExtensionTerminalID() {
    return getTagValueFromExtension("zas");
  }

  public void setcExtensionTerminalID(String v) {
    setTagValueToExtension("zas", v);
  }

  public void addcExtensionHideAreas(List<JC3ApiUtils.IndexLength> areas) {
    // Only the values of tags f, g and k are collected. Their tags and lengths are not added.
    parseExtension(false, null, areas, new String[] { "f", "g", "k" });
  }

  /**
   * Returns a fresh list of absolute positions and widths of those values. The list is empty when
   * the extension header fails its checks or none of the tags is present.
   */
  public static List<JC3ApiUtils.IndexLength> getcExtensionHideAreas(JC3ApiC3RspnExt c3r) {
    List<JC3ApiUtils.IndexLength> areas = new LinkedList<JC3ApiUtils.IndexLength>();
    c3r.addcExtensionHideAreas(areas);
    return areas;
  }

}
