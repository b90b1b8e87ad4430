package com.alnolix.fr.jc3api.concert;

import com.alnolix.fr.jc3api.JC3ApiConstants;

/**
 * This class defines an Ingenico Concert Cmde factory.
 * <p>
 */
public class JC3ApiConcertCmdeFactory implements JC3ApiConstants, JC3ApiConcertConstants {

    // Ingenico Concert protocol
    protected String   concertProtocol_;

    /**
     * Constructor setting the Ingenico Concert actual protocol.
     */
    public JC3ApiConcertCmdeFactory(String concertProtocol) {
        // The protocol string is not checked here; an unknown one fails only when a command is
        // built.
        concertProtocol_ = concertProtocol;
    }

    /**
     * Build a Ingenico Concert command with a given mode
     * @param concertCmdeMode the Concert command mode
     */
    public JC3ApiConcertCmde getConcertCmde(String concertCmdeMode) {
        JC3ApiConcertCmde concertCmde;

        // Matches "5", "6", "E" and "E+" exactly. Subclass constructors throw
        // IllegalArgumentException when the mode is not in their list.
        if (concertProtocol_.equals("5")) {
            concertCmde = new JC3ApiConcertCmdeP5(concertCmdeMode);
        } else if (concertProtocol_.equals("6")) {
            concertCmde = new JC3ApiConcertCmdeP6(concertCmdeMode);
        } else if (concertProtocol_.equals("E")) {
            concertCmde = new JC3ApiConcertCmdePE(concertCmdeMode);
        } else if (concertProtocol_.equals("E+")) {
            concertCmde = new JC3ApiConcertCmdePEext(concertCmdeMode);
        } else {
            throw new IllegalArgumentException("Protocol type `" + concertProtocol_ + " unknown");
        }

        return concertCmde;
    }

    /**
     * Build a Ingenico Concert command with a mode suitable for all use
     * @return the newly built Concert command
     */
    public JC3ApiConcertCmde getConcertCmdeAny() {
        return getConcertCmde("0");
    }

    /**
     * Build a Ingenico Concert command with a mode good to send card related commands
     * @return the newly built Concert command
     */
    public JC3ApiConcertCmde getConcertCmdeCardOnly() {
        // Mode "1" is listed by protocols 6, E and E+ only.
        return getConcertCmde("1");
    }

    /**
     * Build a Ingenico Concert command with a mode good to send cheque related commands only
     * @return the newly built Concert command
     */
    public JC3ApiConcertCmde getConcertCmdeChequeOnly() {
        // Mode "C" is listed by every protocol here.
        return getConcertCmde("C");
    }

    /**
     * Build a Ingenico Concert command with a mode good to send print commands
     * @return the newly built Concert command
     */
    public JC3ApiConcertCmde getConcertCmdePrint() {
        // Mode "I" is listed by protocol 6 only; other protocols throw.
        return getConcertCmde("I");
    }
}
