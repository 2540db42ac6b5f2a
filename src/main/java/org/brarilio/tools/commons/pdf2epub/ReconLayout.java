package org.brarilio.tools.commons.pdf2epub;

/** How page content is placed in the reconstruction. */
enum ReconLayout { AUTO, FLOW, FIXED }
