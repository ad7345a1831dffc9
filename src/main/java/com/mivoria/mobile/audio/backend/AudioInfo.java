package com.mivoria.mobile.audio.backend;

/**
 * The stored info of one recording: its path, when it was created, its duration in
 * milliseconds and the user's comment.
 */
public class AudioInfo {
	private int id;
	private String path;
	private long createTime;
	private int duration;
	private String comment;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
