package unnamed;

import java.util.Map;

/**
 * Posts a JSON map body to the crawl endpoint.
 */
public interface CrawlService {

    @awt(a = "Content-Type: application/json")
    @awx(a = "http://feedcast.example/api/crawl.php")
    avt<EntryListResponse> crawl(@awk Map<String, String> body);
}
