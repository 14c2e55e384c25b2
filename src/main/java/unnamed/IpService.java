package unnamed;

/**
 * Retrofit-style service returning the client's IP.
 */
public interface IpService {

    @awx(a = "ip/")
    avt<IpResponse> getIp();
}
