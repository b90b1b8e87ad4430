/*
 * Builds the XPDERequest objects the terminal sends for login, hardware reports, reprints and the
 * steps of a card transaction: open, terminal risk management, authorization and completion. Each
 * builder fills a MessageHeader, then one TransactionData whose app tags are a string assembled
 * with TlvCodec. The transaction steps share two pieces of static state. currentMode is set by
 * buildOpenTransactionRequest and read by the later steps to choose the message type.
 * SylavexConstants.RETRY_COUNT advances once per request built. The later steps do not build their
 * transaction data from scratch: they reuse the list from the latest stored response in the
 * TransactionSession, then overwrite its app tags and EMV tags, so the open request and its
 * responses must come first.
 */
package com.sylavex;

import com.sylavex.common.nepsa.xml.simplexml.xpde.ADF;
import com.sylavex.common.nepsa.xml.simplexml.xpde.AmountData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.CardData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Context;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Customer;
import com.sylavex.common.nepsa.xml.simplexml.xpde.HeaderParameterFile;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MeanOfPayment;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MeanOfPaymentComplementaryData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MessageHeader;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ParameterFile;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RequestBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResponseBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.SystemTransactionIdentifier;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionIdentifierData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.User;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDERequest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

// Builder helpers for the terminal's XPDE XML requests.
public final class XpdeRequestBuilder {

    // Active transaction mode, mapped to the MessageType by modeName().
    private static int currentMode = 0;

