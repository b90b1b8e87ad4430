/*
 * Stand-in for a receipt printer (ESC/POS), the device the till prints on. On the network it
 * listens on a port of 127.0.0.1 and takes jobs the way a line printer daemon does (RFC 1179:
 * print waiting jobs, receive a job with its control and data files), as PrinterNetworkService
 * sends them; behind a Bluetooth serial link it reads the raw bytes of the socket. Either way it
 * keeps the bytes it receives, one entry a job: it prints nothing.
 */
package printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReceiptPrinter {

    private final List<byte[]> jobs = new CopyOnWriteArrayList<>();
    private final List<String> queues = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    /** A printer on the network, on the given port of 127.0.0.1 (0: any free port). */
    public static ReceiptPrinter onNetwork(int port) throws IOException {
        final ReceiptPrinter printer = new ReceiptPrinter();
        printer.server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        printer.start(new Runnable() {
            @Override
            public void run() {
                while (!printer.server.isClosed()) {
                    try (Socket socket = printer.server.accept()) {
                        printer.serve(socket.getInputStream(), socket.getOutputStream());
                    } catch (IOException e) {
                        // connection or server closed
                    }
                }
            }
        });
        return printer;
    }

    /** A printer behind a serial link, whose bytes are read from the given stream. */
    public static ReceiptPrinter onLink(final InputStream link) {
        final ReceiptPrinter printer = new ReceiptPrinter();
        printer.start(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                int read;
                try {
                    while ((read = link.read(buffer)) != -1) {
                        byte[] job = new byte[read];
                        System.arraycopy(buffer, 0, job, 0, read);
                        printer.jobs.add(job);
                    }
                } catch (IOException e) {
                    // link closed
                }
            }
        });
        return printer;
    }

    private void start(Runnable work) {
        Thread thread = new Thread(work, "ReceiptPrinter");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The jobs received so far, in order; over a serial link each read counts as one. */
    public List<byte[]> getJobs() {
        return jobs;
    }

    /** The queue named by each job received over the network. */
    public List<String> getQueues() {
        return queues;
    }

    /** All the bytes received so far, jobs put end to end. */
    public byte[] getBytes() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] job : jobs) {
            all.write(job, 0, job.length);
        }
        return all.toByteArray();
    }

    /** Waits until at least count jobs have come, at most timeoutMs. */
    public boolean awaitJobs(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (jobs.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return jobs.size() >= count;
    }

    public void close() throws IOException {
        if (server != null) {
            server.close();
        }
    }

    /** Runs a network printer on the given port (5515 by default) and shows each job's text. */
    public static void main(String[] args) throws Exception {
        ReceiptPrinter printer = onNetwork(args.length > 0 ? Integer.parseInt(args[0]) : 5515);
        System.out.println("Receipt printer on 127.0.0.1:" + printer.getPort());
        for (int shown = 0; ; shown++) {
            while (!printer.awaitJobs(shown + 1, 1000)) {
                // no new job yet
            }
            byte[] job = printer.getJobs().get(shown);
            System.out.println("--- job " + (shown + 1) + " on queue " + printer.getQueues().get(shown) + ", " + job.length + " bytes");
            System.out.println(new String(job, "ISO-8859-1").replaceAll("[\\x00-\\x09\\x0B-\\x1F]", ""));
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.append((char) b);
        }
        return line.toString();
    }

    private static byte[] readFile(InputStream in, int length) throws IOException {
        byte[] file = new byte[length];
        int done = 0;
        while (done < length) {
            int read = in.read(file, done, length - done);
            if (read == -1) {
                throw new IOException("file cut short");
            }
            done += read;
        }
        in.read(); // the NUL that ends the file
        return file;
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        int command = in.read();
        String queue = readLine(in);
        if (command == 1) {
            // print waiting jobs: nothing waits here
            out.write(0);
        } else if (command == 2) {
            out.write(0);
            int subcommand;
            while ((subcommand = in.read()) != -1) {
                String[] countAndName = readLine(in).split(" ", 2);
                out.write(0);
                byte[] file = readFile(in, Integer.parseInt(countAndName[0]));
                out.write(0);
                if (subcommand == 3) {
                    jobs.add(file);
                    queues.add(queue);
                }
            }
        }
        out.flush();
    }
}
