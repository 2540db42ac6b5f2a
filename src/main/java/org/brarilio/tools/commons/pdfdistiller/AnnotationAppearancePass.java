package org.brarilio.tools.commons.pdfdistiller;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.brarilio.tools.commons.text.PdfBoxAppearances;

/**
 * Keeps the annotation set close to what a viewer or printer actually shows,
 * and builds a normal appearance stream for annotations that lack one.
 * Unseen annotations are dropped first, so that no appearance has to be built
 * for something that would be removed anyway.
 */
final class AnnotationAppearancePass implements Pass {

    private static final Logger LOG =
            Logger.getLogger(AnnotationAppearancePass.class.getName());

    // Annotation flag bits, as defined by the PDF specification.
    /** Flag defining an annotation as invisible. */
    private static final int INVISIBLE = 1;
    /** Flag defining an annotation as hidden. */
    private static final int HIDDEN = 2;
    /** Flag defining an annotation as not viewable. */
    private static final int NO_VIEW = 32;

    /** Types an appearance is built for when they have none. */
    private static final Set<String> BUILT_TYPES = new HashSet<>(Arrays.asList(
            "Text", "FreeText", "Line", "Square", "Circle", "Polygon",
            "PolyLine", "Highlight", "Underline", "Squiggly", "StrikeOut",
            "Ink", "Caret", "FileAttachment"));

    /** The popup reference of a markup annotation. */
    private static final COSName POPUP = COSName.getPDFName("Popup");

    /** Whether a popup is shown open. */
    private static final COSName OPEN = COSName.getPDFName("Open");

    /** The annotation a reply is in reply to. */
    private static final COSName IRT = COSName.getPDFName("IRT");

    /** The reply type, "R" for a reply and "Group" for a grouped one. */
    private static final COSName RT = COSName.getPDFName("RT");

    @Override
    public void run(final PDDocument doc) {
        final int removed = removeUnseen(doc);
        int built = 0;
        // Runs after removal, so appearances are built only for annotations that remain.
        for (int p = 0; p < doc.getNumberOfPages(); p++) {
            COSArray annots = doc.getPage(p).getCOSObject()
                    .getCOSArray(COSName.ANNOTS);
            for (int i = 0; annots != null && i < annots.size(); i++) {
                if (annots.getObject(i) instanceof COSDictionary annot
                        && buildAppearance(doc, annot)) {
                    built++;
                }
            }
        }
        // Copied into final locals because the lambda cannot capture the non-final built counter.
        final int r = removed;
        final int b = built;
        LOG.fine(() -> "Annotations: " + r + " not shown removed, "
                + b + " appearances built");
    }

    /**
     * Removes annotations that are not shown, together with their popups,
     * and closes popups that are not shown.
     *
     * @param doc the document to process
     * @return the number of annotations removed
     */
    /*
     * A removed annotation may be the target of replies that are kept.
     * Their reply relation is taken out to avoid dangling references
     * towards a non-existing annotation.
     */
    static int removeUnseen(final PDDocument doc) {
        // Collected by identity across all pages, because a reply on one page may point at an
        // annotation removed from another page, and two distinct dictionaries with equal content
        // must stay distinct.
        Set<COSBase> removedAll = Collections
                .newSetFromMap(new IdentityHashMap<>());
        for (PDPage page : doc.getPages()) {
            COSArray annots = page.getCOSObject()
                    .getCOSArray(COSName.ANNOTS);
            if (annots == null) {
                continue;
            }
            Set<COSBase> removed = Collections
                    .newSetFromMap(new IdentityHashMap<>());
            // Walks backwards so that removing entry i does not shift the indexes still to be
            // visited.
            for (int i = annots.size() - 1; i >= 0; i--) {
                if (!(annots.getObject(i) instanceof COSDictionary annot)) {
                    continue;
                }
                // Popups are closed rather than removed.
                if (POPUP.equals(annot.getDictionaryObject(COSName.SUBTYPE))) {
                    closeIfUnseen(annot);
                } else if (isUnseen(annot)) {
                    annots.remove(i);
                    removed.add(annot);
                } else if (annot.getDictionaryObject(POPUP)
                        instanceof COSDictionary popup) {
                    // The popup of a shown annotation is closed if it is
                    // itself not shown.
                    closeIfUnseen(popup);
                }
            }
            // Runs after the loop, once every removed annotation of this page is known, so that
            // popups whose parent is removed are taken out too.
            PdfaAttachmentsPass.removePopupsOf(annots, removed);
            removedAll.addAll(removed);
        }
        // A second pass over all pages is needed because the removed set is only complete once
        // every page has been processed.
        if (!removedAll.isEmpty()) {
            for (PDPage page : doc.getPages()) {
                COSArray annots = page.getCOSObject()
                        .getCOSArray(COSName.ANNOTS);
                for (int i = 0; annots != null && i < annots.size(); i++) {
                    if (annots.getObject(i) instanceof COSDictionary annot
                            && removedAll.contains(
                                    annot.getDictionaryObject(IRT))) {
                        // The reply type is removed together with the reply target, because it has
                        // no meaning without it.
                        annot.removeItem(IRT);
                        annot.removeItem(RT);
                    }
                }
            }
        }
        // The count covers removed annotations only, not the popups taken out along with them or
        // the popups that were closed.
        return removedAll.size();
    }

