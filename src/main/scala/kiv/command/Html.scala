/*
 * Two mixin traits render a spec as HTML and lemma info as XML through Prettyprint. The HTML path
 * registers aliases for the used specs and links, then prints at a temporarily widened line width.
 */
package kiv.command

import kiv.lemmabase.Lemmainfo0
import kiv.latex.Htmllink
import kiv.printer.Prettyprint
import kiv.spec._

trait HtmlSpec {
  /*output the specs to html*/
  this: Spec =>
  def html_spec(used_specs: List[Spec],used_links:List[Htmllink]): String = {{
    Prettyprint.alias
    Prettyprint.alias_loop(used_specs, used_links.map(Prettyprint.lformat("~A", _)))
    val old = Prettyprint.set_line_width(150)
    val res = Prettyprint.htmlpp(this)
    Prettyprint.set_line_width(old)
    res 
  }
  }
} 
trait HtmlLemmainfo {
  this: Lemmainfo0 =>

  def xml_linfo(longp: Boolean): String = {
    //output the lemma info as xml
    val vali = this match {
      // Case order matters: a lemma that is not strongly valid reports an invalid state even if it
      // is an axiom or unproved.
      case _ if this.is_siginvalid => "siginvalid"
      case _ if !this.strongvalidp => if (!this.weakvalidp) "invalid" else if (this.partiallyprovedp) "invalid (partial proof)" else "invalid (full proof)"
      case _ if this.is_axiom => "axiom"
      case _ if this.openp => "unproved"
      case _ if this.partiallyprovedp => "partial"
      case _ => "proved"
    }
    val head = Prettyprint.lformat("LEMMAINFO state=\"~A\"", vali)
    // Only the short form adds LEMMAGOAL to the final tag list given to xml_print.
    val xtra = if (longp) Nil else List("LEMMAGOAL")
    Prettyprint.xml_print(this, List(("LEMMAINFO0", head)), List("EXTRALEMMAINFO", "LEMMAPROOF", "LEMMACOMMENT", "VALIDITY") ::: xtra)
  }
}
