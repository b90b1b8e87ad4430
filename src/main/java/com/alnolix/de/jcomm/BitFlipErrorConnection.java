/*
 * Wraps another connection and, while active, corrupts the data passing through it by flipping
 * randomly chosen bits, to test error handling. Each write sends a flipped copy of the block, and
 * each read flips bits in place in the caller's array. Both use numberOfBits to decide how many
 * flips to make and flipBits to place them. A message to target "bitflip" with command "activate"
 * or "deactivate" toggles the active_ flag, which starts as true.
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;

import java.text.DecimalFormat;
import java.util.Random;
import java.util.logging.Logger;

/**
 *  Decorator that randomly flips bits in the data written to and read from
 *  the decorated connection.<br/>
 *  !for debugging!.<br/>
 *
 *  note: the error chance per bit is stored in the field chancePerBit_.
 *
 */
public class BitFlipErrorConnection extends ConnectionDecorator
{
    /**
     * Static, so one generator serves every instance, while the synchronized methods lock only
     * their own instance.
     */
    protected static Random rand_ = new Random();

    /**
     * If set, the first byte of a block is never flipped.
     */
    final public boolean DONT_FLIP_FIRST_BYTE = true;

    /**
     * Constructor, sets percent chance to flip bit.
     * @param connection to decorate
     * @param chancePerBit probability for an bit error, 0<=chancePerBit<=1
     * @throws CommException
     * if a problem occurs
     */
    public BitFlipErrorConnection(Connection connection, double chancePerBit)
        throws CommException
    {
        super(connection);

        // The raw argument is stored, so the clamp below changes only the local value used for the
        // name.
        chancePerBit_ = chancePerBit;
        active_       = true;

        String denominator;

        if (1. < chancePerBit)
            chancePerBit = 1.;


        if (0 != chancePerBit)
        {
            // The name shows the chance as 1:n with n truncated, e.g. 0.001 gives 1000 and 0.3
            // gives 3.
            long l = new Double(1. / chancePerBit).longValue();
            denominator = "" + l;
        }
        else
        {
            denominator = "never";
        }

        decoratorName_ = new StringBuffer()
                        .append("BitFlipErrorConnection (")
                        .append(getConnectionName())
                        .append(", ")
                        .append(denominator)
                        .append(")")
                        .toString();

        bitFlipLogger_.finest("BitFlipErrorConnection: "
                + "Chance per Bit 1:" + denominator);
    }

    /**
     * Standard destroy
     */
    // overriding
    public void destroy()
        throws CommException
    {
        super.destroy();
    }

    // overriding
    protected synchronized void doHandleMessage(
            String target,  String command,
            ByteBuffer inBuffer, ByteBuffer outBuffer)
        throws CommException
    {
        // Other targets are ignored here, so messages meant for other decorators pass through
        // without error.
        if (0 == target.compareToIgnoreCase("bitflip"))
        {
            if (0 == command.compareToIgnoreCase("activate"))
            {
                active_ = true;
            }
            else if (0 == command.compareToIgnoreCase("deactivate"))
            {
                active_ = false;
            }
            else
            {
                // Any other command on this target fails instead of being ignored.
                CommException e = new CommException(getName());

                e.appendInfo(
                        new StringBuffer()
                        .append("handleMessage(\"")
                        .append(target)
                        .append("\", \"")
                        .append(command)
                        .append("\", ...)")
                        .append(": command is invalid (not supported)")
                        .toString());

                throw e;
            }
            return;
        }
    }

    /**
     * Writes a copy of the block with flipped bits while active.
     */
    // overriding
    protected int doWrite(byte[] block)
        throws CommException
    {
        if (!active_)
        {
            return super.doWrite(block);
        }

        // Flipping a copy leaves the caller's array untouched.
        byte[] faultyBlock = new byte[block.length];
        System.arraycopy(block, 0, faultyBlock, 0, block.length);

        flipBits(faultyBlock, faultyBlock.length);

        return super.doWrite(faultyBlock);
    }

    /**
     * Flips bits in the data read while active.
     */
    // overriding
    protected int doRead(byte[] block, int maxLength)
        throws CommException
    {
        if (!active_)
        {
            return super.doRead(block, maxLength);
        }

        int readLength = super.doRead(block, maxLength);
        // Only the readLength bytes actually received can be flipped.
        flipBits(block, readLength);

        return readLength;
    }


