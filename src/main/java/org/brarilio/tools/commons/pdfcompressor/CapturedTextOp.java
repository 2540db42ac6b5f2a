package org.brarilio.tools.commons.pdfcompressor;

import java.util.List;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.blend.BlendMode;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.util.Matrix;

/**
 * A single PDF text-showing operation with the state needed to re-emit it
 * into a consolidated content stream.
 *
 * @param ctm           graphics CTM at the time of the show-text operation
 * @param textMatrix    text matrix at the time of the show-text operation
 * @param font          original source font
 * @param fontSize      Tf size
 * @param renderingMode Tr mode at the time of the op
 * @param charSpacing   Tc value at the time of the op
 * @param wordSpacing   Tw value at the time of the op
 * @param horizScaling  Tz value at the time of the op
 * @param rise          Ts value at the time of the op
 * @param leading       TL value at the time of the op
 * @param rgbColor      current non-stroking RGB [r,g,b] at the time of the op
 * @param strokeRgbColor current stroking RGB [r,g,b] at the time of the op
 * @param lineWidth     line width (w) at the time of the op — relevant for stroking modes (Tr=1/2/5/6)
 * @param nonStrokingAlpha current non-stroking alpha (ca) at the time of the op
 * @param strokingAlpha    current stroking alpha (CA) at the time of the op
 * @param blendMode        current blend mode (BM, maybe null)
 * @param operator      original show-text operator
 * @param operands      original operands, reused at replay
 */
record CapturedTextOp(Matrix ctm, Matrix textMatrix, PDFont font, float fontSize,
                      RenderingMode renderingMode, float charSpacing, float wordSpacing,
                      float horizScaling, float rise, float leading,
                      float[] rgbColor, float[] strokeRgbColor, float lineWidth,
                      float nonStrokingAlpha, float strokingAlpha, BlendMode blendMode,
                      Operator operator, List<COSBase> operands) {
}
