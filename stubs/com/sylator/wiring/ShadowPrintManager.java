/*
 * Stand-in for the device's print system under Robolectric: print takes the job, keeps its name
 * and document adapter for the start to report, and hands back no PrintJob, as a system with no
 * print service would.
 */
package com.sylator.wiring;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintManager {
	static volatile String name;
	static volatile PrintDocumentAdapter adapter;

	@Implementation
	protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
		name = printJobName;
		adapter = documentAdapter;
		return null;
	}
}
