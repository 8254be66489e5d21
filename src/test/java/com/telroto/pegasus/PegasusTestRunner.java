package com.telroto.pegasus;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The runner of every test here: it keeps com.dalsanex.StellaJNI out of Robolectric's sandbox
 * class loaders, so the native library Stella is loaded once, by the normal class loader, whatever
 * configuration (graphics mode, shadows) a test class uses.
 */
public class PegasusTestRunner extends RobolectricTestRunner {

    public PegasusTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("com.dalsanex.StellaJNI")
                .build();
    }
}