    // overriding
    protected void doClear()
        throws CommException
    {
    }


    /**
     * routine, where bits change their value
     *
     * @param block block to be modified.
     * @param blockLength number of valid bytes in block.
     */
    protected synchronized void flipBits(byte[] block, int blockLength)
    {
        int byteNumber;
        int bitNumber;
        int tempValue;
        // For a blockLength of 0 or 1 this is 0, so nextInt below is never called with a bound of
        // 0.
        int bitsToFlip = numberOfBits(blockLength);

        for (int flipIndex = 0; flipIndex < bitsToFlip; flipIndex++)
        {
            // pick a random byte
            byteNumber = rand_.nextInt(blockLength);

            bitFlipLogger_.finer("byte "
                    + byteNumber + " of " + blockLength);

            // Drawing byte 0 ends the whole loop, so the remaining planned flips for this block
            // are skipped as well.
            if (0 == byteNumber)
            {
                if (DONT_FLIP_FIRST_BYTE)
                {
                    bitFlipLogger_.finer("wont flip first byte!");
                    break;
                }
            }

            bitNumber = rand_.nextInt(8);

            bitFlipLogger_.finer("bit "
                    + bitNumber);

            //separate byte from block
            tempValue = block[byteNumber];

            //flip bit!
            tempValue ^= (1 << bitNumber);

            bitFlipLogger_.info(
                     new StringBuffer()
                    .append("** BitFlip: [Byte ")
                    .append(byteNumber)
                    .append(", Bit ")
                    .append(bitNumber)
                    .append("] 0x")
                    .append(LogUtil.getByteToHexStr(block[byteNumber]))
                    .append(" --> 0x")
                    .append(LogUtil.getByteToHexStr((byte) tempValue))
                    .append(" [Flip ")
                    .append(flipIndex + 1)
                    .append("/")
                    .append(bitsToFlip)
                    .append("]")
                    .toString());

            // The byte is written back only after logging, so the log shows both the old and the
            // new value.
            block[byteNumber] = (byte) tempValue;
        }
    }

    /**
     * returns number of bits to flip
     */
    protected synchronized int numberOfBits (int blockLength)
    {
        // r is uniform in [0,1) and serves both as the threshold and as the scaling factor.
        double r = rand_.nextDouble();

        // This is the expected number of bit errors in the block, e.g. a chance of 0.001 over 100
        // bytes gives 0.8.
        double average = chancePerBit_ * blockLength * 8.;
        int    n;

        // With an average of 0.8, r = 0.5 gives n = (int)(0.4 + 1) = 1, while r = 0.9 gives n = 0.
        // An average of 1 or more always yields at least one flip.
        if (average > r)
        {
            n = (int) (average * r + 1.);
        }
        else
        {
            n = 0;
        }

        DecimalFormat intF  = new DecimalFormat("0.000");
        DecimalFormat percF = new DecimalFormat("#.00 %");

        String s = "";

        s += "Chance " + percF.format(chancePerBit_);
        s += ", r="    + percF.format(r);
        s += ", av:"   + intF.format(average);
        s += ", now:"  + intF.format(n);


        // if blockLength == 1 ...
        if (1 >= blockLength)
        {
            // A single byte is never corrupted, whatever the value computed and recorded in s
            // above.
            n = 0;
        }

        // This only logs a warning, and n is returned unchanged.
        if (0 > n || n > blockLength * 8.)
        {
            bitFlipLogger_.warning("Bug in BitFlipErrorConnection, violated: 0 <= "
                    + n + " <= " + (blockLength * 8));
        }

        bitFlipLogger_.finest("BitFlip: " + n + " Bits [" + s + "]");

        return n;
    }

    /**
     * Each pick is traced at finer level, and every flip actually made is logged at info level.
     */
    protected Logger bitFlipLogger_  = Logger.getLogger("com.alnolix.de.jcomm.bitflip");
    /**
     * This is the probability per bit as passed to the constructor, without the clamp to 1.
     */
    private double chancePerBit_;
    private boolean active_   ;
}
