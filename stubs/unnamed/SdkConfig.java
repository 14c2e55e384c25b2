/* Stand-in for the crash reporting SDK's configuration object (no settings needed). */
package unnamed;

public class SdkConfig {
}
