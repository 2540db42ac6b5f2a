package org.brarilio.tools.commons;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.DrawObject;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;

/**
 * Optimizer for a single PDF page. Currently only removes the XObjects from the page resources
 * which are not referenced in the page content stream, and prunes the resources of the form
 * XObjects.
 */
public class PdfPageOptimizer {
	
	protected PDPage page;
	
	protected boolean optimizeXObjects;
	
	/**
	 * Creates a new PDF page optimizer.
	 *
	 * @param page a PDF page
	 */
	public PdfPageOptimizer(PDPage page) {
		this.page = page;
	}
	
	/**
	 * Returns whether the page resources will be optimized: Remove the XObjects not referenced in the
	 * page content stream (see {@link #optimizeXObjects()}).
	 *
	 * @return whether the page resources will be optimized.
	 */
	public boolean isOptimizeXObjects() {
		return optimizeXObjects;
	}
	
	/**
	 * Sets whether the page resources will be optimized: Remove the XObjects not referenced in the
	 * page content stream (see {@link #optimizeXObjects()}).
	 *
	 * @param optimizeXObjects whether the page resources will be optimized: Remove XObjects not
	 *     referenced in the page content stream.
	 */
	public void setOptimizeXObjects(boolean optimizeXObjects) {
		this.optimizeXObjects = optimizeXObjects;
	}
	
	/** Optimizes the PDF page, for example, its resources, according to the set properties. */
	public void optimize() throws IOException {
		if (optimizeXObjects)
			optimizeXObjects();
	}
	
	/** Removes all XObjects (external objects) from page resources not referenced in page content. */
	public void optimizeXObjects() throws IOException {
		// Delete XObjects not referenced in the page content stream
		final List<COSName> referencedXObjects = new ArrayList<>();
		// The engine only records the name operand of each Do, without drawing the object, so
		// forms nested inside XObjects are not walked here; their resources are handled by
		// pruneFormResources.
		PDFStreamEngine engine = new PDFStreamEngine() {{
			addOperator(new DrawObject(this) {
				@Override
				public void process(Operator operator, List<COSBase> arguments) throws IOException {
					// Duplicates are kept; the list only answers contains() queries, so repeated
					// Do calls with one name add nothing but entries.
					referencedXObjects.add((COSName) arguments.get(0));
				}
			});
		}};
		engine.processPage(page);
		
		PDResources pageResources = page.getResources();
		COSDictionary resources = pageResources != null ?
				pageResources.getCOSObject() : null;
		if (resources != null) {
			// Works on a copy so the original resource dictionary, which other pages may share, is
			// left unchanged; the copy is installed on this page only when something was removed.
			resources = new COSDictionary(resources);
			COSDictionary xobjects = resources.getCOSDictionary(COSName.XOBJECT);
			if (xobjects != null &&
					!usesInheritedResources(resources, new HashSet<>(referencedXObjects))) {
				COSDictionary filteredXobjects = new COSDictionary();
				for (COSName name : xobjects.keySet()) {
					if (referencedXObjects.contains(name))
						filteredXobjects.setItem(name, xobjects.getItem(name));
				}
				// Equal sizes mean every XObject is referenced, so the page keeps its original
				// resources object and no new dictionary is attached.
				if (filteredXobjects.size() != xobjects.size()) {
					resources.setItem(COSName.XOBJECT, filteredXobjects);
					page.setResources(new PDResources(resources));
				}
			}
		}
		
		// Runs even when the page's XObjects were not filtered, so form resources are pruned
		// either way; a page without resources makes this a no-op.
		pruneFormResources(page.getResources(), new HashSet<>(), beforeChange);
	}
	
	// Consumer notified with a form before its resource dictionary is replaced; passed on to
	// {@link #pruneFormResources(PDResources, Set, Consumer)}.
	protected Consumer<COSBase> beforeChange;
	
	/**
	 * Prunes all resource dictionaries of form XObjects (and descendants) in the given
	 * resources: Before a form's resources are replaced, the given {@code beforeChange} consumer is
	 * notified.
	 *
	 * @param res resources of which form XObjects resource dictionaries are to be pruned; can be
	 *     {@code null} in which case it does nothing.
	 * @param seen the objects that were already seen; contains on return the forms processed by this
	 *     and all recursive calls to it.
	 * @param beforeChange optional consumer of forms whose resources are about to be changed.
	 */
	private static void pruneFormResources(
			PDResources res,
			Set<COSStream> seen,
			Consumer<COSBase> beforeChange) {
		if (res == null)
			return;
		
		COSDictionary xobjects = res.getCOSObject().getCOSDictionary(COSName.XOBJECT);
		if (xobjects == null) return;
		
		for (COSName name : xobjects.keySet()) {
			COSBase obj = xobjects.getDictionaryObject(name);
			// seen.add returns false for a form reached before, so a form shared by several
			// parents or referenced in a cycle is pruned only once, which also ends the recursion.
			if (obj instanceof COSStream form)
				// If "seen" does not already contain this form
				if (COSName.FORM.equals(form.getCOSName(COSName.SUBTYPE)) &&
						seen.add(form))
					pruneForm(form, seen, beforeChange);
		}
	}
	
