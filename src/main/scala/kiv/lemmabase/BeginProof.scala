/*
 * Prunes a stored proof tree before a lemma is proved again, so that only the parts still valid
 * against the current local lemmas, spec lemma bases and annotations are kept. Each rule node's
 * direct lemma-goal leaves and the concrete simp rules in its proof extras are collected and
 * rated. A node that fails any check becomes an open goal at its conclusion, and a node that
 * passes is rebuilt from its recursively pruned subtrees. Goalinfos are threaded left to right
 * through the tree so they stay aligned with the open premises. A message explaining each pruning
 * is built, and if the lemma lies on a dependency cycle the user must confirm. Lemma lookup under
 * a directory lock and the spec lemma status check live in separate traits.
 */
package kiv.lemmabase
import kiv.util.Primitive
import kiv.util.Primitive.detunion
import kiv.util.Basicfuns
import kiv.util.ListFct
import kiv.util.ListFct.{assocsnds, remove_elems}
import kiv.util.Misc
import kiv.util.StringFct
import kiv.util.ScalaExtensions._
import kiv.lemmabase.Basicfuns.{lockdir, unlockdir}
import kiv.proof.Tree
import kiv.proof.TreeConstrs
import kiv.proof.Goalinfo
import kiv.proof.Goaltypeinfo
import kiv.proof.Lemmagoaltype
import kiv.proof.Lemmagoaltypeinfo
import kiv.proof.Localforwardtypeinfo
import kiv.proof.Localsimptypeinfo
import kiv.proof.Localsimptypeinfowithfeature
import kiv.proof.Localdeclarationtypeinfo
import kiv.proof.Localgentypeinfo
import kiv.proof.Locallessprdtypeinfo
import kiv.proof.Speclemmagoaltype
import kiv.proof.Proofinfo
import kiv.proof.Seq
import kiv.proof.GoalinfoFct._
import kiv.kivstate.Systeminfo
import kiv.spec.LabelAssertions2
import kiv.printer.Prettyprint._
import kiv.project.ReloadUnit._
import kiv.simplifier._
import BeginProof._
import SpeclemmabaseList._

/**
 * Helpers that take the Tree or the bases as arguments. Lemma dependency graphs are adjacency
 * lists of (lemma name, used lemma names).
 */
object BeginProof {
   /* returns all paths with loops in a graph. Result-paths will have the
                                                                 original start node as first and last element */
                                                              // kiv graphs are represented by adjacency lists

  def detect_all_cycles_from_node_h[A](path: List[A],
                                       graph: List[(A, List[A])]): List[List[A]] = {
    // Successors of the last node on the current path; a node listed more than once in the graph
    // has all its lists merged.
    val sucstar = assocsnds(path.last, graph).flatten
    // A cycle is reported only when it returns to the path's first node, so cycles that avoid the
    // start node are never listed.
    val cycl = if (sucstar.contains(path.head)) path :+ path.head else List()
    // Nodes already on the path are not explored again, which makes each path simple and ends the
    // recursion. Example with a->[b], b->[a,c], c->[a] from a: [a,b] closes as [a,b,a], then
    // extends to [a,b,c], which closes as [a,b,c,a].
    val suc_cycl_removedstar = remove_elems(path, sucstar)
    val rec_res = Primitive.FlatMap((x: A) => detect_all_cycles_from_node_h(path :+ x, graph))(suc_cycl_removedstar)
    // Cycles found deeper come first, then the one closing at this path, so the example yields
    // [[a,b,c,a],[a,b,a]].
    val res = if (cycl.nonEmpty) rec_res :+ cycl else rec_res
    res
  } // the actual work is done by the aux-procedure
  /**
   * Starts the search with a one-element path, so every result begins and ends with node.
   */
  def detect_all_cycles_from_node[A](node: A, graph: List[(A, List[A])]): List[List[A]] = detect_all_cycles_from_node_h(List(node), graph)

