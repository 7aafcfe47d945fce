/*
 * Turns each kind of specification into its LaTeX block and collects the symbol-comment pairs for
 * a spec's top-level symbols. latex_spec dispatches on the spec's class to one printer per kind.
 * Each printer first pads the supplied names with gobble_names, because it indexes fixed
 * positions: the spec's own name comes first, followed by parameter, base or used spec names
 * depending on the kind. Signatures, axioms and declarations are rendered by
 * LatexSpecificationSignature, LatexSpecificationTheoremList and the declaration printer.
 * top_symcomments chooses its comment sources per spec kind and recurses into the sub-specs of
 * automaton specs.
 */
package kiv.latex

import kiv.spec._

import kiv.spec.TheoremList.toTheoremList

import kiv.printer.Prettyprint._

import kiv.util._

import kiv.latex.LatexSym._

import kiv.latex.LatexBasic._

import kiv.latex.LatexSequent._

import kiv.latex.LatexSpecification._

trait LatexSpecificationSpec
{
  this : Spec =>
    // Chooses which comment lists make up the spec's own top-level symbols, depending on the kind
    // of spec.
    def top_symcomments : List[(String, String)] = this match {
      // Specs that own a full signature report its comments.
      case _ : BasicSpec3|_ : EnrichedSpec4|_ : GenSpec4|_ : ASMSpec4|_ : DataASMSpec7
      => csignature.signature_symcomments
      case _ : DataASMRefinementSpec6|_ : DataASMReductionSpec6|_ : ReducedDataASMSpec|_ : AutomatonRefinement2 
      => csignature.signature_symcomments
      // Renamed and actualized specs report one pair per renaming, keyed by the new symbol.
      case _ : RenamedSpec5|_ : ActualizedSpec5
      => morphism.symrenlist.map(_.symren_symcomments)
      // Instantiated specs report the renamings first, then the symbol maps.
      case _ : InstantiatedSpec5
      => mapping.symrenlist.map(_.symren_symcomments) ::: mapping.symmaplist.map(_.symmap_symcomments)
      case _ : RuleSpec5
      => list_symcomments(ruleopcommentlist) ::: list_ovcomments(varcommentlist)
      // Data specs report size functions, order predicates, variables and data sort definitions;
      // complex specs add their whole signature after these.
      case _ : BasicdataSpec4|_ : GendataSpec5|_ : ComplexSpec4
      => val datacoms = 
        List(
          list_symcomments(sizefctcommentlist),
          list_symcomments(lessprdcommentlist),
          list_ovcomments(varcommentlist),
          datasortdefs_symcomments(datasortdeflist)).flatten;
      if(complexspecp) datacoms ::: csignature.signature_symcomments else datacoms
      // Automaton specs collect the comments of their internal sub-specs and merge them with
      // Primitive.detunionmap.
      case spec1 : AutomatonSpec9 => 
        val top_subspecs = Primitive.fsts(spec1.intern_sub_specs);
      Primitive.detunionmap((_:Spec).top_symcomments , top_subspecs)
      // These kinds contribute no comments.
      case _ : AutomatonProofs => List()
      case _ : DataASMRenamingSpec => List() 
    }
  /**
   * Names: the spec itself first, then the specs it enriches, joined by commas after "enrich". At
   * least two names are guaranteed.
   */
  def latex_enrichedspec(some_spec_names:List[String],
			 longp:Boolean) = 
    {val spec_names = gobble_names("used-spec", 2, some_spec_names)
    val lsig = signature.latex_signature_intern
    val ldecls = pp_latex_declarations(false, decllist, param_latex_short_text)
    // The spec's own name labels the axioms, and the true flag gives the axiom list an "axioms"
    // heading.
    val lfmas = axiomlist.latex_axiomlist(spec_names.head, genlist, longp, true)
    // The declaration section is only printed when there are declarations.
    if (decllist != List())
      lformat("\\label{~A-spec}%~%~A = \\\\~%~\n                 {\\bf enrich} ~{~A~^, ~} {\\bf with}\\\\~%~\n                 ~A\\\\~%{\\bf declaration}~\n                 ~2%~A~2%~A~%{\\bf end enrich}~2%",
	      spec_names.head, latex(spec_names.head),
	      latexs(spec_names.tail), lsig, ldecls, lfmas)
    else
      lformat("\\label{~A-spec}%~%~A = \\\\~%~\n                   {\\bf enrich} ~{~A~^, ~} {\\bf with}\\\\~%~\n                   ~A~2%~A~2%{\\bf end enrich}~2%",
	      spec_names.head, latex(spec_names.head),
	      latexs(spec_names.tail), lsig, lfmas) }

