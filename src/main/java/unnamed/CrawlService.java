/*
 * Retrofit interface posting a string map as a JSON body and reading back an EntryListResponse.
 */
package unnamed;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface CrawlService {

    @Headers("Content-Type: application/json")
    @POST("http://feedcast.example/api/crawl.php")
    Call<EntryListResponse> crawl(@Body Map<String, String> body);
}
