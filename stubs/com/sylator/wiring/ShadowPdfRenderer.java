/*
 * Stand-in for the device's PDF renderer under Robolectric: shadows of PdfRenderer and its Page
 * that hand on to Apache PDFBox for the page count, the page size in points and the drawing of a
 * page into the given Bitmap.
 */
package com.sylator.wiring;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
	@RealObject private PdfRenderer real;
	private ParcelFileDescriptor input;
	private PDDocument document;

	@Implementation
	protected void __constructor__(ParcelFileDescriptor source) throws IOException {
		try (FileInputStream in = new FileInputStream(source.getFileDescriptor())) {
			document = Loader.loadPDF(in.readAllBytes());
		}
		input = source;
	}

	@Implementation
	protected int getPageCount() { return document.getNumberOfPages(); }

	@Implementation
	protected PdfRenderer.Page openPage(int index) {
		PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
				ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
		ShadowPage shadow = Shadow.extract(page);
		shadow.owner = this;
		shadow.index = index;
		return page;
	}

	@Implementation
	protected void close() throws IOException {
		document.close();
		input.close();
	}

	@Implements(PdfRenderer.Page.class)
	public static class ShadowPage {
		private ShadowPdfRenderer owner;
		private int index;

		@Implementation
		protected void __constructor__(PdfRenderer renderer, int index) {}

		private PDRectangle box() { return owner.document.getPage(index).getMediaBox(); }

		@Implementation
		protected int getIndex() { return index; }

		@Implementation
		protected int getWidth() { return Math.round(box().getWidth()); }

		@Implementation
		protected int getHeight() { return Math.round(box().getHeight()); }

		/**
		 * Android applies clip and transform and rejects an unknown renderMode; this stub ignores
		 * all three and stretches the page over the whole bitmap.
		 */
		@Implementation
		protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) throws IOException {
			int w = destination.getWidth(), h = destination.getHeight();
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			int[] pixels = new int[w * h];
			destination.getPixels(pixels, 0, w, 0, 0, w, h);
			image.setRGB(0, 0, w, h, pixels, 0, w);
			// PDFBox clears its target first, so the page is drawn on a clear image that then goes
			// over what the bitmap already holds.
			BufferedImage drawn = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = drawn.createGraphics();
			g.setBackground(new Color(0, true));
			new PDFRenderer(owner.document).renderPageToGraphics(index, g, w / box().getWidth(), h / box().getHeight());
			g.dispose();
			g = image.createGraphics();
			g.drawImage(drawn, 0, 0, null);
			g.dispose();
			destination.setPixels(image.getRGB(0, 0, w, h, pixels, 0, w), 0, w, 0, 0, w, h);
		}

		/**
		 * Closing a page does nothing here and openPage never checks for an open page, whereas
		 * Android throws IllegalStateException when a page is opened while another is still open.
		 */
		@Implementation
		protected void close() {}
	}
}
