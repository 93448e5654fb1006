package com.zensara;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the host of the e-book reader. Robolectric always leaves the SAC API
 * (org.w3c.css.sac) to the JVM's class loader and loads the CSS parser that implements it
 * (com.steadystate.css) again in its sandbox, so the parser that SAC's ParserFactory makes (for
 * every CSSOMParser that picks its own, as a style sheet's media list does) is not one that
 * CSSOMParser knows, and each style sheet fails. On a device both come from one loader: this
 * loads the CSS parser beside its API.
 */
public class ReaderHost extends RobolectricTestRunner
{
	public ReaderHost(Class<?> testClass) throws InitializationError
	{
		super(testClass);
	}

	/**
	 * Built on the runner's own configuration, so all its other rules stay; only the CSS parser is
	 * taken out of the sandbox.
	 */
	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
	{
		// the class named too, since sandboxes are shared by configurations that differ in packages
		// alone
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("com.steadystate.css.")
				.doNotAcquireClass("com.steadystate.css.parser.CSSOMParser").build();
	}
}
