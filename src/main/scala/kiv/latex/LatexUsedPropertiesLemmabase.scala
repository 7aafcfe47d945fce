package kiv.latex

import kiv.gui.{DialogFct, file}
import kiv.lemmabase.{Lemmabase, Speclemmabase}
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.printer.Prettyprint.lformat
import kiv.proof.Seq
import kiv.util.Basicfuns.orl
import LatexSym.latex

/**
 * LaTeX output of the properties the proofs of a theorem base use: for every theorem with a proof
 * the specification lemmas and the simplifier rules its proof used.
 */
trait LatexUsedPropertiesLemmabase {
  self: Lemmabase =>

  /** The name of a used specification lemma (the first of the specification bases that has it). */
  private def speclemma_name(seq: Seq, specbases: List[Speclemmabase]): String =
    specbases.iterator.flatMap(sb => sb.speclbbases.iterator.map(ib => (sb.speclbname, ib.instlbbase)))
      .map { case (spname, base) => base.thelemmas.find_lemma_no_copy(seq).map(l => lformat("~A (~A)", latex(l.lemmaname), latex(spname))) }
      .collectFirst { case Some(name) => name }
      .getOrElse("")

  private def latex_seqs(seqs: List[Seq], specbases: List[Speclemmabase]): String =
    lformat("~{\\item ~A~%~}", seqs.map(seq => {
      val name = speclemma_name(seq, specbases)
      lformat("~A~A", if (name == "") "" else name + ":\\\\ ", seq.pp_latex_seq(true, LatexBasic.param_latex_short_text)) }))

  /**
   * Writes a LaTeX document to the file: for every theorem of the base whose proof can be loaded
   * the used specification lemmas (named after the specification bases) and simplifier rules.
   */
  def latex_used_seq_properties_base(file_name: String, specbases: List[Speclemmabase]): Unit = {
    val linfos = thelemmas.filter(_.proofexistsp).sortBy(_.lemmaname)
    file.overwrite_til_ok(LatexPrint.latex_default_header(), file_name)
    for (linfo <- linfos) {
      DialogFct.write_status(lformat("Properties used by ~A ...", linfo.lemmaname))
      val entry = orl({
        val (speclems, simps) = load_lemma_proof_til_ok(None, linfo.lemmaname)._2.used_seq_properties_of_proofinfo
        lformat("~%\\noindent{\\bf ~A}~2%~A~A~A\\bigskip~%", latex(linfo.lemmaname),
                if (speclems.isEmpty && simps.isEmpty) lformat("No properties used.\\\\~%") else "",
                if (speclems.isEmpty) "" else lformat("Specification lemmas:~%\\begin{itemize}~%~A\\end{itemize}~%", latex_seqs(speclems, specbases)),
                if (simps.isEmpty) "" else lformat("Simplifier rules:~%\\begin{itemize}~%~A\\end{itemize}~%", latex_seqs(simps, Nil)))
      }, lformat("~%\\noindent{\\bf ~A}: the proof could not be loaded.\\bigskip~%", latex(linfo.lemmaname)))
      file.write_til_ok(entry, file_name)
    }
    file.write_til_ok(LatexPrint.latex_default_trailor(), file_name)
  }
}
