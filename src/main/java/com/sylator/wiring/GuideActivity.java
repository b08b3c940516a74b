/*
 * Displays a PDF guide one page at a time as a bitmap inside two nested scroll views. onCreate
 * checks the requested path, builds the screen in code, then on a single worker thread gets a
 * temporary copy from Archive and opens a PdfRenderer. Page renders, and finally the renderer's
 * close, are queued on that same thread, so renderer calls never overlap. Results return through
 * runOnUiThread, and enable turns the buttons off while work is pending. The page and zoom level
 * are kept in the saved state across recreation.
 */
package com.sylator.wiring;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GuideActivity extends Activity {
	/**
	 * One thread runs all renderer work in submission order, so no two pages are open at once.
	 */
	private final ExecutorService tasks = Executors.newSingleThreadExecutor();
	private PdfRenderer pdf;
	/**
	 * Scale is a width multiplier from 1 to 3.
	 */
	private int page, count, scale = 1;
	private boolean busy;
	private TextView label;
	private Button prev, next, zoom;
	private ScrollView scroll;
	private HorizontalScrollView pan;
	private ImageView sheet;

	private int dp(int v) {
		return Math.round(v * getResources().getDisplayMetrics().density);
	}

	private Button button(LinearLayout root, String text, View.OnClickListener action) {
		Button b = new Button(this);
		b.setText(text);
		b.setAllCaps(false);
		b.setTextSize(14);
		b.setPadding(0, 0, 0, 0);
		b.setOnClickListener(action);
		// Zero width with weight 1 gives every button an equal share of the bar.
		root.addView(b, new LinearLayout.LayoutParams(0, dp(52), 1));
		return b;
	}

	@Override public void onCreate(Bundle saved) {
		super.onCreate(saved);
		String file = getIntent().getStringExtra("file");
		// Only names such as "data/documents/wire_loom-2.pdf" pass; anything with slashes or dots
		// in the name is refused.
		if (file == null || !file.matches("data/documents/[A-Za-z0-9_-]{1,150}[.]pdf")) {
			finish();
			return;
		}
		if (saved != null) {
			page = saved.getInt("page");
			scale = saved.getInt("scale", 1);
		}
		LinearLayout root = new LinearLayout(this);
		MainActivity.fit(root);
		root.setOrientation(LinearLayout.VERTICAL);
		label = new TextView(this);
		label.setGravity(Gravity.CENTER);
		label.setPadding(dp(8), dp(10), dp(8), dp(10));
		label.setTextColor(Color.WHITE);
		label.setTextSize(16);
		label.setText("Opening guide…");
		root.addView(label);
		scroll = new ScrollView(this);
		pan = new HorizontalScrollView(this);
		sheet = new ImageView(this);
		sheet.setScaleType(ImageView.ScaleType.FIT_XY);
		pan.addView(sheet);
		scroll.addView(pan);
		// Zero height with weight 1 gives the page area all height left between the label and the
		// bar.
		root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout bar = new LinearLayout(this);
		bar.setBackgroundColor(-14869214);
		button(bar, "Close", v -> finish()).setTextColor(-40336);
		prev = button(bar, "Previous", v -> render(page - 1));
		next = button(bar, "Next", v -> render(page + 1));
		zoom = button(bar, "Zoom", v -> {
			// Cycles 1, 2, 3, then back to 1.
			scale = scale % 3 + 1;
			render(page);
		});
		root.addView(bar);
		setContentView(root);
		// Buttons stay off until the first page is shown.
		enable(false);
		tasks.execute(() -> {
			// The temporary copy is deleted when this block ends, and the renderer keeps reading
			// through its already open descriptor.
			try (Archive.Copy copy = Archive.get(GuideActivity.this).read(file, false)) {
				ParcelFileDescriptor source = ParcelFileDescriptor.open(copy.file, ParcelFileDescriptor.MODE_READ_ONLY);
				PdfRenderer renderer;
				try {
					// If the renderer cannot be built it never took the descriptor, so it is
					// closed here.
					renderer = pdf = new PdfRenderer(source);
				} catch (Exception error) {
					source.close();
					throw error;
				}
				int pages = renderer.getPageCount();
				if (pages <= 0) throw new IOException();
				// Count is set on the UI thread before render checks it, and a restored page past
				// the end is clamped to the last page.
				runOnUiThread(() -> { count = pages; render(Math.min(page, pages - 1)); });
			} catch (Archive.Paused pause) {
				error("Please try again in " + pause.retry + " seconds.");
			} catch (Exception ignored) {
				error("This guide could not open. Check your connection or try a different guide.");
			}
		});
	}

	private void enable(boolean ready) {
		busy = !ready;
		prev.setEnabled(ready && page > 0);
		next.setEnabled(ready && page < count - 1);
		zoom.setEnabled(ready);
		// Names the next zoom step: scale 1 shows "Zoom 2×", and scale 3 shows "Fit page".
		zoom.setText(scale == 3 ? "Fit page" : "Zoom " + (scale + 1) + "×");
	}

	private void error(String text) {
		runOnUiThread(() -> {
			if (isDestroyed()) return;
			label.setText(text);
			// Once a document is loaded, the buttons come back on after an error, so another page
			// can be tried.
			enable(count > 0);
		});
	}

	private void render(int index) {
		if (isDestroyed() || isFinishing() || index < 0 || index >= count) return;
		enable(false);
		label.setText("Opening page " + (index + 1) + "…");
		// Measured on the UI thread: the screen width, at least 260 px, times the scale.
		int width = Math.max(260, getResources().getDisplayMetrics().widthPixels) * scale;
		tasks.execute(() -> {
			try (PdfRenderer.Page target = pdf.openPage(index)) {
				double ratio = target.getHeight() / (double) target.getWidth();
				// Keeps the bitmap within 3500 px wide and about 4.75 million pixels; with ratio
				// 1.294 and width 3240, sqrt(4750000 / 1.294) gives w 1915 and h 2478.
				int w = (int) Math.min(Math.min(width, 3500), Math.sqrt(4_750_000 / ratio));
				int h = (int) Math.round(w * ratio);
				if (w < 1 || h < 1 || h > 8000) throw new IOException();
				Bitmap rendered = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				// Areas the page leaves unpainted show white instead of transparent.
				rendered.eraseColor(Color.WHITE);
				target.render(rendered, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
				runOnUiThread(() -> {
					if (isDestroyed() || isFinishing()) {
						rendered.recycle();
						return;
					}
					page = index;
					sheet.setImageBitmap(rendered);
					// The view takes the full requested width and FIT_XY stretches a smaller
					// capped bitmap to fill it.
					sheet.getLayoutParams().width = width;
					sheet.getLayoutParams().height = (int) Math.round(width * ratio);
					sheet.requestLayout();
					scroll.scrollTo(0, 0);
					pan.scrollTo(0, 0);
					label.setText("Installation guide   ·   " + (index + 1) + " / " + count);
					enable(true);
				});
			} catch (Exception | OutOfMemoryError ignored) {
				error("Unable to render this page.");
			}
		});
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("page", page);
		outState.putInt("scale", scale);
	}

	@Override protected void onDestroy() {
		// Close is queued after any pending render so a page is never closed mid-render; shutdown
		// still lets queued tasks finish.
		tasks.execute(() -> {
			PdfRenderer renderer = pdf;
			if (renderer != null) renderer.close();
		});
		tasks.shutdown();
		super.onDestroy();
	}
}
