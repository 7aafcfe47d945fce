/*
 * Works out how the free variables of an old proof step correspond to those of a new, changed
 * step, and returns the correspondence as two lists of old and new variables read pairwise.
 * adjust_renaming does the work in three passes. It keeps pairs from the given renaming that are
 * still valid. It then adds forced pairings between variables of the same typflex. Finally,
 * premise formulas that are equal modulo renaming vote for pairings; the votes are tallied in a
 * HashMap through addrenaming and resolved with maxnewvcnts and then maxnewvcnt. init_renaming
 * starts from an identity renaming, and adjust_optren carries an optional earlier one forward.
 */
package kiv.proofreuse

import kiv.expr._
import kiv.rewrite.Simpllist.null_acilist
import kiv.util.ListFct
import kiv.util.Primitive._
import kiv.proof.Seq
import scala.collection.mutable.HashMap

object AdjustRenaming {

  /**
   * Read by init_renaming and adjust_optren before they compute the pairs whose old and new
   * variables differ.
   */
  var verbose = true

  /**
   * Increments the vote count of newx in an association list that holds one entry per new variable
   * in first-seen order; an unseen newx is appended with count 1. Example: [(a,2),(b,1)] with b
   * gives [(a,2),(b,2)], and with c gives [(a,2),(b,1),(c,1)].
   */
  def addtonewvcnts(newx:Xov,newvcnts : List[(Xov,Int)]) : List[(Xov,Int)] =
    if (newvcnts.isEmpty) List((newx,1))
    else if (newvcnts.head._1 == newx) (newx,newvcnts.head._2 + 1) :: newvcnts.tail
         else newvcnts.head :: addtonewvcnts(newx,newvcnts.tail);

  /**
   * Records one more vote for renaming oldx to newx, mutating hm and also returning it; the first
   * vote for oldx creates its list.
   */
  def addrenaming (oldx:Xov,newx:Xov,hm : HashMap[Xov,List[(Xov,Int)]]) = {
    val newvcnt = hm.getOrElse(oldx,List());
    hm(oldx) = addtonewvcnts(newx,newvcnt);
    hm;
  }

  /**
   * Picks one unused candidate from a non-empty vote list; an empty list throws on tail. Working
   * back from the end, the tail's best beats the head when its count is higher or when it is oldv
   * itself, so keeping the variable's own name wins. Candidates in usednewvs are skipped, and None
   * means all are taken. Example: oldv x with [(y,2),(x,1)] gives (x,1); with [(y,2),(z,1)] it
   * gives (y,2).
   */
  def maxnewvcnt(oldv:Xov,entry:List[(Xov,Int)],usednewvs: List[Xov]) : Option[(Xov,Int)] =
     if (entry.tail.isEmpty) if (usednewvs contains entry.head._1) None else Some(entry.head); //no alternative
     else {val opttailres = maxnewvcnt(oldv,entry.tail,usednewvs)
           if (usednewvs contains entry.head._1) opttailres
           else if (opttailres.isEmpty) Some(entry.head)
                else if (opttailres.get._2 > entry.head._2) opttailres
                     else if (opttailres.get._1 == oldv) opttailres
                          else  Some(entry.head)
     }

   // Returns every unused candidate sharing the highest count, in list order, so a result of
   // length one means a unique winner; the list must be non-empty. Example: [(a,2),(b,3),(c,3)]
   // gives [(b,3),(c,3)], and with c already used it gives [(b,3)].
   def maxnewvcnts(entry:List[(Xov,Int)], usednewvs: List[Xov]) : List[(Xov,Int)] =
     if (entry.tail.isEmpty) if (usednewvs contains entry.head._1) List() else entry; //no alternative
     else {val tailres = maxnewvcnts(entry.tail,usednewvs)
           if (usednewvs contains entry.head._1) tailres
           else if (tailres.isEmpty) List(entry.head)
                else if (tailres.head._2 > entry.head._2) tailres
                     else if (tailres.head._2 == entry.head._2) entry.head :: tailres
                          else List(entry.head);
     }

