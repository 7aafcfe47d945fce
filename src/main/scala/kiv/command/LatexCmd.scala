/*
 * Writes artefacts of the current development unit to files in its proof directory: proof
 * protocols as LaTeX or tree output, lemma listings, specifications as ASCII or LaTeX, simplifier
 * rules, module declarations, mappings and properties. LatexCmd holds the per-proof writer and the
 * dialog that picks a protocol mode. The LatexcmdDevinfo trait, mixed into Devinfo, supplies the
 * menu commands, which read unit state through get_unitinfo or devinfosysinfo and derive a file
 * name from the proof directory before writing. After writing, each command calls restore_line on
 * the system info; every command except the proof-protocol pair then ends by evaluating fail and
 * returns Nothing, while that pair returns this.
 */
package kiv.command

import kiv.kivstate.{Datamodule, Devinfo, Systeminfo}
import kiv.printer.Prettyprint.lformat
import kiv.project.Devspec
import kiv.proof.{Goalinfo, Proofinfo, Tree}
import kiv.util.Primitive
import kiv.util.Primitive.remove
import kiv.util.Basicfuns.{fail, orl, print_error_fail, print_warning_anyfail, print_warning_fail}
import kiv.util.Typeerror
import kiv.lemmabase.{Lemmabase, Lemmainfo0}
import kiv.lemmabase.SpeclemmabaseList._
import kiv.heuristic.Heuinfo

import kiv.fileio.GlobalFileDirNames
import kiv.gui.IOFunctions.format_simprules_ascii
import kiv.gui.{DialogFct, IOFunctions, OutputFunctions, file}
import kiv.latex.LatexBasic._
import kiv.latex.LatexPrint.{latex_default_header, latex_default_trailor}
import kiv.latex.LatexSequent.pp_latex_pdl

object LatexCmd {
    /**
     * For the current proof, the given tree is paired with a Proofinfo built from seq_info;
     * otherwise the stored tree and info of pro_name are loaded from the lemma base. The modes
     * "long", "short" and "very-short" produce LaTeX, and every other mode goes through
     * save_treeandproof_h. For example, mode "short" and lemma "foo" give
     * "<proofdir>short-foo-proof.tex".
     */
    def print_one_proof_protocol(the_mode : String, cur_proof : Boolean, pro_name : String, 
                                         sysinfo : Systeminfo, tree : Tree, seq_info : List[Goalinfo], base : Lemmabase) {
      val tree_infos = 
        if (cur_proof) (tree, Proofinfo(seq_info, Nil)) 
        else base.get_lemma_proof(pro_name, None) 
      val g_infos = tree_infos._2.proofgoalinfos
      val data = sysinfo.sysdatas
      val file_name = 
        if (List("long", "short", "very-short").contains(the_mode)) 
          lformat("~A~A-~A-proof", data.proofdirectory.truename, the_mode, pro_name)
        else 
          lformat("~A~A", data.proofdirectory.truename, pro_name);
      // Tests the same mode list as the file-name choice above, so the two lists must stay
      // identical or a text mode would get a name without the mode and "-proof" parts.
      if (List("long", "short", "very-short").contains(the_mode)) {
        tree_infos._1.produce_latex_proof(the_mode, data.modulename, pro_name, g_infos, lformat("~A.tex", file_name))
      }
      else {
        // the tree modes map onto the sequent lengths of save_treeandproof_h
        val pmode = if (the_mode == "tree + sequents") "short" else if (the_mode == "tree + long sequents") "long" else "very short" 
        // The fallback "very short", written with a space, covers "tree + abbreviated sequents"
        // and any unlisted label; it is not the hyphenated text mode.
        tree_infos._1.save_treeandproof_h(pmode, g_infos, Nil, pro_name, None, "", false, data.proofdirectory)
      }
    }

    /**
     * The labels offered here are the exact strings print_one_proof_protocol compares against. The
     * second element of the dialog result is returned, and callers treat it as the chosen label.
     */
    def input_proof_protocol_mode() : String =
      OutputFunctions.print_buttonlist("Proof Protocol",
                                     "Print the proof protocol in which mode?", 
                                     List("tree + long sequents", "tree + sequents", 
                                          "tree + abbreviated sequents", "long", "short", 
                                          "very-short"))._2
}

/**
 * The self-type restricts this trait to Devinfo, which supplies get_unitinfo, devinfosysinfo,
 * devinfodvg and this.
 */
