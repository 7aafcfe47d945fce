/*
 * Menu actions that write project documentation as LaTeX: single specs or modules, all of them
 * with a master file that inputs each, a symbol index with glossary, and lemma statistics. Single
 * units go through the dev graph's latex_and_save_spec and latex_and_save_module. Every devinput_
 * method ends with OutputFunctions.write_projectdir and then Basicfuns.fail.
 */
package kiv.project

import kiv.fileio._
import kiv.gui._
import kiv.kivstate._
import kiv.latex._
import kiv.printer._
import kiv.util._
import kiv.gui.file

trait LatexProjectDevinfo {
self: Devinfo =>

  // Modules and specs are told apart by modulenamep; a spec given here is always printed in the
  // long form.
  def devinput_latex_unit_arg(unit_name : Unitname) = {
	val dvg = devinfodvg
	if (unit_name.modulenamep) dvg.latex_and_save_module(unit_name.name)
		else dvg.latex_and_save_spec(unit_name.name, true)
	OutputFunctions.write_projectdir
	Basicfuns.fail
     }

  def devinput_latex_and_save_spec = { 
	val dvg = devinfodvg
	// Only specs whose status does not report unitcreatedp are offered; the branch calling
	// Basicfuns.fail keeps that spec out of the list.
	val ok_names = Primitive.mapremove((dev_spec : Devunit) =>
		  if (dev_spec.specstatus.unitcreatedp) Basicfuns.fail
					       else dev_spec.specname, dvg.devspeclist)
	if (ok_names.isEmpty) 
	  Basicfuns.print_warning_fail("No installed specifications.")
	val spec_name = OutputFunctions.print_buttonlist("Print Specification",
			    "Print which specification?", ok_names)._2
	dvg.latex_and_save_spec(spec_name, true)
	OutputFunctions.write_projectdir
	Basicfuns.fail
      }

  def devinput_latex_all_specs = { 
	val dvg = devinfodvg
	var ok_names = dvg.sort_specnames_hier
	val lib_specs = dvg.devlibspecs
	val (so_libs, so_nons) = ok_names.partition(x => lib_specs.contains(x))
	// non-library specifications come first
	ok_names = so_nons ::: so_libs
	// Each spec is written in the short form; a spec that latex_and_save_spec rejects stops the
	// loop before the master file is written.
	ok_names.foreach(x => dvg.latex_and_save_spec(x, false))
	val top_file = Prettyprint.lformat("~AAll-specifications.tex", GlobalFileDirNames.doc_directory)
	// The \input lines follow ok_names, so non-library specs come first, and each must match a
	// file name written as name-spec.tex; the header gets the extra option ",comment".
	val top_cont = Prettyprint.lformat("~A~A~2%~{\\input{~A-spec}~%~}~A",
		       LatexPrint.latex_default_header_plus(",comment", ""),
		       LatexPrint.latex_pagerefs(ok_names, "-spec"), ok_names,
		       LatexPrint.latex_default_trailor)
        file.overwrite_til_ok(top_cont, top_file)
	OutputFunctions.write_projectdir
	Basicfuns.fail
      }

  def devinput_latex_mod = {
	val dvg = devinfodvg
	val ok_names = dvg.devinstalledmods
	if (ok_names.isEmpty) 
	  Basicfuns.print_error_fail("No installed modules.")
	val mod_name = OutputFunctions.print_buttonlist("Print Module",
			    "Print which module?", ok_names)._2
	dvg.latex_and_save_module(mod_name)
	OutputFunctions.write_projectdir
	Basicfuns.fail
      }

  def devinput_latex_all_mods = { 
	val dvg = devinfodvg
	val uok_names = dvg.devinstalledmods
	// Modules are sorted by name; with no installed modules the master file is still written, just
	// without \input lines.
	val ok_names = ListFct.sort_strings(uok_names)
	ok_names.foreach(x => dvg.latex_and_save_module(x))
	val top_file = Prettyprint.lformat("~AAll-modules.tex", GlobalFileDirNames.doc_directory)
	val top_cont = Prettyprint.lformat("~A~A~2%~{\\input{~A-module}~%~}~A",
		       LatexPrint.latex_default_header,
		       LatexPrint.latex_pagerefs(ok_names, "-module"), ok_names,
		       LatexPrint.latex_default_trailor)
        file.overwrite_til_ok(top_cont, top_file)
	OutputFunctions.write_projectdir
	Basicfuns.fail
      }