    /**
     * @param annot an annotation dictionary
     * @return whether the annotation is not shown on screen
     */
    /*
     * The invisible flag only counts for subtypes outside the standard ones.
     */
    static boolean isUnseen(final COSDictionary annot) {
        // A missing flags entry counts as 0, so an annotation without flags is always shown.
        int flags = annot.getInt(COSName.F, 0);
        String type = annot.getDictionaryObject(COSName.SUBTYPE)
                instanceof COSName subtype ? subtype.getName() : "";
        // Hidden or no-view hides any subtype; for example, flags 1 on a "Square" keeps it, while
        // flags 2 removes it.
        return (flags & (HIDDEN | NO_VIEW)) != 0
                || (flags & INVISIBLE) != 0 && !AnnotationTypePass.STANDARD_TYPES.contains(type);
    }

    /**
     * Closes a popup that is not shown, and its parent too if the parent
     * carries an open state.
     *
     * @param popup a popup annotation dictionary
     */
    private static void closeIfUnseen(final COSDictionary popup) {
        if (!isUnseen(popup)) {
            return;
        }
        // Only the popup's open state is changed; the popup itself stays in the annotation array.
        popup.setBoolean(OPEN, false);
        if (popup.getDictionaryObject(COSName.PARENT)
                instanceof COSDictionary parent
                && parent.containsKey(OPEN)) {
            // The parent gets an open state only if it already carries one, so no new key is added
            // to it.
            parent.setBoolean(OPEN, false);
        }
    }

    /**
     * @param doc   the document the annotation belongs to
     * @param annot an annotation dictionary
     * @return whether an appearance was added
     */
    private static boolean buildAppearance(final PDDocument doc,
            final COSDictionary annot) {
        String type = annot.getDictionaryObject(COSName.SUBTYPE)
                instanceof COSName subtype ? subtype.getName() : "";
        // An existing normal appearance is never replaced, and types outside the built set are
        // never touched.
        if (!BUILT_TYPES.contains(type) || hasNormalAppearance(annot)) {
            return false;
        }
        try {
            PDAnnotation annotation = PDAnnotation.createAnnotation(annot);
            PdfBoxAppearances.construct(annotation, doc);
        } catch (Exception ex) {
            LOG.log(Level.FINE,
                    "No appearance built for a " + type + " annotation", ex);
        }
        // Success is judged by the dictionary itself rather than by whether the call threw, since
        // construction may return without adding a normal appearance.
        return hasNormalAppearance(annot);
    }

    /**
     * @param annot an annotation dictionary
     * @return whether the annotation has a normal appearance stream
     */
    private static boolean hasNormalAppearance(final COSDictionary annot) {
        return annot.getDictionaryObject(COSName.AP)
                        instanceof COSDictionary appearance
                && appearance.getDictionaryObject(COSName.N) != null;
    }

}
