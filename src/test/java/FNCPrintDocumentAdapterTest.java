/*
 * Tests FNCPrintDocumentAdapter under Robolectric and checks its PDF by reading it back with
 * PDFBox. Each test plays the print framework through print, which lays out, writes into a
 * temporary file and returns the stripped text of each page. Every layout and write callback is
 * recorded in heard in call order. draw also records the canvas it received, so a test can see
 * which pages got none; JUnit's fresh instance per test keeps both lists empty at the start.
 */
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class FNCPrintDocumentAdapterTest
  {
  /**
   * A shared instance, because tests use assertSame to check that onWriteFinished reports the very
   * array that was requested.
   */
  private static final PageRange[] ALL = {PageRange.ALL_PAGES};
  private static final PrintAttributes A4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
    .setResolution(new PrintAttributes.Resolution("72", "72 dpi", 72, 72))
    .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private final FNCPrintDocumentAdapter adapter = new FNCPrintDocumentAdapter(RuntimeEnvironment.getApplication());
  private final List<Object> heard = new ArrayList<>();
  private final List<Canvas> canvases = new ArrayList<>();

  /** A listener that draws "one" and "two" on two pages, as an app does. */
  private void drawTwoPages()
    {
    adapter.setListener(() ->
      {
      draw("one");
      adapter.newPage();
      draw("two");
      adapter.endDoc();
      });
    }

  private void draw(String text)
    {
    canvases.add(adapter.getMyPageCanvas());
    // A page outside the write ranges gets a null canvas, so the null is still recorded but
    // nothing is drawn.
    if (adapter.getMyPageCanvas() != null)
      {
      adapter.getMyPageCanvas().drawText(text, 50, 100, new Paint());
      }
    }

  private static CancellationSignal signal(boolean cancel)
    {
    CancellationSignal signal = new CancellationSignal();
    if (cancel)
      {
      signal.cancel();
      }
    return signal;
    }

  private void layout(boolean cancel)
    {
    adapter.onLayout(null, A4, signal(cancel), new PrintDocumentAdapter.LayoutResultCallback()
      {
      @Override
      public void onLayoutFinished(PrintDocumentInfo info, boolean changed)
        {
        heard.add(info.getName() + " " + info.getContentType() + " " + changed);
        }

      @Override
      public void onLayoutCancelled()
        {
        heard.add("layout cancelled");
        }
      }, null);
    }

  /** Lays out and writes as the print framework does; returns the text of each written page. */
  private List<String> print(PageRange[] ranges, boolean cancel, int mode) throws Exception
    {
    layout(false);
    File file = folder.newFile();
    // The mode decides the outcome: a read-only descriptor makes the write fail, which
    // cancelledOrFailedWriteLeavesTheAdapterReady relies on.
    try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(file, mode))
      {
      adapter.onWrite(ranges, destination, signal(cancel), new PrintDocumentAdapter.WriteResultCallback()
        {
        @Override
        public void onWriteFinished(PageRange[] pages)
          {
          heard.add(pages);
          }

        @Override
        public void onWriteCancelled()
          {
          heard.add("write cancelled");
          }

        @Override
        public void onWriteFailed(CharSequence error)
          {
          heard.add("write failed");
          }
        });
      }
    List<String> texts = new ArrayList<>();
    // A cancelled or failed write leaves the file empty, and then no pages are read and the list
    // is empty.
    if (file.length() > 0)
      {
      try (PDDocument pdf = Loader.loadPDF(file))
        {
        for (int page = 1; page <= pdf.getNumberOfPages(); page++)
          {
          // A4 at 72 dpi gives pages 595 by 841 points, and the shadow uses each PageInfo size as
          // the PDF media box.
          assertEquals(595, pdf.getPage(page - 1).getMediaBox().getWidth(), 0);
          assertEquals(841, pdf.getPage(page - 1).getMediaBox().getHeight(), 0);
          PDFTextStripper stripper = new PDFTextStripper();
          // PDFTextStripper page numbers start at 1, hence the loop from 1, while getPage takes
          // the zero-based page - 1.
          stripper.setStartPage(page);
          stripper.setEndPage(page);
          texts.add(stripper.getText(pdf).trim());
          }
        }
      }
    return texts;
    }

  private List<String> print(PageRange[] ranges) throws Exception
    {
    return print(ranges, false, ParcelFileDescriptor.MODE_WRITE_ONLY);
    }

  @Test
  public void layoutReportsThePdfNameOrItsCancel()
    {
    adapter.setPrintName("report");
    layout(false);
    layout(true);
    assertEquals(List.of("report.pdf " + PrintDocumentInfo.CONTENT_TYPE_DOCUMENT + " true", "layout cancelled"), heard);
    }

  @Test
  public void writesEachPageWithItsText() throws Exception
    {
    drawTwoPages();
    assertEquals(List.of("one", "two"), print(ALL));
    // heard.get(0) is the layout message, so index 1 holds the write result.
    assertSame(ALL, heard.get(1));
    assertEquals(0, adapter.getPageNumber());
    }

  @Test
  public void skipsPagesOutsideTheRanges() throws Exception
    {
    drawTwoPages();
    // PageRange counts from 0, so the range 1 to 1 keeps only the second page.
    assertEquals(List.of("two"), print(new PageRange[] {new PageRange(1, 1)}));
    assertNull(canvases.get(0));
    }

  @Test
  public void pageSizeFollowsAttributesAndDpi()
    {
    adapter.setMyPrintAttributes(new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.NA_LETTER).build());
    adapter.setDPI(144);
    // Letter is 8.5 by 11 inches, so at 144 dpi the width is 8.5 × 144 = 1224 and the height 11 ×
    // 144 = 1584.
    assertEquals(1224, adapter.getPageWidth());
    assertEquals(1584, adapter.getPageHeight());
    }

  @Test
  public void cancelledOrFailedWriteLeavesTheAdapterReady() throws Exception
    {
    drawTwoPages();
    PageRange[] first = {new PageRange(0, 0)};
    // Every print lays out again, so heard gets a layout message before each write outcome; the
    // expected order shows that neither a cancelled nor a failed write stops the next write from
    // producing pages.
    assertEquals(List.of(), print(ALL, true, ParcelFileDescriptor.MODE_WRITE_ONLY));
    assertEquals(List.of("one"), print(first));
    assertEquals(List.of(), print(ALL, false, ParcelFileDescriptor.MODE_READ_ONLY));
    assertEquals(List.of("one", "two"), print(ALL));
    Object laidOut = heard.get(0);
    assertEquals(List.of(laidOut, "write cancelled", laidOut, first, laidOut, "write failed", laidOut, ALL), heard);
    }

  @Test
  public void withoutListenerWritesOneBlankPage() throws Exception
    {
    // With no listener the adapter still writes one page, and that page's stripped text is empty.
    assertEquals(List.of(""), print(ALL));
    assertSame(ALL, heard.get(1));
    }

  @Test
  public void newPageBeforeLayoutDoesNothing()
    {
    adapter.newPage();
    assertEquals(0, adapter.getPageNumber());
    }
  }
