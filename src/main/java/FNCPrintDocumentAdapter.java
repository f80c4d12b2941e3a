import android.content.Context;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Un document PDF pour impression.
 */
public class FNCPrintDocumentAdapter extends PrintDocumentAdapter
  {
  public interface FNCPrintDocumentAdapterListener
    {
    /**
     * Appelée pour l'ajout de contenu au gestionnaire d'impression.
     */
    void onWriteContent();
    }

  Context context;
  private int pageHeight;
  private int pageWidth;
  private PdfDocument myPdfDocument;
  private PageRange[] pageRanges;
  private int pageNum;
  private String printName;
  private PdfDocument.Page myPage;
  private int dpi;       // Densité x et y (point par pouce)
  private PrintAttributes myPrintAttributes;
  private boolean landscape;
  private FNCPrintDocumentAdapterListener listener;

  /**
   * Constructeur.
   * @param context Contexte appelant.
   */
  public FNCPrintDocumentAdapter(Context context)
    {
    this.context = context;
    listener = null;

    pageHeight = 0;
    pageWidth = 0;
    myPdfDocument = null;
    pageNum = 0;
    // By default, onLayout reports the document as "TMSFNCPrint.pdf".
    printName = "TMSFNCPrint";
    myPage = null;
    dpi = 72;
    myPrintAttributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
    }

  /**
   * Ecriture des attributs.
   * @param landscape Si true, orientation paysage.
   */
  public void setLandscape(boolean landscape)
    {
    this.landscape = landscape;
    }

  /**
   * Lecture des attributs.
   * @return Orientation paysage ?
   */
  public boolean getLandscape()
    {
    return landscape;
    }

  /**
   * Mise a jour du nom du document.
   * @param name Nom du document.
   */
  public void setPrintName(String name)
    {
    printName = name;
    }

  /**
   * Retourne le nom du document.
   * @return Nom du document.
   */
  public String getPrintName()
    {
    return printName;
    }

  /**
   * Mise a jour de la hauteur en pixels.
   * @param pageheight Hauteur en pixels.
   */
  public void setPageHeight(int pageheight)
    {
    pageHeight = pageheight;
    }

  /**
   * Calcul la hauteur en pixels en fonction des DPI.
   * @return Hauteur en pixels de la page en fonction du dpi courant.
   */
  public int getPageHeight()
    {
    // Mils are scaled before dividing by 1000, so the inch fraction is kept. For A4 (8267 x
    // 11692 mils) at 72 dpi this gives 595 x 841. The result comes from myPrintAttributes, not
    // from the last onLayout.
    return myPrintAttributes.getMediaSize().getHeightMils() * dpi / 1000;
    }

  /**
   * Mise a jour de la largeur en pixels.
   * @param pagewidth Largeur en pixels.
   */
  public void setPageWidth(int pagewidth)
    {
    pageWidth = pagewidth;
    }

  /**
   * Calcul la largeur en pixels en fonction des DPI.
   * @return Largeur en pixels de la page en fonction du dpi courant.
   */
  public int getPageWidth()
    {
    return myPrintAttributes.getMediaSize().getWidthMils() * dpi / 1000;
    }

  /**
   * Retourne le numéro de la page courante.
   * @return Numéro de la page courant.
   */
  public int getPageNumber()
    {
    return pageNum;
    }

  /**
   * Donne le dpi.
   * @return DPI x et y (point par pouce).
   */
  public int getDPI()
    {
    return dpi;
    }

  /**
   * Mise a jour du DPI x et y.
   * @param dpi DPI x et y.
   */
  public void setDPI(int dpi)
    {
    this.dpi = dpi;
    }

  /**
   * Retourne les attributs d'impression.
   * @return Les attributs d'impressions.
   */
  public PrintAttributes getMyPrintAttributes()
    {
    return myPrintAttributes;
    }

  /**
   * Mise a jour des attributs d'impression.
   * @param myPrintAttributes Les attributs d'impressions.
   */
  public void setMyPrintAttributes(PrintAttributes myPrintAttributes)
    {
    this.myPrintAttributes = myPrintAttributes;
    }

  /**
   * Vérifie si une page est dans la plage d'impression.
   * @param pages  Plages des pages à imprimer.
   * @param pageInQuestion Page à vérifier.
   * @return Si la page est à imprimée.
   */
  private boolean pageInRange(PageRange[] pages, int pageInQuestion)
    {
    boolean inrange = false;
    for (int i = 0; i < pages.length; i++)
      {
      // Both bounds are inclusive. PageRange.ALL_PAGES spans 0 to Integer.MAX_VALUE and so matches
      // every page. An empty array matches nothing.
      if ((pageInQuestion >= pages[i].getStart()) && (pageInQuestion <= pages[i].getEnd()))
        {
        inrange = true;
        break;
        }
      }
    return inrange;
    }

  /**
   * Retourne le canvas de la page courante.
   * @return Canvas de la page.
   */
  public Canvas getMyPageCanvas()
    {
    if (myPage != null)
      {
      return myPage.getCanvas();
      }
    else
      {
      return null;
      }
    }

  public void endDoc()
    {
    // This finishes the last open page. Calling it with no open page does nothing.
    if (myPage != null)
      {
      myPdfDocument.finishPage(myPage);
      myPage = null;
      }
    }

  /**
   * Gestion de la page suivante.
   */
  public void newPage()
    {
    // Before onLayout, or after onWrite has closed the document, this does nothing, and pageNum
    // does not advance.
    if (myPdfDocument != null)
      {
      if (myPage != null)
        {
        myPdfDocument.finishPage(myPage);
        myPage = null;
        }

      // A page outside the requested ranges is never started, yet it still uses up a page number.
      // Until the next newPage, getMyPageCanvas returns null, so drawing code must allow for that.
      if (pageInRange(pageRanges, pageNum))
        {
        // The size comes from the fields set in onLayout or by the setters, not from getPageWidth
        // or getPageHeight.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNum).create();
        myPage = myPdfDocument.startPage(pageInfo);
        }
      pageNum++;
      }
    }

  public void setListener(FNCPrintDocumentAdapterListener listener)
    {
    this.listener = listener;
    }

  @Override
  public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                       CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata)
    {
    // Get a PrintedPdfDocument that will render
    // the content. The document of an earlier layout is closed first.
    if (myPdfDocument != null)
      {
      myPdfDocument.close();
      }
    myPdfDocument = new PrintedPdfDocument(context, newAttributes);
    // A fresh document and page size are set up on every layout pass, replacing any values given
    // to setPageHeight or setPageWidth.
    pageHeight = newAttributes.getMediaSize().getHeightMils() * dpi / 1000;
    pageWidth = newAttributes.getMediaSize().getWidthMils() * dpi / 1000;

    if (cancellationSignal.isCanceled())
      {
      callback.onLayoutCancelled();
      }
    else
      {
      // Return print information to print framework
      PrintDocumentInfo info = new PrintDocumentInfo.Builder(printName + ".pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();
      // Content layout reflow is complete.
      callback.onLayoutFinished(info, true);
      }
    }

  @Override
  public void onWrite(PageRange[] pagerange, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                      WriteResultCallback callback)
    {
    pageRanges = pagerange;
    // Page 0 is opened here, before the listener runs. The listener draws on getMyPageCanvas,
    // calls newPage between pages and endDoc after the last one. A cancelled write finishes the open
    // page and counts pages from 0 again.
    newPage();
    if (cancellationSignal.isCanceled())
      {
      callback.onWriteCancelled();
      endDoc();
      myPdfDocument.close();
      myPdfDocument = null;
      pageNum = 0;
      }
    else
      {
      if (listener != null)
        {
        listener.onWriteContent();
        }
      // Finishes the page still open, if the listener did not call endDoc or there is no listener.
      endDoc();
      // Retour du document vers l'imprimante.
      try
        {
        myPdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
        }
      catch (IOException e)
        {
        callback.onWriteFailed(e.toString());
        return;
        }
      finally
        {
        // This runs on failure as well, before the return. It clears the state so the next onWrite
        // counts pages from 0 again.
        myPdfDocument.close();
        myPdfDocument = null;
        myPage = null;
        pageNum = 0;
        }
      callback.onWriteFinished(pagerange);
      }
    }
  }
