/*
 * Copies the class-loader configuration Robolectric builds for each test method and overrides only
 * shouldAcquire. Every name under javax.microedition. is then loaded by the sandbox loader, and
 * every other name keeps Robolectric's own decision.
 */
package com.norrinix;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that also loads the project's own javax.microedition classes inside the
 * sandbox. Robolectric leaves every javax.* class to the outer class loader, where the MIDP
 * classes fail with a loader constraint violation as soon as they touch an android.* type.
 */
public class MidpTestRunner extends RobolectricTestRunner {

	private static final String MIDP = "javax.microedition.";

	public MidpTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		InstrumentationConfiguration.Builder b =
				new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
		// Every list from the builder is passed on unchanged, so the anonymous subclass differs
		// from the default configuration only in which classes the sandbox acquires.
		return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods,
				b.instrumentedPackages, b.instrumentedClasses, b.classesToNotAcquire,
				b.packagesToNotAcquire, b.classesToNotInstrument, b.packagesToNotInstrument,
				b.classesToNotInstrumentRegex) {
			@Override
			public boolean shouldAcquire(String name) {
				return name.startsWith(MIDP) || super.shouldAcquire(name);
			}
		};
	}
}