    // OpenTransaction , OpenTransactionAndTRM
    public static XPDERequest buildOpenTransactionRequest(int amount, long transaction, int currency, String path, 
            SylavexTransactionContext txCtx, TransactionSession session) {
        // The first argument, named amount, is stored as the mode, not as a sum. Later builders
        // read it through modeName; for example, 2 makes every following request of this
        // transaction a REFUND_TYPE message until the value is set again.
        XpdeRequestBuilder.currentMode = amount;
        XPDERequest request = new XPDERequest();
        MessageHeader header = new MessageHeader();
        // modeName returns null for anything outside 1..4, so an unmapped mode leaves the message
        // type null.
        header.setMessageType(modeName(currentMode));
        // The same chipData test decides the entry mode further down. Null means ICC with an ADF
        // list; non-null means magstripe and the combined open-and-TRM sub-type.
        if (session.chipData == null) {
            header.setSubMessageType("OpenTransaction");
        } else {
            header.setSubMessageType("OpenTransactionAndTRM");
        }
        header.setProtocolVersion("1");
        header.setProtocolMode("Production");
        // Post-increment sends the counter's current value and then advances the shared counter.
        // If it holds 5, this request carries "5" and the next one built, of any kind, gets 6.
        header.setServiceSequenceNumber(Integer.toString(SylavexConstants.RETRY_COUNT++));
        header.setMerchantIdentifier(txCtx.merchantIdentifier);
        request.setMessageHeader(header);
        RequestBody requestBody = new RequestBody();
        request.setRequestBody(requestBody);
        List<TransactionData> dataList = new ArrayList<>();
        requestBody.setTransactionDataList(dataList);
        TransactionData transactionData = new TransactionData();
        dataList.add(transactionData);
        TlvCodec appTags = new TlvCodec();
        Packet extraPacket = session.extraPacket;
        // Order of the app tags: the optional extra packet, then firstBytes, then secondBytes.
        // Both byte arrays go under the same tag 0xDFE374, and a null or empty array is skipped.
        if (extraPacket != null) {
            appTags.putPacket(extraPacket);
        }
        if (session.firstBytes != null && session.firstBytes.length > 0) {
            appTags.putPacket(new Packet(0xDFE374, session.firstBytes.length, session.firstBytes));
        }
        if (session.secondBytes != null && session.secondBytes.length > 0) {
            appTags.putPacket(new Packet(0xDFE374, session.secondBytes.length, session.secondBytes));
        }
        appTags.putValue(0xDFE302, session.getFlags().toString());
        // counterText must be decimal digits that fit a long. Otherwise Long.parseLong throws
        // NumberFormatException and no request is returned.
        if (session.counterText != null && !session.counterText.isEmpty()) {
            appTags.putLong(0xDFE28104, Long.parseLong(session.counterText));
        }
        transactionData.setAppTags(appTags.toString());
        Context context = new Context();
        context.setStoreIdentifier("");
        // The POS number is taken from txCtx.amount, and the store identifier is always empty.
        context.setPosNumber(txCtx.amount);
        transactionData.setContext(context);
        Customer customer = new Customer();
        transactionData.setCustomer(customer);
        List<MeanOfPayment> paymentList = new ArrayList<>();
        customer.setMeanOfPaymentList(paymentList);
        MeanOfPayment meanOfPayment = new MeanOfPayment();
        meanOfPayment.setType("Card");
        paymentList.add(meanOfPayment);
        MeanOfPaymentComplementaryData complementaryData = new MeanOfPaymentComplementaryData();
        meanOfPayment.setComplementaryData(complementaryData);
        CardData cardData = new CardData();
        complementaryData.setCardData(cardData);
        // The ADF describing the selected application is sent only on the chip path. The magstripe
        // path leaves the card data without an ADF list.
        if (session.chipData == null) {
            List<ADF> adfList = new ArrayList<>();
            cardData.setAdfList(adfList);
            ADF adf = new ADF();
            adfList.add(adf);
            adf.setAid(session.aid);
            adf.setLabel(session.label);
            adf.setPreferredName(session.preferredName);
            adf.setPriorityIndicator(session.priorityIndicator);
            adf.setLanguagePreference(session.languagePreference);
            adf.setIssuerCodeTableIndex(session.issuerCodeTableIndex);
            meanOfPayment.setEntryMode("ENTRY_MODE_ICC");
        } else {
            meanOfPayment.setEntryMode("ENTRY_MODE_MAGSTRIPE");
        }
        AmountData amountData = new AmountData();
        // transaction becomes the amount, currency the currency fraction, and path the alphabetic
        // currency code. BigDecimal.valueOf(long) keeps the exact integer value, with no scale.
        amountData.setAmount(BigDecimal.valueOf(transaction));
        amountData.setCurrencyFraction(BigDecimal.valueOf(currency));
        amountData.setCurrencyAlpha(path);
        transactionData.setTransactionAmount(amountData);
        User user = new User();
        user.setUid(txCtx.userName);
        user.setToken(txCtx.userToken);
        transactionData.setUser(user);
        // Three parameter-file headers are sent in a fixed order: AID table, key table, then
        // currency. Each header copies the creation timestamp and checksum of the matching file
        // held in txCtx.
        List<ParameterFile> parameterFileList = new ArrayList<>();
        transactionData.setParameterFileList(parameterFileList);
        ParameterFile parameterFile1 = new ParameterFile();
        HeaderParameterFile headerParameterFile1 = new HeaderParameterFile();
        headerParameterFile1.setTableName("EMV_ICC_AID_PosMate");
        headerParameterFile1.setCreationTimestamp(txCtx.emvIccAidFile.getCreationTimestamp());
        headerParameterFile1.setChecksum(txCtx.emvIccAidFile.getChecksum());
        parameterFile1.setHeaderParameterFile(headerParameterFile1);
        parameterFileList.add(parameterFile1);
        ParameterFile parameterFile2 = new ParameterFile();
        HeaderParameterFile headerParameterFile2 = new HeaderParameterFile();
        headerParameterFile2.setTableName("EMV_ICC_Key_PosMate");
        headerParameterFile2.setCreationTimestamp(txCtx.emvIccKeyFile.getCreationTimestamp());
        headerParameterFile2.setChecksum(txCtx.emvIccKeyFile.getChecksum());
        parameterFile2.setHeaderParameterFile(headerParameterFile2);
        parameterFileList.add(parameterFile2);
        ParameterFile parameterFile3 = new ParameterFile();
        HeaderParameterFile headerParameterFile3 = new HeaderParameterFile();
        headerParameterFile3.setTableName("Currency");
        headerParameterFile3.setCreationTimestamp(txCtx.currencyFile.getCreationTimestamp());
        headerParameterFile3.setChecksum(txCtx.currencyFile.getChecksum());
        parameterFile3.setHeaderParameterFile(headerParameterFile3);
        parameterFileList.add(parameterFile3);
        return request;
    }

