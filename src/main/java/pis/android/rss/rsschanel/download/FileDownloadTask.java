/*
 * Downloads one subtitle file over HTTP on a background thread and reports the outcome to a
 * listener. The constructor fixes the target path from the URL's last segment. execute must be
 * given the URL to fetch, which doInBackground passes to downloadFile. downloadFile returns null
 * on success or an error message otherwise, and onPostExecute turns null into onSuccess with the
 * path and any other result into onFailure.
 */
package pis.android.rss.rsschanel.download;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadTask extends AsyncTask< String, Integer, String > {
    private String url;
    private String filePath;
    private DownloadListener listener;

    public interface DownloadListener {
        void onSuccess( String filePath );
        void onFailure( String message );
    }

    public FileDownloadTask(String url , DownloadListener listener ) {
        this.url=url;
        this.listener = listener;
        // The target path comes from the constructor URL, not from the URL later passed to
        // execute.
        this.filePath= DownloadHelper.getSubtitleDirectory() + File.separator + DownloadHelper.getFileNameFromPath(url);
    }

    protected String downloadFile(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // Any status other than 200 ends the download with a message such as "Server returned
            // HTTP 404 Not Found", and that message reaches the listener as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }
            // getContentLength returns -1 when the server sends no length; in that case no
            // progress is published.
            int fileLength = connection.getContentLength();
            input = connection.getInputStream();

            File file = new File(filePath);
            if (!file.exists()){
              file.createNewFile();
            }
            output = new FileOutputStream(filePath);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // On cancellation the partial file is deleted and null is returned. AsyncTask
                // calls onCancelled instead of onPostExecute for a cancelled task, so the listener
                // is not notified.
                if (isCancelled()) {
                    input.close();
                    if (file.exists()) {
                        file.delete();
                    }
                    return null;
                }
                // total is a long so total * 100 cannot overflow on large files; e.g. 2048 of 8192
                // bytes publishes 25.
                total += count;
                // publishing the progress....
                if (fileLength > 0)
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Any exception becomes its toString text, which the listener receives as the failure
            // message.
            return e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (connection != null)
                connection.disconnect();
        }
        return null;
    }



    protected void handleResult(String result) {
        super.onPostExecute( result );
        // execution of result of Long time consuming operation
        if ( listener != null ) {
            if ( result == null ) {
                listener.onSuccess( filePath );
            } else {
                listener.onFailure( result );
            }
        }
    }

    @Override
    protected String doInBackground(String... params) {
        return downloadFile(params);
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult( result );
    }
}
