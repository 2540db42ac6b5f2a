package org.brarilio.tools.commons;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.brarilio.tools.commons.logger.Logger;
import org.brarilio.tools.commons.logger.StreamLogger;
import org.brarilio.tools.commons.misc.ListHelper;
import org.brarilio.tools.commons.misc.ObjectRenumberer;
import org.brarilio.tools.commons.misc.OrphanedPagesKiller;
import org.brarilio.tools.commons.misc.OutlinePruner;
import org.brarilio.tools.commons.misc.StringHelper;
import org.brarilio.tools.commons.misc.StructTreePruner;

/**
 * Removes pages from a PDF file.
 */
public class PdfPageRemover {

  protected File pdfFile;
  protected Logger logger = new StreamLogger();
  protected String pdfFilePassword;

  /**
   * @param pdfFile file
   */
  public PdfPageRemover(File pdfFile) {
    this.pdfFile = pdfFile;
  }

  /** @return logger */
  public Logger getLogger() {
    return logger;
  }

  /** @param logger logger */
  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  /** @param password password */
  public void setFilePassword(String password) {
    pdfFilePassword = password;
  }

  /**
   * @param doc document
   * @param pagesToRemove page numbers (1-based; sorted ascending)
   * @throws IOException error
   */
  protected void removePages(PDDocument doc, int[] pagesToRemove) throws IOException {
    // Saving an encrypted document rewritten this way would otherwise need the original security
    // handler; removing security lets the modified file be written without it.
    doc.setAllSecurityToBeRemoved(true);
    int numPages = doc.getNumberOfPages();
    // Identity snapshot of the page leaf dicts before removal (for outline pruning)
    List<COSDictionary> oldPages = new ArrayList<>(numPages);

    // These are captured before any removal, since indices and page objects from doc.getPages() no
    // longer match the old numbering afterwards.
    for (PDPage page : doc.getPages()) oldPages.add(page.getCOSObject());

    // Remove pages from the tree (descending order to keep indices valid)
    Set<COSDictionary> removed = Collections.newSetFromMap(new IdentityHashMap<>());

    // Walks from the end so each removal leaves the lower indices still to be removed unchanged;
    // with input sorted ascending, removing page 2 before page 5 would shift page 5 to index 3.
    for (int i = pagesToRemove.length - 1; i >= 0; i--) {
      int pageIndex = pagesToRemove[i] - 1;
      // Numbers outside 1..numPages are skipped silently; a duplicate number is removed only once.
      if (pageIndex >= 0 && pageIndex < numPages
          && (i == pagesToRemove.length - 1 || pagesToRemove[i + 1] != pagesToRemove[i])) {
        removed.add(doc.getPage(pageIndex).getCOSObject());
        doc.removePage(pageIndex);
      }
    }

    PDDocumentCatalog catalog = doc.getDocumentCatalog();

    if (catalog != null) {
      // Prune the bookmarks of the removed pages (best effort)
      try {
        int pruned = OutlinePruner.prune(doc, oldPages, removed);
        if (pruned > 0) logger.log("Bookmarks of removed pages removed: " + pruned);
      } catch (Exception e) {
        logger.logErr(e);
      }

      // Clear the open action if it points to a removed page
      if (catalog.getCOSObject().getDictionaryObject(COSName.OPEN_ACTION)
          instanceof COSArray dest) {
        // Only an explicit destination array whose first entry is a removed page dictionary is
        // cleared; other open actions are left as they are.
        if (dest.size() > 0
            && dest.getObject(0) instanceof COSDictionary target
            && removed.contains(target)) {
          catalog.getCOSObject().removeItem(COSName.OPEN_ACTION);
        }
      }
    }

    // Prune the structure elements of the removed pages (best effort)
    try {
      int pruned = StructTreePruner.prune(doc, removed);
      if (pruned > 0) logger.log("Structure elements of removed pages removed: " + pruned);
    } catch (Exception e) {
      logger.logErr(e);
    }
    // Remove orphaned pages (best effort)
    try {
      new OrphanedPagesKiller(doc).process();
    } catch (Exception e) {
      logger.logErr(e);
    }

    // Remove unreferenced XObjects from the remaining pages
    for (PDPage page : doc.getPages()) {
      // A failure on one page is logged and skipped, so the rest of the pages are still optimized
      // and the document is still saved.
      try {
        PdfPageOptimizer.optimizeAll(page);
      } catch (Exception e) {
        logger.logErr(e);
      }
    }
  }

  /**
   * Removes pages.
   *
   * @param pagesToRemove page numbers (index starts with 1; sorted ascending)
   * @param destFile destination
   * @throws IOException error
   */
  public void removePages(int[] pagesToRemove, File destFile) throws IOException {
    String pdfPassword = pdfFilePassword == null ? "" : pdfFilePassword;

    try (PDDocument doc =
        Loader.loadPDF(pdfFile, pdfFilePassword == null ? "" : pdfPassword)) {
      removePages(doc, pagesToRemove);
      doc.setAllSecurityToBeRemoved(true);
      ObjectRenumberer.renumber(doc);
      doc.save(destFile);
    }
  }

  /**
   * Removes pages.
   *
   * @param pagesToRemoveStrList list of page numbers to remove (start with 1)
   * @param destFile destination
   * @throws IOException error
   */
  public void removePages(String pagesToRemoveStrList, File destFile) throws IOException {
    int[] pagesToRemove = StringHelper.parseIntList(pagesToRemoveStrList);
    // Sorted because removePages(PDDocument, int[]) relies on ascending order to remove pages from
    // the end first.
    Arrays.sort(pagesToRemove);
    removePages(pagesToRemove, destFile);
  }

  /**
   * Removes all pages except the "pages to keep".
   *
   * @param pagesToKeep page numbers to keep
   * @param destFile destination
   * @throws IOException error
   */
  public void keepPages(int[] pagesToKeep, File destFile) throws IOException {
    String pdfPassword = pdfFilePassword == null ? "" : pdfFilePassword;

    try (PDDocument doc = Loader.loadPDF(pdfFile, pdfPassword)) {
      ArrayList<Integer> pagesToRemoveList = new ArrayList<>();
      int numPages = doc.getNumberOfPages();

      for (int pi = 0; pi < numPages; pi++) {
        // Page numbers run from 1, so pi + 1 is compared with pagesToKeep; the list that results
        // is already ascending, as removePages expects.
        if (!ListHelper.contains(pagesToKeep, pi + 1)) pagesToRemoveList.add(pi + 1);
      }

      int[] pagesToRemove = ListHelper.toIntArray(pagesToRemoveList);
      removePages(doc, pagesToRemove);
      doc.setAllSecurityToBeRemoved(true);
      ObjectRenumberer.renumber(doc);
      doc.save(destFile);
    }
  }

  /**
   * Removes all pages except the "pages to keep".
   *
   * @param pagesToKeepStrList list of page numbers to keep (start with 1)
   * @param destFile destination
   * @throws IOException error
   */
  public void keepPages(String pagesToKeepStrList, File destFile) throws IOException {
    int[] pagesToKeep = StringHelper.parseIntList(pagesToKeepStrList);
    Arrays.sort(pagesToKeep);
    keepPages(pagesToKeep, destFile);
  }
}