    // Report - HardwareReport
    public static XPDERequest buildHardwareReportRequest(SylavexTransactionContext txCtx) {
        XPDERequest request = new XPDERequest();
        MessageHeader header = new MessageHeader();
        header.setMessageType("Report");
        header.setSubMessageType("HardwareReport");
        header.setProtocolVersion("1");
        header.setProtocolMode("Production");
        header.setServiceSequenceNumber(Integer.toString(SylavexConstants.RETRY_COUNT++));
        header.setMerchantIdentifier(txCtx.merchantIdentifier);
        request.setMessageHeader(header);
        RequestBody requestBody = new RequestBody();
        request.setRequestBody(requestBody);
        TransactionData transactionData = new TransactionData();
        // Appends to the list obtained from the new RequestBody instead of setting a fresh list as
        // the open and login builders do. Only the context and user are sent, with no app tags.
        requestBody.getTransactionDataList().add(transactionData);
        Context context = new Context();
        context.setStoreIdentifier("");
        context.setPosNumber(txCtx.amount);
        transactionData.setContext(context);
        User user = new User();
        user.setUid(txCtx.userName);
        user.setToken(txCtx.userToken);
        transactionData.setUser(user);
        return request;
    }

    // TerminalRiskManagement
    public static XPDERequest buildTerminalRiskRequest(SylavexTransactionContext txCtx,
            TransactionSession session) {
        XPDERequest request = new XPDERequest();
        MessageHeader header = new MessageHeader();
        // forceTrmMode overwrites the shared mode with 4 (DEBIT_DIFFERED_TYPE). Because
        // currentMode is static, this also holds for every later builder until the next open
        // request.
        if (session.forceTrmMode) {
            currentMode = 4;
        }
        header.setMessageType(modeName(currentMode));
        header.setSubMessageType("TerminalRiskManagement");
        header.setProtocolVersion("1");
        header.setProtocolMode("Production");
        header.setServiceSequenceNumber(Integer.toString(SylavexConstants.RETRY_COUNT++));
        header.setMerchantIdentifier(txCtx.merchantIdentifier);
        request.setMessageHeader(header);
        RequestBody requestBody = new RequestBody();
        request.setRequestBody(requestBody);
        // Reuses the transaction-data list from the first response's body, so the request echoes
        // back what that response carried and only the tags below are replaced.
        if (session != null
                && session.firstResponse != null) {
            com.sylavex.common.nepsa.xml.simplexml.xpde.ResponseBody prevBody = session.firstResponse
                    .getResponseBody();
            if (prevBody != null) {
                if (prevBody.getTransactionDataList() != null) {
                    requestBody.setTransactionDataList(prevBody.getTransactionDataList());
                }
            }
        }
        if (requestBody.getTransactionDataList() != null) {
            // Only the first entry is edited, and get(0) needs the list to hold at least one
            // element.
            TransactionData transactionData = (TransactionData) requestBody.getTransactionDataList().get(0);
            TlvCodec appTags = new TlvCodec();
            appTags.putValue(0xDFE302, session.getFlags().toString());
            Packet extraPacket = session.extraPacket;
            if (extraPacket != null) {
                appTags.putPacket(extraPacket);
            }
            // trmBytes take priority. ticketBytes are used only when trmBytes are null or empty
            // and the mode is refund or reversal; with mode 2, empty trmBytes and non-empty
            // ticketBytes, the ticket bytes are sent. The next block applies the same rule to
            // trmExtraBytes and ticketExtraBytes.
            if (session.trmBytes != null && session.trmBytes.length > 0) {
                appTags.putPacket(new Packet(0xDFE374, session.trmBytes.length, session.trmBytes));
            } else if ((modeName(currentMode).equalsIgnoreCase(SylavexConstants.REFUND_TYPE)
                    || modeName(currentMode).equalsIgnoreCase(SylavexConstants.REVERSAL_TYPE))
                    && session.ticketBytes != null && session.ticketBytes.length > 0) {
                appTags.putPacket(new Packet(0xDFE374, session.ticketBytes.length, session.ticketBytes));
            }
            if (session.trmExtraBytes != null && session.trmExtraBytes.length > 0) {
                appTags.putPacket(new Packet(0xDFE374, session.trmExtraBytes.length, session.trmExtraBytes));
            } else if ((modeName(currentMode).equalsIgnoreCase(SylavexConstants.REFUND_TYPE)
                    || modeName(currentMode).equalsIgnoreCase(SylavexConstants.REVERSAL_TYPE))
                    && session.ticketExtraBytes != null && session.ticketExtraBytes.length > 0) {
                appTags.putPacket(new Packet(0xDFE374, session.ticketExtraBytes.length, session.ticketExtraBytes));
            }
            // The counter is added here only when the context is online, unlike the open request,
            // which always sends it.
            if (txCtx.online && session.counterText != null && !session.counterText.isEmpty()) {
                appTags.putLong(0xDFE28104, Long.parseLong(session.counterText));
            }
            // Replaces any app tags that came with the reused response data, then appends
            // appTagsTail as raw text after the encoded tags.
            transactionData.setAppTags(appTags.toString());
            if (session.appTagsTail != null) {
                transactionData.setAppTags(transactionData.getAppTags() + session.appTagsTail);
            }
            // Without chip data the stored TRM EMV tags are sent. With chip data the tags are
            // rebuilt from the earlier responses by buildReceiptText.
            if (session.chipData == null) {
                transactionData.setEmvTags(session.trmEmvTags);
            } else {
                transactionData.setEmvTags(buildReceiptText(session));
            }
        }
        return request;
    }