  // Compute as many as possible local bijections between oldxovs and newxovs
  def find_simple_correspondences(oldxovs : List[Xov],newxovs : List[Xov],trivialonly : Boolean) : (List[Xov],List[Xov]) =
    if (oldxovs.isEmpty) (List(),List())
    else {
     // Each call settles the group sharing the first old variable's typflex; all other variables
     // go to the recursive call.
     val oldtypflex = oldxovs.head.typflex;
     val (oldxovstyp,oldxovsnontyp) = oldxovs.partition(_.typflex == oldtypflex);
     val (newxovstyp,newxovsnontyp) = newxovs.partition(_.typflex == oldtypflex);
     val (restoldxovs, restnewxovs) = find_simple_correspondences(oldxovsnontyp,newxovsnontyp,trivialonly);
     val oldxovstyplen = oldxovstyp.length;
     // A group is paired only when both sides have equal size, and with trivialonly only when that
     // size is one, so the pairing is forced. Example: old [x,y] and new [u,v,w], with x and u
     // sharing one typflex and y, v, w another, give ([x],[u]). New variables whose typflex no old
     // variable has are dropped.
     if (oldxovstyplen == newxovstyp.length && (!trivialonly || oldxovstyplen == 1))
       (oldxovstyp ::: restoldxovs,newxovstyp ::: restnewxovs)
     else (restoldxovs,restnewxovs)
   }

  def adjust_renaming(oldconcl : Seq,oldprem : Seq,oldxovs : List[Xov],newxovs : List[Xov],newconcl : Seq,newprem : Seq) : (List[Xov],List[Xov]) = {
    val oldconclxovs = oldconcl.free;
    // Identical conclusions mean nothing was renamed, so each free variable of the conclusion maps
    // to itself.
    if (oldconcl == newconcl) (oldconclxovs,oldconclxovs)
    else {
     val newconclxovs = newconcl.free;
     val oldpremxovs = oldprem.free;
     val newpremxovs = newprem.free;
     // Variables free in a premise but not in its conclusion were introduced by the step, and they
     // are the first to be paired.
     val addnew = detdifference_eq(newpremxovs,newconclxovs);
     val addold = detdifference_eq(oldpremxovs,oldconclxovs);
     // Keeps the pairs of the given renaming whose old variable is still free in the old premise
     // and whose new variable is still free in the new premise.
     val (keptoldxovs,keptnewxovs) = ListFct.Filter2((x: Xov, y: Xov)=> oldpremxovs.contains(x) && newpremxovs.contains(y),oldxovs,newxovs);
     //kept old xovs still in sequents, more to add ?
     val (simpleoldxovs1,simplenewxovs1) = find_simple_correspondences(addold,addnew,true);
     val oldxovs1 = simpleoldxovs1 ::: keptoldxovs; val newxovs1 = simplenewxovs1 ::: keptnewxovs;
     // These are the premise variables not yet paired. If either side is empty, no more pairs can
     // be formed and the result so far is returned.
     val restold1 = detdifference_eq(oldpremxovs,oldxovs1); val restnew1 = detdifference_eq(newpremxovs,newxovs1);
     if (restold1.isEmpty || restnew1.isEmpty) (oldxovs1,newxovs1)
     else {val (simpleoldxovs2,simplenewxovs2) = find_simple_correspondences(restold1,restnew1,true);
           val oldxovs2 = simpleoldxovs2 ::: oldxovs1; val newxovs2 = simplenewxovs2 ::: newxovs1;
           val restold2 = detdifference_eq(restold1,simpleoldxovs2); val restnew2 = detdifference_eq(restnew1,simplenewxovs2);
           if (restold2.isEmpty || restnew2.isEmpty) (oldxovs2,newxovs2)
           else {val oldpremant = oldprem.ant.flatMap(x => {val xv = x.free;if (disjoint_eq(xv,restold2)) None else Some((x,xv,xv.length))});
                 val oldpremsuc = oldprem.suc.flatMap(x => {val xv = x.free;if (disjoint_eq(xv,restold2)) None else Some((x,xv,xv.length))});
                 val newpremant = newprem.ant.flatMap(x => {val xv = x.free;if (disjoint_eq(xv,restnew2)) None else Some((x,xv,xv.length))});
                 val newpremsuc = newprem.suc.flatMap(x => {val xv = x.free;if (disjoint_eq(xv,restnew2)) None else Some((x,xv,xv.length))});
                 //try to establish bijection of restold2 and restnew2
                 val hm = new HashMap[Xov,List[(Xov,Int)]];
                 val leneq = oldpremant.length == newpremant.length;
                 val initren = oldxovs2.zip(newxovs2);
                 // Each old antecedent formula is compared with each new one, and succedents
                 // likewise below. equal_mod_renaming starts from the pairs found so far, and each
                 // match adds one vote per still-unpaired old variable for the new variable at the
                 // same index in the returned lists.
                 for((oldphi, _, _) <- oldpremant; (newphi, _, _) <- newpremant) {
                   val optrenvs = oldphi.equal_mod_renaming(newphi, null_acilist, initren);
                   optrenvs match {
                     case Some(((oldvs,newvs), _)) => for (oldv <- oldvs) {indexOf_eq(restold2,oldv); if (restold2.contains(oldv)) addrenaming(oldv,newvs(indexOf_eq(oldvs,oldv)),hm);}
                     case None => }
                  };

                 for((oldphi, _, _) <- oldpremsuc; (newphi, _, _) <- newpremsuc) {
                   val optrenvs = oldphi.equal_mod_renaming(newphi, null_acilist, initren);
                   optrenvs match {
                     case Some(((oldvs,newvs), _)) => for (oldv <- oldvs) {indexOf_eq(restold2,oldv); if (restold2.contains(oldv)) addrenaming(oldv,newvs(indexOf_eq(oldvs,oldv)),hm);}
                     case None => }
                 }
                 var moldvs : List[Xov] = List();
                 var mnewvs : List[Xov] = List();
                 // First round: an old variable whose votes have a unique winner not yet claimed
                 // takes it and leaves hm. Through mnewvs, no new variable is given to two old
                 // ones by voting.
                 for ((oldv,newvcnts) <- hm) {
                  val mnewvcnts= maxnewvcnts(newvcnts,mnewvs);
                  if (mnewvcnts.length == 1) {moldvs ::= oldv; mnewvs ::= mnewvcnts.head._1; hm -= oldv;} }

                 // Second round, for the old variables left with tied votes: maxnewvcnt takes the
                 // best unclaimed candidate. Entries are visited in hash-map order, so that order
                 // decides which of two competing old variables gets a shared candidate.
                 for ((oldv,newvcnts) <- hm) {
                  val opt_newvcnt = maxnewvcnt(oldv,newvcnts,mnewvs);
                  if (!opt_newvcnt.isEmpty) {moldvs ::= oldv; mnewvs ::= opt_newvcnt.get._1;}
                 }
                 (moldvs ::: oldxovs2,mnewvs ::: newxovs2);
           }
     }
    }
  }

