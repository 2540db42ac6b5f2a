/*
 * Runs a configurable chain of passes that rewrite a PDF in place and save it, optionally toward
 * PDF/A or PDF/X. Setters store options in fields. distill validates the profile, loads the input,
 * drops encryption, and may raise the PDF/A part when the file has attachments. It then builds the
 * ordered pass list, runs each pass, and resets the resource cache after every one. Finally it
 * stamps the version and saves. Part, conformance and version are overwritten during a run and
 * restored in finally, so concurrent distill calls on one instance would share that state.
 */
package org.brarilio.tools.commons.pdfdistiller;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.DefaultResourceCache;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.brarilio.tools.commons.PdfLayerFlattener;
import org.brarilio.tools.commons.logger.NullLogger;

public class PdfDistiller {

	public enum Standard {
		PLAIN, PDFA, PDFX
	}

	public static class UnsupportedProfileException extends IOException {
		private static final long serialVersionUID = 1L;

		public UnsupportedProfileException(String message) {
			super(message);
		}
	}

	private Standard standard = Standard.PLAIN;
	private int pdfaPart = 2;
	private String pdfaConformance = "B";
	private String pdfaIccProfile = "";
	private String pdfaOutputCondition = "";
	private String pdfaRegistryName = "";
	private String pdfxVersion = "PDF/X-3:2003";
	private String pdfxOutputCondition = "";
	private String pdfxRegistryName = "";
	private String pdfxIccProfile = "";
	private String pdfxConditionText = "";
	private String pdfxInfo = "";
	private String pdfxTitle = "";
	private String pdfxFallbackTitle = "";
	/**
	 * Resolved anew at the start of each PDF/X run and null otherwise; buildPasses and
	 * effectiveColorConversion read it.
	 */
	private PdfxPass.Condition pdfxCondition;
	private String colorConversion = "none";
	private boolean cmykBlackOnlyK = true;
	private boolean cmykGroupSpace = true;
	/**
	 * Order is brightness, contrast, saturation, hue, as passed to ColorAdjustment in buildPasses.
	 */
	private int[] colorAdjustment = { 0, 0, 0, 0 };
	private boolean webOptimize = false;
	/**
	 * Recomputed by jbig2Allowed on every run, so a stored value only lasts until the next
	 * distill.
	 */
	private boolean jbig2 = false;
	/**
	 * Null or empty keeps the loaded file's version unless a PDF/A or PDF/X run forces one in
	 * applyVersion.
	 */
	private String pdfVersion = null;
	/**
	 * Any negative value leaves quality unset; needsImagePass counts only values of zero or more.
	 */
	private float jpegQuality = -1f;
	private ImageRecompressPass.Filter colorImageFilter = ImageRecompressPass.Filter.AUTO;
	private ImageRecompressPass.Filter grayImageFilter = ImageRecompressPass.Filter.AUTO;
	private ImageRecompressPass.Filter monoImageFilter = ImageRecompressPass.Filter.AUTO;
	private boolean useResolution = false;
	private int colorImageDpi = 300;
	private int grayImageDpi = 300;
	private int monoImageDpi = 600;
	private boolean embedFonts = true;
	private boolean subsetFonts = true;
	private boolean preserveAnnotations = true;
	private boolean autoRotate = false;
	private boolean setDocInfo = false;
	private boolean clearDocInfo = false;
	private boolean pdfaAttachmentsAuto = false;
	private boolean pdfaRemoveForbiddenAttachments = false;
	/**
	 * Outcome fields, reset at the start of each run and filled in only for PDF/A runs.
	 */
	private int pdfaPartUsed;
	private int pdfaAttachmentsRemoved;
	private PdfaAttachmentsPass attachmentsPass;
	private boolean forcePdfaConformance = false;
	private boolean convertAllSimpleFonts = false;
	private String title;
	private String author;
	private String subject;
	private String keywords;
	private String creator;

	public void setStandard(Standard standard) {
		this.standard = standard == null ? Standard.PLAIN : standard;
	}

	public void setPdfaPart(int pdfaPart) {
		this.pdfaPart = pdfaPart;
	}

