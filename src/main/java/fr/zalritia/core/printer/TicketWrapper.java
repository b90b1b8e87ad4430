/*
 * Holds one ticket, either a plain text string or another Printable, plus an optional signature
 * image, and renders it to printer bytes. The constructor chosen fixes the ticket type, and
 * getRawCmds switches on it. Text tickets get the EscPos.init and EscPos.textFrance commands and a
 * line feed, then are written line by line, with the signature image inserted after a signature
 * caption line. Printable tickets are emitted as they are, with the signature appended. Both paths
 * end with seven blank lines and a full cut.
 */
package fr.zalritia.core.printer;

import fr.zalritia.core.printer.pdl.EscPos;
import fr.zalritia.datas.LMBLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import qz.ImageWrapper;
import qz.exception.InvalidRawImageException;

public class TicketWrapper implements Printable {

    public enum TicketType {
        RAW_STRING, PRINTABLE
    }

    /**
     * The getters return these references themselves, so callers can replace the content after
     * construction. rawString starts as "" and printable as null, so the field the constructor
     * does not set keeps that default.
     */
    private AtomicReference<String> rawString = new AtomicReference<>("");
    private AtomicReference<Printable> printable = new AtomicReference<>();
    /**
     * Set only by the constructor; a text ticket and a Printable ticket cannot be switched
     * afterwards.
     */
    private TicketType type;
    private String lib;
    private ImageWrapper signature;

    public TicketWrapper(String lib, Printable printable){
        this.lib = lib;
        this.printable.set(printable);
        type = TicketType.PRINTABLE;
    }

    public TicketWrapper(String lib, String rawString){
        this.lib = lib;
        this.rawString.set(rawString);
        type = TicketType.RAW_STRING;
    }

    public AtomicReference<Printable> getPrintable() {
        return printable;
    }
    public TicketWrapper appendImage(ImageWrapper img){
        // Keeps only one image: a later call replaces the earlier one. Returning this allows the
        // call to be chained onto the constructor.
        this.signature = img;
        return this;
    }

    public ImageWrapper getSignature() {
        return signature;
    }

    public TicketType getTicketType(){
        return type;
    }

    public AtomicReference<String> getRawString() {
        return rawString;
    }

    public String getLib() {
        return lib;
    }

    @Override
    public byte[] getRawCmds() {
        ByteArrayOutputStream aBaos = new ByteArrayOutputStream();
        switch (type){
            case RAW_STRING:
                try {
                    // Write errors in this prelude are logged and rendering continues with the
                    // text lines.
                    aBaos.write(EscPos.init().getBytes());
                    aBaos.write(EscPos.textFrance().getBytes());
                    aBaos.write(0x0A);
                } catch (IOException e) {
                    LMBLog.exception("IOException", e.getMessage(), e);
                }

                // split drops trailing empty strings, and each line is re-terminated with "\n", so
                // "A\nB\n" becomes ["A","B"] and is written back as "A\nB\n".
                String[] linesStr = rawString.get().split("\n");
                for(String line : linesStr) {
                    try {
                        aBaos.write(line.getBytes());
                        aBaos.write("\n".getBytes());

                        // Only these two exact spellings trigger the image; the caption itself is
                        // always printed, and without a signature no image follows. If the caption
                        // appears several times, the image is printed after each occurrence.
                        if (line.equals("SIGNATURE DU PORTEUR") || line.equals("   SIGNATURE DU PORTEUR")) {
                            if (signature != null) {

                                try {
                                    aBaos.write("\n".getBytes());
                                    aBaos.write(signature.getImageCommand());
                                    aBaos.write("\n".getBytes());
                                } catch (IOException | InvalidRawImageException e1) {
                                    LMBLog.exception("Exception", e1.getMessage(), e1);
                                }
                            }
                        }
                    } catch (IOException e) {
                        LMBLog.exception("IOException", e.getMessage(), e);
                    }
                }
                break;
            case PRINTABLE:

                try {
                    // Requires a non-null Printable, which the PRINTABLE constructor is expected
                    // to supply; its bytes are copied unchanged.
                    aBaos.write(printable.get().getRawCmds());
                } catch (IOException e) {
                    LMBLog.exception("IOException", e.getMessage(), e);
                }

                // Unlike the text path, the image goes at the very end of the Printable output,
                // not after a caption line.
                if(signature != null){

                    try {
                        aBaos.write("\n".getBytes());
                        aBaos.write(signature.getImageCommand());
                        aBaos.write("\n".getBytes());
                    } catch (IOException | InvalidRawImageException e1) {
                        LMBLog.exception("Exception", e1.getMessage(), e1);
                    }
                }
                break;
        }

        try {
            // Seven line feeds advance the paper before the full cut, so the last printed line
            // clears the cutter.
            aBaos.write("\n\n\n\n\n\n\n".getBytes());
            aBaos.write(EscPos.cutFull().getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return aBaos.toByteArray();
    }
}
