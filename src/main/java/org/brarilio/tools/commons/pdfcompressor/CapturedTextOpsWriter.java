/*
 * Replays captured show-text operations into one content stream writer. Each distinct font is
 * registered under a generated RzF name in the /Font dictionary, and each non-default alpha and
 * blend combination becomes an RzGS ExtGState entry. Ops are grouped into q/cm/BT blocks that stay
 * open while CTM, fill colour, ExtGState name and, in stroking modes, stroke colour stay equal; a
 * change closes the block with ET/Q and opens a new one. Inside a block, text-state operators are
 * written only when their value differs from the last one written. Each op then gets its own Tm
 * before its original operands and operator.
 */
package org.brarilio.tools.commons.pdfcompressor;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.blend.BlendMode;
import org.apache.pdfbox.util.Matrix;

/**
 * Rewrites captured text operations as a consolidated stream: q/cm/BT ... ET/Q
 * blocks per change of CTM, colour or ExtGState, fonts registered in the given
 * /Resources, Tf/Tc/Tw/Tz/Ts/TL/Tr emitted only on change, rg (fill) plus RG/w
 * in stroking modes, and ExtGState (/ca, /CA, /BM) entries in the /ExtGState
 * dictionary. The original operands are written back unchanged.
 */
final class CapturedTextOpsWriter {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private CapturedTextOpsWriter() {
    }

