/*
 * Produces the LaTeX block for a module. It takes the module name and its export and import spec
 * names, the mapping of the module's spec, and the procedures, variables and declarations of its
 * first actual spec, and prints export, implementation, import and declaration sections.
 * latex_module simply forwards to latex_holmodule.
 */
package kiv.latex

import kiv.module.Module

import kiv.printer.Prettyprint._

import kiv.latex.LatexSym._

import kiv.latex.LatexBasic._

import kiv.latex.LatexSequent._

import LatexSpecification._

trait LatexSpecificationModule{this : Module =>

  def latex_holmodule(some_spec_names:List[String]) = {
    // Pads the names to at least three: the module name, the export spec and the import spec, used
    // at indices 0, 1 and 2 below.
    val spec_names = gobble_names("the-spec", 3, some_spec_names)
    val a_spec = modulespec
    val lmap = a_spec.mapping.latex_mapping_intern
    // Needs at least one actual spec; its signature and declarations supply the implementation
    // part.
    val ispec = a_spec.actualspeclist.head
    val sigispec = ispec.signature
    val lprocs = latex_procdefs(sigispec.proclist)
    val lvars = latex_vardefs(sigispec.varlist)
    // Adds two LaTeX line breaks after the procedures only when some were printed, so an empty
    // section leaves no blank lines.
    val lpdl = lprocs match {case "" => ""
    case _ : String => lformat("\\\\~%\\\\~%")}
    val lvdl = lvars match {case "" => ""
    case _ : String => lformat("\\\\~%\\\\~%")}
    // Declarations are printed in their normal (false) form at the short text width.
    val lpdl2 = pp_latex_declarations(false, ispec.decllist, param_latex_short_text)
    // The module name is used both as the \label key, unconverted, and as the displayed name after
    // LaTeX conversion.
    lformat("\\label{~A-module}%~%~A = \\\\~%~\n               {\\bf module}\\\\~%~\n               {\\bf export} ~A\\\\~%~A~%\\\\~%~\n               {\\bf implementation}\\\\~%~\n               {\\bf import} ~A\\\\~%\\\\~%~\n               ~A~A~A~A\n               {\\bf declaration}~2%~A~2%",
	    spec_names.head, latex(spec_names.head),
	    latex(spec_names(1)), lmap,
	    latex(spec_names(2)),
	    lprocs, lpdl, lvars, lvdl, lpdl2) }

  def latex_module(some_spec_names:List[String]) =
    latex_holmodule(some_spec_names)
}