  def init_renaming(oldseq : Seq,newseq : Seq) = {
    // The starting renaming maps each variable free in the formulas both sequents share
    // (antecedent with antecedent, succedent with succedent) to itself. Each sequent then serves
    // as its own conclusion and premise.
    val intersectvars = Seq(detintersection(oldseq.ant,newseq.ant),detintersection(oldseq.suc,newseq.suc)).free;
    val ren = adjust_renaming(oldseq,oldseq,intersectvars,intersectvars,newseq,newseq);
    if (verbose)
      ListFct.Filter2((x: Xov, y: Xov)=>x != y,ren._1,ren._2);
    ren
  }

  def adjust_optren(oldcncl : Seq,oldprm : Seq,old_optren : Option[(List[Xov],List[Xov])],newcncl : Seq,newprm : Seq) =
    old_optren match {
      case None => None
      // A missing renaming stays missing; otherwise adjust_renaming carries it over to the new
      // conclusion and premise.
      case Some((oldxovs,newxovs)) => val newren = adjust_renaming(oldcncl,oldprm,oldxovs,newxovs,newcncl,newprm);
                                    if (verbose && old_optren.get != newren)
                                      ListFct.Filter2((x: Xov, y: Xov)=>x != y,newren._1,newren._2);
                                    Some(newren)
    }

}