  def latex_newasmspec[A](some_spec_names:List[String],
		     longp:A) = 
    {val spec_names = gobble_names("used-spec", 2, some_spec_names)
     val lsig = signature.latex_signature_intern
     // Declarations are printed with the true flag, unlike the other spec kinds.
     val ldecls = pp_latex_declarations(true, decllist, param_latex_short_text)
     lformat("\\label{~A-spec}%~%~A = \\\\~%~\n                 {\\bf asm specification} ~A \\\\~%~\n                 {\\bf using ~{~A~^, ~} } \\\\~%~\n                 ~A\\\\~%~\n                 ~A~\n                 ~A~\n                 {\\bf initial state} ~A\\\\~%~\n                 {\\bf final state} ~A\\\\~%~\n                 {\\bf asm rule} ~A\\\\~%~\n                 ~%{\\bf declaration}~\n                 ~2%~A~2%{\\bf end asm specification}~2%",
	     spec_names.head, latex(spec_names.head), 
	     latex(asmproc),
	     latexs(spec_names.tail), lsig,
	     (inputvarlist match {case List() => ""
	     // The input variable line is left out when the list is empty; the state variable line
	     // below works the same way.
	     case a : List[_] => lformat("{\\bf input variables} ~A;\\\\~%", latex_termlist(inputvarlist))}),
	     (state match {case List() => ""
	     case a : List[_] => lformat("{\\bf state variables} ~A;\\\\~%", latex_termlist(state))}),
	     initpred.pp_latex_fma(0, "", false, param_latex_short_text),
	     finalpred.pp_latex_fma(0, "", false, param_latex_short_text),
	     latex(asmruleproc), 
	     ldecls) }

  /**
   * A basic spec needs only its own name; padding guarantees one.
   */
  def latex_basicspec(some_spec_names:List[String],
		      longp:Boolean) =
    {val spec_names = gobble_names("the-spec", 1, some_spec_names)
     val lsig = signature.latex_signature_intern
     val lfmas = axiomlist.latex_axiomlist(spec_names.head, genlist, longp, true)
	 // With no generation clauses and no axioms, the axiom block is left out entirely and only the
	 // signature sits between the keywords.
	 if(genlist==List() && axiomlist==List())
     lformat("\\label{~A-spec}%~%~A = \\\\~%~\n                   {\\bf specification}\\\\~%~\n                   ~A~%\\\\~%~\n                   {\\bf end specification}\\\\~2%",
	     spec_names.head, latex(spec_names.head), lsig)
     else
     lformat("\\label{~A-spec}%~%~A = \\\\~%{\\bf specification}\\\\~%~\n               ~A~2%~A~%{\\bf end specification}~2%",
	     spec_names.head, latex(spec_names.head), lsig, lfmas) }

  /**
   * Names: the spec, then its parameter spec at index 1, then used specs from index 2.
   */
  def latex_genspec(some_spec_names:List[String],
		    longp:Boolean) = 
    {val spec_names = gobble_names("the-spec", 2, some_spec_names)
     // The "using" clause is only printed when the spec has used specs, and it lists the names
     // from index 2 on.
     val luses = usedspeclist match {case List() => ""
     case _ : List[_] => lformat(" {\\bf using} ~{~A~^, ~}", latexs(spec_names.drop(2)))}
    val lsig = signature.latex_signature_intern
    val lfmas = axiomlist.latex_axiomlist(spec_names.head, genlist, longp, true)
	 // The axiom block is dropped when there is nothing to show, as in latex_basicspec.
	 if(genlist==List() && axiomlist==List())
    lformat("\\label{~A-spec}%~%~A = \\\\~%~\n               {\\bf generic specification}\\\\~%~\n               {\\bf parameter} ~A~A {\\bf target}\\\\~%~\n               ~A~%{\\bf end generic specification}\\\\~2%",
	    spec_names.head, latex(spec_names.head), 
	    latex(spec_names(1)), luses, lsig)
	 else
    lformat("\\label{~A-spec}%~%~A = \\\\~%~\n               {\\bf generic specification}\\\\~%~\n               {\\bf parameter} ~A~A {\\bf target}\\\\~%~\n               ~A~2%~A~%{\\bf end generic specification}~2%",
	    spec_names.head, latex(spec_names.head),
	    latex(spec_names(1)), luses, lsig, lfmas) }

