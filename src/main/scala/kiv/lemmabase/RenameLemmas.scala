/*
 * Renames theorems in a lemma base: the in-memory lemma entries, the proof and info files on disk,
 * the proved-state lock entries, and the stored proofs that cite a renamed lemma. rename_lemma
 * takes the directory lock. rename_lemma_intern then reloads the base, renames the entry, moves
 * the files, rewrites the affected proofs and saves. The device-level entry point also patches the
 * open proof and the system info. Proof rewriting goes from lemma info to tree to each node's
 * comment and rule argument, looking names up in an old-to-new HashMap. A batch variant routes
 * files through temporary names when a target name is still held by an old file.
 */
package kiv.lemmabase

import kiv.fileio.{Directory, GlobalFileDirNames}
import kiv.gui.{DialogFct, OutputFunctions, file}
import kiv.gui.IOFunctions.{format_names, print_one_linfo_string}
import kiv.kivstate.{Devinfo, Systeminfo}
import kiv.printer.Prettyprint.lformat
import kiv.project.Unitname
import kiv.proof.{Btree, Comment, Cosicomment, Proofinfo, Text, Tree, TreeConstrs, Treeinfo, Ttree, Vtree}
import kiv.rule._
import kiv.signature.Currentsig
import kiv.util.{LegalNames, Misc, Usererror}
import kiv.util.Basicfuns.{orl, print_warning_fail}
import kiv.util.Primitive.{detunion, remove}
import kiv.lemmabase.Basicfuns.{load_proofinfo_til_ok, load_tree_til_ok, unlockdir, unlockdir_fail}
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import scala.collection.mutable.HashMap

trait RenameLemmasLemmabase {
  this : Lemmabase =>
  /**
   * Only lemmas named in proof_names are touched; for each, the proof tree is read from the lemma
   * directory when a proof exists but is not held in memory, and the proof info is then loaded the
   * same way, so later code can rewrite both in memory.
   */
  def load_all_proofs_in_list(proof_names : List[String]) : Lemmabase = {
    val lem_dir = lemmadir.truename
    val linfos = thelemmas
    val new_linfos = linfos.map(x => if (proof_names.contains(x.lemmaname)) {
      val linfo1 = if (x.proofstoredp) x else if  (x.proofexistsp)
        x.set_proof_in_lemmainfo(load_tree_til_ok(lformat("~A~A",lem_dir,x.prooffilename)))
      else x
      val linfo2 = if (linfo1.infosstoredp) linfo1
      else if  (linfo1.proofexistsp) linfo1.set_proofinfo_in_lemmainfo(load_proofinfo_til_ok(None,lformat("~A~A",lem_dir,x.infofilename)))
      else linfo1
      linfo2
    } else x)
    copy(thelemmas = new_linfos)
  }
  
  /* rename lemma in base itself (no files) */
  
  def rename_lemma_base(old_name : String, new_name : String, sysinfo : Systeminfo) : Lemmabase = { 
    val old_linfo = thelemmas.get_lemma(old_name)
    val linfos = thelemmas.filterNot(linfo => old_name == linfo.lemmaname)
    val new_linfo = old_linfo.copy(lemmaname = new_name)
    val new_linfos = linfos.map(linfo => if  (linfo.usedlemmas.contains(old_name)) {
        linfo.copy(usedlemmas = new_name :: remove(old_name,linfo.usedlemmas))
      } else linfo)
    val new_base = copy(thelemmas = new_linfo :: new_linfos).sort_lemmas_base(sysinfo.sysoptions)
    val new_base1 = new_base.copy(addedlemmas = new_name :: new_base.addedlemmas)
    new_base1
  }  
  
  /* renames relevant files on disk */

