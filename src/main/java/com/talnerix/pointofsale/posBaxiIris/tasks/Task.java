/*
 * Runs one asynchronous job for an activity and reports its progress through the activity's
 * Handler. A caller stores the request with postMessage, then calls execute, which may first
 * switch Bluetooth on and wait for it, and then runs beforeRun and run. Subclasses report each
 * state change through notifyHandler. The private TaskHandler receives those messages on the
 * looper of the thread that built the task. It runs the task's own end-of-task callbacks first,
 * then passes the message on to the activity's handler.
 */
package com.talnerix.pointofsale.posBaxiIris.tasks;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Task
{
    /**
     * Message codes: TaskMessage messages carry the task itself as obj. TaskPostError messages
     * come from prepareErrorMessage and carry only a Bundle.
     */
    public static final int TaskMessage = 1;
    public static final int TaskPostError = 2;
    private static class TaskHandler extends Handler
    {
        /**
         * Held weakly, so a queued task message does not keep the activity's handler reachable;
         * once it is collected, messages are dropped, and onFinish is skipped with them.
         */
        private final WeakReference<Handler> activityHandler;

        public TaskHandler(Handler activityHandler)
        {
            this.activityHandler = new WeakReference<>(activityHandler);
        }

        @Override
        public void handleMessage(Message msg)
        {
            Handler handler = activityHandler.get();
            if (handler != null)
            {
                // For TaskMessage this is the task that called notifyHandler.
                Task t = (Task)msg.obj;
                // A post error carries no task; like a progress message it only goes on to the activity.
                TaskState state = t != null ? t.getTaskState() : TaskState.InProgress;
                // Canceled, Error and Complete run callOnFinish before the activity sees the
                // message, so the task's receivers are gone and waiters woken before the activity
                // reacts.
                if (state != TaskState.InProgress)
                {
                    if (state == TaskState.beforeComplete)
                        t.onBeforeComplete();
                    else
                        t.callOnFinish(state);
                }
                if (state != TaskState.beforeComplete)//do not send beforeComplete message to activity
                {
                    // The looper still owns msg while handleMessage runs, so a copy is sent on
                    // instead of the message itself.
                    Message m = new Message();
                    m.copyFrom(msg);
                    handler.sendMessage(m);
                }
            }
        }
    }

    protected Activity mActivity;
    protected Handler mHandler;
    /**
     * Static, so every task shares one adapter. Each task has its own pending Bluetooth-on receiver.
     */
    protected static BluetoothAdapter mBluetoothAdapter;
    private BroadcastReceiver stateChanged;
    /**
     * inProgress() also counts beforeComplete as running.
     */
    protected TaskState taskState = TaskState.InProgress;
    protected JSONObject message;
    protected String callbackId;
    /**
     * True makes execute wait until the adapter is switched on before running.
     */
    protected abstract boolean requiresBluetooth();
    public Task(Activity activity, Handler handler)
    {
        mActivity = activity;
        mHandler = new TaskHandler(handler);
        // Looked up by the first task built; getDefaultAdapter gives null on a device without
        // Bluetooth, and the lookup is tried again by each later task.
        if (mBluetoothAdapter == null)
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }
    public TaskState getTaskState(){return taskState;}
    protected Activity getActivity()
    {
        return mActivity;
    }
    /**
     * The request must hold a "callbackId" string, or a JSONException is thrown with the request
     * already stored; subclasses call this first and then read their own fields.
     */
    public void postMessage(JSONObject request) throws JSONException
    {
        message = request;
        callbackId = message.getString("callbackId");
    }
    public String getCallbackId(){return callbackId;}

    private boolean isBluetoothEnabled()
    {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }
    public abstract String getResponseMessage();
    protected abstract void onFinish(TaskState state);
    protected abstract void onBeforeComplete();
    protected abstract void beforeRun();
    public abstract void run();
    /**
     * Maps the state to the reply's result word; beforeComplete falls to the default and gives
     * "unknown".
     */
    protected String getResultText()
    {
        String result = "";
        switch (taskState)
        {
            case Canceled:
            case Error:
                result = "fail";
                break;
            case InProgress:
                result = "progress";
                break;
            case Complete:
                result = "ok";
                break;
            default:
                result = "unknown";
                break;
        }
        return result;
    }
    /**
     * Runs on the handler's thread; notifyAll wakes any thread that waits on this task's monitor
     * for it to end.
     */
    private void callOnFinish(TaskState state)
    {
        onFinish(state);
        if (stateChanged != null)
        {
            // This task no longer waits for Bluetooth to come on.
            getActivity().unregisterReceiver(stateChanged);
            stateChanged = null;
        }
        synchronized (this)
        {
            notifyAll();
        }
    }
    /**
     * The state is stored before queuing, and the handler reads it when it handles the message, so
     * a later change made before then is what it acts on.
     */
    protected void notifyHandler(TaskState state)
    {
        taskState = state;
        mHandler.obtainMessage(TaskMessage, this).sendToTarget();
    }

    private void prepareRun()
    {
        beforeRun();
        run();
    }
    public void execute()
    {
        if (requiresBluetooth())
        {
            boolean isBluetoothEnabled = isBluetoothEnabled();
            // Without an adapter there is nothing to switch on: the task runs, and fails, at once.
            if (!isBluetoothEnabled && mBluetoothAdapter != null)
            {
                // The task's receiver is reused when the task runs again.
                if (stateChanged == null)
                {
                    // runs the task once the adapter reports it is switched on
                    stateChanged = new BroadcastReceiver() {
                        public void onReceive(Context context, Intent intent) {
                            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE) == BluetoothAdapter.STATE_ON) {
                                    prepareRun();
                                }
                            }
                        }
                    };
                }
                IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                // The receiver is registered again on every call that finds Bluetooth off.
                getActivity().registerReceiver(stateChanged, filter);
                // Only asks the system to switch the adapter on; run happens later, from the
                // STATE_ON broadcast.
                mBluetoothAdapter.enable();
                return;
            }
        }


        prepareRun();
    }
    /**
     * Acts only while the task is InProgress or beforeComplete, so a second call, or a call after
     * the end, does nothing; the Canceled message makes the handler run onFinish(Canceled).
     */
    public void terminate()
    {
        if (inProgress())
        {
            taskState = TaskState.Canceled;
            notifyHandler(taskState);
        }
    }
    /**
     * Changes the state without queuing a message, so no onFinish runs and the activity is not
     * told.
     */
    public void setTaskState(TaskState state)
    {
        taskState = state;
    }
    public boolean inProgress()
    {
        return taskState == TaskState.InProgress || taskState == TaskState.beforeComplete;
    }
    /**
     * Canceled, Error and Complete end a task; beforeComplete is a step the task handles itself
     * and the activity never sees.
     */
    public enum TaskState
    {
        Canceled,
        Error,
        InProgress,
        beforeComplete,
        Complete
    }

    /**
     * Uses the stored callbackId, which stays null if postMessage never read one.
     */
    public void handlePostError(String errorText)
    {
        mHandler.sendMessage(prepareErrorMessage(getCallbackId(), errorText));
    }

    /**
     * Static, so an error can be reported for a request that never produced a task; the reply JSON
     * travels as a string under "errorJSON", next to the callbackId.
     */
    public static Message prepareErrorMessage(String callbackId, String errorText)
    {
        JSONObject errorJSON = new JSONObject();
        try {
            errorJSON.put("result", "fail");
            errorJSON.put("errorCode", 1);
            errorJSON.put("textResponse", errorText);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        Message errorMessage = new Message();
        errorMessage.what = TaskPostError;
        Bundle b = new Bundle();
        b.putString("callbackId", callbackId);
        b.putString("errorJSON", errorJSON.toString());
        errorMessage.setData(b);

        return errorMessage;
    }
}