  /**
   * Names: the result, the spec being actualized at index 1, then the actual specs listed after
   * "with".
   */
  def latex_actualizedspec(some_spec_names:List[String]) = 
    {val spec_names = gobble_names("the-spec", 3, some_spec_names)
     // The morphism body is placed in a minipage indented by 3ex.
     val lmorph = morphism.latex_morphism_intern
     lformat("\\noindent ~A \\label{~A-spec} = \\\\~%{\\bf actualize} ~A ~\n               {\\bf with} ~{~A~^, ~} {\\bf by morphism}\\\\\\\\~%~\n               \\hspace*{3ex}\\begin{minipage}{0.8\\textwidth}~%~A~%\\end{minipage}\\\\~%~\n               {\\bf end actualize}~2%",
	     latex(spec_names.head),
	     spec_names.head, latex(spec_names(1)),
	     latexs(spec_names.tail.tail), lmorph) }

  /**
   * Names: the result, then one name per parameter spec, then the instantiated spec, then the
   * actual specs.
   */
  def latex_instantiatedspec(some_spec_names:List[String]) =
    {val spec_names = gobble_names("the-spec", 3, some_spec_names)
     val pos = parameterspeclist.length
     // rspec_names skips the result and the parameter names. Example: with one parameter and names
     // I, P, G, A it holds G and A.
     val rspec_names = spec_names.tail.drop(pos)
     val lmapping = mapping.latex_mapping_intern
     // With parameters present, the parameter names are printed before $<$ and the instantiated
     // spec; without them only the instantiated spec is shown.
     lformat("\\noindent ~A \\label{~A-spec} = \\\\~%{\\bf instantiate} ~A ~\n               {\\bf with} ~{~A~^, ~} {\\bf by mapping}\\\\~%~\n               \\hspace*{3ex}\\begin{minipage}{0.8\\textwidth}~%~A~%\\end{minipage}\\\\~%~\n               {\\bf end instantiate}~2%",
	     latex(spec_names.head),
	     spec_names.head,
	     if (pos == 0) latex(rspec_names.head)
	     else lformat("~A $<$ ~A", latexs(spec_names.tail.take(pos)),
			  latex(rspec_names.head)),
	     latexs(rspec_names.tail), lmapping) }

  /**
   * Names: the result and the spec being renamed.
   */
  def latex_renamedspec(some_spec_names:List[String]) = 
    {val spec_names = gobble_names("the-spec", 2, some_spec_names)
    val lmorph = morphism.latex_morphism_intern
    lformat("\\noindent ~A \\label{~A-spec} = \\\\~%{\\bf rename} ~A {\\bf by morphism}\\\\~%~\n               \\hspace*{3ex}\\begin{minipage}{0.8\\textwidth}~%~A~%\\end{minipage}\\\\~%~\n               {\\bf end rename}~2%",
	    latex(spec_names.head),
	    spec_names.head, latex(spec_names(1)), lmorph) }

  /**
   * The result name is followed by all remaining names joined with " + ".
   */
  def latex_unionspec(some_spec_names:List[String]) =
    {val spec_names = gobble_names("the-spec", 3, some_spec_names)
     lformat("~A \\label{~A-spec} = ~{~A~^ + ~}",
	     latex(spec_names.head), spec_names.head,
	     latexs(spec_names.tail)) }