  def rename_lemma_files(old_name : String, new_name : String, new_base : Lemmabase, dir : Directory) : (Lemmabase,List[(String,List[List[Unitname]])]) = { 
    val old_locks = file.load_provedstatelocks_til_ok(dir)
    val new_locks = RenameLemmas.rename_lemma_provedstatelocks(old_name,new_name,old_locks)
    file.save_provedstatelocks_til_ok(new_locks,dir)
    val old_linfo = thelemmas.get_lemma(old_name)
    val new_linfo = new_base.thelemmas.get_lemma(new_name)
    if  (new_linfo.proofexistsp) {
      // This dir shadows the parameter: proof files live in the lemma directory, while the locks
      // use the module directory.
      val dir = lemmadir.truename
      val old_file_name = lformat("~A~A",dir,old_linfo.prooffilename)
      val new_file_name = lformat("~A~A",dir,new_linfo.prooffilename)
    file.rename_til_ok(old_file_name,new_file_name)
    val old_info_name = lformat("~A~A",dir,old_linfo.infofilename)
    val new_info_name = lformat("~A~A",dir,new_linfo.infofilename)
    file.rename_til_ok(old_info_name,new_info_name) }
    (new_base,new_locks)
  }  
  
  /* renames lemma references in all proofs that use one of the renamed lemmas */

  def rename_lemmas_in_proofs(renaming : HashMap[String,String]) : Lemmabase = {
    // Matching uses the renaming's values, the new names, so usedlemmas must already carry the new
    // names, as rename_lemma_base arranges.
    val renset = renaming.values.toSet
    val proofs_to_rename = thelemmas.flatMap(lemmainfo => 
                                    if  (lemmainfo.proofexistsp &&
                                         lemmainfo.usedlemmas.exists(elem => renset.contains(elem))) {
                                      Some(lemmainfo.lemmaname) }
                                    else None)
    val new_base = load_all_proofs_in_list(proofs_to_rename)
    val lemmainfos = new_base.thelemmas
    val ren_lemmainfos = lemmainfos.map(lemmainfo =>
        if  (proofs_to_rename.contains(lemmainfo.lemmaname))
          lemmainfo.rename_lemmas(renaming)
        else
          lemmainfo)
    // The rewritten lemmas are only in memory, so the base is flagged for saving and they are
    // added to modifiedlemmas.
    new_base.copy(savelemmasp = true,
      modifiedlemmas = detunion(new_base.modifiedlemmas,proofs_to_rename),
      thelemmas = ren_lemmainfos)
  }
  
  
}

trait RenameLemmasTree {
  this: Tree =>
    
  /**
   * Rebuilds each inner node with the same constructor, keeping its conclusion and validation data
   * and swapping in renamed subtrees and comment; a node with seqp true is returned as it is.
   */
  def rename_lemmas(renaming : HashMap[String,String]) : Tree =
    if  (seqp) this
    else {
    val nsubtrees = subtr.map(x => x.rename_lemmas(renaming))
    val newcom = comment.rename_lemmas(renaming)
    this match {case ttree : Ttree => TreeConstrs.mkttree(ttree.concl,nsubtrees,ttree.valttree,newcom)
                case vtree : Vtree => TreeConstrs.mkvtree(vtree.concl,nsubtrees,newcom)
                case btree : Btree => TreeConstrs.mkbtree(btree.concl,nsubtrees,btree.valbtree,newcom)
                case _ : kiv.proof.Seq => ???}
  }
}

trait RenameLemmasLemmainfo {
  this: Lemmainfo0 =>
    
  /**
   * lemmaproof and lemmaproofinfo are read here, so the proof must already be loaded, as
   * rename_lemmas_in_proofs does through load_all_proofs_in_list.
   */
  def rename_lemmas(renaming : HashMap[String,String]) : Lemmainfo0 = {
    // The rewritten proof and info exist only in memory, so both are marked to be saved.
    copy(lemmaproofbag = Some(lemmaproof.rename_lemmas(renaming)),
         savetreep = true,
         lemmaproofinfobag = Some(lemmaproofinfo.rename_lemmas(renaming)),
         saveinfosp = true)
  }
}

object RenameLemmas {
  /**
   * Every pair whose key equals old_name gets new_name, others stay in order, e.g. renaming "a" to
   * "c" in List(("a",1),("b",2)) gives List(("c",1),("b",2)).
   */
  def rename_lemma_provedstatelocks[A,B](old_name : A, new_name : A, locks : List[(A,B)]) : List[(A,B)] =
    locks.map(x => if  (old_name == x._1) { (new_name,x._2) } else x )