  //start of collect info on goal
  def compute_lemma_name_goalstar(right_goalinfos : List[Goalinfo], subtreestar : List[Tree]) =
    // Walks only the direct subtrees, consuming right_goalinfos in step: a leaf uses one goalinfo,
    // and an inner subtree skips premno of them for the open goals below it. For [leaf, node with
    // premno 2, leaf] and [g1..g5], the leaves get g1 and g4. Leftover goalinfos are discarded.
    subtreestar.foldLeft((List[(String, Lemmagoal)](), right_goalinfos)){
      (res,x)=> if(x.seqp){
          val goaltype = res._2.head.goaltype
          // Lemma-goal leaves whose goaltypeinfo is a proof-lemma one are skipped and contribute
          // nothing.
          if(goaltype == Lemmagoaltype && ! res._2.head.goaltypeinfo.prooflemmagoaltypeinfop){
            val ops = res._1
            val gti = res._2.head.goaltypeinfo
            val s = gti.thelemmagtinfo
            // The kind of goaltypeinfo decides the goal form: the leaf sequent itself, or the
            // declaration, generated set or noetherian predicate recorded in the info. Any other
            // kind is an error.
            val lemmagoal = gti match{
              case _: Lemmagoaltypeinfo | _: Localsimptypeinfo | _: Localsimptypeinfowithfeature | _: Localforwardtypeinfo =>
                Seqgoal(x.asInstanceOf[Seq])
              case Localdeclarationtypeinfo(_, usedpre, useddecl) => Declarationgoal(usedpre, useddecl)
              case Localgentypeinfo(_, usedgen) => Gengoal(usedgen)
              case Locallessprdtypeinfo(_, usedlessprd) => Noethgoal(usedlessprd)
              case _ => throw Basicfuns.print_error_anyfail("While pruning in compute_lemma_name_goalstar: Illegal goaltypeinfo")
            }
          ((ops :+ ((s, lemmagoal))), res._2.tail)

         }
         else
             ((res._1), res._2.tail)
       }
       else
        (res._1, res._2.drop(x.premno))

    }._1
  // goal in this context:
  //    - lemmagoaltypes
  //    - local rewrite rules (added during proving in the lemma-mode)
  //    - local declarations (again created during the proof)
  //    - local generated sets/operations

  def compute_spec_lemma_goaltypeinfo_goalstar(right_goalinfos : List[Goalinfo], subtreestar : List[Tree]) =
     // Same goalinfo threading as compute_lemma_name_goalstar, but it keeps the whole goaltypeinfo
     // so that the spec, instance and name can be read later.
     subtreestar.foldLeft((List[(Goaltypeinfo, Lemmagoal)](), right_goalinfos)){
       (res,x)=> if(x.seqp){
           val goaltype = res._2.head.goaltype
           // Only spec lemma goals are collected, and each must carry a pllemmagoaltypeinfo,
           // otherwise pruning aborts with an error.
           if(goaltype == Speclemmagoaltype) //relevant goals to search
              if(res._2.head.goaltypeinfo.pllemmagoaltypeinfop)
                ((res._1 :+ ((res._2.head.goaltypeinfo, Seqgoal(x.asInstanceOf[Seq])))), res._2.tail)
              else
                throw Basicfuns.print_error_anyfail("compute_spec_lemma_goaltypeinfo_goalstar: speclemmagoal that does not have pllemmagoaltypeinfo")
          else
             ((res._1), res._2.tail)
        }
        else
         (res._1, res._2.drop(x.premno))

     }._1
    // goal in this context:
    //    - speclemmagoaltypes

