package com.quarch.qc.jfxutils;

import javafx.application.Platform;

public final class JavaFXUtilities
{
	private JavaFXUtilities()
	{
	}

	/**
	 * Runs at once when already on the FX application thread, so callers there see the effect
	 * straight away; otherwise queues it there.
	 */
	public static void runOnFxThread(Runnable runnable)
	{
		if(Platform.isFxApplicationThread())
		{
			runnable.run();
		}
		else
		{
			Platform.runLater(runnable);
		}
	}
}
