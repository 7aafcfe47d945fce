/*
 * Builds small HTML and XML text pieces with lformat: anchor links, including links to a .xml
 * target, and an XML prolog that names an XSL stylesheet.
 */
package kiv.latex

import kiv.util.MoreStringFct.string_ends_with

object HtmlFct {

  def htmllink(link: String, text: String): String = {
    import kiv.printer.Prettyprint.lformat
    lformat("<a href=\"~A\">~A</a>", link, text)
  }

  def xmllinkand(link: String, text: String): String = {
    import kiv.printer.Prettyprint.lformat
    lformat("<a href=\"~A.xml\">~A</a>", link, text)
  }
  
  def xml_page_header(xsl_file: String) = {
    import kiv.printer.Prettyprint.lformat
    // Appends .xsl only when it is missing, so "style" and "style.xsl" both give href "style.xsl".
    val n = if (string_ends_with(xsl_file, ".xsl")) xsl_file else lformat("~A.xsl", xsl_file)
    lformat("<?xml version=\"1.0\" encoding=\"UTF-8\"?>~%<?xml-stylesheet type=\"text/xsl\" href=\"~A\"?>~%", n)
  }
}
