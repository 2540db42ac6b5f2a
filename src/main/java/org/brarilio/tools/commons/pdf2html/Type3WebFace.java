package org.brarilio.tools.commons.pdf2html;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType3CharProc;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.font.PDVectorFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

/**
 * A web font made from the glyph procedures of one Type 3 font. Glyphs are collected while the
 * pages are painted ({@link #emit}), each bound to a codepoint of this face, and turned into a
 * glyf TrueType face once painting is done ({@link #build}). A glyph is its charproc: codes
 * sharing one charproc share one glyph. Outlines are in 1000 units per em, where 1 em is one
 * text-space unit (FontMatrix x 1000).
 */
final class Type3WebFace {
    private static final Logger LOG = Logger.getLogger(Type3WebFace.class.getName());

    /** A glyph held by this face: where its charproc came from and the codepoint bound to it. */
    private record Held(COSBase proc, PDType3Font font, int code, int cp) {
    }

    /** Held glyphs in binding order. */
    private final List<Held> order = new ArrayList<>();
    /** charproc stream -> held glyph */
    private final Map<COSBase, Held> held = new IdentityHashMap<>();
    /** codepoint -> charproc stream bound to it */
    private final Map<Integer, COSBase> bound = new HashMap<>();
    /** charproc stream -> outline (1000 upem), or null when it cannot be an outline */
    private final Map<COSBase, Area> outlines = new IdentityHashMap<>();
    /**
     * Codepoints for glyphs whose text cannot be bound start at U+E000, the first private-use
     * codepoint. The counter only moves forward, and a private-use codepoint already bound as a
     * glyph's own text is skipped.
     */
    private int nextPua = 0xE000;

    /**
     * Binds the glyph of {@code code} to a codepoint of this face and returns the text that
     * draws it: {@code text} itself when it is a single codepoint still free here, otherwise a
     * private-use codepoint. Null when the glyph cannot be an outline (its charproc draws
     * images, inline images or shadings, or nothing at all) or when it {@link #conflicts}.
     */
    String emit(PDType3Font font, int code, String text) {
        COSBase proc = procOf(font, code);
        if (proc == null) {
            return null;
        }
        // A charproc already held returns its codepoint whatever the text now is, because codes
        // sharing one charproc share one glyph.
        Held h = held.get(proc);
        if (h != null) {
            return new String(Character.toChars(h.cp()));
        }
        // The outline is cached, so the check inside conflicts does not run the charproc a second
        // time.
        if (outline(font, code, proc) == null || conflicts(font, code, text)) {
            return null;
        }
        int cp = ownCodepoint(text);
        if (cp < 0) {
            // ownCodepoint accepts private-use text as a glyph's own codepoint, so the counter
            // must step over those.
            while (bound.containsKey(nextPua)) {
                nextPua++;
            }
            // Once the counter passes U+F8FF, every later glyph that needs a private-use codepoint
            // gets null.
            if (nextPua > 0xF8FF) {
                return null; //private-use area used up
            }
            // The counter stays on this value; the next call skips it because it is now in bound.
            cp = nextPua;
        }
        // All three maps are kept in step: order fixes the glyph ids in build, held maps a
        // charproc to its glyph, and bound maps a codepoint to its charproc.
        h = new Held(proc, font, code, cp);
        order.add(h);
        held.put(proc, h);
        bound.put(cp, proc);
        return new String(Character.toChars(cp));
    }

    /**
     * True when the codepoint {@code text} needs is already bound in this face to another glyph;
     * the caller then tries the next face of the font.
     */
    boolean conflicts(PDType3Font font, int code, String text) {
        int cp = ownCodepoint(text);
        if (cp < 0) {
            return false; //takes a private-use codepoint, which never conflicts
        }
        COSBase proc = procOf(font, code);
        // Already held, undrawable or missing glyphs are not conflicts; emit returns null or the
        // held codepoint for those itself.
        if (proc == null || held.containsKey(proc) || outline(font, code, proc) == null) {
            return false;
        }
        COSBase other = bound.get(cp);
        return other != null && other != proc;
    }

    /** Whether this face holds the glyph of {@code code}. */
    boolean holds(PDType3Font font, int code) {
        COSBase proc = procOf(font, code);
        return proc != null && held.containsKey(proc);
    }

