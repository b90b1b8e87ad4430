package com.alnolix.de.jcomm;

/**
 * Base of the modem and PAD connectors, which dial through another connector. Holds the dialling
 * settings that {@link ConnectorCreator} adjusts for "dtrmodem" and "vpad". No modem or PAD
 * connector is built (ConnectorCreator.createModemConnector returns null).
 */
public abstract class PadConnectorBase extends Connector {

    protected int delayBase_;
    protected int dialTimeout_;
    protected int dtrDropTime_;
    protected String hangupString_;
    protected String resetString_;

    protected PadConnectorBase(long millisecsTimeout) throws CommException {
        super(millisecsTimeout);
    }

    /** @param delayBase base delay between modem commands, in ms */
    public void setDelayBase(int delayBase) {
        delayBase_ = delayBase;
    }

    /** @param dialTimeout dial timeout in ms */
    public void setDialTimeout(int dialTimeout) {
        dialTimeout_ = dialTimeout;
    }

    /** @param dtrDropTime how long DTR is dropped to hang up, in ms */
    public void setDtrDropTime(int dtrDropTime) {
        dtrDropTime_ = dtrDropTime;
    }

    public void setHangupString(String hangupString) {
        hangupString_ = hangupString;
    }

    public void setResetString(String resetString) {
        resetString_ = resetString;
    }
}
