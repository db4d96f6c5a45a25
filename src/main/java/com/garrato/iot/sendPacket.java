/*
 * Sends one encrypted command at a time over UDP and hands the matching reply, or a timeout, to an
 * Android Handler. The constructor opens a socket and starts a sender thread and a receiver
 * thread, which loop for good and share state through fields. sendcmd builds the packet, stores
 * the ids, keys and handler, and sets s_cmd last. Setting s_cmd makes the sender retransmit and
 * lets the receiver accept a reply. The receiver checks each reply against the pending request,
 * decrypts 0x1001 replies, posts the result and clears s_cmd, which stops the retries and frees
 * sendcmd for the next command.
 */
package com.garrato.iot;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.iot.aes;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class sendPacket
{
    private InetAddress Address_sen;
    private byte[] Data_rec;
    private byte[] Data_sen;
    private DatagramSocket socket;
    private Thread t_sen;
    private Thread t_rec;
    private DatagramPacket  DPackage_sen;
    private DatagramPacket  DPackage_rec;
    /**
     * Counts sends of the current command; sendcmd resets it to zero.
     */
    private int reSendTimeOut;
    /**
     * Pending command code, with 0 meaning idle; volatile because both worker threads and the
     * caller of sendcmd read and write it.
     */
    private volatile long s_cmd;

    private Handler s_h;
    private long src0,src1,dst0,dst1,key0,key1;
    private Message msg;
    /**
     * Sequence number written into each packet; a reply must echo the current value to be
     * accepted.
     */
    private int idx;
    private byte[] recbyte;
    /**
     * Key pair taken from parm for command 0x2010; it becomes key0/key1 only after a reply has
     * been decrypted with it.
     */
    public long nkey0, nkey1;

    private static final String IOT_TAG="IOT";

    public sendPacket()
    {
        try{
            socket = new DatagramSocket();
        }catch (SocketException e){
            e.printStackTrace();
        }
        // Gives 0..99, so the first command carries an index of 1..100.
        idx=(int)(Math.random() * 100);   //取随机数
        s_cmd=0;
        // sendcmd sets this packet's data, length, address and port before it arms the sender.
        DPackage_sen=new DatagramPacket(new byte[10], 0);
        msg=new Message();
        Data_rec= new byte[1024];
        // Replies longer than 1024 bytes are cut to the buffer size by the socket.
        DPackage_rec=new DatagramPacket(Data_rec,Data_rec.length);
        recbyte=new byte[1024];

        t_sen=new Thread(r_sen);
        t_sen.start();
        t_rec=new Thread(r_rec);
        t_rec.start();
    }

    private Runnable r_sen=new Runnable() {
        public void run() {
            while(true) {
                if (s_cmd != 0) {
                    // After three sends with no matching reply, the handler gets what=command,
                    // arg1=-1 and arg2=command, and s_cmd is cleared.
                    if (reSendTimeOut >= 3) //三次重试
                    {
                        Message msg = s_h.obtainMessage(); // 发送线程自己的消息
                        msg.what = (int) s_cmd;
                        msg.obj = null;
                        msg.arg1 = -1;
                        msg.arg2 = (int) s_cmd;
                        msg.sendToTarget();
                        s_cmd = 0;
                        continue;
                    }
                    try {
                        socket.send(DPackage_sen);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Each pass sleeps 1 ms only while a command is pending, so the wait ends
                    // early once the receiver clears s_cmd.
                    for (int i = 0; i < 800; i++)   //0.8秒
                    {
                        try {
                            if (s_cmd != 0)
                                Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    // Sends happen at about 0, 0.8 and 1.6 s; at about 2.4 s the count is 3 and
                    // the timeout branch runs.
                    reSendTimeOut++;
                }
                else
                {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    };

    private Runnable r_rec=new Runnable() {
        public void run() {
            while(true) {
                try {
                    socket.receive(DPackage_rec);
                    // Parsing uses this copy, and bytes past the new length keep data from earlier
                    // datagrams.
                    System.arraycopy(DPackage_rec.getData(), DPackage_rec.getOffset(), recbyte, 0, DPackage_rec.getLength());
                    if (s_cmd != 0) //有数据命令要接收
                    {
                        byte[] ret_data;
                        int ret_len;
                        int ret_cmd;
                        packageStruct pStruct = comFunction.get_packet(recbyte); //接收
                        // The reply's source must equal our destination, its destination our
                        // source, and its index the current idx; len is checked against the
                        // payload before decryption.
                        if (pStruct != null && pStruct.src0 == dst0 && pStruct.src1 == dst1 && pStruct.dst0 == src0
                                && pStruct.dst1 == src1 && pStruct.idx == idx
                                && pStruct.payload != null && pStruct.len >= 0
                                && pStruct.len <= pStruct.payload.length) {
                            if (pStruct.cmd == 0x1001)    //应答处理
                            {
                                byte[] aes_data = new byte[pStruct.len];
                                // For a key change the reply is already under the new key, so it
                                // is decrypted with nkey0/nkey1, which then become the current
                                // key.
                                if (s_cmd == 0x2010)     //使用新密钥解密
                                {
                                    aes.dec(pStruct.payload, aes_data, pStruct.len, nkey0, nkey1);
                                    key0 = nkey0;
                                    key1 = nkey1;
                                }
                                else
                                    aes.dec(pStruct.payload, aes_data, pStruct.len, key0, key1);
                                dataStruct ds = comFunction.get_Data(aes_data);
                                ret_data = ds.payload;
                                ret_len = ds.len;
                                ret_cmd = (int) ds.cmd;
                            }
                            else
                            {
                                // Other reply types reach the handler as received, without
                                // decryption.
                                ret_data = pStruct.payload;
                                ret_len = pStruct.len;
                                ret_cmd = (int) pStruct.cmd;
                            }
                            msg = s_h.obtainMessage();
                            msg.what = ret_cmd;
                            msg.obj = ret_data;
                            msg.arg1 = ret_len;
                            // arg2 carries the pending command so the handler can tell which
                            // request this reply answers.
                            msg.arg2 = (int) s_cmd;
                            msg.sendToTarget();
                            s_cmd = 0;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Returns 0 once the command is queued and -1 if one is still pending or the host cannot be
     * resolved; the result arrives later through h.
     */
    public int sendcmd(long ldst0,long ldst1, long lsrc0,long lsrc1,long lkey0,long lkey1,long ltoken,long lcmd,int lparmlen,byte []parm, String ip, int port,Handler h) {
        int aes_len;

        Log.i(IOT_TAG, "sendcmd:cmd="+lcmd);
        if(s_cmd!=0)
        {
            return -1;
        }
        Log.i(IOT_TAG, "sendcmd: ip="+ip);

         try {
            Address_sen = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return -1;
        }
        Log.i(IOT_TAG, "sendcmd: build_Data");


        // Wraps 29999 to 1, so after the first increment the index stays in 1..29999.
        idx = idx + 1;
        if (idx >= 30000)
            idx = 1;
        byte []data= comFunction.build_Data(ltoken,lcmd,lparmlen,parm);

        // The output buffer has 32 spare bytes beyond the input for encryption growth, and aes_len
        // receives the encrypted length.
        byte []aes_data=new byte[data.length+32];
        aes_len=aes.enc(data,aes_data,data.length,lkey0,lkey1);
        // The encrypted block travels as a CMD_DATA packet carrying idx and the encrypted length.
        Data_sen=comFunction.build_packet(lsrc0,lsrc1,ldst0,ldst1,comFunction.CMD_DATA,idx,aes_len,aes_data);
        Log.i(IOT_TAG, "sendcmd: build_packet");

        DPackage_sen.setAddress(Address_sen);
        DPackage_sen.setData(Data_sen);
        DPackage_sen.setLength(Data_sen.length);
        DPackage_sen.setPort(port);


        Log.i(IOT_TAG, "sendcmd: DPackage_sen");

        // The retry count, handler, ids and keys are all set before s_cmd, so the worker threads
        // never see a half-built request.
        reSendTimeOut=0;
        s_h=h;
        dst0=ldst0;dst1=ldst1;src0=lsrc0;src1=lsrc1;key0=lkey0;key1=lkey1;
        if(lcmd==0x2010)
        {
            //新密钥取自parm前8字节
            byte []tmpByte=new byte[4];
            // parm must hold at least 8 bytes; byteToLong reads parm from its start for nkey0 and
            // reads bytes 4..7 for nkey1.
            tmpByte[0]=parm[4];tmpByte[1]=parm[5];tmpByte[2]=parm[6];tmpByte[3]=parm[7];
            nkey0=comFunction.byteToLong(parm);
            nkey1=comFunction.byteToLong(tmpByte);
        }
        // Setting this last arms both worker threads for the new command.
        s_cmd=lcmd;
        return 0;
    }
}
