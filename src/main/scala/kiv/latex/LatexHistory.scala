/*
 * Turns proof trees and lemma bases into LaTeX text and writes it to files. The tree methods first
 * write a title page or statistics block, replacing the file's content. They then hand the tree to
 * tail-recursive walkers in LatexHistory. These keep a worklist of subtrees, emit one entry per
 * node and push the children in front, so entries come out depth-first. Numbering state (entry
 * counter, parent number, remaining goal infos, last first-order formulas) is threaded through
 * every call. The sequent-list trait sorts open premises by goal type for the summaries. The
 * lemma-base traits write listings of whole lemma bases.
 */
package kiv.latex

import kiv.expr.{FormulaFct, Expr}
import kiv.fileio.Directory
import kiv.fileio.GlobalFileDirNames.empty_name
import kiv.gui.{DialogFct, file}
import kiv.lemmabase.LemmainfoList
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.printer.Prettyprint.lformat
import kiv.project.Unitname
import kiv.proof.{Maingoaltype, Lemmagoaltype, Speclemmagoaltype, Goalinfo, History, Seq, SeqList, Tree, ProofinfoFct}
import kiv.proof.GoalinfoFct.{normalize_history, interactive_heu}
import kiv.proof.SeqList.toSeqList
import kiv.rule.Emptyarg
import kiv.util.{ListFct, Misc, Statistic}

/* generates a latex-file, which includes the whole history.
   several output modes.
 */

trait LatexHistoryTree { this: Tree =>
  import LatexBasic._
  import LatexSym._

  /**
   * Renders this tree with its goal infos through latex and writes the result, replacing whatever
   * the file held before.
   */
  def save_latex_tree(ginfos: List[Goalinfo], filename: String): Unit =
    file.overwrite_til_ok(latex(this, ginfos), filename)

  /**
   * Same as save_latex_tree, but also passes the (number, text) node list to latex;
   * save_treeandproof_h uses it to write the separate tree file.
   */
  def save_latex_tree_plus(ginfos: List[Goalinfo], nodes: List[(Int, String)], filename: String): Unit =
    file.overwrite_til_ok(latex(this, ginfos, nodes), filename)

  /**
   * Builds a LaTeX block: the lemma name in huge type, the conclusion, then items for proof steps,
   * interactions, automation, used lemma names, simplifier rules and spec lemmas.
   */
  def produce_statistic_from_tree(lem_name: String, infos: List[Goalinfo]): String = {
    val prsteps = this.nodecount
    val uinters = this.interactioncount
    // Statistic.not_percent yields a pair printed as "~A.~A", so the first part goes before the
    // decimal point and the second after it.
    val auto = Statistic.not_percent(uinters, prsteps)
    val lems = Misc.get_tree_lemma_names(infos)
    val apl_gos = infos.filter(x => x.goaltypeinfo.pllemmagoaltypeinfop)
    // spec lemmas with the same sequent are listed once
    val pl_gos = ListFct.remove_duplicates_if((x: Goalinfo, y: Goalinfo) =>
                   x.goaltypeinfo.pllemmagtiseq == y.goaltypeinfo.pllemmagtiseq, apl_gos)
    // Each spec lemma line starts with "name from spec: ". The sequent is printed with an offset
    // equal to that prefix's length and a \tab holding the same text, so wrapped lines align under
    // the prefix.
    val lpls = pl_gos.map(x =>
      if (x.goaltypeinfo.pllemmagoaltypeinfop) {
        val gty = x.goaltypeinfo
        val str = lformat("~A from ~A: ", latex(gty.pllemmagtiname), latex(gty.pllemmagtispec))
        lformat("~A ~A", str,
                gty.pllemmagtiseq.pp_latex_seq_abbrevs_offset(Nil, str.length, lformat("\\tab{~A}", str), true,
                                                              param_latex_short_text))
      } else "")
    // With no spec lemmas the whole item is left out. Otherwise each entry is preceded by two
    // newlines via ~{~2%~A~}.
    val l_pl = if (pl_gos.isEmpty) "" else lformat("\\item used spec lemmas:~{~2%~A~}~%", lpls)
    val si_rus = ProofinfoFct.simprules_of_proofextras(this.extra_used_of_tree)
    val la_rus = si_rus.map(x => x.latex_csimprule)
    // A tilde at the end of a source line joins it to the next and drops the following
    // indentation, so the layout spaces do not reach the output. With no used lemmas the item
    // shows "-"; otherwise the names are joined by ", ", since ~^ stops before the last separator.
    lformat("{\\Huge ~A}~2%~\n               \\vspace{5ex}~2%~\n               ~A~2%~\n               \\begin{itemize}~%~\n               \\item proofsteps: ~A~%~\n               \\item interactions: ~A~%~\n               \\item automation: ~A.~A \\%~%~\n               \\item used lemmas: ~A ~%~\n               \\item used simplifier rules:~%~{~A~}~%~\n               ~A\n               \\end{itemize}",
            latex(lem_name), this.concl.pp_latex_seq(false, param_latex_short_text),
            prsteps, uinters, auto._1, auto._2,
            if (lems.isEmpty) "-" else lformat("~{~A~^, ~}", lems.map(x => latex(x))),
            la_rus, l_pl)
  }

