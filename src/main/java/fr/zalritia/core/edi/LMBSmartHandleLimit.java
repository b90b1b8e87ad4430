/*
 * Computes a device-dependent processing limit by scaling a standard limit of 1000 with a
 * multiplier. The multiplier comes from total memory and from the first CPU core's maximum
 * frequency. The single instance reads both values once, in its constructor, from Linux system
 * files. It picks a factor for each value from the same step thresholds and multiplies the two.
 * Either read falls back to 500000 when it fails, which lands in the lowest step.
 */
package fr.zalritia.core.edi;

import fr.zalritia.datas.LMBLog;

import java.io.IOException;
import java.io.RandomAccessFile;

public class LMBSmartHandleLimit {

    private static final int DEFAULT_RAM = 500000;
    private static final int DEFAULT_CPU = 500000;

    /**
     * These hold raw readings: total_ram in kB from /proc/meminfo, and total_cpu in kHz from
     * cpufreq.
     */
    private int total_ram = DEFAULT_RAM;
    private int total_cpu = DEFAULT_CPU;

    /**
     * One set of thresholds serves both RAM (kB) and CPU (kHz). Below 1500000 gives 0.75, below
     * 2500000 gives 1, below 3500000 gives 1.25, below 4500000 gives 1.5, and anything higher
     * gives 1.75.
     */
    private static final int LOW_STEP = 1500000;
    private static final int MEDIUM_STEP = 2500000;
    private static final int HIGH_STEP = 3500000;
    private static final int HUGE_STEP = 4500000;

    private static final float LOW_MULTI = 0.75f;
    private static final float MEDIUM_MULTI = 1f;
    private static final float HIGH_MULTI = 1.25f;
    private static final float HUGE_MULTI = 1.5f;
    private static final float AWESOME_MULTI = 1.75f;

    private static final int STANDARD_LIMIT = 1000;

    private float multi = 1f;

    //*********************************************
    //*******************Singleton*****************
    //*********************************************
    private static LMBSmartHandleLimit SINGLETON;

    //*********************************************
    //*******************Constructors**************
    //*********************************************

    private LMBSmartHandleLimit() {
        // Both factors are multiplied into multi, which starts at 1, so it ranges from 0.5625 to
        // 3.0625. For example, 3000000 kB of RAM (factor 1.25) and a 2000000 kHz CPU (factor 1)
        // give 1.25.
        total_ram = readTotalRam();
        total_cpu = readTotalCpu();

        //memory step
        if(total_ram < LOW_STEP){
            multi *= LOW_MULTI;
        } else if (total_ram < MEDIUM_STEP){
            multi *= MEDIUM_MULTI;
        } else if (total_ram < HIGH_STEP){
            multi *= HIGH_MULTI;
        } else if (total_ram < HUGE_STEP){
            multi *= HUGE_MULTI;
        } else {
            multi *= AWESOME_MULTI;
        }

        //cpu step
        if(total_cpu < LOW_STEP){
            multi *= LOW_MULTI;
        } else if (total_cpu < MEDIUM_STEP){
            multi *= MEDIUM_MULTI;
        } else if (total_cpu < HIGH_STEP){
            multi *= HIGH_MULTI;
        } else if (total_cpu < HUGE_STEP){
            multi *= HUGE_MULTI;
        } else {
            multi *= AWESOME_MULTI;
        }
    }

    //*********************************************
    //*******************Getters*******************
    //*********************************************

    public float getMulti(){
        return multi;
    }

    public int getLimit(){
        // The cast truncates toward zero: multi 0.5625 gives 562, 1.25 gives 1250, and 3.0625
        // gives 3062.
        return (int) (STANDARD_LIMIT * multi);
    }

    //*********************************************
    //*****************Singleton*******************
    //*********************************************

    public static LMBSmartHandleLimit getInstance(){
        // The instance is created on the first call, so the hardware reads and the multiplier
        // computation happen only then.
        if(SINGLETON == null){
            SINGLETON = new LMBSmartHandleLimit();
        }
        return SINGLETON;
    }

    //*********************************************
    //***************STATIC METHODS****************
    //*********************************************

    public static synchronized int readTotalRam(){
        LMBLog.i("LMBSmartHandleLimit", "trying to read total ram");
        RandomAccessFile reader = null;
        int result = DEFAULT_RAM;
        try{
            // Only the first line is read, for example "MemTotal:  2048000 kB". Cutting at " kB"
            // and then splitting on single spaces leaves the number as the last token (2048000),
            // with empty tokens in between.
            reader = new RandomAccessFile("/proc/meminfo", "r");
            String load = reader.readLine();
            String[] temp = load.split(" kB")[0].split(" ");
            result = Integer.parseInt(temp[temp.length - 1]);
        } catch (IOException e){
            LMBLog.e("LMBSmartHandleLimit", "error reading /proc/meminfo");
            LMBLog.exception("Exception", e.getMessage(), e);
        } finally {
            // reader is still null when opening the file failed, so there is nothing to close.
            if(reader != null){
                try{
                    reader.close();
                } catch (IOException e){
                    LMBLog.e("LMBSmartHandleLimit", "error trying to close file reader");
                    LMBLog.exception("Exception", e.getMessage(), e);
                }
            }
        }
        LMBLog.i("LMBSmartHandleLimit", "ram value returned is "+result);
        return result;
    }

    public static synchronized int readTotalCpu(){
        LMBLog.i("LMBSmartHandleLimit", "trying to read total cpu");
        RandomAccessFile reader = null;
        int result = DEFAULT_CPU;
        try{
            // This file holds a single integer in kHz. Any exception, including a failed parse,
            // keeps the 500000 default.
            reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
            String load = reader.readLine();
            result = Integer.parseInt(load);
        } catch (Exception e){
            LMBLog.e("LMBSmartHandleLimit", "error reading /proc/meminfo");
            LMBLog.exception("Exception", e.getMessage(), e);
        } finally {
            if(reader != null){
                try{
                    reader.close();
                } catch (IOException e){
                    LMBLog.e("LMBSmartHandleLimit", "error trying to close file reader");
                    LMBLog.exception("Exception", e.getMessage(), e);
                }
            }
        }
        LMBLog.i("LMBSmartHandleLimit", "cpu value returned is "+result);
        return result;
    }

}
