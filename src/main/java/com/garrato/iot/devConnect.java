/*
 * Keeps a device's id, key and last known address. devScand_callback copies ip and port from a
 * scan result whose dev matches, and open only stores dev and key. The constructor binds a UDP
 * socket on a free local port and records that port.
 */
package com.garrato.iot;

import java.net.DatagramSocket;
import java.net.SocketException;

public class devConnect
{
    public String version;
    public String dev;
    public String key;
    public String ip;
    public int port;
    public int localPort;
    private devScand s_devScand;

    private DatagramSocket socket;

    public devConnect()
    {
        try
        {
            socket = new DatagramSocket();
        } catch (SocketException e1)
        {

            e1.printStackTrace();
        }
        // Throws NullPointerException if the socket could not be created.
        localPort = socket.getLocalPort();

        version = "";

    }

    public void open(String m_dev,String m_key)
    {

        dev = m_dev;
        key = m_key;


    }


    /**
     * Results for any other dev are ignored; a null dev in the result throws.
     */
    public void devScand_callback(PidScandStruct mPidStruct)
    {

        if(mPidStruct.dev.equals(dev))
        {
            ip = mPidStruct.ip;
            port = mPidStruct.port;

        }
    }

    private Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            while (true)
            {
                try
                {
                    Thread.sleep(6000);


                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    };


}