    // Completion
    public static XPDERequest buildCompletionRequest(SylavexTransactionContext txCtx,
            TransactionSession session, String transactionId) {
        XPDERequest request = new XPDERequest();
        MessageHeader header = new MessageHeader();
        if (session.forceTrmMode) {
            currentMode = 4;
        }
        header.setMessageType(modeName(currentMode));
        header.setSubMessageType("Completion");
        header.setProtocolVersion("1");
        header.setProtocolMode("Production");
        header.setServiceSequenceNumber(Integer.toString(SylavexConstants.RETRY_COUNT++));
        header.setMerchantIdentifier(txCtx.merchantIdentifier);
        request.setMessageHeader(header);
        RequestBody requestBody = new RequestBody();
        request.setRequestBody(requestBody);
        // Picks only the latest response present: third, else second, else first. If that response
        // has no body or list, older responses are not tried and no transaction data is edited.
        if (session != null) {
            if (session.thirdResponse != null) {
                ResponseBody responseBody = session.thirdResponse.getResponseBody();
                if (responseBody != null && responseBody.getTransactionDataList() != null) {
                    requestBody.setTransactionDataList(responseBody.getTransactionDataList());
                }
            } else if (session.secondResponse != null) {
                ResponseBody responseBody = session.secondResponse.getResponseBody();
                if (responseBody != null && responseBody.getTransactionDataList() != null) {
                    requestBody.setTransactionDataList(responseBody.getTransactionDataList());
                }
            } else if (session.firstResponse != null) {
                ResponseBody responseBody = session.firstResponse.getResponseBody();
                if (responseBody != null && responseBody.getTransactionDataList() != null) {
                    requestBody.setTransactionDataList(responseBody.getTransactionDataList());
                }
            }
        }
        if (requestBody.getTransactionDataList() != null) {
            TransactionData transactionData = (TransactionData) requestBody.getTransactionDataList().get(0);
            TlvCodec appTags = new TlvCodec();
            appTags.putValue(0xDFE302, session.getFlags().toString());
            // receiptMode 0 sends "01" and any other value sends "02".
            if (session.receiptMode == 0) {
                appTags.putValue(0xDFE219, "01");
            } else {
                appTags.putValue(0xDFE219, "02");
            }
            // Nested print settings, sent as one TLV under 0xFFE36D: text format, LF line ending,
            // the value 24 and a bit mask of receipt copies. setBit(code) sets bit code-1, so
            // codes 1 and 3 would give 0b101 = 5. A code outside 1..63 throws
            // IndexOutOfBoundsException.
            TlvCodec printInfoTag = new TlvCodec();
            printInfoTag.putText(0xDFE36E, TextFormat.TEXT.toString());
            printInfoTag.putText(0xDFE36F, LineEnding.LF.toString());
            printInfoTag.putLong(0xDFE270, 24L);
            printInfoTag.putLong(0xDFE271, new BitField()
                    .setBit(ReceiptCopy.CUSTOMER.getCode())
                    .setBit(ReceiptCopy.CUSTOMER_HANDWRITTEN.getCode()).bits);
            printInfoTag.putBoolean(0xDFE172, Boolean.valueOf(false));
            appTags.putTlv(0xFFE36D, printInfoTag);
            Packet extraPacket = session.extraPacket;
            if (extraPacket != null) {
                appTags.putPacket(extraPacket);
            }
            String receiptLabel = session.receiptLabel;
            if (receiptLabel != null && !receiptLabel.isEmpty()) {
                appTags.putValue(0xDFE312, receiptLabel);
            }
            // The ticket pair takes priority over the fallback pair. In each pair the extra bytes
            // are sent only if the main bytes were sent too.
            if (session.ticketBytes != null && session.ticketBytes.length > 0) {
                appTags.putPacket(new Packet(0xDFE374, session.ticketBytes.length, session.ticketBytes));
                if (session.ticketExtraBytes != null && session.ticketExtraBytes.length > 0) {
                    appTags.putPacket(new Packet(0xDFE374, session.ticketExtraBytes.length, session.ticketExtraBytes));
                }
            } else if (session.fallbackBytes != null && session.fallbackBytes.length > 0) {
                appTags.putPacket(new Packet(0xDFE374, session.fallbackBytes.length, session.fallbackBytes));
                if (session.fallbackExtraBytes != null && session.fallbackExtraBytes.length > 0) {
                    appTags.putPacket(new Packet(0xDFE374, session.fallbackExtraBytes.length, session.fallbackExtraBytes));
                }
            }
            // The PIN value is added only when online, a PIN is required and no extraAppTags are
            // present.
            if (txCtx.online && session.pinRequired &&
                    (session.extraAppTags == null || session.extraAppTags.isEmpty())) {
                appTags.putValue(0xDFE38107, session.pinValue);
            }
            // Raw tag strings are appended in a fixed order after the encoded tags: appTagsFirst,
            // appTagsSecond, then extraAppTags.
            transactionData.setAppTags(appTags.toString());
            if (session.appTagsFirst != null) {
                transactionData.setAppTags(transactionData.getAppTags() + session.appTagsFirst);
            }
            if (session.appTagsSecond != null) {
                transactionData.setAppTags(transactionData.getAppTags() + session.appTagsSecond);
            }
            if (session.extraAppTags != null) {
                transactionData.setAppTags(transactionData.getAppTags() + session.extraAppTags);
            }
            if (session.chipData == null) {
                transactionData.setEmvTags(session.completionEmvTags);
            } else {
                transactionData.setEmvTags(buildReceiptText(session));
            }
            // A null or empty id leaves any identifier data from the response as it is. Otherwise
            // the identifier block is created if missing, and its merchant identifier is replaced
            // with a new one holding transactionId.
            if (transactionId != null && !transactionId.isEmpty()) {
                TransactionIdentifierData txIdData = transactionData.getTransactionIdentifierData();
                if (txIdData == null) {
                    txIdData = new TransactionIdentifierData();
                    transactionData.setTransactionIdentifierData(txIdData);
                }
                txIdData.setMerchantTransactionIdentifier(new SystemTransactionIdentifier());
                txIdData.getMerchantTransactionIdentifier().setTransactionIdentifier(transactionId);
            }
        }
        return request;
    }
        