  /**
   * Lists the simplifier rules recorded in the tree's extra-used data, each rendered by
   * latex_csimprule, after three newlines.
   */
  def produce_latex_csimprules: String = {
    val simp_rules = ProofinfoFct.simprules_of_proofextras(this.extra_used_of_tree).map(x => x.latex_csimprule)
    lformat("~3%The following simplifier rules were used:~%~{~A~}", simp_rules)
  }

  /**
   * Starts the walk with counter 1, the root as the only worklist entry, no previous premises and
   * 0 as the previous goal number.
   */
  def produce_latex_history(short: String, file_name: String): Unit =
    LatexHistory.produce_latex_history_h(short, 1, List(this), Nil, 0, file_name)

  /**
   * The order matters: the title page and summaries are written first, replacing the file. The
   * node-by-node history then follows, and it closes the document with \end{document}.
   */
  def produce_latex_proof(short:String,module_name : String, lemma_name : String,infos : List[Goalinfo], file_name : String) : Unit = {
    import kiv.gui.DialogFct._
    write_status(lformat("Saving to ~A.", file_name))
    val tprems = this.prems
    val nodes = this.nodecount
    // The summaries are built from the open premises of the tree, paired one to one with infos.
    // The node and interaction counts come from the whole tree.
    val stats = tprems.produce_latex_statistics(nodes,this.interactioncount,infos)
    val lems = tprems.produce_latex_lemmas(infos)
    val simps= this.produce_latex_csimprules
    val preds= tprems.produce_latex_preds(infos)
    val others= tprems.produce_latex_other_goals(infos)
    val start = this.concl.latex_start(module_name,lemma_name,stats,lems,simps,preds,others)
    file.overwrite_til_ok(start, file_name)
    write_status(lformat("Saving ~D nodes.", nodes))
    produce_latex_history(short,file_name)
  }

  /**
   * Starts the short walk with counter 1 and the root paired with parent number 0; endstr is
   * written once the worklist is empty.
   */
  def produce_short_latex_history(pmode:String,short : Boolean, infos : List[Goalinfo],  printheus:Boolean,endstr:String, file_name: String) : Unit =
    LatexHistory.produce_short_latex_history_h(pmode,short,1,List((this,0)),infos,Nil,printheus,endstr, file_name)

  def produce_treeandinfoandproof(pmode:String,infos : List[Goalinfo],
                                  printheus:Boolean, filename : String) : Unit = {
    import kiv.gui.DialogFct._;
    // No document preamble or \end{document} is written here, only %-comment markers around the
    // goal entries.
    val start = lformat("%%% start of sequents~2%")
    val endstr = lformat("%%% end of sequents~2%")
    file.overwrite_til_ok(start, filename)
    // The status figure adds the number of premises to the node count.
    write_status(lformat("Saving ~D nodes.",this.prems.length+this.nodecount))
    produce_short_latex_history(pmode,true,infos,printheus,endstr, filename)
  }

  def produce_treeandproof(pmode:String,infos: List[Goalinfo],
                           cname: String, oname: Option[String],moretext : String,printheus:Boolean,
                           filename : String, tree_filename : String) : Unit = {
    // tree_filename is without ending .tex
    val header=produce_statistic_from_tree(cname,infos)
    // Assembles the preamble (adding the multicol package only in "very short" mode), a page
    // heading with cname or "cname from oname", and the tree file included by \input in a centred
    // minipage. Then come the statistics, moretext and a rule, and, in "very short" mode, the
    // opening of a two-column multicols environment.
    val start = lformat("~A~%~\n                                       ~2%\\begin{minipage}{\\textwidth}~\n                                        ~%\\begin{center}~\n                                        ~%\\input{~A}~\n                                        ~%\\end{center}~\n                                        ~%\\end{minipage}~\n                                       ~2%\\vspace{5ex}~\n                                       ~2%~A~\n                                       ~2%~A~\n                                       ~2%\\vspace{3ex}\\rule{1\\textwidth}{1mm}~\n                                       ~A~3%"
      ,LatexPrint.latex_default_header_plus(if (pmode=="very short") ",multicol" else ""
        ,lformat("\\pagestyle{myheadings}~%\\markright{~A}"
          ,if (oname.isEmpty) latex(cname)
           else lformat("~A from ~A",latex(cname),latex(oname.get)))),
        tree_filename,header,moretext,
        if (pmode=="very short") lformat("~2%\\begin{multicols}{2}") else "")
    // Closes multicols only in "very short" mode, matching the opening in start, so the
    // environments stay balanced before \end{document}.
    val endstr = lformat("~A\\end{document}",
       if (pmode=="very short") lformat("\\end{multicols}~%") else ""
     )
    file.overwrite_til_ok(start, filename)
    DialogFct.write_status(lformat("Saving ~D nodes.",this.prems.length+this.nodecount))

    produce_short_latex_history(pmode,true,infos,printheus,endstr,filename);
  }

