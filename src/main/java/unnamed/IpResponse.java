package unnamed;

import java.io.Serializable;

/**
 * Holds the ip field of the IP lookup response.
 */
public class IpResponse implements Serializable {

    @akg(a = "ip")
    private String ip;

    public IpResponse() {
    }

    public String getIp() {
        return ip;
    }
}
