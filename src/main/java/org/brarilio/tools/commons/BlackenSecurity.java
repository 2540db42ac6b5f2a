/*
 * Replaces the content of selected PDF pages with a rendered raster image, then strips document
 * data that could still carry the original content. apply renders each chosen page with its
 * annotations already removed, encodes the image and writes it as the page's only content.
 * Afterwards it removes the form fields whose widgets were on those pages, the structure tree and,
 * optionally, metadata, attachments and actions. The static flattenAnnotations instead draws
 * annotation appearances into the page and shares the same form-field pruning. Settings must be
 * made before apply, which reads them during the loop.
 */
package org.brarilio.tools.commons;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;
import org.brarilio.tools.commons.logger.Logger;
import org.brarilio.tools.commons.logger.NullLogger;
import org.brarilio.tools.commons.misc.BestImageFileFormatDetector;
import org.brarilio.tools.commons.misc.DoNotCacheXObjsResourceCache;
import org.brarilio.tools.commons.misc.PageRenderLimits;
import org.brarilio.tools.commons.text.PdfBoxAppearances;

public class BlackenSecurity
{
	/**
	 * Names not predefined as COSName constants are built once here and shared by apply and
	 * removeHiddenInformation.
	 */
	private static final COSName THUMB = COSName.getPDFName("Thumb");
	private static final COSName AF = COSName.getPDFName("AF");
	
	private PDDocument doc;
	private int dpi = 150;
	private float imageQuality = 0.95f;
	private boolean removeHiddenInfo = true;
	private boolean removeOutline = true;
	private Logger logger = new NullLogger();

	
	public BlackenSecurity(PDDocument doc)
	{
		this.doc = doc;
	}
	
	
	public void setRemoveHiddenInfo(boolean removeHiddenInfo)
	{
		this.removeHiddenInfo = removeHiddenInfo;
	}


	public void setRemoveOutline(boolean removeOutline)
	{
		this.removeOutline = removeOutline;
	}


	public void setDpi(int dpi)
	{
		// Zero or negative values fall back to the default of 150 instead of being rejected.
		this.dpi = dpi > 0 ? dpi : 150;
	}
	
	
	public void setImageQuality(int imageQuality)
	{
		// Percent form: 95 becomes 0.95f.
		this.imageQuality = imageQuality/100f;
	}
	
	
	public void setImageQuality(float imageQuality)
	{
		this.imageQuality = imageQuality;
	}
	
	
	// normalizes a rotation angle into [0..360)
	public static int normRot(int rot)
	{
		// Java's % keeps the sign, so a second +360 is needed: -90 gives -90+360=270, and 450
		// gives 90.
		return ((rot%360)+360)%360;
	}


	public Logger getLogger()
	{
		return logger;
	}


	public void setLogger(Logger logger)
	{
		this.logger = logger;
	}
	

	/**
	 * Logs and then aborts the whole run; an override that returns normally lets apply continue
	 * with the next page.
	 */
	protected void handlePageError(int pageIndex, Throwable error)
	{
		logger.logErr(error);
		throw new IllegalStateException("Blackening page "+(pageIndex+1)+" failed", error);
	}


	/**
	 * A null set selects every page; indexes outside the page range are ignored.
	 */
	public void apply(Set<Integer> pageIndexes)
	{
		if (removeOutline)
		{
			doc.getDocumentCatalog().setDocumentOutline(null);
		}
		
		// Set once before the loop so that every page rendered below uses this cache.
		doc.setResourceCache(new DoNotCacheXObjsResourceCache());
		Set<COSBase> removedWidgets = new HashSet<>();
		// Document-wide cleanup runs only if this is set, so an empty selection leaves the
		// document untouched.
		boolean anyPage = false; //whether at least one page was blackened
		
		int numPages = doc.getNumberOfPages();
		PDFRenderer pdfRenderer = PageRenderLimits.createRenderer(doc);
		for (int pageIndex = 0; pageIndex < numPages; pageIndex++)
		{
			if (pageIndexes == null || pageIndexes.contains(pageIndex))
			{
				anyPage = true;
				
				try
				{						
					PDPage page = doc.getPage(pageIndex);
					for (PDAnnotation annot : page.getAnnotations())
					{
						if (annot instanceof PDAnnotationWidget)
							removedWidgets.add(annot.getCOSObject());
					}
					// Annotations are cleared before rendering, so they do not appear in the
					// image; widget objects are remembered so their fields can be pruned later.
					page.setAnnotations(new ArrayList<>());
					
					// The thumbnail could still show the original page, and PieceInfo can hold
					// private application data about it.
					page.getCOSObject().removeItem(THUMB);
					page.getCOSObject().removeItem(COSName.PIECE_INFO);
					
					
					
					int pageRot = normRot(page.getRotation());
					page.setRotation(0);
					// May be lower than the requested dpi for large pages; the message records the
					// reduction.
					int pageDpi = PageRenderLimits.pageDpi(page.getCropBox(), dpi);
					if (pageDpi != dpi)
					{
						logger.log("Page "+(pageIndex+1)+" too large for "+dpi+" dpi, rendered with "+pageDpi+" dpi");
					}
					BufferedImage bim = pdfRenderer.renderImageWithDPI(pageIndex, pageDpi, ImageType.RGB);

					//create best image format
					BestImageFileFormatDetector imgFormatDetector = new BestImageFileFormatDetector(bim, pageDpi);
					imgFormatDetector.setLogger(logger);
					imgFormatDetector.setImgQuality(imageQuality);
					imgFormatDetector.detect();

					byte[] imgData = imgFormatDetector.getImageData();
					PDImageXObject xobj = PDImageXObject.createFromByteArray(doc, imgData, null);
					// Empty resources drop every font and image the old content referenced.
					page.setResources(new PDResources());
					PDRectangle cropBox = page.getCropBox();
					// The image is stretched over the crop box, e.g. a box at (36,36) sized
					// 540x720 gets the image at exactly that place and size.
					float imgX = cropBox.getLowerLeftX();
					float imgY = cropBox.getLowerLeftY();
					float imgW = cropBox.getWidth();
					float imgH = cropBox.getHeight();
					// OVERWRITE replaces all existing content streams, so the image is the page's
					// only content.
					PDPageContentStream contentStream = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.OVERWRITE, true);
					contentStream.drawImage(xobj, imgX, imgY, imgW, imgH);
					contentStream.close();
					
					page.setRotation(pageRot);
				}
				catch (Exception e)
				{
					handlePageError(pageIndex, e);
				}
			}
		}
		
