/*
 * Runs one or more named DataLoader calls off the UI thread and hands their results to a callback.
 * Each request pairs a method name with up to four parameters. doInBackground finds each method by
 * reflection in request order, stores each result in a map keyed by method name, and folds boolean
 * results into an overall success flag. onPreExecute shows an optional progress dialog, and
 * onPostExecute or onCancelled dismisses it and calls the LoadCallback. Requests and params must
 * be added before execute, because the background loop reads arrRequests while it runs.
 */
package com.talrozo.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class LoadTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = LoadTask.class.getSimpleName();

    public static final boolean DEBUG = false;

    String mLoadingMessage;

    Context mContext;

    DataLoader mDataLoader;
    Method mMethod;

    /**
     * Requests run in list order. addParam and clearParams without a method name act on the last
     * entry, so they throw while the list is empty.
     */
    ArrayList<DataLoaderRequest> arrRequests = new ArrayList<DataLoaderRequest>();
    Boolean success = false;
    ProgressDialog progressDialog;

    int mLoadingTaskId = -1;
    /**
     * Starts true and can only become false: a false boolean result, an exception or a
     * cancellation clears it.
     */
    boolean mSuccess = true;
    /**
     * Set only when the loop gets past every request. An early return on a request with no method
     * name leaves it false, so the callback reports failure although no call failed.
     */
    boolean finishedAllRequests = false;
    LoadCallback mCallback = null;
    private HashMap<String, Serializable> mResult = new HashMap<String, Serializable>();

    public static interface LoadCallback {
        public void onLoadTaskCompleted(int loadingTaskId, boolean success,
                HashMap<String, Serializable> mapResults);
    }

    private boolean isCancellable = false;

    /**
     * The basic idea is that every different DataLoader method called consists of a different method (String) and
     * can be assigned a different set of String parameters.
     *
     * @param dataLoader The DataLoader to call a method on.
     * @param loadingMessage The message to display while LoadTask is loading.
     * @param methodString The method (as a String) to call on the DataLoader
     * @param param The param to send to the method

     */
    public LoadTask(DataLoader dataLoader, String loadingMessage, String methodString, String param) {
        mDataLoader = dataLoader;
        mLoadingMessage = loadingMessage;
        // A null or empty method name adds no request, leaving an empty list that needs addRequest
        // before any addParam call.
        if (methodString != null && !"".equals(methodString)) {
            DataLoaderRequest dlRequest = new DataLoaderRequest();
            dlRequest.mMethodString = methodString;
            // A null param is not stored, so the request resolves to the method that takes no
            // arguments.
            if (param != null) {
                dlRequest.mParams.add(param);
            }
            arrRequests.add(dlRequest);
        }

    }

    public LoadTask(DataLoader dataLoader, String loadingMessage, String methodString) {
        this(dataLoader, loadingMessage, methodString, null);
    }

    public LoadTask(DataLoader dataLoader, String loadingMessage) {
        this(dataLoader, loadingMessage, null, null);
    }

    protected DataLoaderRequest getLastDataLoaderRequest() {
        return arrRequests.get(arrRequests.size()-1);
    }

    protected DataLoaderRequest getDataLoaderRequest(String methodString) {
        for (int i = 0; i < arrRequests.size(); i++) {
            DataLoaderRequest dlRequest = arrRequests.get(i);
            // Returns the first request with that name, so a later duplicate is never reached
            // here. An unknown name throws.
            if (methodString.equals(dlRequest.mMethodString)) {
                return dlRequest;
            }
        }
        throw new NullPointerException("Could not find getDataLoaderRequest: " + methodString);
    }

    public void addRequest(String methodString) {
        DataLoaderRequest dlRequest = new DataLoaderRequest();
        dlRequest.mMethodString = methodString;
        arrRequests.add(dlRequest);
    }

    /**
     * Attach a parameter to the last DataLoaderRequest
     */
    public void addParam(String param) {
        getLastDataLoaderRequest().mParams.add(param);
    }

    public void addParam(Bundle param) {
        getLastDataLoaderRequest().mParams.add(param);
    }

    /**
     * Attach a parameter to the an existing DataLoaderRequest
     */
    public void addParam(String methodString, String param) {
        DataLoaderRequest dlRequest = getDataLoaderRequest(methodString);
        dlRequest.mParams.add(param);
    }

    /**
     * Clear the last set of params.
     */
    public void clearParams() {
        getLastDataLoaderRequest().mParams.clear();
    }

    public void clearParams(String methodString) {
        getDataLoaderRequest(methodString).mParams.clear();
    }

    /**
     * Identify an instance of the LoadTask with a task Id
     *
     */
    public void setLoadingTaskId(int loadingTaskId) {
        mLoadingTaskId = loadingTaskId;
    }

    /**
     * The callback to perform once the LoadTask has completed.
     */
    public void setCallback(LoadCallback callback) {
        mCallback = callback;
    }

    /**
     * The context used to show the loading dialog. If it is a BaseActivity that is finishing when the task
     * completes, the callback is not executed.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    protected void onPreExecute() {

        // The dialog needs both a context and a non-empty message, so a task built with a null
        // message, like the specials load, runs without one.
        if (mContext != null && mLoadingMessage != null && !"".equals(mLoadingMessage)) {
            try {
                if(progressDialog != null){
                    try{
                        progressDialog.dismiss();
                    }catch(Exception e){

                    }
                }
                progressDialog = ProgressDialog.show(mContext, "", mLoadingMessage);
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Any key event cancels the dialog first. A first press of search is
                        // consumed, and a first press of back is consumed only when isCancellable
                        // is true.
                        progressDialog.cancel();
                        boolean consumed = false;
                        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                            consumed = true;
                        } else if (isCancellable && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                            dialog.cancel();
                            consumed = true;
                        }
                        return consumed;
                    }
                });

            } catch (Exception e) {
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params) {

        finishedAllRequests = false;
        for(int i = 0; i < arrRequests.size(); i++){
            DataLoaderRequest dlRequest = arrRequests.get(i);
            // A request without a method name ends the loop, skipping it and every request after
            // it.
            if (dlRequest.mMethodString == null) {
                return null;
            }
            try {
                Serializable serialResult = null;
                // Methods are looked up by name and parameter types: no params, one Bundle or one
                // String, or two to four Strings. The DataLoader method must therefore be public
                // and take exactly those types.
                switch (dlRequest.mParams.size()) {
                    case 0:
                        mMethod = mDataLoader.getClass().getMethod(dlRequest.mMethodString);
                        serialResult = (Serializable) mMethod.invoke(mDataLoader);
                        break;
                    case 1:
                        if(dlRequest.mParams.get(0) instanceof Bundle){
                            mMethod = mDataLoader.getClass().getMethod(dlRequest.mMethodString, Bundle.class);
                            serialResult = (Serializable) mMethod.invoke(mDataLoader,
                                    (Bundle) dlRequest.mParams.get(0));
                        } else {
                            mMethod = mDataLoader.getClass().getMethod(dlRequest.mMethodString, String.class);
                            serialResult = (Serializable) mMethod.invoke(mDataLoader,
                                    (String) dlRequest.mParams.get(0));
                        }
                        break;
                    case 2:
                        mMethod = mDataLoader.getClass().getMethod(dlRequest.mMethodString, String.class, String.class);
                        serialResult = (Serializable) mMethod.invoke(mDataLoader,
                                (String) dlRequest.mParams.get(0), (String) dlRequest.mParams.get(1));
                        break;
                    case 3:
                        mMethod = mDataLoader.getClass().getMethod(dlRequest.mMethodString, String.class, String.class, String.class);
                        serialResult = (Serializable) mMethod.invoke(mDataLoader,
                                (String) dlRequest.mParams.get(0), (String) dlRequest.mParams.get(1), (String) dlRequest.mParams.get(2));
                        break;
                    case 4:
                        mMethod = mDataLoader.getClass().getMethod(dlRequest.mMethodString, String.class, String.class, String.class, String.class);
                        serialResult = (Serializable) mMethod.invoke(mDataLoader,
                                (String) dlRequest.mParams.get(0), (String) dlRequest.mParams.get(1), (String) dlRequest.mParams.get(2), (String) dlRequest.mParams.get(3));
                        break;
                }
                // A boolean-returning method feeds the success flag, which stays false once any
                // such call returns false. While mSuccess holds, a void method's null result is
                // not stored, so its name is absent from the map.
                if(boolean.class == mMethod.getReturnType() || Boolean.class == mMethod.getReturnType()){
                    if(mSuccess){
                        mSuccess = ((Boolean)serialResult).booleanValue();
                    }
                } else if(void.class == mMethod.getReturnType() || Void.class == mMethod.getReturnType()){
                    if(mSuccess){
                        continue;
                    }
                }
                // Results are keyed by method name, so two requests for the same method leave only
                // the later result.
                mResult.put(dlRequest.mMethodString, serialResult);
            } catch (Exception e) {
                e.printStackTrace();
                // An exception marks failure and cancels the task. The loop still goes on to later
                // requests, but completion is then reported through onCancelled instead of
                // onPostExecute.
                mSuccess = false;
                cancel(true);
            }
        }
        finishedAllRequests = true;
        return null;

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Cancellation, whether requested from outside or caused by a failed request, still runs
        // the callback, with success false and whatever results were stored before it.
        mSuccess = false;
        doCallBack();

    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // A cancelled task reports through onCancelled, so only an uncancelled one reports here.
        if (!isCancelled()) {
            doCallBack();
        }
    }

    private void doCallBack() {
        // With a finishing BaseActivity as context, the dialog is dismissed and the callback is
        // skipped. Otherwise, clearing the context drops the reference to the activity.
        if(mContext != null && mContext instanceof BaseActivity && ((BaseActivity)mContext).isFinishing()){
            if(progressDialog != null){
                try{
                    progressDialog.dismiss();
                }catch(Exception e){

                }
            }
            return;
        }
        mContext = null;

        if(progressDialog != null){
            try{
                progressDialog.dismiss();
            }catch(Exception e){

            }
        }

        if (mCallback != null) {
            // The reported success needs both the flag and a loop that ran to the end. The task id
            // is -1 unless setLoadingTaskId was called.
            mCallback.onLoadTaskCompleted(mLoadingTaskId, mSuccess && finishedAllRequests, mResult);
        }
    }

    /**
     * One queued call: the DataLoader method name and its arguments in call order. Each argument
     * is a String, or a Bundle for a one-argument call.
     */
    protected class DataLoaderRequest {
        String mMethodString;
        ArrayList<Object> mParams = new ArrayList<Object>();
    }

}