    /**
     * Font and ExtGState names are numbered from 0 on each call. Ops are written in list order,
     * and setItem replaces any entry already stored under a generated name.
     */
    static void writeCapturedTextOps(List<CapturedTextOp> ops, ContentStreamWriter w,
                                     PDResources resources) throws IOException {
        // Fonts are keyed by their COS object identity.
        Map<COSBase, COSName> fontNameCache = new IdentityHashMap<>();
        // Suffix of the next generated font name, so fonts get RzF0, RzF1, … in order of first
        // use.
        int fontCounter = 0;
        // Fonts and ExtGStates go into the caller's /Resources, so the names written into the
        // stream resolve against the same dictionary.
        COSDictionary resDict = resources.getCOSObject();
        COSDictionary fontDict = resDict.getCOSDictionary(COSName.FONT);
        if (fontDict == null) {
            fontDict = new COSDictionary();
            resDict.setItem(COSName.FONT, fontDict);
        }
        // Created on demand, like /Font, so resolveExtGState always has a dictionary to add to.
        COSDictionary extGStateDict = resDict.getCOSDictionary(COSName.EXT_G_STATE);
        if (extGStateDict == null) {
            extGStateDict = new COSDictionary();
            resDict.setItem(COSName.EXT_G_STATE, extGStateDict);
        }
        // The key is the alpha and blend values as text, so ops with equal values share one RzGS
        // entry.
        Map<String, COSName> extGStateCache = new HashMap<>();
        // A one-element array, so resolveExtGState can advance the counter across calls.
        int[] extGStateCounter = {0};

        // null / NaN / -1 mark an unset state, which forces the next emission.
        Matrix lastCtm = null;
        float[] lastRgbColor = null;
        float[] lastStrokeRgbColor = null;
        float lastLineWidth = Float.NaN;
        COSName lastFontName = null;
        // NaN compares unequal to every float, NaN included, so the first != test after a reset is
        // always true.
        float lastFontSize = Float.NaN;
        float lastCharSpacing = Float.NaN;
        float lastWordSpacing = Float.NaN;
        float lastHorizScaling = Float.NaN;
        float lastRise = Float.NaN;
        float lastLeading = Float.NaN;
        // Tr values are 0 to 7, so -1 never matches a real mode.
        int lastRenderingMode = -1;
        COSName lastExtGStateName = null;
        // True between a written BT and its matching ET; the final check after the loop relies on
        // it.
        boolean blockOpen = false;

        for (CapturedTextOp op : ops) {
            // — Resolve/emit font resource -----------------------------------------
            COSBase fontCOS = op.font().getCOSObject();
            COSName fontName = fontNameCache.get(fontCOS);
            if (fontName == null) {
                // Post-increment: the first new font becomes RzF0 and the counter moves to 1.
                fontName = COSName.getPDFName("RzF" + fontCounter++);
                fontDict.setItem(fontName, fontCOS);
                fontNameCache.put(fontCOS, fontName);
            }

            // — CTM, colour or ExtGState change splits the block ---------------------
            Matrix curCtm = op.ctm();
            // lastCtm is null before the first op, and matrixEquals(non-null, null) is false, so
            // the first op always opens a block.
            boolean ctmChanged = !matrixEquals(curCtm, lastCtm);
            // Arrays.equals(array, null) is false for a non-null array, so the first op also
            // counts as a colour change.
            boolean colorChanged = !Arrays.equals(op.rgbColor(), lastRgbColor);
            int rmCur = op.renderingMode().intValue();
            // Modes 1, 2, 5 and 6 stroke the glyph outlines; only they need RG and w.
            boolean rmUsesStroke = rmCur == 1 || rmCur == 2 || rmCur == 5 || rmCur == 6;
            // In fill-only modes a different stroke colour is irrelevant and does not split the
            // block.
            boolean strokeColorChanged = rmUsesStroke
                    && !Arrays.equals(op.strokeRgbColor(), lastStrokeRgbColor);
            // Resolved for every op, even inside an open block, so its name can be compared with
            // the one in force; null means default values.
            COSName gsName = resolveExtGState(op.nonStrokingAlpha(), op.strokingAlpha(),
                    op.blendMode(), extGStateDict, extGStateCache, extGStateCounter);
            // Objects.equals treats two nulls as equal, so consecutive default-state ops stay in
            // one block.
            boolean gsChanged = !Objects.equals(gsName, lastExtGStateName);
            boolean needsNewBlock = ctmChanged || colorChanged || strokeColorChanged || gsChanged;
            if (blockOpen && needsNewBlock) {
                w.writeToken(Operator.getOperator("ET"));
                w.writeToken(Operator.getOperator("Q"));
                blockOpen = false;
                // Q restores the previous state, so everything is emitted again.
                lastFontName = null; lastFontSize = Float.NaN;
                lastCharSpacing = Float.NaN; lastWordSpacing = Float.NaN;
                lastHorizScaling = Float.NaN; lastRise = Float.NaN; lastLeading = Float.NaN;
                lastRenderingMode = -1;
                lastStrokeRgbColor = null;
                lastLineWidth = Float.NaN;
                // After Q the ExtGState is back to its default, so a non-null name must be written
                // with gs again.
                lastExtGStateName = null;
            }
            if (!blockOpen) {
                // q saves the graphics state, so this block's cm, gs and colours are undone by its
                // Q.
                w.writeToken(Operator.getOperator("q"));
                // Operands in PDF cm order a b c d e f: scaleX, shearY, shearX, scaleY,
                // translateX, translateY.
                w.writeTokens(new Object[]{
                        new COSFloat(curCtm.getScaleX()),
                        new COSFloat(curCtm.getShearY()),
                        new COSFloat(curCtm.getShearX()),
                        new COSFloat(curCtm.getScaleY()),
                        new COSFloat(curCtm.getTranslateX()),
                        new COSFloat(curCtm.getTranslateY())
                });
                w.writeToken(Operator.getOperator("cm"));
                // A null name means default alpha and blend, which the restored state already has.
                if (gsName != null) {
                    w.writeTokens(new Object[]{gsName});
                    w.writeToken(Operator.getOperator("gs"));
                    lastExtGStateName = gsName;
                }
                // The fill colour is always emitted at block start, after this block's cm.
                emitRgbColor(op.rgbColor(), w);
                // The stroke colour is written at block start only in stroking modes, matching the
                // strokeColorChanged test.
                if (rmUsesStroke) {
                    emitStrokeRgbColor(op.strokeRgbColor(), w);
                    lastStrokeRgbColor = op.strokeRgbColor();
                }
                // BT resets the text matrix, which is why each op writes its own Tm below.
                w.writeToken(Operator.getOperator("BT"));
                blockOpen = true;
                // These two are not cleared on block close, because they describe the block now
                // open and decide when it splits.
                lastCtm = curCtm;
                lastRgbColor = op.rgbColor();
            }

            // — Emit text state only on change -----------------------------------------
            COSName fn = fontName;
            float fs = op.fontSize();
            // A change of name or size rewrites Tf with both: the same font at 10 and then at 12
            // writes Tf again.
            if (!fn.equals(lastFontName) || fs != lastFontSize) {
                w.writeTokens(new Object[]{ fontName, new COSFloat(fs) });
                w.writeToken(Operator.getOperator("Tf"));
                lastFontName = fn;
                lastFontSize = fs;
            }
            float cs = op.charSpacing();
            // Exact float comparison: any difference, however small, writes a new Tc.
            if (cs != lastCharSpacing) {
                w.writeTokens(new Object[]{ new COSFloat(cs) });
                w.writeToken(Operator.getOperator("Tc"));
                lastCharSpacing = cs;
            }
            float ws = op.wordSpacing();
            if (ws != lastWordSpacing) {
                w.writeTokens(new Object[]{ new COSFloat(ws) });
                w.writeToken(Operator.getOperator("Tw"));
                lastWordSpacing = ws;
            }
            float hz = op.horizScaling();
            if (hz != lastHorizScaling) {
                w.writeTokens(new Object[]{ new COSFloat(hz) });
                w.writeToken(Operator.getOperator("Tz"));
                lastHorizScaling = hz;
            }
            float rise = op.rise();
            if (rise != lastRise) {
                w.writeTokens(new Object[]{ new COSFloat(rise) });
                w.writeToken(Operator.getOperator("Ts"));
                lastRise = rise;
            }
            float leading = op.leading();
            if (leading != lastLeading) {
                w.writeTokens(new Object[]{ new COSFloat(leading) });
                w.writeToken(Operator.getOperator("TL"));
                lastLeading = leading;
            }
            // This is the same value as rmCur. Writing it here, after the reset, puts Tr inside
            // BT, where text-state operators apply.
            int rm = op.renderingMode().intValue();
            if (rm != lastRenderingMode) {
                w.writeTokens(new Object[]{ COSInteger.get(rm) });
                w.writeToken(Operator.getOperator("Tr"));
                lastRenderingMode = rm;
            }
            // Stroking modes: RG and w only on change.
            if (rmUsesStroke) {
                if (!Arrays.equals(op.strokeRgbColor(), lastStrokeRgbColor)) {
                    emitStrokeRgbColor(op.strokeRgbColor(), w);
                    lastStrokeRgbColor = op.strokeRgbColor();
                }
                // There is no w at block start, so after Q has reset lastLineWidth to NaN, the
                // first stroking op of a block writes it here.
                if (op.lineWidth() != lastLineWidth) {
                    w.writeTokens(new Object[]{ new COSFloat(op.lineWidth()) });
                    w.writeToken(Operator.getOperator("w"));
                    lastLineWidth = op.lineWidth();
                }
            }

            // An absolute Tm per op positions each run independently of the op written before it.
            Matrix tm = op.textMatrix();
            w.writeTokens(new Object[]{
                    new COSFloat(tm.getScaleX()),
                    new COSFloat(tm.getShearY()),
                    new COSFloat(tm.getShearX()),
                    new COSFloat(tm.getScaleY()),
                    new COSFloat(tm.getTranslateX()),
                    new COSFloat(tm.getTranslateY())
            });
            w.writeToken(Operator.getOperator("Tm"));

            // — Original operands and operator -----------------------------------------
            w.writeTokens(op.operands().toArray());
            w.writeToken(op.operator());
        }

        // Closes the last block; an empty op list writes nothing at all.
        if (blockOpen) {
            w.writeToken(Operator.getOperator("ET"));
            w.writeToken(Operator.getOperator("Q"));
        }
    }

