/*
 * Shows a non-cancellable spinner dialog while other threads finish uniqueness checks, then
 * reports back through callBack. Callers set flagMail and/or flagLogin before execute so
 * onPreExecute can choose the matching message, and clear each flag from another thread when its
 * answer arrives. doInBackground polls until both flags are false. onPostExecute closes the dialog
 * and calls callBack with an empty string and false, so callBack must be set by then.
 */
package tv.evdara.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public class  AsyncPause extends AsyncTask<Void, Integer, Long> 
{
        private ProgressDialog dialog;
        private Context context;
        public HttpCallback callBack;
        /**
         * These flags are volatile so the polling thread sees changes made by other threads.
         */
        public volatile boolean flagMail = false;
        public volatile boolean flagLogin = false;
        
        public AsyncPause(Context ctx)
        {
                context = ctx;
        }

        @Override
        protected void onPreExecute() 
        {
                dialog = new ProgressDialog(context);
                if ( flagMail && flagLogin)
                {
                        dialog.setMessage("Проверка уникальности логина и email");
                }
                else
                {                       
                        if ( flagMail)
                                dialog.setMessage("Проверка уникальности email");
                        else
                        {
                                if ( flagLogin)
                                        dialog.setMessage("Проверка уникальности логина");
                                else
                                        dialog.setMessage("Загрузка, пожалуйста ждите...");
                        }
                }
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                dialog.show();
        }

        @Override
        protected Long doInBackground(Void... params) 
        {
                Log.d("ASYNC", "*начало* ожидание ответа от сервера");
                // Polls every 50 ms; an interrupt is only logged and the wait continues. If
                // neither flag is set at the start, the loop is skipped and the dialog closes at
                // once.
                while ( flagMail || flagLogin)
                        try {
                                Thread.sleep(50);
                        } catch (InterruptedException e) {
                                e.printStackTrace();
                        }
                Log.d("ASYNC", "flagMail: " + flagMail);
                Log.d("ASYNC", "flagLogin: " + flagLogin);
                Log.d("ASYNC", "*конец* ожидание ответа от сервера");
                return null;
        }

        @Override
        protected void onPostExecute(Long result) 
        {
                if (dialog != null) {
                        dialog.dismiss();
                }
                callBack.callBack("", false);
                super.onPostExecute(result);
        }
}