trait LatexcmdDevinfo {this : Devinfo => 

/**
 * The marker "### Current proof ###" in the selection stands for the open proof. It is removed,
 * and when it is present the current proof's own name is removed as well, so that proof is written
 * only once and from the live tree. Example: selection ["### Current proof ###", "p", "q"] with
 * current proof "p" writes p from c_tree, then q from the base.
 */
def devinput_proof_protocol_arg_complete(the_mode : String, cursel_names : List[String]) : Devinfo =  {
      val unit_info = get_unitinfo
      val sysinfo = unit_info.unitinfosysinfo
      val base = unit_info.unitinfobase
      val tree_info = unit_info.unitinfotreeinfo
      val c_tree = tree_info.treeinfotree
      val seq_info = tree_info.treeinfoinfos
      val contextp = false
      val cur_proof = cursel_names.contains("### Current proof ###")
      val sel_names = remove("### Current proof ###", cursel_names) 
      val lem_names = if (cur_proof) remove (sysinfo.proofname, sel_names) else sel_names

      if (cur_proof) 
        LatexCmd.print_one_proof_protocol(the_mode, true, sysinfo.proofname, sysinfo, c_tree, seq_info, base)

      for (lem_name <- lem_names) 
        LatexCmd.print_one_proof_protocol(the_mode, false, lem_name, sysinfo, c_tree, seq_info, base)

      sysinfo.restore_line
this
}
      
def devinput_proof_protocol : Devinfo = {
      val unit_info = get_unitinfo    
      val sysinfo = unit_info.unitinfosysinfo
      val base = unit_info.unitinfobase
      // names of the lemmas that have a proof
      val lem_names = Primitive.mapremove((linfo : Lemmainfo0) => if (linfo.proofexistsp || linfo.proofstoredp) 
                                                     linfo.lemmaname else throw fail, base.theseqlemmas)
      val all1 = 
        if (sysinfo.current_proofp) "### Current proof ###" :: lem_names
        else lem_names
      // Reports an error when there is no open proof and no lemma with a proof.
      if (all1.isEmpty) print_error_fail("You don't have any proofs.")
      val all = "### All proofs ###" :: all1
      val sels1 = OutputFunctions.read_names("Print proof protocol for which proofs?", all)._2
      // Choosing "### All proofs ###" expands to every listed lemma. The current proof is included
      // only if its marker was also chosen. Example: selecting just "All proofs" yields lem_names
      // without the marker.
      val sels = if (sels1.contains(all.head))
                   if (sels1.contains("### Current proof ###")) all1 else lem_names
                 else sels1
      val the_mode = LatexCmd.input_proof_protocol_mode()
      devinput_proof_protocol_arg_complete(the_mode, sels)
}

/**
 * Modes 1 to 7 each choose a file suffix and the matching lemma-base writer, and any other value
 * falls back to the unsuffixed long listing. Only the long variants receive locks and is_spec.
 * Example: mode 4 writes "<proofdir><lemma file>-only-unproved.tex" through
 * latex_all_lemmas_only_unproved.
 */
def devinput_print_lemmas_arg(the_mode : Int) : Nothing = {
      val unit_info = get_unitinfo
      val sysinfo = unit_info.unitinfosysinfo
      val base = unit_info.unitinfobase
      val data = sysinfo.sysdatas
      val locks = data.provedstatelocks
      val is_spec = sysinfo.is_specpt
      val filename = lformat("~A~A~A.tex", data.proofdirectory.truename, GlobalFileDirNames.global_lemma_filename,
                    the_mode match {case 1 => "-long" case 2 => "-short"  case 3 => "-very-short"
                                       case 4 => "-only-unproved"  case 5 => "-long-only-unproved" case 6 => "-axioms"  
                                       case 7 => "-very-short-only-proved"   case _ => ""})
      DialogFct.write_status(lformat ("~7TSaving to ~A", filename))
      if(the_mode == 1) base.latex_all_lemmas(locks, is_spec, filename)
      else if(the_mode == 2) base.latex_all_lemmas_short(filename)
      else if(the_mode == 3) base.latex_all_lemmas_very_short(filename)
      else if(the_mode == 4) base.latex_all_lemmas_only_unproved(filename)
      else if(the_mode == 5) base.latex_all_lemmas_long_only_unproved(locks, is_spec, filename)
      else if(the_mode == 6) base.latex_all_lemmas_long_axioms(locks, is_spec, filename)
      else if(the_mode == 7) base.latex_all_lemmas_very_short_only_proved(filename)
      else base.latex_all_lemmas(locks, is_spec, filename)
      
      sysinfo.restore_line
      fail

}

/**
 * The seven labels appear in the same order as cases 1 to 7 in devinput_print_lemmas_arg, and the
 * first element of the dialog result is used as that number. Reordering either side changes which
 * listing is written.
 */
def devinput_print_lemmas : Nothing = {
      val the_mode = OutputFunctions.print_buttonlist("Print Lemmas", "Print the lemmas in which mode?", 
           List("long", "short","very short", "short, only unproved", "long, only unproved", "long, only axioms", "very short, only proved"))._1
      devinput_print_lemmas_arg(the_mode) 
}
 
/**
 * Requires an open proof. If the proof has no "Replay" heuristic info, orl falls back to a
 * warning. When there are no replay entries, a warning is given unless do_it is true.
 * devinput_print_replay passes false.
 */
def devinput_print_replay_arg(do_it : Boolean) : Nothing = {
      val sysinfo = devinfosysinfo
      if(!sysinfo.current_proofp) print_error_fail("No current proof.")
      val info = orl(sysinfo.get_heuristic_info("Replay"),
        print_warning_anyfail (lformat ("This proof was not created by replay ~%~\n                                                    (At least I have no information about it)."))
      )
      if(info.replayinfos.isEmpty && !do_it) print_warning_fail("Nothing noteworthy happened.")
      sysinfo.print_replay_info
      sysinfo.restore_line
      fail
}

def devinput_print_replay : Nothing = devinput_print_replay_arg(false)

/**
 * For a module, no 0 selects the export spec and any other value selects the import spec; other
 * units always use dataspec. The ASCII file name follows the same choice. Both devinput_print_spec
 * and devinput_print_exportspec pass 0.
 */
def devinput_print_spec_arg(no : Int) : Nothing = {
      val unit_info = get_unitinfo
      val sysinfo = unit_info.unitinfosysinfo
      val base = unit_info.unitinfobase
      val data = sysinfo.sysdatas
      val the_spec = 
        if (sysinfo.is_modulept) {
          // The cast relies on is_modulept holding only when datadata is a Datamodule; otherwise
          // it throws ClassCastException.
          val datamodule = data.datadata.asInstanceOf[Datamodule]
          if(no==0) datamodule.datmodule.exportspec
          else datamodule.datmodule.importspec
        }
        else data.dataspec
      val spec_str = lformat ("Specification ~A:~2%~A", data.modulename, the_spec)
      val file_name = if (sysinfo.is_modulept) if(no==0) "exportspec.ascii" else "importspec.ascii" else "specification.ascii"
      val proof_dir = data.proofdirectory
      file.overwrite_til_ok(spec_str, lformat ("~A~A", proof_dir.truename, file_name))
      sysinfo.restore_line
      fail   
      
}

def devinput_print_spec : Nothing = devinput_print_spec_arg(0)
def devinput_print_importspec : Nothing = devinput_print_spec_arg(1)
def devinput_print_exportspec : Nothing = devinput_print_spec_arg(0)

/**
 * Selects the spec as devinput_print_spec_arg does, but renders it as LaTeX. The renderer receives
 * the unit's name followed by the names of the specs it uses, which are looked up in the
 * development graph.
 */
def devinput_latex_spec_arg(no : Int) : Nothing = {
      val unit_info = get_unitinfo
      val sysinfo = unit_info.unitinfosysinfo
      val data = sysinfo.sysdatas
      val the_spec = 
        if (sysinfo.is_modulept) {
          val datamodule = data.datadata.asInstanceOf[Datamodule]
          if(no==0) datamodule.datmodule.exportspec
          else datamodule.datmodule.importspec
        }
        else data.dataspec
      val dvg = devinfodvg
      val spec_name = data.modulename
      val dev_spec : Devspec = dvg.devget_spec(spec_name)
      val spe_using = dev_spec.specusing.map(x => dvg.devget_spec(x).specname)

      val spec_str = the_spec.latex_spec(spec_name :: spe_using, false)
      val file_name = if (sysinfo.is_modulept) if(no==0) "exportspec.tex" else "importspec.tex" else "specification.tex"
      val proof_dir = data.proofdirectory
      kiv.gui.file.overwrite_til_ok(spec_str, lformat ("~A~A", proof_dir.truename, file_name))
      sysinfo.restore_line
      fail   
}

def devinput_latex_spec : Nothing = devinput_latex_spec_arg(0)

/**
 * Spec lemma bases without simplifier rules are dropped. Each remaining base is formatted as
 * ASCII, and the results are joined with a newline after each one into "simplifier-rules.ascii".
 */
def devinput_print_simprules : Nothing = {
      val unit_info = get_unitinfo
      val sysinfo = unit_info.unitinfosysinfo
      val data = sysinfo.sysdatas

      val spec_bases = data.speclemmabases.remove_if_empty_simps(Nil) 
      val simp_strli = for (specbase <- spec_bases) yield format_simprules_ascii(specbase)
      val simp_str = lformat ("~{~A~%~}", simp_strli) 
      val file_name = lformat ("~A~A", data.proofdirectory.truename, "simplifier-rules.ascii")
      kiv.gui.file.overwrite_til_ok(simp_str, file_name)
      sysinfo.restore_line
      fail   
}

/**
 * Throws Typeerror unless the unit is a module. no only picks the file name (1 restriction, 2
 * uniform restriction, any other value module implementation); the content is datunipdls in every
 * case, wrapped in the default LaTeX header and trailer.
 */
def devinput_print_decls_arg(no : Int) : Nothing = {
      val unit_info = get_unitinfo
      val sysinfo = unit_info.unitinfosysinfo
      val datadata = sysinfo.sysdatas.datadata
      val datunipdls = 
        datadata match {case dm:Datamodule => dm.datunipdls
                        case _ => {throw Typeerror(List("devinput_print_decls_arg: no module"))}}
      val the_decl = datunipdls
      val file_name = lformat("~A~A.tex", sysinfo.sysdatas.proofdirectory.truename, 
                              if(no==1) "restriction-declaration" else if(no==2) "uniform-restriction-declaration" else "module-implementation")
      val decls_str = pp_latex_pdl(the_decl, param_latex_short_text)
      val out_str = lformat("~A~A~A", latex_default_header, decls_str, latex_default_trailor)
      DialogFct.write_status(lformat("Saving to ~A", file_name))
      kiv.gui.file.overwrite_til_ok(out_str, file_name)
      sysinfo.restore_line
      fail   
}

def devinput_print_unidecls : Nothing = devinput_print_decls_arg(2)

/**
 * no 1 writes the module mapping and no 3 writes the whole module, both through Datamodule casts.
 * Any other value writes the module-specific rules from patternentries and does not require a
 * module. The file names follow the same numbering.
 */
def devinput_print_stuff_arg(no : Int) : Nothing = {
      val unit_info = get_unitinfo
      val sysinfo = unit_info.unitinfosysinfo
      val mo_das = sysinfo.sysdatas.datadata
      val out_str = if(no==1) lformat("~A", mo_das.asInstanceOf[Datamodule].datmodule.modulespec.mapping)
                    else if(no==3) lformat("~A", mo_das.asInstanceOf[Datamodule].datmodule)
                    else IOFunctions.pp_module_specific(sysinfo.sysdatas.patternentries)
 
      val file_name = lformat("~A~A.ascii", sysinfo.sysdatas.proofdirectory,  if(no==1) "mapping" else if(no==2) "restriction" 
                                    else if(no==3) "module" else "module-specific-rules")
      DialogFct.write_status(lformat("Saving to ~A", file_name))
      kiv.gui.file.overwrite_til_ok(out_str, file_name)
      sysinfo.restore_line
      fail   
}

def devinput_print_mapping : Nothing = devinput_print_stuff_arg(1)
def devinput_print_module : Nothing = devinput_print_stuff_arg(3)

/**
 * The lemma base writes the properties file "Properties" in the proof directory, using the unit's
 * spec lemma bases.
 */
def devinput_print_properties : Nothing = {
      val unit_info = get_unitinfo
      val sysinfo = unit_info.unitinfosysinfo
      val base = unit_info.unitinfobase
      val file_name = lformat("~AProperties", sysinfo.sysdatas.proofdirectory)
      DialogFct.write_status(lformat("Saving to ~A", file_name))
      base.latex_used_seq_properties_base(file_name, sysinfo.sysdatas.speclemmabases)
      sysinfo.restore_line
      fail   
}

}