  /* oname = lemmaname for proof from other lemmas */
  def save_treeandproof_h(pmode:String,infos : List[Goalinfo],nodes:List[(Int,String)],
                          cname: String, oname: Option[String],moretext :String,printheus:Boolean,
                          dir0 : Directory) : Unit = {
    import kiv.gui.DialogFct.write_status
    // Example: cname "lem", oname Some("base") gives tree_filename "lem-from-base-tree",
    // ctree_filename dir+"lem-from-base-tree.tex" and filename dir+"lem-from-base.tex". With None
    // they are "lem-tree", dir+"lem-tree.tex" and dir+"lem.tex".
    val dir = dir0.truename
    val tree_filename = if (oname.isEmpty) lformat("~A-tree",cname)
                         else lformat("~A-from-~A-tree",cname,oname.get)
    val ctree_filename = lformat("~A~A.tex",dir,tree_filename)
    val filename = if (oname.isEmpty) lformat("~A~A.tex",dir,cname)
                   else lformat("~A~A-from-~A.tex",dir,cname,oname.get)
    write_status(lformat("Saving to ~A.",filename))
    // The tree file is written before the main file; the main file pulls it in by
    // \input{tree_filename}.
    save_latex_tree_plus(infos,nodes,ctree_filename)
    produce_treeandproof(pmode,infos,cname, oname,moretext,printheus,filename,tree_filename);
  }
}

trait LatexHistorySeq { self: Seq =>
  import LatexPrint._
  import LatexBasic._
  import LatexSym._

  /**
   * Produces the title page (module, lemma, goal) followed by the goal again, the statistics and
   * lemma sections, the simplifier rules and the open goal sections, separated by rules. An empty
   * module name prints "no module".
   */
  def latex_start(module_name : String, lemma_name : String,
                  stats : String, lems : String, simps : String, preds : String, others : String) : String = {
    val lseq = self.pp_latex_seq(false,param_latex_short_text)
    lformat("~A~%~\n                                       ~2%\\begin{center}~\n                                        ~%\\LARGE~\n                                       ~2%\\rule{1\\textwidth}{3mm}~\n                                       ~2%\\vspace{2cm}~\n                                       ~3%\\sc ~A \\\\~\n                                       ~2%\\vspace{2cm}~\n                                       ~3%\\rule{1\\textwidth}{3mm}~\n                                       ~2%\\vspace{3cm}~\n                                        ~%\\rm~\n                                       ~2%\\begin{flushleft}~\n                                        ~% Lemma:  \\hspace{1cm}\\bf ~A \\rm\\\\~\n                                       ~2%\\end{flushleft}~\n                                        ~%\\normalsize~\n                                       ~2%\\vspace{3cm}~\n                                       ~2%~A\n                                       ~2%\\vspace{3cm}~\n                                        ~%\\rule{1\\textwidth}{1mm}~\n                                        ~%\\end{center}~\n                                       ~2%\\newpage~\n                                       ~2%\\rule{1\\textwidth}{1ex}~\n                                       ~%{\\bf The goal to prove is:}~\n                                       ~%~A~2%~A~2%~A~2%\\rule{1\\textwidth}{1ex}~\n                                       ~A~2%\\rule{1\\textwidth}{1ex}~2%~A~A"
           ,latex_default_header,
           if (module_name=="") "no module" else latex(module_name),
           latex(lemma_name),lseq,lseq,stats,lems,simps,preds,others)
  }
}

trait LatexHistorySeqList { self: SeqList =>
  import LatexBasic._

  /**
   * Keeps only main goals whose formulas are all plfmap (the open first-order verification
   * conditions). Walks the sequents and infos in step, so infos must be at least as long as the
   * sequent list. The result comes out in reverse order, and repeated sequents are kept once.
   */
  def get_preds (infos: List[Goalinfo], result: List[Seq]) : List[Seq] = if (self.seqlist.isEmpty) result else
    // The i-th sequent is paired with the i-th info, and both lists are advanced together. A main
    // goal with any formula that is not plfmap falls to the default case. A main goal with empty
    // antecedent and succedent passes both forall checks and is counted here.
    infos.head.goaltype match {
      case Maingoaltype if self.seqlist.head.ant.forall( x => x.plfmap) &&
                           self.seqlist.head.suc.forall( x => x.plfmap) =>
           if (result.contains(self.seqlist.head))
             self.seqlist.tail.get_preds(infos.tail,result)
           else
             self.seqlist.tail.get_preds(infos.tail,self.seqlist.head::result)
      case _ =>  self.seqlist.tail.get_preds(infos.tail,result)
    }
  /**
   * Complements get_preds among main goals: a main goal lands here exactly when some formula fails
   * plfmap, so each main goal is in one of the two lists. Unlike get_preds, repeated sequents are
   * not removed here. The result also comes out reversed.
   */
  def get_other_goals (infos: List[Goalinfo], result: List[Seq]) : List[Seq] = if (self.seqlist.isEmpty) result else
    infos.head.goaltype match {
      case Maingoaltype if self.seqlist.head.ant.exists( x => !x.plfmap) ||
                           self.seqlist.head.suc.exists( x => !x.plfmap) =>
           self.seqlist.tail.get_other_goals(infos.tail,self.seqlist.head::result)
      case _  =>   self.seqlist.tail.get_other_goals(infos.tail,result)
    }
  /**
   * Collects sequents whose info is Lemmagoaltype, once each, in reverse order. Speclemmagoaltype
   * goals are not counted. As in get_preds, infos.head is taken for every sequent.
   */
  def get_lemmas (infos: List[Goalinfo], result: List[Seq]) : List[Seq] = if (self.seqlist.isEmpty) result else
    infos.head.goaltype match {
      case Lemmagoaltype =>
       if (result.contains(self.seqlist.head)) self.seqlist.tail.get_lemmas(infos.tail,result)
       else self.seqlist.tail.get_lemmas(infos.tail,self.seqlist.head::result)
      case _ =>  self.seqlist.tail.get_lemmas(infos.tail,result)
    }
  
