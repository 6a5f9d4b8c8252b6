/*
 * Carries the state of one download, from its address, local name, path and checksum to its size,
 * progress, speed and extra text, and is Parcelable so it can be put in an Intent or Bundle. Only
 * some fields have accessors; count, total, rate, downloaded, timestamp and extra are filled in
 * only by the Parcel constructor. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, and CREATOR rebuilds instances from that stream.
 */
package com.velvalix.frame.download.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @Description: 下载粗粒度数据
 */
public class DownloadData implements Parcelable {

    /**
     * 当前的下载状态
     */
    private int state;

    /**
     * 下载地址
     */
    private String url;

    /**
     * 当前状态是否为完成，true则是表示结束，否则没有结束或者错误
     */
    private boolean completed;

    /**
     * 当前的进度
     */
    private float progress;

    /**
     * 保存到本地的文件名字
     */
    private String name;

    /**
     * 保存到本地的位置
     */
    private String savePath;

    /**
     * 文件的md5的值
     */
    private String md5;

    /**
     * 下载失败后的剩余的次数
     */
    private int count;
    /**
     * 下载的文件总的长度
     */
    private int total;
    /**
     * 下载的速率
     */
    private float rate;

    /**
     * 已经下载的长度
     */
    private int downloaded;

    /**
     * 每秒下载的速度
     */
    private int speed;
    /**
     * 下载时间的时间戳
     */
    private long timestamp;
    /**
     * 下载拓展内容
     */
    private String extra;

    public DownloadData() {
    }

    /**
     * Sets only the local name, save path and checksum; every other field keeps its default of
     * null, 0 or false until a setter or the Parcel constructor fills it in.
     */
    public DownloadData(String name, String savePath, String md5) {
        this.name = name;
        this.savePath = savePath;
        this.md5 = md5;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel, so no special content flags are
        // reported.
        return 0;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * The write order must match the read order in the Parcel constructor field for field. state,
     * completed, progress, filePath and type are written after extra.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeString(this.name);
        dest.writeString(this.savePath);
        dest.writeString(this.md5);
        dest.writeInt(this.count);
        dest.writeInt(this.total);
        dest.writeFloat(this.rate);
        dest.writeInt(this.downloaded);
        dest.writeInt(this.speed);
        dest.writeLong(this.timestamp);
        dest.writeString(this.extra);
        dest.writeInt(this.state);
        // completed is sent as a single byte; the constructor treats any non-zero byte as true, so
        // a written 1 reads back as true and 0 as false.
        dest.writeByte(this.completed ? (byte) 1 : (byte) 0);
        dest.writeFloat(this.progress);
        dest.writeString(this.filePath);
        dest.writeInt(this.type);
    }

    /**
     * Parcel values carry no field names, so each read takes the next value in stream order;
     * swapping the url and name reads would silently exchange those two fields, and moving an int
     * read past a string read would misalign every field after it.
     */
    protected DownloadData(Parcel in) {
        this.url = in.readString();
        this.name = in.readString();
        this.savePath = in.readString();
        this.md5 = in.readString();
        this.count = in.readInt();
        this.total = in.readInt();
        this.rate = in.readFloat();
        this.downloaded = in.readInt();
        this.speed = in.readInt();
        this.timestamp = in.readLong();
        this.extra = in.readString();
        this.state = in.readInt();
        this.completed = in.readByte() != 0;
        this.progress = in.readFloat();
        this.filePath = in.readString();
        this.type = in.readInt();
    }

    public void setState(int state) {
        this.state = state;
    }

    // Where the file is fetched from when it differs from the address in name (a .ppub package
    // of an html resource), and how that address was obtained (0 direct, 3 signed).
    private String filePath;
    private int type;

    public String getFilePath() { return filePath; }

    public void setFilePath(String filePath) { this.filePath = filePath; }

    public void setType(int type) { this.type = type; }

    /**
     * Android finds this public static final field by the name CREATOR when it unparcels a
     * DownloadData, and each createFromParcel call goes through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<DownloadData> CREATOR = new Parcelable.Creator<DownloadData>() {
        @Override
        public DownloadData createFromParcel(Parcel source) {
            return new DownloadData(source);
        }

        @Override
        public DownloadData[] newArray(int size) {
            // Returns an array of the requested size whose slots all start as null.
            return new DownloadData[size];
        }
    };
}