    /**
     * Exact equality of all six components. null equals only null, so any matrix differs from the
     * unset state.
     */
    static boolean matrixEquals(Matrix a, Matrix b) {
        if (a == null || b == null) return a == b;
        return a.getScaleX() == b.getScaleX()
                && a.getShearY() == b.getShearY()
                && a.getShearX() == b.getShearX()
                && a.getScaleY() == b.getScaleY()
                && a.getTranslateX() == b.getTranslateX()
                && a.getTranslateY() == b.getTranslateY();
    }

    /**
     * Writes the first three entries as r g b, followed by rg (non-stroking colour).
     */
    static void emitRgbColor(float[] rgb, ContentStreamWriter w) throws IOException {
        w.writeTokens(new Object[]{ new COSFloat(rgb[0]), new COSFloat(rgb[1]), new COSFloat(rgb[2]) });
        w.writeToken(Operator.getOperator("rg"));
    }

    /**
     * As emitRgbColor, but with RG, which sets the stroking colour.
     */
    static void emitStrokeRgbColor(float[] rgb, ContentStreamWriter w) throws IOException {
        w.writeTokens(new Object[]{ new COSFloat(rgb[0]), new COSFloat(rgb[1]), new COSFloat(rgb[2]) });
        w.writeToken(Operator.getOperator("RG"));
    }

    /**
     * Get/create an ExtGState dictionary holding {@code /ca}, {@code /CA} (only
     * below 1.0) and {@code /BM} (only if not Normal). Returns {@code null} for
     * the default values (nothing to write). New entries are added to the given
     * {@code /ExtGState} dictionary and remembered in the cache.
     */
    static COSName resolveExtGState(float nonStrokingAlpha, float strokingAlpha, BlendMode blendMode,
                                    COSDictionary extGStateDict, Map<String, COSName> cache, int[] counter) {
        // Alphas at or above 1 count as opaque and need no entry.
        boolean defaultAlpha = nonStrokingAlpha >= 1f && strokingAlpha >= 1f;
        boolean defaultBlend = blendMode == null || blendMode == BlendMode.NORMAL;
        if (defaultAlpha && defaultBlend) return null;
        // Example: 0.5, 1.0 and a null blend give the key "0.5|1.0|Normal". null and NORMAL map to
        // the same text, so they share one entry.
        String key = nonStrokingAlpha + "|" + strokingAlpha + "|"
                + (blendMode == null ? "Normal" : blendMode.toString());
        COSName existing = cache.get(key);
        if (existing != null) return existing;
        COSDictionary gs = new COSDictionary();
        gs.setItem(COSName.TYPE, COSName.EXT_G_STATE);
        // Only alphas below 1 are stored: a fill alpha of 0.5 with a stroke alpha of 1.0 writes
        // /ca alone.
        if (nonStrokingAlpha < 1f) gs.setFloat(COSName.CA_NS, nonStrokingAlpha);  // /ca
        if (strokingAlpha < 1f) gs.setFloat(COSName.CA, strokingAlpha);           // /CA
        if (!defaultBlend) gs.setItem(COSName.BM, blendMode.getCOSName());
        // Post-increment gives RzGS0, RzGS1, …, and the change is visible to the caller through
        // the shared array.
        COSName name = COSName.getPDFName("RzGS" + counter[0]++);
        extGStateDict.setItem(name, gs);
        cache.put(key, name);
        return name;
    }
}
