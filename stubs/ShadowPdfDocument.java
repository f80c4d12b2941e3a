/*
 * Backs PdfDocument with PDFBox output in tests, but only text from drawText reaches the PDF,
 * whereas the platform keeps everything drawn on a page's canvas.
 */
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the native half of android.graphics.pdf.PdfDocument, which Robolectric leaves empty: a
 * Robolectric shadow, registered in robolectric.properties. PdfDocument's own Java runs and keeps its
 * checks. The write hands the work to PDFBox: one PDF page per finished page, at its PageInfo size,
 * with the strings drawn by drawText on that page's canvas, at their x and y (y from the top).
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument
  {
  private static long documents;
  @RealObject
  private PdfDocument document;
  private final List<Canvas> canvases = new ArrayList<>();

  @Implementation
  protected long nativeCreateDocument()
    {
    return ++documents;
    }

  @Implementation
  protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom)
    {
    // A handle that Robolectric's canvas knows, so that Page.finish() can release the page's canvas.
    return new Canvas().getNativeCanvasWrapper();
    }

  /**
   * PdfDocument's own startPage, keeping the page's canvas: the text drawn on it is read at write time.
   */
  @Implementation
  protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo)
    {
    PdfDocument.Page page = reflector(PdfDocumentReflector.class, document).startPage(pageInfo);
    canvases.add(page.getCanvas());
    return page;
    }

  /**
   * The chunk buffer goes unused here, and every string is set in Helvetica at the paint's text
   * size, ignoring the typeface, colour and any other drawing that the platform document would
   * keep.
   */
  @Implementation
  protected void nativeWriteTo(long handle, OutputStream out, byte[] chunk) throws IOException
    {
    try (PDDocument pdf = new PDDocument())
      {
      PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
      List<PdfDocument.PageInfo> pages = document.getPages();
      for (int i = 0; i < pages.size(); i++)
        {
        float height = pages.get(i).getPageHeight();
        PDPage page = new PDPage(new PDRectangle(pages.get(i).getPageWidth(), height));
        pdf.addPage(page);
        ShadowCanvas canvas = Shadow.extract(canvases.get(i));
        try (PDPageContentStream content = new PDPageContentStream(pdf, page))
          {
          for (int t = 0; t < canvas.getTextHistoryCount(); t++)
            {
            ShadowCanvas.TextHistoryEvent text = canvas.getDrawnTextEvent(t);
            content.beginText();
            content.setFont(font, text.paint.getTextSize());
            content.newLineAtOffset(text.x, height - text.y);
            content.showText(text.text);
            content.endText();
            }
          }
        }
      pdf.save(out);
      }
    }

  @ForType(PdfDocument.class)
  interface PdfDocumentReflector
    {
    @Direct
    PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo);
    }
  }
