// Stand-in for the platform's address service: the host's address, from the system property
// domain.contextUrl that the example host sets.
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/");
    }
}