   def compute_local_lem_statusstar(lemma_name_goalstar: List[(String, Lemmagoal)], local_lems : List[Lemmainfo0],cycles_from_tree : List[List[String]]) : List[((String, Lemmagoal), Boolean, Boolean, Boolean, List[List[String]])] =
     // Builds one status tuple per used local lemma, in the layout described at WhyPrunedResult.
     lemma_name_goalstar.map{
      x=>val leminfos_byname_byseq = local_lems.foldLeft((List[Lemmainfo0](), List[Lemmainfo0]())){
          (res,y)=>
          // One pass over local_lems fills both lists: lemmas with the same name, and lemmas whose
          // goal equals the recorded goal. A lemma can land in both lists.
          val res1 = if(y.lemmaname == x._1) (res._1 :+ y, res._2) else res
          val res2 = if(y.lemmagoal == x._2) (res1._1, res._2 :+ y) else res1
          res2
        }
        val lemmainfo_by_namestar = leminfos_byname_byseq._1
        val lemmainfo_by_seqstar = leminfos_byname_byseq._2
        val lemmainfo_by_namepstar = lemmainfo_by_namestar.nonEmpty
        val lem_namep = if(lemmainfo_by_namepstar){
          // Two local lemmas sharing a name, or below sharing a goal, mean the lemma base is
          // inconsistent, so pruning aborts instead of choosing one.
          if(1 != lemmainfo_by_namestar.length)
            throw Basicfuns.print_error_anyfail("While pruning in compute_local_lem_statusstar:\n  more than one local-lemmainfo with the same name.")
          else
            true}
          else
            false
        val lemmainfo_by_seqpstar = lemmainfo_by_seqstar.nonEmpty
        val lem_seqp =  if(lemmainfo_by_seqpstar){
          if(1 != lemmainfo_by_seqstar.length)
            throw Basicfuns.print_error_anyfail("While pruning in compute_local_lem_statusstar:\n  more than one local-lemmainfo with the same seq.")
          else
            true}
          else
            false
        // Every cycle through the lemma's name is kept; any non-empty result later marks the use
        // as invalid.
        val usedlem_cycles = cycles_from_tree.filter(y => y.contains(x._1))
         ( (x,  lem_namep, lem_seqp, lem_namep && lem_seqp && x._2 == lemmainfo_by_namestar.head.lemmagoal && x._1 == lemmainfo_by_seqstar.head.lemmaname   , usedlem_cycles))
     }

    // Gathers the concrete simp rules from those proof extras that carry them, in order, and
    // ignores all other extras.
    def get_simpresused_proofextras(extras : List[kiv.proof.Proofextra]) : List[Csimprule] =
          Primitive.FlatMap((xtr: kiv.proof.Proofextra) => if (xtr.concretesimprulesp) xtr.theconcretesimprules else List())(extras)

}

/**
 * Pruning methods mixed into Tree; they read this node's subtr, concl, comment, seqp and premno.
 */
trait BeginProofTree {
this : Tree =>

  type WhyPrunedResult = (List[((String, Lemmagoal), Boolean, Boolean, Boolean, List[List[String]])], List[((String, String, String, Lemmagoal), Boolean, Boolean, Boolean)], List[(Lemmagoal, Boolean)], List[String])

            /* ((String, Lemmagoal), Boolean, Boolean, Boolean, List[List[String]]) :
               first components name and lemmagoal,
               second is true if there is a local-lemma with this name.
               third is true if there is a local-lemma with this lemmagoal.
               fourth is true if both are true and belong to the same local-lemma
               fifth lists the cycles through the name */

             /* spec, inst, name, goal, namep, goalp, all_okp */

