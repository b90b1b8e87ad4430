/*
 * Sends raw print data to a network printer over the LPD line-printer protocol and queries its
 * queues. Each public operation opens its own TCP socket to the configured host and port, writes
 * one command line, reads the reply and closes the socket in a finally block. printJob first calls
 * printWaiting on a separate connection. It then opens a second connection and sends a receive-job
 * command, a generated control file and the data file, reading one ack after each step. The
 * PrinterService methods wrap printJob and ping in AsyncTask subclasses run on
 * CommonsCore.ROVERCASH_EXECUTOR, so the network work runs off the calling thread.
 */
package fr.zalritia.core.printer;

import android.os.AsyncTask;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.printer.callback.PrinterConnectionCallback;
import fr.zalritia.datas.LMBLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class PrinterNetworkService implements PrinterService<NetworkPrinter>{

    /**
     * Target of every socket opened by this service; print and connect never change it, so it must
     * be set through setHost beforehand.
     */
    private String host = "localhost";
    /**
     * 515 is the well-known LPD port.
     */
    private int port = 515;
    /**
     * Milliseconds, passed only to Socket.connect; no read timeout is set, so a silent server can
     * block a read indefinitely.
     */
    private int timeout = 15000;
    /**
     * Payload of the current job, stored by printJob through setData and read twice: for the byte
     * count in the data-file subcommand and for the body itself.
     */
    private byte[] data;

    // Envoi l'image brut sous forme de string ou de byte
    protected final void setData(byte[] data) {
        this.data = data;
    }

    protected final void setData(String data) {
        // Encodes with the platform default charset via String.getBytes().
        this.data = data.getBytes();
    }

    public static String[] getDefaultQueues(){
        // A new array on each call; element 0, "BINARY_P1", is the queue that print and connect
        // use when no queue parameter is given.
        return new String[]{"BINARY_P1", "P1", "raw", "TEXT"};
    }

    public final void setPort(int newPort) {
        this.port = newPort;
        LMBLog.d("LPD", "Port is " + this.port);
    }
    public final void setHost(String newHost) {
        this.host = newHost;
        LMBLog.d("LPD", "Host is " + this.host);

    }

    public final void setTimeout(int newTimeout) {
        this.timeout = newTimeout;
    }


    static final char HT = '\t';
    static final char EOS = '\0';

    static final char LF = '\n';
    static final char SP = ' ';

    /**
     * Sent as the user field of the LPRng control command in getInfos; printJob writes the same
     * name as a literal in its control-file P line.
     */
    static final String LPD_USERNAME = "rovercash";

    /**
     * Combined with the job id and the local host name into file names, e.g. "cfA" + "001" +
     * "pos1" gives "cfA001pos1".
     */
    static final String DATAFILE_PREFIX = "dfA";
    static final String CONTROLFILE_PREFIX = "cfA";


    /**
     * Control-file line letters for the print mode; printJob writes the 'l' line as a literal
     * rather than through this constant.
     */
    static final char PRINT_MODE_RAW = 'l';
    static final char PRINT_MODE_FILTER = 'f';
    static final char PRINT_MODE_ADV = 'p';

    // Codes de sous-commandes pour l'envoi d'un job d'impression
    static final char SUBCMD_SEND_JOB_ABORT = '\01';     // Stopper le job en cours
    static final char SUBCMD_SEND_JOB_CTRL = '\02';      // Envoyer un control file
    static final char SUBCMD_SEND_JOB_DATA = '\03';      // Envoyer un data file

    // Codes de <command code> pour le protocol LPD:
    static final char CMD_PRINT = '\01';             // Lancer les travaux en attente pour une queue d'imprimante
    static final char CMD_SEND_JOB = '\02';          // Envoyer un travail d'impression
    static final char CMD_GET_JOBS_SHORT = '\03';    // Recevoir l'état de la queue - format court
    static final char CMD_GET_JOBS_LONG = '\04';     // Recevoir l'état de la queue - format long
    static final char CMD_REMOVE_JOBS = '\05';       // Enlever des travaux de la queue

    // LPRng extensions
    static final char CMD_LPRNG_CONTROL = '\06';            // LPRng command: send operator control (eg. "abort", "hold", ...)
    static final char CMD_LPRNG_SECURE_TRANSFER = '\10';   // LPRng command: switch to new secure transfer method
    static final char CMD_LPRNG_GET_QUEUES = '\21';            // LPRng command: get queues names (get list of queues from $PRINTCAP)
    static final char CMD_LPRNG_TRANSFER_BLOCK = '\07';     // LPRng command: send Job via Block format
    static final char CMD_LPRNG_VERBOSE_STATUT = '\11';


    public final void printJob(String queue, String jobs){
        // Encodes with the platform default charset and discards the success flag that the byte[]
        // overload returns.
        printJob(queue, jobs.getBytes());
    }

    /**
     * Returns true only when the server answers 0 to the final data-file transfer; connection or
     * write failures are logged and yield false.
     */
    public final boolean printJob(String queue, byte[] jobs) {
        boolean send_success = false;
        Socket socket = null;
        try {
            setData(jobs);

            // Runs on its own connection before the job connection opens; its result is not used,
            // so a failed kick does not stop the job.
            printWaiting(queue);

            socket = new Socket();

            /*0 == succès, 1 queue no longer accepting jobs (eg. queue dowm),
            2 queue too full for specific job and 3 (like 2 on crack):
            job too large for queue capacity*/
            socket.connect(new InetSocketAddress(InetAddress.getByName(host), port), timeout);
            try{
                /*Setup : "\02" LPD code to send print job
                        + name_of_printer_queue + "\n"
                Returns :
                    - positive ack
                    - negative ack
                */
                String job_id = getJobId();
                // The first byte is CMD_SEND_JOB, so queue "P1" produces "\02P1\n"; the server
                // replies with a single ack byte.
                socket.getOutputStream().write(("\02"+ queue + LF).getBytes());

                BufferedReader in = new BufferedReader(new InputStreamReader( socket.getInputStream()));
                // BufferedReader.read returns one decoded character: 0 is a positive ack and -1
                // means the server closed the stream. The intermediate acks here are only logged,
                // and the sequence continues whatever they are.
                int ack = in.read();
                LMBLog.d("LPD", "Confirmation of receive cmd:" + dumpResponse(ack));

                // The local host name goes into the H line and into both the control and data file
                // names, so both names share the same job id and host suffix.
                String host_name = InetAddress.getLocalHost().getHostName();

                // Generation des données cfA
                // Entete ctrl file, découpage des informations récoltées
                HashMap<String,String> lpd_config = new HashMap<>();
                // Host name of control file generating machine
                lpd_config.put("host_name", "H"+host_name+LF);
                // Class for banner page
                lpd_config.put("header_class", "C"+"A"+LF);
                // Person requesting the job
                lpd_config.put("user_identification", "P"+"rovercash"+LF);
                // Print data file as raw
                lpd_config.put("file_print", "l"+"dfA"+job_id+host_name+LF);
                // Source(title) filename
                lpd_config.put("source_filename", "N"+"testName"+LF);
                // Job title
                lpd_config.put("title_file", "T"+"rovercashPrint"+LF);

                // Contenu du fichier ctrl générée
                String ctrl_file_content = StringUtils.join(lpd_config.values(),"");
                // The control-file lines above are concatenated in HashMap iteration order, which
                // need not follow insertion order. The control-file name uses the same id and host
                // as the data-file name, e.g. cfA001pos1 and dfA001pos1.
                String lpd_control_file_name = CONTROLFILE_PREFIX + job_id + host_name;

                //Specify the control file, command "02" sending control file: cmd_receive_ctrl_file+ lenght_ctrl_file + filename_ctrl_file + "\n"
                socket.getOutputStream().write(("\02" + Integer.toString(ctrl_file_content.length()) + " "+ lpd_control_file_name + LF).getBytes());

                // On recupere le ACK
                in = new BufferedReader(new InputStreamReader( socket.getInputStream()));
                // Reply to the receive-control-file subcommand (SUBCMD_SEND_JOB_CTRL), which
                // carries the content length in characters and the file name.
                ack = in.read();
                LMBLog.d("LPD", "Confirmation of sending of control file cmd : " + dumpResponse(ack));

                // Envoi les données du fichier ctrl demandées
                socket.getOutputStream().write((ctrl_file_content + EOS).getBytes());

                in = new BufferedReader(new InputStreamReader( socket.getInputStream()));
                // The trailing zero byte (EOS) ends the control-file content; the server acks once
                // the whole file is received.
                ack = in.read();
                LMBLog.d("LPD", "Confirmation of sending of control file itself : " + dumpResponse(ack));

                // Envoi de la commande d'envoi des données
                String lpd_data_file_name = DATAFILE_PREFIX + job_id + host_name;

                // On envoi la commande d'envoi des données du fichier data : cmdReceiveDataFile+lenght_data + file_data_name
                socket.getOutputStream().write(("\03" + Integer.toString(data.length)+ " " + lpd_data_file_name + LF).getBytes());

                // On recupere le ACK
                in = new BufferedReader(new InputStreamReader( socket.getInputStream()));
                // The "\03" subcommand (SUBCMD_SEND_JOB_DATA) announces data.length, which is a
                // byte count because data is already a byte array.
                ack = in.read();
                LMBLog.d("LPD", "Confirmation of sending receive data cmd : " + dumpResponse(ack));

                //On envoi les données du fichier data demandé (en bytes car c'est le byte[] data qui est attendu)
                socket.getOutputStream().write(data);
                // The zero byte after the payload ends the data file, as for the control file.
                socket.getOutputStream().write(EOS);

                // On recupere le ACK
                in = new BufferedReader(new InputStreamReader( socket.getInputStream()));
                ack = in.read();
                LMBLog.d("LPD", "Confirmation of sending data itself : " + dumpResponse(ack));

                // Only this last ack decides the result.
                send_success = (ack == 0);
            }catch (IOException e) {
                // Failures after the connection opens leave send_success false; the outer finally
                // still closes the socket.
                LMBLog.exception("Exception", e.getMessage(), e);
            }

        } catch (IOException e) {
            LMBLog.exception("Exception", e.getMessage(), e);
        }finally {
            if(socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    LMBLog.exception("Exception", e.getMessage(), e);
                }
            }
        }
        return send_success;
    }

    private String getJobId() {
        // Fixed value, so every job uses the names cfA001<host> and dfA001<host>.
        String id = "001";
        return id;
    }

    public final boolean ping(String queue){
        // Reachability is tested with the print-waiting command (CMD_PRINT) on the given queue,
        // not with an ICMP ping.
        return printWaiting(queue);
    }

    private boolean printWaiting(String queue){
        boolean success = true;
        Socket socket = null;
        try {
            //Setup : "\01" LPD code to print waiting jobs
            // Returns :
            //     - positive reply
            //     - negative reply
            socket = new Socket();
            socket.connect(new InetSocketAddress(InetAddress.getByName(host), port), timeout);

            // For example, queue "BINARY_P1" sends "\01BINARY_P1\n", followed by a zero byte on
            // the next write.
            socket.getOutputStream().write(("\01"+queue + LF).getBytes());
            LMBLog.d("LPD", "Print waiting jobs cmd");
            socket.getOutputStream().write(EOS);

            BufferedReader in = new BufferedReader(new InputStreamReader( socket.getInputStream()));

            int ack = in.read();
            //Print la réponse du ack pour comprendre
            LMBLog.d("LPD","Confirmation of sending printWating : " + dumpResponse(ack));

            // -1 (closed without a reply) and the codes 1 to 3 all count as failure.
            success = (ack == 0);
        } catch (IOException e) {
            LMBLog.exception("Exception", e.getMessage(), e);
            success = false;
        }finally {
            if(socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    LMBLog.exception("Exception", e.getMessage(), e);
                }
            }
        }
        return success;
    }

    /**
     * Requests the long-format queue listing and returns every reply line, each ending in LF;
     * returns "" on any IOException.
     */
    public final String getJobs(String queue) {
        String result = "";
        Socket socket = null;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(InetAddress.getByName(host), port), timeout);
            String[] list_filter = new String[0];

            LMBLog.d("LPD", "List of jobs cmd");
            // With the empty filter array, join yields "", so queue "P1" sends "\04P1 \n" with a
            // trailing space.
            socket.getOutputStream().write((CMD_GET_JOBS_LONG + queue + SP + StringUtils.join(list_filter, HT)
                                                                            + LF).getBytes());
            String inputLine;
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream()));
            // Reads until the server closes the connection; readLine strips line terminators, so
            // LF is added back after each line.
            while ((inputLine = in.readLine()) != null) {
                result += inputLine + LF;
            }
            in.close();
            LMBLog.d("LPD", "Response : " + result);
            socket.getOutputStream().write(EOS);


            socket.close();

        } catch (IOException e) {
            LMBLog.exception("Exception", e.getMessage(), e);
            // Any partial output already read is discarded when an exception occurs.
            result = "";
        }finally {
            if(socket != null){
                try {
                    socket.close();
                } catch (IOException e) {
                    LMBLog.exception("Exception", e.getMessage(), e);
                }
            }
        }
        return result;
    }

    public final String getInfos(String queue, String statutCMD){
        // Delegates with an empty user name, so the command line carries no user argument.
        return getInfos(queue,statutCMD,"");
    }

    /**
     * userName must not be null: isEmpty on null throws a NullPointerException, which the
     * IOException handler does not catch.
     */
    public final String getInfos(String queue, String statutCMD, String userName) {
        String result = "";
        Socket socket = null;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(InetAddress.getByName(host), port), timeout);

            if (!userName.isEmpty()) {
                userName = " "+userName;
            }
            // For queue "P1", statutCMD "status" and user "bob", the command becomes "\06P1
            // rovercash status bob\n"; with an empty user name it ends at "status\n".
            String allJob = CMD_LPRNG_CONTROL + queue + SP + LPD_USERNAME + SP + statutCMD + userName + LF;

            socket.getOutputStream().write(allJob.getBytes());

            LMBLog.d("LPD", "List of jobs cmd");

            String inputLine;
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream()));
            while ((inputLine = in.readLine()) != null) {
                result += inputLine + LF;
            }
            in.close();
            LMBLog.d("LPD", "Response : " + result);
            socket.getOutputStream().write(EOS);

        } catch (IOException e) {
            LMBLog.exception("Exception", e.getMessage(), e);
            result = "";
        }finally {
            if(socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    LMBLog.exception("Exception", e.getMessage(), e);
                }
            }
        }
        return result;
    }


    /**
     * Formats each byte as two uppercase hex digits plus a space; Formatter treats a negative byte
     * as unsigned, so -1 prints "FF ".
     */
    private static void dumpBytes(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        LMBLog.d("LPD", "Bytes HEXA : " + sb);
    }

    /**
     * Turns the single ack value from BufferedReader.read into a log message; -1 is read's
     * end-of-stream value, not a server code.
     */
    private static String dumpResponse(int response) {
        String textResp;
        switch (response) {
            case -1:
                textResp = "No response from server, check host address";
                break;
            case 1:
                textResp = "[WARN] - Queue does not accept any job";
                break;
            case 2:
                textResp = "[WARN] - Queue is full";
                break;
            case 3:
                textResp = "[WARN] - Bad job format";
                break;
            case 0:
                textResp = "OK";
                break;
            default:
                textResp = "[???] - Unknown error : " + response;
        }
        return textResp;
    }

    @Override
    public void print(NetworkPrinter printer, byte[] dataToPrint, Object... params) {
        // The printer argument is not consulted; host and port come from setHost and setPort, and
        // only params[0], if present, chooses the queue.
        String queueName = PrinterNetworkService.getDefaultQueues()[0];
        if(params.length > 0){
            queueName = String.valueOf(params[0]);
        }
        // Returns immediately; the boolean result of printJob is dropped inside AsyncPrintJob, so
        // the caller gets no success signal.
        new AsyncPrintJob(queueName, dataToPrint).executeOnExecutor(CommonsCore.ROVERCASH_EXECUTOR);
    }

    @Override
    public void connect(PrinterConnectionCallback callback, NetworkPrinter dataToConnect, Object... params) {

        String queueName = PrinterNetworkService.getDefaultQueues()[0];
        if(params.length > 0){
            queueName = String.valueOf(params[0]);
        }

        // The callback learns the outcome only after the background ping finishes.
        new AsyncPingCheck(dataToConnect, callback, queueName).executeOnExecutor(CommonsCore.ROVERCASH_EXECUTOR);
    }

    @Override
    public boolean isConnected(NetworkPrinter dataToTest) {
        // Always false: this service keeps no open connection between operations.
        return false;
    }

    @Override
    public boolean disconnect(NetworkPrinter dataToDisconnect) {
        // Always false, since there is no persistent connection to close.
        return false;
    }

    /**
     * Runs ping off the calling thread and reports the outcome to the callback, naming the printer
     * by its getName() value.
     */
    private class AsyncPingCheck extends AsyncTask<Void, Void, Boolean>{

        private NetworkPrinter printer;
        private PrinterConnectionCallback callback;
        private String queue;
        private AsyncPingCheck(NetworkPrinter printer, PrinterConnectionCallback callback, String queue){
            this.printer = printer;
            this.callback = callback;
            this.queue = queue;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return ping(queue);
        }

        @Override
        protected void onPostExecute(Boolean pingOk) {
            // AsyncTask runs onPostExecute on the main thread, so callback methods execute there;
            // the Boolean is never null because ping returns a primitive.
            if(pingOk){
                callback.onConnected(printer.getName());
            }else{
                callback.onConnectionFailed(printer.getName());
            }
        }
    }

    /**
     * Background wrapper for printJob; its own data field holds the payload until printJob copies
     * it into the outer instance field.
     */
    private class AsyncPrintJob extends AsyncTask<Void, Void, Void>{

        private String queue;
        private byte[] data;
        private AsyncPrintJob(String queue, byte[] data){
            this.queue = queue;
            this.data = data;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            printJob(queue, data);
            return null;
        }
    }
}