		if (anyPage)
		{
			try
			{
				// Runs after the loop because removedWidgets must hold the widgets of every
				// processed page.
				removeFormFields(doc, removedWidgets);
			}
			catch (IOException e)
			{
				throw new IllegalStateException("Removing the form fields of blackened pages failed", e);
			}
			removeStructureTree();
			if (removeHiddenInfo)
			{
				removeHiddenInformation();
			}
		}
	}




	private void removeHiddenInformation()
	{
		PDDocumentCatalog catalog = doc.getDocumentCatalog();
		COSDictionary cat = catalog.getCOSObject();
	
		doc.setDocumentInformation(new PDDocumentInformation());
		catalog.setMetadata(null);
		cat.removeItem(COSName.PIECE_INFO);
		cat.removeItem(COSName.AA);
		cat.removeItem(AF);
		// A dictionary OpenAction is an action and is removed; an array is a destination and is
		// kept.
		if (cat.getDictionaryObject(COSName.OPEN_ACTION) instanceof COSDictionary) //not arrays
		{
			cat.removeItem(COSName.OPEN_ACTION);
		}
		COSDictionary names = cat.getCOSDictionary(COSName.NAMES);
		if (names != null)
		{
			// Removes attached files and document-level scripts from the name tree.
			names.removeItem(COSName.EMBEDDED_FILES);
			names.removeItem(COSName.JAVA_SCRIPT);
		}
					
		for (PDPage page : doc.getPages())
		{
			COSDictionary p = page.getCOSObject();
			p.removeItem(COSName.AA);
			p.removeItem(COSName.PIECE_INFO);
			p.removeItem(AF);
			
			// remove file attachment annotations
			try
			{
				var annots = page.getAnnotations();
				var kept = new ArrayList<PDAnnotation>();
				for (var a : annots)
					if (!(a instanceof PDAnnotationFileAttachment))
						kept.add(a);
				// The annotation list is only replaced when an attachment was actually found.
				if (kept.size() != annots.size())
					page.setAnnotations(kept);
			}
			catch (IOException e)
			{
				throw new IllegalStateException("Removing file attachment annotations failed", e);
			}
		}
	}


	public void apply()
	{
		this.apply(null);
	}
	
	
	// draws the visible normal appearances of the annotations into the page content
	// and removes the annotations and the form fields of the removed widgets
	public static void flattenAnnotations(PDDocument doc, Set<Integer> pageIndexes) throws IOException
	{
		PDAcroForm form = doc.getDocumentCatalog().getAcroForm(null); //get-only
		Set<COSBase> removedWidgets = new HashSet<>();
		int numPages = doc.getNumberOfPages();
		for (int pageIndex = 0; pageIndex < numPages; pageIndex++)
		{
			if (pageIndexes != null && !pageIndexes.contains(pageIndex))
				continue;
			PDPage page = doc.getPage(pageIndex);
			List<PDAnnotation> annots = page.getAnnotations();
			if (!annots.isEmpty())
			{
				// honor the AcroForm NeedAppearances flag: refresh the appearances
				// of the fields with widgets on this page before flattening
				if (form != null && form.getNeedAppearances())
				{
					var onPage = new ArrayList<PDField>();
					// For each terminal field, one widget present on this page is enough; break
					// stops checking its other widgets so the field is added once.
					for (var f : form.getFieldTree())
						if (f instanceof PDTerminalField tf)
							for (var w : tf.getWidgets())
								if (annots.stream().anyMatch(a -> a.getCOSObject() == w.getCOSObject()))
								{
									onPage.add(f);
									break;
								}
					PdfBoxAppearances.refresh(onPage, null);
				}
				
				// APPEND with the last flag true draws after the existing content with the
				// graphics state reset, so earlier transforms do not affect the annotations.
				try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true))
				{
					for (PDAnnotation annot : annots)
					{
						if (annot instanceof PDAnnotationWidget)
							removedWidgets.add(annot.getCOSObject());
						// Hidden or NoView annotations are not drawn but are still removed below.
						PDAppearanceStream ap = (annot.isHidden() || annot.isNoView())
								? null : annot.getNormalAppearanceStream();
						PDRectangle rect = annot.getRectangle();
						if (ap != null && ap.getBBox() != null && rect != null
								&& rect.getWidth() > 0 && rect.getHeight() > 0)
						{
							// The BBox is mapped through the form matrix so the scale below is
							// based on the area the appearance really covers.
							Rectangle2D box = ap.getBBox().transform(ap.getMatrix()).getBounds2D();
							if (box.getWidth() > 0 && box.getHeight() > 0)
							{
								//fit the transformed appearance BBox into the annotation rect
								float sx = (float)(rect.getWidth() / box.getWidth());
								float sy = (float)(rect.getHeight() / box.getHeight());
								cs.saveGraphicsState();
								// Maps the box onto the rect: rect (100,200) 50x20 and box (0,0)
								// 100x40 give sx=sy=0.5 and offset (100,200), so the box corner
								// (100,40) lands at (150,220), the rect's upper right.
								cs.transform(new Matrix(sx, 0, 0, sy,
										rect.getLowerLeftX() - sx * (float)box.getX(),
										rect.getLowerLeftY() - sy * (float)box.getY()));
								cs.drawForm(ap);
								cs.restoreGraphicsState();
							}
						}
					}
				}
				// Cleared even when nothing could be drawn, so every annotation of a processed
				// page is gone.
				page.setAnnotations(new ArrayList<>());
			}
		}
		// the flattened widgets must not remain editable through the AcroForm
		removeFormFields(doc, removedWidgets);
	}


	private static void removeFormFields(PDDocument doc, Set<COSBase> removedWidgets) throws IOException
	{
		PDAcroForm form = doc.getDocumentCatalog().getAcroForm(null); //get-only
		// Without a form or without removed widgets there is nothing to prune.
		if (form == null || removedWidgets.isEmpty())
			return;
		// The XFA entry is dropped so that only the pruned AcroForm field tree describes the form.
		form.getCOSObject().removeItem(COSName.XFA);
		form.setFields(pruneFields(form.getFields(), removedWidgets));
		// keep the calculation order consistent with the fields that remain
		if (form.getCOSObject().containsKey(COSName.CO))
		{
			var left = new HashSet<COSBase>();
			collectFields(form.getFields(), left);
			// Iterating backwards keeps the remaining indexes valid while entries are removed.
			COSArray co = form.getCOSObject().getCOSArray(COSName.CO);
			if (co != null)
				for (int i = co.size() - 1; i >= 0; i--)
					if (!left.contains(co.getObject(i)))
						co.remove(i);
		}
	}


	/**
	 * Returns a new list: a parent is kept only if at least one child survives, a terminal field
	 * only if it keeps a widget, and any other field type is kept unchanged.
	 */
	private static List<PDField> pruneFields(List<PDField> fields, Set<COSBase> removedWidgets) throws IOException
	{
		var kept = new ArrayList<PDField>();
		for (var field : fields)
			if (field instanceof PDNonTerminalField parent)
			{
				var children = pruneFields(parent.getChildren(), removedWidgets);
				if (!children.isEmpty())
				{
					parent.setChildren(children);
					kept.add(parent);
				}
			}
			else if (field instanceof PDTerminalField terminal)
			{
				var widgets = terminal.getWidgets();
				var left = new ArrayList<PDAnnotationWidget>();
				for (var w : widgets)
					if (!removedWidgets.contains(w.getCOSObject()))
						left.add(w);
				if (left.size() == widgets.size())
					kept.add(field);  // none of its widgets was removed
				else if (!left.isEmpty())
				{
					terminal.setWidgets(left);
					kept.add(field);
				}
				// else: all widgets were removed -> drop the field
			}
			else
				kept.add(field);
		return kept;
	}


	/**
	 * Adds every field and all of its descendants, so calculation entries pointing at nested
	 * fields are recognised.
	 */
	private static void collectFields(List<PDField> fields, Set<COSBase> out)
	{
		for (var f : fields)
		{
			out.add(f.getCOSObject());
			if (f instanceof PDNonTerminalField nt)
				collectFields(nt.getChildren(), out);
		}
	}


	private void removeStructureTree()
	{
		PDDocumentCatalog catalog = doc.getDocumentCatalog();
		COSDictionary cat = catalog.getCOSObject();
		// MarkInfo and the pages' StructParents refer to the tree, so they are only removed
		// together with it.
		if (cat.containsKey(COSName.STRUCT_TREE_ROOT))
		{
			cat.removeItem(COSName.STRUCT_TREE_ROOT);
			cat.removeItem(COSName.MARK_INFO);
			for (PDPage page : doc.getPages())
			{
				page.getCOSObject().removeItem(COSName.STRUCT_PARENTS);
			}
		}
	}

}