  def prune_invalid_parts_of_tree_h(local_lems: List[Lemmainfo0],
                                    annotations : List[LabelAssertions2],
                                    cycles_from_tree : List[List[String]],
                                    spec_lemgoals : List[Lemmagoal],
                                    spec_lemma_bases : List[Speclemmabase],
                                    left_goalinfos: List[Goalinfo],
                                    right_goalinfos: List[Goalinfo])
  : (Tree, List[Goalinfo], List[Goalinfo], WhyPrunedResult) = {

    // Called on inner nodes; open leaves reach it only through a parent, which handles them
    // directly.
    val subtreestar = subtr
    //gather info on the whole tree, besides whether rule applications are still useable:
    val lemma_name_goalstar = compute_lemma_name_goalstar(right_goalinfos, subtreestar)
    val spec_lemma_goaltypeinfo_goalstar = compute_spec_lemma_goaltypeinfo_goalstar(right_goalinfos,
      subtreestar)

    // A leaf has no rule comment, so it uses no simp rules; otherwise the simp rules come from the
    // node's history extras.
    val proofextrstar = if (seqp) List() else comment.comhist.histextras
    //get the used csimp-rules (concretesimprules) from the proofextras
    val concsimprules = proofextrstar.filter(_.concretesimprulesp).flatMap(_.theconcretesimprules)
    //extract the dependencies ont the annotations and the remaining csimp-rules
    val (usedcsimpassertions, others) = concsimprules.partitionType[CsimpAssertion]
    // Maps each non-assertion simp rule to the goal it must still exist as in some spec lemma
    // base; assertion rules were split off above and are checked against the annotations instead.
    val csimp_spec_lemma_goalstar = others.map {
      y =>
        y match {
          case Csimpseq(sq) =>            Seqgoal(sq)
          case Csimpseqwithfeature(sq, _) =>            Seqgoal(sq)
          case Csimpnamedseq(_, _, _, sq) =>            Seqgoal(sq)
          case Csimpnamedseqwithfeature(_, _, _, sq, _) =>            Seqgoal(sq)
          case Csimpelim(sq) =>            Seqgoal(sq)
          case Csimpforward(sq) =>            Seqgoal(sq)
          case Csimpnamedforward(_, _, _, sq) =>            Seqgoal(sq)
          case CsimpDeclaration(pre, decl) =>            Declarationgoal(pre, decl)
          case Csimpgen(generated) =>            Gengoal(generated)
          case Csimplesspred(pred) =>            Noethgoal(pred)
          case _: CsimpAssertion =>            ???
        }
    }

    // Labels whose assertions used by this node no longer agree with the current annotations; any
    // entry makes the node invalid.
    val labels_with_changed_assertions =
      changed_labels(usedcsimpassertions, annotations)

    // A local lemma is fine only if its name and goal both still belong to the same lemma and it
    // lies on no cycle of the lemma being proved.
    val local_lem_statusstar = compute_local_lem_statusstar(lemma_name_goalstar, local_lems, cycles_from_tree)
    val spec_lem_statusstar = spec_lemma_bases.compute_spec_lem_statusstar(spec_lemma_goaltypeinfo_goalstar)
    val csimp_spec_lem_statusstar = csimp_spec_lemma_goalstar.map(
      x => (x, spec_lemgoals.contains(x)))

    val local_lems_okp = local_lem_statusstar.forall(x => x._4 && x._5.isEmpty)
    val spec_lems_okp = spec_lem_statusstar.forall(_._4)
    val csimp_spec_lems_okp = csimp_spec_lem_statusstar.forall(_._2)
    // Every check must pass before the node is kept. A single failing lemma, simp rule or label
    // cuts the whole subtree at this node.
    val all_okp = local_lems_okp && spec_lems_okp && csimp_spec_lems_okp && labels_with_changed_assertions .isEmpty

    // On failure the node collapses to its conclusion as a new open goal. Its goalinfo comes from
    // the node's cominfo with remove_statistic_lheuinfo applied, and premno right goalinfos are
    // dropped because the subtree's open goals are gone. Only this node's statuses are reported,
    // not those below.
    if (all_okp) {
      // The fold carries the rebuilt children, left goalinfos (already placed), right goalinfos
      // (still pending) and the statuses merged from the subtrees.
      val rec_result_all = subtreestar.foldLeft((List[Tree](), left_goalinfos, right_goalinfos,
        (List[((String, Lemmagoal), Boolean, Boolean, Boolean, List[List[String]])](),
          List[((String, String, String, Lemmagoal), Boolean, Boolean, Boolean)](),
          List[(Lemmagoal, Boolean)](),
          List[String]()))) {
        (res, x) =>
          // An open leaf stays as it is, and its goalinfo moves from the head of the right list to
          // the end of the left list.
          if (x.seqp) {
            ((res._1 :+ x), (res._2 :+ res._3.head), (res._3.tail), res._4)
          }
          else {
            // An inner child is pruned recursively with the current lists and returns the updated
            // lists. Status lists are appended, and label lists are merged with detunion.
            val rec_result = x.prune_invalid_parts_of_tree_h(local_lems,
              annotations,
              cycles_from_tree,
              spec_lemgoals,
              spec_lemma_bases,
              res._2, res._3)
            ((res._1 :+ rec_result._1), rec_result._2, rec_result._3,
              ((res._4._1 ::: rec_result._4._1), (res._4._2 ::: rec_result._4._2),
                (res._4._3 ::: rec_result._4._3), detunion(res._4._4, rec_result._4._4)))
          }
      }
      (TreeConstrs.mkvtree(concl, rec_result_all._1, comment), rec_result_all._2, rec_result_all._3,
        ((local_lem_statusstar ::: rec_result_all._4._1), (spec_lem_statusstar ::: rec_result_all._4._2),
          (csimp_spec_lem_statusstar ::: rec_result_all._4._3), detunion(labels_with_changed_assertions, rec_result_all._4._4)))
    }
    else //goals and why-pruned result returned
      (concl, left_goalinfos :+ comment.cominfo.remove_statistic_lheuinfo, right_goalinfos.drop(premno),
        (local_lem_statusstar, spec_lem_statusstar, csimp_spec_lem_statusstar, labels_with_changed_assertions))
  }

