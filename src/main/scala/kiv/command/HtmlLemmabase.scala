package kiv.command

import kiv.lemmabase.Lemmabase
import kiv.printer.Prettyprint

/**
 * The theorem base as XML (for the HTML export of a project).
 */
trait HtmlLemmabase { self: Lemmabase =>
  /** The lemmas (sorted by name) as XML; longp: with their goals. */
  def xml_lemmabase(longp: Boolean): String =
    Prettyprint.lformat("<LEMMABASE>~%~{~A~%~}</LEMMABASE>~%", thelemmas.sortBy(_.lemmaname).map(_.xml_linfo(longp)))
}
