/*
 * Builds the cut rule table, a list pairing each type with the cut rules whose condition has that
 * type. insert_cutrule files one rule under the type of its condition. A lemma base turns its
 * local or non-local cut rule lemmas into rules, and spec bases add the non-local rules of their
 * instances. regen_localdlcutrules strips the local rules from the system data and rebuilds them
 * from the base.
 */
package kiv.heuristic

import kiv.util.{Primitive, Basicfuns, ListFct}
import kiv.lemmabase._
import kiv.kivstate.Systeminfo
import kiv.rule.Cutrule
import kiv.expr.Type

trait CutFctLemmabase {
  this : Lemmabase => 

  /**
   * Lemmas that are not cut rules of the requested kind (local or non-local) yield Basicfuns.fail
   * and are left out of the result. The rules of local cut rules are marked local, so that
   * regen_localdlcutrules can replace them.
   */
  def gen_cutrules_base0(localp : Boolean) =
    Primitive.mapremove((linfo : Lemmainfo0) =>
                        if (localp && linfo.is_localcutrule || !localp && linfo.is_cutrule)
                        	linfo.gen_cutrule_lemmainfo.copy(isLocal = localp)
                        else Basicfuns.fail, theseqlemmas)

  
  def gen_cutrules_base(localp : Boolean, initialcutrules : List[(Type,List[Cutrule])]) = {
    val genterms = gen_cutrules_base0(localp)
    genterms.foldLeft(initialcutrules)((crl, cr) => CutFct.insert_cutrule(crl, cr))
  }

  
  def regen_localdlcutrules(sysinfo : Systeminfo) = {   
    val datas = sysinfo.sysdatas
    // Removes every local rule; a type left with no rules yields fail and so drops out of the
    // table.
    val keep = Primitive.mapremove((so_li: (Type, List[Cutrule])) =>
                                   {val nli = so_li._2.filterNot(_.isLocal) 
                                    if (nli.isEmpty) Basicfuns.fail else (so_li._1, nli)},
                                   datas.cutrulelist)
    val finalrules = gen_cutrules_base(true, keep)
    val n_datas = datas.copy(cutrulelist = finalrules)
    sysinfo.setSysdatas(n_datas)
 } 

}

object CutFct {
  
  def insert_cutrule(crl : List[(Type,List[Cutrule])], cr : Cutrule) : List[(Type,List[Cutrule])] = {
    val so = cr.cutcondexpr.typ
    // When the type already has an entry, the new rule goes at the front of its list; otherwise
    // the second alternative adds a fresh entry at the front of the table.
    Basicfuns.orl(() => {val li = ListFct.assocsnd(so, crl)
                         ListFct.set_assoc(so, cr::li, crl)},
                  () => (so, List(cr))::crl)
  }

  
  def gen_cutrules(base : Lemmabase, specbases : List[Speclemmabase], firstiscurspecp : Boolean) : List[(Type,List[Cutrule])] = {
    // Only when firstiscurspecp holds does the current base add its local rules first; each spec
    // base then adds its rules on top.
    specbases.foldLeft(if (firstiscurspecp) base.gen_cutrules_base(true, List[(Type,List[Cutrule])]())
    		           else List[(Type,List[Cutrule])]())(
                       ((res, specba) => specba.gen_cutrules_specbases(res)))
  }

}

trait CutFctSpeclemmabase {
  this : Speclemmabase => 
  
  def gen_cutrules_specbases(initialcutrules : List[(Type,List[Cutrule])]) = {
    val (thespeclbname, speclbbases) = (speclbname, this.speclbbases)
    speclbbases.foldLeft(initialcutrules)((res, instlb) => instlb.instlbbase.gen_cutrules_base(false, res))
  }

}
