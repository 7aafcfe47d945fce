/*
 * Writes the LaTeX rendering of one specification or module into the documentation directory. Each
 * method looks the unit up in the development graph and rejects it with a warning failure when its
 * status reports unitcreatedp. Otherwise it makes sure the directory exists, shows the target file
 * on the status line, writes the pretty-printed text and then adds a horizontal rule.
 */
package kiv.project

import kiv.fileio._
import kiv.gui._
import kiv.module._
import kiv.printer._
import kiv.spec._
import kiv.util._
import kiv.gui.file

trait LatexProjectDevgraph {
self: Devgraph =>

  def latex_and_save_spec(spec_name : String, longp : Boolean){
	val dev_spec = devget_spec(spec_name)
	val spe_stat = dev_spec.specstatus
	if (spe_stat.unitcreatedp) throw Basicfuns.print_warning_anyfail("The specification must be installed.")
		else {
		val spe_text = dev_spec.specspec.get
		val spe_using = dev_spec.specusing map (x => devget_spec(x).specname)
		file.create_dir_til_ok(Directory(GlobalFileDirNames.doc_directory))
		val file1 = Prettyprint.lformat("~A~A-spec.tex",
					       GlobalFileDirNames.doc_directory, spec_name)
		DialogFct.write_status(Prettyprint.lformat("Saving to ~A ...", file1))
		// The printer gets the spec's own name followed by the names of every spec it uses; longp
		// is passed through unchanged.
		val pp_spe = spe_text.latex_spec(spec_name :: spe_using, longp)
		file.overwrite_til_ok(pp_spe, file1)
		val end = Prettyprint.lformat("~2%\\noindent\\mbox{}\\hrulefill\\mbox{}~2%")
		file.write_til_ok(end, file1)
	      }
      }

  def latex_and_save_module(mod_name : String){
	val dev_mod = devget_mod(mod_name)
	val mod_stat = dev_mod.modstatus
	if (mod_stat.unitcreatedp) throw Basicfuns.print_warning_anyfail("The module must be installed.")
		else {
		val mod_text = dev_mod.modmodule.get
		val mod_using = List(dev_mod.modexport, dev_mod.modimport)
		val unif_decls = dev_mod.moduniforms
		file.create_dir_til_ok(Directory(GlobalFileDirNames.doc_directory))
		val file1 = Prettyprint.lformat("~A~A-module.tex",
					       GlobalFileDirNames.doc_directory, mod_name)
		DialogFct.write_status(Prettyprint.lformat("Saving to ~A ...", file1))
		// Here the name list is the module name, then its export and then its import.
		val pp_mod = mod_text.latex_module(mod_name :: mod_using)
		file.overwrite_til_ok(pp_mod, file1)
		val pp_unipdls = kiv.latex.LatexSpecification.latex_uniform_restriction_pdls(unif_decls)
		file.write_til_ok(pp_unipdls, file1)
		val end = "\\par\\mbox{}\\hrulefill\\mbox{}\\par"
		file.write_til_ok(end, file1)
	      }
      }

}