  /**
   * Returns the empty string when no lemma goals exist, so that section simply disappears from
   * latex_start's output.
   */
  def produce_latex_lemmas(goal_infos: List[Goalinfo]): String = {
    val lems=self.seqlist.get_lemmas(goal_infos,Nil)
    if (lems.isEmpty) ""
    else lformat("~%The following lemmas were used:~%~A~2%\\rule{1\\textwidth}{1ex}~2%"
      ,LatexSequent.pp_latex_seqlist(lems,true,param_latex_short_text))
  }

  /**
   * Empty result means the section is omitted; otherwise the sequents are printed in the reversed
   * order get_preds returns.
   */
  def produce_latex_preds(goal_infos: List[Goalinfo]): String = {
    val preds=self.seqlist.get_preds(goal_infos,Nil)
    if (preds.isEmpty) ""
    else lformat("~%The following first-order verification conditions remain ~\n                                            open:~%~A~2%\\rule{1\\textwidth}{1ex}~2%"
      ,LatexSequent.pp_latex_seqlist(preds,true,param_latex_short_text))
  }

  /**
   * Same shape as produce_latex_preds, for the main goals get_other_goals collects.
   */
  def produce_latex_other_goals(goal_infos: List[Goalinfo]): String = {
    val others = self.seqlist.get_other_goals(goal_infos,Nil)
    if (others.isEmpty) ""
    else lformat("~%The following goals remain open:~%~A~2%\\rule{1\\textwidth}{1ex}~2%",
                 LatexSequent.pp_latex_seqlist(others,true,param_latex_short_text))
  }
  /**
   * Each count walks the premises again through the three classifiers, so it matches the lists
   * printed by the produce_latex_* sections.
   */
  def produce_latex_statistics(nodes : Int, inters: Int, goal_infos: List[Goalinfo]) : String = {
    val auto=Statistic.not_percent(inters,nodes)
    val lemlen=self.seqlist.get_lemmas(goal_infos,Nil).length
    val predlen=self.seqlist.get_preds(goal_infos,Nil).length
    val otherlen=self.seqlist.get_other_goals(goal_infos,Nil).length
    // Picks verb agreement by count. Example: inters 0 gives "there were no user-interactions", 1
    // gives "there was one user-interaction", 3 gives "there were 3 user-interactions". ~P adds
    // "s" when its argument is not 1.
    val l1= if (inters == 0) "were no" else if (inters == 1) "was one" else "were " + inters
    val l2= if (lemlen == 0) "no lemmas were" else if (lemlen == 1) "one lemma was" else lemlen.toString + " lemmas were "
    val l3= if (predlen == 0) "remain no" else if (predlen == 1) "remains one" else "remain " + predlen
    val l4= if (otherlen == 0) "remain no" else if (otherlen == 1) "remains one" else "remain " + otherlen
    // nodes is passed twice, once for the number and once for ~P; predlen and otherlen likewise
    // feed ~P after their phrase.
    lformat("~%Some statistics:~2%\\begin{itemize}~%~\n                    \\item the tree has ~A node~P~%~\n                    \\item there ~A user-interaction~P~%~\n                    \\item automation: ~A.~A \\%~%~\n                    \\item ~A used~%~\n                    \\item There ~A first-order ~\n                               verification condition~P~%~\n                    \\item There ~A other goal~P~%~\n                    \\end{itemize}",
             nodes,nodes,l1,inters,auto._1,auto._2,l2,l3,predlen,l4,otherlen)
  }
}

object LatexHistory {

  import LatexPrint._
  import LatexBasic._
  import LatexSym._

  /**
   * Unlike the SeqList method of the same name, this takes every main goal regardless of its
   * formulas. The result is in reverse order, and infos needs an element for every sequent.
   */
  @scala.annotation.tailrec
  def get_other_goals (seqlist: List[Seq], infos: List[Goalinfo], result: List[Seq]) : List[Seq] = {
    if (seqlist.isEmpty) result else
    if (infos.head.goaltype == Maingoaltype)
      get_other_goals(seqlist.tail, infos.tail, seqlist.head::result)
    else get_other_goals(seqlist.tail, infos.tail, result)
  }
  
