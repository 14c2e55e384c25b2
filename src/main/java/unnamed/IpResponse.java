/*
 * Gson model holding the ip field of a reply, read by BaseCastActivity.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class IpResponse implements Serializable {

    @SerializedName("ip")
    private String ip;

    public IpResponse() {
    }

    public String getIp() {
        return ip;
    }
}
