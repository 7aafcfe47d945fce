package kiv.lemmabase

import kiv.spec.{Spec, Theorem}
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