  /**
   * Order matters: files are renamed with base1, which still holds the old entry, and the updated
   * locks are stored into sysdatas only after saving.
   */
  def rename_lemma_intern(old_name : String, new_name : String, base : Lemmabase, sysinfo : Systeminfo, csig : Currentsig) : (Systeminfo,Lemmabase) = { 
    val base1 = base.reload_base_if_necessary(None)._2
    val datas = sysinfo.sysdatas
    val dir = datas.moduledirectory
    val new_base = base1.rename_lemma_base(old_name,new_name,sysinfo)
    val (base2,locks) = base1.rename_lemma_files(old_name,new_name,new_base,dir)
    val new_base0 = base2.rename_lemmas_in_proofs(HashMap(old_name -> new_name))
    val new_base1 = new_base0.save_lemmas_intern(Nil,sysinfo.sysoptions.keepoldversionp,csig)
    val new_datas = datas.copy(provedstatelocks = locks)
    val new_sysinfo = sysinfo.setSysdatas(new_datas)
    (new_sysinfo,new_base1)
  }

  /**
   * Waits for the lemma directory lock; if the rename fails, orl runs unlockdir_fail instead, so
   * the lock is released on both paths.
   */
  def rename_lemma(old_name : String, new_name : String, base : Lemmabase, sysinfo : Systeminfo, csig : Currentsig) : (Systeminfo,Lemmabase) = {
    val directory = base.lemmadir
    Basicfuns.lockdir_wait(directory)
    orl({val res = rename_lemma_intern(old_name,new_name,base,sysinfo,csig)
      unlockdir(directory)
      res},
      unlockdir_fail(directory))
  }
  
  /**
   * newbase must already hold the renamed entries, since files are found by new name; old file
   * names are built from the old name plus the proof and info suffixes.
   */
  def rename_lemmas_files_nolock(newbase : Lemmabase,
                                 renaming : HashMap[String, String]) : Lemmabase = {
    val linfos = newbase.thelemmas
    val oldnames = renaming.keySet
    val newnames = linfos.map(x => x.lemmaname).toSet
    val usednames = oldnames ++ newnames
    // Because usednames contains every old name, critical equals oldnames, so each old name gets a
    // temporary name.
    val critical = oldnames intersect usednames
    var cnt = 0
    // Tries x-temp, then x-temp followed by the shared counter, until the name is not in
    // usednames; e.g. with foo-temp taken and cnt at 1 the result is foo-temp2. The counter
    // persists across calls.
    def new_tempname(x : String) = {
      var name = x + "-temp"
      cnt = cnt + 1
      while (usednames.contains(name)) {
        cnt = cnt + 1;
        name = x + "-temp" +cnt
      }
      name
    }
    val tempnames : scala.collection.immutable.Map[String,String] =
        scala.collection.immutable.Map[String,String]() ++ critical.map(x=>(x,new_tempname(x)))
    // rename all files; files whose new name is still used by an old name go to temp names first
    val dir = newbase.lemmadir.truename
    var critrenames : List[(String,String)] = Nil
    renaming.foreach{case (oldname,newname) =>
      // A new name missing from newbase raises a Usererror.
      val new_linfo = orl(LemmainfoList.toLemmainfoList(newbase.thelemmas).get_lemma(newname),throw Usererror("Fatal Error in rename_lemmas_files_nolock_disjoint. Cannot find lemma " + newname))
      if  (new_linfo.proofexistsp) {
        val newproofname = dir+new_linfo.prooffilename
        val newinfoname = dir+new_linfo.infofilename
        // A temp name exists for the target only when the new name is also an old name. For a swap
        // a->b, b->a, a's files go to b's temp name and b's to a's, and both are queued for a
        // second move.
        val opttempname = tempnames.get(newname);
        val (new_proof_name,new_info_name) =  if (opttempname.isEmpty)
              (newproofname,newinfoname)
        else {
              val tempproofname = dir + opttempname.get + GlobalFileDirNames.proof_string;
              val tempinfoname = dir + opttempname.get + GlobalFileDirNames.proof_info_string;
              critrenames = (tempproofname,newproofname)::critrenames
              critrenames = (tempinfoname,newinfoname)::critrenames
              (tempproofname,tempinfoname)
            };
        val old_proof_name = dir+oldname+GlobalFileDirNames.proof_string
        file.rename_til_ok(old_proof_name,new_proof_name)
        val old_info_name = dir+oldname+GlobalFileDirNames.proof_info_string
        file.rename_til_ok(old_info_name,new_info_name)
      }
    }
    // Runs after every direct rename, so each final target has been vacated before its temp file
    // is moved onto it.
    critrenames.foreach{case (tempname,newname) =>
          file.rename_til_ok(tempname,newname)}
    val new_base = newbase.rename_lemmas_in_proofs(renaming)
    new_base
  }
  
