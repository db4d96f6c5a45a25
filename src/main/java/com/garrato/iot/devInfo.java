package com.garrato.iot;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks one device session and reports results back to a module context as JSON. open parses the
 * device and key ids into 32-bit halves and asks for a token; control sends a command. Both send
 * to localIP if it is set, otherwise to remoteIP, passing a handler to sendcmd. When neither
 * address is set, they post a message straight to that handler, and it reports the request as
 * failed. The two handlers turn messages into state codes and call success on whichever context
 * was passed most recently.
 */
public class devInfo
{
    public String remoteIP = "";
    public String localIP  = "";

    public int remotePORT = 0;
    public int localPORT = 0;
    public int scandTimeOut = 0;

    private sendPacket localPacket;
    private sendPacket remotePacket;

    private static final String IOT_TAG = "IOT";

    /**
     * Shared by open and control, so a late token reply goes to whichever context was stored last.
     */
    private UZModuleContext moduleContext_Open = null;

    public String dev;
    public String pid;
    public byte keytype;
    public int openID;
    public long src0;
    public long src1;
    public long dst0;
    public long dst1;
    public long key0;
    public long key1;

    /**
     * Sent with every request; it stays 0 until a token reply arrives.
     */
    public long token;


    /**
     * appId must hold at least 16 hex digits, which become src0 and src1.
     */
    public devInfo(String dev,String appId)
    {
        this.dev = dev;
        src0 = comFunction.StringToHex(appId,0);
        src1 = comFunction.StringToHex(appId,1);

        dst0 = 0;
        dst1 = 0;
        key0 = 0;
        key1 = 0;
        token = 0;
        openID = -1;

        localPacket = new sendPacket();
    }

    /**
     * dev and key must each be 16 hex digits; this dev argument is parsed but not stored in the
     * dev field.
     */
    public void open(String dev,String key,UZModuleContext moduleContext)
    {
        dst0 = comFunction.StringToHex(dev, 0);
        dst1 = comFunction.StringToHex(dev, 1);
        key0 = comFunction.StringToHex(key, 0);
        key1 = comFunction.StringToHex(key, 1);

        moduleContext_Open = moduleContext;
        Log.i(IOT_TAG,"open:dev="+dev);
        if(!localIP.equals(""))
        {
            Log.i(IOT_TAG,"localIP="+localIP);
            int ret = localPacket.sendcmd(dst0,dst1,src0,src1,key0,key1,token,comFunction.CMD_GET_TOKEN,0,null,localIP,localPORT,hlocal_token);
            Log.i(IOT_TAG,"ret="+ret);

        }else if(!remoteIP.equals(""))
        {
            Log.i(IOT_TAG,"remoteIP="+remoteIP);
            localPacket.sendcmd(dst0,dst1,src0,src1,key0,key1,token,comFunction.CMD_GET_TOKEN,0,null,remoteIP,remotePORT,hlocal_token);
        }else
        {
            // What equal to the request code is what hlocal_token treats as a timeout, so with no
            // address the caller gets state 102.
            Message msg = hlocal_token.obtainMessage();
            msg.what = (int)comFunction.CMD_GET_TOKEN;
            msg.obj = null;
            msg.arg1 = -1;
            msg.sendToTarget();
        }
    }

    /**
     * c_len sets how many bytes of c_parm go into the frame.
     */
    public void control(long c_cmd,int c_len,byte[] c_parm,UZModuleContext moduleContext)
    {
        moduleContext_Open = moduleContext;
        if(!localIP.equals(""))
        {
            localPacket.sendcmd(dst0,dst1,src0,src1,key0,key1,token,c_cmd,c_len,c_parm,localIP,localPORT,hlocal_control);
        }else if(!remoteIP.equals(""))
        {
            localPacket.sendcmd(dst0,dst1,src0,src1,key0,key1,token,c_cmd,c_len,c_parm,remoteIP,remotePORT,hlocal_control);
        }else
        {
            // Setting what and arg2 to the same command makes hlocal_control report state 201.
            Message msg = hlocal_control.obtainMessage();
            msg.what = (int)c_cmd;
            msg.obj = null;
            msg.arg1 = -1;
            msg.arg2 = (int)c_cmd;
            msg.sendToTarget();
        }
    }


    /**
     * Both handlers use the no-argument constructor, so they are bound to the Looper of the thread
     * that constructs devInfo, and their callbacks run there.
     */
    public Handler hlocal_token = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            JSONObject ret = new JSONObject();
            int state;
            String message;
            Log.i(IOT_TAG,"msg.what"+msg.what);
            switch (msg.what)
            {
                case (int)comFunction.CMD_GET_TOKEN_ACK:
                    // The token is the first 4 reply bytes, read little-endian.
                    token = comFunction.byteToLong((byte[])msg.obj);
                    state = 100;
                    message = "ok";
                    break;

                case (int)comFunction.CMD_GET_TOKEN://TIMEOUT
                    state = 102;
                    message = "dev offline";
                    break;

                case (int)comFunction.CMD_DATA_KEY_ERR:
                    state = 101;
                    message = "key error";
                    break;
                // Other messages go to the default handling and reach no context.
                default:super.handleMessage(msg);return;
            }

            try
            {
                ret.put("state",state);
                ret.put("message",message);
                ret.put("openID",openID);
                ret.put("dev",dev);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            Log.i(IOT_TAG,"hlocal_token:moduleContext_Open");
            if(moduleContext_Open != null)
            {
                moduleContext_Open.success(ret,false);
                Log.i(IOT_TAG,"hlocal_token: moduleContext_Open.success");
            }
        }
    };



    /**
     * Reads msg.arg2 as the request code and msg.what as the reply code. A reply of request plus
     * one is success, with arg1 counting the bytes in obj; for example, command 0x1000 answered by
     * 0x1001 gives state 200. Any other message still reaches the context, with state 0 and cmd 0.
     */
    public Handler hlocal_control = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            JSONObject ret = new JSONObject();
            int state=0,control_cmd=0;
            int control_len = 0;
            String message = null;
            JSONArray tArry = new JSONArray();

            if(msg.what == msg.arg2+1)//ok
            {
                state = 200;
                message = "control ok";
                control_cmd = msg.what;

                byte[] control_byte = (byte[])msg.obj;
                control_len = msg.arg1;
                // The bytes are added as signed ints, so 0xFF appears as -1.
                for (int i = 0;i < control_len;i++ )
                    tArry.put(control_byte[i]);

                // 设置新密钥的命令成功后切换到新密钥
                if(msg.arg2 == 8208)
                {
                    key0 = localPacket.nkey0;
                    key1 = localPacket.nkey1;
                }

            }else if(msg.what == msg.arg2)//TIMEOUT
            {
                state = 201;
                message = "control timeout";
                control_cmd = msg.what;
                control_len = 0;

            }else if(msg.what == comFunction.CMD_DATA_KEY_ERR)
            {
                state = 202;
                message = "key error";
                control_cmd = msg.what;
                control_len = 0;

            }

            try
            {
                ret.put("state",state);
                ret.put("message",message);
                ret.put("cmd",control_cmd);
                ret.put("len",control_len);
                ret.put("data",tArry);

            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            if(moduleContext_Open != null)
            {
                moduleContext_Open.success(ret,false);
            }
        }
    };

}
