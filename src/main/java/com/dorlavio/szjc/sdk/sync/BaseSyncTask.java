/*
 * Runs one two-way sync as a template. run() gets remote and local lists from subclass hooks,
 * decides what to download and upload, and passes them to applyItems and uploadItems. The
 * localDone and remoteDone flags track the two directions. notifyIfDone posts a LinkItem with the
 * syncKey and this task once both flags are set, which is what SyncSession waits for. Subclasses
 * that finish a direction later can set the flag and call notifyIfDone themselves.
 */
package com.dorlavio.szjc.sdk.sync;

import java.util.ArrayList;

import com.dorlavio.szjc.sdk.event.LinkItem;
import com.velvalix.frame.utils.log.Logger;

import org.greenrobot.eventbus.EventBus;

/**
 * 同步线程 ，对{@link SyncSession} 友好
 */
public abstract class BaseSyncTask<T,K> implements Runnable{

    private   static volatile int counter =0;



    /**
     * Both flags start false, so notifyIfDone stays silent until each direction has been settled.
     */
    public BaseSyncTask(String syncKey, int type) {
        this.syncKey = syncKey;
        this.type=type;
        remoteDone = false;
        localDone = false;
    }

    protected ArrayList<T> fetchedItems;

    protected ArrayList<K> storedItems;

    protected String syncKey;

    protected int type;

    /**
     * Copies of the lists handed to applyItems and uploadItems; subclasses may clear them when a
     * transfer ends.
     */
    protected ArrayList<T> itemsToDownload;

    protected ArrayList<K> itemsToUpload;

    protected long startTime;



    @Override
    public void run() {
        startTime = System.currentTimeMillis();
        // fetchedItems holds what fetchRemote returns and storedItems holds what loadLocal returns.
        // The comparisons in subclasses rely on this pairing.
        this.fetchedItems = fetchRemote();
        this.storedItems = loadLocal();
        // With nothing stored locally there is nothing to upload, so the remote side counts as
        // done at once and every fetched item is downloaded.
        if(this.storedItems==null||this.storedItems.size()==0){
            this.remoteDone= true;
            onRemoteUpToDate();

            if(fetchedItems!=null){
                itemsToDownload = new ArrayList<T>();
                itemsToDownload.addAll(fetchedItems);
                applyItems(fetchedItems);
            }else{
                //无需下载
                localDone = true;
                onLocalUpToDate();
            }
        }else{
            if(fetchedItems!=null){
                //Update Local || upload remote
                ArrayList<T> itemsToDownload = getItemsToDownload();
                if(itemsToDownload!=null&&itemsToDownload.size()>0){
                    this.itemsToDownload =new ArrayList();
                    this.itemsToDownload.addAll(itemsToDownload);
                    applyItems(itemsToDownload);
                }else {
                    this.localDone = true;
                    onLocalUpToDate();
                }

                ArrayList<K> itemsToUpload = getItemsToUpload();
                if(itemsToUpload!=null&&itemsToUpload.size()>0){
                    this.itemsToUpload = new ArrayList<>();
                    this.itemsToUpload.addAll(itemsToUpload);
                    uploadItems(itemsToUpload);
                }else {
                    this.remoteDone = true;
                    onRemoteUpToDate();
                }
            }else{
                // A null remote list means the remote side could not be read: local is marked up
                // to date and every stored item is uploaded as-is.
                this.localDone = true;
                onLocalUpToDate();
                if(storedItems!=null&&storedItems.size()>0){
                    this.itemsToUpload = new ArrayList<>();
                    this.itemsToUpload.addAll(storedItems);
                    uploadItems(storedItems);
                }
            }
        }
        // markDone runs after the hooks so a subclass can set any remaining flag before
        // notifyIfDone checks both.
        markDone();
        notifyIfDone();
    }


    /**
     * Volatile so that a flag written on another thread, such as a transfer callback, is seen by
     * the thread running notifyIfDone.
     */
    protected volatile boolean localDone;
    protected volatile boolean remoteDone;


    public abstract void markDone();




    public void notifyIfDone(){
        if(this.localDone&&this.remoteDone){
            EventBus.getDefault().post(new LinkItem(this.syncKey,this));
            // Elapsed time uses integer division, so 2500 ms logs "use =2S".
            Logger.info("SynUseTime",getClass().getSimpleName()+" use ="+(((System.currentTimeMillis()-startTime)/1000))+"S");
        }
    }

    public abstract void applyItems(ArrayList<T> collection);

    public abstract ArrayList<T> getItemsToDownload();

    public abstract void uploadItems(ArrayList<K> collection);

    public abstract ArrayList<K> getItemsToUpload();

    /**
     * 读取本地对应的标记
     */


    public abstract ArrayList<K> loadLocal();
    /**
     * 获取远端标记集合，用于对比是否需要更新本地数据
     */

    public abstract ArrayList<T> fetchRemote();

    public abstract void onLocalUpToDate();

    public abstract void onRemoteUpToDate();

}
