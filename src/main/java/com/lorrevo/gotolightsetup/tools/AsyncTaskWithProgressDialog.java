/*
 * Base for background tasks that show a modal, indeterminate progress dialog while they run and
 * keep it visible for at least half a second. Subclasses put their result handling in
 * onCustomPostExecute, which runs after the dialog is dismissed.
 */
package com.lorrevo.gotolightsetup.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public abstract class AsyncTaskWithProgressDialog<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private ProgressDialog m_progressDialog;
    private Context m_ctx;
    private String m_progressTitle;
    private String m_progressContent;
    private long m_timer = 0;

    public AsyncTaskWithProgressDialog(Context ctx, String progressTitle, String progressContent){
        super();
        m_ctx = ctx;
        m_progressTitle = progressTitle;
        m_progressContent = progressContent;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        m_timer = System.nanoTime();
        // The last two arguments make the dialog indeterminate and not cancelable, so the user
        // cannot close it while the task runs.
        m_progressDialog = ProgressDialog.show(m_ctx, m_progressTitle, m_progressContent, true, false);
    }

    @Override
    protected void onPostExecute(Result result) {
        // Elapsed nanoseconds become milliseconds: a task that took 120 ms sleeps 380 ms before
        // the dialog closes, and one that took 500 ms or more does not sleep.
        long diffInths  = (System.nanoTime()-m_timer) / (1000000);
        long toSleep =  500-diffInths;
        if(toSleep > 0){
            try {
                Thread.sleep(toSleep);
            }catch (Throwable t){}
        }

        m_progressDialog.dismiss();
        onCustomPostExecute(result);
    }

    protected abstract void onCustomPostExecute(Result result);
}
