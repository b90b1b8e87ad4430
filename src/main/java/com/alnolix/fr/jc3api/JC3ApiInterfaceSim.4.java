package com.alnolix.fr.jc3api;

import com.alnolix.de.jlog.LogUtil;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class JC3ApiInterfaceSim extends JC3ApiInterface2 {
    class ScenarioRet {
        boolean scenarioOk_;
        
        Object lastMethodRet_;
        
        public ScenarioRet(boolean retOk, Object lastMethodRet) {
            scenarioOk_ = retOk;
            lastMethodRet_ = lastMethodRet;
        }
        
        public ScenarioRet(boolean retOk) {
            this(retOk, null);
        }
        
        boolean scenarioOk()
        {
            return scenarioOk_;
        }
        
        int lastRetInt() {
            return lastMethodRet_ != null && lastMethodRet_.getClass().isAssignableFrom(Integer.class) ? ((Integer)lastMethodRet_).intValue() : -1;
        }
    }

    protected static final String LS = System.getProperty("line.separator");

    protected static ScenarioItem[] SCENARIO_INIT;
    protected static ScenarioItem[] SCENARIO_DOWNLOAD_LOCAL;
    protected static ScenarioItem[] SCENARIO_DOWNLOAD_REMOTE;
    protected static ScenarioItem[] SCENARIO_AUTOTEST;
    protected static ScenarioItem[] SCENARIO_PING;
    protected static ScenarioItem[] SCENARIO_TRANSPARENT_OPEN;
    protected static ScenarioItem[] SCENARIO_TRANSPARENT_EXEC;
    protected static ScenarioItem[] SCENARIO_TRANSPARENT_CLOSE;
    protected static ScenarioItem[] SCENARIO_TRANSPARENT_PRINT;
    protected static ScenarioItem[] SCENARIO_DEBIT;
    protected static ScenarioItem[] SCENARIO_DEBIT_BANKCALL;
    protected static ScenarioItem[] SCENARIO_DEBIT_FORCED;
    protected static ScenarioItem[] SCENARIO_DEBIT_REFUSED;
    protected static ScenarioItem[] SCENARIO_DEBIT_DOUBLE_AUTHENT;
    protected static ScenarioItem[] SCENARIO_DEBIT_VAD;
    protected static ScenarioItem[] SCENARIO_DEBIT_ISO2;
    protected static ScenarioItem[] SCENARIO_DEBIT_X;
    protected static ScenarioItem[] SCENARIO_DEBIT_Y;
    protected static ScenarioItem[] SCENARIO_DEBIT_Y_DOUBLE_AUTHENT;
    protected static ScenarioItem[] SCENARIO_ABORT_X;
    protected static ScenarioItem[] SCENARIO_DEBIT_CHEQUE;
    protected static ScenarioItem[] SCENARIO_DEBIT_CHEQUE_CMC7;
    protected static ScenarioItem[] SCENARIO_REFUND;
    protected static ScenarioItem[] SCENARIO_REFUND_VAD;
    protected static ScenarioItem[] SCENARIO_REFUND_ISO2;
    protected static ScenarioItem[] SCENARIO_REFUND_Y;
    protected static ScenarioItem[] SCENARIO_VOID;
    protected static ScenarioItem[] SCENARIO_VOID_VAD;
    protected static ScenarioItem[] SCENARIO_VOID_ISO2;
    protected static ScenarioItem[] SCENARIO_VOID_Y;
    protected static ScenarioItem[] SCENARIO_VOID_CHEQUE;
    protected static ScenarioItem[] SCENARIO_VOID_CHEQUE_CMC7;
    protected static ScenarioItem[] SCENARIO_PREAUTH_OPEN;
    protected static ScenarioItem[] SCENARIO_PREAUTH_OPEN_VAD;
    protected static ScenarioItem[] SCENARIO_PREAUTH_CLOSE;
    protected static ScenarioItem[] SCENARIO_PREAUTH_CLOSE_VAD;
    protected static ScenarioItem[] SCENARIO_PREAUTH_COMPL_VAD;
    protected static ScenarioItem[] SCENARIO_PREAUTH_QUERY_VAD;
    protected static ScenarioItem[] SCENARIO_DUPLICATA;
    protected static ScenarioItem[] SCENARIO_DUPLICATA_BYCARD;
    protected static ScenarioItem[] SCENARIO_LISTINGS;
    protected static ScenarioItem[] SCENARIO_TOTALS;
    protected static ScenarioItem[] SCENARIO_LISTINGS_TOTALS;

    protected static final String VERSION_TICKET;
    protected static final String VERSION_TICKET_EXT;
    protected static final String PAYMENT_TICKET_CUSTOMER;
    protected static final String PAYMENT_TICKET_CUSTOMER_FORCED;
    protected static final String PAYMENT_TICKET_CUSTOMER_TNA;
    protected static final String PAYMENT_TICKET_MERCHANT_DOUBLE_AUTHENT;
    protected static final String PAYMENT_TICKET_CUSTOMER_DOUBLE_AUTHENT;
    protected static final String PAYMENT_TICKET_CUSTOMER_VAD;
    protected static final String PAYMENT_TICKET_MERCHANT_ISO2;
    protected static final String PAYMENT_TICKET_CUSTOMER_ISO2;
    protected static final String PAYMENT_TICKET_CUSTOMER_ISO2_NOSIG;
    protected static final String PAYMENT_TICKET_CUSTOMER_PREAUTH_OPEN;
    protected static final String PAYMENT_TICKET_CUSTOMER_PREAUTH_OPEN_VAD;
    protected static final String PAYMENT_TICKET_CUSTOMER_PREAUTH_CLOSE;
    protected static final String PAYMENT_TICKET_CUSTOMER_PREAUTH_CLOSE_TNA;
    protected static final String PAYMENT_TICKET_CUSTOMER_PREAUTH_CLOSE_VAD;
    protected static final String TOTALS_TICKET;
    
    /**
     * C3 emulation function: runs the simulated scenario matching the command
     * and fills the response, including the payment tickets.
     * @param c3Cmd The input command
     * @return The output command
     */
    @Override
    public JC3ApiC3Rspn doProcessC3Cmde(JC3ApiC3Cmde c3Cmd) {
        boolean noTicket = false;
        boolean unknownCommand = false;
        boolean chequeTicket = false;
        boolean cardXTicket = false;
        boolean preauthTicket = false;
        String ticketTitle = "???";
       	ScenarioRet scenarioRet = new ScenarioRet(true);

        String cmdOperation = c3Cmd.getcOperation();
        String cmdTenderType = c3Cmd.getcTenderType();
        String cmdTenderType_s = c3Cmd.getcTenderType().substring(0, 1);
        String id_autotest = c3Cmd.getcAutoType();
        String cmdReaderType = c3Cmd.getcReaderType().substring(0, 1);
        String cmdTypeFacture = c3Cmd.getcTypeFacture();
        JC3ApiC3Rspn c3Rspn;
        if (!params_.isC3ApiExtended()) {
            c3Rspn = new JC3ApiC3Rspn();
        } else {
            c3Rspn = new JC3ApiC3RspnExt();
        }
        try {
            if (cmdOperation.equals("")) {
                noTicket = true;
                scenarioRet = runScenario(SCENARIO_INIT);
                c3Rspn.setcUserData1("");
                if (scenarioRet.scenarioOk()) {
                    c3Rspn.setcUserData2("");
                }
            } else if (cmdOperation.equals("")) {
                noTicket = true;
                if (cmdReaderType.equals("0")) {
                    c3Rspn.setcIso2("");
                } else if (cmdReaderType.equals("1")) {
                } else if (cmdReaderType.equals("2")) {
                } else if (cmdReaderType.equals("3") || cmdReaderType.equals("4")) {
                    if (params_.isC3ApiExtended()) {
                        String cardHolderName = "CARTE DE DEVELOPPEMENT";
                        ((JC3ApiC3RspnExt) c3Rspn).setcExtensionCardHolderName(cardHolderName);
                        ((JC3ApiC3RspnExt) c3Rspn).setcExtensionIso1("%B5017670202034542^" +
                                cardHolderName +
                                "    ^1212901900000000000000000000000?I");
                    }
                    if (cmdReaderType.equals("3")) {
                        c3Rspn.setcIso2("");
                    }
                } else if (!cmdReaderType.equals(" ")) {
                    unknownCommand = true;
                }
            } else if (cmdOperation.equals("")) {
                noTicket = true;
                c3Rspn.setcIso2("");
                c3Rspn.setCustomerTicket(VERSION_TICKET);
            } else if (cmdOperation.equals("")) {
                // Console, download, transparent and save/clear requests
                noTicket = true;
                if (cmdTenderType_s.equals("")) {
                    logger_.info("Display msg : `" + c3Cmd.getcUserData1().trim() + "'");
                } else if (cmdTenderType_s.equals("")) {
                    String cmdCmc7 = c3Cmd.getcCmc7().trim();
                    if (cmdCmc7.length() > 4) {
                        logger_.info("Input msg : `" + cmdCmc7.substring(4) + "'");
                    }
                    c3Rspn.setcOptionLibelle("41234");
                } else if (cmdTenderType_s.equals("")) {
                	c3Rspn.setcResponseCodeStr("0000");
                } else if (cmdTenderType_s.equals("")) {
                	c3Rspn.setcOptionLibelle("41234");
                } else if (cmdTenderType_s.equals("")) {
                	c3Rspn.setCustomerTicket(VERSION_TICKET_EXT);
                } else if (cmdTenderType_s.equals("")) {
                    c3Rspn.setcUserData1(c3Cmd.getcUserData1());
                    if (c3Cmd.getcUserData1().trim().equals("")) {
                        c3Rspn.setcUserData2("");
                    } else {
                        c3Rspn.setcUserData2("");
                    }
                } else if (cmdTenderType_s.equals("")) {
                    scenarioRet = runScenario(SCENARIO_TRANSPARENT_OPEN);
                    c3Rspn.setApdu(new byte[] { });
                    c3Rspn.setcUserData2("");
                } else if (cmdTenderType_s.equals("")) {
                    scenarioRet = runScenario(SCENARIO_TRANSPARENT_EXEC);
                    if (c3Cmd.getApdu() != null) {
                      	logger_.info("APDU request :" +
                        		LogUtil.getBinaryToHexDump(c3Cmd.getApdu(), 0, c3Cmd.getApdu().length));
                    }
                    c3Rspn.setApdu(new byte[] { });
                    logger_.info("APDU response :" +
                    		LogUtil.getBinaryToHexDump(c3Rspn.getApdu(), 0, c3Rspn.getApdu().length));
                    c3Rspn.setcUserData1(c3Cmd.getcUserData1());
                    c3Rspn.setcUserData2("");
                } else if (cmdTenderType_s.equals("")) {
                    scenarioRet = runScenario(SCENARIO_TRANSPARENT_CLOSE);
                } else if (cmdTenderType_s.equals("")) {
                    scenarioRet = runScenario(SCENARIO_TRANSPARENT_PRINT);
                    if (c3Cmd.getTicket() != null) {
                    	char print = c3Cmd.getcOption().charAt(0);
                    	if (print == '1') {
                    		logger_.info("Sale receipt to print :" +
                    			LS +
                        		JC3ApiUtils.unix2Dos(new String(c3Cmd.getTicket())));
                    	} else if (print == '2') {
                    		logger_.info("Sale bitmap to print :" +
                            		LogUtil.getBinaryToHexDump(c3Cmd.getTicket(),
                            				                   0,
                            				                   c3Cmd.getTicket().length));
                    	} else {
                    		scenarioRet = new ScenarioRet(false);
                    	}
                    }
                    c3Rspn.setcUserData1(c3Cmd.getcUserData1());
                } else if (cmdTenderType_s.equals("") &&
                		   c3Cmd.getcOption().charAt(0) == 'C') {
                	String data = c3Cmd.getcUserData1().trim() + c3Cmd.getcUserData2().trim() + "=value";
                	if (data.length() > 32) {
                    	c3Rspn.setcUserData1(data.substring(0, 32));
                		c3Rspn.setcUserData2(data.substring(32));
                	} else {
                    	c3Rspn.setcUserData1(data);
                	}
                } else if (cmdTenderType_s.equals("") &&
                        c3Cmd.getcOption().charAt(0) == 'C') {
                	c3Rspn.setcUserData1(c3Cmd.getcUserData1());
                	c3Rspn.setcUserData2(c3Cmd.getcUserData2());
                } else {
                    unknownCommand = true;
                }
            } else if (cmdOperation.equals("")) {
                // Terminal administration, selected by tender type
                noTicket = true;
                if (cmdTenderType.equals("01")) {
                    scenarioRet = runScenario(SCENARIO_DOWNLOAD_REMOTE);
                } else if (cmdTenderType.equals("03")) {
                    scenarioRet = runScenario(SCENARIO_DOWNLOAD_LOCAL);
                } else if (cmdTenderType.equals("04")) {
                    scenarioRet = runScenario(SCENARIO_AUTOTEST);
                    if (!scenarioRet.scenarioOk() && callbacks_ != null) {
                        callbacks_.display("ATTENTION ERREUR", 1);
                    }
                } else if (cmdTenderType.equals("07")) {
                    scenarioRet = runScenario(SCENARIO_PING);
                } else if (cmdTenderType.equals("13")) {
                    c3Rspn.setcUserData1(c3Cmd.getcUserData1());
                    c3Rspn.setcCardType("");
                    if (c3Cmd.getcUserData1().charAt(0) != ' ') {
                        int count = Integer.parseInt(c3Cmd.getcUserData1().trim());
                        if (count > 0) {
                            scenarioRet = runScenario(getScenarioSendOffline(count));
                            // sent / remaining, out of 3
                            c3Rspn.setcUserData2((count > 3 ? "3" : String.valueOf(count)) + "/"
                                    + (count > 3 ? "0" : String.valueOf(3 - count)));
                        } else {
                            c3Rspn.setcUserData2("0/3");
                        }
                    } else {
                        scenarioRet = runScenario(getScenarioSendOffline(3));
                        c3Rspn.setcUserData2("3/0");
                    }
                } else {
                    unknownCommand = true;
                }
            } else if (cmdOperation.equals("")) {
                if (cmdTenderType_s.equals("")) {
                    chequeTicket = true;
                    if (cmdReaderType.equals("1")) {
                        scenarioRet = runScenario(SCENARIO_DEBIT_CHEQUE_CMC7);
                    } else {
                        scenarioRet = runScenario(SCENARIO_DEBIT_CHEQUE);
                    }
                } else {
                    ticketTitle = toTicketWidth("DEBIT");
                    if (cmdReaderType.equals("1")) {
                        scenarioRet = runScenario(SCENARIO_DEBIT_VAD);
                    } else if (cmdReaderType.equals("2")) {
                        scenarioRet = runScenario(SCENARIO_DEBIT_ISO2);
                    } else {
                        int amount = Integer.parseInt(c3Cmd.getcAmount());
                        if (amount > 80000) {
                            scenarioRet = runScenario(SCENARIO_DEBIT_DOUBLE_AUTHENT);
                        } else if (amount == 10002) {
                            scenarioRet = runScenario(SCENARIO_DEBIT_BANKCALL);
                        } else if (amount == 10005) {
                            scenarioRet = runScenario(SCENARIO_DEBIT_FORCED);
                        } else if (amount == 10012) {
                            scenarioRet = runScenario(SCENARIO_DEBIT_REFUSED);
                        } else {
                            scenarioRet = runScenario(SCENARIO_DEBIT);
                        }
                    }
                }
            } else if (cmdOperation.equals("")) {
                cardXTicket = true;
                scenarioRet = runScenario(SCENARIO_DEBIT_X);
            } else if (cmdOperation.equals("")) {
                if (cmdTenderType.equals("00")) {
                    noTicket = true;
                    scenarioRet = runScenario(SCENARIO_ABORT_X);
                    if (scenarioRet.scenarioOk()) {
                        // reported as a user abort
                        scenarioRet = new ScenarioRet(false, new Integer(65));
                    }
                } else if (cmdTenderType.equals("")) {
                    ticketTitle = toTicketWidth("CREDIT");
                    scenarioRet = runScenario(SCENARIO_REFUND_Y);
                } else if (cmdTenderType.equals("") || cmdTenderType.equals("")) {
                    ticketTitle = toTicketWidth("ANNULATION");
                    scenarioRet = runScenario(SCENARIO_VOID_Y);
                } else {
                    ticketTitle = toTicketWidth("DEBIT");
                    int amount = Integer.parseInt(c3Cmd.getcAmount());
                    if (amount > 80000) {
                        scenarioRet = runScenario(SCENARIO_DEBIT_Y_DOUBLE_AUTHENT);
                    } else if (amount == 10002) {
                        scenarioRet = runScenario(SCENARIO_DEBIT_BANKCALL);
                    } else if (amount == 10005) {
                        scenarioRet = runScenario(SCENARIO_DEBIT_FORCED);
                    } else if (amount == 10012) {
                        scenarioRet = runScenario(SCENARIO_DEBIT_REFUSED);
                    } else {
                        scenarioRet = runScenario(SCENARIO_DEBIT_Y);
                    }
                }
            } else if (cmdOperation.equals("")) {
                chequeTicket = true;
                if (cmdReaderType.equals("1")) {
                    scenarioRet = runScenario(SCENARIO_DEBIT_CHEQUE_CMC7);
                } else {
                    scenarioRet = runScenario(SCENARIO_DEBIT_CHEQUE);
                }
            } else if (cmdOperation.equals("")) {
                ticketTitle = toTicketWidth("CREDIT");
                if (cmdReaderType.equals("1")) {
                    scenarioRet = runScenario(SCENARIO_REFUND_VAD);
                } else if (cmdReaderType.equals("2")) {
                    scenarioRet = runScenario(SCENARIO_REFUND_ISO2);
                } else {
                    scenarioRet = runScenario(SCENARIO_REFUND);
                }
            } else if (cmdOperation.equals("") || cmdOperation.equals("")) {
                if (cmdTenderType_s.equals("")) {
                    chequeTicket = true;
                    if (cmdReaderType.equals("1")) {
                        scenarioRet = runScenario(SCENARIO_VOID_CHEQUE_CMC7);
                    } else {
                        scenarioRet = runScenario(SCENARIO_VOID_CHEQUE);
                    }
                } else {
                    ticketTitle = toTicketWidth("ANNULATION");
                    if (cmdReaderType.equals("1")) {
                        scenarioRet = runScenario(SCENARIO_VOID_VAD);
                    } else if (cmdReaderType.equals("2")) {
                        scenarioRet = runScenario(SCENARIO_VOID_ISO2);
                    } else {
                        scenarioRet = runScenario(SCENARIO_VOID);
                    }
                }
            } else if (cmdOperation.equals("")) {
                chequeTicket = true;
                if (cmdReaderType.equals("1")) {
                    scenarioRet = runScenario(SCENARIO_VOID_CHEQUE_CMC7);
                } else {
                    scenarioRet = runScenario(SCENARIO_VOID_CHEQUE);
                }
            } else if (cmdOperation.equals("")) {
                // Pre-authorisation, selected by invoice type
                preauthTicket = true;
                if (cmdTypeFacture.equals("1")) {
                    ticketTitle = toTicketWidth("INITIALISATION") + LS + toTicketWidth("PRE-AUTORISATION");
                    if (cmdReaderType.equals("1")) {
                        scenarioRet = runScenario(SCENARIO_PREAUTH_OPEN_VAD);
                    } else {
                        scenarioRet = runScenario(SCENARIO_PREAUTH_OPEN);
                    }
                } else if (cmdTypeFacture.equals("3")) {
                    ticketTitle = toTicketWidth("CLOTURE") + LS + toTicketWidth("PRE-AUTORISATION");
                    if (cmdReaderType.equals("1")) {
                        scenarioRet = runScenario(SCENARIO_PREAUTH_CLOSE_VAD);
                    } else {
                        scenarioRet = runScenario(SCENARIO_PREAUTH_CLOSE);
                    }
                } else if (cmdTypeFacture.equals("6")) {
                    ticketTitle = toTicketWidth("DEBIT") + LS + toTicketWidth("FACTURE") + LS
                            + toTicketWidth("COMPLEMENTAIRE");
                    scenarioRet = runScenario(SCENARIO_PREAUTH_COMPL_VAD);
                } else if (cmdTypeFacture.equals("8")) {
                    ticketTitle = toTicketWidth("RENSEIGNEMENT");
                    scenarioRet = runScenario(SCENARIO_PREAUTH_QUERY_VAD);
                }
            } else if (cmdOperation.equals("")) {
                ticketTitle = toTicketWidth("DUPLICATA") + LS + toTicketWidth("DEBIT");
                if (id_autotest.equals("4")) {
                    scenarioRet = runScenario(SCENARIO_DUPLICATA_BYCARD);
                } else {
                    scenarioRet = runScenario(SCENARIO_DUPLICATA);
                }
            } else if (cmdOperation.equals("")) {
                noTicket = true;
                if (cmdTenderType_s.equals("") || cmdTenderType_s.equals("") || cmdTenderType_s.equals("")) {
                    scenarioRet = runScenario(SCENARIO_TOTALS);
                    c3Rspn.setCustomerTicket(TOTALS_TICKET);
                } else if (cmdTenderType_s.equals("") || cmdTenderType_s.equals("")) {
                    scenarioRet = runScenario(SCENARIO_LISTINGS);
                    c3Rspn.setCustomerTicket(LISTINGS_TICKET);
                } else if (cmdTenderType_s.equals("") || cmdTenderType_s.equals("") || cmdTenderType_s.equals("")) {
                    scenarioRet = runScenario(SCENARIO_LISTINGS_TOTALS);
                    c3Rspn.setCustomerTicket(LISTINGS_TOTALS_TICKET);
                } else {
                    unknownCommand = true;
                }
            } else {
                unknownCommand = true;
            }
        } catch (Exception e) {
            scenarioRet = new ScenarioRet(false);
            logger_.error("Exception : " + e);
            e.printStackTrace();
        }

        if (unknownCommand) {
            c3Rspn.setcC3ErrorStr("0128");
        } else if (scenarioRet.scenarioOk()) {
            c3Rspn.setcC3ErrorStr("0000");
            c3Rspn.setcTermNum(c3Cmd.getcTermNum());
            if (!noTicket) {
                Date d = new Date();
                if (c3Cmd.getcTutorialMode().charAt(0) != ' ') {
                    logger_.info("Tutorial Mode -> `" + c3Cmd.getcTutorialMode() + "'");
                }
                c3Rspn.setcAmount(c3Cmd.getcAmount());
                c3Rspn.setcCurrencyCode(c3Cmd.getcCurrency());
                c3Rspn.setcUserData1(c3Cmd.getcUserData1());
                c3Rspn.setcUserData2(c3Cmd.getcUserData2());
                c3Rspn.setcTypeForcage("4");
                c3Rspn.setcTenderIdent("0");
                c3Rspn.setcSignatureDemande("0");
                c3Rspn.setcAxis("0");
                c3Rspn.setcDateTrns(new SimpleDateFormat("").format(d));
                c3Rspn.setcHeureTrns(new SimpleDateFormat("").format(d));
                if (chequeTicket) {
                    if (cmdReaderType.equals("1"))
                        c3Rspn.setcCmc7(c3Cmd.getcCmc7());
                    else
                        c3Rspn.setcCmc7("");
                    c3Rspn.setcCardType("");
                } else if (cardXTicket) {
                    c3Rspn.setcPan("");
                    c3Rspn.setcDateFinValidite("1408");
                    c3Rspn.setcCodeService("901");
                    c3Rspn.setcCardType("");
                    String numLotStr = c3Cmd.getcNumTicket().substring(7, 8);
                    if (numLotStr.equals("0") || numLotStr.equals("1") || numLotStr.equals("2")) {
                        c3Rspn.setcPisteK(numLotStr);
                    }
                    if (c3Rspn.getcPisteK().equals("0")) {
                        c3Rspn.setcSSCarte("");
                        c3Rspn.setcCondSaisie("020");
                        c3Rspn.setcIso2("");
                    } else if (c3Rspn.getcPisteK().equals("1")) {
                        c3Rspn.setcSSCarte("");
                        c3Rspn.setcCondSaisie("050");
                        c3Rspn.setcIso2("".replaceFirst("", ""));
                    } else if (c3Rspn.getcPisteK().equals("2")) {
                        c3Rspn.setcSSCarte("");
                        c3Rspn.setcCondSaisie("020");
                        c3Rspn.setcIso2("".replaceFirst("", ""));
                    } else {
                        c3Rspn.setcSSCarte("1");
                        c3Rspn.setcCondSaisie("050");
                        c3Rspn.setcIso2("");
                    }
                } else {
                    String amount = c3Cmd.getcAmount();
                    String cmdPan = "";
                    String dateFinVal = "4912";
                    String cmdIso2 = "";
                    String condSaisie = "051";
                    String servCode = "901";
                    String cmdNumDossier = null;
                    String customer_ticket = PAYMENT_TICKET_CUSTOMER;
                    String merchant_ticket = null;
                    String ticketAmount = amount;
                    String authAmount = null;

                    int amt = -1;
                    if (amount.trim().length() > 0) {
                        amt = Integer.parseInt(amount);
                    }
                    if (preauthTicket) {
                        if (!cmdTypeFacture.equals("1") && !cmdTypeFacture.equals("8")) {
                            cmdNumDossier = c3Cmd.getcNumDossier();
                        } else {
                            Random rnd = new Random();
                            cmdNumDossier = String.format("", Integer.valueOf(rnd.nextInt(100000)));
                        }
                        c3Rspn.setcNumDossier(cmdNumDossier);
                        c3Rspn.setcTypeFacture(cmdTypeFacture);
                        if (cmdReaderType.equals("1")) {
                            cmdPan = c3Cmd.getcPan();
                            while (cmdPan.startsWith("?"))
                                cmdPan = cmdPan.substring(1);
                            dateFinVal = c3Cmd.getcDateFinValidite();
                            condSaisie = "010";
                            cmdIso2 = null;
                            servCode = null;
                        }

                        if (cmdTypeFacture.equals("1")) {
                            customer_ticket = cmdReaderType.equals("1") ? PAYMENT_TICKET_CUSTOMER_PREAUTH_OPEN_VAD : PAYMENT_TICKET_CUSTOMER_PREAUTH_OPEN;
                            ticketAmount = null;
                            authAmount = amount;
                        } else if (cmdTypeFacture.equals("3")) {
                            customer_ticket = cmdReaderType.equals("1") ?
                                              (amt == 0 ? PAYMENT_TICKET_CUSTOMER_PREAUTH_CLOSE_VAD_TNA : PAYMENT_TICKET_CUSTOMER_PREAUTH_CLOSE_VAD) :
                                              (amt == 0 ? PAYMENT_TICKET_CUSTOMER_PREAUTH_CLOSE_TNA : PAYMENT_TICKET_CUSTOMER_PREAUTH_CLOSE);
                            authAmount = "12000";
                        } else if (cmdTypeFacture.equals("6")) {
                            customer_ticket = PAYMENT_TICKET_CUSTOMER_PREAUTH_COMPL_VAD;
                        } else if (cmdTypeFacture.equals("8")) {
                            merchant_ticket = PAYMENT_TICKET_MERCHANT_PREAUTH_QUERY_VAD;
                            customer_ticket = null;
                        }
                    } else if (amt > 80000) {
                        merchant_ticket = PAYMENT_TICKET_MERCHANT_DOUBLE_AUTHENT;
                        customer_ticket = PAYMENT_TICKET_CUSTOMER_DOUBLE_AUTHENT;
                        condSaisie = "059";
                        c3Rspn.setcSignatureDemande("1");
                    } else if (amt == 10002) {
                        c3Rspn.setcTypeForcage("3");
                    } else if (amt == 10005) {
                        customer_ticket = PAYMENT_TICKET_CUSTOMER_FORCED;
                        c3Rspn.setcTypeForcage("1");
                    } else if (amt == 10012) {
                        customer_ticket = PAYMENT_TICKET_CUSTOMER_TNA;
                        c3Rspn.setcC3ErrorStr("0311");
                        c3Rspn.setcResponseCodeStr("0004");
                    } else if (cmdReaderType.equals("1")) {
                        cmdPan = c3Cmd.getcPan();
                        while (cmdPan.startsWith("?"))
                            cmdPan = cmdPan.substring(1);
                        dateFinVal = c3Cmd.getcDateFinValidite();
                        customer_ticket = PAYMENT_TICKET_CUSTOMER_VAD;
                        servCode = null;
                        condSaisie = "010";
                        cmdIso2 = null;
                    } else if (cmdReaderType.equals("2")) {
                        String iso2 = JC3ApiUtils.trimRight(c3Cmd.getcIso2());
                        if (iso2.startsWith("1"))
                            iso2 = iso2.substring(1);
                        while (iso2.endsWith("?"))
                            iso2 = iso2.substring(0, iso2.length() - 1);
                        dateFinVal = "????";
                        servCode = "???";
                        String pan;
                        // track 2: PAN '=' expiry(4) service code(3)
                        int sep_pos = iso2.indexOf("=");
                        if (sep_pos != -1) {
                            pan = iso2.substring(0, sep_pos);
                            if (iso2.length() >= sep_pos + 1 + 4) {
                                dateFinVal = iso2.substring(sep_pos + 1, sep_pos + 1 + 4);
                                if (iso2.length() >= sep_pos + 1 + 4 + 3) {
                                    servCode = iso2.substring(sep_pos + 1 + 4, sep_pos + 1 + 4 + 3);
                                }
                            }
                        } else {
                            pan = iso2;
                        }
                        cmdPan = pan;
                        cmdIso2 = iso2;
                        if (cmdOperation.equals("")) {
                            customer_ticket = PAYMENT_TICKET_CUSTOMER_ISO2;
                            merchant_ticket = PAYMENT_TICKET_MERCHANT_ISO2;
                            condSaisie = "028";
                            c3Rspn.setcSignatureDemande("1");
                        } else {
                            customer_ticket = PAYMENT_TICKET_CUSTOMER_ISO2_NOSIG;
                            condSaisie = "020";
                            c3Rspn.setcSignatureDemande("0");
                        }
                    }
                    if (cmdPan != null) {
                        c3Rspn.setcPan(JC3ApiUtils.pciDssPan(cmdPan));
                    }
                    if (dateFinVal != null) {
                        c3Rspn.setcDateFinValidite(dateFinVal);
                    }
                    if (servCode != null) {
                        c3Rspn.setcCodeService(servCode);
                    }
                    if (cmdIso2 != null) {
                        c3Rspn.setcIso2(JC3ApiUtils.pciDssPan(cmdIso2));
                    }
                    c3Rspn.setcCardType("");
                    c3Rspn.setcSSCarte("1");
                    c3Rspn.setcCondSaisie(condSaisie);
                    c3Rspn.setcNumAuto(new StringBuilder().append("").append("").toString());
                    if (customer_ticket != null) {
                        c3Rspn.setCustomerTicket(formatPaymentTicket(false,
                                customer_ticket,
                                ticketTitle,
                                authAmount,
                                ticketAmount,
                                c3Cmd.getcTermNum(),
                                d,
                                cmdPan,
                                dateFinVal,
                                servCode,
                                "",
                                cmdNumDossier));
                    }
                    if (merchant_ticket != null) {
                        c3Rspn.setMerchantTicket(formatPaymentTicket(true,
                                merchant_ticket,
                                ticketTitle,
                                authAmount,
                                ticketAmount,
                                c3Cmd.getcTermNum(),
                                d,
                                cmdPan,
                                dateFinVal,
                                servCode,
                                "",
                                cmdNumDossier));
                    }
                }
            }
        } else if (scenarioRet.lastRetInt() == 65) {
            if ((!cmdOperation.equals("") || !cmdTenderType.equals("00")) && callbacks_ != null) {
                callbacks_.display("ABANDON", 2);
            }
            c3Rspn.setcC3ErrorStr("0310");
            c3Rspn.setcResponseCodeStr("0017");
        } else {
            c3Rspn.setcC3ErrorStr("0311");
            c3Rspn.setcResponseCodeStr("0004");
        }
        
        return c3Rspn;
    }
    static class ScenarioItem {
        Method     method_;
        Object[]      params_;
        Object[]     retval_;
        long           timeout_;
        boolean      ignoreTimeout_;
        
        public ScenarioItem(Method method, Object[] params, Object[] retval, long timeout, boolean ignoreTimeout) {
             method_        = method;
             params_        = params;
             retval_        = retval;
             timeout_    = timeout;
             ignoreTimeout_= ignoreTimeout;
        }
        
        public ScenarioItem(Method method, Object[] params, Object[] retval) {
            this(method, params, retval, 50000L, false);
        }
        
        Method getMethod()
        {
            return method_;
        }
        
        Object[] getParams()
        {
            return params_;
        }
        
        Object[] getRetval()
        {
            return retval_;
        }
        
        boolean checkRetval(Object result)
        {
        	boolean res = true;
        	if(retval_ != null) {
        		boolean found = false;
        		if( result != null) {
	        		for(Object ret : retval_) {
	        			if(result.equals(ret)) {
	        				found = true;
	        				break;
	        			}
	        		}
	        		if( !found) {
	        			res = false;
	        		}
        		} else {
        			res = false;
        		}
            }
            return res;
        }
        
        long getTimeout()
        {
            return timeout_;
        }
        
        boolean ignoreTimeout()
        {
            return ignoreTimeout_;
        }
    }
}
