package kiv.lemmabase

import scala.language.postfixOps

import kiv.expr.Op
import kiv.prog.Anydeclaration
import kiv.spec.{Cgen, Spec, Theorem}
import kiv.util.{Primitive, Basicfuns}

trait AddLemmaLemmainfo{ this : Lemmainfo0 =>

  /**
   * True only when the bare name is the default prefix for this lemma's kind.
   */
  def has_default_prefix_noname : Boolean =
   if (is_axiom && (List("ax", "gen", "decl", "noeth", "java") contains lemmaname)) true else
   if (mustbeprovedp && (lemmaname == "vc")) true else
   if (lemmatype.userlemmap && (lemmaname == "lem")) true else false;

}

trait AddLemmaLemmainfoList{ this : LemmainfoList =>

  def warn_about_existing_lemmas(thms:List[Theorem]){
    import kiv.printer.Prettyprint.xformat
    import kiv.gui.IOFunctions.format_seq_trunc
    import kiv.util.StringFct.{concat, trim_lemmaname}
    // Copied lemmas are excluded, so a theorem matching only a copy is never reported.
    val ex_nclinfos = lemmainfolist filterNot (_ is_copied_lemma);
    val notnews = Primitive.mapremove((x:Theorem) =>{val seq = x.theoremseq;
       val linfo = Primitive.find((l:Lemmainfo0)=>seq==l.thelemma, ex_nclinfos);
       val lem_name = trim_lemmaname(linfo.lemmaname); val thm_name = trim_lemmaname(x.theoremname);
       // Matches whose trimmed names agree are dropped; only differently named duplicates get
       // listed.
       if (lem_name == thm_name) Basicfuns.fail else (x,linfo)}, thms);
    if (!notnews.isEmpty){
      val strs = for (x <- notnews) yield {val ns = xformat("~A as ~A: ", x._1.theoremname, x._2.lemmaname);
                val s = format_seq_trunc(ns.length, x._1.theoremseq); concat(List(ns, s))};
      val str = xformat("Some theorems already exist:~2%~{~A~%~}~%All new names are ignored.", strs);
      Basicfuns.show_info(str);}
   }

}

trait AddLemmaSpec{ this : Spec =>

  def get_all_axiom_linfos_spec(no_error:Boolean) : List[Lemmainfo0] = {
    val ax_thms = top_namedaxioms;
    val ax_nams = ax_thms map (x => AddLemma.create_new_theo_linfo(x.adjust_loaded_lemma_input(no_error), Axiomlemma));
    val ax_decls = top_decls map (x => AddLemma.create_new_decl_linfo(x, Axiomlemma));
    // several is also true when there are no generators.
    val cgens = top_cgens; val several = cgens.length != 1;
    val ax_gens = cgens map (x => AddLemma.create_new_gen_linfo(x, several, Axiomlemma));
    val ax_noeth = top_namedlprds map (x => AddLemma.create_new_lprd_linfo(x, Axiomlemma));
    ax_nams ::: ax_decls ::: ax_gens ::: ax_noeth }

}

/**
 * The lemma infos made for the axioms, declarations, generation principles, less predicates and
 * proof obligations of a unit when its theorem base is created.
 */
object AddLemma {

  private def new_linfo(name: String, goal: Lemmagoal, ltype: Lemmatype, comment: String, features: List[String]): Lemmainfo0 =
    Lemmainfo.null_lemmainfo().copy(lemmaname = name, lemmagoal = goal, lemmatype = ltype, lemmacomment = comment,
                                    simpfeatures = features,
                                    histinfo = Lemmainfo.update_lemma_history(Nil, "created"))

  /** the lemma of a theorem (its 'used for' flags become the features of the lemma) */
  def create_new_theo_linfo(thm: Theorem, ltype: Lemmatype): Lemmainfo0 =
    new_linfo(thm.theoremname, Seqgoal(thm.theoremseq), ltype, thm.theoremcomment, thm.theoremusedfors)

  /** the lemma of a procedure declaration (named after the declaration) */
  def create_new_decl_linfo(decl: Anydeclaration, ltype: Lemmatype): Lemmainfo0 =
    new_linfo(if (decl.declname == "") decl.declprocdecl.proc.procsym.name else decl.declname,
              Declarationgoal(decl.pre, decl.declprocdecl), ltype, decl.declcomment, Nil)

  /**
   * The lemma of a generation principle: named after the principle, or "gen" if it has no name
   * and is the only one; if there are several unnamed ones, after their sorts.
   */
  def create_new_gen_linfo(cgen: Cgen, several: Boolean, ltype: Lemmatype): Lemmainfo0 = {
    val name =
      if (cgen.genname != "") cgen.genname
      else if (!several) "gen"
      else "gen-" + cgen.gen.gensortlist.map(_.pp_type).mkString("-")
    new_linfo(name, Gengoal(cgen.gen), ltype, cgen.gencomment, Nil)
  }

  /** the lemma saying that a less predicate (with its comment) is noetherian */
  def create_new_lprd_linfo(lprd: (Op, String), ltype: Lemmatype): Lemmainfo0 =
    new_linfo(lprd._1.opsym.name + "-noeth", Noethgoal(lprd._1), ltype, lprd._2, Nil)
}
