/*
 * Extends Robolectric's Android instrumentation setup so that classes in org.apache.http are left
 * to the normal class loader instead of being taken from android-all, which lets Unirest's newer
 * HttpClient load inside the test sandbox.
 */
package caltanex.rider;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/** android-all's old org.apache.http classes would hide Unirest's HttpClient 4.5 in the sandbox. */
public class HttpClientConfigurer extends AndroidConfigurer {

    public HttpClientConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http");
    }
}