  // Entry point. Returns the pruned tree, renumbered goalinfos, an updated Systeminfo and a
  // message text, which is empty when nothing is pruned at the root.
  def prune_invalid_parts_of_tree (aname : String, goalinfos : List[Goalinfo], sysinfo : Systeminfo, base : Lemmabase)
  : (Tree, List[Goalinfo], Systeminfo, String) = {
        // A tree that is just an open goal has nothing to prune.
        if (seqp) return (this, goalinfos, sysinfo, "")
        val normalize_stepp = Misc.is_normalize_step(this)
        val (restginfos) = (goalinfos)
        // A normalize step at the root must have exactly one premise. Pruning starts at that
        // premise, and the step is put back on top afterwards.
        val tree = if (normalize_stepp)
            if (subtr.length != 1)
              throw Basicfuns.print_error_anyfail("prune_invalid_parts_of_tree: normalize with not one premise ???")
            else subtr.head
          else
            this
        // Nor is a proof of the normalize step alone (its premise is an open leaf).
        if (tree.seqp) return (this, goalinfos, sysinfo, "")
        val leminfos = base.thelemmas // from old lemmabase
        // Dependency cycles through aname in the old lemma base's graph. Each cycle starts and
        // ends with aname.
        val cycles_from_aname = detect_all_cycles_from_node(aname, (base.thelemmas.map(x => (x.lemmaname, x.usedlemmas))))
        val (spec_lemma_bases) = (sysinfo.sysdatas.speclemmabases)
        val spec_lemgoals = spec_lemma_bases.get_all_lemmagoals_from_specbases
        val annotations = sysinfo.sysdatas.dataspec.annotations

        val (res_tree, res_goalinfos, _, res_why_pruned) =
          // Pruning starts with no goalinfos placed and all of them pending, so res_goalinfos
          // lists the goalinfos of the pruned tree's open goals in order.
          tree.prune_invalid_parts_of_tree_h(leminfos, annotations, cycles_from_aname, spec_lemgoals, spec_lemma_bases, List(), restginfos)

        val (local_lem_statusstar, spec_lem_statusstar,
        csimp_spec_lem_statusstar,
        labels_with_changed_assertions) = res_why_pruned

        val pruned_tree = if (normalize_stepp) TreeConstrs.mkvtree(concl, List(res_tree), comment) else res_tree
        // Goals are renumbered from 1, and the Systeminfo is marked as changed and adjusted to the
        // new goal list.
        val new_goalinfos1 = mark_goals(1, res_goalinfos)
        val new_sysinfo1 = sysinfo.setProofunchangedp(false)
        val new_sysinfo2 = new_sysinfo1.adjust_sysinfo(0, new_goalinfos1)

        // One line per local lemma that is not ok, such as "L: goal changed   " for a status with
        // name found but goal not found. Ok entries are dropped by failing, and several reasons
        // can be joined on one line.
        val why_local_lem_prunedstar =
          Primitive.mapremove((x: ((String, Lemmagoal), Boolean, Boolean, Boolean, List[List[String]])) =>
          if (x._4 && x._5.isEmpty) Basicfuns.fail
          else lformat("~A: ~{~A~}", x._1._1,
            ListFct.mapremove2(
              ((y: (((String, Lemmagoal), Boolean, Boolean, Boolean, List[List[String]]))=>  Boolean,
                z : String) => if (y(x)) z else Basicfuns.fail),
            List((x: ((String, Lemmagoal), Boolean, Boolean, Boolean, List[List[String]])) => !x._2 && x._3 ,
              (x: ((String, Lemmagoal), Boolean, Boolean, Boolean, List[List[String]])) => !x._3 && x._2,
              (x : ((String, Lemmagoal), Boolean, Boolean, Boolean, List[List[String]])) => !x._2 && !x._3,
              (x: ((String, Lemmagoal), Boolean, Boolean, Boolean, List[List[String]])) => x._5.nonEmpty),
            List("name changed   ", "goal changed   ", "deleted   ",
              lformat("cycle ~{~A ~}", x._5))))
        )(local_lem_statusstar)

        // Same scheme for spec lemmas, prefixed by spec, instance and name. There is no cycle
        // reason here, because the tuple has no cycle component.
        val why_spec_lem_prunedstar =
          Primitive.mapremove((x: ((String, String, String, Lemmagoal), Boolean, Boolean, Boolean)) =>
          if (x._4) Basicfuns.fail
          else lformat("~A, ~A, ~A: ~{~A~}", x._1._1, x._1._2, x._1._3,
            ListFct.mapremove2(
              ((y: (((String, String, String, Lemmagoal), Boolean, Boolean, Boolean)) => Boolean,
                z: String) => if (y(x)) z else Basicfuns.fail),
            List((x : ((String, String, String, Lemmagoal), Boolean, Boolean, Boolean)) => !x._2 && x._3 ,
              (x : ((String, String, String, Lemmagoal), Boolean, Boolean, Boolean)) => !x._3 && x._2,
              (x : ((String, String, String, Lemmagoal), Boolean, Boolean, Boolean)) => !x._2 && !x._3),
            List("name changed   ", "goal changed   ", "deleted"))))(spec_lem_statusstar)

        // Each simp rule goal missing from all spec lemma bases is printed on its own line.
        val why_simp_spec_lem_prunedstar =
          Primitive.mapremove((x: (Lemmagoal, Boolean)) =>
          if (x._2) Basicfuns.fail
          else lformat("~A~%", x._1)
        )(csimp_spec_lem_statusstar)

        // A section with a heading is printed only for each non-empty list, with duplicate lines
        // removed. The trailing newline is trimmed below.
        val messagetext1 =
          lformat("~{~A~}",
            ListFct.mapremove2(((x: List[String], y: String) => if (x.nonEmpty) lformat(y, x) else Basicfuns.fail),
          List(why_local_lem_prunedstar.distinct,
            why_spec_lem_prunedstar.distinct,
            why_simp_spec_lem_prunedstar.distinct,
            labels_with_changed_assertions),
          List("pruned local-lemmas:~%~{ ~A~%~}",
            "pruned spec-lemmas:~%~{ ~A~%~}",
            "pruned csimp spec-lemmas:~%~{ ~A~%~}",
            "labels with changed assertions:~%~{ ~A~%~}")))

        val messagetext2 = StringFct.string_right_trim(lformat("~%"), messagetext1)


        // Lists each lemma on a cycle other than aname itself, with the cycles that contain it.
        // For cycles [[A,B,A],[A,B,C,A]] and aname A, B is shown with both cycles and C with the
        // second.
        val cyclestar = Primitive.remove(aname, cycles_from_aname.flatten.distinct).map(
          x => lformat("~A ~{~A ~}", x, cycles_from_aname.filter(_.contains(x))))
        val cycles_showtext = if (cyclestar.nonEmpty) {lformat(
          "The lemma(s):~%~{~A~%~}would lead to a cycle.~%~\n                                           Continue and prune the tree?", cyclestar)}
          else ""
        // Without cycles no dialog appears and pruning goes ahead. Otherwise the user decides.
        val conf = if (cycles_showtext == "") true
        else kiv.gui.DialogFct.confirm(cycles_showtext)
        // On refusal the line is restored and the call fails, so no pruned tree is returned. For a
        // lemma that is neither modified nor added, the lemma directory is locked and then
        // unlocked at once.
        if (!conf) {
          sysinfo.restore_line
          if (!(base.modifiedlemmas.contains(aname) || base.addedlemmas.contains(aname))) {
            val lemdir = base.lemmadir
            lockdir(lemdir)
            unlockdir(lemdir)
          }
          Basicfuns.fail
        }

        (pruned_tree, new_goalinfos1, new_sysinfo2, messagetext2)
  }

}