	/**
	 * Prunes the resource dictionaries of the given form: Before its resources are replaced, the
	 * given {@code beforeChange} consumer is notified.
	 *
	 * @param form form whose resource dictionaries are to be pruned.
	 * @param seen the objects that were already seen; contains on return the forms processed by this
	 *     and all recursive calls to it.
	 * @param beforeChange optional consumer of forms whose resources are about to be changed.
	 */
	private static void pruneForm(
			COSStream form,
			Set<COSStream> seen,
			Consumer<COSBase> beforeChange) {
		COSDictionary resources = form.getCOSDictionary(COSName.RESOURCES);
		if (resources == null)
			return;
		
		Set<COSName> xobjectNames = new HashSet<>();
		Set<COSName> fontNames = new HashSet<>();
		// Only prune if the form's content stream was parsed completely, otherwise used resources
		// could be missed
		if (collectNames(form, xobjectNames, fontNames)) {
			// A child form without its own /Resources uses this form's resources, whose usage is not
			// collected here, so such a /Resources is left untouched
			if (!usesInheritedResources(resources, xobjectNames)) {
				// The copy is only shallow, so the XObject and Font sub-dictionaries are replaced
				// by filter rather than edited in place, and other holders of the old /Resources
				// keep their full entries.
				COSDictionary pruned = new COSDictionary(resources);
				boolean changed = filter(pruned, COSName.XOBJECT, xobjectNames);
				changed |= filter(pruned, COSName.FONT, fontNames);
				if (changed) {
					// The consumer is called before the form's /Resources entry is replaced, so it
					// still sees the old dictionary.
					if (beforeChange != null)
						beforeChange.accept(form);
					// The pruned dictionary is stored directly in the form stream, so every other
					// reference to this same form stream sees the reduced resources too.
					form.setItem(COSName.RESOURCES, pruned);
					resources = pruned;
				}
			}
		}
		
		// Process subforms with the (potentially) modified resources
		pruneFormResources(new PDResources(resources), seen, beforeChange);
	}
	
	/**
	 * Adds the XObject and Font resource dictionary names whose resources are called in the given
	 * form stream.
	 *
	 * @param form form to be parsed.
	 * @param xobjectNames set to which the XObject resource dictionary names are added.
	 * @param fontNames set to which the Font resource dictionary names are added.
	 * @return whether the stream could be parsed.
	 */
	private static boolean collectNames(
			COSStream form,
			Set<COSName> xobjectNames,
			Set<COSName> fontNames) {
		try {
			// Any parse failure, including a malformed operand, ends up in the catch and returns
			// false, so the caller keeps the form's resources whole.
			PDFStreamParser parser = new PDFStreamParser(new PDFormXObject(form));
			List<Object> operands = new ArrayList<>();
			Object token = parser.parseNextToken();
			while (token != null) {
				if (token instanceof Operator op) {
					// Operands are collected since the last operator, so the first one is the name
					// operand of Do or Tf; a Do or Tf whose first operand is not a name is
					// ignored.
					if ("Do".equals(op.getName()) && !operands.isEmpty() &&
							operands.get(0) instanceof COSName xobjectName)
						xobjectNames.add(xobjectName);
					else if ("Tf".equals(op.getName()) && !operands.isEmpty() &&
							operands.get(0) instanceof COSName fontName)
						fontNames.add(fontName);
					// Operands are cleared after every operator, including the ones not handled,
					// so operands never carry over to the next operator.
					operands.clear();
				} else
					operands.add(token);
				token = parser.parseNextToken();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * True when a form called from this content stream has no /Resources of its own, since it then
	 * draws from these resources by names this scan never saw.
	 */
	private static boolean usesInheritedResources(COSDictionary resources, Set<COSName> xobjectNames) {
		COSDictionary xobjects = resources.getCOSDictionary(COSName.XOBJECT);
		if (xobjects == null)
			return false;
		for (COSName name : xobjectNames) {
			COSBase obj = xobjects.getDictionaryObject(name);
			if (obj instanceof COSStream child &&
					COSName.FORM.equals(child.getCOSName(COSName.SUBTYPE)) &&
					child.getCOSDictionary(COSName.RESOURCES) == null)
				return true;
		}
		return false;
	}
	
	/**
	 * Removes all the resources from the given resource category that were not called in the form.
	 *
	 * @param resources form {@code /Resources} dictionary whose {@code <category>} sub-dictionary is
	 *     to be filtered; modified upon return.
	 * @param category name of the category to filter.
	 * @param used resources used by the form.
	 * @return whether {@code resources}' {@code category} dictionary was modified.
	 */
	private static boolean filter(
			COSDictionary resources,
			COSName category,
			Set<COSName> used) {
		COSDictionary dict = resources.getCOSDictionary(category);
		if (dict == null)
			return false;
		
		COSDictionary filtered = new COSDictionary();
		for (COSName name : dict.keySet()) {
			if (used.contains(name))
				filtered.setItem(name, dict.getItem(name));
		}
		// Equal sizes mean every entry is used, so the category is left as it was and false is
		// returned.
		if (filtered.size() == dict.size())
			return false;
		
		resources.setItem(category, filtered);
		return true;
	}
	
	/**
	 * Optimizes the given page: removes unreferenced XObjects from its resource dictionaries.
	 *
	 * @param page a PDF page.
	 */
	public static void optimizeAll(PDPage page) throws IOException {
		optimizeAll(page, null);
	}
	
	/**
	 * Optimizes the given page: removes unreferenced XObjects from its resource dictionaries.
	 *
	 * @param page a PDF page.
	 * @param beforeChange optional consumer of forms whose resources are about to be changed.
	 */
	public static void optimizeAll(PDPage page, Consumer<COSBase> beforeChange) throws IOException {
		PdfPageOptimizer optimizer = new PdfPageOptimizer(page);
		// optimizeXObjects starts as false, so it must be switched on here or optimize() would do
		// nothing.
		optimizer.setOptimizeXObjects(true);
		optimizer.beforeChange = beforeChange;
		optimizer.optimize();
	}
}
