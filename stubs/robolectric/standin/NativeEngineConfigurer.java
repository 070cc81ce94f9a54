package standin;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Robolectric gives each sandbox its own copy of the app's classes, but the JVM loads a native
 * library into one class loader only. RAPEngine (natives, no Android types) is therefore loaded
 * once, outside the sandboxes, so every sandbox reaches the one native audio engine.
 * Registered in META-INF/services/org.robolectric.config.AndroidConfigurer.
 */
public class NativeEngineConfigurer extends AndroidConfigurer {
    public NativeEngineConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquireClass("com.solritec.golivecast.audiopipeline.RAPEngine");
    }
}
