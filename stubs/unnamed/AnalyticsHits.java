/* Stand-in for the Google Analytics HitBuilders: builds hit parameter maps. */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsHits {
    private AnalyticsHits() {
    }

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