  /**
   * Each worklist entry is handled once. Premise leaves write nothing and clear last_prems, while
   * inner nodes write one rule entry. The file is finished with \end{document} once the worklist
   * is empty.
   */
  @scala.annotation.tailrec
  def produce_latex_history_h(what: String, counter : Int, tree_list : List[Tree], last_prems : List[Seq],
                              oldno : Int, file_name : String) : Unit = {
      if (tree_list.isEmpty) {
        file.write_til_ok(lformat("~2%\\end{document}~2%"), file_name)
        DialogFct.write_status("Finished!")
      }
      else if (tree_list.head.seqp)
        produce_latex_history_h(what,counter,tree_list.tail,Nil,oldno, file_name)
      else {
        val tree = tree_list.head
        // Nodes without a cosi comment use normalize_history, so goal number, heuristic and rule
        // fields are still available.
        val hist = if (tree.comment.cosicommentp) tree.comment.comhist else normalize_history
        val no = hist.histgoalno; val heu_name = hist.histheuname
        val rule_name = hist.histrulename; val args = hist.histrulearg
        val goals = tree.firststep.prems
        // Children are put in front of the remaining entries, which gives depth-first preorder.
        val new_tree_list = tree.subtr:::tree_list.tail
        // A step without premises passes 0 as oldno, so in short mode the next entry is compared
        // against 0 instead of this goal number.
        val newno = if (goals.isEmpty) 0 else no;
        if (what == "very-short")
           file.write_til_ok(tree.concl.very_short_print_rule(no,rule_name,heu_name,goals,args,oldno), file_name)
        else if (what == "long")
          // Picks long_short_print_rule when the conclusion is one of the premises produced by the
          // previously written step; otherwise long_print_rule is used. After a premise leaf,
          // last_prems is Nil.
          if (last_prems.contains(tree.concl))
            file.write_til_ok(LatexPrint.long_short_print_rule(no,tree.concl,rule_name,heu_name,goals,args,oldno), file_name)
          else file.write_til_ok(tree.concl.long_print_rule(no,rule_name,heu_name,goals,args,oldno), file_name)
        else if (what == "short")
          if (no == oldno)
            // a line such as 1.2.3
            file.write_til_ok(tree.concl.short_short_print_rule(no,rule_name,heu_name,goals,args,oldno), file_name);
          else
            // new proof line
            file.write_til_ok(tree.concl.short_print_rule(no,rule_name,heu_name,goals,args,oldno), file_name);
        else
          // An unknown mode only prints a message to the console. The walk still continues and
          // ends with \end{document}, but no entry is written for the nodes.
          println(lformat("Unknown option ~A in produce-latex-history-h", what))

        produce_latex_history_h(what,counter+1,new_tree_list, goals, newno, file_name)
    }
  }

  /* writes the goals of the tree in depth-first order; each entry of tree_list holds a subtree
     and the number of its parent goal */
  @scala.annotation.tailrec
  def produce_short_latex_history_h
  (pmode:String,what: Boolean, counter: Int, tree_list: List[(Tree,Int)],
   infos: List[Goalinfo], lastpls: List[Expr], printheus: Boolean, endstr: String, file_name: String ): Unit = {
    // Unlike produce_latex_history_h, the document end is whatever endstr the caller passes.
    if (tree_list.isEmpty) 
      file.write_til_ok(lformat("~2%~A~2%",endstr), file_name) 
    else {
      val tree=tree_list.head._1
      val lastno=tree_list.head._2
      val seq=tree.concl
      // Premise leaves consume goal infos in visit order, one per leaf. When infos runs out, the
      // leaf gets None. Inner nodes take their info from a cosi comment.
      val info = if (tree.seqp) infos.headOption
            else if (tree.comment.cosicommentp) Some(tree.comment.cominfo) else None
      val new_infos = if (tree.seqp) {if (infos.isEmpty) Nil else infos.tail} else infos
      // Leaves get no history; inner nodes get their own or the normalized one.
      val hist = if (tree.seqp) None 
                 else if (tree.comment.cosicommentp) Some(tree.comment.comhist) else Some(normalize_history)
      file.write_til_ok(tree.concl.latex_short_goal(pmode,counter,lastno,hist,info,lastpls,printheus),file_name)
      // A leaf is simply popped. An inner node is replaced by its children, each tagged with this
      // node's counter as parent number.
      val new_tlist = if (tree.seqp) tree_list.tail 
                       else tree.subtr.map(x => (x,counter)):::tree_list.tail
      // When what is true, the first-order formulas of this antecedent are handed to the next
      // entry written, which is the next node in depth-first order.
      val newpls = if (what) FormulaFct.get_pl_fmas(seq.ant) else Nil
      produce_short_latex_history_h(pmode, what,counter+1,new_tlist,new_infos,newpls,printheus, endstr, file_name)
    }
  }

/* no is the global sequent number in the tree.
   lastno is the number of the parent goal in the tree.
   If no equals lastno+1, then no '(from -)' message will be displayed. */

