/*
 * Sends Wi-Fi SSID and password over UDP multicast without putting them in any payload. Each value
 * is carried in the last two octets of the destination address and in the datagram length.
 * starSMNT fills a table of rows (octet 3, octet 4, datagram length, delay in ms) and starts a
 * thread that sends the rows in a loop. The volatile smnt_flag is the only state the caller and
 * that thread share; Pause, Wake and stopSMNT change it. The 800-byte payload is left all zeros,
 * so only the address and the length carry data.
 */
package com.garrato.iot;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class devConfig
{
    /**
     * Sender loop. smnt_flag holds comFunction's eState values: Run sends, Pause waits and Stop
     * ends the thread.
     */
    private Runnable rSmnt = new Runnable()
    {
        String str_add = "";
        // Kept across restarts, because each new Thread reuses this same Runnable.
        int smnt_idx = 0;
        InetAddress smntAddress;
        byte[] sendData = new byte[800];
        DatagramPacket smntPackage;

        @Override
        public void run()
        {
            while(smnt_flag != comFunction.eState_Stop)
            {
                if(smnt_flag == comFunction.eState_Pause)//暂停
                {
                    try
                    {
                        Thread.sleep(500);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }else
                {
                    try
                    {
                        // Columns 0 and 1 of the row form the last two octets of a 239.118.x.y
                        // multicast address (the prefix is the setting iot.smntAddress).
                        str_add = System.getProperty("iot.smntAddress", "239.118") + "." + smntbuff[smnt_idx][0] + "." + smntbuff[smnt_idx][1];
                        smntAddress = InetAddress.getByName(str_add);

                        // The length is a table value of at most 511, so it always fits in the
                        // 800-byte buffer.
                        smntPackage = new DatagramPacket(sendData, smntbuff[smnt_idx][2], smntAddress, 28100);
                        socket_smnt.send(smntPackage);

                        try
                        {
                            Thread.sleep(smntbuff[smnt_idx][3]);//发送间隔
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }

                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    smnt_idx++;

                    // A row whose delay is 0 marks the end of the data, so the index wraps to 0
                    // and the table repeats until the flag changes.
                    if (smntbuff[smnt_idx][3] == 0) smnt_idx = 0;
                }
            }
        }
    };

    private DatagramSocket socket_smnt = null;
    private int smntbuff[][] = null;
    private Thread tSmnt = null;
    private volatile int smnt_flag = comFunction.eState_Null;


    /**
     * If the socket cannot be created, socket_smnt stays null and starSMNT returns -1 from then
     * on.
     */
    public devConfig()
    {
        try
        {
            socket_smnt = new DatagramSocket();
        } catch (SocketException e)
        {
            e.printStackTrace();
            socket_smnt = null;
        }

        // 260 source rows times 6 packets each, and one zero row after the longest data that ends
        // the sender's loop.
        smntbuff = new int[260 * 6 + 1][4];
    }




    /**
     * Builds source rows in arry_tmp, expands each into six table rows, then starts the sender
     * only if it is not already running or paused. Calling it again while sending rewrites the
     * table the thread reads. Returns 0, or -1 when there is no socket.
     */
    public int starSMNT(String sSSID,String sPSW)
    {
        int ret = 0;

        if(socket_smnt != null)
        {
            // SSID and password bytes share rows 7..257, tagged 3..253, followed by two checksum
            // rows, so together they fit in up to 251 bytes.
            int arry_tmp[][] = new int[260][2];
            int len,i;

            // Zeroing the whole table puts an end marker straight after the new data, whatever was
            // stored before.
            for(i=0;i<smntbuff.length;i++)
                for(int j=0;j<4;j++)
                    smntbuff[i][j] = 0;

            byte[] ssidbytes = null;
            byte[] pswbytes = null;

            try
            {
                ssidbytes = sSSID.getBytes("UTF8");
            } catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            try
            {
                pswbytes = sPSW.getBytes("UTF8");
            } catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            int idx = 0;
            int ip3 = 3;
            int checkSum = 0;
            // Rows 0..4 are (0, 0) preamble rows.
            for (i=0;i<5;i++)//前导码
            {
                arry_tmp[idx][0] = 0;
                arry_tmp[idx++][1] = 0;
            }

            idx = 7;
            for (i=0;i<ssidbytes.length;i++)//ssid
            {
                arry_tmp[idx][0]   = ip3;
                arry_tmp[idx++][1] = ssidbytes[i]&0xff;

                checkSum += (ssidbytes[i]&0xff);
                ip3++;
            }

            // Rows 5 and 6 carry the SSID and password lengths, tagged 1 and 2; both lengths are
            // also added to the checksum.
            arry_tmp[5][0] = 1;
            arry_tmp[5][1] = i;
            checkSum += i;
            for (i=0;i<pswbytes.length;i++)//password
            {
                arry_tmp[idx][0]   = ip3;
                arry_tmp[idx++][1] = pswbytes[i]&0xff;

                checkSum += (pswbytes[i]&0xff);
                ip3++;
            }

            arry_tmp[6][0] = 2;
            arry_tmp[6][1] = i;
            checkSum += i;

            // The checksum's high byte and low byte go in rows tagged 254 and 255. For example,
            // SSID "ab" and password "c" give 0x61+0x62+0x63+2+1 = 0x129, so the rows are (254,
            // 0x01) and (255, 0x29), and len is 12.
            arry_tmp[idx][0]   = 254;
            arry_tmp[idx++][1] = (checkSum>>8)&0xff;
            arry_tmp[idx][0]   = 255;
            arry_tmp[idx++][1] = checkSum&0xff;

            /*前导码,SSIDlen,Passwordlen,SSID,Password,SIGN*/
            len = 5 + 2 + arry_tmp[5][1] + arry_tmp[6][1] + 2;

            idx = 0;
            int uc11nID = 0;
            // Each source row becomes six packets, 10 ms apart: the high and low nibble of the tag
            // on base 320, of the value on base 384, and of tag XOR value on base 448. uc11nID
            // rises once per packet.
            for(i=0;i<len;i++)
            {
                int uc_data1 = arry_tmp[i][0];
                int uc_data2 = arry_tmp[i][1];
                int xor = uc_data1^uc_data2;

                int pkt_len = Sm_get11nLen(320, uc11nID, uc_data1, 1);uc11nID++;
                smntbuff[idx][0] = arry_tmp[i][0];
                smntbuff[idx][1] = arry_tmp[i][1];
                smntbuff[idx][2] = pkt_len;
                smntbuff[idx++][3] = 10;

                pkt_len = Sm_get11nLen(320, uc11nID, uc_data1, 0);uc11nID++;
                smntbuff[idx][0] = arry_tmp[i][0];
                smntbuff[idx][1] = arry_tmp[i][1];
                smntbuff[idx][2] = pkt_len;
                smntbuff[idx++][3] = 10;

                pkt_len = Sm_get11nLen(384, uc11nID, uc_data2, 1);uc11nID++;
                smntbuff[idx][0] = arry_tmp[i][0];
                smntbuff[idx][1] = arry_tmp[i][1];
                smntbuff[idx][2] = pkt_len;
                smntbuff[idx++][3] = 10;

                pkt_len = Sm_get11nLen(384, uc11nID, uc_data2, 0);uc11nID++;
                smntbuff[idx][0] = arry_tmp[i][0];
                smntbuff[idx][1] = arry_tmp[i][1];
                smntbuff[idx][2] = pkt_len;
                smntbuff[idx++][3] = 10;

                pkt_len = Sm_get11nLen(448, uc11nID, xor, 1);uc11nID++;
                smntbuff[idx][0] = arry_tmp[i][0];
                smntbuff[idx][1] = arry_tmp[i][1];
                smntbuff[idx][2] = pkt_len;
                smntbuff[idx++][3] = 10;

                pkt_len = Sm_get11nLen(448, uc11nID, xor, 0);uc11nID++;
                smntbuff[idx][0] = arry_tmp[i][0];
                smntbuff[idx][1] = arry_tmp[i][1];
                smntbuff[idx][2] = pkt_len;
                smntbuff[idx++][3] = 10;
            }


            // A stopped sender gets a new thread, but the old thread may still be inside its
            // sleep.
            if(smnt_flag != comFunction.eState_Run && smnt_flag != comFunction.eState_Pause)
            {
                tSmnt = new Thread(rSmnt);
                smnt_flag = comFunction.eState_Run;
                tSmnt.start();
            }
        }else
        {
            ret = -1;
        }
        return ret;
    }

    /**
     * The thread leaves its loop at the next check, after any current sleep.
     */
    public void stopSMNT()
    {
        smnt_flag = comFunction.eState_Stop;
    }

    /**
     * Takes effect only while running; Wake only undoes a pause.
     */
    public void Pause()
    {
        if(smnt_flag == comFunction.eState_Run)
            smnt_flag = comFunction.eState_Pause;
    }
    public void Wake()
    {
        if(smnt_flag == comFunction.eState_Pause)
            smnt_flag = comFunction.eState_Run;
    }

    /**
     * Returns base | (id mod 4) << 4 | one nibble of the data. For base 320, id 5 and data 0xA7,
     * the high nibble gives 320|16|10 = 346 and the low nibble gives 343.
     */
    private int Sm_get11nLen(int uiBaseLen, int uc11nId, int uc11nData, int ucflag)
    {
        int ret = uiBaseLen;

        ret |= ((uc11nId<<4)&0x30);
        ret |= ucflag==1?(uc11nData>>4)&0xf:(uc11nData)&0xf;

        return ret;
    }



}