    /**
     * The glyf TrueType face of the held glyphs, or null when there are none. Advances are the
     * glyph widths through the FontMatrix, times 1000.
     */
    byte[] build(PDFont type3Font) throws Exception {
        // A glyph id is its index in these lists, and id 0 is kept for .notdef.
        List<int[][]> glyphs = new ArrayList<>();
        List<Integer> advances = new ArrayList<>();
        List<int[]> bboxes = new ArrayList<>();
        // glyph 0 = .notdef
        glyphs.add(new int[0][]);
        advances.add(500);
        bboxes.add(new int[] {0, 0, 0, 0});
        TreeMap<Integer, Integer> cmapMap = new TreeMap<>();
        for (Held h : order) {
            // A held glyph always has a cached outline, since emit holds only glyphs with one. A
            // glyph that flattens to no contours, or one past the 16-bit glyph count, gets no cmap
            // entry.
            int[][] contours = CffFontRebuilder.flatten(new GeneralPath(outlines.get(h.proc())));
            if (contours.length == 0 || glyphs.size() >= 0xFFFF) {
                continue;
            }
            int adv;
            try {
                // Glyph-space width through the FontMatrix x scale gives text space, and times
                // 1000 gives font units. For example, 500 x 0.001 x 1000 = 500.
                adv = Math.round(h.font().getWidth(h.code())
                        * h.font().getFontMatrix().getScaleX() * 1000);
            }
            catch (Exception e) {
                // An unreadable width gives a zero advance, and a negative one is clamped to 0
                // below.
                adv = 0;
            }
            cmapMap.put(h.cp(), glyphs.size());
            glyphs.add(contours);
            advances.add(Math.max(0, adv));
            bboxes.add(CffFontRebuilder.bbox(contours));
        }
        // Only .notdef means there are no drawable glyphs.
        if (glyphs.size() <= 1) {
            return null;
        }
        return CffFontRebuilder.assemble(type3Font, glyphs, advances, bboxes, cmapMap, null);
    }

    /**
     * The charproc's COS object is the identity key of every map here. A failed lookup counts as
     * no glyph.
     */
    private static COSBase procOf(PDType3Font font, int code) {
        try {
            PDType3CharProc proc = font.getCharProc(code);
            return proc == null ? null : proc.getCOSObject();
        }
        catch (Exception e) {
            return null;
        }
    }

    /** The charproc's outline, worked out once per charproc. */
    private Area outline(PDType3Font font, int code, COSBase proc) {
        // A null outline is cached as well, so a declined or failing charproc is run only once.
        if (outlines.containsKey(proc)) {
            return outlines.get(proc);
        }
        Area a = null;
        try {
            a = new OutlineEngine().run(font.getCharProc(code));
        }
        catch (Exception e) {
            LOG.log(Level.FINE, "type3 charproc outline failed", e);
        }
        // A failure is stored as null, just like a declined charproc.
        outlines.put(proc, a);
        return a;
    }

    /** The single codepoint {@code text} stands for when a face can bind it, else -1. */
    private static int ownCodepoint(String text) {
        // Text of several codepoints, such as a ligature, always takes a private-use codepoint.
        // For example, "A" binds 0x41, while " " and anything above U+FFFD give -1.
        if (text == null || text.isEmpty() || text.codePointCount(0, text.length()) != 1) {
            return -1;
        }
        int cp = text.codePointAt(0);
        // Space and controls are not bound to drawn glyphs; the cmap holds the BMP only.
        return cp > 0x20 && cp < 0xFFFE && !Character.isISOControl(cp) ? cp : -1;
    }

    /**
     * Runs one charproc and collects what it paints as one area: fills with their winding rule,
     * strokes widened to their outline, text of other fonts by its glyph outlines. The CTM starts
     * at the FontMatrix (the charproc's matrix), so the area is in text space and is scaled by
     * 1000 at the end.
     */
    private static final class OutlineEngine extends PDFGraphicsStreamEngine {
        /**
         * The engine hands over path points already mapped by the CTM, so this path is in the
         * charproc's text space.
         */
        private final GeneralPath path = new GeneralPath();
        private final Area ink = new Area();
        private boolean declined;

        OutlineEngine() {
            super(new PDPage());
        }