 def latex_double_goal(pmode:String,seq:Seq,no: Int, lastno:Int, hist:Option[History],info:Option[Goalinfo],pls: List[Expr] , printheus:Boolean) : String = {
      // The rule name comes from the history when present. Otherwise it is derived from the goal
      // info: no info gives "open"; a lemma goal gives "proof lemma <path>" or "lemma <name>"; a
      // spec lemma gives "speclemma X from S" or "unknown speclemma"; anything else gives "open".
      val hin=hist
      val rule_name= if (hin.isDefined) hin.get.histrulename
            else if (info.isEmpty) "open"
            else
              if (info.get.goaltype == Lemmagoaltype)
                if (info.get.goaltypeinfo.prooflemmagoaltypeinfop) lformat("proof lemma ~A",info.get.goaltypeinfo.thelempath)
                else lformat("lemma ~A",latex(info.get.goaltypeinfo.thelemmagtinfo))
              else if (info.get.goaltype == Speclemmagoaltype) {
                if (info.get.goaltypeinfo.pllemmagoaltypeinfop) {
                  val gt_info=info.get.goaltypeinfo; val spec_name=gt_info.pllemmagtispec; val inst=gt_info.pllemmagtiinst
                  val lem_name=gt_info.pllemmagtiname
                  lformat("speclemma ~A from ~A" , latex(lem_name) ,latex(spec_name))
                } else
                 "unknown speclemma"}
               else "open"
      // Inner nodes get no mark; lemma and spec-lemma leaves get a bullet and other leaves a
      // circle. Example: a lemma leaf numbered 7 yields "$\bullet$7) ".
      val prefix= if (hin.isDefined) ""
             else if (info.isEmpty) "$\\circ$"
             else
              if (info.get.goaltype == Lemmagoaltype) "$\\bullet$"
              else if (info.get.goaltype == Speclemmagoaltype) "$\\bullet$"
               else "$\\circ$"
      val prefno=lformat("~A~A) ",prefix,no)
      // A \tab holding the same text as the number prefix, so wrapped rule arguments line up after
      // it.
      val argpref=lformat("\\tab{~A}",prefno)
      val rest=if (hin.isEmpty) Emptyarg else hin.get.histrulearg
      // The checks run in order. "while right" always shows the invariant formula, even in long
      // mode. Long mode shows full arguments, as do the four listed rules; otherwise a formula
      // position, an exists-right term list, or nothing is shown.
      val rule_args= if (rule_name=="while right")
                       lformat(" with the invariant\\\\~%~A",rest.thefma.pp_latex_fma(0,"",false,param_latex_short_text))
        else if (pmode=="long") rest.latex_rulearg_plus(argpref)
        /* expand some automation details */
        else if (List("induction","apply induction","insert lemma","insert spec-lemma").contains(rule_name))
           rest.latex_rulearg_plus(argpref)
        else if (rest.fmaposargp) lformat(" ~A",rest.thefmapos.thepos)
        else if (rest.exrargp && rest.exrquant.quanttermlistp) lformat("\\\\~%~A",latex_termlist(rest.exrquant.thequanttermlist))
        else ""
      val heu=if (hin.isEmpty) empty_name else hin.get.histheuname
      // The heuristic name appears in long mode or when printheus is set; otherwise "\#: " marks
      // steps whose heuristic equals interactive_heu.
      val heu_text = if ((pmode=="long" || printheus) && (hin.isDefined)) lformat("~A: ",latex(heu))
                      else if (interactive_heu == heu) "\\#: "
                      else ""
      val newgoalno= if (hin.isEmpty) 1 else hin.get.newgoalsno
      // Example: lastno 4 and no 5 print nothing extra, while lastno 2 and no 5 print " (from 2)
      // ".
      val fromtext=if (1+lastno==no) "" else lformat(" (from ~A) ",lastno)
      val indhyp=FormulaFct.find_ind_hyp_lazy(seq.ant); //indhyp = 0 if not found, > 0 otherwise
      val abbrevs=FormulaFct.find_equal_fmas(seq.ant,pls)
      // indhyp counts from 1, so the hypothesis is ant(indhyp-1); it is labelled "Ind-Hyp" for the
      // long rendering.
      val lind=if (indhyp==0) Nil
                      else List((seq.ant(indhyp-1),"Ind-Hyp"))
      // Long mode prints with abbreviations, short mode the plain sequent, and any other mode the
      // compact form that receives the hypothesis index.
      val lseq = if (pmode=="long") seq.pp_latex_seq_abbrevs(lind,true,param_latex_short_text)
                 else if (pmode=="short") seq.latex_seq(true)
                 else seq.latex_short_seq(indhyp,0,0)
      val betw = if (pmode=="long") lformat("~%")
                 else if (pmode=="short") ""
                 else "\\\\"  /* very short: needs a newline */
      lformat("~A~A~A~A ~A\\\\~%~A~A~%",prefno,fromtext,heu_text,rule_name,rule_args,lseq,betw)
    }
  /* returns the updated (counter, lastno, infos, lastpls) */
  def produce_double_latex_goal (pmode:String,what:Boolean,tree:Tree,qinfo:(Int,Int,List[Goalinfo],List[Expr]),printheus:Boolean,file_name:String)
    :(Int,Int,List[Goalinfo],List[Expr]) = {
    // Each return hands on counter+1 as the next number and this counter as lastno. Example:
    // counter 3 returns (4, 3, ...); the next goal, numbered 4 with parent 3, prints no "(from
    // ...)".
    val (counter,lastno,infos,lastpls)=qinfo
    val seq=tree.concl
    val info = if (tree.seqp) infos.headOption
            else if (tree.comment.cosicommentp) Some(tree.comment.cominfo) else None
    val new_infos = if (tree.seqp) {if (infos.isEmpty) Nil else infos.tail} else infos
    val hist = if (tree.seqp) None
               else if (tree.comment.cosicommentp) Some(tree.comment.comhist) else Some(normalize_history)
    file.write_til_ok(latex_double_goal(pmode,tree.concl,counter,lastno,hist,info,lastpls,printheus),file_name)
    val newpls = if (what) FormulaFct.get_pl_fmas(seq.ant) else Nil
    (counter+1,counter,new_infos,newpls)
  }