  def devinput_print_symbol_table = { 
	DialogFct.write_status("Computing symbol table ...")
	val dvg = devinfodvg
	val go_specs = dvg.devinstalledspecs
	val spes = go_specs map (x => (x, dvg.get_spec_dvg(x)))
	// Gathers the (symbol, (spec name, glossary item)) pairs of all installed specs;
	// sort_stringpairs orders them before both files are built.
	val spe_syms = Primitive.FlatMap(LatexProject.print_spec_symbols, spes)
	val so_syms = ListFct.sort_stringpairs(spe_syms)
	// The spec name is typeset for display but used raw in the page label, e.g. symbol f of spec
	// nat gives "f, nat, \pageref{nat-spec}\\" with the middle nat in LaTeX form.
	val index_li = so_syms map (x => Prettyprint.lformat("~A, ~A, \\pageref{~A-spec}\\\\~%",
				       x._1, LatexSym.latex(x._2._1), x._2._1))
	// Entries with an empty glossary item, which are the variables, stay in the index but are left
	// out of the glossary.
	val gloss_li = Primitive.mapremove((x : (String, (String, String))) => if ("" == x._2._2) Basicfuns.fail else (x._2._2), so_syms)
	DialogFct.write_status(Prettyprint.lformat("Saving symbol table to ~ASymbol-table.tex and Symbol-glossary.tex ...",
		       GlobalFileDirNames.doc_directory))
	val out_text = Prettyprint.lformat("~A~%{\\parindent0cm~2%\\begin{multicols}{3}~%~\n                              ~{~A~}~%\\end{multicols}}~A",
		       LatexPrint.latex_default_header_plus(",multicol", ""), index_li, LatexPrint.latex_default_trailor)
	val file1 = Prettyprint.lformat("~ASymbol-table.tex", GlobalFileDirNames.doc_directory)
        file.overwrite_til_ok(out_text, file1)
	val glo_out = Prettyprint.lformat("~A~2%\\begin{description}~%~\n                              ~{~A~}~%\\end{description}~2%~A",
		       LatexPrint.latex_default_header, gloss_li, LatexPrint.latex_default_trailor)
	val glo_file = Prettyprint.lformat("~ASymbol-glossary.tex", GlobalFileDirNames.doc_directory)
        file.overwrite_til_ok(glo_out, glo_file)
	OutputFunctions.write_projectdir
	Basicfuns.print_info_fail("Print Symbol Table",
		       Prettyprint.lformat("Successfully saved to ~ASymbol-table.tex and Symbol-glossary.tex ...",
		       GlobalFileDirNames.doc_directory))
	Basicfuns.fail
      }

  def latex_lemma_statistics(mod_units : List[Unitname], spec_units : List[Unitname]){
	val units = mod_units ::: spec_units
	val dirs1 = mod_units map (u => this.unitlemmadir(u))
	val dirs2 = spec_units map (u => this.unitlemmadir(u))
	// Titles are later taken from okpairs1 and okpairs2 rather than from the unit lists, so each
	// title stays next to the statistics computed from the same pair even if mapremove drops
	// units.
	val okpairs1 = Primitive.mapremove((x : (Unitname, Directory)) => (x._1, kiv.lemmabase.Basicfuns.load_lemmabase_no_fuss(x._2)), mod_units zip dirs1)
	val okpairs2 = Primitive.mapremove((x : (Unitname, Directory)) => (x._1, kiv.lemmabase.Basicfuns.load_lemmabase_no_fuss(x._2)), spec_units zip dirs2)
	val bases1 = okpairs1 map (x => x._2)
	val bases2 = okpairs2 map (x => x._2)
	val ts1 = bases1 map (x => x.short_lemma_statistics)
	val ts2 = bases2 map (x => x.short_lemma_statistics)
	val allems1 = bases1.flatMap(x => x.thelemmas)
	val allems2 = bases2.flatMap(x => x.thelemmas)
	// Totals come from putting the combined lemmas into a copy of the default lemma base and
	// asking it for short statistics: modules only, specs only, and both.
	val allts1 = kiv.lemmabase.Lemmabase.default_lemmabase.copy(thelemmas = allems1).short_lemma_statistics
	val allts2 = kiv.lemmabase.Lemmabase.default_lemmabase.copy(thelemmas = allems2).short_lemma_statistics
	val allts = kiv.lemmabase.Lemmabase.default_lemmabase.copy(thelemmas = allems1 ::: allems2).short_lemma_statistics
	DialogFct.write_status(Prettyprint.lformat("Saving to ~AGlobal-statistic.tex",
			GlobalFileDirNames.doc_directory))
	// Order: all theorems, all modules, all specifications, then one bold block per module and per
	// spec; each ~:{ } loop walks [title, statistics] lists, the title being the unit type string
	// and name.
	val outs = Prettyprint.lformat("~A~2%~\n        {\\bf All theorems}~%~A~2%~\n        {\\bf All modules}~%~A~2%~\n        {\\bf All specifications}~%~A~2%~\n        ~:{{\\bf ~A}~%~A~}~2%\n        ~:{{\\bf ~A}~%~A~}~2%~\n        ~A~%",
		 LatexPrint.latex_default_header, allts, allts1, allts2,
		 Primitive.Map2((x : Unitname, y : String) => List(Prettyprint.lformat("~A ~A", x.unitTypeStr, LatexSym.latex(x.name)), y),
		    okpairs1 map (x => x._1), ts1),
		 Primitive.Map2((x : Unitname, y : String) => List(Prettyprint.lformat("~A ~A", x.unitTypeStr, LatexSym.latex(x.name)), y),
		    okpairs2 map (x => x._1), ts2),
		 LatexPrint.latex_default_trailor)
	val file1 = Prettyprint.lformat("~AGlobal-statistic.tex", GlobalFileDirNames.doc_directory)
        file.overwrite_til_ok(outs, file1)
      }

  def devinput_latex_lemma_statistics = { 
	DialogFct.write_status("Computing global statistics ...")
	val dvg = devinfodvg
	// Statistics cover every spec and module in the development graph, not only installed ones.
	val spec_units = dvg.devspeclist map (x => Specname(x.specname))
	val mod_units = dvg.devmodlist map (x => Modulename(x.modname))
	latex_lemma_statistics(mod_units, spec_units)
	OutputFunctions.write_projectdir;  Basicfuns.fail
      }

}
