/*
 * Polls a server task until it ends or fails, and keeps the polling bound to the activity
 * lifecycle. A task uid is passed to launchRequestToCheck, which fetches the status once and
 * schedules the next check on the main-thread handler only after each response. onResume starts a
 * check after deltaStart, onPause removes pending checks, and onSaveInstanceState keeps the uid
 * and elapsed time across recreation. Subclasses supply the timing values and the hooks for ended,
 * failed, error and timeout outcomes.
 */
package com.welnolin.mobidem.client.activity.createIdentity;

import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.HistoryManagerActivity;
import com.welnolin.mobidem.client.exception.TokenException;
import com.welnolin.mobidem.client.utils.ApiUtils;
import com.welnolin.mobidem.client.utils.IntentUtils;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.api.TaskApi;
import io.swagger.client.model.Task;
import io.swagger.client.model.TaskError;

import java.util.Date;
import java.util.List;
import java.util.Map;

public abstract class PoolingActivity extends HistoryManagerActivity {

    private static final String TAG = PoolingActivity.class.getSimpleName();
    public static final int DEFAULT_STATE = 0;

    /**
     * Created in the constructor on the main thread, so the handler runs the posted runnable
     * there.
     */
    public Handler handler;
    public Runnable runnable;
    public boolean isTaskEnded = false;
    public boolean isTaskFailed = false;
    public String uidTask = null;

    /**
     * Delay in ms before the first check after each onResume.
     */
    public long deltaStart = 1000;
    /**
     * Running count of elapsed polling time in ms. It grows by interval on each checkTaskAgain and
     * by the wall-clock time spent between a save and a restore.
     */
    public long timelapse = 1000;
    /**
     * The defaults are overwritten in onCreate by definePoolingCallInterval and
     * definePoolingMaxDelay.
     */
    public long interval = 10000;
    public long maxDelay = 300000;

    public PoolingActivity() {
        handler = new Handler();
    }

    /**
     * super is not called, so Back does not leave the screen; the dialog only warns and is
     * dismissed with OK.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.Theme_WelnoLin_Mobidem_Dialog);
        alertDialogBuilder.setTitle(R.string.warning_abort_title);
        alertDialogBuilder.setMessage(R.string.warning_abort_message);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.show();
    }


    /**
     * Checks the task again unless it has already ended
     */
    public void checkTaskAgain() {
        if (!isTaskEnded) {
            // Time is counted even when no uid is known yet, for example 1000 + 10000 = 11000
            // after the first call.
            timelapse += interval;
            if (uidTask != null) {
                launchRequestToCheck(uidTask);
            }
        }

    }

    /**
     * Each stop method records the outcome, runs the subclass hook, and then removes any queued
     * check so polling ends.
     */
    private void stopOnPoolingEnded() {
        isTaskEnded = true;
        onPoolingEnded();
        handler.removeCallbacks(runnable);
    }

    private void stopOnPoolingError() {
        onPoolingError();
        handler.removeCallbacks(runnable);
    }

    private void stopOnPoolingFailed(TaskError error) {
        isTaskFailed = true;
        onPoolingFailed(error);
        handler.removeCallbacks(runnable);
    }

    public abstract void onPoolingEnded();

    public abstract void onPoolingError();

    public abstract void onPoolingFailed(TaskError error);

    public abstract void onPoolingAfterMaxTime();

    public abstract long definePoolingCallInterval();

    public abstract long definePoolingMaxDelay();

    /**
     * Requests the task status from the server and schedules the next check while it is not finished
     *
     * @param uidTask a {@link String} task's unique identifier
     */
    public void launchRequestToCheck(String uidTask) {
        // Stored before the request so that onSaveInstanceState can keep the uid even if the
        // request is still pending.
        this.uidTask = uidTask;

        ApiUtils.getApiClient(this, new ApiUtils.ApiClientReadyCallback() {
            @Override
            public void onApiClientReady(ApiClient apiClient) {

                TaskApi taskAPI = new TaskApi();
                taskAPI.apiClient = apiClient;

                try {
                    // Inside the callback, uidTask is the method parameter. A null value throws,
                    // and the catch below reports it through stopOnPoolingError.
                    if (uidTask == null) {
                        throw new ApiException("uidTask must not be null");
                    }

                    taskAPI.taskGETAsync(uidTask, new ApiCallback<Task>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            onPoolingError();
                        }

                        @Override
                        public void onSuccess(Task result, int statusCode, Map<String, List<String>> responseHeaders) {
                            // Any status other than ENDED or FAILED schedules one more check after
                            // interval ms, unless the screen was paused meanwhile (onResume checks
                            // again). The next check is scheduled only once a response arrives.
                            switch (result.getTaskStatus()) {
                                case ENDED:
                                    isTaskEnded = true;
                                    handler.removeCallbacks(runnable);
                                    stopOnPoolingEnded();
                                    break;

                                case FAILED:
                                    isTaskFailed = true;
                                    handler.removeCallbacks(runnable);
                                    stopOnPoolingFailed(result.getError());
                                    break;

                                default:
                                    // A response that arrives after onPause schedules nothing.
                                    // onResume posts a new check, which resumes polling.
                                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                                        handler.postDelayed(runnable, interval);
                                    }
                                    break;
                            }
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                        }
                    });
                } catch (ApiException e) {
                    stopOnPoolingError();
                }
            }

            @Override
            public void onFailApiClientRetrieve(TokenException exception) {
                stopOnPoolingError();
            }
        });


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass values are read here and not in the constructor, because the abstract hooks
        // are called once the activity is being created.
        interval = definePoolingCallInterval();
        maxDelay = definePoolingMaxDelay();
        if (savedInstanceState != null) {
            timelapse = savedInstanceState.getLong(IntentUtils.TIMELAPS_BUNDLE);
            Date savedCurrentDate = (Date) savedInstanceState.getSerializable(IntentUtils.SAVE_CURRENT_DATE_BUNDLE);
            // Adds the time spent between saving and restoring, e.g. saved timelapse 21000 with
            // the date saved 4000 ms ago gives 25000.
            long diff = new Date().getTime() - savedCurrentDate.getTime();
            timelapse += diff;

            uidTask = savedInstanceState.getString(IntentUtils.UID_TASK_BUNDLE);
        }

        // Created here so each recreated activity posts a runnable bound to itself.
        runnable = new PoolingCheckRunnable(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.postDelayed(runnable, deltaStart);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops queued checks while the screen is not in the foreground.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putLong(IntentUtils.TIMELAPS_BUNDLE, timelapse);
        // The save time lets onCreate work out how long the activity was gone.
        outState.putSerializable(IntentUtils.SAVE_CURRENT_DATE_BUNDLE, new Date());

        if (uidTask != null) {
            outState.putString(IntentUtils.UID_TASK_BUNDLE, uidTask);
        }

        super.onSaveInstanceState(outState);
    }
}