  /* endstr is printed once one of the position lists is empty. poslist1, poslist2 hold positions
     of nodes; -1 leaves that side empty */
  @scala.annotation.tailrec
  def produce_double_latex_history_h(pmode: String,what: Boolean,
            tree1: Tree,poslist1:List[Int],info1: (Int,Int,List[Goalinfo],List[Expr]),
            tree2: Tree,poslist2:List[Int],info2: (Int,Int,List[Goalinfo],List[Expr]),
            printheus:Boolean,endstr: String,file_name: String): Boolean = {
    // Writes one row per pair of positions: a centred box with two minipages of width \hlen,
    // separated by \hfill and followed by a horizontal rule. Stops when either list is empty, so
    // positions left in the longer list are not written; the result is always true.
    if (poslist1.nonEmpty && poslist2.nonEmpty) {
      file.write_til_ok(lformat("~2%\\makebox[\\textwidth][c]{~\n                                           ~2%\\begin{minipage}{\\hlen}~\n                                            ~%\\raggedright~\n                                            ~%"),file_name)

    // A position of -1 leaves the left column empty and keeps its numbering state unchanged;
    // otherwise the node at that position is written and the state advances.
    val res1 = if (- 1==poslist1.head) info1
     else produce_double_latex_goal(pmode,what,tree1.tree_node(poslist1.head),info1,printheus,file_name)
      file.write_til_ok(lformat("\\end{minipage}~\n                                         ~%\\hfill\n                                         ~%\\begin{minipage}{\\hlen}~\n                                         ~%\\raggedright~\n                                         ~%"),file_name)
    // The right column keeps its own state, separate from the left, so each side numbers its goals
    // independently.
    val res2 = if (- 1==poslist2.head) info2
     else produce_double_latex_goal(pmode,what,tree2.tree_node(poslist2.head),info2,printheus,file_name)
      file.write_til_ok(lformat("\\end{minipage}~\n                                         ~%}~\n                                        ~2%\\mbox{} \\hrulefill \\mbox{}~%"),file_name)
      produce_double_latex_history_h(pmode,what,tree1,poslist1.tail,res1,tree2,poslist2.tail,res2,printheus, endstr, file_name)
      }
      else {
          file.write_til_ok(lformat("~2%~A~2%",endstr),file_name)
        true
      }
  }
  def produce_double_latex_history(pmode:String,short:Boolean,
   tree1:Tree,poslist1:List[Int], infos1: List[Goalinfo],
   tree2:Tree,poslist2:List[Int], infos2: List[Goalinfo],printheus:Boolean, endstr: String, file_name:String) : Boolean = {
    // Defines \hlen as 48% of the text width before any row, so two columns plus \hfill fit on a
    // line.
    file.write_til_ok(lformat("\\newcommand{\\hlen}{.48\\textwidth}~%"),file_name)
      // Each side starts with counter 1, parent number 0, its own goal infos and no first-order
      // formulas.
      produce_double_latex_history_h(pmode,short, tree1,poslist1,(1, 0, infos1, Nil),
                                     tree2,poslist2,(1, 0, infos2, Nil),printheus, endstr, file_name)
  }

  def produce_double_latex_proof (pmode:String,tree1 : Tree,poslist1: List[Int], infos1: List[Goalinfo],
                                              tree2: Tree,poslist2:List[Int], infos2: List[Goalinfo], file_name : String) : Boolean =  {
    // Writes the default preamble first, replacing the file; the rows and the final \end{document}
    // follow.
    val start = latex_default_header
    file.overwrite_til_ok(start, file_name)
    val endstr="\\end{document}"
    DialogFct.write_status(lformat("Saving ~D nodes.",tree1.prems.length+tree1.nodecount+tree2.prems.length+tree2.nodecount))
    // short is fixed to true, so first-order formulas are tracked between entries; printheus is
    // false.
    produce_double_latex_history(pmode,true,tree1,poslist1,infos1,tree2,poslist2,infos2,false,endstr, file_name)
  }

}

