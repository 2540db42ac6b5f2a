/*
 * Loads text and per-language property resources stored beside this class on the classpath.
 */
package org.brarilio.tools.commons.invoice.resources;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.brarilio.tools.commons.misc.Props;

public class InvoiceResources {

   public static String read(final String filePath, final String charsetName) throws IOException {
      // A path without a leading slash resolves against this class's package.
      return IOUtils.toString(InvoiceResources.class.getResource(filePath), charsetName);
   }
   
   public static Props loadI18n(final String langCd, String defLangCode) throws IOException {
      final Props pr = new Props();
      InputStream is = InvoiceResources.class.getResourceAsStream("i18n_"+ langCd + ".props");
      // Falls back to the default language file; if neither exists, the returned Props stays empty
      // instead of failing.
      if (is == null) {
         is = InvoiceResources.class.getResourceAsStream("i18n_"+ defLangCode + ".props");
      }
      if (is != null) {
         pr.load(is);
         is.close();
      }
      return pr;
   }
}
