/*
 * A server-side task as parsed: the uid used to fetch it again, its status and its error, each
 * null when its key is absent.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

/** A server-side task (e.g. a proof analysis). */
public class Task {
    @SerializedName("uid")
    private String uid = null;

    @SerializedName("taskStatus")
    private TaskStatus taskStatus = null;

    @SerializedName("error")
    private TaskError error = null;

    public String getUid() {
        return uid;
    }

    public TaskStatus getTaskStatus() {
        return taskStatus;
    }

    public TaskError getError() {
        return error;
    }
}