    // Login
    public static XPDERequest buildLoginRequest(String terminalIdentifier, String terminalVersion,
            String user, String passwd, String preferredLanguage, String token,
            HeaderParameterFile emvIccAidHeader, HeaderParameterFile emvIccKeyHeader,
            HeaderParameterFile currencyParameterHeader,
            String deviceSerial, String deviceModel, String releaseVersion) {
        // Login uses the fixed merchant identifier "KERNEL" and sets no sub-message type.
        XPDERequest request = new XPDERequest();
        MessageHeader header = new MessageHeader();
        header.setMessageType("Login");
        header.setProtocolVersion("1");
        header.setProtocolMode("Production");
        header.setMerchantIdentifier("KERNEL");
        header.setServiceSequenceNumber(Integer.toString(SylavexConstants.RETRY_COUNT++));
        request.setMessageHeader(header);
        RequestBody requestBody = new RequestBody();
        request.setRequestBody(requestBody);
        List<TransactionData> dataList = new ArrayList<>();
        requestBody.setTransactionDataList(dataList);
        TransactionData transactionData = new TransactionData();
        dataList.add(transactionData);
        TlvCodec innerTags = new TlvCodec();
        innerTags.putText(0xDFE360, terminalIdentifier);
        // The model comes from the version prefix: "t4.2" gives "SPm20", and "t1.0.1" must match
        // exactly. An unmatched prefix sends an empty model, and versions of two characters or
        // fewer send no model tag.
        if (terminalVersion != null && terminalVersion.length() > 2) {
            String model = "";
            if (terminalVersion.startsWith("t3.") || terminalVersion.startsWith("3.")) {
                model = "PosMate";
            } else if (terminalVersion.contentEquals("t1.0.1")) {
                model = "PosMate";
            } else if (terminalVersion.startsWith("t4.") || terminalVersion.startsWith("4.")) {
                model = "SPm20";
            } else if (terminalVersion.startsWith("t2.") || terminalVersion.startsWith("2.")) {
                model = "SPm2";
            }
            innerTags.putText(0xDFE359, model);
        }
        // Each hash is the CRC32 as lowercase hex, left-padded to at least four digits, keeping
        // the last four. 0x1A2B3C4D gives "3c4d" and 0xAB gives "00ab".
        Checksum crcEngine = new CRC32();
        crcEngine.update(terminalVersion.getBytes(), 0, terminalVersion.length());
        String versionHash = Long.toHexString(crcEngine.getValue());
        while (versionHash.length() < 4) {
            versionHash = "0" + versionHash;
        }
        versionHash = versionHash.substring(versionHash.length() - 4);
        Checksum crcEngine2 = new CRC32();
        // Hashes the serial followed by the model. A null part is concatenated as the text "null".
        String combined = deviceSerial + deviceModel;
        crcEngine2.update(combined.getBytes(), 0, combined.length());
        String deviceHash = Long.toHexString(crcEngine2.getValue());
        while (deviceHash.length() < 4) {
            deviceHash = "0" + deviceHash;
        }
        deviceHash = deviceHash.substring(deviceHash.length() - 4);
        // This third hash is taken over the four-character device hash, not over the serial
        // itself.
        Checksum crcEngine3 = new CRC32();
        crcEngine3.update(deviceHash.getBytes(), 0, deviceHash.length());
        String serialHash = Long.toHexString(crcEngine3.getValue());
        while (serialHash.length() < 4) {
            serialHash = "0" + serialHash;
        }
        serialHash = serialHash.substring(serialHash.length() - 4);
        // Five version entries. Only 0xFFE353 passes releaseVersion, which buildVersionTlv writes
        // under 0xDFE361 as its optional fourth value.
        innerTags.putTlv(0xFFE352, buildVersionTlv("PosMate", terminalVersion, versionHash, null));
        innerTags.putTlv(0xFFE353, buildVersionTlv("PosMate", terminalVersion, versionHash, releaseVersion));
        innerTags.putTlv(0xFFE354, buildVersionTlv("PosMate", terminalVersion, versionHash, null));
        innerTags.putTlv(0xFFE356, buildVersionTlv("SYLAVEX", deviceSerial, deviceHash, null));
        innerTags.putTlv(0xFFE357, buildVersionTlv("SYLAVEX", "1.1", serialHash, null));
        innerTags.putLong(0xDFE25A, 64000L);
        innerTags.putLong(0xDFE25B, 62000L);
        innerTags.putLong(0xDFE25C, 8000L);
        innerTags.putLong(0xDFE25D, 6000L);
        // The inner tags are encoded to a string and nested under 0xFFE358. The release version,
        // when present, is also placed at the outer level.
        TlvCodec wrapper = new TlvCodec();
        wrapper.putValue(0xFFE358, innerTags.toString());
        if (releaseVersion != null && !releaseVersion.isEmpty()) {
            wrapper.putValue(0xDFE361, releaseVersion);
        }
        transactionData.setAppTags(wrapper.toString());
        Context context = new Context();
        context.setStoreIdentifier("");
        // The cast selects the BigDecimal overload so that the POS number is set to null.
        context.setPosNumber((BigDecimal) null);
        transactionData.setContext(context);
        User userData = new User();
        userData.setUid(user);
        userData.setPasswd(passwd);
        userData.setToken(token);
        userData.setPreferredLanguage(preferredLanguage);
        transactionData.setUser(userData);
        List<ParameterFile> parameterFileList = new ArrayList<>();
        transactionData.setParameterFileList(parameterFileList);
        ParameterFile parameterFile1 = new ParameterFile();
        // A supplied header is reused as is, and its table name is set on the caller's object. A
        // null header is replaced by one that carries only the table name, with a null timestamp
        // and checksum.
        if (emvIccAidHeader != null) {
            emvIccAidHeader.setTableName("EMV_ICC_AID_PosMate");
            parameterFile1.setHeaderParameterFile(emvIccAidHeader);
        } else {
            HeaderParameterFile headerFile = new HeaderParameterFile();
            headerFile.setTableName("EMV_ICC_AID_PosMate");
            headerFile.setCreationTimestamp(null);
            headerFile.setChecksum(null);
            parameterFile1.setHeaderParameterFile(headerFile);
        }
        parameterFileList.add(parameterFile1);
        ParameterFile parameterFile2 = new ParameterFile();
        if (emvIccKeyHeader != null) {
            emvIccKeyHeader.setTableName("EMV_ICC_Key_PosMate");
            parameterFile2.setHeaderParameterFile(emvIccKeyHeader);
        } else {
            HeaderParameterFile headerFile = new HeaderParameterFile();
            headerFile.setTableName("EMV_ICC_Key_PosMate");
            headerFile.setCreationTimestamp(null);
            headerFile.setChecksum(null);
            parameterFile2.setHeaderParameterFile(headerFile);
        }
        parameterFileList.add(parameterFile2);
        ParameterFile parameterFile3 = new ParameterFile();
        if (currencyParameterHeader != null) {
            currencyParameterHeader.setTableName("Currency");
            parameterFile3.setHeaderParameterFile(currencyParameterHeader);
        } else {
            HeaderParameterFile headerFile = new HeaderParameterFile();
            headerFile.setTableName("Currency");
            headerFile.setCreationTimestamp(null);
            headerFile.setChecksum(null);
            parameterFile3.setHeaderParameterFile(headerFile);
        }
        parameterFileList.add(parameterFile3);
        return request;
    }

