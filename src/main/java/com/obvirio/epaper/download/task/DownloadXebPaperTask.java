/*
 * Record for one paper download that can be passed between components as a Parcel. writeToParcel
 * and the Parcel constructor handle the same fields in the same order. A field added to one must
 * go at the same position in the other, or every later value is read from the wrong slot. The
 * STATUS_ constants are the only states the predicate methods recognise.
 */
package com.obvirio.epaper.download.task;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 报纸文件的下载任务. The data is received into filePath (a .xebt file); range is the number of
 * bytes already there.
 * Status: 1 waiting, 2 downloading, 3 stopped, 4 completed, 5 error.
 */
public class DownloadXebPaperTask extends DownloadTask implements Parcelable {
	private static final long serialVersionUID = 1L;

	public static final int STATUS_WAITING = 1;
	public static final int STATUS_DOWNLOADING = 2;
	public static final int STATUS_STOP = 3;
	public static final int STATUS_COMPLETED = 4;
	public static final int STATUS_ERROR = 5;

	/**
	 * Android looks up the creator by this exact field name when it rebuilds the task from a
	 * Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new DownloadXebPaperTaskCreator();

	private String uuid;
	/**
	 * type, priority, inFreeTime, point, pt, price and description have setters but no getters
	 * here; they are carried only through the parcel.
	 */
	private int type;
	private long createTaskTime;
	private String msgId;
	private String url;
	private String paperTitle;
	private String productId;
	private String productName;
	/**
	 * One of the STATUS_ constants; 0 until setStatus is called.
	 */
	private int status;
	private int failureTimes;
	private String filePath;
	private int priority;
	private long range;
	private long fileSize;
	private boolean inFreeTime;
	private int skinId;
	private int point;
	private int pt;
	private int repeat;
	private String vType;
	private float price;
	private String description;
	private long pubTime;
	private boolean lock;

	public DownloadXebPaperTask() {
	}

	/**
	 * Package-private, so only code in this package rebuilds tasks from a Parcel; each read
	 * matches writeToParcel's order exactly.
	 */
	DownloadXebPaperTask(Parcel in) {
		uuid = in.readString();
		type = in.readInt();
		createTaskTime = in.readLong();
		msgId = in.readString();
		url = in.readString();
		paperTitle = in.readString();
		productId = in.readString();
		productName = in.readString();
		status = in.readInt();
		failureTimes = in.readInt();
		filePath = in.readString();
		priority = in.readInt();
		range = in.readLong();
		fileSize = in.readLong();
		// Booleans travel as ints, 1 for true, and any nonzero value reads back as true.
		inFreeTime = in.readInt() != 0;
		skinId = in.readInt();
		point = in.readInt();
		pt = in.readInt();
		repeat = in.readInt();
		vType = in.readString();
		price = in.readFloat();
		description = in.readString();
		pubTime = in.readLong();
		lock = in.readInt() != 0;
	}

	@Override
	public int describeContents() {
		// 0 because the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uuid);
		out.writeInt(type);
		out.writeLong(createTaskTime);
		out.writeString(msgId);
		out.writeString(url);
		out.writeString(paperTitle);
		out.writeString(productId);
		out.writeString(productName);
		out.writeInt(status);
		out.writeInt(failureTimes);
		out.writeString(filePath);
		out.writeInt(priority);
		out.writeLong(range);
		out.writeLong(fileSize);
		out.writeInt(inFreeTime ? 1 : 0);
		out.writeInt(skinId);
		out.writeInt(point);
		out.writeInt(pt);
		out.writeInt(repeat);
		out.writeString(vType);
		out.writeFloat(price);
		out.writeString(description);
		out.writeLong(pubTime);
		out.writeInt(lock ? 1 : 0);
	}

	/**
	 * A task made with the no-arg constructor has status 0, which none of these predicates match.
	 */
	public boolean isWaiting() {
		return status == STATUS_WAITING;
	}

	@Override
	public boolean isDownloading() {
		return status == STATUS_DOWNLOADING;
	}

	@Override
	public boolean isStop() {
		return status == STATUS_STOP;
	}

	public boolean isCompleted() {
		return status == STATUS_COMPLETED;
	}

	public boolean isError() {
		return status == STATUS_ERROR;
	}

	public boolean isLock() {
		return lock;
	}

	public void setLock(boolean lock) {
		this.lock = lock;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getCreateTaskTime() {
		return createTaskTime;
	}

	public void setCreateTaskTime(long createTaskTime) {
		this.createTaskTime = createTaskTime;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPaperTitle() {
		return paperTitle;
	}

	public void setPaperTitle(String paperTitle) {
		this.paperTitle = paperTitle;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		// Accepts any int; a value outside 1 to 5 makes every predicate return false.
		this.status = status;
	}

	public int getFailureTimes() {
		return failureTimes;
	}

	public void setFailureTimes(int failureTimes) {
		this.failureTimes = failureTimes;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public long getRange() {
		return range;
	}

	public void setRange(long range) {
		this.range = range;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setInFreeTime(boolean inFreeTime) {
		this.inFreeTime = inFreeTime;
	}

	public int getSkinId() {
		return skinId;
	}

	public void setSkinId(int skinId) {
		this.skinId = skinId;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public void setPt(int pt) {
		this.pt = pt;
	}

	public int getRepeat() {
		return repeat;
	}

	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}

	public String getvType() {
		return vType;
	}

	public void setvType(String vType) {
		this.vType = vType;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getPubTime() {
		return pubTime;
	}

	public void setPubTime(long pubTime) {
		this.pubTime = pubTime;
	}
}