  /**
   * Shows the lemma's summary and the existing names, then reads a name that LegalNames.check_name
   * accepts against those names.
   */
  def input_rename_lemma_new_name(old_name : String, sysinfo : Systeminfo, base : Lemmabase) : String = {
      val str1 = print_one_linfo_string(old_name,sysinfo.sysdatas.provedstatelocks,sysinfo.is_specpt,base) 
      val ex_ns = base.thelemmas.map(x => x.lemmaname) 
      val str2 = format_names(5,ex_ns)   
      val lbl= lformat("The theorem to rename is ~2%~A~2%Existing theorems are:~2%~A~2%~\n                              Enter a new name for the theorem.",str1,str2)
      val new_name = OutputFunctions.read_new_name_check("Lemmaname",lbl, ex_ns,(str,all_names) => LegalNames.check_name(str,all_names)) 
    new_name
  }  
}

trait RenameLemmasDevinfo {
  this: Devinfo =>
  def devinput_rename_lemma_arg_complete(old_name : String, new_name : String) : Devinfo = {
    val unit_info = get_unitinfo
    val csig = unit_info.unitinfocursig
    var sysinfo = unit_info.unitinfosysinfo
    sysinfo.check_proofstate
    val base = unit_info.unitinfobase
    // The clash test ignores case, so renaming to "Foo" fails when "foo" exists.
    if  (base.thelemmas.lemmanames.map(x => x.toLowerCase()).contains(new_name.toLowerCase())) print_warning_fail(lformat("Rename theorem: The name ~A is not new (modulo lower/uppercase)!",new_name))
    val seq_infos = unit_info.unitinfoseqinfo
    // cur_renp means the open proof is the renamed lemma, so only its proof name changes.
    // used_renp means another open proof cites it, so its in-memory tree and goal infos are
    // rewritten.
    val cur_renp = sysinfo.current_proofp && (sysinfo.proofname == old_name)
    val used_renp = !cur_renp && sysinfo.current_proofp &&
      Misc.get_tree_lemma_names(seq_infos).contains(old_name)
    DialogFct.write_status("Renaming the theorem ...")
    val sys_base = RenameLemmas.rename_lemma(old_name,new_name,base,sysinfo,csig)
    sysinfo = sys_base._1
    val new_base = sys_base._2.sort_lemmas_base(sysinfo.sysoptions)
    sysinfo = if  (cur_renp) sysinfo.setProofname(new_name) else sysinfo
    var tree_info = unit_info.unitinfotreeinfo
    val ren = HashMap(old_name -> new_name)
    // The goal infos are wrapped in a temporary Proofinfo with an empty second part only to reuse
    // Proofinfo.rename_lemmas.
    tree_info = if  (used_renp) new Treeinfo(tree_info.treeinfotree.rename_lemmas(ren),
      new Proofinfo(tree_info.treeinfoinfos,Nil).rename_lemmas(ren).proofgoalinfos)
      else tree_info
    // Derived data that depends on lemma names, such as the lemma hierarchy, simplifier and
    // context rewrite data, is rebuilt from the renamed base.
    sysinfo = sysinfo.compute_lemma_hierarchy_sysinfo(new_base)
    sysinfo = if  (sysinfo.is_specpt) sysinfo.adjust_local_sysinfo_simpstuff(new_base,devinfodvg) else sysinfo
    sysinfo = sysinfo.adjust_context_rewrite_sysinfo_base(base,new_base)
    sysinfo = sysinfo.setBasemodifiedp(true)
    sysinfo.restore_line
    val devinfo = put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo,
      unitinfotreeinfo = tree_info,
      unitinfobase = new_base))
    devinfo.dlg_send_current_theorembase
    devinfo
  }
}

