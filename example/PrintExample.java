/*
 * Drives FNCPrintDocumentAdapter through onLayout and then onWrite, the order the print framework
 * uses, and sends the result to a real file rather than a printer. The listener supplies the
 * content: it draws on the current page canvas, calls newPage between pages and ends with endDoc.
 * Two lines of text thus become a two-page A4 PDF, and the console shows the laid-out name and
 * whether the write finished.
 */
import android.graphics.Paint;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example, not a test: plays the print framework's part for the adapter under Robolectric and writes
 * a two-page PDF to target/example.pdf. Run it with: mvn -q test -Dtest=PrintExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample
  {
  @Test
  public void print() throws Exception
    {
    FNCPrintDocumentAdapter adapter = new FNCPrintDocumentAdapter(RuntimeEnvironment.getApplication());
    adapter.setPrintName("Example");
    Paint paint = new Paint();
    // The PDF shadow sets each string at its paint's text size, so this comes out as 24-point
    // text.
    paint.setTextSize(24);
    adapter.setListener(() ->
      {
      // x and y are measured from the page's top-left corner; the shadow turns y into PDF space as
      // height minus y, so on an A4 page 841 high this baseline lands at 741.
      adapter.getMyPageCanvas().drawText("Page one of the example", 72, 100, paint);
      adapter.newPage();
      adapter.getMyPageCanvas().drawText("Page two of the example", 72, 100, paint);
      adapter.endDoc();
      });
    // These are the A4, 72 dpi, no-margin attributes the tests use, and with them each written
    // page comes out 595 by 841 points.
    PrintAttributes a4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
      .setResolution(new PrintAttributes.Resolution("72", "72 dpi", 72, 72))
      .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
    // Layout runs before the write; the callback only prints the reported name, and the tests show
    // that name is the print name plus .pdf, so this prints Example.pdf.
    adapter.onLayout(null, a4, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback()
      {
      @Override
      public void onLayoutFinished(PrintDocumentInfo info, boolean changed)
        {
        System.out.println("Layout: " + info.getName());
        }
      }, null);
    File file = new File("target/example.pdf").getAbsoluteFile();
    // A one-element array, because the anonymous callback can only capture effectively final
    // locals yet must record that the write finished.
    boolean[] finished = new boolean[1];
    // Create and truncate let a rerun replace an earlier example.pdf without leftover bytes;
    // try-with-resources closes the descriptor after onWrite returns.
    try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY
      | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE))
      {
      // ALL_PAGES requests every page, so both drawn pages are written; only onWriteFinished sets
      // the flag, so a cancelled or failed write leaves it false.
      adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, destination, new CancellationSignal(),
        new PrintDocumentAdapter.WriteResultCallback()
          {
          @Override
          public void onWriteFinished(PageRange[] pages)
            {
            finished[0] = true;
            }
          });
      }
    System.out.println("Write finished: " + finished[0]);
    System.out.println("File: " + file);
    }
  }
