/*
 * Singleton that links callers to the TCP network proxy. Requests are turned into NetSendPacket
 * objects through MsgPacker and then sent either asynchronously or synchronously. The constructor
 * registers the instance as the proxy's network listener, so each reply comes back through
 * onNetworkEvent and is dispatched to registered IDataListener entries. A listener subscribes to
 * one message id, or to every message through the FFFF wildcard. The add, remove and dispatch
 * methods all hold the instance lock, and startDataProxy must be called to launch the proxy's
 * background task.
 */
package com.cynonex.common.data;

import android.os.AsyncTask;

import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.common.Interfaces.IDataListener;
import com.cynonex.common.Interfaces.INetworkListener;
import com.cynonex.common.net.NetSendPacket;
import com.cynonex.common.net.ResultPacket;
import com.cynonex.common.net.TcpNetworkProxy;
import com.cynonex.common.xml.MsgPacker;

import java.util.Iterator;
import java.util.Vector;

public class DataProxy implements INetworkListener {
    private static final String Tag = DataProxy.class.getName();
    /**
     * Wildcard id; in activeListener an entry registered with it matches every packet, whatever
     * the packet's own id.
     */
    private static final String ALLMSG = "FFFF";

    private TcpNetworkProxy mTcpNetworkProxy = null;
    /**
     * One entry per registration, so one listener can hold several entries. Registering the same
     * listener and id twice delivers each packet to it twice.
     */
    private Vector<ListenerItem> mListenerItems = null;

    private static DataProxy mInstance = null;

    private DataProxy(){
        mListenerItems = new Vector<ListenerItem>();
        mTcpNetworkProxy = TcpNetworkProxy.getInstance();
        mTcpNetworkProxy.setNetworkListener(this);
    }

    // 判断info是否需要存数据库
    private Boolean shouldBeSaved(ResultPacket info){
        return false;
    }

    private void saveToDB(ResultPacket info){
    }

    /**
     * Drops a packet that has no message id, with only a log line. Otherwise it calls each
     * matching listener in registration order with the packet's error code and the packet.
     */
    private void activeListener(ResultPacket info){
        if(null == info||null == info.mMsgID){
            EvLog.i(Tag, "info == null or info.mMsgID == null");
            return ;
        }
        String msgID = info.mMsgID;
        // Same lock as add and remove. Listeners run over a copy, so they may add or remove
        // listeners inside onDataEvent.
        synchronized(this){
            Iterator<ListenerItem> itr = new java.util.ArrayList<ListenerItem>(mListenerItems).iterator();
            while(itr.hasNext()){
                ListenerItem item = itr.next();
                // Calls equals on the packet id, so an entry with a null id matches nothing.
                if( msgID.equals(item.mMsgID) || ALLMSG.equals(item.mMsgID) ){
                    item.mListener.onDataEvent(info.mErrorCode, info);
                }
            }
        }
    }

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized DataProxy getInstance(){
        if(null == mInstance){
            mInstance = new DataProxy();
        }
        return mInstance;
    }

    /**
     * Clears only the static reference. The next getInstance builds a new instance with an empty
     * listener list and calls setNetworkListener again.
     */
    public static void destoryInstance(){
        mInstance = null;
    }

    /**
     * When MsgPacker has no base packet for the id, it builds a bare NetSendPacket carrying the id
     * and mPackErrNo 1 instead. The body and record maps are attached only when the packet has an
     * mXmlInfo.
     */
    private NetSendPacket generateNetPacket(RequestParam param){
        //写xml
        NetSendPacket ret = MsgPacker.getInstance().getBasePacket(param.mMsgID);
        if(null == ret){
            ret = new NetSendPacket();
            ret.mMsgID = param.mMsgID;
            ret.mPackErrNo = 1;
        }

        ret.mExObject = param.exMsg;
        // Only a positive count overrides the base packet's resend count; the RequestParam default
        // of 0 leaves it unchanged.
        if (param.mResendTims > 0) {
            ret.mResendTimes = param.mResendTims;
        }
        if(null != ret.mXmlInfo){
            //加body
            ret.mXmlInfo.setBodyAttribute(param.mRequestMap);
            //加records
            ret.mXmlInfo.setRecordsAttribute(param.mStbRecordsMap);
        }
        return ret;
    }

    /**
     * Returns at once; the reply reaches registered listeners through onNetworkEvent, not the
     * caller.
     */
    public void requestData(RequestParam param){
        if(null == param){
            EvLog.w("param is null");
            return ;
        }
        //package the Data: param --> NetSendPacket
        NetSendPacket netPacket = generateNetPacket(param);
        //call the mTcpNetworkProxy.sendPacket(NetSendPacket):
        mTcpNetworkProxy.sendPacket(netPacket);
    }

    /**
     * Returns the proxy's sendPacketSync result directly, or null when param is null.
     */
    public ResultPacket requestDataSync(RequestParam param){
        if(null == param){
            EvLog.w("param is null");
            return null;
        }
        return mTcpNetworkProxy.sendPacketSync(generateNetPacket(param));
    }

    /**
     * An AsyncTask can be executed only once, so the task starts on the thread pool only while it
     * is still PENDING. Later calls only log.
     */
    public void startDataProxy(){
        if(mTcpNetworkProxy.getStatus() == AsyncTask.Status.PENDING)
             mTcpNetworkProxy.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            EvLog.v("TcpNetworkProxy has been executed");
    }

    /**
     * Subscribes the listener to all message ids through ALLMSG; a null listener is rejected here
     * with a warning.
     */
    public void addDataEventListener(IDataListener Listener){
        EvLog.v("add data event listener");
        //监听所有消息
        if(Listener == null) {
            EvLog.w("listener is null");
            return;
        }
        addDataEventListener(Listener, ALLMSG);
    }

    public void addDataEventListener(IDataListener Listener, String msgID){
        synchronized(this){
            mListenerItems.add(new ListenerItem(Listener,msgID));
        }
    }

    /**
     * Compares by reference and removes every entry of the listener, whatever its id. It uses the
     * iterator's own remove while holding the lock that dispatch takes.
     */
    public void removeDataEventListener(IDataListener Listener){
        EvLog.v("remove data event listener");
        synchronized(this){
            Iterator<ListenerItem> itr = mListenerItems.iterator();
            while(itr.hasNext()){
                ListenerItem item = itr.next();
                if(item.mListener == Listener){
                    itr.remove();
                }
            }
        }
    }

    @Override
    public void onNetworkEvent(NetEvent event, ResultPacket recvInfo) {
        if(null == recvInfo){
            EvLog.i(Tag, "recvInfo == null");
        }
        else{//存储数据
            if(recvInfo.mErrorCode != -1){
                if(shouldBeSaved(recvInfo)){
                    saveToDB(recvInfo);
                }
            }
            activeListener(recvInfo);
        }
    }

    /**
     * Pairs a listener with the message id it subscribed to, or ALLMSG.
     */
    private class ListenerItem{
        public ListenerItem(IDataListener mListener, String mMsgID) {
            super();
            this.mListener = mListener;
            this.mMsgID = mMsgID;
        }
        public IDataListener  mListener;
        public String         mMsgID; //监听的协议
    }
}
