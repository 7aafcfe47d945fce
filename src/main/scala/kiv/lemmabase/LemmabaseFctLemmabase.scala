package kiv.lemmabase

import kiv.printer.Prettyprint.lformat

trait LemmabaseFctLemmabase { this: Lemmabase =>

  /** the heuristic info of the specification (predicates, size functions, constructors) stored in the base */
  def get_specheuinfo_base: Extralemmabase = extralemmabase.get_specheuinfo_extralemmabase

  /**
   * The lemmas used in the proof of linfo that are not in the base: a list with one entry (lemma
   * name, message) if there are any.
   */
  def get_bad_used_lemmas(linfo: Lemmainfo0): List[(String, String)] = {
    val names = thelemmas.map(_.lemmaname).toSet
    val bad = linfo.usedlemmas.filterNot(names.contains)
    if (bad.isEmpty) Nil
    else List((linfo.lemmaname, lformat("~A uses ~{~A~^, ~}~%", linfo.lemmaname, bad)))
  }

  /**
   * The base with its lemmas sorted by name (case is ignored; names ending in a number are
   * ordered by the number, so lem-2 comes before lem-10).
   */
  def sort_lemmas_base[A](options: A): Lemmabase = {
    def key(name: String): (String, BigInt, String) = {
      val digits = name.reverse.takeWhile(_.isDigit).reverse
      val prefix = name.dropRight(digits.length)
      (prefix.toLowerCase, if (digits.isEmpty) BigInt(-1) else BigInt(digits), name)
    }
    copy(thelemmas = thelemmas.sortBy(l => key(l.lemmaname)))
  }
}