/**
 * Lemma lookup methods mixed into Lemmabase.
 */
trait BeginProofLemmabase{
this: Lemmabase =>
 /* Attempt to lock lemma base. If locking fails, bail out. Then get lemma. If it
  has changed, give warning. */
  def get_lemma_to_prove[A] (aname : String, sysinfo : A, csig : kiv.signature.Currentsig): (Lemmainfo0, Lemmabase) = {
    val directory = lemmadir
    // The lemma directory is locked first; if that fails, an info is shown and the call fails.
    Basicfuns.orl(lockdir(directory),
      Basicfuns.show_info_anyfail("Somebody else is working on the theorem base. ~\n                                          Try again!"))
    val base = this
    Basicfuns.orl({
      // From here on, any failure unlocks the directory before failing, through the second
      // alternative of orl.
      val modi = base.modifiedlemmas.contains(aname) || base.addedlemmas.contains(aname)
      val lemmas = base.thelemmas
      val linfo = Basicfuns.orl(LemmainfoList.toLemmainfoList(lemmas).get_lemma(aname),
        Basicfuns.show_info_anyfail(lformat("get-lemma-to-prove: Can't find theorem ~A.", aname)))
      // The base may be reloaded from disk against csig; changed tells whether that happened.
      val (changed, newbase) = base.reload_base_if_necessary(Some(csig))
      val newlemmas = newbase.thelemmas
      // An added lemma is looked up only in the current base, and its old info is kept; every
      // other lemma must still exist in the reloaded base.
      val newlinfo = if (base.addedlemmas.contains(aname)){linfo}
      else Basicfuns.orl(LemmainfoList.toLemmainfoList(newlemmas).get_lemma(aname),
        Basicfuns.show_info_anyfail(lformat("get-lemma-to-prove: Can't find theorem ~A. ~%~\n                                                    Perhaps somebody has deleted it.",
          aname)))
      // A differing lemma in a reloaded base only warns; the new version is returned.
      if (changed && (newlinfo.thelemma != linfo.thelemma))
        Basicfuns.print_info("WARNING: The theorem has changed. ~\n                                         Using the new version.",
          "")
      // On success the lock is released here, so the returned base is no longer locked.
      unlockdir(directory)
      (newlinfo, newbase)}, {unlockdir(directory); Basicfuns.fail})
  }
}

