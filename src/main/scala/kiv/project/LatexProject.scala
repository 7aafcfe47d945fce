/*
 * Turns the top-level signature of one named specification into rows for a LaTeX symbol index and
 * glossary. It first builds a (symbol, kind, type text) triple for each sort, constant, function,
 * predicate, variable and procedure. Each symbol is then paired with the spec name and a
 * ready-made \item line that also carries the symbol's comment.
 */
package kiv.project

import kiv.latex._
import kiv.printer._
import kiv.spec._
import kiv.util._

object LatexProject {

  def print_spec_symbols(p : (String, Spec)) : List[(String, (String, String))] = {
     val spec_name=p._1;  val the_spec=p._2
     val sig = the_spec.top_spec_symbols
     val sym_coms = the_spec.top_symcomments
     val sort_strs = sig._1 map (so => (LatexSym.latex(so.toType), "sort", ""))
     val const_strs = sig._2 map (co => (LatexSym.latex(co), "constant", LatexSym.latex(co.typ)))
     // Argument types are joined with $\times$ and followed by \Imp and the target type, e.g.
     // arguments nat, nat and target bool give "nat $\times$ nat \Imp bool"; sorts carry an empty
     // type text, so their item ends in a bare ".".
     val fct_strs = sig._3 map (fc => (LatexSym.latex(fc), "function",
			Prettyprint.lformat("~{~A~^ $\\times$ ~} \\Imp ~A", fc.argtypes map (x => LatexSym.latex(x)), LatexSym.latex(fc.targettype))))
     val prd_strs = sig._4 map (pr => (LatexSym.latex(pr), "predicate",
			Prettyprint.lformat("~{~A~^ $\\times$ ~}", pr.argtypes map (x => LatexSym.latex(x)))))
     val var_strs = sig._5 map (v => (LatexSym.latex(v), "variable", LatexSym.latex(v.typ)))
     val proc_strs = sig._6 map (pr => (LatexSym.latex(pr), "procedure",
			Prettyprint.lformat("~{~A~^ $\\times$ ~} : ~{~A~^ $\\times$ ~}", pr.proctype.mvalueparams map (x => LatexSym.latex(x)), pr.proctype.mvarparams map (x => LatexSym.latex(x)))))
     val all_strs = List(sort_strs, const_strs, fct_strs, prd_strs, var_strs, proc_strs).flatten
     // variables get no glossary entry
     all_strs map (tri => (tri._1, (spec_name,
	if ("variable" == tri._2) "" else
	Prettyprint.lformat("\\item[~A] ~A, \\emph{~A}~A ~A~2%",
		    tri._1, LatexSym.latex(spec_name), tri._2,
		    if ("" == tri._3) "." else Prettyprint.lformat(", ~A.", tri._3),
		    Basicfuns.orl(ListFct.assocsnd(tri._1, sym_coms), "")))))
  }

}
