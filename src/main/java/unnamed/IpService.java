/*
 * Retrofit interface that POSTs to the ip/ path for an IpResponse.
 */
package unnamed;

import retrofit2.Call;
import retrofit2.http.POST;

public interface IpService {

    @POST("ip/")
    Call<IpResponse> getIp();
}