/**
 * Proof window queries mixed into Systeminfo.
 */
trait BeginProofSysteminfo {
this: Systeminfo =>
//Tree windows are identified by their names.

  def open_proof_window_existsp[A] (lo_tree : A, lo_info : Proofinfo, aname : String) : Boolean = {
    // A window matches only if its name equals aname and its proof goalinfos equal those in
    // lo_info.
    val twis = proofwindows
    twis.exists(twi => twi.treewinname == aname && twi.treewininfo.proofgoalinfos == lo_info.proofgoalinfos)
  }
}

/**
 * Status check for spec lemmas, mixed into SpeclemmabaseList.
 */
trait BeginProofSpeclemmabaseList{
this: SpeclemmabaseList =>

  // Builds one tuple per used spec lemma: (spec, instance, name, goal), name found, goal found,
  // and both refer to the same lemma.
  def compute_spec_lem_statusstar(spec_lemma_goaltypeinfo_goalstar : List[(Goaltypeinfo, Lemmagoal)])
  : List[((String, String, String, Lemmagoal), Boolean, Boolean, Boolean)] =
  spec_lemma_goaltypeinfo_goalstar.map{
    x=> val goaltypeinf = x._1
        val lemspec = goaltypeinf.pllemmagtispec
        val leminst = goaltypeinf.pllemmagtiinst
        val lemname = goaltypeinf.pllemmagtiname
        // Looks up the lemmas of the spec base for the recorded spec and instance.
        val lems = Basicfuns.orl(toSpeclemmabaseList(Speclemmabaselist).get_speclemmabase(lemspec, leminst).thelemmas,
        {
            // If that lookup fails and the instance equals the spec name, the base with the empty
            // instance is used and the user is warned. Otherwise the lookup fails.
            if(lemspec == leminst){
              val res = toSpeclemmabaseList(Speclemmabaselist).get_speclemmabase(lemspec,"")
              val _ = kiv.gui.DialogFct.warn(kiv.printer.Prettyprint.lformat("It seems, that this proof has probably been ~%~\n                                                 constructed with a buggy version ~\n                                                 of the system (in convert-to-speclemmaarg):~%~\n                                                 I have found lemma ~A in the uninstantiated ~\n                                                 specification ~A, ~%~\n                                                 while speclemmaarg says it is instance ~A~%",lemname, lemspec,leminst))
              res.thelemmas
            }
           else Basicfuns.fail //this really should not happen
        }, Nil)

         //check whether we can find lemmas with the same goals and the same name
    val (lemmainfo_by_namestar, lemmainfo_by_goalstar) =
          // Base lemma goals are compared after remnumexpr, here and in the final flag.
          lems.foldLeft((List[Lemmainfo0](), List[Lemmainfo0]())){
            (res,y)=> val res1 = if(y.lemmaname == lemname) (res._1 :+ y, res._2)   else res
                      val res2 = if(y.lemmagoal.remnumexpr  == x._2)  (res1._1, res._2 :+ y) else res1
                      res2
          }
        // Duplicate names, or below duplicate goals, in one spec base abort pruning with both
        // lemma lists printed.
        val lem_namep = if(lemmainfo_by_namestar.nonEmpty){
          if(lemmainfo_by_namestar.length != 1)
            throw Basicfuns.print_error_anyfail(kiv.printer.Prettyprint.lformat("While pruning in compute_spec_lem_statusstar: ~\n                                          more than one spec-lemmainfo with the same name:~%~A",lemmainfo_by_namestar))
          else
            true}
        else
          false
        // Goal-found flag, which is true only for exactly one matching lemma. The last tuple flag
        // also requires the name-matched lemma's goal and the goal-matched lemma's name to agree.
        val lem_goalp =  if(lemmainfo_by_goalstar.nonEmpty){
          if(lemmainfo_by_goalstar.length != 1)
            throw Basicfuns.print_error_anyfail(kiv.printer.Prettyprint.lformat("While pruning in compute_spec_lem_statusstar: ~\n                                           more than one spec-lemmainfo with the same goal:~%~A",lemmainfo_by_goalstar))
          else
            true}
        else
          false
        ((lemspec, leminst, lemname, x._2), lem_namep, lem_goalp, lem_namep && lem_goalp && x._2 == lemmainfo_by_namestar.head.lemmagoal.remnumexpr && lemname == lemmainfo_by_goalstar.head.lemmaname)
  }

}