	public void setPdfaConformance(String pdfaConformance) {
		this.pdfaConformance = pdfaConformance;
	}

	public void setPdfaIccProfile(String pdfaIccProfile) {
		this.pdfaIccProfile = pdfaIccProfile;
	}

	public void setPdfaOutputCondition(String pdfaOutputCondition) {
		this.pdfaOutputCondition = pdfaOutputCondition;
	}

	public void setPdfaRegistryName(String pdfaRegistryName) {
		this.pdfaRegistryName = pdfaRegistryName;
	}

	public void setPdfxVersion(String pdfxVersion) {
		this.pdfxVersion = pdfxVersion;
	}

	public void setPdfxOutputCondition(String pdfxOutputCondition) {
		this.pdfxOutputCondition = pdfxOutputCondition;
	}

	public void setPdfxRegistryName(String pdfxRegistryName) {
		this.pdfxRegistryName = pdfxRegistryName;
	}

	public void setPdfxIccProfile(String pdfxIccProfile) {
		this.pdfxIccProfile = pdfxIccProfile;
	}

	public void setPdfxConditionText(String pdfxConditionText) {
		this.pdfxConditionText = pdfxConditionText;
	}

	public void setPdfxInfo(String pdfxInfo) {
		this.pdfxInfo = pdfxInfo;
	}

	public void setPdfxTitle(String title, String fallback) {
		this.pdfxTitle = title;
		this.pdfxFallbackTitle = fallback;
	}

	public void setColorConversion(String colorConversion) {
		// Stored lowercased; buildPasses acts on "gray", "mono", "rgb", "cmyk" and "adjust", and
		// any other value adds no color pass.
		this.colorConversion = colorConversion == null || colorConversion.isEmpty() ? "none"
				: colorConversion.toLowerCase();
	}

	public void setCmykBlackOnlyK(boolean cmykBlackOnlyK) {
		this.cmykBlackOnlyK = cmykBlackOnlyK;
	}

	public void setCmykGroupSpace(boolean cmykGroupSpace) {
		this.cmykGroupSpace = cmykGroupSpace;
	}

	public void setColorAdjustment(int brightness, int contrast, int saturation, int hue) {
		this.colorAdjustment = new int[] { brightness, contrast, saturation, hue };
	}

	public void setWebOptimize(boolean webOptimize) {
		this.webOptimize = webOptimize;
	}

	public void setPdfVersion(String pdfVersion) {
		this.pdfVersion = pdfVersion;
	}

	public void setJpegQuality(float jpegQuality) {
		this.jpegQuality = jpegQuality;
	}

	public void setColorImageFilter(String filter) {
		this.colorImageFilter = ImageRecompressPass.parseFilter(filter);
	}

	public void setGrayImageFilter(String filter) {
		this.grayImageFilter = ImageRecompressPass.parseFilter(filter);
	}

	public void setMonoImageFilter(String filter) {
		this.monoImageFilter = ImageRecompressPass.parseFilter(filter);
	}

	public void setUseResolution(boolean useResolution) {
		this.useResolution = useResolution;
	}

	public void setColorDpi(int dpi) {
		this.colorImageDpi = dpi;
	}

	public void setGrayDpi(int dpi) {
		this.grayImageDpi = dpi;
	}

	public void setMonoDpi(int dpi) {
		this.monoImageDpi = dpi;
	}

	public void setEmbedFonts(boolean embedFonts) {
		this.embedFonts = embedFonts;
	}

	public void setSubsetFonts(boolean subsetFonts) {
		this.subsetFonts = subsetFonts;
	}

	public void setPreserveAnnotations(boolean preserveAnnotations) {
		this.preserveAnnotations = preserveAnnotations;
	}

	public void setAutoRotate(boolean autoRotate) {
		this.autoRotate = autoRotate;
	}

	public void setDocumentInfo(boolean setDocInfo) {
		this.setDocInfo = setDocInfo;
	}

	public void setClearDocInfo(boolean clearDocInfo) {
		this.clearDocInfo = clearDocInfo;
	}

