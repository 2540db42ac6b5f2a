/*
 * IOException subtype whose message reports the unpacked-size byte limit that a UDF exceeded.
 */
package org.brarilio.tools.commons.udf2pdf;

import java.io.IOException;

public class UdfTooLargeException extends IOException {
  public UdfTooLargeException(long limit) {
    super("UDF unpacks to more than " + limit + " bytes");
  }
}