trait RenameLemmasComment {
  this: Comment =>
  /**
   * A Text comment is accepted only for "normalize" and anything else raises a Usererror. For a
   * Cosicomment the rule argument stored in its history is rewritten.
   */
  def rename_lemmas(renaming : HashMap[String,String]) : Comment = this match {
    case Text(x) => if  (x == "normalize") this
    else throw Usererror("Internal error in comment.rename_lemmas: Textcomment, but rule not normalize")
    case cosicomment : Cosicomment => 
      val hist = cosicomment.comhist
      val newhistrulearg = hist.histrulearg.rename_lemmas(renaming)
      val new_history = hist.setHistrulearg(newhistrulearg)   
      cosicomment.copy(comhist = new_history)
  }
}

trait RenameLemmasRulearg {
  self: Rulearg =>
  /**
   * A lemma name is replaced only when no spec instance is given; names absent from the map stay.
   * E.g. ApplyLemmaarg "foo" with foo->bar becomes "bar" unless applylemmaoptspecinst is set.
   */
  def rename_lemmas(renaming : HashMap[String,String]) : Rulearg = self match {
    case lemmaarg : ApplyLemmaarg => 
      val lemname = lemmaarg.applylemmaname
      if  (lemmaarg.applylemmaoptspecinst.isEmpty) { 
      lemmaarg.copy(applylemmaname = renaming.getOrElse(lemname,lemname)) }
    else self
    case rewritearg : Rewritearg => 
      val lemname = rewritearg.rewritelemmaname
      if  (rewritearg.rewriteoptspecinst.isEmpty) { 
      rewritearg.copy(rewritelemmaname = renaming.getOrElse(lemname,lemname)) }
    else self
    case rglemmaarg : IlvRglemmaarg =>
      val lemname_l = rglemmaarg.lemmaname_l
      val lemname_r = rglemmaarg.lemmaname_r
      (rglemmaarg.optspecinst_l,rglemmaarg.optspecinst_r) match
      {case (None,None) => 
      rglemmaarg.copy(lemmaname_l = renaming.getOrElse(lemname_l,lemname_l),
                      lemmaname_r = renaming.getOrElse(lemname_r,lemname_r))
      case (_,None) => 
        rglemmaarg.copy(lemmaname_r = renaming.getOrElse(lemname_r,lemname_r))
      case (None,_) => 
        rglemmaarg.copy(lemmaname_l = renaming.getOrElse(lemname_l,lemname_l))
      case _ => self
      }
    case rewritearg : ACIRewritearg =>
      val lemname = rewritearg.rewritelemmaname
      if  (rewritearg.rewriteoptspecinst.isEmpty) {
      rewritearg.copy(rewritelemmaname = renaming.getOrElse(lemname,lemname)) }
    else self
    case Emptyarg | _ : Fmaposarg | _ : Fmaposlistarg => self
    case _ : Annotationrulearg | _ : Fmaposargarg | _ : Fmafmaposarg => self
    case _ : Whileinvariantarg | _ : Whileinvariantextarg | _ : Termarg | _ : Fmalistarg => self
    case _ : Vararg | _ : Vartermarg | _ : Varlistarg | _ : Termlistarg => self
    // Argument lists are rewritten element by element; all other argument kinds carry no lemma
    // name and are returned unchanged.
    case rulearglist : Rulearglist => new Rulearglist(rulearglist.therulearglist.map{x => x.rename_lemmas(renaming)})
    case _ : Substlistarg | _ : Progarg | _ : Indhyparg => self
    case _ : Prooflemmaarg | _ : Fmaarg | _ : SeqSubstarg | _ : Exrarg => self
    case _ : Casedarg | _ : Namearg | _ : Varwithvarseqsarg => self
    case _ : VarGenwithvarseqsarg | _ : TermGenarg => self
    case _ : Intsarg | _ : Vdinductionarg => self
    case _ : Intboolarg => self
    case _ : Inserteqarg => self
    case _ : RgParCompLemmaArg => self
  }
}
