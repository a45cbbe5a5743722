/*
 * Reads per-uid TCP byte counters from the kernel files under /proc/uid_stat; both methods read
 * the whole file, strip newlines and parse the text as a long.
 */
package com.garveno.garveno.uidflow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class UidTraffic {

    public UidTraffic(){}

    public static long getTcpReceived(int uid){
        File uidcount=new File("/proc/uid_stat/"+uid+"/tcp_rcv");
        if(!uidcount.exists()){
            // A missing file yields -1, which FlowRecorder stores as the reading; two -1 readings
            // give a zero delta.
            return -1;
        }
        try (FileInputStream fis=new FileInputStream(uidcount)) {
            StringBuffer br=new StringBuffer();
            byte[] buffer=new byte[4096];
            // Reads in 4096-byte chunks until end of file; each chunk is decoded with the platform
            // default charset.
            for(int n;(n=fis.read(buffer))!=-1;)
                br.append(new String(buffer,0,n));
            // Text that is not a plain number after removing newlines throws
            // NumberFormatException, which is not caught here.
            return Long.parseLong(br.toString().replaceAll("\n",""));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }  catch (IOException e) {
            e.printStackTrace();
        }
            // A read failure yields 0, unlike the -1 for a missing file; try-with-resources has
            // already closed the stream.
            return 0;

    }

    public static long getTcpSent(int uid){
        File uidcount=new File("/proc/uid_stat/"+uid+"/tcp_snd");
        if(!uidcount.exists()){
            // Same rules as getTcpReceived, for the sent counter.
            return -1;
        }
        try (FileInputStream fis=new FileInputStream(uidcount)) {
            StringBuffer br=new StringBuffer();
            byte[] buffer=new byte[4096];
            for(int n;(n=fis.read(buffer))!=-1;)
                br.append(new String(buffer,0,n));
            return Long.parseLong(br.toString().replaceAll("\n",""));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }  catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
