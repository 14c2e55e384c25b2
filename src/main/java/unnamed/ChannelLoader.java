package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pis.android.rss.rsschanel.entry.Channel;
import pis.android.rss.rsschanel.entry.Entry;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Sends a web page entry's URL to the crawler and gives back a channel named after the entry with
 * the media entries the crawler found; a failed or empty crawl shows the load error.
 */
public class ChannelLoader extends AsyncTask<Void, Void, List<Entry>> {

    public interface WebContentCallback {
        void onLoaded(Channel channel, List<Entry> entries);
    }

    private Context context;
    private Entry entry;
    private WebContentCallback callback;

    public ChannelLoader(Context context, Entry entry, WebContentCallback callback) {
        this.context = context;
        this.entry = entry;
        this.callback = callback;
    }

    @Override
    protected List<Entry> doInBackground(Void... params) {
        // Runs on a worker thread, so the blocking execute() call is allowed. The page URL is sent
        // as the "url" field of the JSON body.
        CrawlService service = new Retrofit.Builder()
                .baseUrl("http://feedcast.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(CrawlService.class);
        Map<String, String> body = new HashMap<>();
        body.put("url", entry.getUrl());
        try {
            Response<EntryListResponse> response = service.crawl(body).execute();
            if (response.body() == null || response.body().getEntries() == null) {
                return null;
            }
            List<Entry> entries = response.body().getEntries();
            for (Entry found : entries) {
                // The page stands for the feed, so its title names the downloads of its videos.
                found.setRssName(entry.getTitle());
            }
            return entries;
        } catch (Exception e) {
            AppLog.log("ChannelLoader", "crawl failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<Entry> entries) {
        // Runs on the main thread. The callback gets a channel with the entry's title and URL, and
        // only when the crawl found something.
        if (entries == null || entries.isEmpty()) {
            RssHelper.showLoadError(context);
        } else {
            callback.onLoaded(new Channel(entry.getTitle(), entry.getUrl()), entries);
        }
    }
}