	public void setPdfaAttachmentsAuto(boolean pdfaAttachmentsAuto) {
		this.pdfaAttachmentsAuto = pdfaAttachmentsAuto;
	}

	public void setPdfaRemoveForbiddenAttachments(boolean pdfaRemoveForbiddenAttachments) {
		this.pdfaRemoveForbiddenAttachments = pdfaRemoveForbiddenAttachments;
	}

	public int getPdfaPartUsed() {
		return pdfaPartUsed;
	}

	public int getPdfaAttachmentsRemoved() {
		return pdfaAttachmentsRemoved;
	}

	public void setForcePdfaConformance(boolean forcePdfaConformance) {
		this.forcePdfaConformance = forcePdfaConformance;
	}

	public void setConvertAllSimpleFonts(boolean convertAllSimpleFonts) {
		this.convertAllSimpleFonts = convertAllSimpleFonts;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	/**
	 * Runs a single pass outside the pipeline and drops cached resources afterwards, as distill
	 * does after each pass.
	 */
	public static void convertToGray(PDDocument doc) throws IOException {
		new ColorConvertPass(ColorConvertPass.Target.GRAY).run(doc);
		doc.setResourceCache(new DefaultResourceCache());
	}

	public static void alignFontProgramWidths(PDDocument doc) throws IOException {
		new FontProgramWidthPass().run(doc);
		doc.setResourceCache(new DefaultResourceCache());
	}

	public void distill(File input, File output) throws IOException {
		ensureSupported();
		onProgress("Loading");
		// The document stays open through save and is closed by try-with-resources even when a
		// pass throws.
		try (PDDocument doc = Loader.loadPDF(input)) {
			if (doc.isEncrypted()) {
				// Marks encryption for removal, so the saved output is written unencrypted.
				doc.setAllSecurityToBeRemoved(true);
			}
			// Snapshots the fields that the auto-upgrade and applyVersion overwrite; the finally
			// block restores them.
			int configuredPart = pdfaPart;
			String configuredConformance = pdfaConformance;
			String configuredVersion = pdfVersion;
			pdfaPartUsed = 0;
			pdfaAttachmentsRemoved = 0;
			attachmentsPass = null;
			try {
				// With auto mode, part 2 and one embedded file, the run becomes PDF/A-3B;
				// buildPasses then skips the attachment-removal pass, because it requires a part
				// below 3.
				if (standard == Standard.PDFA && pdfaAttachmentsAuto && pdfaPart < 3
						&& PdfaAttachmentsPass.countEmbeddedFiles(doc) > 0) {
					pdfaPart = 3;
					pdfaConformance = "B";
				}

				// Both values must be set before buildPasses, which reads them for the JBIG2,
				// image and CMYK passes.
				jbig2 = jbig2Allowed(doc);
				pdfxCondition = standard == Standard.PDFX
						? PdfxPass.resolve(pdfxIccProfile, pdfxOutputCondition, pdfxRegistryName, pdfxConditionText,
								pdfxInfo)
						: null;
				List<Pass> passes = buildPasses();
				int step = 0;
				for (Pass pass : passes) {
					// Produces messages such as "[3/12] FontEmbed" from stepName.
					onProgress(String.format("[%d/%d] %s", ++step, passes.size(), stepName(pass)));
					pass.run(doc);

					// A fresh cache keeps the next pass from reusing fonts, color spaces or other
					// resources cached before this pass changed them.
					doc.setResourceCache(new DefaultResourceCache());
				}
				// applyVersion may overwrite pdfVersion, and save reads it through
				// requiresClassicXref, so it must run before save.
				applyVersion(doc);
				if (standard == Standard.PDFA) {
					pdfaPartUsed = pdfaPart;
					pdfaAttachmentsRemoved = attachmentsPass == null ? 0 : attachmentsPass.removed();
				}
				save(doc, output);
			} finally {
				pdfaPart = configuredPart;
				pdfaConformance = configuredConformance;
				pdfVersion = configuredVersion;
			}
		}
	}

	private void save(PDDocument doc, File output) throws IOException {
		// Fast web view takes priority: when it is set, the classic-xref check is never consulted.
		if (webOptimize) {
			onProgress("Saving (fast web view)");
			LinearizedSave.save(doc, output);
		} else if (requiresClassicXref()) {
			onProgress("Saving");
			// NO_COMPRESSION keeps object streams out of the file, so it is written with a plain
			// cross-reference table.
			doc.save(output, CompressParameters.NO_COMPRESSION);
		} else {
			onProgress("Saving");
			doc.save(output);
		}
		onProgress("Done");
	}

	/**
	 * Hook for subclasses; the default ignores the stage messages sent during loading, each pass,
	 * saving and completion.
	 */
	protected void onProgress(String message) {
	}

	/**
	 * For example, FontEmbedPass becomes "FontEmbed"; class names without the suffix are returned
	 * unchanged.
	 */
	private static String stepName(Pass pass) {
		String n = pass.getClass().getSimpleName();
		return n.endsWith("Pass") ? n.substring(0, n.length() - "Pass".length()) : n;
	}

	/**
	 * Builds a new list per run, and its order is the execution order; it also stores
	 * attachmentsPass so distill can read the removal count.
	 */
	private List<Pass> buildPasses() {
		List<Pass> passes = new ArrayList<Pass>();

		if (standard == Standard.PDFA && pdfaRemoveForbiddenAttachments && pdfaPart < 3) {
			attachmentsPass = new PdfaAttachmentsPass(pdfaPart);
			passes.add(attachmentsPass);
		}

		if (standard == Standard.PDFX) {
			passes.add(PdfDistiller::removeEmbeddedFiles);
		}

		// When JBIG2 output is not allowed, existing JBIG2 images are re-encoded early, before any
		// image or color pass.
		if (!jbig2) {
			passes.add(new Jbig2ReencodePass());
		}

		if (standard == Standard.PDFX) {
			passes.add(new JpxReencodePass());
		}
		if (standard == Standard.PDFX) {
			passes.add(PdfDistiller::flattenLayers);
		}

		// PDF/X flattens widgets, forms and transparency at 300 dpi before color conversion and
		// font work.
		if (standard == Standard.PDFX) {
			passes.add(new WidgetDingbatsPass());
			passes.add(new FormFlattenPass());
			if (preserveAnnotations) {
				passes.add(AnnotationTypePass.forPdfx());
			}
			passes.add(new TransparencyFlattenPass(300f, true));
		}
		// PDF/A flattens forms only for part 1 or when conformance is forced.
		if (standard == Standard.PDFA && (pdfaPart == 1 || forcePdfaConformance)) {
			passes.add(new FormFlattenPass());
		}

		if (standard == Standard.PDFA && preserveAnnotations) {
			passes.add(new AnnotationAppearancePass());
		}

		if (standard == Standard.PDFA && forcePdfaConformance && pdfaPart == 1) {
			passes.add(new ImageSoftMaskCompositePass());
		}

		// Part 1 also flattens transparency at 150 dpi and gets the annotation transparency and
		// type passes; other PDF/A parts get only the type pass built with false.
		if (standard == Standard.PDFA && pdfaPart == 1) {
			passes.add(new TransparencyFlattenPass(150f));
			if (preserveAnnotations) {
				passes.add(new AnnotationTransparencyPass());
				passes.add(new AnnotationTypePass());
			}
		} else if (standard == Standard.PDFA && preserveAnnotations) {
			passes.add(new AnnotationTypePass(false));
		}

		// This local value, not the field, decides the color pass, so a resolved PDF/X condition
		// can override the configured conversion.
		String colorConversion = effectiveColorConversion();
		if ("gray".equals(colorConversion)) {
			passes.add(new ColorConvertPass(ColorConvertPass.Target.GRAY));
		} else if ("mono".equals(colorConversion)) {
			ColorConvertPass mono = new ColorConvertPass(ColorConvertPass.Target.MONO);
			mono.setJbig2(jbig2);
			passes.add(mono);
		} else if ("rgb".equals(colorConversion)) {
			passes.add(new ColorConvertPass(ColorConvertPass.Target.RGB));
		} else if ("cmyk".equals(colorConversion)) {
			// The CMYK pass receives the PDF/X condition's ICC data when one was resolved, and
			// null otherwise.
			ColorConvertPass cmyk = new ColorConvertPass(ColorConvertPass.Target.CMYK, cmykBlackOnlyK, null,
					pdfxCondition != null ? pdfxCondition.icc : null);
			cmyk.setCmykGroupSpace(cmykGroupSpace);
			passes.add(cmyk);
		} else if ("adjust".equals(colorConversion)) {
			ColorAdjustment adjustment = new ColorAdjustment(colorAdjustment[0], colorAdjustment[1], colorAdjustment[2],
					colorAdjustment[3]);
			// An all-neutral adjustment adds no pass at all.
			if (!adjustment.isIdentity()) {
				passes.add(new ColorConvertPass(ColorConvertPass.Target.ADJUST, false, adjustment));
			}
		}

		if (useResolution) {
			passes.add(new DownsamplePass(colorImageDpi, grayImageDpi, monoImageDpi));
		}
		if (needsImagePass()) {
			ImageRecompressPass recompress = new ImageRecompressPass(jpegQuality, colorImageFilter, grayImageFilter,
					monoImageFilter);
			recompress.setJbig2(jbig2);
			passes.add(recompress);
		}

		// The flag passed in is true for PDF/A and PDF/X runs.
		if (embedFonts) {
			passes.add(new FontEmbedPass(standard != Standard.PLAIN));
		}

		// Program widths are aligned before subsetting, and on every PDF/A run even without
		// subsetting.
		if (subsetFonts || standard == Standard.PDFA) {
			passes.add(new FontProgramWidthPass());
		}

		if (subsetFonts) {
			passes.add(new FontSubsetPass());
		}

		if (standard == Standard.PDFA) {
			passes.add(new FontConformancePass(convertAllSimpleFonts));
		}

		if (!preserveAnnotations) {
			passes.add(new AnnotationPass());
		}

		if (autoRotate) {
			passes.add(new PageRotationPass());
		}

		if (setDocInfo || clearDocInfo) {
			passes.add(new DocInfoPass(clearDocInfo, title, author, subject, keywords, creator));
		}

		// Always added; its second argument is false only for PDF/A.
		passes.add(new DocDatesPass(clearDocInfo, standard != Standard.PDFA));

		if (standard == Standard.PDFA) {
			passes.add(new WidgetDingbatsPass());
		}
		// The standard-specific pass is added last, so it sees the content as every earlier pass
		// left it.
		if (standard == Standard.PDFA) {
			PdfaPass pdfaPass = new PdfaPass(pdfaPart, pdfaConformance, pdfaIccProfile, pdfaOutputCondition,
					pdfaRegistryName, forcePdfaConformance);
			pdfaPass.setClearDocInfo(clearDocInfo);
			passes.add(pdfaPass);
		} else if (standard == Standard.PDFX) {
			passes.add(new PdfxPass(pdfxVersion, pdfxCondition, pdfxTitle, pdfxFallbackTitle));
		}
		return passes;
	}

	/**
	 * Counts embedded files first, so an input without attachments is left untouched and nothing
	 * is logged.
	 */
	private static void removeEmbeddedFiles(PDDocument doc) {
		int count = PdfaAttachmentsPass.countEmbeddedFiles(doc);
		if (count > 0) {
			PdfaPass.stripEmbeddedFiles(doc);
			Logger.getLogger(PdfDistiller.class.getName())
					.info("PDF/X: " + count + " embedded file(s) removed (ISO 15930-6 permits none)");
		}
	}

	private static void flattenLayers(PDDocument doc) throws IOException {
		if (PdfLayerFlattener.hasLayers(doc)) {
			PdfLayerFlattener flattener = new PdfLayerFlattener(doc);
			// NullLogger discards the flattener's own log output.
			flattener.setLogger(new NullLogger());
			flattener.flatten();
		}
	}

	/**
	 * For PDF/X with a resolved condition, "gray" and "mono" are kept; any other setting, "none"
	 * included, follows the condition: CMYK gives "cmyk", a "GRAY" space gives "gray", and
	 * anything else gives "rgb".
	 */
	private String effectiveColorConversion() {
		if (standard == Standard.PDFX && pdfxCondition != null) {
			if (!"gray".equals(colorConversion) && !"mono".equals(colorConversion)) {
				return pdfxCondition.isCmyk() ? "cmyk" : "GRAY".equals(pdfxCondition.space) ? "gray" : "rgb";
			}
		}
		return colorConversion;
	}

	/**
	 * With all defaults (quality -1, resolution off, every filter AUTO) no recompression pass is
	 * added.
	 */
	private boolean needsImagePass() {
		return jpegQuality >= 0 || useResolution || colorImageFilter != ImageRecompressPass.Filter.AUTO
				|| grayImageFilter != ImageRecompressPass.Filter.AUTO
				|| monoImageFilter != ImageRecompressPass.Filter.AUTO;
	}

	/**
	 * PDF/X never allows JBIG2 and PDF/A always does. Otherwise the configured version wins over
	 * the file's own when it parses; an unparsable string falls back to the file's version. For
	 * example, "1.3" gives false and "1.4" gives true.
	 */
	private boolean jbig2Allowed(PDDocument doc) {
		if (standard == Standard.PDFX) {
			return false;
		}
		if (standard == Standard.PDFA) {
			return true;
		}
		float version = doc.getVersion();
		if (pdfVersion != null && !pdfVersion.isEmpty()) {
			try {
				version = Float.parseFloat(pdfVersion);
			} catch (NumberFormatException ignored) {
			}
		}
		return version >= 1.4f;
	}

	private void applyVersion(PDDocument doc) {
		if (standard == Standard.PDFA) {
			// Part 1 maps to 1.4, part 4 to 2.0, and every other part to 1.7.
			pdfVersion = pdfaPart == 1 ? "1.4" : pdfaPart == 4 ? "2.0" : "1.7";
		} else if (standard == Standard.PDFX) {
			pdfVersion = "1.4";
		}
		if (pdfVersion == null || pdfVersion.isEmpty()) {
			return;
		}
		try {
			float v = Float.parseFloat(pdfVersion);
			// Both the header version and the catalog version are set; an unparsable string leaves
			// the document unchanged.
			doc.getDocument().setVersion(v);
			doc.getDocumentCatalog().setVersion(pdfVersion);
		} catch (NumberFormatException ignored) {
		}
	}

	/**
	 * For example, "1.4" needs a classic table and "1.7" does not; with no parsable version, only
	 * PDF/A-1 does.
	 */
	private boolean requiresClassicXref() {
		if (pdfVersion != null && !pdfVersion.isEmpty()) {
			try {
				return Float.parseFloat(pdfVersion) < 1.5f;
			} catch (NumberFormatException ignored) {
			}
		}

		return standard == Standard.PDFA && pdfaPart == 1;
	}

	/** PdfaPass writes parts 1 to 3 at levels A and B, from part 2 also U; PdfxPass writes PDF/X-3:2003. */
	private void ensureSupported() throws UnsupportedProfileException {
		// A null conformance becomes empty and is rejected; the value is trimmed and uppercased,
		// so " u " with part 2 passes.
		String level = pdfaConformance == null ? "" : pdfaConformance.trim().toUpperCase();
		// && binds tighter than ||, so "U" is accepted only when the part is above 1: PDF/A-2U
		// passes and PDF/A-1U throws.
		if (standard == Standard.PDFA && (pdfaPart < 1 || pdfaPart > 3
				|| !(level.equals("A") || level.equals("B") || level.equals("U") && pdfaPart > 1))) {
			throw new UnsupportedProfileException("PDF/A-" + pdfaPart + level + " is not supported");
		}
		// A null or empty PDF/X version is accepted.
		if (standard == Standard.PDFX && pdfxVersion != null && !pdfxVersion.isEmpty()
				&& !pdfxVersion.equals("PDF/X-3:2003")) {
			throw new UnsupportedProfileException(pdfxVersion + " is not supported");
		}
	}
}
