/*
 * An AsyncTask that calls RssHelper.fetchEntries with the channel's feed link and the given ip on
 * a background thread. On the main thread it then passes the entries to the LoadCallback. When the
 * result is null or empty it shows RssHelper's load error instead and skips the callback.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import pis.android.rss.rsschanel.entry.Channel;
import pis.android.rss.rsschanel.entry.Entry;

/**
 * Fetches a channel's entries off the main thread; a feed that gives no entries shows the load
 * error instead of calling back.
 */
public class ChannelEntriesLoader extends AsyncTask<Void, Void, List<Entry>> {

    public interface LoadCallback {
        void onEntriesLoaded(List<Entry> result);
    }

    private Context context;
    private Channel channel;
    private String ip;
    private LoadCallback callback;

    public ChannelEntriesLoader(Context context, Channel channel, String ip, LoadCallback callback) {
        this.context = context;
        this.channel = channel;
        this.ip = ip;
        this.callback = callback;
    }

    @Override
    protected List<Entry> doInBackground(Void... params) {
        return RssHelper.fetchEntries(channel.getLinkRss(), ip);
    }

    @Override
    protected void onPostExecute(List<Entry> result) {
        if (result == null || result.isEmpty()) {
            RssHelper.showLoadError(context);
        } else {
            callback.onEntriesLoaded(result);
        }
    }
}