  /**
   * Pads to one name plus one per used spec, so latexs(spec_names.tail) yields at least that many
   * used-spec names.
   */
  def latex_basicdataspec(some_spec_names:List[String],
			  longp:Boolean) =
    {val spec_names = gobble_names("the-spec", 1+usedspeclist.length, some_spec_names)
     val luses = usedspeclist match {case List() => ""
     case _ : List[_] => lformat(" {\\bf using} ~{~A~^, ~}\\\\~%", latexs(spec_names.tail))}
     val lsos = latex_datasortdefs(datasortdeflist)
     val lvars = latex_vardefs(specvarlist)
     val lsizes = (sizefctlist match {
       case List() => "";
       case _ : List[_] => lformat("{\\bf size }~A", latex_fctdefs(sizefctlist))})
     val lprds = (lessprdlist match {
       case List() => "";
       case _ : List[_] => lformat("{\\bf order }~A", latex_prddefs(lessprdlist))})
     // Only the generation clauses introduced by this spec are kept; those of used specs are
     // subtracted.
     val gens = Primitive.detdifference(specgens, 
					Primitive.mk_union(usedspeclist.map(_.specgens)))
     // The generated axioms are printed without a heading and inside a LaTeX comment environment,
     // so they stay in the source but do not appear in the typeset output.
     val lfmas = genaxiomlist.latex_axiomlist(spec_names.head, gens, longp, false)
     // Separators: a break after the variables only if variables and at least one of sizes or
     // order are present, and a break between sizes and order only when both are present.
     lformat("\\label{~A-spec}%~%~A = \\\\~%~\n               {\\bf data specification}\\\\~%~\n               ~A~A~A~A~A~A~A\\\\~%~\n               {\\bf end data specification}~2%~\n               \\begin{comment}~%~\n               Generated axioms:~2%~A~%~\n               \\end{comment}~2%",
	     spec_names.head, latex(spec_names.head),
	     luses, lsos, lvars,
	     if (lvars != "")
	       if (lsizes != "" || lprds != "") lformat("\\\\~%")
	       else ""
	     else "",
	     lsizes, 
	     if (lsizes != "") 
	       if (lprds != "") lformat("\\\\~%")
	       else ""
	     else "",
	     lprds, lfmas) }

  /**
   * Names: the spec, then its parameter at index 1, then one per used spec from index 2.
   */
  def latex_gendataspec(some_spec_names:List[String],
			longp:Boolean) =
    {val spec_names = gobble_names("the-spec", 2+usedspeclist.length, some_spec_names)
     // Without used specs the parameter line is simply ended with a line break, so the data sorts
     // start on a new line.
     val luses = usedspeclist match {case List() => lformat("\\\\~%")
     case _ : List[_] => lformat(" {\\bf using} ~{~A~^, ~}\\\\~%", latexs(spec_names.drop(2)))}
     val lsos = latex_datasortdefs(datasortdeflist)
     val lvars = latex_vardefs(specvarlist)
     val lsizes = (sizefctlist match {
       case List() => "";
       case _ : List[_] => lformat("{\\bf size }~A", latex_fctdefs(sizefctlist))})
     val lprds = (lessprdlist match {
       case List() => "";
       case _ : List[_] => lformat("{\\bf order }~A", latex_prddefs(lessprdlist))})
     // Generation clauses of the parameter spec are subtracted as well as those of the used specs.
     val gens = Primitive.detdifference(specgens,
					Primitive.detunion(parameterspec.specgens,
					Primitive.mk_union(usedspeclist.map(_.specgens))))
     val lfmas = genaxiomlist.latex_axiomlist(spec_names.head, gens, longp, false)
     lformat("\\label{~A-spec}%~%~A = \\\\~%~\n               {\\bf generic data specification}\\\\~%~\n               {\\bf parameter} ~A~A~\n               ~A~A~A~A~A~A\\\\~%~\n               {\\bf end generic data specification}~2%~\n               \\begin{comment}~%~\n               Generated axioms:~2%~A~%~\n               \\end{comment}~2%", 
	     spec_names.head, latex(spec_names.head),
	     latex(spec_names(1)), luses, 
	     lsos, lvars, 
	     if (lvars != "")
	       if (lsizes != "" || lprds != "") lformat("\\\\~%")
	       else ""
	     else "",
	     lsizes, 
	     if (lsizes != "")
	       if (lprds != "") lformat("\\\\~%")
	       else ""
	     else "",
	     lprds, lfmas) }
  
  /**
   * Dispatches to the printer for the spec's kind. Kinds without a case, such as union specs,
   * raise Basicfuns.fail.
   */
  def latex_spec(spec_names:List[String], longp:Boolean) = 
    this match {
      case _ : BasicSpec3 => latex_basicspec(spec_names, longp)
      case _ : GenSpec4 => latex_genspec(spec_names, longp)
      case _ : EnrichedSpec4 => latex_enrichedspec(spec_names, longp)
      case _ : ActualizedSpec5 => latex_actualizedspec(spec_names)
      case _ : RenamedSpec5 => latex_renamedspec(spec_names)
      case _ : BasicdataSpec4 => latex_basicdataspec(spec_names, longp)
      case _ : GendataSpec5 => latex_gendataspec(spec_names, longp)
      case _ : ASMSpec4 => latex_newasmspec(spec_names, longp)
      case _ : InstantiatedSpec5 => latex_instantiatedspec(spec_names)
      case _ => throw Basicfuns.fail }
  
}
