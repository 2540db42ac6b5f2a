package org.brarilio.tools.commons.pdf2html;

import java.util.ArrayList;
import java.util.List;

/**
 * Prunes white <i>knockout</i> paths: vector paths filled pure white, opaque,
 * unclipped and not stroked. A knockout with no earlier visible vector, image
 * or text under its bbox paints white over nothing and is dropped from the
 * page model; one that covers earlier content is kept.
 */
final class WhiteKnockoutPruner
{
    private static final int WHITE = 0xFFFFFF;

    private WhiteKnockoutPruner()
    {
    }

    /** Drop white knockouts that cover nothing from the page model in place. */
    static void prune( PageModel pm )
    {
        // With no vectors there are no knockouts to check, so the obstacle list is never built.
        if( pm.vectors.isEmpty() )
        {
            return;
        }
        List<double[]> obstacles = new ArrayList<>();
        for( VectorPath v : pm.vectors )
        {
            if( v.bbox != null && rendersVisible( v ) )
            {
                // Each obstacle keeps its paint sequence in slot 0 ahead of the bbox, so only
                // content painted earlier can count as covered.
                obstacles.add( new double[] { v.seq, v.bbox[0], v.bbox[1], v.bbox[2], v.bbox[3] } );
            }
        }
        for( ImagePlacement im : pm.images )
        {
            double[] b = imageBox( im );
            // Every image counts as an obstacle, whatever its pixels are.
            obstacles.add( new double[] { im.seq, b[0], b[1], b[2], b[3] } );
        }
        for( TextRun r : pm.runs )
        {
            // Invisible or blank runs paint nothing, so a white fill over them is still dropped.
            if( !r.invisible && r.text != null && !r.text.isBlank() )
            {
                double[] b = runBox( r );
                obstacles.add( new double[] { r.seq, b[0], b[1], b[2], b[3] } );
            }
        }
        List<VectorPath> drop = new ArrayList<>();
        for( VectorPath v : pm.vectors )
        {
            if( !isWhiteKnockout( v ) )
            {
                continue;
            }
            boolean covered = false;
            for( double[] o : obstacles )
            {
                // Only content painted earlier (lower seq) counts; white painted before it is what
                // shows through, and later content draws on top anyway.
                if( o[0] < v.seq && overlaps( v.bbox, o ) )
                {
                    covered = true;
                    break;
                }
            }
            if( !covered )
            {
                drop.add( v );
            }
        }
        if( !drop.isEmpty() )
        {
            // removeAll uses VectorPath equality, which is identity unless VectorPath overrides
            // equals.
            pm.vectors.removeAll( drop );
        }
    }

    /** Filled pure white, opaque, unclipped, unstroked, with a real bbox. */
    private static boolean isWhiteKnockout( VectorPath v )
    {
        // A negative strokeRgb means no stroke; clipped paths are kept because their visible area
        // is not the bbox.
        return v.bbox != null && v.clipId == null && v.strokeRgb < 0
            && v.fillRgb == WHITE && v.fillAlpha >= 1.0;
    }

    /** Whether a vector path draws a stroke or a non-white fill. */
    private static boolean rendersVisible( VectorPath v )
    {
        return v.strokeRgb >= 0 || ( v.fillRgb >= 0 && v.fillRgb != WHITE );
    }

    private static boolean overlaps( double[] a, double[] o )
    {
        // Boxes are {x0,y0,x1,y1} and obstacles {seq,x0,y0,x1,y1}, hence the one-slot offset;
        // touching edges do not count as overlap.
        return a[0] < o[3] && a[2] > o[1] && a[1] < o[4] && a[3] > o[2];
    }

    private static double[] imageBox( ImagePlacement im )
    {
        // These are the corners of the unit square mapped through the image matrix [a b c d e f];
        // their extent is the image's bbox.
        double[] xs = new double[] { im.e, im.a + im.e, im.c + im.e, im.a + im.c + im.e };
        double[] ys = new double[] { im.f, im.b + im.f, im.d + im.f, im.b + im.d + im.f };
        return box( xs, ys );
    }

    /** Approximate bbox of a text run; rotated or skewed runs get a generous square around the origin. */
    private static double[] runBox( TextRun r )
    {
        double em = r.fontEmPx <= 0 ? 10.0 : r.fontEmPx;
        // Width is estimated at 0.6 em per character and at least one em, e.g. 10 characters at
        // 12px give 72px.
        double w = Math.max( em, r.text.length() * em * 0.6 );
        if( Math.abs( r.b ) > 0.01 || Math.abs( r.c ) > 0.01 )
        {
            double rad = w + em;
            return new double[] { r.e - rad, r.f - rad, r.e + rad, r.f + rad };
        }
        // The box spans 1.3 em above the baseline to 0.5 em below it.
        return new double[] { r.e, r.f - 1.3 * em, r.e + w, r.f + 0.5 * em };
    }

    private static double[] box( double[] xs, double[] ys )
    {
        double x0 = xs[0];
        double x1 = xs[0];
        double y0 = ys[0];
        double y1 = ys[0];
        for( int i = 1; i < xs.length; i++ )
        {
            x0 = Math.min( x0, xs[i] );
            x1 = Math.max( x1, xs[i] );
            y0 = Math.min( y0, ys[i] );
            y1 = Math.max( y1, ys[i] );
        }
        return new double[] { x0, y0, x1, y1 };
    }
}