trait LatexHistoryLemmainfoList { self: LemmainfoList =>
  /* needed to print all lemma proofs at once */
  def print_all_lemma_proofs_h(base: kiv.lemmabase.Lemmabase,savedir : Directory, sysinfo : kiv.kivstate.Systeminfo) : Boolean = {
    // Walks the lemma list and returns true at its end. Lemmas without a proof only get a status
    // message.
    if (self.lemmainfolist.isEmpty) true
    else if (self.lemmainfolist.head.proofexistsp) {
      val na = self.lemmainfolist.head.lemmaname
      // The loaded pair holds the proof tree and the proof data whose goal infos label the open
      // premises.
      val lem1 = base.load_lemma_proof_til_ok(None,na)
      val tree=lem1._1
      val infos= lem1._2.proofgoalinfos
      DialogFct.write_status(lformat("Saving ~A ...",na))
      // Uses long mode, no extra nodes, no source lemma name and no extra text, so the files are
      // named "<lemma>.tex" and "<lemma>-tree.tex" in savedir.
      tree.save_treeandproof_h("long",infos,Nil,na,None,"",false,savedir);
      self.lemmainfolist.tail.print_all_lemma_proofs_h(base,savedir,sysinfo)
    } else {
      DialogFct.write_status(lformat("~A has no proof.",self.lemmainfolist.head.lemmaname));
      self.lemmainfolist.tail.print_all_lemma_proofs_h(base,savedir,sysinfo)
    }
  }
}

trait LatexHistoryLemmabase { self: kiv.lemmabase.Lemmabase =>
    import LatexPrint._
    import LatexBasic._
    import LatexSym._

  /**
   * Writes a two-column preamble, an index of all lemma names, each lemma in long form, then the
   * trailer. locks and is_spec are handed to each lemma's printer.
   */
  def latex_all_lemmas(locks : List[(String,List[List[Unitname]])], is_spec : Boolean, filename : String) : Unit = {
    file.overwrite_til_ok(latex_default_header_plus(",multicol",""), filename)
    val lems = this.thelemmas
    file.write_til_ok(latex_lemmaindex(lems.lemmanames), filename)
    for(x<-lems) x.latex_one_lemma(lems,locks,is_spec,filename)
    file.write_til_ok(latex_default_trailor(), filename)
  }
  /**
   * Like latex_all_lemmas but only for unproved lemmas; both the index and each printer call see
   * just that filtered list.
   */
  def latex_all_lemmas_long_only_unproved(locks : List[(String,List[List[Unitname]])], is_spec : Boolean, filename : String) : Unit = {
    file.overwrite_til_ok(latex_default_header_plus(",multicol","") , filename)
    var lems = this.thelemmas
    lems = lems.unproved_linfos
    file.write_til_ok(latex_lemmaindex(lems.lemmanames), filename)
    for(x<-lems) x.latex_one_lemma(lems,locks,is_spec,filename)
    file.write_til_ok(latex_default_trailor(), filename)
  }
  /**
   * Like latex_all_lemmas but restricted to axioms, for the index and the entries alike.
   */
  def latex_all_lemmas_long_axioms(locks : List[(String,List[List[Unitname]])], is_spec : Boolean, filename : String) : Unit = {
    file.overwrite_til_ok(latex_default_header_plus(",multicol","") , filename)
    var lems = this.thelemmas
    lems = lems.axiom_linfos
    file.write_til_ok(latex_lemmaindex(lems.lemmanames), filename)
    for(x<-lems) x.latex_one_lemma(lems,locks,is_spec,filename)
    file.write_til_ok(latex_default_trailor(), filename)
  }
  /**
   * Short form of every lemma, with the plain preamble and no index.
   */
  def latex_all_lemmas_short(filename : String) : Unit = {
    file.overwrite_til_ok(latex_default_header() , filename)
    val lems = this.thelemmas
    for(x<-lems) x.latex_one_lemma_short(lems,filename)
    file.write_til_ok(latex_default_trailor(), filename)
  }
  /**
   * Short form for unproved lemmas only, with the filtered list passed to each printer.
   */
  def latex_all_lemmas_only_unproved(filename : String) : Unit = {
    file.overwrite_til_ok(latex_default_header() , filename)
    var lems = this.thelemmas
    lems = lems.unproved_linfos
    for(x<-lems) x.latex_one_lemma_short(lems,filename)
    file.write_til_ok(latex_default_trailor(), filename)
  }
  /**
   * Keeps lemmas that are proved and not axioms, and prints them with the same short printer as
   * latex_all_lemmas_short.
   */
  def latex_all_lemmas_very_short_only_proved(filename : String) : Unit = {
   file.overwrite_til_ok(latex_default_header(), filename)
    var lems = this.thelemmas
    lems = lems filter (linfo => linfo.provedp && !linfo.is_axiom)
    for(x<-lems) x.latex_one_lemma_short(lems,filename)
    file.write_til_ok(latex_default_trailor(), filename)
  }
  def latex_all_lemmas_very_short (filename:String) : Unit = {
    file.overwrite_til_ok(latex_default_header(),filename)
    // Each entry is the lemma name, a line break, a \tab placeholder and then the goal, followed
    // by two newlines.
    val strs=
      for (x <- this.thelemmas) yield {
        val lname = latex(x.lemmaname)
        // The width of the tab placeholder is passed as the offset so the goal lines up after it.
        val offset = "xxx".length
        val prefix = "\\tab{xxx}"
        lformat("~A:\\\\~A~A~2%",lname,prefix,
                x.lemmagoal.pp_latex_goal_abbrevs_offset(Nil,offset,prefix,true,param_latex_short_text))
      }
    // All entries are concatenated and written in one call, before the trailer.
    file.write_til_ok(lformat("~{~A~}",strs),filename)
    file.write_til_ok(latex_default_trailor(), filename)
  }
}
