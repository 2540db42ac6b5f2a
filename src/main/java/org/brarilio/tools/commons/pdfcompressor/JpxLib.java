package org.brarilio.tools.commons.pdfcompressor;

/** JPX encode/decode implementation. */
public enum JpxLib { OPENJPEG, JAI }