        /** The charproc's outline, or null when it draws images or shadings, or nothing. */
        Area run(PDType3CharProc proc) throws IOException {
            if (proc == null) {
                return null;
            }
            processChildStream(proc, new PDPage());
            // One image or shading declines the whole glyph, even if other parts were inked. A
            // charproc that only clips or draws nothing also gives null.
            if (declined || ink.isEmpty()) {
                return null;
            }
            // 1 text-space unit becomes 1000 font units.
            ink.transform(AffineTransform.getScaleInstance(1000, 1000));
            return ink;
        }

        @Override
        public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
            path.moveTo(p0.getX(), p0.getY());
            path.lineTo(p1.getX(), p1.getY());
            path.lineTo(p2.getX(), p2.getY());
            path.lineTo(p3.getX(), p3.getY());
            path.closePath();
        }

        @Override
        public void drawImage(PDImage pdImage) {
            declined = true; //images and inline images have no outline
        }

        @Override
        public void shadingFill(COSName shadingName) {
            declined = true;
        }

        @Override
        public void clip(int windingRule) {
            //a clip is not ink; the path stays for the painting operator that follows
        }

        @Override
        public void moveTo(float x, float y) {
            path.moveTo(x, y);
        }

        @Override
        public void lineTo(float x, float y) {
            path.lineTo(x, y);
        }

        @Override
        public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
            path.curveTo(x1, y1, x2, y2, x3, y3);
        }

        @Override
        public Point2D getCurrentPoint() {
            // The engine asks for this when an operator starts a curve at the current point. It is
            // null while the path is empty.
            return path.getCurrentPoint();
        }

        @Override
        public void closePath() {
            path.closePath();
        }

        @Override
        public void endPath() {
            // The n operator ends a path without painting it, which is usually after a clip.
            path.reset();
        }

        @Override
        public void strokePath() {
            addStroke();
            path.reset();
        }

        @Override
        public void fillPath(int windingRule) {
            addFill(windingRule);
            path.reset();
        }

        @Override
        public void fillAndStrokePath(int windingRule) {
            // Fill and stroke both read the same path, so it is reset only after both.
            addFill(windingRule);
            addStroke();
            path.reset();
        }

        @Override
        protected void showFontGlyph(Matrix textRenderingMatrix, PDFont font, int code, Vector displacement)
                throws IOException {
            // Text in fonts that are not PDVectorFont adds no ink, but it does not decline the
            // glyph either.
            if (font instanceof PDVectorFont vf) {
                GeneralPath gp = vf.getNormalizedPath(code);
                if (gp != null) {
                    // The FontMatrix is applied first (glyph units to text space) and the text
                    // rendering matrix second.
                    AffineTransform at = textRenderingMatrix.createAffineTransform();
                    at.concatenate(font.getFontMatrix().createAffineTransform());
                    ink.add(new Area(at.createTransformedShape(gp)));
                }
            }
        }

        /** Even-odd and nonzero fills both become plain areas here. */
        private void addFill(int windingRule) {
            // The path is copied so the reset that follows does not clear it. Area resolves the
            // winding rule when it is built.
            GeneralPath p = new GeneralPath(path);
            p.setWindingRule(windingRule);
            ink.add(new Area(p));
        }

        /** Widens the path in user space, where the line width applies, then maps it back. */
        private void addStroke() {
            PDGraphicsState gs = getGraphicsState();
            AffineTransform ctm = gs.getCurrentTransformationMatrix().createAffineTransform();
            try {
                // The inverse CTM takes the path back to user space, where line width, caps and
                // joins are defined. The stroked shape is then mapped forward again.
                Shape user = ctm.createInverse().createTransformedShape(path);
                float w = gs.getLineWidth();
                // A zero width is drawn 1 unit wide. A miter limit below 1 is raised, since
                // BasicStroke rejects it. PDF cap and join codes 0, 1 and 2 equal BasicStroke's
                // constants.
                BasicStroke stroke = new BasicStroke(w > 0 ? w : 1, gs.getLineCap(),
                        gs.getLineJoin(), Math.max(1, gs.getMiterLimit()));
                ink.add(new Area(ctm.createTransformedShape(stroke.createStrokedShape(user))));
            }
            catch (NoninvertibleTransformException e) {
                //degenerate CTM: the stroke has no area
            }
        }
    }
}