    // Builds a TLV entry for a component version (used in Login).
    private static TlvCodec buildVersionTlv(String app, String terminalVersion,
            String crcHex, String deviceModel) {
        // Three entries are always written: application name, version and CRC hex. The fourth is
        // written only when non-null and non-empty.
        TlvCodec tlv = new TlvCodec();
        tlv.putText(0xDFE34F, app);
        tlv.putText(0xDFE350, terminalVersion);
        tlv.putText(0xDFE351, crcHex);
        if (deviceModel != null && !deviceModel.isEmpty()) {
            tlv.putValue(0xDFE361, deviceModel);
        }
        return tlv;
    }

    // Maps currentMode integer to the XML MessageType string sent to Sylavex.
    // currentMode values: 1=Debit, 2=Refund, 3=Reversal, 4=Debit Différé
    private static String modeName(int mode) {
        // The initial value 0, and any value above 4, fall through to null.
        switch (mode) {
            case 1:
                return SylavexConstants.DEBIT_TYPE;
            case 2:
                return SylavexConstants.REFUND_TYPE;
            case 3:
                return SylavexConstants.REVERSAL_TYPE;
            case 4:
                return SylavexConstants.DEBIT_DIFFERED_TYPE;
        }
        return null;
    }

    // Concatenates the EMV tags collected from the previous responses.
    private static String buildReceiptText(TransactionSession session) {
        // Order of the output: the referral reference under tag 0x89 when the REFERRAL_DONE flag
        // is set, then the third response's EMV tags, then the first response's. The second
        // response is never read here.
        if (session == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (session.getFlags().hasFlag(Flag.REFERRAL_DONE)) {
            TlvCodec tag = new TlvCodec();
            tag.putText(0x89, session.referralReference);
            sb.append(tag.toString());
        }
        if (session.thirdResponse != null) {
            ResponseBody rb = session.thirdResponse.getResponseBody();
            if (rb != null && rb.getTransactionDataList() != null) {
                // Reads only the first TransactionData of each response, which assumes a non-empty
                // list.
                String tags = ((TransactionData) rb.getTransactionDataList().get(0)).getEmvTags();
                if (tags != null) {
                    sb.append(tags);
                }
            }
        }
        if (session.firstResponse != null) {
            ResponseBody rb = session.firstResponse.getResponseBody();
            if (rb != null && rb.getTransactionDataList() != null) {
                String tags = ((TransactionData) rb.getTransactionDataList().get(0)).getEmvTags();
                if (tags != null) {
                    sb.append(tags);
                }
            }
        }
        return sb.toString();
    }

    // Authorization
    public static XPDERequest buildAuthorizationRequest(SylavexTransactionContext txCtx,
            TransactionSession session) {
        XPDERequest request = new XPDERequest();
        MessageHeader header = new MessageHeader();
        if (session.forceTrmMode) {
            currentMode = 4;
        }
        header.setMessageType(modeName(currentMode));
        header.setSubMessageType("Authorization");
        header.setProtocolVersion("1");
        header.setProtocolMode("Production");
        header.setServiceSequenceNumber(Integer.toString(SylavexConstants.RETRY_COUNT++));
        header.setMerchantIdentifier(txCtx.merchantIdentifier);
        request.setMessageHeader(header);
        RequestBody requestBody = new RequestBody();
        request.setRequestBody(requestBody);
        if (session != null) {
            // Authorization prefers the second response and falls back to the first. Only the
            // first non-null response is consulted.
            if (session.secondResponse != null) {
                com.sylavex.common.nepsa.xml.simplexml.xpde.ResponseBody prevBody = session.secondResponse
                        .getResponseBody();
                if (prevBody != null) {
                    if (prevBody.getTransactionDataList() != null) {
                        requestBody.setTransactionDataList(prevBody.getTransactionDataList());
                    }
                }
            } else if (session.firstResponse != null) {
                com.sylavex.common.nepsa.xml.simplexml.xpde.ResponseBody prevBody = session.firstResponse
                        .getResponseBody();
                if (prevBody != null) {
                    if (prevBody.getTransactionDataList() != null) {
                        requestBody.setTransactionDataList(prevBody.getTransactionDataList());
                    }
                }
            }
        }
        if (requestBody.getTransactionDataList() != null) {
            TransactionData transactionData = (TransactionData) requestBody.getTransactionDataList().get(0);
            TlvCodec appTags = new TlvCodec();
            appTags.putValue(0xDFE302, session.getFlags().toString());
            Packet extraPacket = session.extraPacket;
            if (extraPacket != null) {
                appTags.putPacket(extraPacket);
            }
            // The authorization packet follows the optional extra packet, so the extra packet is
            // always encoded first.
            Packet authPacket = session.authPacket;
            if (authPacket != null) {
                appTags.putPacket(authPacket);
            }
            // The two auth byte arrays are sent only as a pair. If either is null or empty,
            // neither is sent.
            if (session.authBytes != null && session.authBytes.length > 0 &&
                    session.authExtraBytes != null && session.authExtraBytes.length > 0) {
                appTags.putPacket(new Packet(0xDFE374, session.authBytes.length, session.authBytes));
                appTags.putPacket(new Packet(0xDFE374, session.authExtraBytes.length, session.authExtraBytes));
            }
            // Unlike completion, the PIN value here does not depend on extraAppTags being absent.
            if (txCtx.online && session.pinRequired) {
                appTags.putValue(0xDFE38107, session.pinValue);
            }
            transactionData.setAppTags(appTags.toString());
            // appTagsHead is appended after the encoded tags, then extraAppTags.
            if (session.appTagsHead != null) {
                transactionData.setAppTags(transactionData.getAppTags() + session.appTagsHead);
            }
            if (session.extraAppTags != null) {
                transactionData.setAppTags(transactionData.getAppTags() + session.extraAppTags);
            }
            if (session.chipData == null) {
                transactionData.setEmvTags(session.authEmvTags);
            } else {
                transactionData.setEmvTags(buildReceiptText(session));
            }
        }
        return request;
    }

    // ReprintLastTrs
    public static XPDERequest buildReprintRequest(SylavexTransactionContext txCtx, TransactionSession session) {
        XPDERequest request = new XPDERequest();
        MessageHeader header = new MessageHeader();
        // Reprint sends no sub-message type. Its print settings match those of the completion
        // request, so a change to one should be checked against the other.
        header.setMessageType("ReprintLastTrs");
        header.setProtocolVersion("1");
        header.setProtocolMode("Production");
        header.setServiceSequenceNumber(Integer.toString(SylavexConstants.RETRY_COUNT++));
        header.setMerchantIdentifier(txCtx.merchantIdentifier);
        request.setMessageHeader(header);
        RequestBody requestBody = new RequestBody();
        request.setRequestBody(requestBody);
        TransactionData transactionData = new TransactionData();
        requestBody.getTransactionDataList().add(transactionData);
        TlvCodec appTags = new TlvCodec();
        TlvCodec printInfoTag = new TlvCodec();
        printInfoTag.putText(0xDFE36E, TextFormat.TEXT.toString());
        printInfoTag.putText(0xDFE36F, LineEnding.LF.toString());
        printInfoTag.putLong(0xDFE270, 24L);
        printInfoTag.putLong(0xDFE271, new BitField()
                .setBit(ReceiptCopy.CUSTOMER.getCode())
                .setBit(ReceiptCopy.CUSTOMER_HANDWRITTEN.getCode()).bits);
        printInfoTag.putBoolean(0xDFE172, Boolean.valueOf(false));
        appTags.putTlv(0xFFE36D, printInfoTag);
        // The counter is sent only when online, with the same NumberFormatException risk as the
        // other builders if counterText is not numeric.
        if (txCtx.online && session.counterText != null && !session.counterText.isEmpty()) {
            appTags.putLong(0xDFE28104, Long.parseLong(session.counterText));
        }
        transactionData.setAppTags(appTags.toString());
        User user = new User();
        user.setUid(txCtx.userName);
        user.setToken(txCtx.userToken);
        transactionData.setUser(user);
        return request;
    }
}
