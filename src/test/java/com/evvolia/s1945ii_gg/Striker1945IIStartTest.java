/*
 * Checks that launch puts a FrameLayout first in the content view and creates both static
 * handlers, and that with no Google account the only engine call is the failed silent sign-in.
 */
package com.evvolia.s1945ii_gg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evvolia.utils.UtilActivity;

import host.Engine;
import host.GameHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Striker1945IIStartTest {
	@Test
	public void startsOnTheEngineViewAndReportsTheFailedSilentSignIn() {
		Striker1945II act = GameHost.launch();

		ViewGroup content = act.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof FrameLayout);
		assertNotNull(Striker1945II.handler);
		// UtilActivity.handlerUtil is the handler the other tests post engine codes to.
		assertNotNull(UtilActivity.handlerUtil);
		// No Google account here: onResume's silent sign-in fails, and that is all the start sends.
		assertEquals(Arrays.asList("UtilActivity.nativeLeaveSignIn(\"\", -1)"), Engine.calls());
	}
}
